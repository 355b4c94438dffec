/*
 * Tests the news list, detail and add screens for parents, teachers and the headmaster, with an
 * in-memory content provider standing in for the media store so the album picker has a picture to
 * offer. Helpers read the screen by walking the view tree into a '|'-joined string, find list rows
 * by the text they show, and drive context menus and photo sheets by item title. Screens are
 * chained by taking the next started intent and starting it by hand, and results are passed back
 * with `receiveResult`. The tests cover per-role visibility, adding news with and without a
 * picture, receipts, deleting, complaints, and upgrading from a version 3 database.
 */
package com.vellario.dreamtree.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.vellario.dreamtree.app.activity.AlbumListActivity;
import com.vellario.dreamtree.app.activity.ComplaintActivity;
import com.vellario.dreamtree.app.activity.LoginActivity;
import com.vellario.dreamtree.app.activity.MainActivity;
import com.vellario.dreamtree.app.activity.MultiplePickActivity;
import com.vellario.dreamtree.app.activity.manage.AddNewsActivity;
import com.vellario.dreamtree.app.activity.manage.NewsDetailActivity;
import com.vellario.dreamtree.app.activity.manage.NewsListActivity;
import com.vellario.dreamtree.app.model.Complaint;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;

public class NewsTest extends AppTestCase {

