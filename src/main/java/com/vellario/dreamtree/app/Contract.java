/*
 * Defines the local SQLite schema in one place. Each nested class names one table and its columns,
 * and each SQL_CREATE_TABLE string builds that table's CREATE statement from the same constants.
 * DatabaseHelper runs these strings on a fresh install and reuses several of them when upgrading.
 * AttendanceUtils uses the column constants as ContentValues keys. Changing a constant's value
 * only reaches a device through a CREATE that runs again, that is on a fresh install or where
 * onUpgrade recreates the table.
 */
package com.vellario.dreamtree.app;

public class Contract {

    /**
     * Has the same columns as Child except class and school names, and its table lets hobby and
     * birthday be null. Every table here keys on _id, the column name Android's CursorAdapter
     * requires.
     */
    public static class Children {
        public static final String TABLE_NAME = "children";
        public static final String ID = "_id";
        public static final String NAME = "name";
        public static final String CHILD_ID = "child_id";
        public static final String CLASS_ID = "class_id";
        public static final String HOBBY = "hobby";
        public static final String AVATAR = "avatar";
        public static final String BIRTHDAY = "birthday";
    }

    /**
     * Child record with its class and school names. Those two columns are added by onUpgrade for
     * installs below version 8.
     */
    public static class Child {
        public static final String TABLE_NAME = "child";
        public static final String ID = "_id";
        public static final String NAME = "name";
        public static final String CHILD_ID = "child_id";
        public static final String CLASS_NAME = "class_name";
        public static final String SCHOOL_NAME = "school_name";
        public static final String CLASS_ID = "class_id";
        public static final String HOBBY = "hobby";
        public static final String AVATAR = "avatar";
        public static final String BIRTHDAY = "birthday";
    }

    /**
     * Message rows store type and data as text. Status falls back to 0 when an insert leaves it
     * out.
     */
    public static class Message {
        public static final String TABLE_NAME = "message";
        public static final String ID = "_id";
        public static final String TYPE = "type";
        public static final String DATA = "data";
        public static final String STATUS = "status";
        public static final String TIME = "time";
    }

    /**
     * A class with its school and a role stored as an integer. Every column except _id is NOT NULL
     * in the create statement.
     */
    public static class BoundClass {
        public static final String TABLE_NAME = "bound_class";
        public static final String ID = "_id";
        public static final String SCHOOL_ID = "school_id";
        public static final String SCHOOL_NAME = "school_name";
        public static final String CLASS_ID = "class_id";
        public static final String CLASS_NAME = "class_name";
        public static final String ROLE = "role";
    }

    /**
     * Homework keeps its image list in one text column. user_id may be null.
     */
    public static class Homework {
        public static final String TABLE_NAME = "homework";
        public static final String ID = "_id";
        public static final String HOMEWORK_ID = "homework_id";
        public static final String USER_ID = "user_id";
        public static final String CLASS_ID = "class_id";
        public static final String CLASS_NAME = "class_name";
        public static final String CONTENT = "content";
        public static final String IMAGES = "images";
        public static final String TIME = "time";
    }

    /**
     * A meal entry for a school, with week day, time and meal stored as integers. menu_id may be
     * null because version 4 added it with ALTER TABLE.
     */
    public static class Menu {
        public static final String TABLE_NAME = "menu";
        public static final String ID = "_id";
        public static final String MENU_ID = "menu_id";
        public static final String SCHOOL_ID = "school_id";
        public static final String SCHOOL_NAME = "school_name";
        public static final String WEEK_DAY = "week_day";
        public static final String TIME = "time";
        public static final String MEAL = "meal";
        public static final String DESCRIPTION = "description";
        public static final String IMAGE = "image";
    }

