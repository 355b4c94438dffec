/*
 * Tests the recent-chat list, contacts, contact search, a conversation, and how pushes badge tabs
 * or raise notifications. The parent's app is driven on screen. The teacher's side goes straight
 * to the backend through teacherSays and this file's api, through a messaging session in
 * incomingMessage, or through push, which publishes as another user. User ids in the assertions
 * follow from these calls: the parent is 1, the teacher 2 and the second parent 5. View text is
 * read with the ChildrenTest helpers, and tab state with icon, which reports the drawable resource
 * behind a tab's top image.
 */
package com.vellario.dreamtree.app;

import static com.vellario.dreamtree.app.ChildrenTest.find;
import static com.vellario.dreamtree.app.ChildrenTest.idle;
import static com.vellario.dreamtree.app.ChildrenTest.photo;
import static com.vellario.dreamtree.app.ChildrenTest.texts;
import static com.vellario.dreamtree.app.ChildrenTest.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.app.Dialog;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVMessage;
import com.avos.avoscloud.Session;
import com.avos.avoscloud.SessionManager;
import com.vellario.dreamtree.app.activity.AlbumListActivity;
import com.vellario.dreamtree.app.activity.MainActivity;
import com.vellario.dreamtree.app.activity.chat.ChatActivity;
import com.vellario.dreamtree.app.activity.chat.ContactsActivity;
import com.vellario.dreamtree.app.activity.chat.SearchContactsActivity;
import com.vellario.dreamtree.app.model.MessageChannel;
import com.vellario.dreamtree.app.model.PushMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Scanner;
import java.util.concurrent.Callable;

public class ChatPushTest extends AppTestCase {

    @Test
    public void recentChats() throws Exception {
        teacherSays("早上好");
        // Keeps the two chats more than a second apart, so the second is the latest and the recent
        // list shows it beside the teacher's name.
        Thread.sleep(1100);
        teacherSays("明天见");
        MainActivity main = logIn(PARENT, PASSWORD);
        main.findViewById(R.id.activity_main_chat).performClick();
        idle();
        ListView list = (ListView) main.findViewById(R.id.activity_chat_list_recent);
        waitForText(list, "李老师|明天见");
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The row opens a chat whose target_user is 2, the teacher.
        assertEquals(2, chat.getIntExtra("target_user", 0));
    }

