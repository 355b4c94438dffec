/*
 * Reads and writes the signed-in user's settings in the app's shared preferences through
 * Utils.getSharedPreferences, mostly one getter and setter per key constant. Setters write with
 * apply(), so the in-memory value changes at once and the disk write happens in the background.
 * Bound classes are kept as a comma-separated id string that the nested Classes helper appends to
 * and classes() parses back. Two methods use content providers instead of preferences:
 * storeClasses inserts a class row and childIds reads child ids.
 */
package com.vellario.dreamtree.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import com.vellario.dreamtree.app.provider.BoundClassProvider;
import com.vellario.dreamtree.app.provider.ChildProvider;

/**
 * Operations on values in sharedPreferences.
 */
public class LocalStorage {
  /**
   * A plain static field; accessToken(Context) and setAccessToken read and write the stored
   * preference, not this field.
   */
  public static String accessToken = null;
  public static final String ROAR = "roar";
  public static final String NAME = "name";
  public static final String AVATAR = "avatar";
  public static final String USER_ID = "user_id";
  public static final String PHONE_NUMBER = "phone_number";
  public static final String CLASSES = "classes";
  public static final String SPLASH_SHOWN = "splash_shown";
  public static final String INTERNAL_NEWS_RECEIVERS = "internal_news_receivers";
  public static final String CLASS_NEWS_RECEIVERS = "class_news_receivers";
  public static final String ACCESS_TOKEN = "access_token";
  public static final String ROLE = "role";
  public static final String SCHOOL_ID = "school_id";
  public static final String DEVICE_UUID = "device_uuid";
  public static final String PROFILE_BACKGROUND = "profile_background";
  public static final String LATEST_VERSION_NAME = "latest_version_name";
  /**
   * Like accessToken above, a plain static field that userId(Context) and setUserId do not read or
   * write.
   */
  public static int userId = 0;
  public static final String CARDS_LOADED = "cards_loaded";
  public static final String PICKERS_LOADED = "pickers_loaded";
  public static final String HAS_CHILD = "has_child";

  public static void setPhoneNumber(Context context, String newValue)
  {
    // Each setter edits one key and calls apply(); a later getter in the same process sees the new
    // value even before it reaches disk.
    SharedPreferences preferences = Utils.getSharedPreferences(context);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(PHONE_NUMBER, newValue);
    editor.apply();
  }

  public static void setUserId(Context context, int newValue) {
    SharedPreferences preferences = Utils.getSharedPreferences(context);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putInt(USER_ID, newValue);
    editor.apply();
  }

  public static int userId(Context context) {
    // Returns 0 when no id has been stored yet.
    return Utils.getSharedPreferences(context).getInt(USER_ID, 0);
  }

  public static void setCardsLoaded(Context context) {
    SharedPreferences preferences = Utils.getSharedPreferences(context);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean(CARDS_LOADED, true);
    editor.apply();
  }

  public static boolean hasChild(Context context) {
    // Defaults to true, unlike the other flags here: until setHasChild is called, the user counts
    // as having a child.
    return Utils.getSharedPreferences(context).getBoolean(HAS_CHILD, true);
  }

  public static void setHasChild(Context context, boolean hasChild) {
    SharedPreferences preferences = Utils.getSharedPreferences(context);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean(HAS_CHILD, hasChild);
    editor.apply();
  }

  /**
   * False until setCardsLoaded runs; no method here sets the flag back to false.
   */
  public static boolean areCardsLoaded(Context context) {
    return Utils.getSharedPreferences(context).getBoolean(CARDS_LOADED, false);
  }

  public static void setPickersLoaded(Context context) {
    SharedPreferences preferences = Utils.getSharedPreferences(context);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean(PICKERS_LOADED, true);
    editor.apply();
  }

  public static boolean arePickersLoaded(Context context) {
    return Utils.getSharedPreferences(context).getBoolean(PICKERS_LOADED, false);
  }

  public static int schoolId(Context context) {
    return Utils.getSharedPreferences(context).getInt(SCHOOL_ID, 0);
  }

  public static String selfId(Context context) {
    // String form of the stored user id, e.g. id 42 gives "42"; with none stored it gives "0".
    return Integer.toString(userId(context));
  }