    public static class News {
        /**
         * Type codes: school is 1, class is 1 << 1 = 2, and internal is (1 << 1) | 1 = 3. Internal
         * equals the bitwise OR of the other two, so a bit test for either of them also matches
         * internal.
         */
        public static final int TYPE_SCHOOL = 1;
        public static final int TYPE_CLASS = 1 << 1;
        public static final int TYPE_INTERNAL = 1 << 1 | 1;
        public static final String TABLE_NAME = "news";
        public static final String ID = "_id";
        public static final String NEWS_ID = "news_id";
        public static final String USER_ID = "user_id";
        public static final String TYPE = "type";
        public static final String PUBLISHER_NAME = "publisher_name";
        public static final String PUBLISHER_IMAGE = "publisher_image";
        public static final String NAME = "name";
        public static final String TITLE = "title";
        public static final String RECEIPTS = "receipts";
        public static final String CONTENT = "content";
        public static final String IMAGES = "images";
        public static final String TIME = "time";
    }

    /**
     * Moment images, thumbnails and likes are each kept in a single text column.
     */
    public static class Moment {
        public static final String TABLE_NAME = "moment";
        public static final String ID = "_id";
        public static final String MOMENT_ID = "moment_id";
        public static final String CLASS_ID = "class_id";
        public static final String USER_ID = "user_id";
        public static final String NAME = "name";
        public static final String AVATAR = "avatar";
        public static final String CLASS_NAME = "class_name";
        public static final String TEXT = "text";
        public static final String IMAGES = "images";
        public static final String THUMBNAILS = "thumbnails";
        public static final String LIKES = "likes";
        public static final String TIME = "time";
    }

    /**
     * Chat sender and receiver are integer ids. Text and images may both be null.
     */
    public static class Chat {
        public static final String TABLE_NAME = "chat";
        public static final String ID = "_id";
        public static final String CHAT_ID = "chat_id";
        public static final String SENDER = "sender";
        public static final String RECEIVER = "receiver";
        public static final String TEXT = "text";
        public static final String IMAGES = "images";
        public static final String THUMBNAILS = "thumbnails";
        public static final String TIME = "time";
    }

    /**
     * Attendance record per student. card_no exists on upgraded installs only from version 9 on.
     */
    public static class Attendance {
        public static final String TABLE_NAME = "attendance";
        public static final String ID = "_id";
        public static final String ATTENDANCE_ID = "attendance_id";
        public static final String CARD_NO = "card_no";
        public static final String STUDENT_ID = "student_id";
        public static final String STUDENT_NAME = "student_name";
        public static final String IMAGE = "image";
        public static final String STATE = "state";
        public static final String TIME = "time";
    }

    /**
     * Per-student attendance with am and pm stored as integers. class_id may be null because
     * version 4 added it with ALTER TABLE.
     */
    public static class StudentAttendance {
        public static final String TABLE_NAME = "student_attendance";
        public static final String ID = "_id";
        public static final String ATTENDANCE_ID = "attendance_id";
        public static final String STUDENT_ID = "student_id";
        public static final String CLASS_ID = "class_id";
        public static final String STUDENT_NAME = "student_name";
        public static final String IMAGE = "image";
        public static final String AM = "am";
        public static final String PM = "pm";
    }

    /**
     * Filled by AttendanceUtils.addPickers, which supplies every column below on each insert.
     */
    public static class Picker {
        public static final String TABLE_NAME = "picker";
        public static final String ID = "_id";
        public static final String PICKER_ID = "picker_id";
        public static final String STUDENT_ID = "student_id";
        public static final String NAME = "name";
        public static final String AVATAR = "avatar";
        public static final String RELATION = "relation";
    }

    /**
     * Filled by AttendanceUtils.addCards, one row per card with the owning student's id.
     */
    public static class Card {
        public static final String TABLE_NAME = "card";
        public static final String ID = "_id";
        public static final String CARD_ID = "card_id";
        public static final String STUDENT_ID = "student_id";
        public static final String NO = "no";
    }

