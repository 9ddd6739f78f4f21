/*
 * Outcome of a job: an ErrorCode status with optional detail text and throwable, timing and
 * attempt counts, and an extras Bundle for flags such as requeue. The constructors chain so that
 * each adds one field on top of the status. The no-argument form means success.
 */
package app.job;

import android.os.Bundle;
import android.text.TextUtils;

import exchange.ews.EnumConverter;
import exchange.ews.ErrorCode;

public class TaskResult {

    public final Bundle extras = new Bundle();
    public ErrorCode status;
    public String detail;
    public Throwable error;
    public long duration=0L;
    public int attempts=0;

    public String describe() {
        String msg;
        // Detail text takes priority over the throwable's message; for example, a failure with
        // detail "timeout" gives toString() followed by "(timeout)".
        if (!TextUtils.isEmpty(detail)) {
            msg = String.format("%s (%s)", this.toString(), detail);
        } else if (error!=null) {
            msg = String.format("%s (%s)", this.toString(), error.getMessage());
        } else {
            msg = this.toString();
        }
        return msg;
    }
    public Exception getException() {
        // Null both when error is null and when it is an Error rather than an Exception.
        return (error instanceof Exception) ? ((Exception) error) : null;
    }
    public boolean isSuccess() {
        return (status == ErrorCode.NO_ERROR);
    }
    public boolean shouldRequeue() {
        // When the key is absent, the result counts as false.
        return extras.getBoolean("__REQUEUE_WORK__",false);
    }
    @Override
    public String toString() {
        // "Success" for NO_ERROR; any other code is turned into text by EnumConverter.
        return (status==ErrorCode.NO_ERROR)
                ? "Success" :
                EnumConverter.errorCodeToString(status);
    }

    public TaskResult() {
        this(ErrorCode.NO_ERROR);
    }
    public TaskResult(ErrorCode _status) {
        status = _status;
    }
    public TaskResult(ErrorCode _status, Throwable _ex) {
        this(_status);
        error = _ex;
    }
    public TaskResult(ErrorCode _status, Throwable _ex, String _msg) {
        this(_status,_ex);
        detail = _msg;
    }

}
