package app.eas.command;

import android.content.Context;
import android.text.TextUtils;

import app.account.setup.AppRestrictions;
import app.common.Logger2;
import app.common.VersionComparator;

import eas.EasUtils;
import eas.command2.ServerOptions;

import email.config.AccountConfig;
import email.config.ServerType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Builds the capability bitmask. Every step only ORs bits in and none clears one, so the order of
 * the add steps does not change the result.
 */
public final class CapabilityFlags {

  /**
   * Determines whether the server options passed in have the necessary data to derive capability flags from.
   *
   * @param config Object encapsulating the server configuration.
   * @return true if the server options have the necessary data, otherwise false.
   */
  protected static boolean isConfigured(final ServerOptions config) {
    // A null config, or one with an empty protocolVersion, makes computeCapabilities return 0.
    return config != null && !TextUtils.isEmpty(config.protocolVersion);
  }

  /**
   * Tests whether the version dependent flags may be set.
   *
   * At protocol version 3585 (14.1) an Exchange server of major version 15 or newer is excluded.
   *
   * @param version The protocol version code.
   * @param serverType The server type. E.g. EXCHANGE.
   * @param serverVersion The server version in the form of x.y.z where each element is a decimal integer.
   * @return true if the flags may be set.
   */
  private static boolean supportsVersionFeature(final int version, final ServerType serverType,
      final String serverVersion) {
    boolean isFeatureSafe = true;
    try {
      // Only Exchange at exactly 3585 with a known version is checked. For example, "15.0.1" gives
      // major 15 and disables the flags, while "14.3" keeps them.
      if (version == 3585 && serverType == ServerType.EXCHANGE && serverVersion != null) {
        final String[] versionElems = serverVersion.split("\\.");
        final Integer majorElement = Integer.valueOf(versionElems[0]);
        if (majorElement >= 15) {
          isFeatureSafe = false;
        }
      }
    } catch (final Throwable t) {
      // An unparseable version such as "" or "abc" throws here and leaves the flags allowed.
      Logger2.infoWithCause("EAS", t, "Unable to get version: %s", serverVersion);
    }
    return isFeatureSafe;
  }

  /**
   * Returns the capability flags supported by the current account.
   *
   * @param context Context to be used to check permissions.
   * @param accountConfig Object encapsulating the server configuration.
   * @param email Email address of the account.
   * @return A bitmask (long value) that contains the server capabilities.
   */
  public static long getCapabilities(final Context context, final ServerOptions accountConfig,
      final String email) {
    // accountConfig must be non-null here, because its fields are read before isConfigured runs.
    return computeCapabilities(context, accountConfig, AccountConfig.detectServerType(email,
        accountConfig.serverHint, accountConfig.isTraveler, accountConfig.serverVariant));
  }

  /**
   * Computes the capability flags supported by the current account.
   *
   * @param context Context to be used to check permissions.
   * @param accountConfig Object encapsulating the server configuration.
   * @param serverType Type of the server like "EXCHANGE", "GOOGLE", etc.
   * @return A bitmask (long value) that contains the server capabilities.
   */
  public static long computeCapabilities(final Context context, final ServerOptions accountConfig,
      final ServerType serverType) {
    if (!isConfigured(accountConfig)) {
      return 0;
    }

    // Version codes are major * 256 + minor, so 2.5 is 517, 12.0 is 3072, 14.0 is 3584, 14.1 is
    // 3585 and 16.0 is 4096.
    final int version = EasUtils.protocolVersionToCode(accountConfig.protocolVersion);
    final List<String> commands = parseFeatureList(accountConfig.supportedCommands);

    // Any configured account gets bits 1, 2 and 4, which sum to 7.
    long capabilities = baseFlags(0);
    capabilities = addCoreFlags(capabilities, version, serverType, commands,
        accountConfig.serverVersion);
    capabilities = addSyncFlags(capabilities, version, serverType, accountConfig.serverVersion, commands);
    capabilities = addSettingsFlags(capabilities, version, serverType, accountConfig.serverVersion, commands);
    capabilities = addSearchFlags(context, capabilities, version, serverType, commands);
    capabilities = addProtocolFlags(capabilities, version, serverType);

    return capabilities;
  }