    /**
     * USER_NAME and USER_AVATAR map to the columns name and avatar, so the constant names differ
     * from the column names.
     */
    public static class Contact {
        public static final String TABLE_NAME = "contact";
        public static final String ID = "_id";
        public static final String USER_ID = "user_id";
        public static final String USER_NAME = "name";
        public static final String USER_AVATAR = "avatar";
        public static final String PHONE_NUMBER = "phone_number";
    }

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs. onUpgrade runs the
     * branch of each version above the old one, so a new value needs its own branch there.
     */
    public static final int DATABASE_VERSION = 9;

    /**
     * File name handed to SQLiteOpenHelper. A different value makes the app open a separate, empty
     * database.
     */
    public static final String DATABASE_NAME = "dream_tree.db";

    /**
     * Each statement is plain string concatenation, so a missing space or comma between pieces
     * shows up only when execSQL runs. This one expands to CREATE TABLE message (_id INTEGER
     * PRIMARY KEY AUTOINCREMENT, type TEXT NOT NULL, ...).
     */
    public static final String SQL_CREATE_TABLE_MESSAGE =
            "CREATE TABLE " + Message.TABLE_NAME + " (" +
                    Message.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    Message.TYPE + " TEXT NOT NULL, " +
                    Message.DATA + " TEXT NOT NULL, " +
                    Message.STATUS + " INTEGER DEFAULT 0, " +
                    Message.TIME + " INTEGER NOT NULL" +
                    ");";

    /**
     * class_name and school_name default to an empty string, matching the columns onUpgrade adds
     * below version 8. SQLite refuses ADD COLUMN with NOT NULL unless a non-null default is given.
     */
    public static final String SQL_CREATE_TABLE_CHILD =
            "CREATE TABLE " + Child.TABLE_NAME + " (" +
                    Child.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    Child.NAME + " TEXT NOT NULL, " +
                    Child.CHILD_ID + " INTEGER NOT NULL, " +
                    Child.CLASS_ID + " INTEGER NOT NULL, " +
                    Child.HOBBY + " TEXT NOT NULL, " +
                    Child.CLASS_NAME + " TEXT DEFAULT '', " +
                    Child.SCHOOL_NAME + " TEXT DEFAULT '', " +
                    Child.AVATAR + " TEXT NOT NULL, " +
                    Child.BIRTHDAY + " INTEGER NOT NULL" +
                    ");";

    /**
     * This is the only statement with IF NOT EXISTS. onUpgrade runs it on every upgrade whatever
     * the old version, and without the clause that call would fail whenever the table already
     * exists.
     */
    public static final String SQL_CREATE_TABLE_CHILDREN =
            "CREATE TABLE if not exists " + Children.TABLE_NAME + " (" +
                    Children.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    Children.NAME + " TEXT NOT NULL, " +
                    Children.CHILD_ID + " INTEGER NOT NULL, " +
                    Children.CLASS_ID + " INTEGER NOT NULL, " +
                    Children.HOBBY + " TEXT, " +
                    Children.AVATAR + " TEXT NOT NULL, " +
                    Children.BIRTHDAY + " INTEGER" +
                    ");";

    /**
     * All five data columns are NOT NULL, so an insert missing any of them fails.
     */
    public static final String SQL_CREATE_TABLE_BOUND_CLASS =
            "CREATE TABLE " + BoundClass.TABLE_NAME + " (" +
                    BoundClass.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    BoundClass.CLASS_NAME + " TEXT NOT NULL, " +
                    BoundClass.SCHOOL_ID + " INTEGER NOT NULL, " +
                    BoundClass.SCHOOL_NAME + " TEXT NOT NULL, " +
                    BoundClass.ROLE + " INTEGER NOT NULL, " +
                    BoundClass.CLASS_ID + " INTEGER NOT NULL" +
                    ");";

