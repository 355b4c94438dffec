/*
 * Gathers static helpers that the app's activities call directly; no instance is made, and the
 * only shared state is the log tag and the "dreamtree" preferences file. Times move between
 * methods as epoch seconds: currentTimestamp, startOfToday and getWeekDay produce or read them,
 * and the display methods multiply by 1000 before formatting. Every action-bar setter goes through
 * customView, which installs a layout and fills its title, and then wires a back view and an
 * optional text item. Likes and comments round-trip through JSON with matching keys, and
 * UploadFilesTask counts asynchronous upload callbacks down to a single success or failure report.
 */
package com.vellario.dreamtree.app;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.qiniu.android.common.ServiceAddress;
import com.qiniu.android.common.Zone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.vellario.dreamtree.app.adapter.HomeworkPagerAdapter;
import com.vellario.dreamtree.app.model.Moment;
import com.vellario.dreamtree.app.model.Signature;
import com.vellario.dreamtree.app.view.ActionSheet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared helpers: UI feedback, action bars, preferences, dates (epoch seconds), files and uploads.
 */
public class Utils {
    /**
     * Tag for every line written by log and the error overloads, so filtering on it shows all of
     * them.
     */
    private static final String TAG = "DreamTree";

    /**
     * Resolves the string first and delegates, so both overloads share one layout and the
     * null-activity guard.
     */
    public static void showToast(Activity activity, int resId) {
        if (activity != null) {
            showToast(activity, activity.getString(resId));
        }
    }

    public static void showToast(Activity activity, String message) {
        if (activity == null) {
            return;
        }
        // Inflates the app's own toast layout. The text goes on its R.id.text view because setView
        // below replaces the default view that makeText filled with the same message.
        View view = activity.getLayoutInflater().inflate(R.layout.toast, (ViewGroup) activity.findViewById(R.id.toast));
        ((TextView) view.findViewById(R.id.text)).setText(message);
        Toast toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
        toast.setView(view);
        toast.show();
    }

