package ews;

import android.text.TextUtils;

import exchange.ews.EnumConverter;
import exchange.ews.ServiceException;
import exchange.ews.ErrorCode;

/**
 * Helper class to convert exchange response statuses to error codes that
 * our sync adapter should pay attention to.
 */
public final class ErrorMapper {

    private static ErrorCode mapStatusError(String status) {
        // A null or empty status cannot be classified.
        if (TextUtils.isEmpty(status)) return ErrorCode.ERROR_UNKNOWN;

        // The specific 401 and 413 checks must come before the general "4" prefix, or they would
        // be reported as ERROR_HTTP_CLIENT.
        if (status.startsWith("401")) {
            return ErrorCode.ERROR_AUTHENTICATION;
        }
        if (status.startsWith("413")) {
            return ErrorCode.ERROR_DATA_SIZE_LIMIT_EXCEEDED;
        }
        if (status.startsWith("4")) {
            return ErrorCode.ERROR_HTTP_CLIENT;
        }
        // Any 5xx status is treated as temporary and worth retrying.
        if (status.startsWith("5")) {
            return ErrorCode.ERROR_TRANSIENT_RETRY;
        }
        // A status that is not an HTTP code is converted by name.
        return EnumConverter.parseErrorCode(status);
    }

    /** Get the failure reason for this service exception. */
    public static ErrorCode getResponseError(ServiceException e) {
        return mapStatusError(e.getErrorCodeText());
    }

    /** Return whether the error indicates that access was denied. */
    public static boolean isPermissionError(ErrorCode e) {
        // Failure to delete an object is grouped with access denied.
        switch (e) {
            case ERROR_ACCESS_DENIED:
            case ERROR_CANNOT_DELETE_OBJECT:
                return true;
            default:
                return false;
        }
    }

    /** Return whether the failure indicates that access was denied. */
    public static boolean isPermissionFailure(ServiceException e) {
        return isPermissionError(getResponseError(e));
    }
}
