package app.folder.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.garrobex.folder.service.FolderValue;
import com.garrobex.message.service.ServiceResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Transaction codes run consecutively from FIRST_CALL_TRANSACTION. A client on the other side must
 * use the same numbering, descriptor and parcel layout.
 */
public interface FolderService extends IInterface {
    abstract class FolderServiceStub extends Binder implements FolderService {
        /**
         * Must equal the token clients write before each call, because enforceInterface compares
         * against it.
         */
        private static final String DESCRIPTOR = "com.garrobex.folder.service.IFolderService";
        /**
         * Changing existing codes breaks current clients, so new calls should take the next free
         * number.
         */
        static final int TRANSACTION_getVersion = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_saveFolder = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_moveFolder = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_deleteFolder = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_setFolderSyncFlag = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_updateFolderList = IBinder.FIRST_CALL_TRANSACTION + 5;

        public FolderServiceStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers with the descriptor without checking any token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                default: {
                    // 1 to 0xffffff is the user call range. Codes outside it skip the token check
                    // and reach super.onTransact.
                    if (code >= 0x1 && code <= 0xffffff) {
                        data.enforceInterface(DESCRIPTOR);
                    }
                }
            }

            switch (code) {
                case TRANSACTION_getVersion: {
                    int result = getVersion();
                    // The reply puts the exception header first and then the return value, and the
                    // client must read in the same order.
                    reply.writeNoException();
                    reply.writeInt(result);
                    break;
                }

                case TRANSACTION_saveFolder: {
                    // A leading int of 0 means null. Otherwise the folder body follows.
                    FolderValue folder = ParcelHelper.readNullableParcelable(data, FolderValue.CREATOR);
                    // ServiceResult is only an output. Nothing is read from the request, and the
                    // filled object is written after the return value.
                    ServiceResult serviceResult = new ServiceResult();
                    String result = saveFolder(folder, serviceResult);
                    reply.writeNoException();
                    reply.writeString(result);
                    ParcelHelper.writeNullableParcelable(reply, serviceResult, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }

                case TRANSACTION_moveFolder: {
                    String folderId = data.readString();
                    String newParentFolderId = data.readString();
                    String newFolderDisplayName = data.readString();
                    ServiceResult result = new ServiceResult();
                    moveFolder(folderId, newParentFolderId, newFolderDisplayName, result);
                    reply.writeNoException();
                    ParcelHelper.writeNullableParcelable(reply, result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }

                case TRANSACTION_deleteFolder: {
                    String folderId = data.readString();
                    ServiceResult result = new ServiceResult();
                    deleteFolder(folderId, result);
                    reply.writeNoException();
                    ParcelHelper.writeNullableParcelable(reply, result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }

                case TRANSACTION_setFolderSyncFlag: {
                    String folderId = data.readString();
                    // A boolean travels as an int, and any nonzero value is true.
                    boolean syncFlag = data.readInt() != 0;
                    ServiceResult result = new ServiceResult();
                    setFolderSyncFlag(folderId, syncFlag, result);
                    reply.writeNoException();
                    ParcelHelper.writeNullableParcelable(reply, result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }

                case TRANSACTION_updateFolderList: {
                    // null when the sender wrote a null list.
                    ArrayList<String> folderIds = data.createStringArrayList();
                    ServiceResult result = new ServiceResult();
                    updateFolderList(folderIds, result);
                    reply.writeNoException();
                    ParcelHelper.writeNullableParcelable(reply, result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }

                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
            return true;
        }
    }

    /**
     * Return the version of this interface.
     */
    public int getVersion();

    /**
     * Saves the specified folder.
     *
     * @param folder   the folder to save
     * @param result   the result of the call
     * @return the folder ID
     */
    public String saveFolder(FolderValue folder, ServiceResult result);

    /**
     * Moves the folder to a new parent and optionally renames it
     * @param folderId ID of the folder to move
     * @param newParentFolderId ID of the new parent folder
     * @param newFolderDisplayName The new name for the folder
     * @param result the result of the call
     */
    public void moveFolder(String folderId, String newParentFolderId, String newFolderDisplayName, ServiceResult result);

    /**
     * Deletes the folder specified with the given ID.
     * @param folderId ID of the folder to delete.
     * @param result the result of the call
     */
    public void deleteFolder(String folderId, ServiceResult result);

    /**
     * Allows for setting the sync state of the folder specified
     * @param folderId ID of the folder whose sync flag to set
     * @param syncFlag Whether to enabled or disable sync for this folder
     * @param result the result of the call
     */
    public void setFolderSyncFlag(String folderId, boolean syncFlag, ServiceResult result);

    /**
     * folderIds may be null when the client sent a null list.
     */
    public void updateFolderList(List<String> folderIds, ServiceResult result);

    static class ParcelHelper {
        private static <T extends Parcelable> T readNullableParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
            // Mirrors writeNullableParcelable: a flag int of 0 means null, otherwise the body
            // follows.
            return parcel.readInt() != 0 ? creator.createFromParcel(parcel) : null;
        }

        private static <T extends Parcelable> void writeNullableParcelable(
                Parcel parcel, T value, int parcelableFlags) {
            if (value != null) {
                parcel.writeInt(1);
                // PARCELABLE_WRITE_RETURN_VALUE tells the value it is being written as a reply
                // result.
                value.writeToParcel(parcel, parcelableFlags);
            } else {
                parcel.writeInt(0);
            }
        }
    }
}
