/*
 * Drives the moments feed in MainActivity and the screens reached from it against the test
 * backend. These are the add screen with album and camera pictures, comments and replies, unread
 * comments, deleting, complaints, and the full-screen image viewer. api, upload and token act as a
 * second client over HTTP, which seeds moments, comments and files before or during a test. The
 * feed helpers read the list through its Moment items and fake pulls, scrolls, long presses and
 * layout. Tests that call backend.reset() mid-way expect the next call to fail with
 * Backend.TO_LOG_IN_FIRST and the UI to recover.
 */
package com.vellario.dreamtree.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.vellario.dreamtree.app.activity.AlbumListActivity;
import com.vellario.dreamtree.app.activity.ComplaintActivity;
import com.vellario.dreamtree.app.activity.ImageViewActivity;
import com.vellario.dreamtree.app.activity.MainActivity;
import com.vellario.dreamtree.app.activity.MultiplePickActivity;
import com.vellario.dreamtree.app.activity.moments.AddMomentActivity;
import com.vellario.dreamtree.app.activity.moments.MomentDetailActivity;
import com.vellario.dreamtree.app.activity.moments.UnreadCommentActivity;
import com.vellario.dreamtree.app.model.Moment;
import com.vellario.dreamtree.app.view.HorizontalListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import dreamtree.backend.Backend;

public class MomentsTest extends AppTestCase {
    /**
     * The text of the moment the backend starts with. The teacher is its author, as the delete and
     * complaint checks show.
     */
    static final String SEEDED = "今天小一班做了手工。";

