/*
 * Lists leave and attendance types, one per row, showing each type's display name with an icon
 * chosen by its type code. getView inflates the given layout once per row, caches the text view in
 * a holder and sets text and icon on every bind.
 */
package com.vellario.dreamtree.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.model.Off;
import com.vellario.dreamtree.app.model.OffType;

import java.util.ArrayList;
import java.util.List;

public class OffTypeAdapter extends ArrayAdapter<OffType>{

    Context context_;
    int layout_;
    /**
     * Holds the caller's list; getItem reads the same list through ArrayAdapter.
     */
    List<OffType> offs_ = new ArrayList<>();

    public OffTypeAdapter(Context context, int resource, List<OffType> objects) {
        super(context, resource, objects);
        context_ = context;
        layout_ = resource;
        offs_ = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(context_).inflate(layout_, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.type = (TextView) convertView.findViewById(R.id.off_types_name);
            convertView.setTag(viewHolder);
        }

        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        OffType type = getItem(position);

        // Fallback icon for any code other than ILLNESS, BUSINESS or ABSENT.
        int resId = R.drawable.ic_present;
        switch (type.getType()) {
            case Off.ILLNESS:
                resId = R.drawable.ic_off_type_illness;
                break;
            case Off.BUSINESS:
                resId = R.drawable.ic_off_type_business;
                break;
            case Off.ABSENT:
                resId = R.drawable.ic_absent;
                break;
            default:
                break;
        }

        viewHolder.type.setText(type.getDisplayType(context_));
        // Drawn left of the text and set on every bind, since a recycled row otherwise keeps the
        // icon of the type it last showed.
        viewHolder.type.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);

        return convertView;
    }

    static class ViewHolder {
        TextView type;
    }
}
