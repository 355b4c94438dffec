/*
 * Drives the login, role navigation and password-reset screens under Robolectric against the
 * in-process backend that AppTestCase starts and resets before each test, so a password changed in
 * one test does not carry into the next. Each test types into views and clicks, then waits for a
 * toast, an alert or a started intent, because answers arrive asynchronously and only take effect
 * when the main looper is idled. Fixture accounts are reached by phone number with PASSWORD.
 * answerAlert is package-visible so other tests can press through the same confirm dialog.
 */
package com.vellario.dreamtree.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.vellario.dreamtree.app.activity.LoginActivity;
import com.vellario.dreamtree.app.activity.MainActivity;
import com.vellario.dreamtree.app.activity.SetPasswordActivity;
import com.vellario.dreamtree.app.fragment.HeadmasterRoutineFragment;
import com.vellario.dreamtree.app.fragment.MomentsFragment;
import com.vellario.dreamtree.app.fragment.MyPlaceFragment;
import com.vellario.dreamtree.app.fragment.ParentRoutineFragment;
import com.vellario.dreamtree.app.fragment.RecentChatFragment;
import com.vellario.dreamtree.app.fragment.TeacherRoutineFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

public class AccountTest extends AppTestCase {

    @Test
    public void launchLoggedOutGoesToLogin() {
        // With no stored login the main screen hands off to the login screen. start has already
        // idled the main looper, so that intent is recorded without waiting.
        MainActivity main = start(MainActivity.class, null);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void teacherLogsIn() {
        // logIn waits for the intent the login screen starts and opens the main screen with it.
        // The role read back is whatever the login stored locally.
        MainActivity main = logIn(TEACHER, PASSWORD);
        assertEquals(Role.TEACHER, LocalStorage.role(main));
        // The main screen must stay open rather than sending a logged-in user back to login.
        assertTrue(!main.isFinishing());
    }

    @Test
    public void eachRoleGetsItsRoutineAndTheTabsSwitch() {
        // The four arrays are read in parallel by index. For example, i = 3 is the doctor, who
        // expects the headmaster's routine fragment but the education title.
        String[] phones = {PARENT, TEACHER, HEADMASTER, DOCTOR};
        Class<?>[] routines = {ParentRoutineFragment.class, TeacherRoutineFragment.class,
                HeadmasterRoutineFragment.class, HeadmasterRoutineFragment.class};
        int[] titles = {R.string.baby, R.string.education, R.string.title_headmaster_routine, R.string.education};
        for (int i = 0; i < phones.length; i++) {
            MainActivity main = logIn(phones[i], PASSWORD);
            // Every role lands on the moments tab first.
            assertTrue(shown(main) instanceof MomentsFragment);
            click(main, R.id.activity_main_routine);
            assertEquals(routines[i], shown(main).getClass());
            assertEquals(main.getString(titles[i]), main.getTitle().toString());
            // The doctor's routine has no attendance statistics.
            assertEquals(i == 2, main.findViewById(R.id.fragment_school_routine_attendance_stats) != null);
            click(main, R.id.activity_main_chat);
            assertTrue(shown(main) instanceof RecentChatFragment);
            click(main, R.id.activity_main_my_place);
            assertTrue(shown(main) instanceof MyPlaceFragment);
            click(main, R.id.activity_main_circle);
            assertTrue(shown(main) instanceof MomentsFragment);
            // Logging out clears the session before the next phone number logs in on a fresh login
            // screen.
            User.logOut(main);
        }
    }

    @Test
    public void loginErrors() {
        LoginActivity login = start(LoginActivity.class, null);
        // With both fields empty the check fails locally, before any request.
        click(login, R.id.activity_login_log_in);
        waitForToast(login.getString(R.string.phone_number_and_password_required));
        // A ten-digit number is rejected as illegal, again without reaching the backend.
        type(login, R.id.activity_login_phone_number, "1380000000");
        type(login, R.id.activity_login_password, PASSWORD);
        click(login, R.id.activity_login_log_in);
        waitForToast(login.getString(R.string.illegal_phone_number));

        // A well-formed number with a wrong password reaches the backend, and its error text
        // becomes the toast. Afterwards the button must be enabled again so the user can retry.
        type(login, R.id.activity_login_phone_number, TEACHER);
        type(login, R.id.activity_login_password, "654321");
        click(login, R.id.activity_login_log_in);
        waitForToast("手机号或密码错误");
        assertTrue(login.findViewById(R.id.activity_login_log_in).isEnabled());

        // The backend reports this fixture account as not activated. After OK the login screen
        // stays open and usable.
        type(login, R.id.activity_login_phone_number, "13800000007");
        type(login, R.id.activity_login_password, PASSWORD);
        click(login, R.id.activity_login_log_in);
        answerAlert(login, R.string.not_activated);
        assertTrue(login.findViewById(R.id.activity_login_log_in).isEnabled());
        assertFalse(login.isFinishing());

        // The password field still holds PASSWORD from the previous attempt. For a disabled
        // account, OK on the alert closes the login screen without starting any other screen.
        type(login, R.id.activity_login_phone_number, "13800000006");
        click(login, R.id.activity_login_log_in);
        answerAlert(login, R.string.account_disabled);
        assertTrue(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordSetsANewOne() {
        LoginActivity login = start(LoginActivity.class, null);
        // A password is typed first so the end of the test can see it cleared.
        type(login, R.id.activity_login_password, PASSWORD);
        click(login, R.id.activity_login_password_forgot);
        // The reset screen is started for a result so that its success can come back to the login
        // screen. It is then launched by hand with that same intent.
        ShadowActivity.IntentForResult forgot = shadowOf(login).getNextStartedActivityForResult();
        final SetPasswordActivity set = start(SetPasswordActivity.class, forgot.intent);
        type(set, R.id.activity_set_password_phone_number, TEACHER);
        click(set, R.id.activity_set_password_send_sms);
        // The resend label gets text once the code request has been answered. While it counts
        // down, the send button stays disabled.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) set.findViewById(R.id.activity_set_password_resend)).length() > 0;
            }
        });
        assertFalse(set.findViewById(R.id.activity_set_password_send_sms).isEnabled());
        // The backend exposes the code it issued for this phone, so the test can enter the SMS
        // code without a device.
        type(set, R.id.activity_set_password_verification_code, backend.smsCode(TEACHER));
        type(set, R.id.activity_set_password_password, "654321");
        type(set, R.id.activity_set_password_password_again, "654321");
        click(set, R.id.activity_set_password_confirm);
        waitForToast(set.getString(R.string.set_password_succeed));
        assertTrue(set.isFinishing());
        // Robolectric does not route the finished screen's result back, so it is delivered by
        // hand. On RESULT_OK the login screen empties its password field.
        shadowOf(login).receiveResult(forgot.intent, Activity.RESULT_OK, null);
        assertEquals("", ((TextView) login.findViewById(R.id.activity_login_password)).getText().toString());

        // Logging in with the new password proves that the backend stored it.
        assertEquals(Role.TEACHER, LocalStorage.role(logIn(TEACHER, "654321")));
    }

