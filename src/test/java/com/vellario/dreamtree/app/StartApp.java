package com.vellario.dreamtree.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellario.dreamtree.app.activity.LoginActivity;
import com.vellario.dreamtree.app.activity.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: launches the launcher activity against the backend stand-in, follows it to the screen
 * it shows (the login screen when logged out; with -Dphone=... it logs in with the seeded password),
 * prints the texts on that screen and writes a screenshot to target/screenshot.png.
 * Run: mvn -B test -Dtest=StartApp [-Dphone=13800000002]
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        Activity screen = start(MainActivity.class, null);
        // Robolectric records started activities without launching them, so a recorded start is
        // followed by hand by starting LoginActivity with that intent.
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (next != null) {
            screen = start(LoginActivity.class, next);
        }
        String phone = System.getProperty("phone");
        if (phone != null && !phone.isEmpty()) {
            screen = logIn(phone, PASSWORD);
        }
        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        printTexts(root);
        // At w360dp-h640dp-xhdpi (2 px per dp) the bitmap is 720 x 1280 px.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Only the native graphics mode set on the class draws real pixels into the bitmap.
        root.draw(new Canvas(bitmap));
        // Throws if target/ does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    private static void printTexts(View view) {
        // An invisible or gone view skips its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint in parentheses; with neither text nor hint nothing is
            // printed.
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "(" + text.getHint() + ")" : "";
            if (!shown.isEmpty()) {
                System.out.println("  " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
