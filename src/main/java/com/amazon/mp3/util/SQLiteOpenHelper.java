package com.amazon.mp3.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Opens the app's databases: creates the database on first use and upgrades it when its stored
 * version is older than the one asked for.
 */
public abstract class SQLiteOpenHelper extends android.database.sqlite.SQLiteOpenHelper {
    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
            int version) {
        super(context, name, factory, version);
    }
}
