/*
 * Robolectric tests that drive the child profile, card and pick-up person screens through a
 * logged-in parent account, including validation toasts, deletion, screen recreation, destruction
 * before queued work runs, and failed requests. Each test starts screens itself and feeds results
 * back with the shadow's receiveResult, since no real activity is launched. Assertions read the
 * screen through texts, which lays out the whole window at 720x1280 and joins every visible
 * non-empty text with '|'. A check can therefore match neighbouring labels as one string, for
 * example a name followed by its relation. The other helpers build on this: page finds a pager
 * page by its name text, sheet taps a button in the latest dialog, and choosePhoto answers the
 * pick and crop requests in order.
 */
package com.vellario.dreamtree.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.vellario.dreamtree.app.activity.myplace.AddCardActivity;
import com.vellario.dreamtree.app.activity.myplace.AddPickerActivity;
import com.vellario.dreamtree.app.activity.myplace.CardListActivity;
import com.vellario.dreamtree.app.activity.myplace.ChildrenProfilesActivity;
import com.vellario.dreamtree.app.activity.myplace.EditChildProfileActivity;
import com.vellario.dreamtree.app.activity.myplace.PickerListActivity;
import com.vellario.dreamtree.app.activity.myplace.SetChildBirthdayActivity;
import com.vellario.dreamtree.app.activity.myplace.SetChildHobbyActivity;
import com.vellario.dreamtree.app.activity.myplace.SetChildNameActivity;
import com.vellario.dreamtree.app.fragment.ChildProfilesItemFragment;
import com.vellario.dreamtree.app.provider.CardProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * Relies on AppTestCase for logIn, start, type, click on a view id, waitFor, waitForToast and the
 * backend handle; each test calls logIn before starting any screen.
 */
public class ChildrenTest extends AppTestCase {