    /**
     * onUpgrade drops and recreates this table from this string below version 5, which discards
     * its rows.
     */
    public static final String SQL_CREATE_TABLE_HOMEWORK =
            "CREATE TABLE " + Homework.TABLE_NAME + " (" +
                    Homework.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    Homework.HOMEWORK_ID + " INTEGER NOT NULL, " +
                    Homework.USER_ID + " INTEGER, " +
                    Homework.CONTENT + " TEXT NOT NULL, " +
                    Homework.CLASS_NAME + " TEXT DEFAULT '', " +
                    Homework.IMAGES + " TEXT, " +
                    Homework.TIME + " INTEGER NOT NULL, " +
                    Homework.CLASS_ID + " INTEGER NOT NULL" +
                    ");";

    /**
     * menu_id is nullable here to match the column added by ALTER TABLE below version 4.
     */
    public static final String SQL_CREATE_TABLE_MENU =
            "CREATE TABLE " + Menu.TABLE_NAME + " (" +
                    Menu.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    Menu.DESCRIPTION + " TEXT NOT NULL, " +
                    Menu.IMAGE + " TEXT, " +
                    Menu.MENU_ID + " INTEGER, " +
                    Menu.WEEK_DAY + " INTEGER NOT NULL, " +
                    Menu.TIME + " INTEGER NOT NULL, " +
                    Menu.MEAL + " INTEGER NOT NULL, " +
                    Menu.SCHOOL_NAME + " TEXT DEFAULT '', " +
                    Menu.SCHOOL_ID + " INTEGER NOT NULL" +
                    ");";

    /**
     * The type default concatenates TYPE_SCHOOL, giving INTEGER DEFAULT 1. receipts defaults to an
     * empty string, like the column added below version 4.
     */
    public static final String SQL_CREATE_TABLE_NEWS =
            "CREATE TABLE " + News.TABLE_NAME + " (" +
                    News.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    News.NEWS_ID + " INTEGER NOT NULL, " +
                    News.USER_ID + " INTEGER, " +
                    News.TYPE + " INTEGER DEFAULT " + News.TYPE_SCHOOL + ", " +
                    News.PUBLISHER_NAME + " INTEGER NOT NULL, " +
                    News.NAME + " TEXT DEFAULT '', " +
                    News.PUBLISHER_IMAGE + " TEXT DEFAULT '', " +
                    News.TITLE + " TEXT NOT NULL, " +
                    News.RECEIPTS + " TEXT DEFAULT '', " +
                    News.IMAGES + " TEXT, " +
                    News.CONTENT + " TEXT NOT NULL, " +
                    News.TIME + " INTEGER NOT NULL" +
                    ");";

    /**
     * text is backquoted so SQLite reads the name as an identifier. Below version 4, onUpgrade
     * drops the table and rebuilds it from this string.
     */
    public static final String SQL_CREATE_TABLE_Moment =
            "CREATE TABLE " + Moment.TABLE_NAME + " (" +
                    Moment.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "`" + Moment.TEXT + "` TEXT NOT NULL, " +
                    Moment.IMAGES + " TEXT, " +
                    Moment.THUMBNAILS + " TEXT, " +
                    Moment.LIKES + " TEXT DEFAULT '', " +
                    Moment.CLASS_NAME + " TEXT DEFAULT '', " +
                    Moment.NAME + " TEXT, " +
                    Moment.AVATAR + " TEXT, " +
                    Moment.TIME + " INTEGER NOT NULL, " +
                    Moment.MOMENT_ID + " INTEGER NOT NULL, " +
                    Moment.CLASS_ID + " INTEGER, " +
                    Moment.USER_ID + " INTEGER NOT NULL" +
                    ");";

    /**
     * text, images and thumbnails are backquoted like Moment's text column. Below version 5 the
     * table is dropped and rebuilt from this string.
     */
    public static final String SQL_CREATE_TABLE_CHAT =
            "CREATE TABLE " + Chat.TABLE_NAME + " (" +
                    Chat.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "`" + Chat.TEXT + "` TEXT, " +
                    "`" + Chat.IMAGES + "` TEXT, " +
                    "`" + Chat.THUMBNAILS + "` TEXT, " +
                    Chat.CHAT_ID + " INTEGER NOT NULL, " +
                    Chat.SENDER + " INTEGER NOT NULL, " +
                    Chat.RECEIVER + " INTEGER NOT NULL, " +
                    Chat.TIME + " INTEGER NOT NULL" +
                    ");";