    /** The phone's media store: a table of images; the selection is wrapped in parentheses as the platform does. */
    public static class Media extends ContentProvider {
        /**
         * Created in memory by `SQLiteDatabase.create(null)`, so it lasts only as long as this
         * provider instance.
         */
        SQLiteDatabase db;

        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // The column names are the media store's image columns: id, album id and name, date
            // taken and file path.
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, bucket_id TEXT, bucket_display_name TEXT, datetaken INTEGER, _data TEXT)");
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("images");
            // Giving the builder a WHERE of "1" makes it append the caller's selection in
            // parentheses after it, as the platform provider does.
            qb.appendWhere("1");
            return qb.query(db, projection, selection, args, null, null, order);
        }

        public Uri insert(Uri uri, ContentValues values) {
            // Returns the given uri with the new row id appended, e.g. ".../images/media/1" for
            // the first row.
            return ContentUris.withAppendedId(uri, db.insert("images", null, values));
        }

        /**
         * The remaining operations do nothing and report no rows affected.
         */
        public String getType(Uri uri) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Reads a resource string from the application, so static helpers can use it without an
     * activity.
     */
    static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Writes an 8x8 PNG; only its length is checked later.
     */
    static void writePicture(File f) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Puts a picture in the media store under the album "Camera". */
    static File albumPicture() throws Exception {
        File f = File.createTempFile("photo", ".png");
        writePicture(f);
        // Registers the provider under the "media" authority, which the external images uri uses,
        // so the resolver insert below reaches it.
        Robolectric.setupContentProvider(Media.class, "media");
        ContentValues v = new ContentValues();
        v.put("bucket_id", "1");
        v.put("bucket_display_name", "Camera");
        // A single row, so the "Camera" album holds just this picture.
        v.put("datetaken", 1);
        v.put("_data", f.getPath());
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        return f;
    }

    /**
     * Runs the main looper's pending tasks so that work posted by a click happens before the next
     * check.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in and shows the routine tab. */
    static MainActivity routine(String phone) {
        MainActivity main = logIn(phone, PASSWORD);
        click(main, R.id.activity_main_routine);
        return main;
    }

    /**
     * Starts whatever the click started, without checking its class.
     */
    static <T extends Activity> T open(Activity from, int button, Class<T> type) {
        click(from, button);
        return start(type, waitForStarted(from));
    }

    /** The texts shown in the view, each followed by '|'. */
    static String shown(View view) {
        StringBuilder sb = new StringBuilder();
        // A view that is not shown adds nothing, and neither do its children, so text in hidden
        // views never matches. For example, a shown list row holding a `TextView` "春游" adds "春游|".
        if (!view.isShown()) return "";
        if (view instanceof TextView) sb.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(shown(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    static String shown(Activity a) {
        return shown(a.getWindow().getDecorView());
    }

    /**
     * With `present` false, waits until the text has gone from the screen.
     */
    static void waitShown(final Activity a, final String text, final boolean present) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shown(a).contains(text) == present;
            }
        });
    }

    static void waitShown(Activity a, String text) {
        waitShown(a, text, true);
    }

    /**
     * Only rows currently laid out are searched, and matching is by substring, so the first row
     * whose text contains the given string wins.
     */
    static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shown(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }

    /** Long-presses the row showing the text and picks the context menu item with that title. */
    static void contextMenu(Activity a, String text, int item) {
        // The list must use the platform list id. The context menu appears as an `AlertDialog`,
        // and every item whose title equals the resource string is clicked.
        ListView list = (ListView) a.findViewById(android.R.id.list);
        list.showContextMenuForChild(row(list, text));
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getAdapter().getItem(i).toString().equals(s(item))) menu.performItemClick(null, i, 0);
        }
        idle();
    }

    static void clickRow(Activity a, int listId, String text) {
        ListView list = (ListView) a.findViewById(listId);
        View v = row(list, text);
        // The position comes from the view itself, and the id from the adapter at that position,
        // as a real tap would supply.
        int position = list.getPositionForView(v);
        list.performItemClick(v, position, list.getItemIdAtPosition(position));
        idle();
    }

    /**
     * Clicks every `TextView` in the tree whose text equals the given string, nested ones
     * included.
     */
    static void clickText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) v.performClick();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) clickText(((ViewGroup) v).getChildAt(i), text);
        }
    }

    /** Taps the attach button and picks the photo sheet's item. */
    static Intent photoSheet(Activity add, int attach, int item) {
        click(add, attach);
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), s(item));
        // Returns the intent started by the chosen sheet item.
        return waitForStarted(add);
    }

    /** Attaches the album's picture through the album list and the picker. */
    static void attachFromAlbum(Activity add, int attach) {
        Intent toAlbum = photoSheet(add, attach, R.string.choose_from_file);
        AlbumListActivity album = start(AlbumListActivity.class, toAlbum);
        waitShown(album, "Camera");
        clickRow(album, R.id.activity_album_list_view, "Camera");
        // The album list opens the picker for the tapped album.
        Intent toPick = waitForStarted(album);
        MultiplePickActivity pick = start(MultiplePickActivity.class, toPick);
        final GridView grid = (GridView) pick.findViewById(R.id.activity_multiple_pick_grid_view);
        // The grid fills from the media query after starting, so it is polled until a cell exists.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getChildCount() > 0;
            }
        });
        // Selects the first cell, which is the only picture in the store when `albumPicture` was
        // called once.
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        click(pick, R.id.activity_multiple_pick_ok);
        // Results go back innermost first: the picker's to the album list, then the album list's
        // to the add screen, so the album list has received the pick before its own result is
        // read.
        shadowOf(album).receiveResult(toPick, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        shadowOf(add).receiveResult(toAlbum, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
    }

    static void waitFinished(final Activity a) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return a.isFinishing();
            }
        });
    }

    /** Checks that the pager shows one picture, served by the backend with the picture's bytes. */
    static void assertPicture(ViewPager pager, File picture) throws Exception {
        assertEquals(1, pager.getAdapter().getCount());
        // Each page's image view carries its URL as a tag. The URL must be under the backend's
        // "files/" path, and the download must be as long as the original file.
        String url = (String) pager.getChildAt(0).findViewById(R.id.image_view_list_item_1).getTag();
        assertTrue(url, url.startsWith(backend.url() + "files/"));
        try (InputStream in = new URL(url).openStream()) {
            assertEquals(picture.length(), in.readAllBytes().length);
        }
    }

    static void assertComplaint(Activity a, int type, int id) {
        Intent i = waitForStarted(a);
        assertEquals(ComplaintActivity.class.getName(), i.getComponent().getClassName());
        // Both extras default to 0 when missing, so a missing extra cannot match a nonzero
        // expected value.
        assertEquals(type, i.getIntExtra("message_type", 0));
        assertEquals(id, i.getIntExtra("message_id", 0));
    }

    @Test
    public void listsPerTypeAndRole() {
        // A parent sees class and school news on separate lists, with a title but no add button.
        MainActivity main = routine(PARENT);
        NewsListActivity news = open(main, R.id.fragment_baby_class_news, NewsListActivity.class);
        waitShown(news, "春游");
        assertTrue(shown(news).contains(s(R.string.class_news)));
        assertFalse(shown(news).contains(s(R.string.add)));
        news = open(main, R.id.fragment_baby_school_news, NewsListActivity.class);
        waitShown(news, "开学通知");
        assertFalse(shown(news).contains("春游"));

        // The teacher's internal news list also has no add button.
        news = open(routine(TEACHER), R.id.fragment_class_internal_news, NewsListActivity.class);
        waitShown(news, "教职工会议");
        assertTrue(shown(news).contains(s(R.string.school_news_internal)));
        assertFalse(shown(news).contains(s(R.string.add)));
    }

    /** The app updated from an install whose database is at version 3, before the columns of 4 to 9. */
    @Test
    public void listsAfterUpdatingFromAnOldDatabase() throws Exception {
        // Imitates an install from before version 4. Each "table.column" entry becomes a
        // statement, e.g. "news.receipts" gives "ALTER TABLE news DROP COLUMN receipts".
        SQLiteDatabase db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        for (String column : new String[]{"news.receipts", "news.user_id", "menu.menu_id", "student_attendance.class_id",
                "child.school_name", "child.class_name", "attendance.card_no"}) {
            db.execSQL("ALTER TABLE " + column.replace(".", " DROP COLUMN "));
        }
        // Setting version 3 makes the helper's upgrade run on the next open.
        db.setVersion(3);
        db.close();
        forgetDatabase();
        // The first start after the update asks for a new login.
        assertEquals(LoginActivity.class.getName(), waitForStarted(start(MainActivity.class, null)).getComponent().getClassName());
        NewsListActivity news = open(routine(PARENT), R.id.fragment_baby_class_news, NewsListActivity.class);
        // After the upgrade and a new login, the class news list loads again.
        waitShown(news, "春游");
    }

    @Test
    public void teacherAddsClassNewsWithPictureForChosenClass() throws Exception {
        // The picture must be in the media store before the album list queries it.
        File picture = albumPicture();
        NewsListActivity news = open(routine(TEACHER), R.id.fragment_class_class_news, NewsListActivity.class);
        waitShown(news, "春游");
        click(news, R.id.action_bar_simple_menu_item);
        Intent toAdd = waitForStarted(news);
        AddNewsActivity add = start(AddNewsActivity.class, toAdd);
        ((Spinner) add.findViewById(R.id.activity_add_school_announcement_classes)).setSelection(1);
        idle();
        assertTrue(shown(add).contains("中二班"));
        type(add, R.id.activity_add_school_announcement_title, "运动会");
        // A title with no content is refused with the empty-content toast.
        click(add, R.id.activity_add_school_announcement_publish);
        waitForToast(s(R.string.empty_content));
        type(add, R.id.activity_add_school_announcement_content, "下周二开运动会。");
        attachFromAlbum(add, R.id.activity_add_school_announcement_attach);
        click(add, R.id.activity_add_school_announcement_publish);
        waitFinished(add);
        // Handing the add screen's result back makes the list show the new item.
        shadowOf(news).receiveResult(toAdd, shadowOf(add).getResultCode(), null);
        waitShown(news, "运动会");

        // A parent of the chosen class sees the item, its text and its single uploaded picture.
        news = open(routine(PARENT), R.id.fragment_baby_class_news, NewsListActivity.class);
        waitShown(news, "运动会");
        clickRow(news, android.R.id.list, "运动会");
        NewsDetailActivity detail = start(NewsDetailActivity.class, waitForStarted(news));
        waitShown(detail, "下周二开运动会。");
        assertPicture((ViewPager) detail.findViewById(R.id.activity_school_announcement_detail_pager), picture);

        // A parent on another account still sees the older class news but not the new item, which
        // went only to the chosen class.
        news = open(routine("13800000005"), R.id.fragment_baby_class_news, NewsListActivity.class);
        waitShown(news, "春游");
        assertFalse(shown(news).contains("运动会"));
    }

    @Test
    public void headmasterAddsSchoolAndInternalNewsAndEmptyFieldsAreRefused() throws Exception {
        MainActivity main = routine(HEADMASTER);
        NewsListActivity news = open(main, R.id.fragment_school_routine_school_news, NewsListActivity.class);
        waitShown(news, "开学通知");
        AddNewsActivity add = open(news, R.id.action_bar_simple_menu_item, AddNewsActivity.class);
        // An empty form is refused for its title first, then for its body once the title is
        // filled.
        click(add, R.id.activity_add_school_announcement_publish);
        waitForToast(s(R.string.empty_title));
        type(add, R.id.activity_add_school_announcement_title, "放假通知");
        click(add, R.id.activity_add_school_announcement_publish);
        waitForToast(s(R.string.empty_main_body));
        type(add, R.id.activity_add_school_announcement_content, "国庆节放假七天。");
        click(add, R.id.activity_add_school_announcement_publish);
        waitFinished(add);

        news = open(main, R.id.fragment_school_routine_internal_news, NewsListActivity.class);
        waitShown(news, "教职工会议");
        add = open(news, R.id.action_bar_simple_menu_item, AddNewsActivity.class);
        type(add, R.id.activity_add_school_announcement_title, "体检安排");
        type(add, R.id.activity_add_school_announcement_content, "周四全体教职工体检。");
        click(add, R.id.activity_add_school_announcement_publish);
        waitFinished(add);

        // A teacher then finds the school item and the internal item on the matching lists.
        main = routine(TEACHER);
        waitShown(open(main, R.id.fragment_class_school_news, NewsListActivity.class), "放假通知");
        waitShown(open(main, R.id.fragment_class_internal_news, NewsListActivity.class), "体检安排");

        // The session has ended on the server: the answer's message shows and the screen stays.
        add = open(open(main, R.id.fragment_class_class_news, NewsListActivity.class), R.id.action_bar_simple_menu_item, AddNewsActivity.class);
        type(add, R.id.activity_add_school_announcement_title, "春游");
        type(add, R.id.activity_add_school_announcement_content, "改到下周。");
        // Resetting the backend ends the server session before publishing.
        backend.reset();
        click(add, R.id.activity_add_school_announcement_publish);
        waitForToast(dreamtree.backend.Backend.TO_LOG_IN_FIRST);
        assertFalse(add.isFinishing());
        // After the failure the publish button is enabled again, so the user can retry.
        assertTrue(add.findViewById(R.id.activity_add_school_announcement_publish).isEnabled());
    }

    @Test
    public void detailShowsReceipts() {
        MainActivity main = routine(PARENT);
        // The parent confirms one class item and one school item; on each, the receipt button
        // gives way to the confirmed label.
        for (String title : new String[]{"春游", "开学通知"}) {
            NewsListActivity news = open(main, title.equals("春游") ? R.id.fragment_baby_class_news : R.id.fragment_baby_school_news, NewsListActivity.class);
            waitShown(news, title);
            clickRow(news, android.R.id.list, title);
            NewsDetailActivity detail = start(NewsDetailActivity.class, waitForStarted(news));
            waitShown(detail, s(R.string.receipt));
            assertFalse(shown(detail).contains(s(R.string.confirmed)));
            click(detail, R.id.activity_school_announcement_detail_receipt_button);
            waitShown(detail, s(R.string.confirmed));
            assertFalse(shown(detail).contains(s(R.string.receipt)));
        }

        NewsListActivity news = open(routine(TEACHER), R.id.fragment_class_class_news, NewsListActivity.class);
        waitShown(news, "春游");
        clickRow(news, android.R.id.list, "春游");
        NewsDetailActivity detail = start(NewsDetailActivity.class, waitForStarted(news));
        // The teacher's detail shows "confirmed 1/3": only the parent's confirmation out of three
        // recipients. There is no receipt button for the teacher.
        waitShown(detail, s(R.string.confirmed) + " 1/3");
        assertTrue(shown(detail).contains("周五春游，请带好水壶。"));
        assertFalse(shown(detail).contains(s(R.string.receipt)));
        click(detail, R.id.activity_school_announcement_detail_view_receipts);
        // The receipts dialog lists each parent, two spaces, then their state.
        String receipts = shown(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(receipts, receipts.contains("张妈妈  " + s(R.string.confirmed)));
        assertTrue(receipts, receipts.contains("刘爸爸  " + s(R.string.unconfirmed)));
    }

    @Test
    public void deleteOwnNewsAndComplainAboutOthers() {
        NewsListActivity news = open(routine(HEADMASTER), R.id.fragment_school_routine_school_news, NewsListActivity.class);
        waitShown(news, "开学通知");
        // The headmaster cannot complain about their own item but can delete it; the list then
        // shows its empty text.
        contextMenu(news, "开学通知", R.string.complain);
        waitForToast(s(R.string.complain_others_only));
        contextMenu(news, "开学通知", R.string.delete);
        waitShown(news, s(R.string.new_school_teacher_parent));
        assertFalse(shown(news).contains("开学通知"));

        MainActivity main = routine(TEACHER);
        // The teacher then sees the empty text on the school news list too.
        waitShown(open(main, R.id.fragment_class_school_news, NewsListActivity.class), s(R.string.no_new_school));
        news = open(main, R.id.fragment_class_internal_news, NewsListActivity.class);
        waitShown(news, "教职工会议");
        // Deleting someone else's internal item is refused, while complaining opens the complaint
        // screen with that item's type and id 3.
        contextMenu(news, "教职工会议", R.string.delete);
        waitForToast(s(R.string.delete_self_only));
        contextMenu(news, "教职工会议", R.string.complain);
        assertComplaint(news, Complaint.SCHOOL_NEWS_INTERNAL, 3);
    }
}
