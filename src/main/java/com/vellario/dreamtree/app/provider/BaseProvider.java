/*
 * Implements generic ContentProvider CRUD over one SQLite table per subclass, which supplies only
 * a table name and an authority suffix. Each call matches the URI against a static UriMatcher
 * shared by all subclasses. The matcher only tells a whole-table URI (/contents) from a single-row
 * URI (/contents/<digits>), and the table always comes from getTableName(). onCreate() must run
 * first because it sets the database helper. Writes notify the ContentResolver so that cursors
 * from query(), registered on their request URI, can reload.
 */
package com.vellario.dreamtree.app.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.vellario.dreamtree.app.DatabaseHelper;

public abstract class BaseProvider extends ContentProvider {
    /**
     * The same two codes serve every authority, so a match never says which provider was
     * addressed.
     */
    private static final int CONTENTS = 1;
    private static final int CONTENT_ID = 2;
    /**
     * Static: every subclass constructor adds its entries to this one instance.
     */
    private static UriMatcher uriMatcher_ = new UriMatcher(UriMatcher.NO_MATCH);

    private DatabaseHelper databaseHelper_;

    // Registers the URIs of every provider in the shared matcher.
    public BaseProvider() {
        // The '#' wildcard only matches digits, which is why the ID taken from the last segment
        // can be spliced into SQL below.
        uriMatcher_.addURI("com.vellario.dreamtree.app.homeworkprovider", "contents", CONTENTS);
        uriMatcher_.addURI("com.vellario.dreamtree.app.homeworkprovider", "contents/#", CONTENT_ID);

        uriMatcher_.addURI("com.vellario.dreamtree.app.attendanceprovider", "contents", CONTENTS);
        uriMatcher_.addURI("com.vellario.dreamtree.app.attendanceprovider", "contents/#", CONTENT_ID);

        uriMatcher_.addURI("com.vellario.dreamtree.app.boundclassprovider", "contents", CONTENTS);
        uriMatcher_.addURI("com.vellario.dreamtree.app.boundclassprovider", "contents/#", CONTENT_ID);

        uriMatcher_.addURI("com.vellario.dreamtree.app.cardprovider", "contents", CONTENTS);
        uriMatcher_.addURI("com.vellario.dreamtree.app.cardprovider", "contents/#", CONTENT_ID);

        uriMatcher_.addURI("com.vellario.dreamtree.app.chatprovider", "contents", CONTENTS);
        uriMatcher_.addURI("com.vellario.dreamtree.app.chatprovider", "contents/#", CONTENT_ID);

        uriMatcher_.addURI("com.vellario.dreamtree.app.childprovider", "contents", CONTENTS);
        uriMatcher_.addURI("com.vellario.dreamtree.app.childprovider", "contents/#", CONTENT_ID);

        uriMatcher_.addURI("com.vellario.dreamtree.app.contactprovider", "contents", CONTENTS);
        uriMatcher_.addURI("com.vellario.dreamtree.app.contactprovider", "contents/#", CONTENT_ID);

        uriMatcher_.addURI("com.vellario.dreamtree.app.menuprovider", "contents", CONTENTS);
        uriMatcher_.addURI("com.vellario.dreamtree.app.menuprovider", "contents/#", CONTENT_ID);

        uriMatcher_.addURI("com.vellario.dreamtree.app.momentprovider", "contents", CONTENTS);
        uriMatcher_.addURI("com.vellario.dreamtree.app.momentprovider", "contents/#", CONTENT_ID);

        uriMatcher_.addURI("com.vellario.dreamtree.app.newsprovider", "contents", CONTENTS);
        uriMatcher_.addURI("com.vellario.dreamtree.app.newsprovider", "contents/#", CONTENT_ID);

        uriMatcher_.addURI("com.vellario.dreamtree.app.pickerprovider", "contents", CONTENTS);
        uriMatcher_.addURI("com.vellario.dreamtree.app.pickerprovider", "contents/#", CONTENT_ID);

        uriMatcher_.addURI("com.vellario.dreamtree.app.studentattendanceprovider", "contents", CONTENTS);
        uriMatcher_.addURI("com.vellario.dreamtree.app.studentattendanceprovider", "contents/#", CONTENT_ID);

        uriMatcher_.addURI("com.vellario.dreamtree.app.childrenprovider", "contents/#", CONTENT_ID);
        uriMatcher_.addURI("com.vellario.dreamtree.app.childrenprovider", "contents", CONTENTS);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase database = databaseHelper_.getWritableDatabase();
        int result;

        switch (uriMatcher_.match(uri)) {
            case CONTENTS:
                // A null selection deletes every row; the returned count comes from
                // SQLiteDatabase.delete().
                result = database.delete(getTableName(), selection, selectionArgs);
                break;

            case CONTENT_ID:
                // The URI's row ID is ANDed with the caller's selection: /contents/5 with "status
                // = ?" becomes "_id = 5 and status = ?". With no selection, the args are dropped
                // and only the ID filter applies.
                String id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    result = database.delete(getTableName(), BaseColumns._ID + " = " + id, null);
                } else {
                    result = database.delete(
                            getTableName(),
                            BaseColumns._ID + " = " + id + " and " + selection,
                            selectionArgs
                    );
                }
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // getContext() may return null; the delete still happens, and only the notification is
        // skipped. The change is announced on this provider's /contents URI, not on the request
        // URI.
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(getContentUri(), null);
        }

