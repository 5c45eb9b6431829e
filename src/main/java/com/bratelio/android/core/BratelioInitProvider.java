/*
 * Uses the content-provider creation hook to start the SDK through BrateLio.init when the provider
 * is created. Every data operation returns null or zero, so the provider serves no content.
 */
package com.bratelio.android.core;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public final class BratelioInitProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // The application context is passed so the core keeps no reference to a shorter-lived
        // component.
        BrateLio.init(getContext().getApplicationContext());

        return false;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

}