  public static void setSchoolId(Context context, int newValue) {
    SharedPreferences preferences = Utils.getSharedPreferences(context);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putInt(SCHOOL_ID, newValue);
    editor.apply();
  }

  public static int role(Context context) {
    return Utils.getSharedPreferences(context).getInt(ROLE, 0);
  }

  public static void setRole(Context context, int newValue) {
    SharedPreferences preferences = Utils.getSharedPreferences(context);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putInt(ROLE, newValue);
    editor.apply();
  }

  public static String accessToken(Context context) {
      // Returns an empty string, not null, when no token has been saved.
      return Utils.getSharedPreferences(context).getString(ACCESS_TOKEN, "");
  }

  public static void setAccessToken(Context context, String newValue) {
    SharedPreferences preferences = Utils.getSharedPreferences(context);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(ACCESS_TOKEN, newValue);
    editor.apply();
  }

  public static String internalNewsReceivers(Context context) {
    return Utils.getSharedPreferences(context).getString(INTERNAL_NEWS_RECEIVERS, "");
  }

  public static void setInternalNewsReceivers(Context context, String newValue) {
    SharedPreferences preferences = Utils.getSharedPreferences(context);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(INTERNAL_NEWS_RECEIVERS, newValue);
    editor.apply();
  }

  /**
   * Receiver lists are kept as opaque strings; the class and internal lists use separate keys and
   * both default to empty.
   */
  public static String classNewsReceivers(Context context) {
    return Utils.getSharedPreferences(context).getString(CLASS_NEWS_RECEIVERS, "");
  }

  public static void setClassNewsReceivers(Context context, String newValue) {
    SharedPreferences preferences = Utils.getSharedPreferences(context);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(CLASS_NEWS_RECEIVERS, newValue);
    editor.apply();
  }

  public static int[] classes(Context context) {
    SharedPreferences preferences = Utils.getSharedPreferences(context);
    // Parses the stored list back to ints: "3,7,12" splits into three tokens and becomes {3, 7,
    // 12}. TextUtils.split returns an empty array for an empty string, so with no classes stored
    // the result has length 0. A token that is not a number makes Integer.parseInt throw
    // NumberFormatException.
    String[] tokens = TextUtils.split(preferences.getString(CLASSES, ""),
            Classes.SEPARATOR);
    int[] classes = new int[tokens.length];
    for (int i = 0, length = classes.length; i < length; ++i) {
      classes[i] = Integer.parseInt(tokens[i]);
    }
    return classes;
  }

  public static boolean hasBoundClass(Context context) {
    // True once at least one class id has been appended through setClasses.
    return classes(context).length > 0;
  }

  /** Append to the end of classes */
  public static void setClasses(Context context, int newClass) {
    Classes classes = new Classes(context);
    classes.append(newClass);
  }

  /**
   * Inserts one row through BoundClassProvider; the comma-separated list read by classes() and
   * hasBoundClass() is not touched, so that list changes only through setClasses.
   */
  public static void storeClasses(Context context, int classId,
                                  String className, int role,
                                  int schoolId, String schoolName) {
    ContentValues values = new ContentValues();
    values.put("class_id", classId);
    values.put("class_name", className);
    values.put("role", role);
    values.put("school_id", schoolId);
    values.put("school_name", schoolName);
    context.getContentResolver().insert(BoundClassProvider.CONTENT_URI, values);
  }

  /**
   * Wraps the CLASSES preference string; both methods reread it from preferences on each call, so
   * no list is cached in the object.
   */
  private static class Classes {
    public static final String SEPARATOR = ",";
    Context context_;
    SharedPreferences preferences_;

    public Classes(Context context) {
      context_ = context;
      preferences_ = Utils.getSharedPreferences(context);
    }

    public void append(int newClass) {
      SharedPreferences.Editor editor = preferences_.edit();
      String classes = preferences_.getString(CLASSES, "");
      // The first id is written alone so the string never starts with a separator; later ids are
      // joined with a comma, e.g. "3,7" plus 12 becomes "3,7,12". Duplicates are not checked, so
      // appending 7 again gives "3,7,12,7".
      if (isEmpty()) {
        editor.putString(CLASSES, Integer.toString(newClass));
      } else {
        editor.putString(CLASSES, classes +
                SEPARATOR + Integer.toString(newClass));
      }
      editor.apply();
    }