    @Test
    public void contacts() throws Exception {
        MainActivity main = logIn(PARENT, PASSWORD);
        main.findViewById(R.id.activity_main_chat).performClick();
        idle();
        // The contacts entry sits in the action bar's custom view.
        find(main.getActionBar().getCustomView(), "通讯录").performClick();
        ContactsActivity contacts = start(ContactsActivity.class, shadowOf(main).getNextStartedActivity());
        final ListView list = (ListView) contacts.findViewById(R.id.activity_parent_list_list_view);
        waitForText(list, "李老师|13800000002");
        int row = row(list, "李老师");
        // The long-click listener is called directly to select the row, and the context menu is
        // then opened on the list. It appears as the latest dialog, which pick searches by text.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, list.getItemIdAtPosition(row));
        contacts.openContextMenu(list);
        pick(ShadowDialog.getLatestDialog(), "删除");
        // The deletion shows once the row's text has left the list.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !texts(list).contains("李老师");
            }
        });
        // A new screen reloads the contacts, so the deletion must have reached the backend.
        contacts = start(ContactsActivity.class, null);
        ListView again = (ListView) contacts.findViewById(R.id.activity_parent_list_list_view);
        waitForText(again, "刘爸爸|13800000005");
        assertFalse(texts(again).contains("李老师"));

        // Each contact row has its own chat button; for the second parent it targets user 5.
        find(again.getChildAt(row(again, "刘爸爸")), "聊天").performClick();
        Intent chat = shadowOf(contacts).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(5, chat.getIntExtra("target_user", 0));
    }

    @Test
    public void searchContacts() {
        MainActivity main = logIn(PARENT, PASSWORD);
        ContactsActivity contacts = start(ContactsActivity.class, null);
        waitForText(contacts.findViewById(R.id.activity_parent_list_list_view), "李老师");
        click(contacts, R.id.activity_contacts_hint_container);
        SearchContactsActivity search = start(SearchContactsActivity.class, shadowOf(contacts).getNextStartedActivity());
        // The list's parent also holds the hint and the no-result text, so its texts show which
        // state the screen is in; each text is followed by "|".
        View results = (View) search.findViewById(R.id.activity_search_contacts_list).getParent();
        assertEquals("输入姓名搜索联系人|", texts(results));
        // A partial name match finds the second parent, with chat and call buttons, and not the
        // teacher.
        type(search, R.id.activity_search_contacts_search, "爸");
        waitForText(results, "刘爸爸|13800000005|聊天|拨打|");
        assertFalse(texts(results).contains("李老师"));
        type(search, R.id.activity_search_contacts_search, "赵");
        waitForText(results, "没有找到联系人");
        // Clearing the query brings the hint back.
        type(search, R.id.activity_search_contacts_search, "");
        waitForText(results, "输入姓名搜索联系人");
        click(search, R.id.activity_search_contacts_cancel);
        assertTrue(search.isFinishing());
    }

    @Test
    public void conversation() throws Exception {
        teacherSays("明天见");
        final MainActivity main = logIn(PARENT, PASSWORD);
        // The chat title needs the teacher's name, which is cached locally once the main screen
        // has loaded it; waiting here makes the later title check possible.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !LocalStorage.name(main, 2).isEmpty();
            }
        });
        ChatActivity chat = start(ChatActivity.class, new Intent().putExtra("target_user", 2));
        final ListView list = (ListView) chat.findViewById(R.id.activity_chat_list);
        waitForText(list, "明天见");
        assertTrue(texts(chat.getActionBar().getCustomView()).contains("李老师"));
        View send = chat.findViewById(R.id.activity_chat_send);
        // The send button stays hidden while the message box is empty.
        assertEquals(View.GONE, send.getVisibility());
        // A second chat screen opened over this one and closed again.
        Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("target_user", 5)).setup().pause().stop().destroy();
        // Typing shows the button, and the first screen still sends after the second one was
        // destroyed.
        type(chat, R.id.activity_chat_message, "好的");
        assertEquals(View.VISIBLE, send.getVisibility());
        click(chat, R.id.activity_chat_send);
        waitForText(list, "明天见|好的");
        // Sending empties the message box.
        assertEquals("", ((TextView) chat.findViewById(R.id.activity_chat_message)).getText().toString());

        click(chat, R.id.activity_chat_add_image);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.activity_chat_image_container).getVisibility());
        click(chat, R.id.activity_chat_choose_file);
        IntentForResult album = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(AlbumListActivity.class.getName(), album.intent.getComponent().getClassName());
        // The album picker is asked for at most 9 images.
        assertEquals(9, album.intent.getIntExtra("max_selectable_image_count", 0));
        ArrayList<String> images = new ArrayList<String>();
        // A photo file from the ChildrenTest helper is returned as the album's selection,
        // delivered by hand.
        images.add(photo(chat).getPath());
        shadowOf(chat).receiveResult(album.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("selected_images", images));
        // The third row, the image message, must show its image container.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                texts(list);
                return list.getChildCount() == 3
                        && list.getChildAt(2).findViewById(R.id.message_item_image_container).getVisibility() == View.VISIBLE;
            }
        });

        // Logged in as the teacher and chatting with user 1, the same two texts and the image
        // appear from the other side.
        User.logOut(chat);
        logIn(TEACHER, PASSWORD);
        chat = start(ChatActivity.class, new Intent().putExtra("target_user", 1));
        final ListView again = (ListView) chat.findViewById(R.id.activity_chat_list);
        waitForText(again, "明天见|好的");
        assertEquals(View.VISIBLE, again.getChildAt(2).findViewById(R.id.message_item_image_container).getVisibility());

        // After the reset the app's session is refused, so sending shows the login-prompt toast
        // and the text is not added to the list.
        backend.reset();
        type(chat, R.id.activity_chat_message, "再见");
        click(chat, R.id.activity_chat_send);
        waitForToast("请先登录");
        assertFalse(texts(again).contains("再见"));
    }

    @Test
    public void incomingMessage() throws Exception {
        teacherSays("明天见");
        logIn(PARENT, PASSWORD);
        ChatActivity chat = start(ChatActivity.class, new Intent().putExtra("target_user", 2));
        ListView list = (ListView) chat.findViewById(R.id.activity_chat_list);
        waitForText(list, "明天见");
        // The teacher's side opens a messaging session as peer "2", with no peers to watch.
        Session teacher = SessionManager.getInstance("2");
        teacher.open("2", new ArrayList<String>());
        // The message carries only the chat id of a chat posted through the API and is addressed
        // to peer "1", the parent; the open chat screen then shows that chat's text.
        AVMessage message = new AVMessage(new JSONObject().put("chat_id", teacherSays("在吗")).toString());
        message.setToPeerIds(Collections.singletonList("1"));
        teacher.sendMessage(message);
        teacher.close();
        waitForText(list, "明天见|在吗");
    }

    @Test
    public void pushWhileVisibleBadgesTheTabs() {
        final MainActivity main = logIn(PARENT, PASSWORD);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !LocalStorage.name(main, 2).isEmpty();
            }
        });
        // While a resumed chat with the teacher is open, the teacher's chat push leaves the chat
        // tab unbadged.
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent().putExtra("target_user", 2)).setup();
        push(MessageChannel.chats(1), PushMessage.ACTION_CHATS, 2);
        assertEquals(R.drawable.selector_chat, icon(main, R.id.activity_main_chat));
        // Once that screen is paused and stopped, the same push badges the chat tab.
        chat.pause().stop();
        push(MessageChannel.chats(1), PushMessage.ACTION_CHATS, 2);
        assertEquals(R.drawable.selector_chat_with_badge, icon(main, R.id.activity_main_chat));
        // A moments push badges the circle tab but leaves the routine tab alone.
        push(MessageChannel.moments(2), PushMessage.ACTION_MOMENTS, 2);
        assertEquals(R.drawable.selector_circle_with_badge, icon(main, R.id.activity_main_circle));
        assertEquals(R.drawable.selector_parent_routine, icon(main, R.id.activity_main_routine));
        // Homework, menus and class news pushes badge the routine tab.
        push(MessageChannel.homework(1), PushMessage.ACTION_HOMEWORK, 2);
        push(MessageChannel.menus(1), PushMessage.ACTION_MENUS, 3);
        push(MessageChannel.classNews(2), PushMessage.ACTION_CLASS_NEWS, 2);
        assertEquals(R.drawable.selector_parent_routine_with_badge, icon(main, R.id.activity_main_routine));
        // A school news push from user 1, the parent, leaves that tile unbadged, while the other
        // three tiles show badges once the routine tab opens.
        push(MessageChannel.schoolNews(1), PushMessage.ACTION_SCHOOL_NEWS, 1);
        main.findViewById(R.id.activity_main_routine).performClick();
        idle();
        assertEquals(R.drawable.homework_with_badge, icon(main, R.id.fragment_baby_homework));
        assertEquals(R.drawable.menu_with_badge, icon(main, R.id.fragment_baby_menu));
        assertEquals(R.drawable.class_news_with_badge, icon(main, R.id.fragment_baby_class_news));
        assertEquals(R.drawable.ic_school_news, icon(main, R.id.fragment_baby_school_news));
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The app is in front, so no notification is raised.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void pushInBackgroundNotifies() {
        MainActivity main = logIn(PARENT, PASSWORD);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(main.getPackageName(), Process.myPid(), null);
        // Marking this process as cached makes the app count as being in the background.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // A push from user 1, the parent, raises nothing. The same push from user 2 raises one
        // notification, with the homework title and the push's alert as its text.
        push(MessageChannel.homework(1), PushMessage.ACTION_HOMEWORK, 1);
        assertEquals(0, shadowOf(notifications).size());
        push(MessageChannel.homework(1), PushMessage.ACTION_HOMEWORK, 2);
        assertEquals(1, shadowOf(notifications).size());
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("作业", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("新消息", n.extras.getString(Notification.EXTRA_TEXT));
        // A chat push from user 5 adds a second notification and still badges the chat tab.
        push(MessageChannel.chats(1), PushMessage.ACTION_CHATS, 5);
        assertEquals(2, shadowOf(notifications).size());
        assertEquals(R.drawable.selector_chat_with_badge, icon(main, R.id.activity_main_chat));
    }

    /** Another user's device pushes to the channel. */
    static void push(String channel, String action, int from) {
        // The builder sets action, alert and sender id, and its JSON goes to the channel; idling
        // lets the app's handlers run before the caller asserts.
        PushMessage.send(channel, new PushMessage.Builder().action(action).alert("新消息").userId(from).build().toJSONObject());
        idle();
    }

    static int icon(Activity a, int tab) {
        // Index 1 of the compound drawables is the top one. Its shadow reports the resource it was
        // created from, which the tests compare with R.drawable ids.
        return shadowOf(((TextView) a.findViewById(tab)).getCompoundDrawables()[1]).getCreatedFromResId();
    }

    /** Taps the item with this text in a dialog's list (a context menu). */
    static void pick(Dialog dialog, String text) {
        texts(dialog.getWindow().getDecorView());
        // The matched view is walked up to the direct child of the AdapterView, since only that
        // view has a list position; a text that is not found fails with a NullPointerException on
        // the walk.
        View v = find(dialog.getWindow().getDecorView(), text);
        while (!(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        AdapterView<?> list = (AdapterView<?>) v.getParent();
        int position = list.getPositionForView(v);
        list.performItemClick(v, position, list.getItemIdAtPosition(position));
        idle();
    }

    static int row(ListView list, String text) {
        // Only the laid-out child views are searched, so a row scrolled out of view gives -1, like
        // a missing one.
        for (int i = 0; i < list.getChildCount(); i++) if (find(list.getChildAt(i), text) != null) return i;
        return -1;
    }

    /** The teacher's own device: logs in and posts a chat to the parent; returns its chat id. */
    static int teacherSays(String text) throws Exception {
        // Logs in with the credentials in the query string, then posts a chat to receiver 1 with
        // the text URL-encoded. The returned chat id is what incomingMessage embeds in its
        // message.
        String token = api("POST", "sessions/?phone_number=" + TEACHER + "&password=" + PASSWORD)
                .getJSONObject("data").getString("access_token");
        return api("POST", "chats/?access_token=" + token + "&receiver=1&text=" + URLEncoder.encode(text, "UTF-8"))
                .getJSONObject("data").getInt("chat_id");
    }

    static JSONObject api(String method, String path) throws Exception {
        // Parameters travel in the path's query; no body is sent.
        HttpURLConnection c = (HttpURLConnection) new URL(backend.apiUrl() + path).openConnection();
        c.setRequestMethod(method);
        // A non-success status makes getInputStream throw, failing the test.
        InputStream in = c.getInputStream();
        // The \A delimiter makes the scanner return the whole body as one token.
        String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        return new JSONObject(body);
    }
}
