/*
 * Builds the personal settings screen: each button opens another activity, one button places a
 * phone call, and parents also get a children button. The about-us activity is started for a
 * result with request code 1. When it returns RESULT_OK, onActivityResult finishes the host
 * activity. onResume and onPause report the screen to the analytics agent as a page, keyed by the
 * screen title.
 */
package com.vellario.dreamtree.app.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.umeng.analytics.MobclickAgent;
import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.User;
import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.activity.MainActivity;
import com.vellario.dreamtree.app.activity.myplace.AboutUsActivity;
import com.vellario.dreamtree.app.activity.myplace.ChildrenProfilesActivity;
import com.vellario.dreamtree.app.activity.myplace.FeedbackActivity;
import com.vellario.dreamtree.app.activity.myplace.ModifyPasswordActivity;
import com.vellario.dreamtree.app.activity.myplace.ProfileActivity;

public class MyPlaceFragment extends Fragment {
    Button profile;
    Button modify_password;
    Button about_us;
    Button contact;  //拨打客服
    Button feedback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_my_place, container, false);
        // The title and custom action bar belong to the host activity, so they are set again each
        // time this view is created.
        getActivity().setTitle(R.string.title_activity_my_place);
        Utils.setCustomView(getActivity());
        profile = (Button) view.findViewById(R.id.activity_my_place_profile);
        modify_password = (Button) view.findViewById(R.id.activity_my_place_modify_password);
        feedback = (Button) view.findViewById(R.id.activity_my_place_feedback);
        about_us = (Button) view.findViewById(R.id.activity_my_place_about_us);
        contact = (Button) view.findViewById(R.id.activity_my_place_about_contact);
        profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), ProfileActivity.class));
            }
        });
        modify_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), ModifyPasswordActivity.class));
            }
        });
        feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), FeedbackActivity.class));
            }
        });
        about_us.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 1 is the value onActivityResult checks before finishing the host
                // activity.
                startActivityForResult(new Intent(getActivity(), AboutUsActivity.class), 1);
                // Resetting all four compound drawables keeps only the left icon and the right
                // arrow, clearing any other drawable on the button; the cast below requires the
                // host to be MainActivity.
                about_us.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_about_us, 0, R.drawable.ic_next, 0);
                ((MainActivity)getActivity()).hideMyPlaceBadge();
            }
        });
        if (User.isParent(getActivity())) {  // 家长显示孩子信息
            // Only this branch wires the click and makes the children button and its divider
            // visible, so non-parents never get the listener.
            Button children = (Button) view.findViewById(R.id.activity_my_place_children);
            View div = view.findViewById(R.id.activity_my_place_children_bottom_divider);
            children.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), ChildrenProfilesActivity.class));
                }
            });
            children.setVisibility(View.VISIBLE);
            div.setVisibility(View.VISIBLE);
        }
        // 拨打客服专线电话
        contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String num = "tel:4000000000";
                // ACTION_CALL places the call directly instead of opening the dialer with the
                // number filled in.
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse(num));
                startActivity(intent);
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent i) {
        // Any other request code, or a cancelled result, leaves the host activity running.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            getActivity().finish();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        MobclickAgent.onPageStart(getString(R.string.title_activity_my_place));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Uses the same title string as onResume so that each page start is paired with its page
        // end.
        MobclickAgent.onPageEnd(getString(R.string.title_activity_my_place));
    }
}
