package exchange.ews;

import java.util.Locale;

/**
 * Converts enums to and from the names EWS uses on the wire. An enum constant maps to its
 * name in upper camel case: SEND_TO_NONE is "SendToNone", ERROR_ITEM_NOT_FOUND is
 * "ErrorItemNotFound".
 */
public class EnumConverter {
    private EnumConverter() {
    }

    static String toXmlValue(Enum<?> value) {
        StringBuilder builder = new StringBuilder();
        for (String part : value.name().split("_")) {
            if (part.length() > 0) {
                builder.append(part.charAt(0)).append(part.substring(1).toLowerCase(Locale.US));
            }
        }
        return builder.toString();
    }

    static <E extends Enum<E>> E parse(Class<E> type, String text, E fallback) {
        return fromXmlValue(type, text, fallback);
    }

    private static <E extends Enum<E>> E fromXmlValue(Class<E> type, String text, E fallback) {
        if (text != null) {
            String value = text.trim();
            for (E constant : type.getEnumConstants()) {
                if (toXmlValue(constant).equalsIgnoreCase(value)) {
                    return constant;
                }
            }
        }
        return fallback;
    }

    static ResponseKind parseResponseKind(String text) {
        return fromXmlValue(ResponseKind.class, text, ResponseKind.UNKNOWN);
    }

    static CalendarItemType parseCalendarItemType(String text) {
        return fromXmlValue(CalendarItemType.class, text, CalendarItemType.SINGLE);
    }

    static PermissionLevel parsePermissionLevel(String text) {
        return fromXmlValue(PermissionLevel.class, text, PermissionLevel.NONE);
    }

    static ResponseClass2 parseResponseClass(String text) {
        return fromXmlValue(ResponseClass2.class, text, ResponseClass2.ERROR);
    }

    /**
     * Null or empty text is NO_ERROR; a code this client does not know is ERROR_UNKNOWN.
     */
    public static ErrorCode parseErrorCode(String text) {
        if (text == null || text.trim().length() == 0) {
            return ErrorCode.NO_ERROR;
        }
        return fromXmlValue(ErrorCode.class, text, ErrorCode.ERROR_UNKNOWN);
    }

    public static String errorCodeToString(ErrorCode errorCode) {
        return errorCode != null ? toXmlValue(errorCode) : null;
    }

    /**
     * Version names keep the service pack after an underscore: "Exchange2010_SP1".
     */
    static String exchangeVersionToString(ExchangeVersion version) {
        String name = version.name();
        int sp = name.indexOf("_SP");
        String base = "Exchange" + name.substring("EXCHANGE_".length(), sp > 0 ? sp : name.length());
        return sp > 0 ? base + name.substring(sp) : base;
    }

    private static final String[][] FOLDER_NAMES = {
            {"msgfolderroot", "MAILBOX_ROOT"}, {"inbox", "INBOX"}, {"outbox", "OUTBOX"},
            {"drafts", "DRAFTS"}, {"sentitems", "SENT_ITEMS"}, {"deleteditems", "DELETED_ITEMS"},
            {"junkemail", "JUNK_EMAIL"}, {"calendar", "CALENDAR"}, {"contacts", "CONTACTS"},
            {"tasks", "TASKS"}, {"notes", "NOTES"}, {"journal", "JOURNAL"},
            {"imcontactlist", "IM_CONTACT_LIST"}, {"quickcontacts", "QUICK_CONTACTS"},
            {"recipientcache", "RECIPIENT_CACHE"}};

    static FolderType parseFolderType(String text) {
        for (String[] entry : FOLDER_NAMES) {
            if (entry[0].equalsIgnoreCase(text)) {
                return FolderType.valueOf(entry[1]);
            }
        }
        return FolderType.NONE;
    }

    static String folderTypeToString(FolderType folderType) {
        for (String[] entry : FOLDER_NAMES) {
            if (entry[1].equals(folderType.name())) {
                return entry[0];
            }
        }
        return null;
    }

    static String scrollPositionToString(ScrollPosition position) {
        return toXmlValue(position);
    }
}
