/*
 * Lists leave requests as Off objects, showing each child's name, a line with start date, leave
 * type and day count, and a confirmed or unconfirmed marker. Rows are recycled through a
 * ViewHolder stored as the view's tag. offs_ is the same list object passed to the superclass.
 */
package com.vellario.dreamtree.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.model.Off;

import java.util.ArrayList;
import java.util.List;

public class ChildrenAbsenceAdapter extends ArrayAdapter<Off> {

    Context context_;
    int layout_;
    List<Off> offs_ = new ArrayList<>();

    public ChildrenAbsenceAdapter(Context context, int resource, List<Off> objects) {
        super(context, resource, objects);

        context_ = context;
        layout_ = resource;
        offs_ = objects;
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
            holder.name = (TextView) view.findViewById(R.id.children_absence_item_name);
            holder.detail = (TextView) view.findViewById(R.id.children_absence_item_detail);
            holder.state = (TextView) view.findViewById(R.id.children_absence_item_state);

            view.setTag(holder);
        }

        holder = (ViewHolder) view.getTag();
        Off off = getItem(position);

        holder.name.setText(off.getName());

        // Joins the formatted start date, 起请, the display type, the day count and 天; for a
        // three-day request the line ends with 3天.
        String _text = Utils.getDisplayDate(context_, off.getStartTime()) + "起请" + off.getDisplayType(context_) + off.getDays() + "天";
        holder.detail.setText(_text);

        // Only STATE_PENDING counts as unconfirmed; any other state gets the confirmed label,
        // colour and icon, and both branches set all three so a recycled row keeps none from its
        // previous item.
        if (off.getState() == Off.STATE_PENDING) {
            holder.state.setText(R.string.unconfirmed);
            holder.state.setTextColor(context_.getResources().getColor(R.color.unconfirmed));
            holder.detail.setCompoundDrawablesWithIntrinsicBounds(R.drawable.unconfirmed, 0, 0, 0);
        } else {
            holder.state.setText(R.string.confirmed);
            holder.state.setTextColor(context_.getResources().getColor(R.color.confirmed));
            holder.detail.setCompoundDrawablesWithIntrinsicBounds(R.drawable.confirmed, 0, 0, 0);
        }

        return view;
    }

    static class ViewHolder {
        TextView name;
        TextView detail;
        TextView state;
    }
}
