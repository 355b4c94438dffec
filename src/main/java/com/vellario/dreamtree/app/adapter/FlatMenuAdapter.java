/*
 * Flattens a weekly menu into one list for a PinnedSectionListView: each MenuItem is either a food
 * item or a day section, and the sections are the pinned headers. getView inflates a different
 * layout per type, and getViewTypeCount with getItemViewType let the list recycle each layout only
 * into rows of the same type. isEmpty reads items_, the same list passed to the superclass, and
 * counts only food items.
 */
package com.vellario.dreamtree.app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.halfbit.pinnedsection.PinnedSectionListView;
import com.squareup.picasso.Picasso;
import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.model.MenuItem;

import java.util.ArrayList;

public class FlatMenuAdapter extends ArrayAdapter<MenuItem> implements PinnedSectionListView.PinnedSectionListAdapter {

    ArrayList<MenuItem> items_ = new ArrayList<>();

    Context context_;
    int layout_;

    public FlatMenuAdapter(Context context, int layout, ArrayList<MenuItem> items) {
        super(context, layout, items);

        context_ = context;
        layout_ = layout;
        items_ = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MenuItem _item = getItem(position);
        View _view = convertView;
        // type 0 is a food item, any other type is a pinned day section
        if (_item.type() == MenuItem.ITEM) {
            // A convertView reaching this branch was recycled for the same view type, so it
            // already has the food item layout.
            if(_view == null) {
                LayoutInflater inflater = LayoutInflater.from(context_);
                _view = inflater.inflate(R.layout.flat_menu_item, parent, false);
            }

            ImageView _image = (ImageView) _view.findViewById(R.id.flat_menu_item_image);
            // The placeholder is set before the visibility test so a recycled view never shows
            // another food's image.
            _image.setImageResource(R.drawable.placeholder);
            String _imageUri = Utils.getImagePath(_item.getFood().getImagePath());
            if(!TextUtils.isEmpty(_imageUri)) {
                _image.setVisibility(View.VISIBLE);
                Picasso.with(context_)
                       .load(_imageUri)
                       .resizeDimen(R.dimen.size_394, R.dimen.size_500)
                       .centerInside()
                       .placeholder(R.drawable.menu_placeholder)
                       .into(_image);
            } else {
                // Without an image the ImageView is removed from the layout instead of showing a
                // placeholder.
                _image.setVisibility(View.GONE);
            }

            TextView _description = (TextView) _view.findViewById(R.id.flat_menu_item_description);
            _description.setText(_item.getFood().getDescription());

            TextView _meal =  (TextView) _view.findViewById(R.id.flat_menu_item_meal);
            _meal.setText(_item.getFood().getMealString(context_));
            _meal.setCompoundDrawablesWithIntrinsicBounds(_item.getFood().getMealDrawable(), 0, 0, 0);

        } else {
            if(_view == null) {
                LayoutInflater inflater = LayoutInflater.from(context_);
                _view = inflater.inflate(R.layout.flat_menu_section, parent, false);
            }

            TextView _weekDay = (TextView) _view.findViewById(R.id.flat_menu_section_weekday);
            // getWeekDay indexes the week_day string array directly, so it must lie within that
            // array's bounds.
            _weekDay.setText(context_.getResources().getStringArray(R.array.week_day)[_item.getFood().getWeekDay()]);

            TextView _time = (TextView) _view.findViewById(R.id.flat_menu_section_time);
            _time.setText(Utils.getDisplayYear(context_, _item.getFood().getTime()));
        }

        return _view;
    }

    @Override
    public int getViewTypeCount() {
        // Two layouts are used, so every value from getItemViewType must be 0 or 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // A position at or past getCount gets ITEM instead of reaching getItem, which would throw
        // on an index outside the list.
        return position >= getCount() ? MenuItem.ITEM : getItem(position).type();
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        // Only day sections stick to the top while scrolling.
        return viewType == MenuItem.SECTION;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public boolean isEmpty() {
        // A list holding only sections counts as empty, so the list can show its empty view when
        // no day has any food.
        boolean _isEmpty = true;
        for(MenuItem _item: items_) {
            if(_item.type() == MenuItem.ITEM) {
                _isEmpty = false;
                break;
            }
        }

        return _isEmpty;
    }
}
