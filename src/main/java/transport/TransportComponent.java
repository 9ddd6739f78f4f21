/*
 * Dependency container exposing the transport runtime and the uploader.
 * TransportRuntime.initialize builds one from the application context through its Builder, and
 * closing the container closes the uploader.
 */
package transport;

import android.content.Context;

import upload.EventUploader;

import java.io.Closeable;
import java.io.IOException;

abstract class TransportComponent implements Closeable {

  interface Builder {
    Builder setApplicationContext(Context applicationContext);

    TransportComponent build();
  }

  abstract TransportRuntime getTransportRuntime();

  abstract EventUploader getUploader();

  @Override
  public void close() throws IOException {
    getUploader().close();
  }
}
