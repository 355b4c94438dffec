/*
 * Shows the routine screen for headmasters, teachers and doctors: buttons for school news,
 * internal news and menus, plus an attendance-stats button in the non-doctor layout. Each button
 * opens its list activity, clears its badge key and may hide the routine badge on the main
 * activity's tab. A broadcast receiver switches a button to its badged icon when a "<key>.badge"
 * action arrives. onResume restores badged icons from the Badge store. The receiver is registered
 * in onCreateView and must be unregistered in onDestroyView.
 */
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
import com.vellario.dreamtree.app.User;
import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.activity.MainActivity;
import com.vellario.dreamtree.app.activity.manage.AttendanceStatsActivity;
import com.vellario.dreamtree.app.activity.manage.MenuListActivity;
import com.vellario.dreamtree.app.activity.manage.NewsListActivity;
import com.vellario.dreamtree.app.view.Badge;

public class HeadmasterRoutineFragment extends Fragment {
    /**
     * The buttons are kept as fields because the click listeners, onResume and badgeReceiver_ all
     * swap their icons after the view is built.
     */
    Button menu;
    Button school_news;
    Button internal_news;
    Button attendance_stats;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        // The doctor layout skips the attendance-stats setup, so attendance_stats stays null for
        // doctors.
        if(User.isDoctor(getActivity())){
            view = inflater.inflate(R.layout.fragment_doctor_routine, container, false);
        }else{
            view = inflater.inflate(R.layout.fragment_headmaster_routine, container, false);
            attendance_stats = (Button) view.findViewById(R.id.fragment_school_routine_attendance_stats);
            attendance_stats.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), AttendanceStatsActivity.class));
                }
            });
        }
        if(User.isHeadmaster(getActivity())) {
            getActivity().setTitle(R.string.title_headmaster_routine);
        }else{
            getActivity().setTitle(R.string.education);
        }

        Utils.setCustomView(getActivity());

        // One Badge instance is created per view and captured by all three click listeners below.
        final Badge badge = new Badge(getActivity());
        school_news = (Button)view.findViewById(R.id.fragment_school_routine_school_news);
        internal_news = (Button)view.findViewById(R.id.fragment_school_routine_internal_news);
        menu = (Button)view.findViewById(R.id.fragment_school_routine_menu);

        school_news.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(getActivity(), NewsListActivity.class);
                it.putExtra("extra_news_type", Contract.News.TYPE_SCHOOL);
                startActivity(it);

                // The order matters: first clear the stored badge, then reset to the plain icon,
                // then check whether all three keys are now empty before hiding the tab badge.
                badge.clear("com.vellario.dreamtree.app.SCHOOL_NEWS");
                Utils.setBadgeIcon(school_news, R.drawable.ic_school_news);
                tryToHideRoutineBadge();
            }
        });


        internal_news.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(getActivity(), NewsListActivity.class);
                it.putExtra("extra_news_type", Contract.News.TYPE_INTERNAL);
                startActivity(it);

                badge.clear("com.vellario.dreamtree.app.SCHOOL_NEWS_INTERNAL");
                Utils.setBadgeIcon(internal_news, R.drawable.ic_school_news_internal);
                tryToHideRoutineBadge();
            }
        });


        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(getActivity(), MenuListActivity.class);
                startActivity(it);

                badge.clear("com.vellario.dreamtree.app.MENUS");
                Utils.setBadgeIcon(menu, R.drawable.ic_menu);
                tryToHideRoutineBadge();
            }
        });

        //set badge
        IntentFilter filter = new IntentFilter();
        // Each key gets a ".badge" suffix to form a broadcast action, for example
        // "com.vellario.dreamtree.app.MENUS.badge"; the receiver strips the suffix again.
        String[] keys = {"com.vellario.dreamtree.app.MENUS", "com.vellario.dreamtree.app.SCHOOL_NEWS",
                "com.vellario.dreamtree.app.SCHOOL_NEWS_INTERNAL"};
        for(int i = 0; i < keys.length; i++){
            filter.addAction(keys[i] + ".badge");
        }
        // Registered on the activity, with the same object unregistered in onDestroyView; the
        // pairing keeps the receiver tied to this view's lifetime.
        getActivity().registerReceiver(badgeReceiver_, filter);

        return view;
    }

    @Override
    public void onDestroyView() {
        getActivity().unregisterReceiver(badgeReceiver_);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getString(R.string.routine));

        // Broadcasts are missed while no receiver is registered, so the stored Badge state is
        // re-read here; this only turns badges on and never resets them to plain icons.
        Badge badge = new Badge(getActivity());
        if(!badge.isEmpty("com.vellario.dreamtree.app.MENUS")) Utils.setBadgeIcon(menu, R.drawable.menu_with_badge);
        if(!badge.isEmpty("com.vellario.dreamtree.app.SCHOOL_NEWS")) Utils.setBadgeIcon(school_news, R.drawable.school_news_with_badge);
        if(!badge.isEmpty("com.vellario.dreamtree.app.SCHOOL_NEWS_INTERNAL")) Utils.setBadgeIcon(internal_news, R.drawable.school_news_internal_with_badge);
    }

    @Override
    public void onPause() {
        MobclickAgent.onPageEnd(getString(R.string.routine));
        super.onPause();
    }

    /**
     * Hides the tab badge only once all three keys are empty, picking the headmaster or teacher
     * tab by role; the host activity must be a MainActivity for the cast.
     */
    private void tryToHideRoutineBadge(){
        if (isBadgeEmpty()) {
            if(User.isHeadmaster(getActivity())){
                ((MainActivity)getActivity()).hideHeadmasterRoutineBadge();
            }else{
                ((MainActivity)getActivity()).hideTeacherRoutineBadge();
            }
        }
    }

    private boolean isBadgeEmpty(){
        Badge b = new Badge(getActivity());
        // Returns true only when every one of the three keys has no pending badge.
        return b.isEmpty("com.vellario.dreamtree.app.MENUS") &&
                b.isEmpty("com.vellario.dreamtree.app.SCHOOL_NEWS_INTERNAL") &&
                b.isEmpty("com.vellario.dreamtree.app.SCHOOL_NEWS");
    }

    BroadcastReceiver badgeReceiver_ = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String key = intent.getAction();
            if (key != null && Badge.isBadgeAction(key)) {
                // strip the ".badge" suffix to get the plain key
                key = key.substring(0, key.length() - ".badge".length());
                // The menus check stands alone while the two news checks are chained, but each key
                // matches at most one branch because the keys differ.
                if(key.equals("com.vellario.dreamtree.app.MENUS")){
                    Utils.setBadgeIcon(menu, R.drawable.menu_with_badge);
                }
                 if(key.equals("com.vellario.dreamtree.app.SCHOOL_NEWS")){
                    Utils.setBadgeIcon(school_news, R.drawable.school_news_with_badge);
                } else if(key.equals("com.vellario.dreamtree.app.SCHOOL_NEWS_INTERNAL")){
                    Utils.setBadgeIcon(internal_news, R.drawable.school_news_internal_with_badge);
                }
            }
        }
    };
}
