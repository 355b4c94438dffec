package com.vellario.dreamtree.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.vellario.dreamtree.app.activity.LoginActivity;
import com.vellario.dreamtree.app.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import dreamtree.backend.Backend;

/**
 * Base of the app's tests: the backend stand-in runs in-process on a free loopback port, and the
 * app's host and upload settings point at it. Requests run in AsyncTask, so tests idle the main
 * looper until the answer has been handled.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    public static final String PARENT = "13800000001", TEACHER = "13800000002",
            HEADMASTER = "13800000003", DOCTOR = "13800000004", PASSWORD = "123456";
    protected static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // Launched once and kept in a static field; later test classes reuse the same backend and
        // properties.
        if (backend == null) {
            backend = Backend.launch();
            System.setProperty("dreamtree.host", backend.apiUrl());
            System.setProperty("dreamtree.upload", backend.url());
        }
    }

    @Before
    public void resetBackend() throws Exception {
        // Every test starts from the reset data, so ids created in a test (such as absence 1) are
        // predictable.
        backend.reset();
    }

    /** The app keeps one database helper per process: the next test's app opens its own database. */
    @After
    public void forgetDatabase() throws Exception {
        // Looks the private field up by name; if it is renamed, every test fails here.
        Field helper = DatabaseHelper.class.getDeclaredField("instance_");
        helper.setAccessible(true);
        helper.set(null, null);
    }

    /** Idles the main looper until the condition holds (at most about 15 seconds). */
    public static void waitFor(Callable<Boolean> condition) {
        try {
            // 1500 rounds of 10 ms sleep, about 15 seconds plus idle time. An exception thrown by
            // the condition is not retried: it fails at once.
            for (int i = 0; i < 1500; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                // Gives background requests time to finish between idles.
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out");
    }

    /** Waits until the activity starts another one, and returns that intent. */
    public static Intent waitForStarted(final Activity activity) {
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Taking the next started intent consumes it, so it is kept for the caller.
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    public static void waitForToast(final String text) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // True for any toast with this text shown since the last reset, not only the
                // latest.
                return ShadowToast.showedToast(text);
            }
        });
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        // The intent may be null; setup runs the lifecycle to resumed, then posted work is run.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs the work the click posted before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in through the login screen and opens the main screen it starts. */
    public static MainActivity logIn(String phone, String password) {
        LoginActivity login = start(LoginActivity.class, null);
        type(login, R.id.activity_login_phone_number, phone);
        type(login, R.id.activity_login_password, password);
        click(login, R.id.activity_login_log_in);
        // The login screen only records the intent; the main screen is started from it here.
        Intent main = waitForStarted(login);
        return start(MainActivity.class, main);
    }
}
