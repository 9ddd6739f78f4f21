package mail.discovery;

/**
 * What account discovery found for an email address: its result, where the answer came from,
 * the receive server (protocol, host, port, security, login), the SMTP server for non-EAS
 * accounts, and any CalDAV or DrateRix URL.
 */
public class DiscoveryResponse {

    public enum DiscoveryResult {
        Success, QuickDiscoverable, FullDiscoverable, AdvancedRequired, NoAccountFound,
        InvalidCredentials, UntrustedCertificate, AccountLocked, GeneralFailure
    }

    public enum ResponseSource {
        Quick, Enterprise
    }

    /** A protocol's name is the one HostAuth rows store. */
    public enum ProtocolType {
        EAS("eas"), EWS("ews"), IMAP("imap");

        private final String protocol;

        ProtocolType(String protocol) {
            this.protocol = protocol;
        }

        @Override
        public String toString() {
            return protocol;
        }
    }

    private final DiscoveryResult resultCode;
    private final ResponseSource source;
    private final String emailAddress;
    private ProtocolType protocol;
    private String serverHost;
    private int port;
    private boolean useSsl;
    private boolean useStartTls;
    private String loginName;
    private String smtpServer;
    private int smtpPort;
    private boolean smtpSsl;
    private boolean smtpStartTls;
    private String smtpLogin;
    private String caldavUrl;
    private String draterixUrl;

    public DiscoveryResponse(DiscoveryResult resultCode, ResponseSource source, String emailAddress) {
        this.resultCode = resultCode;
        this.source = source;
        this.emailAddress = emailAddress;
    }

    /** The receive server. */
    public void setServer(ProtocolType protocol, String host, int port, boolean ssl, boolean startTls,
            String login) {
        this.protocol = protocol;
        this.serverHost = host;
        this.port = port;
        this.useSsl = ssl;
        this.useStartTls = startTls;
        this.loginName = login;
    }

    /** The SMTP server, for accounts that don't send through EAS. */
    public void setSmtp(String host, int port, boolean ssl, boolean startTls, String login) {
        this.smtpServer = host;
        this.smtpPort = port;
        this.smtpSsl = ssl;
        this.smtpStartTls = startTls;
        this.smtpLogin = login;
    }

    public void setDavUrls(String caldavUrl, String draterixUrl) {
        this.caldavUrl = caldavUrl;
        this.draterixUrl = draterixUrl;
    }

    public DiscoveryResult getResultCode() {
        return resultCode;
    }

    public ResponseSource getSource() {
        return source;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public ProtocolType getProtocol() {
        return protocol;
    }

    public String getServerHost() {
        return serverHost;
    }

    public int getPort() {
        return port;
    }

    public boolean isUseSsl() {
        return useSsl;
    }

    public boolean isUseStartTls() {
        return useStartTls;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getSmtpServer() {
        return smtpServer;
    }

    public int getSmtpPort() {
        return smtpPort;
    }

    public boolean isSmtpSsl() {
        return smtpSsl;
    }

    public boolean isSmtpStartTls() {
        return smtpStartTls;
    }

    public String getSmtpLogin() {
        return smtpLogin;
    }

    public boolean retrievedCaldavUrl() {
        return caldavUrl != null;
    }

    public String getCaldavUrl() {
        return caldavUrl;
    }

    public boolean retrievedDraterixUrl() {
        return draterixUrl != null;
    }

    public String getDraterixUrl() {
        return draterixUrl;
    }
}