    /**
     * card_no defaults to an empty string, the same default the version 9 ALTER TABLE gives
     * existing rows.
     */
    public static final String SQL_CREATE_TABLE_ATTENDANCE =
            "CREATE TABLE " + Attendance.TABLE_NAME + " (" +
                    Attendance.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    Attendance.ATTENDANCE_ID + " INTEGER NOT NULL, " +
                    Attendance.STUDENT_ID + " INTEGER NOT NULL, " +
                    Attendance.STUDENT_NAME + " TEXT NOT NULL, " +
                    Attendance.IMAGE + " TEXT NOT NULL, " +
                    Attendance.STATE + " TEXT NOT NULL, " +
                    Attendance.CARD_NO + " TEXT DEFAULT '', " +
                    Attendance.TIME + " INTEGER NOT NULL" +
                    ");";

    /**
     * am and pm are required integers. class_id is left nullable to match its version 4 ALTER
     * TABLE.
     */
    public static final String SQL_CREATE_TABLE_STUDENT_ATTENDANCE =
            "CREATE TABLE " + StudentAttendance.TABLE_NAME + " (" +
                    StudentAttendance.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    StudentAttendance.ATTENDANCE_ID + " INTEGER NOT NULL, " +
                    StudentAttendance.STUDENT_ID + " INTEGER NOT NULL, " +
                    StudentAttendance.CLASS_ID + " INTEGER, " +
                    StudentAttendance.STUDENT_NAME + " TEXT NOT NULL, " +
                    StudentAttendance.IMAGE + " TEXT NOT NULL, " +
                    StudentAttendance.AM + " INTEGER NOT NULL, " +
                    StudentAttendance.PM + " INTEGER NOT NULL" +
                    ");";

    /**
     * Every column is NOT NULL. addPickers satisfies this because optInt and optString turn
     * missing keys into 0 or an empty string rather than null.
     */
    public static final String SQL_CREATE_TABLE_PICKER =
            "CREATE TABLE " + Picker.TABLE_NAME + " (" +
                    Picker.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    Picker.PICKER_ID + " INTEGER NOT NULL, " +
                    Picker.STUDENT_ID + " INTEGER NOT NULL, " +
                    Picker.NAME + " TEXT NOT NULL, " +
                    Picker.AVATAR + " TEXT NOT NULL, " +
                    Picker.RELATION + " TEXT NOT NULL" +
                    ");";

    /**
     * card_id, student_id and no are required. addCards fills them the same way, with 0 or an
     * empty string for missing keys.
     */
    public static final String SQL_CREATE_TABLE_CARD =
            "CREATE TABLE " + Card.TABLE_NAME + " (" +
                    Card.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    Card.CARD_ID + " INTEGER NOT NULL, " +
                    Card.STUDENT_ID + " INTEGER NOT NULL, " +
                    Card.NO + " TEXT NOT NULL" +
                    ");";

    /**
     * The name and avatar columns come from USER_NAME and USER_AVATAR. Below version 5, onUpgrade
     * drops and rebuilds this table.
     */
    public static final String SQL_CREATE_TABLE_CONTACT =
            "CREATE TABLE " + Contact.TABLE_NAME + " (" +
                    Contact.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    Contact.USER_ID + " INTEGER NOT NULL, " +
                    Contact.USER_AVATAR + " TEXT NOT NULL, " +
                    Contact.PHONE_NUMBER + " TEXT NOT NULL, " +
                    Contact.USER_NAME + " TEXT NOT NULL" +
                    ");";


}
