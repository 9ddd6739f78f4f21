/*
 * Starts and stops listening for YubiKey devices over USB and NFC through the yubikit managers it
 * holds. The USB manager is required, while the NFC manager is null when NFC could not be set up
 * at construction. With no NFC manager, listenNfc fails with NfcNotAvailable but stopNfc does
 * nothing, so teardown code can call both stop methods unconditionally.
 */
package app.device;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import callback.ResultCallback;

import com.yubico.yubikit.android.transport.nfc.NfcConfiguration;
import com.yubico.yubikit.android.transport.nfc.NfcNotAvailable;
import com.yubico.yubikit.android.transport.nfc.NfcYubiKeyDevice;
import com.yubico.yubikit.android.transport.nfc.NfcYubiKeyManager;
import com.yubico.yubikit.android.transport.usb.UsbConfiguration;
import com.yubico.yubikit.android.transport.usb.UsbYubiKeyDevice;
import com.yubico.yubikit.android.transport.usb.UsbYubiKeyManager;

/** Обработчик устройств */
public final class DeviceConnector
{
  public DeviceConnector(
      @NonNull final Context context
  )
  {
    // Both managers are built from the application context, even when the caller passes an
    // Activity.
    this(new UsbYubiKeyManager(context.getApplicationContext()), createNfcTransport(context.getApplicationContext()));
  }

  private static @Nullable NfcYubiKeyManager createNfcTransport(
      @NonNull final Context context
  )
  {
    try
    {
      // On a device without NFC this constructor throws NfcNotAvailable, which becomes a null
      // manager that the listen and stop methods check.
      return new NfcYubiKeyManager(context, null);
    }
    catch (NfcNotAvailable ignored)
    {
      return null;
    }
  }

  /**
   * Takes ready-made managers; passing null for NFC gives the same behaviour as a device without
   * NFC.
   */
  public DeviceConnector(
      @NonNull final UsbYubiKeyManager usbTransport,
      @Nullable final NfcYubiKeyManager nfcTransport
  )
  {
    this.usbTransport = usbTransport;
    this.nfcTransport = nfcTransport;
  }

  public void listenNfc(
      @NonNull final NfcConfiguration options,
      @NonNull final Activity activity,
      @NonNull final ResultCallback<? super NfcYubiKeyDevice> resultCallback
  ) throws NfcNotAvailable
  {
    @Nullable final NfcYubiKeyManager this_nfcTransport = this.nfcTransport;

    if (this_nfcTransport == null)
    {
      throw new NfcNotAvailable("NFC is not available on this device", false);
    }

    this_nfcTransport.enable(activity, options, resultCallback);
  }

  public void listenUsb(
      @NonNull final UsbConfiguration parameters,
      @NonNull final ResultCallback<? super UsbYubiKeyDevice> callback
  )
  {
    this.usbTransport.enable(parameters, callback);
  }

  public void stopNfc(
      @NonNull final Activity activity
  )
  {
    @Nullable final NfcYubiKeyManager this_nfcTransport = this.nfcTransport;

    if (this_nfcTransport != null)
    {
      this_nfcTransport.disable(activity);
    }
  }

  public void stopUsb()
  {
    this.usbTransport.disable();
  }

  @NonNull
  private final UsbYubiKeyManager usbTransport;

  @Nullable
  private final NfcYubiKeyManager nfcTransport;
}
