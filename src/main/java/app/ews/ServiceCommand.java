package app.ews;

import android.content.Context;
import android.os.Bundle;

import com.garrobex.email.provider.contract.Account;

import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

import app.common.Logger2;
import app.job.TaskResult;
import app.ssl.CertUtils;
import ews.ErrorMapper;
import net.ixrino.NetworkUtils;
import exchange.ews.EnumConverter;
import exchange.ews.EwsClient;
import exchange.ews.ServiceException;
import exchange.ews.ErrorCode;

/**
 * Base class for all service commands.
 */
public abstract class ServiceCommand {

    final Context context;
    final Account account;

    // command arguments can be used to alter execution
    final Bundle arguments;

    /**
     * Set through setService after construction. execute returns ERROR_CREATING_SERVICE while it
     * is null.
     */
    EwsClient service;

    /**
     * Creates a new command for execution with controlled account
     * 
     * @param context The context used for performing the job
     * @param account The account to work on
     * @param arguments additional arguments
     */
    public ServiceCommand(Context context, Account account, Bundle arguments) {
        this.context = context;
        this.account = account;
        this.arguments = arguments;
    }

    /** Logs a general error and maps it to a task result. */
    private TaskResult handleException(Exception e) {
        Logger2.error("EWS", e, "Error executing command:%s", getName());
        // A retry is scheduled only when the command allows retry and __SYNC_ONE_ITEM__ is set.
        // The arguments are copied into the result so the retry gets the same arguments.
        if (canRetry() && arguments.getBoolean("__SYNC_ONE_ITEM__", false)) {
            // reschedule a retry
            TaskResult ti = new TaskResult(ErrorCode.ERROR_TRANSIENT_RETRY);
            ti.extras.putAll(arguments);
            return ti;
        } else {
            // do not retry
            return new TaskResult(ErrorCode.ERROR_TRANSIENT_DO_NOT_RETRY);
        }
    }

    /** Maps a service exception to a task result. */
    private TaskResult handleServiceError(final ServiceException e) {
        ErrorCode errorCode = ErrorMapper.getResponseError(e);
        Throwable cause = e.getCause();
        String causeClass = cause != null ? cause.getClass().getName() : "none";
        Logger2.error("EWS", "Service error executing command:%s error:%s cause:%s canRetry:%b",
                getName(), EnumConverter.errorCodeToString(errorCode), causeClass, canRetry());
        Logger2.verboseWithCause("EWS", e, "Service error");
        // The checks run in a fixed order: certificate, unreachable server, schema fault,
        // single-item retry, then IO. Without an active network, connection errors fall through to
        // the later checks.
        if (CertUtils.hasValidationCause(cause)) {
            return new TaskResult(ErrorCode.ERROR_CERT_VALIDATION, cause);
        } else if (cause instanceof UnknownHostException
                || cause instanceof ConnectTimeoutException
                || cause instanceof HttpHostConnectException) {
            // connection error but see if there is an active network that is connected
            if (NetworkUtils.hasActiveInternet(context)) {
                // network is up but the server cannot be reached
                Logger2.info("EWS", "Active network is connected but cannot connect to server");
                return new TaskResult(ErrorCode.ERROR_HTTP_CLIENT, cause, "active network connected but cannot connect to server");
            }
        }
        // log more info
        if (errorCode == ErrorCode.ERROR_SCHEMA_VALIDATION) {
            Logger2.error("EWS", "Schema validation failed fault:%s", e.getMessageXml());
            String requestBody = e.getRequest();
            Logger2.verbose("EWS", "Schema validation failed requestBody:%s", requestBody);
        } else {
            if (canRetry() && arguments.getBoolean("__SYNC_ONE_ITEM__", false)) {
                // reschedule with the arguments to retry with a single item request
                Logger2.info("EWS", "Retrying command:%s with single item request", getName());
                TaskResult ti = new TaskResult(ErrorCode.ERROR_TRANSIENT_RETRY);
                ti.extras.putAll(arguments);
                return ti;
            }
        }
        // IO causes are retried only when the command allows it.
        if (cause instanceof IOException) {
            if (canRetry()) {
                // retry later
                return new TaskResult(ErrorCode.ERROR_TRANSIENT_RETRY, cause);
            } else {
                // do not retry job as it could be fatal error
                return new TaskResult(ErrorCode.ERROR_HTTP_CLIENT, cause);
            }
        } else {
            return new TaskResult(errorCode, cause);
        }
    }

    /**
     * Executes the command with standard pre-condition checks and error handling support.
     *
     * @return the task result containing a reschedule code if applicable
     */
    public TaskResult execute() {
        try {
            Logger2.debug("EWS", "Executing command:%s version:%s", getName(),
                    account != null ? account.protocolVersion : null);
            long startTime = System.currentTimeMillis();
            // doExecute runs only when the preconditions pass. Otherwise the precondition result
            // is returned.
            TaskResult taskResult = checkPreconditions();
            if (taskResult.isSuccess()) {
                taskResult = doExecute();
            }
            long elapsed = (System.currentTimeMillis() - startTime);
            Logger2.debug("EWS", "Finished executing command:%s result:%s elapsed:%dms", getName(), taskResult.toString(), elapsed);
            // The duration includes the precondition check and is not set when an exception is
            // thrown.
            taskResult.duration = elapsed;
            return taskResult;
        } catch (ServiceException e) {
            return handleServiceError(e);
        } catch (Exception e) {
            return handleException(e);
        }
    }

    /**
     * An overridable method that executes the command after preconditions have been checked. The
     * base implementation performs the task.
     *
     * @return the task result containing a reschedule code if applicable
     */
    protected TaskResult doExecute() throws ServiceException {
        return perform();
    }

    /**
     * Checks the required preconditions, e.g. valid account, are met.
     *
     * @return the task result containing a reschedule code if applicable
     */
    TaskResult checkPreconditions() {
        // The account is checked first, so a missing account is reported even when the service is
        // also missing.
        if (account == null) {
            Logger2.error("EWS", "No account found when executing command:%s", getName());
            return new TaskResult(ErrorCode.ERROR_ACCOUNT_MISSING);
        }
        if (service == null) {
            Logger2.error("EWS", "No service set when executing command:%s", getName());
            return new TaskResult(ErrorCode.ERROR_CREATING_SERVICE);
        }
        return new TaskResult();
    }

    /**
     * Sets the service used by the command.
     *
     * @param value the service used by the execute command
     */
    public void setService(EwsClient value) {
        this.service = value;
    }

    /**
     * Returns true if the command can be rescheduled after an error.
     */
    boolean canRetry() {
        // The base command never retries. Subclasses override this to allow rescheduling.
        return false;
    }

    /**
     * Returns true if the command can be skipped or false otherwise.
     */
    public boolean canSkip() {
        return false;
    }

    /**
     * Performs the actual work as required by the command.
     *
     * @return the task result containing reschedule info
     */
    public abstract TaskResult perform() throws ServiceException;

    /**
     * Returns the command name used for logging purposes.
     */
    public abstract String getName();

}
