/*
 * Drives the "my place" tab's screens end to end under Robolectric, logging in as a given role and
 * reaching each screen through the tab's entries. A click only records the intent it starts, so
 * `open` reads that intent, checks its target class and starts the activity by hand; results
 * travel back through `receiveResult`. Checks on loaded text, toasts and finishing poll through
 * `waitFor`-based helpers rather than asserting right after a click. Edits are checked a second
 * time after logging out and in again, so they must have been stored and not just shown.
 */
package com.vellario.dreamtree.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellario.dreamtree.app.activity.LoginActivity;
import com.vellario.dreamtree.app.activity.MainActivity;
import com.vellario.dreamtree.app.activity.myplace.AboutUsActivity;
import com.vellario.dreamtree.app.activity.myplace.FeedbackActivity;
import com.vellario.dreamtree.app.activity.myplace.ModifyPasswordActivity;
import com.vellario.dreamtree.app.activity.myplace.ProfileActivity;
import com.vellario.dreamtree.app.activity.myplace.SetNameActivity;
import com.vellario.dreamtree.app.activity.myplace.SetRoarActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;

public class MyPlaceTest extends AppTestCase {

    @Test
    public void profileShowsAndChangesNameAndRoar() {
        // The roar is read without waiting once the name has appeared, so this relies on both
        // being filled no later than the name.
        ProfileActivity profile = open(myPlace(PARENT), R.id.activity_my_place_profile, ProfileActivity.class);
        waitForText(profile, R.id.activity_profile_name, "张妈妈");
        assertEquals("宝贝加油", text(profile, R.id.activity_profile_roar));

        SetNameActivity setName = open(profile, R.id.activity_profile_name, SetNameActivity.class);
        assertEquals("张妈妈", text(setName, R.id.activity_set_field_content));
        // A name of a single space is refused with a toast and the screen stays open; only the
        // real name that follows lets it finish.
        save(setName, " ");
        waitForToast(setName.getString(R.string.profile_name_required));
        save(setName, "小明妈妈");
        waitForFinish(setName);

        SetRoarActivity setRoar = open(profile, R.id.activity_profile_roar, SetRoarActivity.class);
        save(setRoar, "");
        waitForToast(setRoar.getString(R.string.profile_x_tree_required));
        save(setRoar, "天天向上");
        waitForFinish(setRoar);

        // Logging out and opening the profile after a fresh login checks that both edits were kept
        // beyond this session's screens.
        User.logOut(profile);
        profile = open(myPlace(PARENT), R.id.activity_my_place_profile, ProfileActivity.class);
        waitForText(profile, R.id.activity_profile_name, "小明妈妈");
        assertEquals("天天向上", text(profile, R.id.activity_profile_roar));
    }

