/*
 * Lists Food entries with a thumbnail, description and meal name, recycling rows through a
 * ViewHolder kept as the view's tag. foods is the list passed to the superclass; hasItem scans it
 * for an exact image path match, and getItems hands it to the caller.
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

import com.squareup.picasso.Picasso;
import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.model.Food;

import java.util.ArrayList;
import java.util.List;

public class FoodAdapter extends ArrayAdapter<Food> {

    Context context_;
    int layout_;

    int width_ = 120;
    List<Food> foods = new ArrayList<>();

    public FoodAdapter(Context context, int resource, List<Food> objects) {
        super(context, resource, objects);

        context_ = context;
        layout_ = resource;
        foods = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view = convertView;

        // Only a new view gets a holder; a recycled one already has it as its tag.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context_);
            view = inflater.inflate(layout_, parent, false);

            holder = new ViewHolder();
            holder.image = (ImageView) view.findViewById(R.id.food_item_image);
            holder.description = (TextView) view.findViewById(R.id.food_item_description);
            holder.meal = (TextView) view.findViewById(R.id.food_item_meal);

            view.setTag(holder);
        }

        holder = (ViewHolder) view.getTag();
        Food food = getItem(position);

        // The thumbnail path is derived from the food's image path.
        String path = Utils.getThumbnailPath(food.getImagePath());
        // With no thumbnail path the recycled row's pending load is cancelled and the placeholder
        // shown.
        if (!TextUtils.isEmpty(path)) {
            Picasso.with(context_)
                   .load(path)
                   .resizeDimen(R.dimen.size_56, R.dimen.size_56)
                   .centerInside()
                   .placeholder(R.drawable.placeholder)
                   .into(holder.image);
        } else {
            Picasso.with(context_).cancelRequest(holder.image);
            holder.image.setImageResource(R.drawable.placeholder);
        }

        holder.description.setText(food.getDescription());

        holder.meal.setText(food.getMealString(context_));

        return view;
    }

    public void setWidth(int width) {
        width_ = width;
    }

    /**
     * Returns true at the first food whose image path equals imageName exactly; the scan is linear
     * in the list size and an empty list gives false.
     */
    public boolean hasItem(String imageName) {
        int _size = foods.size();
        for (int k = 0; k < _size; k++) {
            if (foods.get(k).getImagePath().equals(imageName)) return true;
        }

        return false;
    }

    /**
     * Returns the same list object held in foods, not a copy.
     */
    public List<Food> getItems() {
        return foods;
    }

    static class ViewHolder {
        ImageView image;
        TextView description;
        TextView meal;
    }
}