        return result;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase database = databaseHelper_.getWritableDatabase();
        long id;

        // Only /contents accepts inserts; a single-row URI falls to the default branch and throws.
        switch (uriMatcher_.match(uri)) {
            case CONTENTS:
                // insertOrThrow raises SQLException on failure instead of returning -1, so no URI
                // ending in -1 is returned.
                id = database.insertOrThrow(getTableName(), null, values);
                if(getContext() != null){
                    getContext().getContentResolver().notifyChange(uri, null);
                }

                return Uri.parse(getContentUri().toString()
                        + "/" + id);

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public boolean onCreate() {
        // Every CRUD method uses this field, so a subclass that overrides onCreate() must call
        // super.
        databaseHelper_ = DatabaseHelper.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(getTableName());

        switch (uriMatcher_.match(uri)) {
            case CONTENTS:
                break;

            case CONTENT_ID:
                // SQLiteQueryBuilder ANDs this clause with the caller's selection, so selection
                // and args still narrow a single-row query.
                builder.appendWhere(BaseColumns._ID + " = " + uri.getLastPathSegment());
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        SQLiteDatabase database = databaseHelper_.getReadableDatabase();
        // A null database or cursor yields a null result rather than an exception.
        if (database == null) {
            return null;
        }

        Cursor cursor = builder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
        if (cursor == null) {
            return null;
        } else if (getContext() != null) {
            // Watches the request URI so that notifyChange calls, like those insert() and update()
            // send, reach this cursor's observers.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase database = databaseHelper_.getWritableDatabase();
        int result;

        switch (uriMatcher_.match(uri)) {
            case CONTENTS:
                result = database.update(getTableName(), values, selection, selectionArgs);
                break;

            case CONTENT_ID:
                // Same ID-plus-selection rule as delete(): /contents/7 with "name = ?" changes row
                // 7 only if it also matches.
                String id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    result = database.update(getTableName(), values,BaseColumns._ID + " = " + id, null);
                } else {
                    result = database.update(
                            getTableName(), values, BaseColumns._ID + " = " + id + " and " + selection,
                            selectionArgs
                    );
                }
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Notifies the request URI, so for /contents/7 the observers of that row URI are told.
        if(getContext() != null){
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return result;
    }

    protected abstract String getTableName();
    /**
     * Last part of the authority after "com.vellario.dreamtree.app."; must match both the manifest
     * and the matcher entries.
     */
    protected abstract String getName();

    /**
     * Rebuilt per call from getName(); used for delete notifications and for the URI insert()
     * returns.
     */
    private Uri getContentUri() {
        return Uri.parse("content://com.vellario.dreamtree.app." + getName() + "/contents");
    }
}