    @Test
    public void addAndDeleteCard() {
        logIn(PARENT, PASSWORD);
        ChildrenProfilesActivity a = start(ChildrenProfilesActivity.class, null);
        // page blocks until the pager has a page showing this name, so the grid lookup only runs
        // once that page exists.
        final GridView cards = (GridView) page(a, "张小明").findViewById(R.id.gridview_card);
        RadioGroup dots = (RadioGroup) a.findViewById(R.id.activity_children_profiles_indicator);
        // Two indicator dots match two child pages; moving the pager to item 1 must check the
        // second dot.
        assertEquals(2, dots.getChildCount());
        ((ViewPager) a.findViewById(R.id.activity_children_profiles_view_pager)).setCurrentItem(1);
        assertTrue(((RadioButton) dots.getChildAt(1)).isChecked());
        waitForText(cards, "添加卡片");
        // Position 0 is the add tile, which starts AddCardActivity for a result.
        click(cards, 0);
        IntentForResult add = shadowOf(a).getNextStartedActivityForResult();
        AddCardActivity addCard = start(AddCardActivity.class, add.intent);
        // An 11-digit number must be refused with the 12-digit toast while the screen stays open;
        // the next try has exactly 12 digits.
        type(addCard, R.id.activity_add_card_no, "12345678901");
        click(addCard, R.id.action_bar_simple_text_menu_item);
        waitForToast("请输入12位卡号");
        type(addCard, R.id.activity_add_card_no, "123456789012");
        click(addCard, R.id.action_bar_simple_text_menu_item);
        finished(addCard);
        // The result is handed back by hand so the profile screen reloads its cards.
        shadowOf(a).receiveResult(add.intent, Activity.RESULT_OK, null);
        waitForText(cards, "123456789012");
        // The other child's page refreshing its cards keeps this child's.
        final boolean[] changed = new boolean[1];
        a.getContentResolver().registerContentObserver(CardProvider.CONTENT_URI, false, new ContentObserver(null) {
            public void onChange(boolean self) {
                changed[0] = true;
            }
        });
        // Only the fragment whose view is the other child's page is told to fetch its cards.
        FragmentStatePagerAdapter pages = (FragmentStatePagerAdapter) ((ViewPager) a.findViewById(R.id.activity_children_profiles_view_pager)).getAdapter();
        for (int i = 0; i < pages.getCount(); i++) {
            Fragment f = pages.getItem(i);
            if (f.getView() == page(a, "张小华")) ((ChildProfilesItemFragment) f).getCards();
        }
        waitFor(() -> changed[0]);
        // After that refresh, exactly one card row for student 1 must remain in the provider,
        // which is the card added above.
        assertEquals(1, a.getContentResolver().query(CardProvider.CONTENT_URI, null, "student_id = ?", new String[]{"1"}, null).getCount());

        // Tapping position 0 now opens a tooltip whose first child is the delete action.
        click(cards, 0);
        ViewGroup tips = (ViewGroup) page(a, "张小明").findViewById(R.id.activity_main_tooltipRelativeLayout);
        assertEquals("删除", ((TextView) tips.getChildAt(0)).getText().toString());
        tips.getChildAt(0).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !texts(cards).contains("123456789012");
            }
        });
        // A fresh screen reads the stored cards again; a count of 1 means only the add tile is
        // left, so the deletion was saved.
        a = start(ChildrenProfilesActivity.class, null);
        GridView again = (GridView) page(a, "张小明").findViewById(R.id.gridview_card);
        waitForText(again, "添加卡片");
        assertEquals(1, again.getCount());
    }

    @Test
    public void addPicker() throws Exception {
        logIn(PARENT, PASSWORD);
        ChildrenProfilesActivity a = start(ChildrenProfilesActivity.class, null);
        GridView pickers = (GridView) page(a, "张小华").findViewById(R.id.gridview_picker);
        waitForText(pickers, "添加接送人");
        click(pickers, 0);
        IntentForResult add = shadowOf(a).getNextStartedActivityForResult();
        AddPickerActivity addPicker = start(AddPickerActivity.class, add.intent);
        save(addPicker);
        waitForToast("请输入姓名");
        type(addPicker, R.id.activity_add_picker_name, "一二三四五六七八九十一");
        save(addPicker);
        waitForToast("姓名不能超过10个字");
        type(addPicker, R.id.activity_add_picker_name, "张爸爸");
        save(addPicker);
        waitForToast("请选择关系");
        // The relation field opens its sheet on a bare ACTION_UP touch, so no matching DOWN event
        // is sent.
        addPicker.findViewById(R.id.activity_add_picker_relation).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        sheet("爸爸");
        save(addPicker);
        waitForToast("请选择头像");
        click(addPicker, R.id.activity_add_picker_avatar);
        choosePhoto(addPicker);
        save(addPicker);
        finished(addPicker);
        shadowOf(a).receiveResult(add.intent, Activity.RESULT_OK, null);
        // "name|relation" matches because texts joins the two adjacent labels with '|'.
        waitForText(pickers, "张爸爸|爸爸");

        a = start(ChildrenProfilesActivity.class, null);
        waitForText(page(a, "张小华").findViewById(R.id.gridview_picker), "张爸爸|爸爸");
        // A person added for the second child must not appear on the first child's page.
        assertFalse(texts(page(a, "张小明")).contains("张爸爸"));
    }

    @Test
    public void editChild() throws Exception {
        logIn(PARENT, PASSWORD);
        ChildrenProfilesActivity a = start(ChildrenProfilesActivity.class, null);
        View page = page(a, "张小明");
        page.findViewById(R.id.activity_child_profile_edit).performClick();
        final EditChildProfileActivity edit = start(EditChildProfileActivity.class, shadowOf(a).getNextStartedActivity());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return texts(edit).contains("画画");
            }
        });
        click(edit, R.id.action_bar_simple_text_menu_item);
        waitForToast("请设置宝贝头像");

        click(edit, R.id.activity_child_profile_name);
        IntentForResult next = shadowOf(edit).getNextStartedActivityForResult();
        SetChildNameActivity setName = start(SetChildNameActivity.class, next.intent);
        assertEquals("张小明", ((TextView) setName.findViewById(R.id.activity_set_child_name_content)).getText().toString());
        // A single space counts as empty and must be refused.
        type(setName, R.id.activity_set_child_name_content, " ");
        click(setName, R.id.action_bar_simple_text_menu_item);
        waitForToast("不能为空");
        type(setName, R.id.activity_set_child_name_content, "张明明");
        click(setName, R.id.action_bar_simple_text_menu_item);
        returnResult(edit, next, setName);

        click(edit, R.id.activity_child_profile_hobby);
        next = shadowOf(edit).getNextStartedActivityForResult();
        SetChildHobbyActivity setHobby = start(SetChildHobbyActivity.class, next.intent);
        type(setHobby, R.id.activity_set_child_hobby_content, "踢球");
        click(setHobby, R.id.action_bar_simple_text_menu_item);
        returnResult(edit, next, setHobby);

        click(edit, R.id.activity_child_profile_birthday);
        next = shadowOf(edit).getNextStartedActivityForResult();
        SetChildBirthdayActivity setBirthday = start(SetChildBirthdayActivity.class, next.intent);
        ((DatePicker) setBirthday.findViewById(R.id.activity_set_child_birthday_picker)).updateDate(2015, 5, 1);
        click(setBirthday, R.id.action_bar_simple_text_menu_item);
        returnResult(edit, next, setBirthday);

        click(edit, R.id.activity_child_profile_classes);
        sheet("中二班");
        click(edit, R.id.activity_add_picker_avatar);
        choosePhoto(edit);
        // The edit screen shows the new name and the birthday label with its value as neighbouring
        // texts.
        assertTrue(texts(edit).contains("张明明|生日|2015-06-01"));
        click(edit, R.id.action_bar_simple_text_menu_item);
        finished(edit);

        // The page view kept from before the edit updates in place to the new name.
        waitForText(page, "张明明");
        a = start(ChildrenProfilesActivity.class, null);
        // The reloaded page shows the birthday in its long form along with school, class and
        // hobby.
        assertTrue(texts(page(a, "张明明")).contains("张明明|2015年6月1日|学校|梦想树幼儿园|班级|中二班|爱好|踢球"));

        // A picked photo whose crop is cancelled leaves the uploaded avatar as it is.
        page(a, "张明明").findViewById(R.id.activity_child_profile_edit).performClick();
        EditChildProfileActivity again = start(EditChildProfileActivity.class, shadowOf(a).getNextStartedActivity());
        waitFor(() -> texts(again).contains("踢球"));
        click(again, R.id.activity_add_picker_avatar);
        sheet("从相册选择");
        // The pick succeeds but the crop result is RESULT_CANCELED; saving must still finish the
        // screen because the existing avatar is kept.
        shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo(again))));
        shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        save(again);
        finished(again);
    }

    @Test
    public void pagesKeepTheirChildWhenTheScreenIsRebuilt() {
        logIn(PARENT, PASSWORD);
        ActivityController<ChildrenProfilesActivity> screen = Robolectric.buildActivity(ChildrenProfilesActivity.class).setup();
        page(screen.get(), "张小华");
        screen.recreate();
        GridView pickers = (GridView) page(screen.get(), "张小华").findViewById(R.id.gridview_picker);
        waitForText(pickers, "添加接送人");
        click(pickers, 0);
        // After recreation, the add tile on the second child's page must still send student_id 2;
        // getIntExtra's default of 0 makes a missing extra fail the check.
        assertEquals(2, shadowOf(screen.get()).getNextStartedActivityForResult().intent.getIntExtra("student_id", 0));
    }

    @Test
    public void leavingBeforeTheAnswersArrive() {
        logIn(PARENT, PASSWORD);
        // AsyncTask work queues in the paused executor and runs only when runAll is called.
        PausedExecutorService requests = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(requests);
        ActivityController<ChildrenProfilesActivity> screen = Robolectric.buildActivity(ChildrenProfilesActivity.class).setup();
        // The first runAll lets the initial loads finish so the pages show their names.
        requests.runAll();
        waitFor(() -> texts(screen.get()).contains("张小华"));
        screen.pause().stop().destroy();
        // Work queued after destroy is run here, against a destroyed activity; the test passes if
        // nothing throws.
        requests.runAll();
        idle();
    }

    @Test
    public void expiredLoginShowsTheServerMessage() throws Exception {
        logIn(PARENT, PASSWORD);
        // After the reset, requests are answered with the login-required message, and both screens
        // must stay open.
        backend.reset();
        AddCardActivity card = start(AddCardActivity.class, new Intent().putExtra("student_id", 1));
        type(card, R.id.activity_add_card_no, "123456789012");
        save(card);
        waitForToast("请先登录");
        assertFalse(card.isFinishing());
        AddPickerActivity picker = start(AddPickerActivity.class, new Intent().putExtra("student_id", 1));
        type(picker, R.id.activity_add_picker_name, "张爸爸");
        picker.findViewById(R.id.activity_add_picker_relation).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        sheet("爸爸");
        click(picker, R.id.activity_add_picker_avatar);
        choosePhoto(picker);
        // Clears the toasts recorded so far, so only a toast from the picker's save can satisfy
        // the next wait.
        ShadowToast.reset();
        save(picker);
        waitForToast("请先登录");
        assertFalse(picker.isFinishing());
    }

    @Test
    public void cardList() throws Exception {
        logIn(PARENT, PASSWORD);
        CardListActivity list = start(CardListActivity.class, new Intent().putExtra("student_id", 1));
        ListView cards = (ListView) list.findViewById(R.id.activity_card_list_cards);
        waitForText(cards.getRootView(), "暂无卡片");
        // Four adds give numbers 000000000000 to 000000000003, each 12 digits, since "00000000000"
        // has 11 zeros plus the index.
        for (int i = 0; i < 4; i++) {
            click(list, R.id.action_bar_simple_menu_item);
            AddCardActivity add = start(AddCardActivity.class, shadowOf(list).getNextStartedActivity());
            type(add, R.id.activity_add_card_no, "00000000000" + i);
            click(add, R.id.action_bar_simple_text_menu_item);
            finished(add);
        }
        waitForText(cards, "000000000003");
        // A fifth tap is refused with the four-card limit toast and starts no activity.
        click(list, R.id.action_bar_simple_menu_item);
        waitForToast("最多添加4张卡");
        assertEquals(null, shadowOf(list).getNextStartedActivity());

        // Swiping the first row reveals its action buttons; the first child of the row's second
        // child is the delete button.
        swipe(cards, 0);
        ViewGroup row = (ViewGroup) cards.getChildAt(0);
        ((ViewGroup) row.getChildAt(1)).getChildAt(0).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !texts(cards).contains("000000000000");
            }
        });
        list = start(CardListActivity.class, new Intent().putExtra("student_id", 1));
        waitForText(list.findViewById(R.id.activity_card_list_cards), "000000000001");
        assertFalse(texts(list.findViewById(R.id.activity_card_list_cards)).contains("000000000000"));

        // When the request fails, the stored cards show with the server's message.
        backend.reset();
        list = start(CardListActivity.class, new Intent().putExtra("student_id", 1));
        waitForToast("请先登录");
        waitForText(list.findViewById(R.id.activity_card_list_cards), "000000000001");
    }

    @Test
    public void pickerList() throws Exception {
        logIn(PARENT, PASSWORD);
        // Student 3 starts with no pick-up persons, so the list first shows its empty text.
        PickerListActivity list = start(PickerListActivity.class, new Intent().putExtra("student_id", 3));
        View pickers = list.findViewById(R.id.activity_picker_list_pickers);
        waitForText(pickers.getRootView(), "暂无接送人");
        click(list, R.id.action_bar_simple_menu_item);
        AddPickerActivity add = start(AddPickerActivity.class, shadowOf(list).getNextStartedActivity());
        type(add, R.id.activity_add_picker_name, "刘奶奶");
        add.findViewById(R.id.activity_add_picker_relation).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        sheet("奶奶");
        click(add, R.id.activity_add_picker_avatar);
        choosePhoto(add);
        click(add, R.id.action_bar_simple_text_menu_item);
        finished(add);
        waitForText(pickers, "刘奶奶|奶奶");
        list = start(PickerListActivity.class, new Intent().putExtra("student_id", 3));
        waitForText(list.findViewById(R.id.activity_picker_list_pickers), "刘奶奶|奶奶");

        // When the request fails, the stored pickers show with the server's message.
        backend.reset();
        list = start(PickerListActivity.class, new Intent().putExtra("student_id", 3));
        waitForToast("请先登录");
        waitForText(list.findViewById(R.id.activity_picker_list_pickers), "刘奶奶|奶奶");
    }

    private static void save(Activity a) {
        click(a, R.id.action_bar_simple_text_menu_item);
    }

    private static void returnResult(Activity caller, IntentForResult request, Activity callee) {
        finished(callee);
        // Forwards the callee's own result code and data to the caller, then idles so the caller
        // can handle them.
        shadowOf(caller).receiveResult(request.intent, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        idle();
    }

    /** Picks a picture through the photo sheet's album choice and answers the crop with a bitmap. */
    static void choosePhoto(Activity a) throws Exception {
        sheet("从相册选择");
        IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo(a))));
        IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", bitmap()));
        idle();
    }

    static Bitmap bitmap() {
        // A 40x40 image filled with one opaque colour, small enough for result intents.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        return bitmap;
    }

    /** A picture file on the device. */
    static File photo(Activity a) throws Exception {
        // Uses a fixed name in the cache directory, so each call overwrites the previous file with
        // a fresh JPEG at quality 90.
        File file = new File(a.getCacheDir(), "photo.jpg");
        FileOutputStream out = new FileOutputStream(file);
        bitmap().compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /** Taps the action sheet button with this text. */
    static void sheet(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        // If no view has exactly this text, find returns null and performClick throws, failing the
        // test.
        View b = find(d.getWindow().getDecorView(), text);
        b.performClick();
        idle();
    }

    /**
     * Depth-first search that checks the view before its children and returns the first whole-text
     * match in child order.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    static void swipe(ListView list, int position) {
        // Lays out the window first so the row has real bounds.
        texts(list);
        View row = list.getChildAt(position);
        int y = row.getTop() + row.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, y, 0));
        // Drags left from x=600 to 100 in 50-pixel steps (ten MOVE events at 550, 500 and so on
        // down to 100) along the row's vertical centre, with every event stamped at the same time.
        for (int x = 550; x >= 100; x -= 50) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, y, 0));
        // A second layout applies whatever the swipe changed.
        texts(list);
    }

    static void idle() {
        // The condition is already true, so this only does whatever waitFor does before its first
        // check.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return true;
            }
        });
    }

    static void finished(final Activity a) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return a.isFinishing();
            }
        });
    }

    static void click(GridView grid, int position) {
        // Rows exist as children only after layout; position is a child index, and it is also
        // passed as the item id.
        texts(grid);
        grid.performItemClick(grid.getChildAt(position), position, position);
        texts(grid);
    }

    static View page(ChildrenProfilesActivity a, final String name) {
        // The condition rescans the pager's current children on every check, so pages that show up
        // later are found; if two pages match, the last one wins.
        final ViewGroup pager = (ViewGroup) a.findViewById(R.id.activity_children_profiles_view_pager);
        final View[] page = new View[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < pager.getChildCount(); i++) {
                    // Every pager child is expected to hold the name view; the cast and getText
                    // assume it.
                    TextView t = (TextView) pager.getChildAt(i).findViewById(R.id.activity_child_profile_name);
                    if (name.equals(t.getText().toString())) page[0] = pager.getChildAt(i);
                }
                return page[0] != null;
            }
        });
        return page[0];
    }

    static void waitForText(final View v, final String text) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return texts(v).contains(text);
            }
        });
    }

    static String texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /** Lays the window out and joins the texts shown in the view, each followed by '|'. */
    static String texts(View v) {
        View r = v.getRootView();
        // The root is measured, not v, so the whole window gets an exact 720x1280 layout before
        // v's subtree is read.
        r.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        r.layout(0, 0, 720, 1280);
        StringBuilder sb = new StringBuilder();
        // For example, a view holding labels "A" and "B" gives "A|B|".
        collect(v, sb);
        return sb.toString();
    }

    static void collect(View v, StringBuilder sb) {
        // A view that is not VISIBLE hides its whole subtree, even children that are visible
        // themselves.
        if (v.getVisibility() != View.VISIBLE) return;
        // Empty texts are skipped, so they add no stray '|' separators.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }
}
