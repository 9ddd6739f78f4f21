/*
 * Defines a Binder interface for secure-message operations, plus a Stub that unpacks incoming
 * transactions and passes them to the abstract methods. Each call code is FIRST_CALL_TRANSACTION
 * plus an offset fixed by the switch, and a caller must write its arguments in the exact order
 * each case reads them. A parcelable that may be null travels as an int flag followed by the
 * object, handled by ParcelUtils on both ends. Every reply holds the no-exception header, then the
 * direct result, then the output objects that the implementation filled in.
 */
package renlefen;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.garrobex.message.service.ServiceResult;
import com.garrobex.security.secureemail.client.message.service.SecureMessageResult;
import com.garrobex.security.secureemail.client.message.service.SecureMessageValue;

/**
 * Extending IInterface means every implementation must supply asBinder; Stub returns itself.
 */
public interface SecureMessagingService extends IInterface {
    int getVersion ();

    String encryptMessage(long ownerAccountId, SecureMessageValue secureMessage, ServiceResult result);

    String signMessage(long ownerAccountId, SecureMessageValue secureMessage, ServiceResult result);

    String decryptMessage(long ownerAccountId, String messageIdentifier, SecureMessageValue secureMessage, ServiceResult result);

    String verifyMessage(long ownerAccountId, String mMessageId, SecureMessageValue secureMessage, ServiceResult result);

    boolean checkSignature(long messageId, int verificationLevel, SecureMessageResult secureMessageResult, ServiceResult result) throws RemoteException;

    static class ParcelUtils {
        /**
         * A zero flag means null and nothing more is read; any other value lets the creator read
         * the object from the following bytes. This must mirror writeParcelable exactly, or every
         * later field in the parcel is misread.
         */
        private static <T> T readParcelable(Parcel in, Parcelable.Creator<T> c) {
            boolean isNull = in.readInt() == 0;
            if (isNull) {
                return null;
            } else {
                return c.createFromParcel(in);
            }
        }

        /**
         * Writes 0 for null, or 1 followed by the object's own fields; the flags are passed on
         * unchanged.
         */
        private static <T extends Parcelable> void writeParcelable(Parcel out, T p, int flags) {
            if (p == null) {
                out.writeInt(0);
            } else {
                out.writeInt(1);
                p.writeToParcel(out, flags);
            }
        }
    }

    /**
     * Stays abstract because the operations are left to subclasses; only asBinder and the dispatch
     * are done here.
     */
    abstract static class Stub extends Binder implements SecureMessagingService {

        public Stub() {
            // Registers this object under the descriptor string, which must match the string
            // enforced in onTransact and the one returned for INTERFACE_TRANSACTION.
            this.attachInterface(this, "com.garrobex.security.secureemail.client.message.service.ISecureMessagingService");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            // Only user call codes carry the interface token; system codes such as
            // INTERFACE_TRANSACTION do not, so checking them would misread the parcel.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface("com.garrobex.security.secureemail.client.message.service.ISecureMessagingService");
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.garrobex.security.secureemail.client.message.service.ISecureMessagingService");
                    return true;
                }
                // Offset 0 is getVersion: the reply is the header followed by a single int.
                case FIRST_CALL_TRANSACTION: {
                    final int result = getVersion();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                // Offset 1 reads a long account id, then a flagged SecureMessageValue. The
                // ServiceResult is created here and filled by the implementation, then sent after
                // the returned string; flag 1 is PARCELABLE_WRITE_RETURN_VALUE.
                case FIRST_CALL_TRANSACTION + 1: {
                    final long accountId = data.readLong();
                    final SecureMessageValue secureMessage = ParcelUtils.readParcelable(data, SecureMessageValue.CREATOR);
                    final ServiceResult serviceResult = new ServiceResult();
                    final String messageResult = encryptMessage(accountId, secureMessage, serviceResult);
                    reply.writeNoException();
                    reply.writeString(messageResult);
                    ParcelUtils.writeParcelable(reply, serviceResult, 1);
                    return true;
                }
                // Offset 2 (sign) uses the same layout as offset 1.
                case FIRST_CALL_TRANSACTION + 2: {
                    final long accountId = data.readLong();
                    final SecureMessageValue secureMessage = ParcelUtils.readParcelable(data, SecureMessageValue.CREATOR);
                    final ServiceResult serviceResult = new ServiceResult();
                    final String messageResult = signMessage(accountId, secureMessage, serviceResult);
                    reply.writeNoException();
                    reply.writeString(messageResult);
                    ParcelUtils.writeParcelable(reply, serviceResult, 1);
                    return true;
                }
                // Offset 3 reads a string identifier between the account id and the message, so
                // the argument order differs from encrypt and sign.
                case FIRST_CALL_TRANSACTION + 3: {
                    final long accountId = data.readLong();
                    final String messageIdentifier = data.readString();
                    final SecureMessageValue secureMessage = ParcelUtils.readParcelable(data, SecureMessageValue.CREATOR);
                    final ServiceResult serviceResult = new ServiceResult();
                    final String messageResult = decryptMessage(accountId, messageIdentifier, secureMessage, serviceResult);
                    reply.writeNoException();
                    reply.writeString(messageResult);
                    ParcelUtils.writeParcelable(reply, serviceResult, 1);
                    return true;
                }
                // Offset 4 (verify) uses the same layout as offset 3.
                case FIRST_CALL_TRANSACTION + 4: {
                    final long accountId = data.readLong();
                    final String messageIdentifier = data.readString();
                    final SecureMessageValue secureMessage = ParcelUtils.readParcelable(data, SecureMessageValue.CREATOR);
                    final ServiceResult serviceResult = new ServiceResult();
                    final String messageResult = verifyMessage(accountId, messageIdentifier, secureMessage, serviceResult);
                    reply.writeNoException();
                    reply.writeString(messageResult);
                    ParcelUtils.writeParcelable(reply, serviceResult, 1);
                    return true;
                }
                // Offset 5 reads a long message id and an int level; both output objects are
                // created here.
                case FIRST_CALL_TRANSACTION + 5: {
                    final long messageId = data.readLong();
                    final int verificationLevel = data.readInt();
                    final SecureMessageResult secureMessageResult = new SecureMessageResult();
                    final ServiceResult serviceResult = new ServiceResult();
                    final boolean valid = checkSignature(messageId, verificationLevel, secureMessageResult, serviceResult);
                    reply.writeNoException();
                    // The boolean travels as an int, 1 or 0, and is followed by
                    // secureMessageResult and then serviceResult, the order the caller must read
                    // them in.
                    reply.writeInt(valid ? 1 : 0);
                    ParcelUtils.writeParcelable(reply, secureMessageResult, 1);
                    ParcelUtils.writeParcelable(reply, serviceResult, 1);
                    return true;
                }
            }
            // Any code the switch does not handle goes to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