    @Test
    public void newAvatarFromAlbumOrCameraIsUploaded() throws Exception {
        final ProfileActivity profile = open(myPlace(TEACHER), R.id.activity_my_place_profile, ProfileActivity.class);
        // The JPEG in the cache dir plays the album's picture; its file uri is what the pick
        // result hands back.
        File picture = new File(profile.getCacheDir(), "album.jpg");
        writePicture(picture);
        photoSheet(profile, R.string.choose_from_file);
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // After the pick, a crop is started on exactly the picked uri.
        Intent albumCrop = cropOf(profile);
        assertEquals(Uri.fromFile(picture), albumCrop.getData());
        // A crop app that answers without extras leaves the avatar as it is.
        shadowOf(profile).receiveResult(albumCrop, Activity.RESULT_OK, new Intent());

        photoSheet(profile, R.string.take_photo);
        ShadowActivity.IntentForResult camera = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera intent carries the output uri. The test writes the photo there itself and
        // answers with no data intent, so the app must go by that uri alone.
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePicture(new File(photo.getPath()));
        shadowOf(profile).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Intent crop = cropOf(profile);
        assertEquals(photo, crop.getData());
        // A 260x260 bitmap in the "data" extra is what a crop app returns; this one, unlike the
        // empty answer above, changes the avatar.
        Bitmap cropped = Bitmap.createBitmap(260, 260, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(Color.BLUE);
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        final int me = LocalStorage.userId(profile);
        // The stored avatar turns into a path under the app's files dir once the cropped image is
        // saved locally.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return LocalStorage.avatar(profile, me).startsWith(profile.getFilesDir().getPath());
            }
        });
        // The local file is kept so its bytes can be compared with what the server later serves.
        final File saved = new File(LocalStorage.avatar(profile, me));

        // A new profile screen reads the avatar back from the server.
        final ProfileActivity again = start(ProfileActivity.class, null);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The avatar entry is polled until it holds a URL under the backend's "files/"
                // path.
                return LocalStorage.avatar(again, me).startsWith(backend.url() + "files/");
            }
        });
        // The downloaded bytes must equal the saved file byte for byte, so the upload sent exactly
        // that file.
        try (InputStream in = new URL(LocalStorage.avatar(again, me)).openStream()) {
            assertArrayEquals(Files.readAllBytes(saved.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void modifyPassword() {
        MainActivity main = myPlace(TEACHER);
        ModifyPasswordActivity modify = open(main, R.id.activity_my_place_modify_password, ModifyPasswordActivity.class);
        // Each row is original, new, repeated new, expected toast. The wrong-original message is
        // literal text, not a resource string. A null toast means the change must succeed, so that
        // row has to come last because it finishes the screen.
        String[][] cases = {
                {"", "654321", "654321", modify.getString(R.string.empty_password)},
                {PASSWORD, "65432", "65432", modify.getString(R.string.password_too_short)},
                {PASSWORD, "654321", "654322", modify.getString(R.string.password_not_match)},
                {PASSWORD, PASSWORD, PASSWORD, modify.getString(R.string.password_not_changed)},
                {"111111", "654321", "654321", "原密码错误"},
                {PASSWORD, "654321", "654321", null}};
        for (String[] c : cases) {
            type(modify, R.id.activity_modify_password_original, c[0]);
            type(modify, R.id.activity_modify_password_new, c[1]);
            type(modify, R.id.activity_modify_password_new_again, c[2]);
            click(modify, R.id.activity_modify_password_modify);
            // Every refused row must leave the screen open, since the next row types into the same
            // activity.
            if (c[3] != null) {
                waitForToast(c[3]);
                assertFalse(modify.isFinishing());
            }
        }
        waitForFinish(modify);
        // A successful change starts no other screen, such as the login screen.
        assertNull(shadowOf(modify).getNextStartedActivity());
        User.logOut(main);
        // The new password "654321" logs in and still yields the teacher role.
        assertEquals(Role.TEACHER, LocalStorage.role(logIn(TEACHER, "654321")));
    }

    @Test
    public void feedbackIsSent() {
        FeedbackActivity feedback = open(myPlace(DOCTOR), R.id.activity_my_place_feedback, FeedbackActivity.class);
        click(feedback, R.id.activity_feedback_send);
        waitForToast(feedback.getString(R.string.feedback_too_short));
        // The next check expects the same toast text, so clearing the recorded toasts stops the
        // first one from satisfying it.
        ShadowToast.reset();
        // Text padded with spaces on both sides is still refused as too short.
        type(feedback, R.id.activity_feedback_content, "  太短了   ");
        click(feedback, R.id.activity_feedback_send);
        waitForToast(feedback.getString(R.string.feedback_too_short));
        type(feedback, R.id.activity_feedback_content, "希望增加作业提醒功能");
        click(feedback, R.id.activity_feedback_send);
        waitForToast(feedback.getString(R.string.feedback_succeed));
        waitForFinish(feedback);
    }

    @Test
    public void aboutUsShowsVersionChecksUpdateCallsAndLogsOut() {
        MainActivity main = myPlace(HEADMASTER);
        click(main, R.id.activity_my_place_about_us);
        // About-us is started for a result, which is later handed back to the main screen.
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        AboutUsActivity about = start(AboutUsActivity.class, opened.intent);
        // The version line is the resource label followed by " 1.0".
        assertEquals(about.getString(R.string.version) + " 1.0", text(about, R.id.activity_about_us_version));
        click(about, R.id.activity_about_us_check_version);
        waitForToast(about.getString(R.string.update_no));
        assertCall(about, R.id.activity_about_us_support, "tel:5550100000");

        // Logging out asks for confirmation in a dialog; OK opens the login screen, finishes
        // about-us and ends the session.
        click(about, R.id.activity_about_us_log_out);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(about.getString(R.string.quit_confirm), text(confirm.findViewById(R.id.confirm_dialog_message)));
        confirm.findViewById(R.id.confirm_dialog_ok).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        assertTrue(about.isFinishing());
        assertFalse(User.isLoggedIn(about));
        // Handing about-us's result code back to the main screen makes it finish too, so logging
        // out closes the whole stack.
        shadowOf(main).receiveResult(opened.intent, shadowOf(about).getResultCode(), null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void contactEntryCallsSupport() {
        assertCall(myPlace(PARENT), R.id.activity_my_place_about_contact, "tel:4000000000");
    }

    /**
     * Logs in with the shared test password and switches the main screen to the my-place tab.
     */
    private static MainActivity myPlace(String phone) {
        MainActivity main = logIn(phone, PASSWORD);
        click(main, R.id.activity_main_my_place);
        return main;
    }

    /** Clicks the view and starts the screen it opens. */
    private static <T extends Activity> T open(Activity from, int id, Class<T> type) {
        click(from, id);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails fast when the click opens a different screen than the test expects.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    /**
     * Expects a direct call action, not a dial, and compares the whole "tel:" data string.
     */
    private static void assertCall(Activity activity, int id, String number) {
        click(activity, id);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(number, call.getDataString());
    }

    /**
     * The name and roar screens share the same field and action-bar text item, so one helper saves
     * on both.
     */
    private static void save(Activity activity, String text) {
        type(activity, R.id.activity_set_field_content, text);
        click(activity, R.id.action_bar_simple_text_menu_item);
    }

    private static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    /**
     * The cast throws if the view is not a `TextView`.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Polls until the view's text equals the expected string exactly.
     */
    private static void waitForText(final Activity activity, final int id, final String expected) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return expected.equals(text(activity, id));
            }
        });
    }

    private static void waitForFinish(final Activity activity) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    /** Taps the avatar and picks the sheet's button with that text. */
    private static void photoSheet(Activity profile, int button) {
        click(profile, R.id.activity_profile_avatar);
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The sheet's buttons are taken from the first child of the dialog's content view and
        // matched by visible text; the first match is clicked, and no match fails the test.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) sheet.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (text(buttons.getChildAt(i)).equals(profile.getString(button))) {
                buttons.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no button " + profile.getString(button));
    }

    private static Intent cropOf(Activity profile) {
        ShadowActivity.IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
        // The crop is recognised only by its action string.
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        return crop.intent;
    }

    /**
     * Writes a 400x300 red JPEG at quality 90, large enough to be worth cropping.
     */
    private static void writePicture(File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