    @Test
    public void feedLoadsRefreshesPagesAndCaches() throws Exception {
        MainActivity main = logIn(TEACHER, PASSWORD);
        ListView list = feed(main);
        waitFor(() -> texts(list).contains(SEEDED));
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.action_add_moment).isVisible());
        String token = token(TEACHER);
        // Adds 25 more moments, m0 to m24, ahead of the seeded one.
        for (int i = 0; i < 25; i++) {
            api("POST", "moments", "access_token", token, "text", "m" + i, "school_id", "1", "class_id", "1");
        }
        pull(main);
        // The first page holds 20 moments, newest first: m24 down to m5.
        waitFor(() -> texts(list).size() == 20);
        assertEquals("m24", texts(list).get(0));
        assertEquals("m5", texts(list).get(19));
        scrollToEnd(main);
        // The next page brings m4 to m0 and then SEEDED, making 26 in all.
        waitFor(() -> texts(list).size() == 26);
        assertEquals(SEEDED, texts(list).get(25));
        // The loading footer is still there after the short page. Only a further load at the end
        // removes it, and the count stays at 26.
        assertTrue(spinning(list));
        scrollToEnd(main);
        waitFor(() -> !spinning(list));
        assertEquals(26, texts(list).size());

        // Offline, a new start shows the cached first page.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ListView cached = feed(start(MainActivity.class, null));
        waitForToast(main.getString(R.string.no_network));
        assertEquals(20, texts(cached).size());
        assertEquals("m24", texts(cached).get(0));
    }

    @Test
    public void addMomentWithAlbumAndCameraPictures() throws Exception {
        // Two pictures in DCIM and one in Pictures, so the album list has two entries, with DCIM
        // first holding two.
        picture("DCIM", "a.jpg");
        picture("DCIM", "b.jpg");
        picture("Pictures", "c.jpg");
        MainActivity main = logIn(TEACHER, PASSWORD);
        ListView list = feed(main);
        waitFor(() -> texts(list).contains(SEEDED));
        shadowOf(main).clickMenuItem(R.id.action_add_moment);
        Intent addIntent = waitForStarted(main);
        AddMomentActivity add = start(AddMomentActivity.class, addIntent);

        sheet(add, R.string.choose_from_file);
        Intent albumIntent = waitForStarted(add);
        assertEquals(9, albumIntent.getIntExtra("max_selectable_image_count", 0));
        AlbumListActivity album = start(AlbumListActivity.class, albumIntent);
        ListView albums = album.findViewById(R.id.activity_album_list_view);
        waitFor(() -> albums.getCount() == 2);
        View dcim = albums.getAdapter().getView(0, null, albums);
        assertEquals("DCIM", ((TextView) dcim.findViewById(R.id.album_list_item_name)).getText().toString());
        assertEquals("2", ((TextView) dcim.findViewById(R.id.album_list_item_count)).getText().toString());
        albums.performItemClick(dcim, 0, 0);
        Intent pickIntent = waitForStarted(album);
        MultiplePickActivity pick = start(MultiplePickActivity.class, pickIntent);
        GridView grid = pick.findViewById(R.id.activity_multiple_pick_grid_view);
        waitFor(() -> grid.getCount() == 2);
        for (int i = 0; i < 2; i++) {
            grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, 0);
        }
        // The button reads picked count over the maximum of 9.
        assertEquals("确定(2/9)", ((TextView) pick.findViewById(R.id.activity_multiple_pick_ok)).getText().toString());
        click(pick, R.id.activity_multiple_pick_ok);
        // Each screen's result is passed back by hand: the grid to the album, which then finishes,
        // and the album to the add screen.
        shadowOf(album).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
        assertTrue(album.isFinishing());
        shadowOf(add).receiveResult(albumIntent, Activity.RESULT_OK, shadowOf(album).getResultIntent());

        sheet(add, R.string.take_photo);
        Intent cameraIntent = waitForStarted(add);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cameraIntent.getAction());
        Uri output = cameraIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Plays the camera by writing five bytes, "photo", to the output file.
        Files.write(new File(output.getPath()).toPath(), "photo".getBytes());
        shadowOf(add).receiveResult(cameraIntent, Activity.RESULT_OK, null);
        // The camera opens again for the next photo; backing out ends it.
        shadowOf(add).receiveResult(waitForStarted(add), Activity.RESULT_CANCELED, null);
        HorizontalListView thumbs = add.findViewById(R.id.activity_add_moment_images);
        // Two album pictures plus one camera picture make three thumbnails.
        assertEquals(3, thumbs.getAdapter().getCount());

        type(add, R.id.activity_add_moment_content, "春游照片");
        click(add, R.id.activity_add_moment_publish);
        waitForToast(add.getString(R.string.images_upload_success));
        waitFor(add::isFinishing);
        shadowOf(main).receiveResult(addIntent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        // The new moment heads the feed straight from the add screen's result, before any refresh.
        assertEquals("春游照片", texts(list).get(0));

        // The server holds the moment with the three uploaded pictures.
        pull(main);
        waitFor(() -> !refreshing(main));
        // The refreshed server copy is checked rather than the local one, and the third URL serves
        // the camera bytes.
        Moment posted = (Moment) list.getItemAtPosition(position(list, "春游照片"));
        List<String> urls = Utils.staticImageUrls(posted.getImages());
        assertEquals(3, urls.size());
        assertEquals("photo", new String(new URL(urls.get(2)).openStream().readAllBytes()));
    }

    @Test
    public void addMomentRefusesEmptyContentAndRollsBackFailedUpload() throws Exception {
        MainActivity main = logIn(TEACHER, PASSWORD);
        AddMomentActivity add = start(AddMomentActivity.class, null);
        // Content of only spaces is refused as empty.
        type(add, R.id.activity_add_moment_content, "   ");
        click(add, R.id.activity_add_moment_publish);
        waitForToast(add.getString(R.string.empty_moment_content));

        // The camera gives back an empty file: the moment is taken back.
        sheet(add, R.string.take_photo);
        shadowOf(add).receiveResult(waitForStarted(add), Activity.RESULT_OK, null);
        shadowOf(add).receiveResult(waitForStarted(add), Activity.RESULT_CANCELED, null);
        type(add, R.id.activity_add_moment_content, "坏照片");
        click(add, R.id.activity_add_moment_publish);
        waitForToast(add.getString(R.string.failed_to_upload_files));
        assertTrue(add.findViewById(R.id.activity_add_moment_publish).isEnabled());
        pull(main);
        waitFor(() -> !refreshing(main));
        // The failed upload left nothing on the server, so only the seeded moment comes back.
        assertEquals(List.of(SEEDED), texts(feed(main)));

        // A server error is shown and the button comes back.
        AddMomentActivity again = start(AddMomentActivity.class, null);
        // The reset happens after the screen starts, so only the publish request meets the error.
        backend.reset();
        type(again, R.id.activity_add_moment_content, "新动态");
        click(again, R.id.activity_add_moment_publish);
        waitForToast(Backend.TO_LOG_IN_FIRST);
        assertTrue(again.findViewById(R.id.activity_add_moment_publish).isEnabled());
    }

    @Test
    public void likeAndUnlike() throws Exception {
        MainActivity main = logIn(PARENT, PASSWORD);
        ListView list = feed(main);
        waitFor(() -> texts(list).contains(SEEDED));
        row(list, SEEDED).findViewById(R.id.moment_item_likes_count).performClick();
        // The count on the SEEDED row goes from 0 to 1. The refreshed moment then names the parent
        // as its first liker.
        waitFor(() -> likes(list).equals("1"));
        pull(main);
        waitFor(() -> !refreshing(main));
        assertEquals("张妈妈", ((Moment) list.getItemAtPosition(position(list, SEEDED))).getLikes().get(0).getName());
        row(list, SEEDED).findViewById(R.id.moment_item_likes_count).performClick();
        waitFor(() -> likes(list).equals("0"));

        // After the reset the like fails, a toast shows, and the count stays at 0.
        backend.reset();
        row(list, SEEDED).findViewById(R.id.moment_item_likes_count).performClick();
        waitForToast(Backend.TO_LOG_IN_FIRST);
        assertEquals("0", likes(list));
    }

    @Test
    public void commentAndReply() throws Exception {
        // The parent comments on moment 1 at top level (reply_to 0) before the teacher logs in.
        api("POST", "comments", "access_token", token(PARENT), "moment_id", "1", "reply_to", "0", "content", "老师辛苦了");
        MainActivity main = logIn(TEACHER, PASSWORD);
        ListView list = feed(main);
        waitFor(() -> texts(list).contains(SEEDED));
        row(list, SEEDED).findViewById(R.id.moment_item_comments_count).performClick();
        Intent detailIntent = waitForStarted(main);
        MomentDetailActivity detail = start(MomentDetailActivity.class, detailIntent);
        ViewGroup comments = detail.findViewById(R.id.moment_detail_comments);
        waitFor(() -> comments.getChildCount() == 1);
        click(detail, R.id.moment_detail_send_comment);
        waitForToast(detail.getString(R.string.empty_content));

        type(detail, R.id.moment_detail_comment_content, "大家做得很好");
        click(detail, R.id.moment_detail_send_comment);
        waitFor(() -> comments.getChildCount() == 2);
        // Tapping an existing comment turns the next message into a reply to its author. The hint
        // and the shown text both carry "回复张妈妈".
        comments.getChildAt(0).performClick();
        assertEquals("回复张妈妈", ((TextView) detail.findViewById(R.id.moment_detail_comment_content)).getHint().toString());
        type(detail, R.id.moment_detail_comment_content, "不客气");
        click(detail, R.id.moment_detail_send_comment);
        waitFor(() -> comments.getChildCount() == 3);
        assertEquals("回复张妈妈: 不客气", ((TextView) comments.getChildAt(2).findViewById(R.id.comments_item_content)).getText().toString());
        assertEquals("3", ((TextView) detail.findViewById(R.id.moment_detail_comments_count)).getText().toString());

        detail.finish();
        // Handing back the detail screen's result updates the feed row's comment count without a
        // refresh.
        shadowOf(main).receiveResult(detailIntent, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        assertEquals("3", ((TextView) row(list, SEEDED).findViewById(R.id.moment_item_comments_count)).getText().toString());
    }

    @Test
    public void unreadCommentsOpenAndAreCleared() throws Exception {
        api("POST", "comments", "access_token", token(PARENT), "moment_id", "1", "reply_to", "0", "content", "老师辛苦了");
        MainActivity main = logIn(TEACHER, PASSWORD);
        ListView list = feed(main);
        waitFor(() -> header(list) != null);
        // The parent's single comment shows as one unread comment in the feed header.
        assertEquals("1条新评论", ((TextView) header(list).findViewById(R.id.moments_header_text)).getText().toString());
        header(list).performClick();
        Intent unreadIntent = waitForStarted(main);
        UnreadCommentActivity unread = start(UnreadCommentActivity.class, unreadIntent);
        ListView items = unread.findViewById(R.id.activity_unread_comment_list);
        View item = items.getAdapter().getView(0, null, items);
        assertEquals("张妈妈", ((TextView) item.findViewById(R.id.unread_comments_item_name)).getText().toString());
        assertEquals("老师辛苦了", ((TextView) item.findViewById(R.id.unread_comments_item_content)).getText().toString());
        items.performItemClick(item, 0, 0);
        // Tapping the unread item opens the moment it was made on, id 1.
        assertEquals(1, waitForStarted(unread).getIntExtra("moment_id", 0));

        String token = token(TEACHER);
        // Polls the server until opening the unread screen has cleared the unread list there.
        waitFor(() -> api("GET", "moments", "access_token", token).getJSONArray("unread_comments").length() == 0);
        unread.finish();
        shadowOf(main).receiveResult(unreadIntent, Activity.RESULT_OK, shadowOf(unread).getResultIntent());
        pull(main);
        waitFor(() -> !refreshing(main));
        assertEquals(null, header(list));
    }

    @Test
    public void deleteOwnMomentAndComplainAboutAnother() throws Exception {
        // A school-wide moment from the headmaster (class_id 0) and a draft from the teacher give
        // three moments in the feed.
        api("POST", "moments", "access_token", token(HEADMASTER), "text", "园长的话", "school_id", "1", "class_id", "0");
        api("POST", "moments", "access_token", token(TEACHER), "text", "草稿", "school_id", "1", "class_id", "1");
        MainActivity main = logIn(TEACHER, PASSWORD);
        ListView list = feed(main);
        waitFor(() -> texts(list).size() == 3);
        // The row's delete button asks for confirmation before removing the moment.
        row(list, "草稿").findViewById(R.id.moment_item_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_dialog_ok).performClick();
        waitFor(() -> texts(list).size() == 2);

        // The teacher may not complain about their own moment or delete the headmaster's. Deleting
        // SEEDED works, and the local MomentsDao and the server both agree afterwards.
        contextMenu(main, SEEDED, R.id.action_complain);
        waitForToast(main.getString(R.string.can_not_complain_self));
        contextMenu(main, "园长的话", R.id.action_delete);
        waitForToast(main.getString(R.string.delete_self_only));
        contextMenu(main, SEEDED, R.id.action_delete);
        waitFor(() -> texts(list).equals(List.of("园长的话")));
        assertEquals(List.of("园长的话"), new MomentsDao(main).queryAll().stream().map(Moment::getText).toList());
        pull(main);
        waitFor(() -> !refreshing(main));
        assertEquals(List.of("园长的话"), texts(list));

        contextMenu(main, "园长的话", R.id.action_complain);
        ComplaintActivity complaint = start(ComplaintActivity.class, waitForStarted(main));
        View send = complaint.getActionBar().getCustomView().findViewById(R.id.action_bar_simple_text_menu_item);
        send.performClick();
        waitForToast(complaint.getString(R.string.prompt_empty_complaint_reason));
        ListView reasons = complaint.findViewById(R.id.activity_complain_choices);
        // Picking list position 4 shows the free-text reason field, which then takes the typed
        // reason.
        reasons.performItemClick(null, 1, 0);
        reasons.performItemClick(null, 4, 0);
        assertEquals(View.VISIBLE, complaint.findViewById(R.id.activity_complain_custom_reason).getVisibility());
        type(complaint, R.id.activity_complain_custom_reason, "照片不合适");
        send.performClick();
        waitForToast(complaint.getString(R.string.complain_success));
        assertTrue(complaint.isFinishing());
    }

    @Test
    public void picturesOpenFullScreenAndSave() throws Exception {
        String token = token(TEACHER);
        // Uploads a 600x600 picture and a 40x30 picture, and passes both keys joined by a comma as
        // the moment's images.
        String images = upload(token, 600, 600) + "," + upload(token);
        api("POST", "moments", "access_token", token, "text", "两张照片", "images", images, "school_id", "1", "class_id", "1");
        MainActivity main = logIn(TEACHER, PASSWORD);
        ListView list = feed(main);
        waitFor(() -> texts(list).contains("两张照片"));
        GridView thumbs = row(list, "两张照片").findViewById(R.id.moment_item_images);
        // Tapping the second thumbnail opens the viewer at page 1, with the second of two dots
        // checked.
        thumbs.performItemClick(null, 1, 0);
        ImageViewActivity viewer = start(ImageViewActivity.class, waitForStarted(main));
        // A layout pass gives the pager a size before its pages are read.
        layout(viewer);
        ViewPager pager = viewer.findViewById(R.id.activity_image_view_pager);
        RadioGroup dots = viewer.findViewById(R.id.activity_image_view_page_indicator);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(2, dots.getChildCount());
        assertTrue(((RadioButton) dots.getChildAt(1)).isChecked());
        pager.setCurrentItem(0);
        assertTrue(((RadioButton) dots.getChildAt(0)).isChecked());

        View photo = pager.findViewById(R.id.image_view_list_item_1);
        long t = SystemClock.uptimeMillis();
        // A down event with no up, followed by a one-second wait, acts as a long press that opens
        // the save dialog.
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowDialog.getLatestDialog().findViewById(R.id.image_context_save_to_phone).performClick();
        waitForToast(viewer.getString(R.string.succeed_to_save_photo));
        assertEquals(1, Utils.getImageDirectory(viewer).listFiles().length);
        // A width of 600 shows that the first picture, the current page, was saved at full size.
        assertEquals(600, ImageIO.read(Utils.getImageDirectory(viewer).listFiles()[0]).getWidth());
    }

    @Test
    public void parentsGetNoAddItem() {
        MainActivity main = logIn(PARENT, PASSWORD);
        waitFor(() -> texts(feed(main)).contains(SEEDED));
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.action_add_moment).isVisible());
    }

    // ---- helpers ----

    static ListView feed(Activity main) {
        // The pull-to-refresh wrapper holds the real ListView, which the helpers read.
        return ((PullToRefreshListView) main.findViewById(R.id.fragment_moments_list)).getRefreshableView();
    }

    /** The moment texts the feed shows, top to bottom. */
    static List<String> texts(ListView list) {
        // Keeps only Moment items, so the unread header and the loading footer are skipped.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof Moment) {
                texts.add(((Moment) list.getItemAtPosition(i)).getText());
            }
        }
        return texts;
    }

    /** Whether the loading footer shows at the end. */
    static boolean spinning(ListView list) {
        // Builds a fresh view for the last position; the footer image appears in it only while the
        // loading footer is there.
        return list.getAdapter().getView(list.getCount() - 1, null, list).findViewById(R.id.moments_footer_image) != null;
    }

    static int position(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof Moment && text.equals(((Moment) list.getItemAtPosition(i)).getText())) {
                return i;
            }
        }
        // A missing moment fails the test with its text instead of returning a bad index.
        throw new AssertionError("no moment " + text);
    }

    /** The row the feed shows for the moment with this text. */
    static View row(ListView list, String text) {
        // A freshly built row, not the one on screen. Clicks on it still reach the listeners the
        // adapter sets.
        return list.getAdapter().getView(position(list, text), null, list);
    }

    static String likes(ListView list) {
        // Always reads the SEEDED row's like count.
        return ((TextView) row(list, SEEDED).findViewById(R.id.moment_item_likes_count)).getText().toString();
    }

    /** The unread-comments header, if the feed shows one. */
    static View header(ListView list) {
        // Looks only at header positions, returning null when none carries the header text.
        for (int i = 0; i < list.getHeaderViewsCount(); i++) {
            View view = list.getAdapter().getView(i, null, list);
            if (view.findViewById(R.id.moments_header_text) != null) {
                return view;
            }
        }
        return null;
    }

    static boolean refreshing(Activity main) {
        return ((PullToRefreshListView) main.findViewById(R.id.fragment_moments_list)).isRefreshing();
    }

    /** Long-presses the moment's row and picks the item from the context menu. */
    static void contextMenu(Activity main, String text, int itemId) {
        // A layout pass is needed first so rows exist as children. The on-screen index is the
        // position minus the first visible one.
        layout(main);
        ListView list = feed(main);
        View row = list.getChildAt(position(list, text) - list.getFirstVisiblePosition());
        row.performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Each menu item with a matching id is clicked; if none matches, nothing is clicked.
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == itemId) {
                items.performItemClick(null, i, 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // An exact 720x1280 measure and layout, so views have sizes under the test runner.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
    }

    /** Drags the feed down from its top and lets go. */
    static void pull(Activity main) {
        layout(main);
        View wrapper = main.findViewById(R.id.fragment_moments_list);
        long t = SystemClock.uptimeMillis();
        // Down at y 10, down to 100, back up to 40, then far down to 900 and release. Every event
        // reuses time t, and the feed must report refreshing afterwards.
        int[][] moves = {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_MOVE, 40},
                {MotionEvent.ACTION_MOVE, 900},
                {MotionEvent.ACTION_UP, 900}};
        for (int[] move : moves) {
            wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t, move[0], 100, move[1], 0));
        }
        assertTrue(refreshing(main));
    }

    /** A fling that stops with the last row on screen. */
    static void scrollToEnd(Activity main) {
        PullToRefreshListView wrapper = (PullToRefreshListView) main.findViewById(R.id.fragment_moments_list);
        int count = wrapper.getRefreshableView().getCount();
        // Reports the last row as the first and only visible one out of count, then goes idle,
        // which is what triggers the next page.
        wrapper.onScroll(wrapper.getRefreshableView(), count - 1, 1, count);
        wrapper.onScrollStateChanged(wrapper.getRefreshableView(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** Picks an entry of the picture sheet that the attach button opens. */
    static void sheet(Activity activity, int entry) {
        click(activity, R.id.activity_add_moment_attach);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup buttons = (ViewGroup) dialog.findViewById(android.R.id.content);
        // The sheet's buttons are TextViews under the first child of the content frame, matched by
        // their label.
        buttons = (ViewGroup) buttons.getChildAt(0);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (((TextView) buttons.getChildAt(i)).getText().toString().equals(activity.getString(entry))) {
                buttons.getChildAt(i).performClick();
            }
        }
    }

    /** A picture put on the phone through the media store, in the album of the given folder. */
    static void picture(String album, String name) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.RELATIVE_PATH, album);
        // The bucket id comes from the folder name's hash, so pictures in the same folder group
        // into one album.
        values.put(MediaStore.Images.Media.BUCKET_ID, album.hashCode());
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        // The file path is resolved from the inserted Uri. Its folder is created and the picture's
        // name is written as its content.
        File file = new File(Utils.getFilePath(context, resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), name.getBytes());
    }

    /** A request to the backend as another client would send it. */
    static JSONObject api(String method, String path, String... params) throws Exception {
        StringBuilder query = new StringBuilder();
        // params are name and value pairs; only values are URL-encoded. ("access_token", "t",
        // "text", "m 1") becomes "?access_token=t&text=m+1". An odd count throws at params[i + 1].
        for (int i = 0; i < params.length; i += 2) {
            query.append(i == 0 ? "?" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(backend.apiUrl() + path + query).openConnection();
        c.setRequestMethod(method);
        // The body is read as UTF-8 JSON. HttpURLConnection throws here for error statuses, so a
        // failed call fails the test.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** A JPEG uploaded to the file host the way the app uploads; returns its key. */
    static String upload(String token) throws Exception {
        return upload(token, 40, 30);
    }

    static String upload(String token, int width, int height) throws Exception {
        // Asks for an upload token and one key. The key becomes the file's name on the file host
        // and is what this method returns.
        JSONObject signature = api("GET", "qiniu_signature", "access_token", token, "key_count", "1").getJSONObject("data");
        String key = signature.getJSONArray("keys").getJSONObject(0).getString("key");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A blank RGB JPEG of the requested size.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        HttpURLConnection c = (HttpURLConnection) new URL(backend.url()).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
        // A multipart form with boundary "b" and three parts: token, key and file. The closing
        // "--b--" follows the JPEG bytes.
        String form = "--b\r\nContent-Disposition: form-data; name=\"token\"\r\n\r\n" + signature.getString("token")
                + "\r\n--b\r\nContent-Disposition: form-data; name=\"key\"\r\n\r\n" + key
                + "\r\n--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"p.jpg\"\r\n\r\n";
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        c.getOutputStream().write(jpeg.toByteArray());
        c.getOutputStream().write("\r\n--b--\r\n".getBytes());
        assertEquals(200, c.getResponseCode());
        return key;
    }

    static String token(String phone) throws Exception {
        // Logs in over the API with the shared password and returns the session's access token.
        return api("POST", "sessions", "phone_number", phone, "password", PASSWORD).getJSONObject("data").getString("access_token");
    }
}
