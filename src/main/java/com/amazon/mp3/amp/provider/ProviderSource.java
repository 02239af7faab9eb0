/*
 * Defines what each data source must handle: the query, insert, bulk insert, delete and update
 * calls that MediaProvider forwards after choosing the source by a URI path segment, plus
 * onRegistered, which the factory calls when it registers the source.
 */
package com.amazon.mp3.amp.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

/**
 * The base interface to be implemented by the data source scheme.
 **/
public interface ProviderSource {
    public Cursor query(Uri uri, String[] projection, String selection,
                    String[] selectionArgs, String sortOrder);

    public Uri insert(Uri uri, ContentValues values);

    public int delete(Uri uri, String selection, String[] selectionArgs) throws SQLException;

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs);

    public int bulkInsert(Uri uri, ContentValues[] values);

    public void onRegistered(Context context);
}
