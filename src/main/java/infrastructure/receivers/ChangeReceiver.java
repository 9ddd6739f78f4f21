package infrastructure.receivers;

import android.content.Context;
import android.content.Intent;

/**
 * Receiver that notifies content observers on cross-profile state
 * changes and PIM upgrade completion.
  */
public class ChangeReceiver extends ChangeReceiverBase {

    /**
     * All handling, including the permission check, is in handleStateChange.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        handleStateChange(context, intent);
    }
}
