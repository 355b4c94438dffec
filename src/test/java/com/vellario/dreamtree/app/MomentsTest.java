package com.vellario.dreamtree.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.vellario.dreamtree.app.activity.AlbumListActivity;
import com.vellario.dreamtree.app.activity.MainActivity;
import com.vellario.dreamtree.app.activity.MultiplePickActivity;
import com.vellario.dreamtree.app.activity.moments.AddMomentActivity;
import com.vellario.dreamtree.app.model.Moment;
import com.vellario.dreamtree.app.view.HorizontalListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class MomentsTest extends AppTestCase {
    static final String SEEDED = "今天小一班做了手工。";

    @Test
    public void feedLoadsRefreshesPagesAndCaches() throws Exception {
        MainActivity main = logIn(TEACHER, PASSWORD);
        ListView list = feed(main);
        waitFor(() -> texts(list).contains(SEEDED));
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.action_add_moment).isVisible());
        String token = token(TEACHER);
        for (int i = 0; i < 25; i++) {
            api("POST", "moments", "access_token", token, "text", "m" + i, "school_id", "1", "class_id", "1");
        }
        pull(main);
        waitFor(() -> texts(list).size() == 20);
        assertEquals("m24", texts(list).get(0));
        assertEquals("m5", texts(list).get(19));
        scrollToEnd(main);
        waitFor(() -> texts(list).size() == 26);
        assertEquals(SEEDED, texts(list).get(25));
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
        assertEquals("确定(2/9)", ((TextView) pick.findViewById(R.id.activity_multiple_pick_ok)).getText().toString());
        click(pick, R.id.activity_multiple_pick_ok);
        shadowOf(album).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
        assertTrue(album.isFinishing());
        shadowOf(add).receiveResult(albumIntent, Activity.RESULT_OK, shadowOf(album).getResultIntent());

        sheet(add, R.string.take_photo);
        Intent cameraIntent = waitForStarted(add);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cameraIntent.getAction());
        Uri output = cameraIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(output.getPath()).toPath(), "photo".getBytes());
        shadowOf(add).receiveResult(cameraIntent, Activity.RESULT_OK, null);
        // The camera opens again for the next photo; backing out ends it.
        Intent again = waitForStarted(add);
        shadowOf(add).receiveResult(again, Activity.RESULT_CANCELED, null);
        HorizontalListView thumbs = add.findViewById(R.id.activity_add_moment_images);
        assertEquals(3, thumbs.getAdapter().getCount());

        type(add, R.id.activity_add_moment_content, "春游照片");
        click(add, R.id.activity_add_moment_publish);
        waitForToast(add.getString(R.string.images_upload_success));
        waitFor(add::isFinishing);
        shadowOf(main).receiveResult(addIntent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        assertEquals("春游照片", texts(list).get(0));

        // The server holds the moment with the three uploaded pictures.
        pull(main);
        waitFor(() -> texts(list).size() == 2 && ((Moment) list.getItemAtPosition(1)).getImages().startsWith("http"));
        Moment posted = (Moment) list.getItemAtPosition(1);
        assertEquals("春游照片", posted.getText());
        List<String> urls = Utils.staticImageUrls(posted.getImages());
        assertEquals(3, urls.size());
        assertEquals("photo", new String(new URL(urls.get(2)).openStream().readAllBytes()));
    }

    @Test
    public void parentsGetNoAddItem() {
        MainActivity main = logIn(PARENT, PASSWORD);
        waitFor(() -> texts(feed(main)).contains(SEEDED));
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.action_add_moment).isVisible());
    }

    // ---- helpers ----

    static ListView feed(Activity main) {
        return ((PullToRefreshListView) main.findViewById(R.id.fragment_moments_list)).getRefreshableView();
    }

    /** The moment texts the feed shows, top to bottom. */
    static List<String> texts(ListView list) {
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
        return list.getAdapter().getView(list.getCount() - 1, null, list).findViewById(R.id.moments_footer_image) != null;
    }

    static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
    }

    /** Drags the feed down from its top and lets go. */
    static void pull(Activity main) {
        layout(main);
        View wrapper = main.findViewById(R.id.fragment_moments_list);
        long t = SystemClock.uptimeMillis();
        int[][] moves = {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_MOVE, 40},
                {MotionEvent.ACTION_MOVE, 900},
                {MotionEvent.ACTION_UP, 900}};
        for (int[] move : moves) {
            wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t, move[0], 100, move[1], 0));
        }
    }

    /** A fling that stops with the last row on screen. */
    static void scrollToEnd(Activity main) {
        PullToRefreshListView wrapper = (PullToRefreshListView) main.findViewById(R.id.fragment_moments_list);
        int count = wrapper.getRefreshableView().getCount();
        wrapper.onScroll(wrapper.getRefreshableView(), count - 1, 1, count);
        wrapper.onScrollStateChanged(wrapper.getRefreshableView(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** Picks an entry of the picture sheet that the attach button opens. */
    static void sheet(Activity activity, int entry) {
        click(activity, R.id.activity_add_moment_attach);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup buttons = (ViewGroup) dialog.findViewById(android.R.id.content);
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
        values.put(MediaStore.Images.Media.BUCKET_ID, album.hashCode());
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        File file = new File(Utils.getFilePath(context, resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), name.getBytes());
    }

    /** A request to the backend as another client would send it. */
    static JSONObject api(String method, String path, String... params) throws Exception {
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            query.append(i == 0 ? "?" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(backend.apiUrl() + path + query).openConnection();
        c.setRequestMethod(method);
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    static String token(String phone) throws Exception {
        return api("POST", "sessions", "phone_number", phone, "password", PASSWORD).getJSONObject("data").getString("access_token");
    }
}
