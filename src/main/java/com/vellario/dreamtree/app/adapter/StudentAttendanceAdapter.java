/*
 * Binds each absence record (Off) to one list row. On first inflation a ViewHolder caches the
 * row's name, type and badge views in the row's tag, so recycled rows skip the findViewById
 * lookups. The record's type picks the icon and text colour, and its state decides whether the
 * badge shows. Every view is set on each call, so a recycled row never keeps the previous item's
 * values.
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

import java.util.List;

/**
 * One row per student: name, attendance type with its icon and colour, and a pending badge for
 * absences not yet approved.
 */
public class StudentAttendanceAdapter extends ArrayAdapter<Off> {

    /**
     * Kept from the constructor so getView can inflate new rows with the same layout id that was
     * passed to the superclass.
     */
    Context context_;
    int layout_;

    public StudentAttendanceAdapter(Context context, int resource, List<Off> objects) {
        super(context, resource, objects);
        context_ = context;
        layout_ = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a row the list has not recycled is inflated and given a holder. A recycled row
        // already carries its holder in its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context_).inflate(layout_, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.student_attendance_item_name);
            holder.type = (TextView) convertView.findViewById(R.id.student_attendance_item_type);
            holder.badge = convertView.findViewById(R.id.student_attendance_badge_container);
            convertView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        Off off = getItem(position);

        // Same icon mapping as OffTypeAdapter; other types show the present icon.
        int resId = R.drawable.ic_present;
        int colorId = R.color.type_present;
        switch (off.getType()) {
            case Off.BUSINESS:
                resId = R.drawable.ic_off_type_business;
                colorId = R.color.type_business;
                break;
            case Off.ILLNESS:
                resId = R.drawable.ic_off_type_illness;
                colorId = R.color.type_illness;
                break;
            case Off.ABSENT:
                resId = R.drawable.ic_absent;
                colorId = R.color.type_absent;
                break;
            default:
                break;
        }

        holder.name.setText(off.getName());
        holder.type.setText(off.getDisplayType(context_));
        // getColor resolves the colour resource to an ARGB value. With the defaults above, any
        // type not listed in the switch gets the present colour.
        holder.type.setTextColor(context_.getResources().getColor(colorId));
        // The icon goes in the left slot only. Passing 0 for the other slots clears them.
        holder.type.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
        // GONE rather than hidden, so a non-pending row leaves no gap. Setting it both ways also
        // resets a recycled row that showed the badge before.
        holder.badge.setVisibility(off.getState() == Off.STATE_PENDING ? View.VISIBLE : View.GONE);

        return convertView;
    }

    static class ViewHolder {
        TextView name;
        TextView type;
        View badge;
    }
}
