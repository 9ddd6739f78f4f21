package app.ews;

import android.content.Context;
import android.os.Bundle;

import com.garrobex.email.provider.contract.Account;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

import app.common.Logger2;
import app.job.TaskResult;

/**
 * Command to wait for short time.
 */
public class WaitCommand extends ServiceCommand {

    /**
     * Creates an instance of the wait command.
     */
    public WaitCommand(Context context, Account account, Bundle arguments) {
        super(context, account, arguments);
    }

    /**
     * Calculates the backoff time based on the worker attempt count (1 based).
     * @param attempt the current worker attempt count
     * @return the back off delay for the current attempt
     */
    static long backoffMillis(final int attempt) {
        // backoff longer for subsequent failures
        return TimeUnit.SECONDS.toMillis(attempt * 20);
    }

    @Override
    public TaskResult perform() {
        TaskResult result = new TaskResult();
        // A missing attempt count defaults to 1, so the shortest wait is 20 seconds.
        int attempt = arguments.getInt("__work_attempts__", 1);
        try {
            long backoff = backoffMillis(attempt);
            if (backoff > 0) {
                Logger2.info("EWS", "Account %d waiting %d secs", account.id, 
                        attempt * 20);
                SystemClock.sleep(backoff);
            }
        } catch (Exception e) {
            Logger2.verbose("EWS", "Error waiting %s", e.getMessage());
        }
        return result;
    }

    @Override
    public String getName() {
        return "Wait";
    }

}