  /**
   * Sets the given flag.
   *
   * @param flag The expected flag (long constant).
   * @param set The set of flags to be modified.
   * @return The result of the operation.
   */
  protected static long setFlag(final long flag, long set) {
    // OR is idempotent, so setting a flag that is already set changes nothing.
    set |= flag;
    return set;
  }

  /**
   * Sets the basic flags for the capabilities.
   *
   * @param caps Full list of current capabilities.
   * @return The altered list of capabilities including new basic capabilities.
   */
  private static long baseFlags(long caps) {
    caps = setFlag(4L, caps);
    caps = setFlag(1L, caps);
    caps = setFlag(2L, caps);

    return caps;
  }

  /**
   * Splits the comma deliminated command list from the server.
   *
   * @param commandString The OPTIONS command string from the server.
   * @return The string array of individual commands.
   */
  protected static List<String> parseFeatureList(final String commandString) {
    List<String> commandList;
    // A null or empty string gives an empty list, and every flag that depends on a command stays
    // off.
    if (TextUtils.isEmpty(commandString)) {
      commandList = new ArrayList<String>();
    } else {
      // Lower-casing with Locale.US and removing all whitespace turns "Sync, ItemOperations" into
      // ["sync", "itemoperations"], which matches the lower-case literals. Arrays.asList is fixed
      // size, so callers must not add to it.
      commandList = Arrays.asList(commandString.toLowerCase(Locale.US).replaceAll("\\s", "")
          .split(","));
    }
    return commandList;
  }

  /**
   * Determines if a server is a GroupWise server version 18.x or higher.
   *
   * @param server Type of the server like "EXCHANGE", "GOOGLE", etc.
   * @param serverVersion The server version in the form of x.y.z where each element is a decimal integer.
   * @return {@code true} if the server is GroupWise 18.x or newer.
   */
  private static boolean isGroupWise18(final ServerType server, final String serverVersion) {
    boolean isVersion18 = false;
    if (server == ServerType.GROUPWISE && serverVersion != null) {
      final VersionComparator versionCompare = new VersionComparator();
      // A comparison result of 0 counts, so "18.0.0" itself qualifies.
      if (versionCompare.compare(serverVersion, "18.0.0") >= 0) {
        isVersion18 = true;
      }
    }
    return isVersion18;
  }

  /**
   * Determines if a server is a GroupWise server version 18.1 or higher.
   *
   * @param server Type of the server like "EXCHANGE", "GOOGLE", etc.
   * @param serverVersion The server version in the form of x.y.z where each element is a decimal integer.
   * @return {@code true} if the server is GroupWise 18.1 or newer.
   */
  private static boolean isGroupWise18_1(final ServerType server, final String serverVersion) {
    boolean isGreaterThanOrEqual18_1 = false;
    if (server == ServerType.GROUPWISE && serverVersion != null) {
      final VersionComparator versionCompare = new VersionComparator();
      if (versionCompare.compare(serverVersion, "18.1.0") >= 0) {
        isGreaterThanOrEqual18_1 = true;
      }
    }
    return isGreaterThanOrEqual18_1;
  }

  /**
   * Indicates if the server is not GroupWise, or a GroupWise server of version 14.2.2 or newer.
   *
   * @param server Hint about what kind of server is involved.
   * @param serverVersion {@link String} representing the server's version.
   * @return {@code true} if the settings flags may be set.
   */
  private static boolean isGroupWiseSettingsSupported(final ServerType server,
      final String serverVersion) {
    boolean isSupported = true;
    if (server == ServerType.GROUPWISE) {
      // GroupWise needs at least 14.2.2
      if (!TextUtils.isEmpty(serverVersion)) {
        final VersionComparator comparator = new VersionComparator();
        if (comparator.compare(serverVersion, "14.2.2") < 0) {
          isSupported = false;
        }
      } else {
        // A GroupWise server with no version is treated as too old.
        isSupported = false;
      }
    }
    return isSupported;
  }

