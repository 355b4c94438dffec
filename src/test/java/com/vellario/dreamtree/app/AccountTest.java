package com.vellario.dreamtree.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.vellario.dreamtree.app.activity.LoginActivity;
import com.vellario.dreamtree.app.activity.MainActivity;

import org.junit.Test;

public class AccountTest extends AppTestCase {

    @Test
    public void launchLoggedOutGoesToLogin() {
        MainActivity main = start(MainActivity.class, null);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void teacherLogsIn() {
        MainActivity main = logIn(TEACHER, PASSWORD);
        assertEquals(2, LocalStorage.role(main));
        assertTrue(!main.isFinishing());
    }
}