    @Test
    public void setPasswordChecks() {
        SetPasswordActivity set = start(SetPasswordActivity.class, null);
        // Each row holds phone, verification code, password, repeated password and the expected
        // toast. Fields are checked in order, so the first bad field decides: the row with
        // password 123 passes the phone and code checks and fails on length. Only the last row
        // passes every local check, and the backend refuses its code 1234.
        String[][] cases = {
                {"", "", "", "", set.getString(R.string.prompt_empty_phone_number)},
                {"1380000000", "", "", "", set.getString(R.string.illegal_phone_number)},
                {TEACHER, "", "", "", set.getString(R.string.prompt_empty_verification_code)},
                {TEACHER, "1234", "", "", set.getString(R.string.empty_password)},
                {TEACHER, "1234", "123", "123", set.getString(R.string.password_too_short)},
                {TEACHER, "1234", "654321", "654322", set.getString(R.string.password_not_match)},
                {TEACHER, "1234", "654321", "654321", "验证码错误"}};
        // waitForToast matches any toast shown so far in the test, which works here only because
        // every expected message differs.
        for (String[] c : cases) {
            type(set, R.id.activity_set_password_phone_number, c[0]);
            type(set, R.id.activity_set_password_verification_code, c[1]);
            type(set, R.id.activity_set_password_password, c[2]);
            type(set, R.id.activity_set_password_password_again, c[3]);
            click(set, R.id.activity_set_password_confirm);
            waitForToast(c[4]);
        }
        assertFalse(set.isFinishing());
        // The old password still works, so none of the refused attempts changed it.
        logIn(TEACHER, PASSWORD);
    }

    private static Fragment shown(Activity activity) {
        // The fragment in the main container is the tab currently shown.
        return activity.getFragmentManager().findFragmentById(R.id.activity_main_container);
    }

    /** Waits for the alert with that message and presses its OK button. */
    static void answerAlert(final Activity activity, int message) {
        final String text = activity.getString(message);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the newest dialog counts, and only while it is showing with a matching
                // message, so an earlier dismissed alert cannot satisfy the wait.
                Dialog d = ShadowDialog.getLatestDialog();
                TextView m = d == null || !d.isShowing() ? null : (TextView) d.findViewById(R.id.confirm_dialog_message);
                return m != null && text.equals(m.getText().toString());
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // Pressing OK runs the screen's handler. Idling then lets whatever that handler posts,
        // such as finishing the screen or re-enabling the button, happen before the caller
        // asserts.
        dialog.findViewById(R.id.confirm_dialog_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
