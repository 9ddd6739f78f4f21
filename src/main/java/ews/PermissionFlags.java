/*
 * Turns Exchange permission objects into integer bit masks and builds a long mask of default
 * capabilities. getFlagsForUser picks the first permission entry whose delegate id matches a
 * recipient and converts it with the calendar or item mapping. getFolderFlags converts a folder's
 * effective rights, and applyFolderFlags merges that result into an existing mask. getFlags builds
 * the long mask by OR-ing the add* helpers, so their order does not change the result; only the
 * version and the isread switch vary it.
 */
package ews;

import java.util.List;

import exchange.ews.AttendeeDetailLevel;
import exchange.ews.CalendarFolder;
import exchange.ews.CalendarPermission;
import exchange.ews.DelegateUserId;
import exchange.ews.EffectiveRights;
import exchange.ews.ExchangeVersion;
import exchange.ews.Folder;
import exchange.ews.ItemPermission;
import exchange.ews.PermissionScope;

public final class PermissionFlags {

    /**
     * False for a null entry or a null id; otherwise the ids are compared ignoring case.
     */
    private static boolean matchesIgnoreCase(final DelegateUserId delegateUserId,
                                             final String recipient) {
        return (delegateUserId != null) && (delegateUserId.getId() != null) &&
                delegateUserId.getId().equalsIgnoreCase(recipient);
    }

    /**
     * Worked values before the create, delete, edit and read bits are added: FULL_DETAILS gives
     * 0x10000 | 0x8000 | 0x1 | 0x4000 = 0x1C001, TIME_AND_SUBJECT_AND_LOCATION gives 0xC001,
     * TIME_ONLY gives 0x4001, and any other level starts from 0.
     */
    static int getCalendarFlags(final CalendarPermission permission) {
        int flags = 0;
        // Each detail level also grants the flags of the levels below it (intentional fall-through).
        switch (permission.getDetailLevel()) {
            case FULL_DETAILS:
                // Plain assignment is enough here because flags is still 0 when the switch is
                // entered.
                flags = 0x10000;
            case TIME_AND_SUBJECT_AND_LOCATION:
                flags |= 0x8000;
            case TIME_ONLY:
                flags = flags
                        | 0x1
                        | 0x4000;
                break;
            default:
                break;
        }

        if (permission.canCreateItems()) {
            flags = flags
                    | 0x1000
                    | 0x2000;
        }

        if (permission.canDeleteItems()) {
            flags |= 0x20;
        }

        if (permission.getEditScope() == PermissionScope.ALL) {
            flags = flags
                    | 0x8
                    | 0x10;
        }

        if (permission.getReadScope() == PermissionScope.ALL) {
            flags |= 0x4;
        }

        return flags;
    }

    public static long getDefaultFlags(final ExchangeVersion version) {
        return getFlags(version, false);
    }

    /**
     * With isread, the mask starts from 0 instead of 0x1000000000000, addExtraFlags leaves out
     * 0x200000000, and below EXCHANGE_2016 it also leaves out 0x8000; every other bit is the same
     * in both modes.
     */
    public static long getFlags(final ExchangeVersion version, final boolean isread) {
        long flags;
        flags = addExtraFlags(isread ? 0 : 0x1000000000000L, version, isread);
        flags = addBaseFlags(flags, version);
        flags = addCommonFlags(flags);
        flags = addEditFlags(flags);
        flags = addViewFlags(flags);
        flags = addFinalFlags(flags);

        return flags;
    }

    /**
     * Each bit set here lies inside the 0x3c3d mask used by applyFolderFlags: 0x1, 0x4, 0x8, 0x10,
     * 0x20, 0x400, 0x800, 0x1000 and 0x2000 add up to exactly 0x3c3d.
     */
    public static int getFolderFlags(final EffectiveRights rights) {
        int flags = 0;

        if (rights.canRead()) {
            flags |= 0x1;
        }

        if (rights.canCreateSubfolders()) {
            flags |= 0x1000;
        }

        if (rights.canCreateItems()) {
            flags = flags | 0x800 |
                    0x2000;
        }

        if (rights.canDelete()) {
            flags |= 0x20;
        }

        if (rights.canEditAll()) {
            flags = flags | 0x8 |
                    0x10 |
                    0x400;
        }

        if (rights.canReadAll()) {
            flags |= 0x4;
        }

        return flags;
    }

