/*
 * Opens and versions the app's SQLite database. A fresh install gets every table from Contract's
 * create statements, and an older install is migrated block by block in onUpgrade. getInstance
 * hands out one shared helper per process. clear builds a separate helper to empty every table and
 * closes that helper's database when done. The context stored at construction is what onUpgrade
 * passes on when it clears stored preferences.
 */
package com.vellario.dreamtree.app;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * The shared helper, created on the first getInstance call and never replaced afterwards.
     */
    private static DatabaseHelper instance_ = null;
    /**
     * Read in this class only by onUpgrade, for User.clearPreferences.
     */
    Context context_;

    /**
     * The private constructor leaves getInstance and clear as the only ways to get a helper. On
     * first open, SQLiteOpenHelper compares DATABASE_VERSION with the stored version to choose
     * between onCreate and onUpgrade.
     */
    private DatabaseHelper(Context context) {

        super(context, Contract.DATABASE_NAME, null, Contract.DATABASE_VERSION);
        context_ = context;

    }

    /**
     * synchronized so that two threads calling at once cannot build two helpers. The first
     * caller's context is the one kept, and later contexts are ignored.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance_ == null) {
            instance_ = new DatabaseHelper(context);
        }
        return instance_;
    }

    /**
     * Deletes every row of all 14 tables but keeps the schema. Opening the writable database may
     * itself run onCreate or onUpgrade first. The shared instance is not used or closed here.
     */
    public static void clear(Context context) {
        DatabaseHelper helper = new DatabaseHelper(context);
        SQLiteDatabase database = helper.getWritableDatabase();
        database.delete(Contract.Message.TABLE_NAME, null, null);
        database.delete(Contract.Child.TABLE_NAME, null, null);
        database.delete(Contract.Children.TABLE_NAME, null, null);
        database.delete(Contract.BoundClass.TABLE_NAME, null, null);
        database.delete(Contract.Homework.TABLE_NAME, null, null);
        database.delete(Contract.Menu.TABLE_NAME, null, null);
        database.delete(Contract.News.TABLE_NAME, null, null);
        database.delete(Contract.Moment.TABLE_NAME, null, null);
        database.delete(Contract.Chat.TABLE_NAME, null, null);
        database.delete(Contract.Attendance.TABLE_NAME, null, null);
        database.delete(Contract.StudentAttendance.TABLE_NAME, null, null);
        database.delete(Contract.Picker.TABLE_NAME, null, null);
        database.delete(Contract.Card.TABLE_NAME, null, null);
        database.delete(Contract.Contact.TABLE_NAME, null, null);
        database.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet. These strings already hold the
        // current columns, so a fresh install needs no upgrade step.
        db.execSQL(Contract.SQL_CREATE_TABLE_MESSAGE);
        db.execSQL(Contract.SQL_CREATE_TABLE_CHILD);
        db.execSQL(Contract.SQL_CREATE_TABLE_CHILDREN);
        db.execSQL(Contract.SQL_CREATE_TABLE_BOUND_CLASS);
        db.execSQL(Contract.SQL_CREATE_TABLE_HOMEWORK);
        db.execSQL(Contract.SQL_CREATE_TABLE_MENU);
        db.execSQL(Contract.SQL_CREATE_TABLE_NEWS);
        db.execSQL(Contract.SQL_CREATE_TABLE_Moment);
        db.execSQL(Contract.SQL_CREATE_TABLE_CHAT);
        db.execSQL(Contract.SQL_CREATE_TABLE_ATTENDANCE);
        db.execSQL(Contract.SQL_CREATE_TABLE_STUDENT_ATTENDANCE);
        db.execSQL(Contract.SQL_CREATE_TABLE_PICKER);
        db.execSQL(Contract.SQL_CREATE_TABLE_CARD);
        db.execSQL(Contract.SQL_CREATE_TABLE_CONTACT);
    }

    /**
     * Each block runs when the old version is below its own, so an install several versions
     * behind runs every block it missed, in order, plus the unconditional children creation.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Below 4, this block empties every table except message and children and adds the listed
        // columns. It then rebuilds moment and clears stored preferences through the kept context.
        if (oldVersion < 4) {
            db.execSQL("delete from  " + Contract.Child.TABLE_NAME);
            db.execSQL("delete from  " + Contract.BoundClass.TABLE_NAME);
            db.execSQL("delete from  " + Contract.Homework.TABLE_NAME);
            db.execSQL("delete from  " + Contract.Menu.TABLE_NAME);
            db.execSQL("delete from  " + Contract.News.TABLE_NAME);
            db.execSQL("delete from  " + Contract.Moment.TABLE_NAME);
            db.execSQL("delete from  " + Contract.Chat.TABLE_NAME);
            db.execSQL("delete from  " + Contract.Attendance.TABLE_NAME);
            db.execSQL("delete from  " + Contract.StudentAttendance.TABLE_NAME);
            db.execSQL("delete from  " + Contract.Picker.TABLE_NAME);
            db.execSQL("delete from  " + Contract.Card.TABLE_NAME);
            db.execSQL("delete from  " + Contract.Contact.TABLE_NAME);
            db.execSQL("ALTER TABLE " + Contract.News.TABLE_NAME + " ADD COLUMN " + Contract.News.RECEIPTS + "  TEXT DEFAULT ''");
            db.execSQL("ALTER TABLE " + Contract.Menu.TABLE_NAME + " ADD COLUMN " + Contract.Menu.MENU_ID + "  INTEGER");
            db.execSQL("drop table  " + Contract.Moment.TABLE_NAME);
            db.execSQL(Contract.SQL_CREATE_TABLE_Moment);
            db.execSQL("ALTER TABLE " + Contract.News.TABLE_NAME + " ADD COLUMN " + Contract.News.USER_ID + "  INTEGER");
            db.execSQL("ALTER TABLE " + Contract.StudentAttendance.TABLE_NAME + " ADD COLUMN " + Contract.StudentAttendance.CLASS_ID + "  INTEGER");
            User.clearPreferences(context_);
        }
        // Below 5, this block drops and recreates chat, homework, news and contact, discarding
        // their rows and giving them the current layout from Contract.
        if (oldVersion < 5) {
            db.execSQL("drop table  " + Contract.Chat.TABLE_NAME);
            db.execSQL(Contract.SQL_CREATE_TABLE_CHAT);
            db.execSQL("drop table  " + Contract.Homework.TABLE_NAME);
            db.execSQL(Contract.SQL_CREATE_TABLE_HOMEWORK);
            db.execSQL("drop table  " + Contract.News.TABLE_NAME);
            db.execSQL(Contract.SQL_CREATE_TABLE_NEWS);
            db.execSQL("drop table  " + Contract.Contact.TABLE_NAME);
            db.execSQL(Contract.SQL_CREATE_TABLE_CONTACT);
        }

        // Runs on every upgrade. The IF NOT EXISTS inside the statement keeps it from failing when
        // children is already there.
        db.execSQL(Contract.SQL_CREATE_TABLE_CHILDREN);
        if (oldVersion < 8) {
            // Existing child rows read an empty string for both new columns.
            db.execSQL("ALTER TABLE " + Contract.Child.TABLE_NAME + " ADD COLUMN " + Contract.Child.SCHOOL_NAME + "  TEXT DEFAULT ''");
            db.execSQL("ALTER TABLE " + Contract.Child.TABLE_NAME + " ADD COLUMN " + Contract.Child.CLASS_NAME + "  TEXT DEFAULT ''");
        }
        // Version 9 adds the card number that ChildAttendanceCursorAdapter reads.
        if (oldVersion < 9) {
            // Rows recorded before this upgrade read an empty card number. An install at version 3
            // runs the blocks for 4, 5, 8 and 9 plus the children statement. An install at version
            // 8 runs only the children statement and this line.
            db.execSQL("ALTER TABLE " + Contract.Attendance.TABLE_NAME + " ADD COLUMN " + Contract.Attendance.CARD_NO + "  TEXT DEFAULT ''");
        }
    }
}
