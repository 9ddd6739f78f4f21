/*
 * Abstract bound service that hands clients a Messenger and only logs incoming pings;
 * START_NOT_STICKY asks the system not to recreate it after it is killed.
 */
package app.common;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

public abstract class KeepAliveService extends Service {

  /**
   * The no-argument Handler binds to the looper of the thread constructing the service, so
   * messages are handled on that thread.
   */
  final Messenger messenger = new Messenger(new PingHandler());

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    return Service.START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    Logger2.d("KeepAliveService", "onBind called");
    return messenger.getBinder();
  }

  static class PingHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 1:
          Logger2.d("KeepAliveService", "PING");
          break;
        default:
          super.handleMessage(msg);
          break;
      }
    }
  }
}