    /**
     * Not shown yet; callers show and dismiss it.
     */
    public static ProgressDialog createProgressDialog(Activity activity) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.just_moment));
        return dialog;
    }

    /**
     * Asks whether to drop the unsaved edits; confirming finishes the activity.
     */
    public static void showBackDialog(final Activity activity) {
        // Created first so that both click listeners can dismiss the same instance.
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        View view = activity.getLayoutInflater().inflate(R.layout.confirm_dialog, null, false);
        ((TextView) view.findViewById(R.id.confirm_dialog_message)).setText(R.string.discard_confirm);
        Button ok = (Button) view.findViewById(R.id.confirm_dialog_ok);
        ok.setText(R.string.give_up);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing before finish keeps the dialog window from outliving the activity
                // that owns it.
                dialog.dismiss();
                activity.finish();
            }
        });
        view.findViewById(R.id.confirm_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setView(view);
        dialog.show();
    }

    /**
     * Adds the prompt view beside the list, replacing one added before.
     */
    public static View createEmptyView(Activity activity, ListView listView, String prompt) {
        // Inflated without a parent; it only gets one when added to the list's parent below.
        View view = activity.getLayoutInflater().inflate(R.layout.simple_empty_view, null);
        ((TextView) view.findViewById(R.id.simple_empty_view_text)).setText(prompt);
        ViewGroup parent = (ViewGroup) listView.getParent();
        // Only the list's current empty view is removed, so a later call replaces this view only
        // if the caller has passed it to listView.setEmptyView.
        parent.removeView(listView.getEmptyView());
        parent.addView(view);
        return view;
    }

    public static View createEmptyView(Activity activity, ListView listView, int promptRes) {
        return createEmptyView(activity, listView, activity.getString(promptRes));
    }

    public static void setBadgeIcon(Button button, int drawableRes) {
        // Puts the drawable in the top slot, above the text, with 0 meaning no drawable on the
        // other three sides.
        button.setCompoundDrawablesWithIntrinsicBounds(0, drawableRes, 0, 0);
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 hides the keyboard however it was shown; the view only supplies the window
        // token.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks the request as one the user did not ask for explicitly.
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Puts the layout in the action bar in place of its title; the layout's title view shows
     * the activity title.
     */
    private static View customView(Activity activity, int layout, int titleId) {
        // Needs an activity whose theme gives it a framework action bar, since getActionBar
        // returns null otherwise.
        ActionBar actionBar = activity.getActionBar();
        // Setting only DISPLAY_SHOW_CUSTOM replaces every other display option, so the stock title
        // and home icon are hidden and the layout's title view stands in for them.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(layout);
        View view = actionBar.getCustomView();
        ((TextView) view.findViewById(titleId)).setText(activity.getTitle());
        return view;
    }

    /**
     * Shared by the action-bar setters whose back view simply closes the screen.
     */
    private static View.OnClickListener finishing(final Activity activity) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        };
    }

    /**
     * Returns the bar rather than the item so callers can chain another findViewById on it; the
     * layout must contain action_bar_simple_text_menu_item.
     */
    private static View textItem(View bar, String text, View.OnClickListener listener) {
        TextView item = (TextView) bar.findViewById(R.id.action_bar_simple_text_menu_item);
        item.setText(text);
        item.setOnClickListener(listener);
        return bar;
    }

    public static void setCustomView(Activity activity) {
        // Title only, so there is no back view to wire.
        customView(activity, R.layout.action_bar_title_only, R.id.action_bar_title_only_title);
    }

    public static void setCustomViewWithBack(Activity activity, View.OnClickListener onBack) {
        // Unlike the other back variants, this one lets the caller decide what back does.
        customView(activity, R.layout.action_bar, R.id.action_bar_title)
                .findViewById(R.id.action_bar_back).setOnClickListener(onBack);
    }

    public static void setCustomViewWithImageAndBack(Activity activity, View.OnClickListener listener) {
        View bar = customView(activity, R.layout.action_bar_with_image_and_back, R.id.action_bar_title);
        // Back always finishes here; the listener is given only to the image item.
        bar.findViewById(R.id.action_bar_back).setOnClickListener(finishing(activity));
        bar.findViewById(R.id.action_bar_simple_menu_item).setOnClickListener(listener);
    }

    public static void setCustomViewWithTextAndBack(Activity activity, String text, View.OnClickListener listener) {
        // The text item gets the listener, and back finishes the activity.
        textItem(customView(activity, R.layout.action_bar_with_text_and_back, R.id.action_bar_title), text, listener)
                .findViewById(R.id.action_bar_back).setOnClickListener(finishing(activity));
    }

    /**
     * The same listener hears the back and the text item; it tells them apart by view id.
     */
    public static void setCustomViewWithTextAndBackListener(Activity activity, String text, View.OnClickListener listener) {
        textItem(customView(activity, R.layout.action_bar_with_text_and_back, R.id.action_bar_title), text, listener)
                .findViewById(R.id.action_bar_back).setOnClickListener(listener);
    }

    public static void setCustomViewWithText(Activity activity, String text, View.OnClickListener listener) {
        // No back view is wired; only the text item responds.
        textItem(customView(activity, R.layout.action_bar_with_text, R.id.action_bar_title), text, listener);
    }

    /**
     * Index 0 takes a photo, 1 chooses a file.
     */
    public static void showPhotoSheet(Activity activity, ActionSheet.ActionSheetListener listener) {
        new ActionSheet(activity, new String[]{activity.getString(R.string.take_photo),
                activity.getString(R.string.choose_from_file)}, listener).show();
    }

    /**
     * AddPickerActivity relies on this order.
     */
    public static void showRelationSheet(Activity activity, ActionSheet.ActionSheetListener listener) {
        // Sheet index i picks relations[i], so 0 is relation_mather and 6 is relation_other.
        int[] relations = {R.string.relation_mather, R.string.relation_father, R.string.relation_grandma,
                R.string.relation_grandpa, R.string.relation_maternal_grandma, R.string.relation_maternal_grandpa,
                R.string.relation_other};
        String[] titles = new String[relations.length];
        for (int i = 0; i < relations.length; i++) {
            titles[i] = activity.getString(relations[i]);
        }
        new ActionSheet(activity, titles, listener).show();
    }

    public static void showClassesSheet(Activity activity, String[] classNames, ActionSheet.ActionSheetListener listener) {
        // The reported index is the position in classNames, so callers map it back through the
        // same array.
        new ActionSheet(activity, classNames, listener).show();
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        // Every caller shares this one private "dreamtree" file, which deviceUUID also uses.
        return context.getSharedPreferences("dreamtree", Context.MODE_PRIVATE);
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(Throwable t) {
        // Uses the throwable's toString as the message, so the log shows its class and message
        // above the stack trace.
        error(t.toString(), t);
    }

    public static void error(String message, Throwable t) {
        Log.e(TAG, message, t);
    }

    public static boolean isNetworkConnected(Context context) {
        // getActiveNetworkInfo is null when no network is active, which counts as not connected.
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True while one of the app's activities is in the foreground.
     */
    public static boolean isApplicationVisible(Context context) {
        // getMyMemoryState fills the info for this process. Only IMPORTANCE_FOREGROUND counts, so
        // a lower importance gives false.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    /**
     * Made once and kept in the preferences, so a log out gives the next login a new one.
     */
    public static String deviceUUID(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        String uuid = preferences.getString(LocalStorage.DEVICE_UUID, "");
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            // apply writes to disk asynchronously, but the in-memory preferences already hold the
            // value for the next call.
            preferences.edit().putString(LocalStorage.DEVICE_UUID, uuid).apply();
        }
        return uuid;
    }

    public static String deviceName() {
        // Manufacturer and model as reported by the build, joined by one space.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Falls back to an empty PackageInfo, so versionName then gives null and versionCode
            // gives 0 instead of throwing.
            return new PackageInfo();
        }
    }

    public static String versionName(Context context) {
        return packageInfo(context).versionName;
    }

    public static int versionCode(Context context) {
        return packageInfo(context).versionCode;
    }

    /**
     * Deletes the app's files and caches; preferences and the database are cleared by the caller.
     */
    public static void clearApplicationData(Context context) {
        // The parent of the files directory is the app's private data directory, which holds
        // files, cache and the other per-app folders.
        File dir = context.getFilesDir().getParentFile();
        for (String name : dir.list()) {
            // lib, databases and shared_prefs are skipped; every other entry, file or directory,
            // is removed recursively.
            if (!Arrays.asList("lib", "databases", "shared_prefs").contains(name)) {
                delete(new File(dir, name));
            }
        }
    }

    private static void delete(File file) {
        // listFiles is null for a plain file, which ends the recursion. Children go first because
        // File.delete only removes empty directories.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    public static void printFiles(Context context) {
        // Logs only the top-level names in the files directory, at debug level.
        log(Arrays.toString(context.getFilesDir().list()));
    }

    /**
     * A mainland China mobile number: 11 digits starting with 1.
     */
    public static boolean isPhoneNumber(String text) {
        // matches needs the whole text to match, so "12345678901" passes, while "+8612345678901"
        // or a trailing space fails.
        return text.matches("1\\d{10}");
    }

    public static Point getScreenSize(Activity activity) {
        Point size = new Point();
        // Size of the default display in pixels, written into the new Point.
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    public static int dp2px(Context context, float dp) {
        // Adds 0.5 before truncating, which rounds to the nearest pixel: at density 2.0, 10.3 dp
        // gives 20.6 + 0.5 = 21.1, hence 21.
        return (int) (pixel(context, dp) + 0.5f);
    }

    public static float pixel(Context context, float dp) {
        // Unrounded result, for example 10 dp at density 1.5 gives 15.0.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static int getRandomProfileBackground() {
        int[] backgrounds = {R.drawable.background_1, R.drawable.background_2, R.drawable.background_3,
                R.drawable.background_4, R.drawable.background_5, R.drawable.background_6, R.drawable.background_7,
                R.drawable.background_8, R.drawable.background_9, R.drawable.background_10,
                R.drawable.background_11, R.drawable.background_12};
        // nextInt(12) gives 0 to 11, so each of the twelve backgrounds is equally likely.
        return backgrounds[new Random().nextInt(backgrounds.length)];
    }

    public static long currentTimestamp() {
        // Integer division truncates to whole seconds, the unit every date helper here takes.
        return System.currentTimeMillis() / 1000;
    }

    public static long TodayTimestamp() {
        // Widens the int seconds from startOfToday to long.
        return startOfToday();
    }

    /**
     * Local midnight of today.
     */
    public static int startOfToday() {
        // Uses the default time zone, so the result is the device's local midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Milliseconds become seconds before the narrowing cast to int.
        return (int) (calendar.getTimeInMillis() / 1000);
    }

    /**
     * 0 is Sunday, as in R.array.week_day.
     */
    public static int getWeekDay(long seconds) {
        Calendar calendar = Calendar.getInstance();
        // Seconds are scaled to milliseconds, and the day is taken in the default time zone.
        calendar.setTimeInMillis(seconds * 1000);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives 0 to 6.
        return calendar.get(Calendar.DAY_OF_WEEK) - 1;
    }

    public static int getWeekDay() {
        return getWeekDay(currentTimestamp());
    }

    private static String format(String pattern, long seconds) {
        // Makes a new SimpleDateFormat on each call, since instances are not thread-safe; it uses
        // the default locale and time zone.
        return new SimpleDateFormat(pattern).format(new Date(seconds * 1000));
    }

    public static String getDisplayDate(long seconds) {
        return format("yyyy-MM-dd", seconds);
    }

    /**
     * Ignores the context and gives the same yyyy-MM-dd text as the overload above.
     */
    public static String getDisplayDate(Context context, long seconds) {
        return getDisplayDate(seconds);
    }

    /**
     * Year, month and day with Chinese unit characters and no leading zeros on month or day,
     * identical to getBirthdayDisplayDate.
     */
    public static String getDisplayYear(Context context, long seconds) {
        return format("yyyy年M月d日", seconds);
    }

    /**
     * Date plus 24-hour time to the minute.
     */
    public static String getDisplayAll(Context context, long seconds) {
        return format("yyyy-MM-dd HH:mm", seconds);
    }

    public static String getBirthdayDisplayDate(Context context, long seconds) {
        return format("yyyy年M月d日", seconds);
    }

    public static String getRelativeDateTimeString(Context context, long seconds) {
        long time = seconds * 1000;
        // Anything less than a minute old shows the in_one_min text. A future time does too, since
        // the difference is then negative.
        if (System.currentTimeMillis() - time < DateUtils.MINUTE_IN_MILLIS) {
            return context.getString(R.string.in_one_min);
        }
        // Resolution is one minute. With WEEK_IN_MILLIS as the transition, times older than a week
        // show a date followed by the time instead of a relative span.
        return DateUtils.getRelativeDateTimeString(context, time, DateUtils.MINUTE_IN_MILLIS,
                DateUtils.WEEK_IN_MILLIS, 0).toString();
    }

    /**
     * A URI both Picasso and Glide load: URLs stay, local paths get "file://".
     */
    public static String getImagePath(String pathOrUrl) {
        if (TextUtils.isEmpty(pathOrUrl) || pathOrUrl.contains("://")) {
            return pathOrUrl;
        }
        return "file://" + pathOrUrl;
    }

    public static String getThumbnailPath(String pathOrUrl) {
        // No separate thumbnail is derived; the full image path is used.
        return getImagePath(pathOrUrl);
    }

    public static ArrayList<String> staticImageUrls(String commaJoined) {
        ArrayList<String> urls = new ArrayList<>();
        if (!TextUtils.isEmpty(commaJoined)) {
            // Empty pieces are dropped, so "a,,b," gives [a, b], and null or empty input gives an
            // empty list.
            for (String url : commaJoined.split(",")) {
                if (!url.isEmpty()) {
                    urls.add(url);
                }
            }
        }
        return urls;
    }

    public static File getImageDirectory(Context context) {
        // Pictures/DreamTree on shared external storage. The context argument is not used, which
        // is why createImageFileInPublicDirectory can pass null.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "DreamTree");
        // mkdirs does nothing when the directory already exists.
        dir.mkdirs();
        return dir;
    }

    private static File createImageFile(File dir) throws IOException {
        dir.mkdirs();
        // createTempFile puts a random number between prefix and suffix, so two files made in the
        // same second still get different names.
        return File.createTempFile("IMG_" + format("yyyyMMdd_HHmmss", currentTimestamp()) + "_", ".jpg", dir);
    }

    /**
     * On shared storage, so the media scanner can list it.
     */
    public static File createImageFile(Context context) throws IOException {
        return createImageFile(getImageDirectory(context));
    }

    public static File createImageFileInPrivateDirectory(Context context) throws IOException {
        // Inside the app's private files directory, which the media scanner does not see.
        return createImageFile(context.getFilesDir());
    }

    public static File createImageFileInPublicDirectory() throws IOException {
        return createImageFile(getImageDirectory(null));
    }

    public static boolean storeBitmap(Bitmap bitmap, File file) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            // JPEG at quality 90; the result is compress's own flag, false when it could not
            // encode.
            boolean stored = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            return stored;
        } catch (IOException e) {
            error(e);
            return false;
        }
    }

    /**
     * Decodes the picture with its longer side at most maxSize pixels; null if it cannot.
     */
    public static Bitmap createScaledBitmap(String filePath, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first decode only fills outWidth and outHeight, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int longer = Math.max(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Doubles the sample size while the next halving still keeps the longer side at or above
        // maxSize. For 3000 px and maxSize 1000, 3000/2 = 1500 passes and 3000/4 = 750 fails, so
        // about 1500 px are decoded.
        while (longer / (options.inSampleSize * 2) >= maxSize) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        if (bitmap == null) {
            return null;
        }
        // Finishes the exact fit: 1500 px with maxSize 1000 gives scale 0.667 and 1000 px on the
        // longer side. A scale of 1 or more returns the decoded bitmap as is.
        float scale = (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (scale >= 1) {
            return bitmap;
        }
        // Both sides use the same scale, rounded to whole pixels, so the aspect ratio is kept;
        // true turns on filtering.
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }

    /**
     * Path of a picked picture; "" when unknown.
     */
    public static String getFilePath(Context context, Uri contentUri) {
        // file: URIs already carry the path.
        if ("file".equals(contentUri.getScheme())) {
            return contentUri.getPath();
        }
        String path = null;
        // Other URIs go to the content resolver for MediaStore's DATA column, the stored file
        // path.
        Cursor cursor = context.getContentResolver().query(contentUri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path == null ? "" : path;
    }

    /**
     * Adds a timestamp and an MD5 signature of the url, the arguments and that timestamp.
     */
    public static List<NameValuePair> appendSignature(String url, List<NameValuePair> args) {
        // A copy, so the caller's list is left unchanged; the pairs are signed in the order given.
        List<NameValuePair> signed = new ArrayList<>(args);
        String timestamp = Long.toString(currentTimestamp());
        // The signed text is the url, then name=value& for each argument, then the timestamp. For
        // url "/a", args [id=3] and timestamp 100 it is "/aid=3&100".
        StringBuilder text = new StringBuilder(url);
        for (NameValuePair arg : args) {
            text.append(arg.getName()).append('=').append(arg.getValue()).append('&');
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.append(timestamp).toString().getBytes(StandardCharsets.UTF_8));
            signed.add(new BasicNameValuePair("timestamp", timestamp));
            // %032x pads the positive BigInteger to 32 hex digits, so a digest with leading zero
            // bytes keeps its full width.
            signed.add(new BasicNameValuePair("signature", String.format("%032x", new BigInteger(1, digest))));
        } catch (NoSuchAlgorithmException e) {
            // In this case the returned list holds only the arguments, with no timestamp or
            // signature.
            error(e);
        }
        return signed;
    }

    public static String toJsonString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Collects every byte before decoding, so a multi-byte UTF-8 character split across two
        // reads still decodes correctly.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    public static String params(int[] ids) {
        StringBuilder text = new StringBuilder();
        for (int id : ids) {
            // Commas go only between ids, so {3, 5, 8} gives "3,5,8" and an empty array gives "".
            text.append(text.length() == 0 ? "" : ",").append(id);
        }
        return text.toString();
    }

    public static boolean contains(ArrayList<Integer> list, int value) {
        // value is boxed to Integer, so this compares by value rather than treating it as an
        // index.
        return list.contains(value);
    }

    /**
     * Likes from the server or the moments table; a null array gives no likes.
     */
    public static List<Moment.Like> getLikes(JSONArray array) {
        List<Moment.Like> likes = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            // optInt falls back to 0 and optString to "" for any key the item lacks.
            JSONObject item = array.optJSONObject(i);
            Moment.Like like = new Moment.Like(item.optInt("user_id"), item.optInt("moment_id"));
            like.setName(item.optString("name"));
            like.setAvatar(item.optString("avatar"));
            likes.add(like);
        }
        return likes;
    }

    public static List<Moment.Comment> getComments(JSONArray array) {
        List<Moment.Comment> comments = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            Moment.Comment comment = new Moment.Comment(item.optInt("user_id"), item.optInt("moment_id"));
            comment.setReplyTo(item.optInt("reply_to"));
            comment.setContent(item.optString("content"));
            comment.setName(item.optString("name"));
            comment.setAvatar(item.optString("avatar"));
            // Read with optInt, so the time is limited to int range.
            comment.setTime(item.optInt("time"));
            comments.add(comment);
        }
        return comments;
    }

    /**
     * Same keys that getLikes reads.
     */
    public static JSONArray getLikesArray(List<Moment.Like> likes) {
        JSONArray array = new JSONArray();
        try {
            for (Moment.Like like : likes) {
                // JSONObject.put with a null value removes the key, so a null name or avatar is
                // left out and reads back as "" in getLikes.
                array.put(new JSONObject().put("user_id", like.getUserId()).put("moment_id", like.getMomentId())
                        .put("name", like.getName()).put("avatar", like.getAvatar()));
            }
        } catch (JSONException e) {
            // A JSONException ends the loop, and the likes converted so far are returned.
            error(e);
        }
        return array;
    }

    /**
     * Same keys that getComments reads.
     */
    public static JSONArray getCommentsArray(List<Moment.Comment> comments) {
        JSONArray array = new JSONArray();
        try {
            for (Moment.Comment comment : comments) {
                // Same null handling as getLikesArray.
                array.put(new JSONObject().put("user_id", comment.getUserId()).put("moment_id", comment.getMomentId())
                        .put("reply_to", comment.getReplyTo()).put("content", comment.getContent())
                        .put("name", comment.getName()).put("avatar", comment.getAvatar()).put("time", comment.getTime()));
            }
        } catch (JSONException e) {
            error(e);
        }
        return array;
    }

    /**
     * Uploads file i under signature.keys().get(i) to Qiniu, or to the host in the system
     * property "dreamtree.upload". run() only starts the uploads; the listener hears once, on the
     * main thread, when all are done or the first one failed.
     */
    public static class UploadFilesTask implements Runnable {
        /**
         * Supplies the upload keys and the single token used for every file.
         */
        private Signature signature_;
        private List<String> filePaths_;
        private UploadCompletedListener listener_;
        /**
         * Uploads not yet reported as successful, counted down in the completion handler.
         */
        private int remaining_;
        /**
         * Set by the first failed upload; later completions are then ignored, so the listener
         * hears only once.
         */
        private boolean failed_;

        public UploadFilesTask(Signature signature, List<String> filePaths, UploadCompletedListener listener) {
            signature_ = signature;
            filePaths_ = filePaths;
            listener_ = listener;
        }

        @Override
        public void run() {
            List<String> keys = signature_.keys();
            // Fewer keys than files fails at once, and any extra keys are left unused.
            if (keys.size() < filePaths_.size()) {
                // This result, like the empty-list success below, is delivered synchronously on
                // the thread calling run.
                listener_.onFail();
                return;
            }
            // Set before any put, so every completion counts down from the full number.
            remaining_ = filePaths_.size();
            if (remaining_ == 0) {
                listener_.onSucceed();
                return;
            }
            // The same address serves as both the primary and the backup host of the zone.
            ServiceAddress host = new ServiceAddress(System.getProperty("dreamtree.upload", "http://upload.qiniu.com"));
            // One form upload per file whatever its size, and the system resolver for the host.
            UploadManager manager = new UploadManager(new Configuration.Builder().zone(new Zone(host, host))
                    .putThreshhold(Integer.MAX_VALUE).dns(null).build());
            for (int i = 0; i < filePaths_.size(); i++) {
                // File i is paired with key i, and every file shares signature_.token(); the final
                // null means default upload options.
                manager.put(filePaths_.get(i), keys.get(i), signature_.token(), new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject response) {
                        if (failed_) {
                            return;
                        }
                        // A failure is reported at once, even while other uploads are still
                        // running.
                        if (!info.isOK()) {
                            failed_ = true;
                            error("Upload of " + key + " failed: " + info);
                            listener_.onFail();
                        } else if (--remaining_ == 0) {
                            listener_.onSucceed();
                        }
                    }
                }, null);
            }
        }

        public interface UploadCompletedListener {
            void onSucceed();

            void onFail();
        }
    }

    /**
     * Shows the images in the pager, with one indicator dot a page when there are several.
     */
    public static void showImagePager(Activity activity, ViewPager pager, final RadioGroup indicator,
                                      ArrayList<String> images) {
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Dots are found by the string tag of their position, matching the tags set below.
                // With one image or none there are no dots, findViewWithTag gives null, and
                // nothing is checked.
                View dot = indicator.findViewWithTag(Integer.toString(position));
                if (dot != null) {
                    ((RadioButton) dot).setChecked(true);
                }
            }
        });
        pager.setAdapter(new HomeworkPagerAdapter(activity, images));
        // An empty list hides the pager instead of showing a blank page.
        pager.setVisibility(images.isEmpty() ? View.GONE : View.VISIBLE);
        // Cleared on each call, so reusing the same views for another list does not stack dots.
        indicator.removeAllViews();
        // A single image gets no dots.
        if (images.size() > 1) {
            // Dots as in ImageViewActivity: 16x16 pixels with a 16 pixel left gap.
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(16, 16);
            params.setMargins(16, 0, 0, 0);
            for (int i = 0; i < images.size(); i++) {
                View dot = LayoutInflater.from(activity).inflate(R.layout.indicator_item, null);
                // The tag is the position as a string, which onPageSelected looks up.
                dot.setTag(Integer.toString(i));
                indicator.addView(dot, params);
            }
            ((RadioButton) indicator.getChildAt(0)).setChecked(true);
        }
    }
}
