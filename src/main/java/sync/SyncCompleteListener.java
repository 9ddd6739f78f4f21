package sync;

/** Told when an account's sync thread has stopped. */
public interface SyncCompleteListener {
    void onComplete(android.accounts.Account account, long threadId);
}
