package app.ews;

import android.content.Context;
import android.os.Bundle;

import com.garrobex.email.provider.contract.Account;

/**
 * Base for commands that act on one value fixed at construction. The value is never checked for
 * null.
 */
public abstract class ValueCommand<T> extends ServiceCommand {

    final T value;
    
    /**
     * Creates a new command to operate on a value with service
     *
     * @param context The context to use
     * @param account The account to work on
     */
    public ValueCommand(Context context, Account account, Bundle arguments, T value) {
        super(context, account, arguments);
        this.value = value;
    }

}