  /**
   * Adds the core capabilities for the account.
   *
   * @param caps Full list of current capabilities.
   * @param version The protocol version.
   * @param serverType Type of the server like "EXCHANGE", "GOOGLE", etc
   * @param commands List of valid commands exposed by the server.
   * @param serverVersion The server version in the form of x.y.z where each element is a decimal integer.
   * @return The altered list of capabilities including new core capabilities.
   */
  private static long addCoreFlags(long caps, final int version, final ServerType serverType,
      final List<String> commands, final String serverVersion) {
    // The 262144 flag is set for any server type at 14.0 or above. Resolve recipients also needs
    // the command to be listed.
    if (version >= 3584) {
      // Protocol version 14.0 and up
      caps = setFlag(262144L, caps);
      // check if the resolve recipients command is supported
      if (commands.contains("resolverecipients")) {
        caps = setFlag(131072L, caps);
      }
    }
    boolean isSmartPickerSupported = false;
    // Exchange with protocol version 16.0 or more, or GroupWise 18 and newer.
    if (version >= 4096 && serverType == ServerType.EXCHANGE) {
      isSmartPickerSupported = true;
    } else if (isGroupWise18(serverType, serverVersion)) {
      isSmartPickerSupported = true;
    }
    if (isSmartPickerSupported) {
      caps = setFlag(17592186044416L, caps);
    }
    if (serverType != ServerType.GROUPWISE) {
      caps = setFlag(1048576L, caps);
    }
    if (serverType == ServerType.GOOGLE) {
      caps = setFlag(4194304L, caps);
    }
    if (serverType != ServerType.LOTUS) {
      caps = setFlag(2097152L, caps);
      caps = setFlag(16384L, caps);
    }
    // Not for QQ
    if (serverType != ServerType.QQ) {
      caps = setFlag(524288L, caps);
    }
    return caps;
  }

  /**
   * Adds the versioning capabilities for the account.
   *
   * @param caps Full list of current capabilities.
   * @param version The protocol version.
   * @param serverType Type of the server like "EXCHANGE", "GOOGLE", etc
   * @param serverVersion The server version in the form of x.y.z where each element is a decimal integer.
   * @return The altered list of capabilities including new core capabilities.
   */
  private static long addVersionFlags(long caps, final int version, final ServerType serverType,
      final String serverVersion) {
    if (supportsVersionFeature(version, serverType, serverVersion)) {
      caps = setFlag(17179869184L, caps);

      if (version >= 4096 && serverType == ServerType.EXCHANGE) {
        caps = setFlag(8589934592L, caps);
      }
    }
    // GroupWise 18.1 and newer get both flags whatever its protocol version. Exchange at 3585 with
    // major version 15 or above gets neither flag.
    if (isGroupWise18_1(serverType, serverVersion)) {
      // GroupWise 18.1 and newer get both flags
      caps = setFlag(17179869184L, caps);
      caps = setFlag(8589934592L, caps);
    }

    return caps;
  }

  /**
   * Adds the syncing capabilities for the account.
   *
   * @param caps Full list of current capabilities.
   * @param version The protocol version.
   * @param serverType Type of the server like "EXCHANGE", "GOOGLE", etc
   * @param serverVersion The server version in the form of x.y.z where each element is a decimal integer.
   * @param commands List of valid commands exposed by the server.
   * @return The altered list of capabilities including new core capabilities.
   */
  private static long addSyncFlags(long caps, final int version, final ServerType serverType,
      final String serverVersion, final List<String> commands) {
    // Set for every server
    caps = setFlag(134217728L, caps);
    caps = setFlag(4294967296L, caps);
    caps = setFlag(549755813888L, caps);
    // Not for Google; all folder action commands must be supported
    if (serverType != ServerType.GOOGLE && commands.containsAll(EasUtils.folderActionList)) {
      caps = setFlag(67108864L, caps);
    }
    // Only above protocol version 12.0 can do smart reply & forward
    if (version > 3072 && commands.contains("smartreply") && commands
        .contains("smartforward") && (
        (serverType == ServerType.EXCHANGE || serverType == ServerType.ZIMBRA))) {
      caps = setFlag(2048L, caps);
    }

    // GroupWise also needs protocol 14.1 (3585) here.
    if (commands.contains("itemoperations") && ((serverType == ServerType.EXCHANGE
        || serverType == ServerType.ZIMBRA) || (serverType == ServerType.GROUPWISE
        && version >= 3585))) {
      caps = setFlag(4096L, caps);
    }
    // Dependent upon support for the command by the server
    if (commands.contains("moveitems")) {
      caps = setFlag(268435456L, caps);
    }
    caps = addVersionFlags(caps, version, serverType, serverVersion);

    // The strict comparison leaves out 2.5 (517).
    if (version > 517 && (serverType == ServerType.EXCHANGE
        || serverType == ServerType.GOOGLE || serverType == ServerType.QQ
        || serverType == ServerType.ZIMBRA || (serverType == ServerType.GROUPWISE
        && version >= 3585))) {
      caps = setFlag(8192L, caps);
    }

    if (version >= 3584 && serverType == ServerType.EXCHANGE) {
      caps = setFlag(281474976710656L, caps);
    }
    return caps;
  }

