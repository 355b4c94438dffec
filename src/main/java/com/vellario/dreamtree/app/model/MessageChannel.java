/*
 * Builds push channel names and subscribes or unsubscribes this device through PushService, with
 * MainActivity as the notification target. The constructor snapshots school id, user id and class
 * ids from LocalStorage, so an existing instance does not see later changes there. Static helpers
 * return the name strings, but the instance methods rebuild the same strings inline, so a format
 * change must be made in both places. Moment channels for contacts are resolved asynchronously
 * through User.getContacts.
 */
package com.vellario.dreamtree.app.model;

import android.content.Context;

import com.avos.avoscloud.PushService;
import com.vellario.dreamtree.app.LocalStorage;
import com.vellario.dreamtree.app.User;
import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.activity.MainActivity;
import com.vellario.dreamtree.app.request.RequestCompletedListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageChannel {
    /**
     * Copy of LocalStorage.classes taken at construction; the class-level subscribe and
     * unsubscribe loops iterate over it.
     */
    ArrayList<Integer> classIds_ = new ArrayList<>();
    Context context_;
    int schoolId_;
    int userId_;

    public MessageChannel(Context context) {
        context_ = context;
        schoolId_ = LocalStorage.schoolId(context);
        userId_ = LocalStorage.userId(context);

        int[] classIds = LocalStorage.classes(context_);
        for (int i = 0; i < classIds.length; i++) {
            classIds_.add(classIds[i]);
        }
    }

    /**
     * E.g. schoolNews(12) returns "schools_12_news".
     */
    public static String schoolNews(int schoolId) {
        return "schools_" + Integer.toString(schoolId) + "_news";
    }

    public static String schoolNewsInternal(int schoolId) {
        return "schools_" + Integer.toString(schoolId) + "_news_internal";
    }

    public static String menus(int schoolId) {
        return "schools_" + Integer.toString(schoolId) + "_menus";
    }

    public static String homework(int classId) {
        return "classes_" + Integer.toString(classId) + "_homework";
    }

    public static String classNews(int classId) {
        return "classes_" + Integer.toString(classId) + "_news";
    }

    /**
     * Plain concatenation gives the same digits as Integer.toString, e.g. moments(7) is
     * "users_7_moments".
     */
    public static String moments(int userId) {
        return "users_" + userId + "_moments";
    }

    public static String chats(int userId) {
        return "users_" + Integer.toString(userId) + "_chats";
    }

    public void subscribeSchoolNews() {
        String channel = "schools_" + Integer.toString(schoolId_) + "_news";
        PushService.subscribe(context_, channel, MainActivity.class);
    }

    public void subscribeSchoolNewsInternal() {
        String channel = "schools_" + Integer.toString(schoolId_) + "_news_internal";
        PushService.subscribe(context_, channel, MainActivity.class);
    }

    /**
     * Subscribes to each contact's users_<id>_moments channel only once the contacts request
     * succeeds, after this method has returned. On failure nothing is subscribed.
     */
    public void subscribeMoments() {

        User.getContacts(context_, new RequestCompletedListener() {

            @Override
            public void onSucceed(JSONObject response) {
                JSONArray array = response.optJSONArray("data");
                int size = array.length();
                for (int i = 0; i < size; i++) {
                    try {
                        JSONObject friend = array.getJSONObject(i);
                        // optInt yields 0 when user_id is missing, which subscribes
                        // users_0_moments.
                        int userId = friend.optInt("user_id");
                        PushService.subscribe(context_,
                                "users_" + userId + "_moments",
                                MainActivity.class);
                    } catch (JSONException e) {
                        Utils.error(e);
                    }
                }
            }

            @Override
            public void onFail(JSONObject response) {
            }
        });
    }

    public void subscribeMoments(int userId) {
        PushService.subscribe(context_, "users_" + userId + "_moments",
                MainActivity.class);
    }

    public void subscribeMenus() {
        String channel = "schools_" + Integer.toString(schoolId_) + "_menus";
        PushService.subscribe(context_, channel, MainActivity.class);
    }

    /**
     * One subscription per stored class id; with no classes nothing is subscribed.
     */
    public void subscribeClassNews() {
        for (Integer classId : classIds_) {
            String channel = "classes_" + Integer.toString(classId) + "_news";
            PushService.subscribe(context_, channel, MainActivity.class);
        }
    }

    public void subscribeHomework() {
        for (Integer classId : classIds_) {
            String channel = "classes_" + Integer.toString(classId) + "_homework";
            PushService.subscribe(context_, channel, MainActivity.class);
        }
    }

    /**
     * Uses classes_<id>_moments, a name with no matching static helper.
     */
    public void subscribeClassMoments() {
        for (Integer classId : classIds_) {
            String channel = "classes_" + Integer.toString(classId) + "_moments";
            PushService.subscribe(context_, channel, MainActivity.class);
        }
    }

    public void subscribeChats() {
        String channel = "users_" + userId_ + "_chats";
        PushService.subscribe(context_, channel, MainActivity.class);
    }

    public void unsubscribeSchoolNews() {
        String channel = "schools_" + Integer.toString(schoolId_) + "_news";
        PushService.unsubscribe(context_, channel);
    }

    public void unsubscribeSchoolNewsInternal() {
        String channel = "schools_" + Integer.toString(schoolId_) + "_news_internal";
        PushService.unsubscribe(context_, channel);
    }

    public void unsubscribeMenus() {
        String channel = "schools_" + Integer.toString(schoolId_) + "_menus";
        PushService.unsubscribe(context_, channel);
    }

    public void unsubscribeClassNews() {
        for (Integer classId : classIds_) {
            String channel = "classes_" + Integer.toString(classId) + "_news";
            PushService.unsubscribe(context_, channel);
        }
    }

    public void unsubscribeHomework() {
        for (Integer classId : classIds_) {
            String channel = "classes_" + Integer.toString(classId) + "_homework";
            PushService.unsubscribe(context_, channel);
        }
    }

    /**
     * Fetches contacts again and unsubscribes each one's moments channel, so a contact removed
     * since subscribing keeps its subscription.
     */
    public void unsubscribeMoments() {
        User.getContacts(context_, new RequestCompletedListener() {
            @Override
            public void onSucceed(JSONObject response) {
                JSONArray array = response.optJSONArray("data");
                int size = array.length();
                for (int i = 0; i < size; i++) {
                    try {
                        JSONObject friend = array.getJSONObject(i);
                        int userId = friend.optInt("user_id");
                        PushService.unsubscribe(context_,
                                "users_" + userId + "_moments");
                    } catch (JSONException e) {
                        Utils.error(e);
                    }
                }
            }

            @Override
            public void onFail(JSONObject response) {
            }

        });
    }

    /**
     * Targets one user's moments channel directly, without a contacts request.
     */
    public void unsubscribeMoments(int userId) {
        PushService.unsubscribe(context_, "users_" + userId + "_moments");
    }

    /**
     * Uses the userId_ captured at construction.
     */
    public void unsubscribeChats() {
        String channel = "users_" + userId_ + "_chats";
        PushService.unsubscribe(context_, channel);
    }

}