    static int getItemFlags(final ItemPermission permission) {
        int flags = 0;

        if (permission.getDetailLevel() == AttendeeDetailLevel.FULL_DETAILS) {
            flags = 0x1;
        }

        if (permission.canCreateItems()) {
            flags = flags | 0x1000 |
                    0x800 |
                    0x2000;
        }

        if (permission.canDeleteItems()) {
            flags |= 0x20;
        }

        if (permission.getEditScope() == PermissionScope.ALL) {
            flags = flags | 0x8 |
                    0x10 |
                    0x400;
        }

        if (permission.getReadScope() == PermissionScope.ALL) {
            flags |= 0x4;
        }

        return flags;
    }

    /**
     * Calendar folders are searched in their calendar permission set, and other folders in the
     * generic one. The first matching entry decides, and 0 is returned when none matches.
     */
    public static int getFlagsForUser(final Folder folder, final String recipient) {
        if (folder instanceof CalendarFolder) {
            final List<CalendarPermission> permissionList = ((CalendarFolder) folder).getCalendarPermissionSet().getPermissions();
            for (final CalendarPermission permission : permissionList) {
                if (matchesIgnoreCase(permission.getDelegateUserId(), recipient)) {
                    return getCalendarFlags(permission);
                }
            }
        } else {
            final List<ItemPermission> permissionList = folder.getPermissionSet().getPermissions();
            for (final ItemPermission permission : permissionList) {
                if (matchesIgnoreCase(permission.getDelegateUserId(), recipient)) {
                    return getItemFlags(permission);
                }
            }
        }

        return 0;
    }

    public static int applyFolderFlags(final int currentFlags, final EffectiveRights effectiveRights) {
        // Get the EWS computed flags for this EffectiveRights object, then apply
        // the calculated flags to the specified set of flags and return the result.
        int ewsFlags = getFolderFlags(effectiveRights);
        // 0x3c3d covers exactly the bits getFolderFlags can produce, so bits outside it are kept
        // and bits inside it are replaced. Example: currentFlags 0x10005 with read rights only
        // gives ewsFlags 0x1; 0x5 ^ 0x1 = 0x4 is nonzero, so the result is 0x10000 | 0x1 =
        // 0x10001.
        long flagChange = (currentFlags & 0x3c3d);
        flagChange ^= ewsFlags;
        if (flagChange == 0) {
            // no flags to change.  Return the original.
            return currentFlags;
        }

        return (currentFlags & ~0x3c3d) | ewsFlags;
    }

    static long addBaseFlags(long flags, final ExchangeVersion version) {

        flags |= 0x1L |
                0x80000L |
                0x200000L |
                0x4000L |
                0x100000L |
                0x100000000000L |
                0x40000L |
                0x20000L;

        // Compares the declaration order of ExchangeVersion, so any constant declared at or after
        // EXCHANGE_2013 gets the extra bit.
        if (version.ordinal() >= ExchangeVersion.EXCHANGE_2013.ordinal()) {
            flags |= 0x2000000000000L;
        }

        return flags;
    }

    static long addExtraFlags(long flags, final ExchangeVersion version, final boolean isread) {
        flags |= 0x4L |
                0x8000000L |
                0x8000000000L |
                0x4000000L |
                0x10000000L |
                0x1000L |
                0x2000L |
                0x400000000L;

        if (!isread) {
            flags |= 0x200000000L;
        }

        flags |= 0x10000000000L;

        if (version.ordinal() >= ExchangeVersion.EXCHANGE_2013.ordinal()) {
            flags |= 0x800000000000L;
        }

        // Added whenever the mask is not read-only; read-only masks get it only from EXCHANGE_2016
        // on.
        if (!isread || version.ordinal() >= ExchangeVersion.EXCHANGE_2016.ordinal()) {
            flags |= 0x8000L;
        }

        return flags;
    }

    static long addCommonFlags(long flags) {
        flags |= 0x2L |
                0x10000L;

        return flags;
    }

    static long addViewFlags(long flags) {
        flags |= 0x20L |
                0x20000000000L |
                0x2000000L;

        return flags;
    }

    static long addEditFlags(long flags) {

        flags |= 0x40L |
                0x2000000000L |
                0x80L |
                0x200L |
                0x400L;

        return flags;
    }

    static long addFinalFlags(long flags) {

        flags |= 0x8L |
                0x20000000000L |
                0x800000000L |
                0x1000000L |
                0x4000000000000L;

        return flags;
    }
}
