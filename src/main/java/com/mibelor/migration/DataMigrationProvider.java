package com.mibelor.migration;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Reached at "&lt;package&gt;:DataMigrationProvider": recovers what another app's backupData sent here.
 */
public class DataMigrationProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Nothing is set up here; each call does its own work.
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Only this method, and only with extras present, gets an answer; anything else returns
        // null.
        if (TextUtils.equals(method, "method.recovery.data") && extras != null) {
            // A new DataMigrationImpl for every call, bound to this provider's context.
            return new DataMigrationImpl(getContext()).recoveryData(MigrationData.MigrationRequest.fromBundle(extras));
        }
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The table methods serve nothing: no cursor, no type, no uri, and no rows changed.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
