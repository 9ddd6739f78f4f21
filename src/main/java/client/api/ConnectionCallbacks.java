/*
 * Receives a hint Bundle on connect and a cause code when suspended.
 */
package client.api;

import android.os.Bundle;

public abstract interface ConnectionCallbacks {
    void onConnected(Bundle connectionHint);
    void onConnectionSuspended(int cause);
}
