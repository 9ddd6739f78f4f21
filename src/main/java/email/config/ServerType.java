/*
 * Kinds of mail server among which AccountConfig chooses when deciding which sync features to
 * enable.
 */
package email.config;

public enum ServerType {
    UNKNOWN, EXCHANGE, GOOGLE, LOTUS, QQ, GROUPWISE, FIRSTCLASS, NETEASE, ZIMBRA
}
