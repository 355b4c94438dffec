/*
 * Binds each attendance-record row: the superclass fills the mapped columns, then getView formats
 * the time and builds a message for the parent from the same cursor. A row with a card number is a
 * pickup record and shows the picker's photo; a row without one is a teacher's state entry whose
 * text depends on the state column. The child's name inside the message is coloured with a span.
 * swapCursor keeps cursor_ in step with the superclass's cursor, and isEnabled returning false
 * makes no row clickable.
 */
package com.vellario.dreamtree.app.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.Utils;

import java.util.GregorianCalendar;

public class ChildAttendanceCursorAdapter extends SimpleCursorAdapter {

    static GregorianCalendar calendar = new GregorianCalendar();

    Context context_;
    Cursor cursor_;
    Resources res_;

    public ChildAttendanceCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);

        context_ = context;
        cursor_ = c;
        res_ = context_.getResources();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View _view = super.getView(position, convertView, parent);
        if (_view == null || cursor_ == null || !cursor_.moveToPosition(position)) {
            return _view;
        }

        int _timestamp = cursor_.getInt(cursor_.getColumnIndex("time"));
        TextView _time = (TextView) _view.findViewById(R.id.child_attendance_item_time);
        _time.setText(Utils.getDisplayAll(context_, _timestamp));

        TextView _toParent = (TextView) _view.findViewById(R.id.child_attendance_item_to_parent);

        String _card_no = cursor_.getString(cursor_.getColumnIndex("card_no"));
        String _studentName = cursor_.getString(cursor_.getColumnIndex("student_name"));

        String _text = "";

        // A non-empty card_no marks a pickup record; the camera drawable stays in place when the
        // derived image path is empty.
        if (!TextUtils.isEmpty(_card_no)) {
            ImageView _avatar = (ImageView) _view.findViewById(R.id.child_attendance_item_picker_avatar);
            _avatar.setVisibility(View.VISIBLE);
            // Set before the Picasso load so a recycled row never shows the prior record's photo
            // while the new one loads.
            _avatar.setImageResource(R.drawable.camera);

            String url = cursor_.getString(cursor_.getColumnIndex("image"));
            url = Utils.getImagePath(url);
            if (!TextUtils.isEmpty(url)) {
                Picasso.with(context_).load(url).placeholder(R.drawable.placeholder).resize(60, 60).centerInside().into(_avatar);
            }

            _text = "此接送人对您的宝贝" + _studentName + "进行了打卡接送操作。";

        } else {
            // A state entry has no picker photo, whatever the recycled row showed.
            _view.findViewById(R.id.child_attendance_item_picker_avatar).setVisibility(View.GONE);
            // Only business, illness, absent and present produce text; any other state leaves
            // _text empty.
            String _state = cursor_.getString(cursor_.getColumnIndex("state"));

            if(_state.equals("business"))
                _text = "老师记录：您的宝贝" + _studentName + "请了事假。";
            else if (_state.equals("illness"))
                _text = "老师记录：您的宝贝" + _studentName + "请了病假。";
            else if (_state.equals("absent"))
                _text = "老师记录：您的宝贝" + _studentName + "的考勤状态已改为缺勤。";
            else if (_state.equals("present"))
                _text = "老师记录：您的宝贝" + _studentName + "已安全入园。";
        }


        SpannableStringBuilder _spanText = new SpannableStringBuilder(_text);
        // Both message prefixes are nine characters long, so for a matched state and a
        // two-character name the span covers indices 9 to 11.
        int nameIndex = _text.indexOf(_studentName);
        // an unknown state leaves the text without the name
        if (nameIndex >= 0) {
            _spanText.setSpan(new ForegroundColorSpan(res_.getColor(R.color.absences_username)), nameIndex, nameIndex + _studentName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        _toParent.setText(_spanText);

        return _view;
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        cursor_ = cursor;
        return super.swapCursor(cursor);
    }

    /**
     * Returning false for every position keeps the rows from being selected or clicked.
     */
    @Override
    public boolean isEnabled(int i) {
        return false;
    }
}
