package com.garrobex.hybridagentclient;

/**
 * onConnected fires once agent is usable. onDisconnected fires when the agent's process dies. Both
 * run on the main thread.
 */
public interface ConnectionListener {
    void onConnected();
    void onDisconnected();
}
