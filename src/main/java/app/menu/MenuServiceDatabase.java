/*
 * Opens the local SQLite file that stores provider rows (mime type, owner flag, provider URI,
 * package). Whenever the table is created, it broadcasts a request for providers to register.
 */
package app.menu;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * A class to represent the local SQLite database that contains menu service registrations.
 */
public class MenuServiceDatabase extends SQLiteOpenHelper {

    private final Context context;

    public MenuServiceDatabase(Context context) {
        // Version 1; raising it makes SQLiteOpenHelper call onUpgrade, which drops every stored
        // row.
        super(context, "MenuServiceRegistry.db", null, 1);
        this.context = context;
    }

    private void sendRegisterBroadcast() {
        // Broadcast the register-providers action, also to stopped packages.
        Intent intent = new Intent("com.garrobex.menu.service.action.REGISTER_PROVIDERS");
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(intent);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id as INTEGER PRIMARY KEY aliases SQLite's rowid, so rows inserted without an _id are
        // assigned one.
        db.execSQL("CREATE TABLE providers " +
                "(" +
                "_id INTEGER PRIMARY KEY," +
                "mimetype TEXT," +
                "isowner INTEGER ," +
                "provideruri TEXT," +
                "package TEXT " +
                ")"
        );

        sendRegisterBroadcast();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS providers");
        // onCreate also sends the broadcast, so an upgrade asks providers to register again into
        // the now empty table.
        onCreate(db);
    }
}
