/*
 * Runs a raw SQL query against Storage on a background thread and hands the resulting Cursor to
 * the loader's client, following the AsyncTaskLoader lifecycle. The last delivered cursor is
 * cached in mCursor. onStartLoading redelivers it and reloads only when content changed or nothing
 * is cached. Each replacement, cancellation or reset closes the cursor that is no longer in use.
 */
package com.velrovia.standby_vanilla.data_deprecated;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

public class SqliteCursorLoader extends AsyncTaskLoader<Cursor> {
    private static final String TAG = SqliteCursorLoader.class.getCanonicalName();

    Storage mDatabase;
    String mRawQuery;
    Cursor mCursor;

    public SqliteCursorLoader(Context context, Storage database, String rawQuery) {
        super(context);
        mDatabase = database;
        mRawQuery = rawQuery;
    }

    @Override
    public Cursor loadInBackground() {

        // Runs on the loader's worker thread; a null cursor is logged and delivered as it is.
        Cursor cursor = mDatabase.selectData(mRawQuery);

        if (cursor != null) {
            Log.d(TAG, "Got " + cursor.getCount() + " entries for query: " + mRawQuery);
            Log.d(TAG, "Cursor: " + DatabaseUtils.dumpCursorToString(cursor));
        } else {
            Log.d(TAG, "Cursor is null. Got 0 entries for query: " + mRawQuery);
        }

        return cursor;
    }

    @Override
    public void deliverResult(Cursor cursor) {
        // A result that arrives after reset has no consumer, so it is closed at once and mCursor
        // is left untouched.
        if (isReset()) {
            if (cursor != null) {
                onReleaseResources(cursor);
            }
            return;
        }

        Cursor oldCursor = mCursor;
        mCursor = cursor;

        if (isStarted()) {
            super.deliverResult(cursor);
        }

        // The old cursor is closed only after the new one has been delivered, so the client never
        // holds a closed cursor. The identity check keeps a cursor that onStartLoading redelivers
        // from being closed.
        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (mCursor != null) {
            deliverResult(mCursor);
        }

        if (takeContentChanged() || mCursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor cursor) {
        super.onCanceled(cursor);
        // Closes the cursor that a cancelled load still produced, since no client will receive it.
        onReleaseResources(cursor);
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Ensure the loader is stopped
        onStopLoading();

        if (mCursor != null) {
            onReleaseResources(mCursor);
            mCursor = null;
        }
    }

    protected void onReleaseResources(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}
