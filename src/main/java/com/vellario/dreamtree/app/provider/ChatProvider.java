/*
 * Serves the chat table with the inherited BaseProvider writes, but replaces query() to add a
 * recent-chats URI. That URI returns the newest chat from each sender to the current user. The
 * class keeps its own static matcher and helper reference because BaseProvider's are private. The
 * inherited delete(), insert() and update() still go through the base matcher, which knows only
 * the /contents paths, so recent-chats is read-only.
 */
package com.vellario.dreamtree.app.provider;

import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import com.vellario.dreamtree.app.DatabaseHelper;
import com.vellario.dreamtree.app.LocalStorage;

/**
 * Provides access to a database of chats, including the latest chat from each sender
 * to the current user.
 */
public class ChatProvider extends BaseProvider {
    /**
     * Codes for this class's own matcher; 1 and 2 mirror the base codes, and 3 is the extra
     * recent-chats path.
     */
    private static final int CONTENTS = 1;
    private static final int CONTENT_ID = 2;
    private static final int RECENT_CHATS = 3;

    public static final Uri CONTENT_URI = Uri.parse("content://com.vellario.dreamtree.app.chatprovider/contents");
    public static final Uri RECENT_CHATS_URI = Uri.parse("content://com.vellario.dreamtree.app.chatprovider/recent-chats");

    private static UriMatcher uriMatcher_ = new UriMatcher(UriMatcher.NO_MATCH);

    private DatabaseHelper databaseHelper_;

    public ChatProvider() {
        uriMatcher_.addURI("com.vellario.dreamtree.app.chatprovider", "contents", CONTENTS);
        uriMatcher_.addURI("com.vellario.dreamtree.app.chatprovider", "contents/#", CONTENT_ID);
        uriMatcher_.addURI("com.vellario.dreamtree.app.chatprovider", "recent-chats", RECENT_CHATS);
    }

    @Override
    public boolean onCreate() {
        // Must run so that BaseProvider's private helper is set; the inherited delete(), insert()
        // and update() use that one, while query() below uses this class's copy.
        super.onCreate();

        databaseHelper_ = DatabaseHelper.getInstance(getContext());
        return true;
    }

    @Override
    protected String getTableName() {
        return "chat";
    }

    @Override
    protected String getName() {
        return "chatprovider";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(getTableName());

        switch (uriMatcher_.match(uri)) {
            case CONTENTS:
                break;

            case CONTENT_ID:
                builder.appendWhere(BaseColumns._ID + " = " + uri.getLastPathSegment());
                break;

            case RECENT_CHATS:
                if (getContext() == null) {
                    // without a context the user is unknown; fall back to a plain table query
                    break;
                }

                int currentId = LocalStorage.userId(getContext());
                // Any caller-supplied args are replaced by the user ID, which fills the single ?
                // in the SQL below; projection, selection and sortOrder are ignored for this URI.
                selectionArgs = new String[]{ Integer.toString(currentId) };

                SQLiteDatabase database = databaseHelper_.getReadableDatabase();
                // GROUP BY yields one row per sender; with MAX(time) SQLite takes that row's other
                // columns from the sender's latest chat. Groups are then sorted newest first.
                String sql = "SELECT *, MAX(time) FROM (" +
                        "SELECT * FROM chat WHERE receiver = ? ORDER BY time ASC " +
                        ") AS temp " +
                        "GROUP BY sender " +
                        "order by time DESC";
                // Example: chats to user 4 from sender 9 at times 100 and 250 and from sender 2 at
                // time 300 give two rows: sender 2 first, then sender 9's chat at time 250.
                Cursor cursor = database.rawQuery(sql, selectionArgs);

                if (cursor != null && getContext() != null) {
                    cursor.setNotificationUri(getContext().getContentResolver(), uri);
                }

                return cursor;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Reached by /contents, by /contents/<id>, and by recent-chats when no context is
        // available, in which case the caller's selection runs on the whole chat table.
        SQLiteDatabase database = databaseHelper_.getReadableDatabase();

        Cursor cursor;
        if (database == null) {
            return null;
        } else {
            cursor = builder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
            if (cursor == null) {
                return null;
            } else if (getContext() != null) {
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
            }
        }

        return cursor;
    }
}
