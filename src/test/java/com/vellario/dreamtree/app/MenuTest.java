/*
 * Covers the food menu screens for every role and holds the shared helpers that other tests reuse.
 * open logs in and reaches a routine screen, and rows and texts flatten drawn rows into "|"-joined
 * strings. waitForRows polls the adapter count, and barItem finds action bar items. pickDay and
 * setDay feed a date back to a screen, and longPressAndPick runs a context menu. Each test starts
 * from the same seeded menu: two days, with one day header row before its dishes, five rows in
 * all. Only the doctor may add or delete dishes, and the other roles get neither the add item nor
 * a long-press dialog.
 */
package com.vellario.dreamtree.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.timessquare.CalendarPickerView;
import com.vellario.dreamtree.app.activity.CalendarActivity;
import com.vellario.dreamtree.app.activity.MainActivity;
import com.vellario.dreamtree.app.activity.manage.AddFoodActivity;
import com.vellario.dreamtree.app.activity.manage.MenuListActivity;
import com.vellario.dreamtree.app.model.MenuItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MenuTest extends AppTestCase {

    /** Logs in, taps a button of the routine tab and starts the screen it opens. */
    static <T extends Activity> T open(String phone, int button, Class<T> type) {
        // Logs in with the shared test password, then opens the routine tab before pressing the
        // given button on it.
        MainActivity main = logIn(phone, PASSWORD);
        click(main, R.id.activity_main_routine);
        click(main, button);
        Intent intent;
        // Intents for other activities started along the way are passed over until one names the
        // requested class. The activity is then built from that intent.
        do {
            intent = waitForStarted(main);
        } while (!intent.getComponent().getClassName().equals(type.getName()));
        return start(type, intent);
    }

    /** The texts of each row of the list, as drawn, joined by "|". */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row, so the text is the one the
            // row would draw, not the model item.
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    /**
     * Walks the view tree depth first. A view that is GONE or INVISIBLE yields "", along with its
     * whole subtree, and a TextView yields its text. A group yields the non-empty texts of its
     * children joined by "|". For example, a lunch row with two TextViews "午餐" and "饺子" gives
     * "午餐|饺子". Any other leaf view yields "", because the loop condition fails at once.
     */
    static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder s = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String t = texts(((ViewGroup) view).getChildAt(i));
            if (!t.isEmpty()) {
                // The separator goes only before the second and later pieces. Empty pieces are
                // skipped, so hidden children never leave "||" behind.
                s.append(s.length() > 0 ? "|" : "").append(t);
            }
        }
        return s.toString();
    }

    static void waitForRows(final ListView list, final int count) {
        // The adapter is checked for null first, since the list may not have one yet when polling
        // starts.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
    }

    private static String day(int time) {
        // The expected date label for a time in seconds, built with the same Utils call that the
        // assertions compare against.
        return Utils.getDisplayYear(null, time);
    }

    @Test
    public void everyRoleSeesMenusByDay() {
        String[] phones = {PARENT, TEACHER, HEADMASTER, DOCTOR};
        // Indexed in step with phones. The headmaster and the doctor both reach the menu through
        // the school routine button.
        int[] buttons = {R.id.fragment_baby_menu, R.id.fragment_class_menu, R.id.fragment_school_routine_menu,
                R.id.fragment_school_routine_menu};
        for (int i = 0; i < phones.length; i++) {
            MenuListActivity menus = open(phones[i], buttons[i], MenuListActivity.class);
            ListView list = (ListView) menus.findViewById(R.id.activity_flat_menu_list_view);
            waitForRows(list, 5);
            List<String> rows = rows(list);
            // A day header row splits into pieces, and its second piece is the date. The two
            // seeded times are 86400 seconds, one day, apart.
            assertEquals(day(1420070400), rows.get(0).split("\\|")[1]);
            assertEquals("早餐|小米粥、鸡蛋", rows.get(1));
            assertEquals("午餐|米饭、番茄炒蛋", rows.get(2));
            assertEquals(day(1420156800), rows.get(3).split("\\|")[1]);
            assertEquals("午餐|面条、青菜", rows.get(4));
            View add = barItem(menus, R.id.action_bar_simple_menu_item);
            // Only the doctor gets the add item. For the other roles, a long press on a dish row
            // must not bring up a dialog.
            if (phones[i].equals(DOCTOR)) {
                assertNotNull(add);
            } else {
                assertNull(add);
                list.getChildAt(1).performLongClick();
                assertFalse(ShadowDialog.getLatestDialog().isShowing());
            }
        }
    }

    static View barItem(Activity activity, int id) {
        return activity.getActionBar().getCustomView().findViewById(id);
    }

    /** Picks the day, days from today, in the calendar the view opens, and hands the result back. */
    static void pickDay(Activity screen, int view, int days) {
        click(screen, view);
        Intent asked = waitForStarted(screen);
        CalendarActivity calendar = start(CalendarActivity.class, asked);
        ((CalendarPickerView) calendar.findViewById(R.id.calendar_view)).selectDate(new Date((Utils.startOfToday() + days * 86400L) * 1000));
        // The calendar's text item confirms the choice. Its result intent is then delivered to the
        // screen as if the calendar had finished.
        barItem(calendar, R.id.action_bar_simple_text_menu_item).performClick();
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, shadowOf(calendar).getResultIntent());
    }

    /** Hands the screen a day, days from today, as the calendar the view opens would (past its range too). */
    static void setDay(Activity screen, int view, int days) {
        click(screen, view);
        // Skips the calendar entirely, so days it would not offer, such as 8 ahead or yesterday,
        // can still reach the screen. The "time" extra is in milliseconds.
        shadowOf(screen).receiveResult(waitForStarted(screen), Activity.RESULT_OK,
                new Intent().putExtra("time", (Utils.startOfToday() + days * 86400L) * 1000));
    }

    @Test
    public void doctorAddsDishWithPicture() throws Exception {
        MenuListActivity menus = open(DOCTOR, R.id.fragment_school_routine_menu, MenuListActivity.class);
        ListView list = (ListView) menus.findViewById(R.id.activity_flat_menu_list_view);
        waitForRows(list, 5);
        barItem(menus, R.id.action_bar_simple_menu_item).performClick();
        Intent adding = waitForStarted(menus);
        AddFoodActivity food = start(AddFoodActivity.class, adding);
        pickDay(food, R.id.activity_add_food_time, 7);
        click(food, R.id.activity_add_food_lunch);
        type(food, R.id.activity_add_food_description, "饺子");
        click(food, R.id.activity_add_food_add);
        ViewGroup sheet = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        ((ViewGroup) sheet.getChildAt(0)).getChildAt(1).performClick();
        Intent pick = waitForStarted(food);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picture = new File(food.getCacheDir(), "dish.jpg");
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        shadowOf(food).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        barItem(food, R.id.action_bar_simple_text_menu_item).performClick();
        waitFor(() -> food.isFinishing());
        // The add screen's result is handed to the list by hand, which makes the list reload.
        shadowOf(menus).receiveResult(adding, Activity.RESULT_OK, shadowOf(food).getResultIntent());
        // The new day's header and its lunch row follow the five seeded rows, making seven.
        waitForRows(list, 7);
        // Plain int arithmetic is enough here: 7 * 86400 is 604800, and it is compared in seconds.
        int day = Utils.startOfToday() + 7 * 86400;
        assertEquals(day(day), rows(list).get(5).split("\\|")[1]);
        assertEquals("午餐|饺子", rows(list).get(6));
        String image = ((MenuItem) list.getAdapter().getItem(6)).getFood().getImagePath();
        // Only the prefix up to the last '/' is checked, so the stored image lives under the
        // backend's files URL whatever its file name.
        assertEquals(backend.url() + "files/", image.substring(0, image.lastIndexOf('/') + 1));

        // A dish added while the list's reload fails: the list no longer counts the cleared rows.
        backend.reset();
        // The same result intent as before is delivered a second time, this time against the reset
        // backend.
        shadowOf(menus).receiveResult(adding, Activity.RESULT_OK, shadowOf(food).getResultIntent());
        assertEquals(0, list.getCount());
    }

    /** Long-presses the row at that position and picks the first item of the context menu. */
    static void longPressAndPick(ListView list, int position) {
        // getChildAt takes an on-screen index, so the first visible position is subtracted from
        // the adapter position.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        row.performLongClick();
        // Runs the main looper so the long press shows its dialog. The idle after the click lets
        // the chosen action run.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void doctorDeletesDish() {
        MenuListActivity menus = open(DOCTOR, R.id.fragment_school_routine_menu, MenuListActivity.class);
        ListView list = (ListView) menus.findViewById(R.id.activity_flat_menu_list_view);
        waitForRows(list, 5);
        // Position 4 is the second day's only dish. Deleting it also drops that day's header, so
        // five rows become three.
        longPressAndPick(list, 4);
        waitForRows(list, 3);
        assertEquals("午餐|米饭、番茄炒蛋", rows(list).get(2));
        // A fresh list screen started from the same intent reloads from the server and still shows
        // three rows, so the delete reached the backend.
        list = (ListView) start(MenuListActivity.class, menus.getIntent()).findViewById(R.id.activity_flat_menu_list_view);
        waitForRows(list, 3);
    }

    @Test
    public void addFoodRefusesEmptyDescriptionAndDatesOutOfRange() {
        MenuListActivity menus = open(DOCTOR, R.id.fragment_school_routine_menu, MenuListActivity.class);
        barItem(menus, R.id.action_bar_simple_menu_item).performClick();
        AddFoodActivity food = start(AddFoodActivity.class, waitForStarted(menus));
        barItem(food, R.id.action_bar_simple_text_menu_item).performClick();
        // An empty description is refused before the date is checked.
        waitForToast("请填写描述");
        type(food, R.id.activity_add_food_description, "饺子");
        for (int days : new int[]{8, -1}) {
            setDay(food, R.id.activity_add_food_time, days);
            // Clears earlier toasts so the second pass cannot match the toast left by the first.
            ShadowToast.reset();
            barItem(food, R.id.action_bar_simple_text_menu_item).performClick();
            waitForToast("只能选择7天内的日期");
        }
        // After both refusals, the add screen is still open.
        assertFalse(food.isFinishing());
    }
}