  /**
   * Adds the settings capabilities for the account.
   *
   * @param caps Full list of current capabilities.
   * @param version The protocol version.
   * @param serverType Type of the server like "EXCHANGE", "GOOGLE", etc
   * @param serverVersion The server version in the form of x.y.z where each element is a decimal integer.
   * @param commands List of valid commands exposed by the server.
   * @return The altered list of capabilities including new core capabilities.
   */
  private static long addSettingsFlags(long caps, final int version, final ServerType serverType,
      final String serverVersion, final List<String> commands) {
    if (
        // Does the server support the Settings command?
        commands.contains("settings")
            // Above protocol version 2.5
            && version > 517 &&
            // GroupWise needs a recent enough server version
            isGroupWiseSettingsSupported(serverType, serverVersion)) {
      // Basic Settings capability
      caps = setFlag(64L, caps);
      if (serverType == ServerType.EXCHANGE || serverType == ServerType.ZIMBRA
          || serverType == ServerType.GROUPWISE) {
        caps = setFlag(128L, caps);
        caps = setFlag(512L, caps);
        // At most one of these two flags is set. GroupWise gets neither.
        if (serverType == ServerType.EXCHANGE && version >= 3585) {
          caps = setFlag(137438953472L, caps);
        } else if (serverType == ServerType.ZIMBRA && version >= 3073) {
          caps = setFlag(274877906944L, caps);
        }
      }
      // Not for Lotus and Google servers
      if (serverType != ServerType.LOTUS && serverType != ServerType.GOOGLE) {
        caps = setFlag(1024L, caps);
      }
    }
    return caps;
  }

  /**
   * Adds the search capabilities for the account.
   *
   * @param context Context to be used to check permissions.
   * @param caps Full list of current capabilities.
   * @param version The protocol version.
   * @param serverType Type of the server like "EXCHANGE", "GOOGLE", etc
   * @param commands List of valid commands exposed by the server.
   * @return The altered list of capabilities including new core capabilities.
   */
  private static long addSearchFlags(final Context context, long caps, final int version,
      final ServerType serverType, final List<String> commands) {
    if (commands.contains("search")) {
      caps = setFlag(65536L, caps);
    }
    // Any server listing "search" gets 65536. The admin restriction removes only 32768.
    if (commands.contains("search")
        && (serverType == ServerType.EXCHANGE || serverType == ServerType.ZIMBRA
        || serverType == ServerType.QQ) && version >= 3072) {
      if (AppRestrictions.isRemoteEmailSearchAllowed(context)) {
        caps = setFlag(32768L, caps);
      } else {
        Logger2.warn("EAS", "Remote search has been disabled by admin");
      }
    }
    return caps;
  }

  /**
   * Adds the protocol-specific capabilities for the account.
   *
   * @param caps Full list of current capabilities.
   * @param version The protocol version.
   * @param serverType Type of the server like "EXCHANGE", "GOOGLE", etc
   * @return The altered list of capabilities including new core capabilities.
   */
  private static long addProtocolFlags(long caps, final int version, final ServerType serverType) {
    // Protocol version 14.0 and up
    if (version >= 3584) {
      caps = setFlag(32L, caps);

      if (serverType != ServerType.GOOGLE) {
        caps = setFlag(33554432L, caps);
      }
    }
    // Protocol version 2.5 and up, except Lotus and NetEase
    if (version >= 517 && serverType != ServerType.LOTUS &&
        serverType != ServerType.NETEASE) {
      caps = setFlag(8L, caps);
      if (version > 517 && serverType != ServerType.GOOGLE) {
        caps = setFlag(16777216L, caps);
      }
      if (serverType != ServerType.GROUPWISE) {
        caps = setFlag(34359738368L, caps);
      }
    }
    if (version >= 3072) {
      caps = setFlag(1099511627776L, caps);
    }
    // This flag does not depend on the protocol version.
    if (serverType != ServerType.GROUPWISE) {
      caps = setFlag(2199023255552L, caps);
    }
    return caps;
  }
}
