/*
 * Shows one read-only row per class with attendance counts taken from ClassOffStat items. Each row
 * shows the class name and five counts: total, absent, present, business and illness. Each count
 * is followed by the 人 counter. Views are inflated once and reused through a ViewHolder kept in
 * the view tag. Rows are disabled so the list does not react to taps.
 */
package com.vellario.dreamtree.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.model.ClassOffStat;

import java.util.ArrayList;
import java.util.List;

public class AttendanceStatsAdapter extends ArrayAdapter<ClassOffStat> {
    List<ClassOffStat> offs_ = new ArrayList<>();
    Context context_;
    int layout_;

    /**
     * The given list backs the adapter, and getItem reads from it through ArrayAdapter.
     */
    public AttendanceStatsAdapter(Context context, int resource, List<ClassOffStat> objects) {
        super(context, resource, objects);
        context_ = context;
        layout_ = resource;
        offs_ = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        if (convertView == null) {
            // Inflated with the parent for layout params but not attached, because the list
            // attaches rows itself.
            view = LayoutInflater.from(context_).inflate(layout_, parent, false);

            ViewHolder holder = new ViewHolder();
            holder.className = (TextView)view.findViewById(R.id.attendance_stats_label_class_name);
            holder.totalCount = (TextView)view.findViewById(R.id.attendance_stats_class_student_count);
            holder.absentCount = (TextView)view.findViewById(R.id.attendance_stats_absent);
            holder.presentCount = (TextView)view.findViewById(R.id.attendance_stats_present);
            holder.businessCount = (TextView)view.findViewById(R.id.attendance_stats_business);
            holder.illnessCount = (TextView)view.findViewById(R.id.attendance_stats_illness);

            // The holder is stored in the tag so a recycled view can be rebound without looking up
            // its six text views again.
            view.setTag(holder);
        } else {
            view = convertView;
        }

        ViewHolder holder = (ViewHolder)view.getTag();
        ClassOffStat off = getItem(position);

        holder.className.setText(off.getClassName());
        // Each integer is joined to the suffix; for example, a total of 32 shows as "32人".
        holder.totalCount.setText(off.getTotalCount() + "人");
        holder.absentCount.setText(off.getAbsentCount() + "人");
        holder.presentCount.setText(off.getPresentCount() + "人");
        holder.businessCount.setText(off.getBusinessCount() + "人");
        holder.illnessCount.setText(off.getIllnessCount() + "人");

        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row reports disabled, so items are neither clickable nor highlighted on press.
        return false;
    }

    static class ViewHolder {
        TextView className;
        TextView totalCount;
        TextView absentCount;
        TextView presentCount;
        TextView businessCount;
        TextView illnessCount;
    }
}
