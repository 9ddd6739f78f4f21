package eas.net;

import android.content.Context;

import com.garrobex.email.provider.contract.Account;

/**
 * Tags the network traffic of a thread with the account it works for, so traffic statistics can
 * tell the accounts apart.
 */
public final class TrafficTagger {
    /** Upper bits of every ActiveSync tag; the account id fills the lower 16 bits. */
    private static final int EAS_TAG = 0x0EA50000;

    private TrafficTagger() {
    }

    public static int getStatsTag(Context context, Account account) {
        return EAS_TAG | (int) (account.id & 0xFFFF);
    }
}
