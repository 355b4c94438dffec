/*
 * Shows a food menu grouped under pinned section headers. The server's menu list is flattened into
 * items_ as a header row before each new time and one row per food. items_ is handed to the
 * adapter when it is created, and changes to it are followed by notifyDataSetChanged. Doctors get
 * an add button that opens the add-food screen for a result, and a long-press menu to delete a
 * food; after a successful add the list is reloaded from the server. An empty view with a
 * role-specific prompt replaces the list when there is no network or no data.
 */
package com.vellario.dreamtree.app.activity.manage;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.halfbit.pinnedsection.PinnedSectionListView;
import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.User;
import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.activity.StatisticsActivity;
import com.vellario.dreamtree.app.adapter.FlatMenuAdapter;
import com.vellario.dreamtree.app.model.Food;
import com.vellario.dreamtree.app.model.MenuItem;
import com.vellario.dreamtree.app.request.RequestCompletedListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuListActivity extends StatisticsActivity {
    public static final String TAG = "FlatMenuActivity";
    public static final int ACTION_ADD_FOOD = 1;
    FlatMenuAdapter adapter_;
    RelativeLayout emptyView;
    TextView emptyPrompt;
    PinnedSectionListView listView;
    /**
     * Menu id and item of the food row last long-pressed, read by the delete handler. They are -1
     * and null until a row is chosen.
     */
    int selectedMenuId_ = -1;
    ArrayList<MenuItem> items_ = new ArrayList<MenuItem>();
    MenuItem selectedMenuItem_;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flat_menu);
        // For doctors the add-food screen is started for a result, so onActivityResult can reload
        // the list after a save.
        if(User.isDoctor(this)){
            Utils.setCustomViewWithImageAndBack(this, new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    startActivityForResult(new Intent(MenuListActivity.this,AddFoodActivity.class),ACTION_ADD_FOOD);
                }
            });
        }else{
            Utils.setCustomViewWithBack(this, new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

        listView = (PinnedSectionListView)findViewById(R.id.activity_flat_menu_list_view);
        adapter_ = new FlatMenuAdapter(this,R.layout.flat_menu_item, items_);
        listView.setAdapter(adapter_);
        emptyView = (RelativeLayout)findViewById(R.id.activity_flat_menu_empty_view);
        emptyPrompt = (TextView)findViewById(R.id.activity_flat_menu_empty_text);
        // Only doctors get a context menu. For other users the long-press listener still records
        // the selection, but no menu opens.
        if(User.isDoctor(this)) {
            registerForContextMenu(listView);
        }
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Food rows store their menu id and item, then return false so the long press goes
                // on to the context menu.
                if(adapter_.getItemViewType(position) == MenuItem.ITEM){
                    selectedMenuId_ = adapter_.getItem(position).getFood().getMenuId();
                    selectedMenuItem_ = adapter_.getItem(position);
                    return false;
                }
                // section headers consume the long click so no context menu opens for them
                return true;
            }
        });
        // When offline no request is made and the empty view is shown at once.
        if(Utils.isNetworkConnected(this)){
            getMenus();

        }else{
            setEmptyViewVisibility(true);
        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_list, menu);
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        switch(item.getItemId()){
            case R.id.action_delete_menu:
                // Deleting on the server comes first. Only on success is the row removed from
                // items_, along with its header if that header would be left with no food under
                // it.
                User.deleteMenu(this, selectedMenuId_, new RequestCompletedListener() {
                    @Override
                    public void onSucceed(JSONObject result) {
                        // Example: for [S0, F0, S1, F1] with F0 selected, startIndex is 1. The
                        // next item S1 is a section and the previous item S0 is too, so S0 is
                        // removed, then F0, leaving [S1, F1]. Selecting the last item F1 checks
                        // only its predecessor. A food with another food right before or right
                        // after it keeps its header.
                        int startIndex = items_.indexOf(selectedMenuItem_);
                        int size = items_.size();
                        if(startIndex < (size -1)){
                            MenuItem nextItem = items_.get(startIndex + 1);
                            if(nextItem.type() == MenuItem.SECTION){
                                if(startIndex > 0){
                                    MenuItem preItem = items_.get(startIndex - 1);
                                    if(preItem.type() == MenuItem.SECTION) {
                                        items_.remove(preItem);
                                    }
                                }
                            }
                        }else if(startIndex == size - 1){
                            MenuItem preItem = items_.get(startIndex - 1);
                            if(preItem.type() == MenuItem.SECTION) {
                                items_.remove(preItem);
                            }
                        }
                        items_.remove(selectedMenuItem_);
                        // When the adapter reports empty, setEmptyViewVisibility also clears
                        // items_ before the adapter is notified.
                        setEmptyViewVisibility(adapter_.isEmpty());
                        adapter_.notifyDataSetChanged();

                    }

                    @Override
                    public void onFail(JSONObject error) {
                        Utils.showToast(MenuListActivity.this, error.optString("message", getString(R.string.failed_to_delete_menu)));
                    }
                });
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a successful add-food result triggers a reload. The list is cleared and refreshed
        // first, so old rows are gone while the request runs.
        if(requestCode == ACTION_ADD_FOOD && resultCode == RESULT_OK){
            items_.clear();
            adapter_.notifyDataSetChanged();
            getMenus();
        }

    }

    /**
     * A header is added whenever the week day or the time differs from the previous entry, so only
     * consecutive entries share a header. Example: times t1, t1, t2 give [S(t1), F, F, S(t2), F].
     * Each header carries the Food of its first entry. On a JSONException parsing stops, and the
     * rows added so far stay.
     */
    private void setItems(JSONArray jsonMenuItems){
        items_.clear();
        int lastWeekDay = -1;
        int lastTime = -1;
        JSONObject menuItem ;
        int weekDay;
        int time;
        int menuId;
        int schoolId;
        int meal;
        String description;
        String imagePath;
        try {
            for(int i = 0,length = jsonMenuItems.length(); i < length; ++i){
                menuItem = jsonMenuItems.getJSONObject(i);
                description = menuItem.optString("description");
                imagePath = menuItem.optString("image");
                meal = menuItem.optInt("meal");
                menuId = menuItem.optInt("menu_id");
                time = menuItem.optInt("time");
                weekDay = Utils.getWeekDay(time);
                Food food = new Food(description,imagePath,meal);
                food.setMenuId(menuId);
                food.setTime(time);
                schoolId = menuItem.optInt("school_id");
                food.setSchoolId(schoolId);
                if(weekDay != lastWeekDay || time != lastTime){
                    lastWeekDay = weekDay;
                    lastTime = time;
                    items_.add(new MenuItem(food, MenuItem.SECTION));
                }
                items_.add(new MenuItem(food, MenuItem.ITEM));
            }
        } catch (JSONException e) {
            Utils.error(e);
        }
    }

    private void getMenus(){
        User.getMenus(this, new RequestCompletedListener() {
            @Override
            public void onSucceed(JSONObject result) {
                // The empty view is set from the raw array length before setItems runs. setItems
                // clears items_ itself before refilling it.
                JSONArray jsonMenuItems = result.optJSONArray("data");
                setEmptyViewVisibility(jsonMenuItems.length() == 0);
                setItems(jsonMenuItems);
                adapter_.notifyDataSetChanged();
            }

            @Override
            public void onFail(JSONObject error) {
                // Failures are only logged, and the list keeps whatever it showed before.
                Log.e(TAG, "Get menus  failed: " + error.toString());
            }
        });
    }
    /**
     * Passing true clears items_ without notifying the adapter and hides the list behind the empty
     * view with a doctor or non-doctor prompt. Passing false only swaps the two views' visibility.
     */
    private void setEmptyViewVisibility(boolean show){
        if(show){
            items_.clear();
            String prompt ;
            if(User.isDoctor(this)) {
                prompt = "快告诉家长，学校为宝贝们准备的营养美食吧";
            }else{
                prompt = "美食正在烹饪中，敬请期待";
            }
            emptyPrompt.setText(prompt);
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }else{
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }
}
