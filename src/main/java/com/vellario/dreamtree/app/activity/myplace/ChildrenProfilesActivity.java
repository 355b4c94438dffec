/*
 * Shows one pager page per child returned by User.getUserChildren, with a row of radio-button dots
 * that follows the current page. When online, getUserChildren clears the local child table on
 * success and passes the returned array to addUserChildren. That method stores each child and
 * appends a ChildProfilesItemFragment for it. The activity and MyViewPagerAdapter share one
 * fragmentList, so new pages appear only after the list is appended and notifyDataSetChanged is
 * called. Dots are built only when more than one child arrives, and onPageSelected checks the dot
 * whose tag equals the page position.
 */
package com.vellario.dreamtree.app.activity.myplace;

import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.vellario.dreamtree.app.LoaderIdentifier;
import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.User;
import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.fragment.ChildProfilesItemFragment;
import com.vellario.dreamtree.app.provider.ChildProvider;
import com.vellario.dreamtree.app.request.RequestCompletedListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChildrenProfilesActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>{
    private RadioGroup radioGroup_;
    private ViewPager viewPager;
    private MyViewPagerAdapter viewPagerAdapter;
    /**
     * The same list instance is handed to the adapter and is only appended to, so pages keep the
     * order in which children arrived.
     */
    private ArrayList<Fragment> fragmentList = new ArrayList<Fragment>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_children_profiles);
        Utils.setCustomViewWithBack(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChildrenProfilesActivity.this.finish();
            }
        });
        radioGroup_ = (RadioGroup) this.findViewById(R.id.activity_children_profiles_indicator);
        viewPager = (ViewPager) this.findViewById(R.id.activity_children_profiles_view_pager);
        viewPagerAdapter = new MyViewPagerAdapter(getSupportFragmentManager(), fragmentList);
        viewPager.setAdapter(viewPagerAdapter);
        viewPager.setCurrentItem(0);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                setIndicatorSelection(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Offline, only a toast is shown and the pager stays empty; nothing is read from the local
        // child table here.
        if (Utils.isNetworkConnected(this)) {
            getUserChildren();
        } else {
            Utils.showToast(this, R.string.no_network);
        }
    }

    public void getUserChildren() {
        User.getUserChildren(this, new RequestCompletedListener() {
            @Override
            public void onSucceed(JSONObject response) {
                // A null selection deletes every child row before the fresh list is inserted, so
                // children the server no longer returns do not stay stored.
                ChildrenProfilesActivity.this.getContentResolver().delete(ChildProvider.CONTENT_URI, null, null);
                addUserChildren(ChildrenProfilesActivity.this, response.optJSONArray("data"));
            }
            @Override
            public void onFail(JSONObject response) {
                // Uses the no_network text when the response carries no "message".
                Utils.showToast(ChildrenProfilesActivity.this, response.optString("message", getString(R.string.no_network)));
            }
        });
    }

    public boolean addUserChildren(Context context, JSONArray jsonArray) {

        JSONObject jsonObject;
        // The length is read once into l; an entry that is not a JSON object throws JSONException
        // and is skipped, so it gets neither a row nor a page.
        for (int i = 0, l = jsonArray.length(); i < l; ++i) {
            try {
                jsonObject = jsonArray.getJSONObject(i);

                ContentValues values = new ContentValues();

                values.put("avatar", jsonObject.optString("avatar"));
                values.put("name", jsonObject.optString("name"));
                // optInt gives 0 for a missing child_id, and that same 0 is passed to the page's
                // fragment.
                values.put("child_id", jsonObject.optInt("child_id"));
                values.put("birthday", jsonObject.optString("birthday"));
                values.put("class_id", jsonObject.optInt("class_id"));
                values.put("hobby", jsonObject.optString("hobby"));
                values.put("class_name", jsonObject.optString("class_name"));
                values.put("school_name", jsonObject.optString("school_name"));

                context.getContentResolver().insert(ChildProvider.CONTENT_URI, values);
                fragmentList.add(new ChildProfilesItemFragment(jsonObject.optInt("child_id")));

            } catch (JSONException ignored) {
            }
        }
        // Tells the pager that the shared list grew; without this call the new pages would not be
        // shown.
        viewPagerAdapter.notifyDataSetChanged();
        // A single child gets no dots, so the group keeps the visibility set in its layout.
        if(fragmentList.size()>1) {
            setUpIndicator(fragmentList.size());
        }
        // Returns true even when entries were skipped.
        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;

        // Only the CHILDREN id produces a loader; any other id returns null.
        if (id == LoaderIdentifier.CHILDREN) {
            String[] projection = {"_id", "avatar", "name", "child_id"};
            loader = new CursorLoader(this, ChildProvider.CONTENT_URI, projection,
                    null, null, null);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if(loader.getId() == LoaderIdentifier.CHILDREN){

        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    private void setUpIndicator(int count){
        radioGroup_.setClickable(false);
        radioGroup_.setVisibility(View.VISIBLE);
        // Each dot is 16 by 16 raw pixels with a 16-pixel left margin, with no dp conversion.
        RadioGroup.LayoutParams lp1 = new RadioGroup.LayoutParams(16, 16);
        lp1.setMargins(16,0,0,0);
        for (int i=0;i<count;i++){
            View view = LayoutInflater.from(this).inflate(R.layout.indicator_item, null);
            // The tag is the page index as a string, so the third dot is "2", the value
            // setIndicatorSelection looks up.
            view.setTag(Integer.toString(i));
            radioGroup_.addView(view, lp1);
            // The first dot starts checked to match page 0 set in onCreate.
            if(i == 0) ((RadioButton)view).setChecked(true);
        }
    }

    private void setIndicatorSelection(int position) {
        // When no dot has this tag, as with a single child, the result is null and nothing
        // changes.
        View view = radioGroup_.findViewWithTag(Integer.toString(position));
        if(view != null)
            ((RadioButton)view).setChecked(true);
    }

    public class MyViewPagerAdapter extends FragmentStatePagerAdapter {
        private ArrayList<Fragment> fragmentList_;
        public MyViewPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragmentList){
            super(fm);
            fragmentList_ = fragmentList;
        }


        @Override
        public Fragment getItem(int arg0) {
            // Returns the stored fragment instance at that position rather than creating a new
            // one.
            return fragmentList_.get(arg0);
        }

        @Override
        public int getCount() {
            return fragmentList_.size();
        }
    }
}
