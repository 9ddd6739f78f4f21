/*
 * Lists the connection states that a certificate exemption manager reports through
 * getConnectionStatus.
 */
package com.garrobex.security.dalroro;

public enum CertificateExemptionManagerConnectionStatus {

    INITIAL,

    CONNECTING,

    CONNECTED,

    CONNECTION_FAILED,

    DISCONNECTING,

    DISCONNECTED
}
