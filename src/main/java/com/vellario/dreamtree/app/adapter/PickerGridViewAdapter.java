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
import com.vellario.dreamtree.app.model.Picker;

import java.util.List;

/**
 * Grid of pickers where a picker with an empty name and avatar stands for the "add picker" tile.
 */
public class PickerGridViewAdapter extends ArrayAdapter<Picker> {

    Context context_;
    int layout_;

    public PickerGridViewAdapter(Context context, int resource, List<Picker> objects) {
        super(context, resource, objects);
        context_ = context;
        layout_ = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context_).inflate(layout_, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.picker_image_item);
            holder.name = (TextView) convertView.findViewById(R.id.picker_text_item);
            holder.relation = (TextView) convertView.findViewById(R.id.picker_relation_item);
            convertView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        Picker picker = getItem(position);

        if ("".equals(picker.getUserName()) && "".equals(picker.getUserAvatarPath())) {
            holder.image.setImageResource(R.drawable.ic_add_picker);
            holder.name.setText(R.string.add_picker);
            holder.relation.setText("");
        } else {
            holder.image.setImageResource(R.drawable.ic_avatar);
            String path = Utils.getThumbnailPath(picker.getUserAvatarPath());
            if (!TextUtils.isEmpty(path)) {
                Picasso.with(context_)
                       .load(path)
                       .resizeDimen(R.dimen.size_53, R.dimen.size_53)
                       .centerCrop()
                       .placeholder(R.drawable.ic_avatar)
                       .into(holder.image);
            }
            holder.name.setText(picker.getUserName());
            holder.relation.setText(picker.getRelation());
        }

        return convertView;
    }

    static class ViewHolder {
        ImageView image;
        TextView name;
        TextView relation;
    }
}
