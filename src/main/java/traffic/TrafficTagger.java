package traffic;

import android.content.Context;

import com.garrobex.email.provider.contract.Account;

/**
 * Tags the network traffic of a thread with the IMAP/POP account and the kind of work it does,
 * so traffic statistics can tell them apart.
 */
public final class TrafficTagger {
    private static final int SYNC = 0x11A00000;
    private static final int SEND = 0x11A10000;
    private static final int ATTACHMENT = 0x11A20000;
    private static final int LOAD_MORE = 0x11A30000;

    private TrafficTagger() {
    }

    private static int tag(int kind, Account account) {
        return kind | (int) (account.id & 0xFFFF);
    }

    public static int tagForAccount(Context context, Account account) {
        return tag(SYNC, account);
    }

    public static int getTrafficTag(Context context, Account account) {
        return tagForAccount(context, account);
    }

    public static int tagForSend(Context context, Account account) {
        return tag(SEND, account);
    }

    public static int tagForAttachment(Context context, Account account) {
        return tag(ATTACHMENT, account);
    }

    public static int tagForLoadMore(Context context, Account account) {
        return tag(LOAD_MORE, account);
    }
}
