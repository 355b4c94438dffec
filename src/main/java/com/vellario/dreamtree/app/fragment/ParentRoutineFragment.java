package com.vellario.dreamtree.app.fragment;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.umeng.analytics.MobclickAgent;
import com.vellario.dreamtree.app.Contract;
import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.activity.MainActivity;
import com.vellario.dreamtree.app.activity.manage.ChildAttendanceActivity;
import com.vellario.dreamtree.app.activity.manage.HomeworkListActivity;
import com.vellario.dreamtree.app.activity.manage.MenuListActivity;
import com.vellario.dreamtree.app.activity.manage.NewsListActivity;
import com.vellario.dreamtree.app.view.Badge;

/**
 * Parent routine tab. Four of its five buttons show a badge icon that follows the Badge store, and
 * broadcasts refresh those icons while the view exists.
 */
public class ParentRoutineFragment extends Fragment {
    Button homework;
    Button menu;
    Button attendance;
    Button class_news;
    Button school_news;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_parent_routine, container, false);

        getActivity().setTitle(R.string.baby);
        Utils.setCustomView(getActivity());

        final Badge badge = new Badge(getActivity());
        homework = (Button) v.findViewById(R.id.fragment_baby_homework);
        homework.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The key is cleared before tryToHideParentRoutineBadge runs, so opening the last
                // badged button lets that check find all four keys empty.
                badge.clear("com.vellario.dreamtree.app.HOMEWORK");
                Utils.setBadgeIcon(homework, R.drawable.ic_homework_teacher);
                tryToHideParentRoutineBadge();
                startActivity(new Intent(getActivity(), HomeworkListActivity.class));
            }
        });

        menu = (Button) v.findViewById(R.id.fragment_baby_menu);
        menu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                badge.clear("com.vellario.dreamtree.app.MENUS");
                Utils.setBadgeIcon(menu, R.drawable.ic_menu);
                tryToHideParentRoutineBadge();
                startActivity(new Intent(getActivity(), MenuListActivity.class));
            }
        });

        attendance = (Button) v.findViewById(R.id.fragment_baby_attendance);
        attendance.setOnClickListener(new View.OnClickListener() {
            // Attendance has no badge key, so opening it leaves all badge state alone.
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), ChildAttendanceActivity.class));
            }
        });

        class_news = (Button) v.findViewById(R.id.fragment_baby_class_news);
        class_news.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                badge.clear("com.vellario.dreamtree.app.CLASS_NEWS");
                Utils.setBadgeIcon(class_news, R.drawable.ic_class_news);
                tryToHideParentRoutineBadge();
                Intent intent = new Intent(getActivity(), NewsListActivity.class);
                intent.putExtra("extra_news_type", Contract.News.TYPE_CLASS);
                startActivity(intent);
            }
        });

        school_news = (Button) v.findViewById(R.id.fragment_baby_school_news);
        school_news.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                badge.clear("com.vellario.dreamtree.app.SCHOOL_NEWS");
                Utils.setBadgeIcon(school_news, R.drawable.ic_school_news);
                tryToHideParentRoutineBadge();
                Intent intent = new Intent(getActivity(), NewsListActivity.class);
                intent.putExtra("extra_news_type", Contract.News.TYPE_SCHOOL);
                startActivity(intent);
            }
        });

        // Icons are restored from stored state here because broadcasts sent while this view did
        // not exist were never received.
        if (!badge.isEmpty("com.vellario.dreamtree.app.HOMEWORK")) {
            Utils.setBadgeIcon(homework, R.drawable.homework_with_badge);
        }

        if (!badge.isEmpty("com.vellario.dreamtree.app.MENUS")) {
            Utils.setBadgeIcon(menu, R.drawable.menu_with_badge);
        }

        if (!badge.isEmpty("com.vellario.dreamtree.app.CLASS_NEWS")) {
            Utils.setBadgeIcon(class_news, R.drawable.class_news_with_badge);
        }

        if (!badge.isEmpty("com.vellario.dreamtree.app.SCHOOL_NEWS")) {
            Utils.setBadgeIcon(school_news, R.drawable.school_news_with_badge);
        }

        // Each key is registered with ".badge" appended, and the receiver strips that suffix
        // again. This list, the checks above, the receiver and isBadgeEmpty must all name the same
        // four keys.
        IntentFilter filter = new IntentFilter();
        String actions[] = {
                "com.vellario.dreamtree.app.HOMEWORK",
                "com.vellario.dreamtree.app.MENUS",
                "com.vellario.dreamtree.app.CLASS_NEWS",
                "com.vellario.dreamtree.app.SCHOOL_NEWS",
        };

        for (int i = 0; i < actions.length; ++i) {
            filter.addAction(actions[i] + ".badge");
        }

        // This registers on the activity once per view and is undone in onDestroyView, so the
        // registration lasts exactly as long as the view.
        getActivity().registerReceiver(badgeReceiver_, filter);
        return v;
    }

    @Override
    public void onDestroyView() {
        getActivity().unregisterReceiver(badgeReceiver_);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page name must match the one passed to onPageEnd in onPause so the analytics start
        // and end pair up.
        MobclickAgent.onPageStart(getString(R.string.baby_education));
    }

    @Override
    public void onPause() {
        MobclickAgent.onPageEnd(getString(R.string.baby_education));
        super.onPause();
    }

    /**
     * The receiver only turns badge icons on; clearing is left to the click handlers. An action
     * that matches none of the keys changes nothing.
     */
    BroadcastReceiver badgeReceiver_ = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A null action is skipped here before the substring below can use it.
            if (action == null) {
                return;
            }

            if (!Badge.isBadgeAction(action)) {
                return;
            }

            // strip the ".badge" suffix
            action = action.substring(0, action.length() - 6);

            // For example, "com.vellario.dreamtree.app.HOMEWORK.badge" loses its last 6 characters
            // and becomes "com.vellario.dreamtree.app.HOMEWORK", the same key used with Badge.
            if (action.equals("com.vellario.dreamtree.app.HOMEWORK")) {
                Utils.setBadgeIcon(homework, R.drawable.homework_with_badge);
            } else if (action.equals("com.vellario.dreamtree.app.MENUS")) {
                Utils.setBadgeIcon(menu, R.drawable.menu_with_badge);
            } else if (action.equals("com.vellario.dreamtree.app.CLASS_NEWS")) {
                Utils.setBadgeIcon(class_news, R.drawable.class_news_with_badge);
            } else if (action.equals("com.vellario.dreamtree.app.SCHOOL_NEWS")) {
                Utils.setBadgeIcon(school_news, R.drawable.school_news_with_badge);
            }
        }
    };

    /**
     * The tab badge is hidden only when all four keys are empty. The cast requires the host
     * activity to be a MainActivity.
     */
    private void tryToHideParentRoutineBadge() {
        if (isBadgeEmpty()) {
            ((MainActivity) getActivity()).hideParentRoutineBadge();
        }
    }

    /**
     * A fresh Badge checks the same four keys the buttons clear. A key added to the layout must be
     * added here too, or the tab badge can hide while that button still shows one.
     */
    private boolean isBadgeEmpty() {
        Badge b = new Badge(getActivity());
        return b.isEmpty("com.vellario.dreamtree.app.HOMEWORK") && b.isEmpty("com.vellario.dreamtree.app.MENUS")
                && b.isEmpty("com.vellario.dreamtree.app.CLASS_NEWS") && b.isEmpty("com.vellario.dreamtree.app.SCHOOL_NEWS");
    }
}
