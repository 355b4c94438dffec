/*
 * Shows today's attendance figures for the headmaster's school. One request to
 * User.getAttendanceStats turns the "data" array into ClassOffStat rows held in stats_, which the
 * adapter shows as the list. The same list is then totalled by SchoolOffStat into the header above
 * the rows. The weekday and date labels come from the device clock. When offline no request is
 * made and only a toast is shown.
 */
package com.vellario.dreamtree.app.activity.manage;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.User;
import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.activity.StatisticsActivity;
import com.vellario.dreamtree.app.adapter.AttendanceStatsAdapter;
import com.vellario.dreamtree.app.model.ClassOffStat;
import com.vellario.dreamtree.app.model.SchoolOffStat;
import com.vellario.dreamtree.app.request.RequestCompletedListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Today's attendance counts of the headmaster's school: school totals in the list header, one row
 * per class.
 */
public class AttendanceStatsActivity extends StatisticsActivity {

    /**
     * The adapter is built on this same list, so clearing it, refilling it and calling
     * notifyDataSetChanged updates the rows without a new adapter.
     */
    ArrayList<ClassOffStat> stats_ = new ArrayList<>();
    AttendanceStatsAdapter adapter_;
    View header_;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance_stats);
        setTitle(R.string.title_activity_attendance_stats);
        Utils.setCustomViewWithBack(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((TextView) findViewById(R.id.activity_attendance_stats_weekday)).setText(getResources().getStringArray(R.array.week_day)[Utils.getWeekDay()]);
        ((TextView) findViewById(R.id.activity_attendance_stats_time)).setText(Utils.getDisplayDate(this, System.currentTimeMillis() / 1000));

        ListView listView = (ListView) findViewById(R.id.activity_attendance_stats_list_view);
        header_ = getLayoutInflater().inflate(R.layout.attendance_stats_header, listView, false);
        // Added as a non-selectable header, so the totals scroll with the class rows but cannot be
        // tapped.
        listView.addHeaderView(header_, null, false);
        adapter_ = new AttendanceStatsAdapter(this, R.layout.attendance_stats_item, stats_);
        listView.setAdapter(adapter_);

        if (Utils.isNetworkConnected(this)) {
            getStats();
        } else {
            Utils.showToast(this, R.string.no_network);
        }
    }

    private void getStats() {
        final ProgressDialog dialog = Utils.createProgressDialog(this);
        dialog.show();
        User.getAttendanceStats(this, new RequestCompletedListener() {
            @Override
            public void onSucceed(JSONObject result) {
                dialog.dismiss();
                // Cleared first so each successful response replaces the rows instead of adding to
                // them.
                stats_.clear();
                JSONArray array = result.optJSONArray("data");
                // A response without a "data" array leaves the list empty, and the header totals
                // are computed from that empty list.
                for (int i = 0; array != null && i < array.length(); i++) {
                    JSONObject json = array.optJSONObject(i);
                    ClassOffStat stat = new ClassOffStat();
                    stat.setClassName(json.optString("class_name"));
                    // Missing count keys read as 0 and a missing class name reads as an empty
                    // string.
                    stat.setPresentCount(json.optInt("present"));
                    stat.setAbsentCount(json.optInt("absent"));
                    stat.setBusinessCount(json.optInt("business"));
                    stat.setIllnessCount(json.optInt("illness"));
                    stats_.add(stat);
                }
                adapter_.notifyDataSetChanged();

                // Built only after every class row is added, so the totals cover the whole
                // response.
                SchoolOffStat school = new SchoolOffStat(AttendanceStatsActivity.this, stats_);
                setText(R.id.attendance_stats_header_school_student_count, school.getTotal());
                setText(R.id.attendance_stats_header_present, school.getPresent());
                setText(R.id.attendance_stats_header_absent, school.getAbsent());
                setText(R.id.attendance_stats_header_business, school.getBusiness());
                setText(R.id.attendance_stats_header_illness, school.getIllness());
            }

            @Override
            public void onFail(JSONObject result) {
                dialog.dismiss();
                Utils.showToast(AttendanceStatsActivity.this, result.optString("message", getString(R.string.operation_failed)));
            }
        });
    }

    /**
     * Looks the view up in header_ rather than in the activity layout, because the header views
     * live in the inflated header.
     */
    private void setText(int id, String text) {
        ((TextView) header_.findViewById(id)).setText(text);
    }
}
