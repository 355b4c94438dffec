/*
 * Hosts a signed-in session: four radio-button tabs swap fragments in one container, and
 * broadcast-driven badges mark tabs that have new items. onCreate sends the user back to
 * LoginActivity when not logged in or when the database version is below 4. Otherwise it does the
 * following: reloads the token and user id into static fields, picks a routine fragment by role,
 * and registers the network and badge receivers. It also opens a messaging session keyed by
 * selfId, subscribes to channels by role, restores badges from stored counts, and caches contacts
 * in the background when online. currentItem_ holds the shown tab, so reselecting it does nothing.
 * onDestroy unregisters the receivers and closes the session if it is open.
 */
package com.vellario.dreamtree.app.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import com.avos.avoscloud.Session;
import com.avos.avoscloud.SessionManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.vellario.dreamtree.app.DatabaseHelper;
import com.vellario.dreamtree.app.LocalStorage;
import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.User;
import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.fragment.HeadmasterRoutineFragment;
import com.vellario.dreamtree.app.fragment.MomentsFragment;
import com.vellario.dreamtree.app.fragment.MyPlaceFragment;
import com.vellario.dreamtree.app.fragment.ParentRoutineFragment;
import com.vellario.dreamtree.app.fragment.RecentChatFragment;
import com.vellario.dreamtree.app.fragment.TeacherRoutineFragment;
import com.vellario.dreamtree.app.model.MessageChannel;
import com.vellario.dreamtree.app.model.PushMessage;
import com.vellario.dreamtree.app.provider.BoundClassProvider;
import com.vellario.dreamtree.app.request.RequestCompletedListener;
import com.vellario.dreamtree.app.view.Badge;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends StatisticsActivity {
	
    public static final String TAG = "MainActivity";
    /**
     * Request code checked in onActivityResult when returning from adding a child profile.
     */
    public static final int ACTION_ADD_CHILD_PROFILE = 1;

    RadioButton chat;
    RadioButton circle;
    RadioButton routine;
    RadioButton my_place;
    
    final int CHAT = R.id.activity_main_chat;
    final int CIRCLE = R.id.activity_main_circle;
    final int ROUTINE = R.id.activity_main_routine;
    final int MY_PLACE = R.id.activity_main_my_place;
    
    /**
     * -1 matches no tab id, so the first setCircleFragment call always commits a transaction.
     */
    private int currentItem_ = -1;
    private boolean statusChecked = false, versionChecked = false;
    
    /**
     * The moments fragment is created once and reused; a new routine fragment is built once per
     * onCreate, while chat and my-place fragments are recreated on every switch.
     */
    private MomentsFragment momentsFragment_;
    private Fragment routineFragment_ = null;
    
    private BroadcastReceiver networkReceiver_ = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            
            if(networkInfo.isConnected()){
            }
        }
    };
    
    /**
     * Receives the ".badge" actions registered in onCreate and turns on the matching tab icon; it
     * never turns one off.
     */
    private BroadcastReceiver badgeReceiver_ = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if(action == null || !Badge.isBadgeAction(action)) {
				return;
			}
			
			// strip the ".badge" suffix
			action = action.substring(0, action.length() - 6);
			
			// For example, "com.vellario.dreamtree.app.MOMENTS.badge" loses its last 6 characters
			// to become "com.vellario.dreamtree.app.MOMENTS". Any action other than moments or
			// chats is treated as a routine item and sent to the routine icon for the user's role,
			// which headmasters and doctors share.
			if(action.equals("com.vellario.dreamtree.app.MOMENTS")) {
				setMomentBadgeVisibility(true);
			} else if(action.equals("com.vellario.dreamtree.app.CHATS")) {
				setChatBadgeVisibility(true);
			} else if(User.isHeadmaster(context) || User.isDoctor(context)) {
				setHeadmasterRoutineBadgeVisibility(true);
			} else if(User.isParent(context)) {
				setParentRoutineBadgeVisibility(true);
			} else {
				setTeacherRoutineBadgeVisibility(true);
			}
		}
	};
    
    /**
     * The setXBadgeVisibility methods only swap the tab's top drawable between its badged and
     * plain selectors; stored badge counts are left alone.
     */
    public void setMomentBadgeVisibility(boolean isVisible) {
    	if(isVisible) {
    		setBadgeIcon(circle, R.drawable.selector_circle_with_badge);
    	} else {
    		setBadgeIcon(circle, R.drawable.selector_circle);
    	}
    }
    
    public void setChatBadgeVisibility(boolean isVisible) {
    	if(isVisible) {
    		setBadgeIcon(chat, R.drawable.selector_chat_with_badge);
    	} else {
    		setBadgeIcon(chat, R.drawable.selector_chat);
    	}
    }
    
    public void setHeadmasterRoutineBadgeVisibility(boolean isVisible) {
    	if(isVisible) {
    		setBadgeIcon(routine, R.drawable.selector_headmaster_routine_with_badge);
    	} else {
    		setBadgeIcon(routine, R.drawable.selector_headmaster_routine);
    	}
    }
    
    public void setParentRoutineBadgeVisibility(boolean isVisible) {
    	if(isVisible) {
    		setBadgeIcon(routine, R.drawable.selector_parent_routine_with_badge);
    	} else {
    		setBadgeIcon(routine, R.drawable.selector_parent_routine);
    	}
    }
    
    public void setTeacherRoutineBadgeVisibility(boolean isVisible) {
    	if(isVisible) {
    		setBadgeIcon(routine, R.drawable.selector_teacher_routine_with_badge);
    	} else {
    		setBadgeIcon(routine, R.drawable.selector_teacher_routine);
    	}
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_main);

        // Opening the readable database lets its version be checked; a version below 4 forces a
        // fresh login, just as a missing login does.
        SQLiteDatabase db = DatabaseHelper.getInstance(this).getReadableDatabase();
        int dbVersion = db.getVersion();

        if(!User.isLoggedIn(this) || dbVersion < 4) {
            ContentResolver cr = getContentResolver();
            Cursor boundClasses = cr.query(BoundClassProvider.CONTENT_URI, null, null, null, null);
            if (boundClasses != null) {
                boundClasses.close();
            }
            // The early return skips all remaining setup, including receiver registration and
            // session opening, which onDestroy must tolerate.
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        
        // The static fields are refilled from persistent storage because a new process starts them
        // empty even when a login is stored.
        LocalStorage.accessToken = LocalStorage.accessToken(this);
        LocalStorage.userId = LocalStorage.userId(this);	
        
        chat = (RadioButton) findViewById(R.id.activity_main_chat);
        circle = (RadioButton) findViewById(R.id.activity_main_circle);
        routine = (RadioButton) findViewById(R.id.activity_main_routine);
        my_place = (RadioButton) findViewById(R.id.activity_main_my_place);

        circle.setEnabled(true);

        // The moments tab is shown first on every fresh start.
        setCircleFragment();

        // Parents get their own fragment, label and icon; teachers get theirs with the layout's
        // default label. Every other role, doctors included, gets the headmaster fragment, but
        // only headmasters get its icon and title below.
        if(User.isParent(this)) {
        	routineFragment_ = new ParentRoutineFragment();
	        routine.setText(R.string.parent_routine);
	        setBadgeIcon(routine, R.drawable.selector_parent_routine);
        } else if(User.isTeacher(this)) {
        	routineFragment_ = new TeacherRoutineFragment();
        } else {
        	routineFragment_ = new HeadmasterRoutineFragment();
        }

        if(User.isHeadmaster(this)) {
        	setBadgeIcon(routine, R.drawable.selector_headmaster_routine);
        	routine.setText(R.string.title_headmaster_routine);
        }

        registerReceiver(networkReceiver_, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        IntentFilter filter = new IntentFilter();
        // Each push action gets ".badge" appended, which is the suffix badgeReceiver_ checks and
        // strips.
        for(int i = 0; i < PushMessage.ACTIONS.length; i++) {
        	filter.addAction(PushMessage.ACTIONS[i] + ".badge");
        }
        registerReceiver(badgeReceiver_, filter);

		MobclickAgent.updateOnlineConfig(this);
		MobclickAgent.setDebugMode(true);
		
		// The session is keyed and opened by selfId with an empty list; onDestroy closes it only
		// if it is open.
		Session session = SessionManager.getInstance(LocalStorage.selfId(this));
	    session.open(LocalStorage.selfId(this), new LinkedList());  
	    
	    subscribe();
	    setUpBadge();
        
	    if(Utils.isNetworkConnected(this)) {
			User.getContacts(this, new RequestCompletedListener() {
				
				@Override
				public void onSucceed(final JSONObject jsonObject) {
					// Contact caching runs off the main thread through AsyncTask's default serial
					// executor, since it writes one entry per contact.
					AsyncTask.execute(new Runnable() {
						public void run() {
							cacheContacts(jsonObject.optJSONArray("data"));
						}
					});

				}
				
				@Override
				public void onFail(JSONObject jsonObject) {
					Utils.showToast(MainActivity.this, jsonObject.optString("message", getString(R.string.failed_to_log_in)));
					String message = jsonObject.optString("message", getString(R.string.failed_to_log_in));
                    // The server message is compared with the localized "log in first" text; on a
                    // match the user is logged out and sent to LoginActivity.
                    if (getResources().getString(R.string.to_log_in_first).equals(message)) {
                        startActivity(new Intent(MainActivity.this, LoginActivity.class));
                        setResult(RESULT_OK);
                        User.logOut(MainActivity.this);
                        finish();
                    }
				}
			});
	    }
        
        //cancel all notifications while enter app
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification of this app is cleared on entry.
        notificationManager.cancelAll();
        
        // Only a parent with no stored child ids gets the flag cleared and a prompt; every other
        // user, non-parents included, gets it set to true.
        if(User.isParent(this) && LocalStorage.childIds(this) == null) {
            //prompt user bind child profile
        	LocalStorage.setHasChild(this, false);
        	Utils.showToast(this, getResources().getString(R.string.unbind_children));
        } else {
        	LocalStorage.setHasChild(this, true);
        }
        
        UmengUpdateAgent.setDefault();
        UmengUpdateAgent.update(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * When true, the next onRestart resets it and closes this screen if a parent still has no
     * child ids.
     */
    boolean hasNoChildren = false;
    
    @Override
    protected void onRestart() {
    	super.onRestart();
    	
    	if(hasNoChildren) {
	    	hasNoChildren = false;
	    	if(User.isParent(this) && LocalStorage.childIds(this) == null) {
	    		finish();
	    	}
    	}
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, which happens after the early return in onCreate.
        try {
            unregisterReceiver(networkReceiver_);
            unregisterReceiver(badgeReceiver_);
        } 
        catch (IllegalArgumentException e) { }
          
        com.avos.avoscloud.Session session = SessionManager.getInstance(LocalStorage.selfId(this));
        if(session.isOpen()) {
        	session.close();
        }
        
        super.onDestroy();
    }

    public void hideMyPlaceBadge() {
    	setBadgeIcon(my_place, R.drawable.selector_my_place);
    }
    
    /**
     * Circle and chat hides also clear their stored counts in Badge, so setUpBadge won't restore
     * them; the routine and my-place hides change only the icon.
     */
    public void hideCircleBadge() {
        setMomentBadgeVisibility(false);
        Badge badge = new Badge(this);
        badge.clear("com.vellario.dreamtree.app.MOMENTS");
    }
    
    public void hideChatBadge() {
    	setChatBadgeVisibility(false);
    	Badge badge = new Badge(this);
        badge.clear("com.vellario.dreamtree.app.CHATS");
    }
    
    public void hideParentRoutineBadge() {
    	setParentRoutineBadgeVisibility(false);
    }
    
    public void hideTeacherRoutineBadge() {
    	setTeacherRoutineBadgeVisibility(false);
    }
    
    public void hideHeadmasterRoutineBadge() {
    	setHeadmasterRoutineBadgeVisibility(false);
    }
    
    /**
     * The resource goes in the top slot at its intrinsic size, and zero leaves the other three
     * sides empty.
     */
    private void setBadgeIcon(Button button, int resource) {
    	button.setCompoundDrawablesWithIntrinsicBounds(0, resource, 0, 0);
    }
    
    /**
     * Acts only when the tapped button is now checked; of the four tabs, only the circle tab
     * clears its badge here.
     */
    public void onNavigationItemClicked(View view) {
    	boolean checked = ((RadioButton) view).isChecked();

        if(checked) {
            switch(view.getId()) {
                case R.id.activity_main_circle:
                    setCircleFragment();
                    hideCircleBadge();
                    break;
                case R.id.activity_main_chat:
                    setChatFragment();
                    break;
                case R.id.activity_main_routine:
                    setRoutineFragment();
                    break;
                case R.id.activity_main_my_place:
                	setMyPlaceFragment();
                    break;
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning with RESULT_OK from adding a child while a parent still has no child ids
        // closes this screen.
        if(requestCode == ACTION_ADD_CHILD_PROFILE &&
                resultCode == RESULT_OK &&
                User.isParent(MainActivity.this) &&
                LocalStorage.childIds(MainActivity.this) == null) {
            finish();
        }
    }
    
    private void setCircleFragment() {
        if(currentItem_ != R.id.activity_main_circle) {

            // isFirstLogin is true only for the fragment's first display in this activity instance
            // and false on later returns to the tab.
            if(momentsFragment_ == null) {
                momentsFragment_ = new MomentsFragment();
                momentsFragment_.isFirstLogin = true;
            } else {
                momentsFragment_.isFirstLogin = false;
            }
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.activity_main_container, momentsFragment_);
            transaction.commit();

            currentItem_ = R.id.activity_main_circle;
        }


    }

    private void setChatFragment() {
        if(currentItem_ != R.id.activity_main_chat) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.activity_main_container, new RecentChatFragment());
            transaction.commit();

            currentItem_ = R.id.activity_main_chat;
        }
    }

    private void setRoutineFragment() {
        if(currentItem_ != R.id.activity_main_routine) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.activity_main_container, routineFragment_);
            transaction.commit();

            currentItem_ = R.id.activity_main_routine;
        }
    }
    
    private void setMyPlaceFragment() {
        if(currentItem_ != R.id.activity_main_my_place) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.activity_main_container, new MyPlaceFragment());
            transaction.commit();

            currentItem_ = R.id.activity_main_my_place;
        }
    }
    
    /**
     * Channels depend on role: every role gets moments. Headmasters and doctors get chats, school
     * news, internal school news and menus. Teachers also get homework and class news. Parents get
     * the teacher set except internal school news.
     */
    private void subscribe() {
    	MessageChannel messageChannel = new MessageChannel(this);
    	
    	if(User.isHeadmaster(this) || User.isDoctor(this)) {
    		messageChannel.subscribeChats();
    		messageChannel.subscribeSchoolNews();
            messageChannel.subscribeSchoolNewsInternal();
    		messageChannel.subscribeMenus();
    	} else if(User.isTeacher(this)) {
    		messageChannel.subscribeChats();
    		messageChannel.subscribeHomework();
    		messageChannel.subscribeClassNews();
    		messageChannel.subscribeSchoolNews();
            messageChannel.subscribeSchoolNewsInternal();
    		messageChannel.subscribeMenus();
    	} else if(User.isParent(this)) {
    		messageChannel.subscribeChats();
    		messageChannel.subscribeHomework();
    		messageChannel.subscribeClassNews();
    		messageChannel.subscribeSchoolNews();
    		messageChannel.subscribeMenus();
    	}
    	messageChannel.subscribeMoments();
    }
    
    /**
     * Restores icons from stored counts so that badges received before this launch still show. The
     * routine checks are chained, so the first matching role wins.
     */
    private void setUpBadge() {
    	Badge badge = new Badge(this);
    	
    	if(!badge.isEmpty("com.vellario.dreamtree.app.CHATS")) {
    		setChatBadgeVisibility(true);
    	}
    	
    	if(!badge.isEmpty("com.vellario.dreamtree.app.MOMENTS")) {
    		setMomentBadgeVisibility(true);
    	}
    	
    	if((User.isHeadmaster(this) || User.isDoctor(this)) && !badge.isHeadmasterRoutineEmpty()) {
    		setHeadmasterRoutineBadgeVisibility(true);
    	} else if(User.isTeacher(this) && !badge.isTeacherRoutineEmpty()) {
    		setTeacherRoutineBadgeVisibility(true);
    	} else if(User.isParent(this) && !badge.isParentRoutineEmpty()) {
    		setParentRoutineBadgeVisibility(true);
    	}
    }
    
    /**
     * Stores each contact's name and avatar by user id. A JSONException on any entry logs it and
     * returns false; contacts written before it stay stored.
     */
    private boolean cacheContacts(JSONArray contacts) {
    	final int length = contacts.length();
		try {
			for(int i = 0; i < length; i++) {
				JSONObject user = contacts.getJSONObject(i);
				int userId = user.optInt("user_id");
				String avatar = user.optString("avatar");
				String name = user.optString("name");

				LocalStorage.setName(this, userId, name);
				LocalStorage.setAvatar(this, userId, avatar);
			}
		} catch(JSONException e) {
			Utils.error(e);
			return false;
		}
		return true;
    }
}
