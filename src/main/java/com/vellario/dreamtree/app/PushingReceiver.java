/*
 * Handles push broadcasts whose action appears in PushMessage.ACTIONS by parsing the JSON held in
 * the "com.avos.avoscloud.Data" extra, updating badge counters and posting a system notification.
 * Badges are incremented and broadcast only for pushes whose user_id differs from the locally
 * stored user id. Chat pushes also bump a per-sender counter and are skipped while
 * ChatActivity.target() equals the sender. Teachers get nothing at all for attendance pushes. A
 * notification is posted only when the app is not visible and the push is not from the local user,
 * and any exception is passed to Utils.error so the push is dropped.
 */
package com.vellario.dreamtree.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.app.TaskStackBuilder;
import android.text.TextUtils;

import com.avos.avoscloud.AVOSCloud;
import com.avos.avospush.notification.NotificationCompat;
import com.vellario.dreamtree.app.activity.MainActivity;
import com.vellario.dreamtree.app.activity.chat.ChatActivity;
import com.vellario.dreamtree.app.model.PushMessage;
import com.vellario.dreamtree.app.view.Badge;

import org.json.JSONObject;

public class PushingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		try {
			String action = intent.getAction();
			if (isInterestedAt(action))
            {
                //for teacher, do not broadcast self newly attendance!
                if (!(User.isTeacher(context) && action.equals("com.vellario.dreamtree.app.ATTENDANCE"))) {

                    Badge badge = new Badge(context);
                    // If the intent carries no extras, or the payload lacks "user_id", the
                    // exception lands in the catch below and neither badges nor a notification are
                    // produced.
                    JSONObject json = new JSONObject(intent.getExtras().getString("com.avos.avoscloud.Data"));
                    int userId = json.getInt("user_id");

                    //Increase badge
                    if (action.equals("com.vellario.dreamtree.app.CHATS"))
                    {
                        if (userId!=LocalStorage.userId(context)) {
                            if (ChatActivity.target() != userId) {
                                // Two counters are raised for each chat: the per-sender key from
                                // Badge.getActionForChat(userId) and the overall CHATS counter.
                                // Only the CHATS action is broadcast.
                                badge.increment(Badge.getActionForChat(userId));
                                badge.increment(action);
                                //broadcast
                                badge.broadcast(action);
                            }
                        }
                    }
                    else {
                        if (!isFromSelf(context,userId)) {
                            badge.increment(action);
                            badge.broadcast(action);
                        }
                    }

                    //Notification
                    boolean applicationVisible = Utils.isApplicationVisible(context);

                    // The "alert" text is used as is for both the content text and the ticker. The
                    // title comes from getTitle, so actions it does not know get an empty title.
                    if (!(applicationVisible || isFromSelf(context,userId))) {

                        String message = json.getString("alert");

                        Intent resultIntent = new Intent(context, MainActivity.class);
                        resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                        stackBuilder.addParentStack(MainActivity.class);
                        stackBuilder.addNextIntent(resultIntent);
                        // Request code 0 with FLAG_UPDATE_CURRENT means every push reuses one
                        // PendingIntent, and its intent is updated rather than duplicated.
                        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                                AVOSCloud.applicationContext)
                                .setSmallIcon(R.drawable.ic_launcher)
                                .setContentTitle(getTitle(context, action)).setContentText(message).setSound(notificationSound)
                                .setTicker(message);
                        mBuilder.setContentIntent(resultPendingIntent);
                        mBuilder.setAutoCancel(true);

                        // Because ids are fixed per action, a second HOMEWORK push posts with id 5
                        // and replaces the first. All chats share id 1, so only the latest chat
                        // notification is kept.
                        int id = getNotificationId(action);
                        NotificationManager mNotifyMgr = (NotificationManager) AVOSCloud.applicationContext
                                .getSystemService(Context.NOTIFICATION_SERVICE);
                        mNotifyMgr.notify(id, mBuilder.build());
                    }
                }
			}
		} catch (Exception e) {
			Utils.error(e);
		}
	}

	/**
	 * Maps each known action to a fixed notification id. A null, empty or unknown action gets
	 * 10000.
	 */
	private int getNotificationId(String action) {
		int id = 10000;
		if (!TextUtils.isEmpty(action)) {
			if (action.equals("com.vellario.dreamtree.app.CHATS")) {
				id = 1;
			} else if (action.equals("com.vellario.dreamtree.app.SCHOOL_NEWS")) {
				id = 10;
			} else if (action.equals("com.vellario.dreamtree.app.CLASS_NEWS")) {
				id = 11;
			} else if (action.equals("com.vellario.dreamtree.app.SCHOOL_NEWS_INTERNAL")) {
				id = 12;
			} else if (action.equals("com.vellario.dreamtree.app.MOMENTS")) {
				id = 3;
			} else if (action.equals("com.vellario.dreamtree.app.MENUS")) {
				id = 4;
			} else if (action.equals("com.vellario.dreamtree.app.HOMEWORK")) {
				id = 5;
			} else if (action.equals("com.vellario.dreamtree.app.ATTENDANCE")) {
				id = 6;
			}
		}
		return id;
	}

	/**
	 * Removes the "title: " prefix from the message if present.
	 */
	private String getMessage(Context context, String message, String action) {
		// For example, a title of "Chat" gives the prefix "Chat: ", so "Chat: hello" becomes
		// "hello", while "hello" is returned unchanged.
		String title = getTitle(context, action);
		// With an empty title the prefix stays "", so startsWith is true and substring(0) returns
		// the message unchanged.
		if (!TextUtils.isEmpty(title)) {
			title += ": ";
		}
		if (message.startsWith(title)) {
			message = message.substring(title.length());
		}
		return message;
	}

	/**
	 * Returns the localized title for a known action. Null, empty or unrecognised actions give "".
	 */
	private String getTitle(Context context, String action) {

		if (TextUtils.isEmpty(action)) {
			return "";
		}

		if (action.equals("com.vellario.dreamtree.app.CHATS")) {
			return context.getString(R.string.chat);
		} else if (action.equals("com.vellario.dreamtree.app.MOMENTS")) {
			return context.getString(R.string.title_activity_moment);
		} else if (action.equals("com.vellario.dreamtree.app.SCHOOL_NEWS")) {
			return context.getString(R.string.school_news);
		} else if (action.equals("com.vellario.dreamtree.app.CLASS_NEWS")) {
			return context.getString(R.string.class_news);
		} else if (action.equals("com.vellario.dreamtree.app.SCHOOL_NEWS_INTERNAL")) {
			return context.getString(R.string.school_news_internal);
		} else if (action.equals("com.vellario.dreamtree.app.MENUS")) {
			return context.getString(R.string.new_menu);
		} else if (action.equals("com.vellario.dreamtree.app.HOMEWORK")) {
			return context.getString(R.string.action_homework);
		} else if (action.equals("com.vellario.dreamtree.app.ATTENDANCE")) {
			return context.getString(R.string.attendance);
		}

		return "";
	}

	/**
	 * Compares with the same LocalStorage.userId used for the chat check in onReceive.
	 */
	private boolean isFromSelf(Context context, int userId) {
		return LocalStorage.userId(context) == userId;
	}

	/**
	 * A linear scan over PushMessage.ACTIONS. A null target is never matched, because equals(null)
	 * returns false.
	 */
	private boolean isInterestedAt(String target) {

		boolean interested = false;

		final int size = PushMessage.ACTIONS.length;
		for (int i = 0; i < size; i++) {
			if (PushMessage.ACTIONS[i].equals(target)) {
				interested = true;
				break;
			}
		}

		return interested;
	}
}