    public boolean isEmpty() {
      return preferences_.getString(CLASSES, "").equals("");
    }
  }

  public static void setSplashShown(Context context, boolean newValue) {
    // Unlike the cards and pickers flags, this one can be set back to false.
    SharedPreferences preferences = Utils.getSharedPreferences(context);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean(SPLASH_SHOWN, newValue);
    editor.apply();
  }

  public static boolean isSplashShown(Context context) {
    return Utils.getSharedPreferences(context).getBoolean(SPLASH_SHOWN, false);
  }

  public static void setName(Context context, int userId, String name) {
    SharedPreferences preferences = Utils.getSharedPreferences(context);
    SharedPreferences.Editor editor = preferences.edit();
    // Per-user key: user 42's name is stored under "name_42", separate from the plain "name" key
    // used by name(Context) and setName(Context, String).
    editor.putString(NAME + "_" + userId, name);
    editor.apply();
  }

  public static String name(Context context, int userId) {
    return Utils.getSharedPreferences(context).getString(NAME + "_" + userId, "");
  }

  public static void setAvatar(Context context, int userId, String avatar) {
    SharedPreferences preferences = Utils.getSharedPreferences(context);
    SharedPreferences.Editor editor = preferences.edit();
    // Same per-user scheme as setName, e.g. "avatar_42"; avatar(Context, int) reads it back with
    // an empty default.
    editor.putString(AVATAR + "_" + userId, avatar);
    editor.apply();
  }

  public static String profileBackground(Context context) {
    return Utils.getSharedPreferences(context).getString(PROFILE_BACKGROUND, "");
  }

  public static void setProfileBackground(Context context, String image) {
    SharedPreferences preferences = Utils.getSharedPreferences(context);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(PROFILE_BACKGROUND, image);
    editor.apply();
  }

  public static String avatar(Context context, int userId) {
    return Utils.getSharedPreferences(context).getString(AVATAR + "_" + userId, "");
  }

  public static String name(Context context) {
    return Utils.getSharedPreferences(context).getString(NAME, "");
  }

  public static String nameOrDefault(Context context) {
    // The anonymous string resource is used only when the key is absent; a stored empty string is
    // returned as it is.
    return Utils.getSharedPreferences(context).getString(NAME, context.getString(R.string.anonymous));
  }

  public static void setName(Context context, String newValue) {
    SharedPreferences preferences = Utils.getSharedPreferences(context);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(NAME, newValue);
    editor.apply();
  }

  public static String roar(Context context) {
    return Utils.getSharedPreferences(context).getString(ROAR, "");
  }

  public static void setRoar(Context context, String newValue) {
    SharedPreferences preferences = Utils.getSharedPreferences(context);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(ROAR, newValue);
    editor.apply();
  }

  public static  String latestVersionName(Context context) {
      return Utils.getSharedPreferences(context).getString(LATEST_VERSION_NAME, "");
  }

  public static void setLatestVersionName(Context context, String versionName) {
    SharedPreferences preferences = Utils.getSharedPreferences(context);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(LATEST_VERSION_NAME, versionName);
    editor.apply();
  }

  public static int[] childIds(Context context) {
    // Reads the child_id column of every row in ChildProvider.
    Cursor cursor = context.getContentResolver().query(ChildProvider.CONTENT_URI,
            new String[]{"child_id"}, null, null, null);
    // Stays null, not an empty array, when the provider returns no cursor or no rows, so callers
    // get null in those cases.
    int[] childIds = null;
    if (cursor != null && cursor.getCount() > 0) {
      childIds = new int[cursor.getCount()];
      int i = 0;
      while (cursor.moveToNext()) {
        childIds[i++] = cursor.getInt(cursor.getColumnIndex("child_id"));
      }
    }
    // The cursor is closed in both the filled and the empty case before returning.
    if (cursor != null) {
      cursor.close();
    }
    return childIds;
  }
}
