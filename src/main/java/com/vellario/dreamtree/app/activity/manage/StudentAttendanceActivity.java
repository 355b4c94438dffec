/*
 * Shows attendance records for a class chosen from a spinner and lets the user approve pending
 * absence requests or change a record's attendance type. Bound classes come from
 * BoundClassProvider through a CursorLoader into the spinner. Picking a class fetches its records
 * with User.getStudentAttendance; setUp parses them into offs_ and copies them into classOffs_,
 * the list the attendance adapter displays. Tapping a pending record opens a confirm dialog that
 * calls User.reviewAbsence. Tapping any other record stores it in selectedOff_ and opens a
 * type-picker dialog, whose choice in offType_ drives updateOffType. On success, both update paths
 * edit the displayed Off in place and refresh the adapter instead of reloading.
 */
package com.vellario.dreamtree.app.activity.manage;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.User;
import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.activity.StatisticsActivity;
import com.vellario.dreamtree.app.adapter.OffTypeAdapter;
import com.vellario.dreamtree.app.adapter.StudentAttendanceAdapter;
import com.vellario.dreamtree.app.model.Off;
import com.vellario.dreamtree.app.model.OffType;
import com.vellario.dreamtree.app.provider.BoundClassProvider;
import com.vellario.dreamtree.app.request.RequestCompletedListener;
import com.vellario.dreamtree.app.view.DialogListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudentAttendanceActivity extends StatisticsActivity implements LoaderManager.LoaderCallbacks<Cursor>{

    ListView listView;
    ImageButton back;

    TextView weekday;
    TextView time;

    StudentAttendanceAdapter attendanceAdapter_;

    /**
     * offs_ holds every record parsed from the last response. classOffs_ is the list object the
     * adapter was built on, so it is cleared and refilled in place; assigning a new list would
     * leave the adapter showing the old one.
     */
    List<Off> offs_ = new ArrayList<>();
    List<Off> classOffs_ = new ArrayList<>();

    SimpleCursorAdapter classAdapter_;
    Spinner classes;

    /**
     * class_id of the spinner row selected last, which getAttendance sends and setUp passes on.
     */
    int selectedClassId_;

    OffTypeAdapter offTypeAdapter_;
    DialogListView dialogListView_;
    /**
     * Set when a non-pending row is tapped and read later by updateOffType, so it must be assigned
     * before the type dialog is shown.
     */
    Off selectedOff_;

    /**
     * Off type constant picked in the type dialog, compared against selectedOff_'s type before any
     * request is sent.
     */
    int offType_;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_attendance);

        listView = (ListView)findViewById(R.id.activity_student_attendance_list_view);

        back = (ImageButton)findViewById(R.id.activity_student_attendance_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        weekday = (TextView)findViewById(R.id.activity_student_attendance_weekday);
        time = (TextView)findViewById(R.id.activity_student_attendance_time);

        // Utils.getWeekDay is used directly as an index into the week_day array, so its range must
        // match that array's length.
        weekday.setText(getResources().getStringArray(R.array.week_day)[Utils.getWeekDay()]);
        // Dividing by 1000 gives seconds, the same unit as the start_time values later passed to
        // getDisplayDate.
        time.setText(Utils.getDisplayDate(StudentAttendanceActivity.this,System.currentTimeMillis()/1000));

        attendanceAdapter_ = new StudentAttendanceAdapter(this,R.layout.student_attendance_item,classOffs_);
        listView.setAdapter(attendanceAdapter_);

        //吧typeAdapter_ 填充进入 dialog
        ArrayList<OffType> offTypes = new ArrayList<>();
        // The order of these adds is the row order in the type dialog, and the click listener maps
        // a position back through offTypeAdapter_.getItem.
        offTypes.add(new OffType(Off.PRESENT));
        offTypes.add(new OffType(Off.BUSINESS));
        offTypes.add(new OffType(Off.ILLNESS));
        offTypes.add(new OffType(Off.ABSENT));

        offTypeAdapter_ = new OffTypeAdapter(this,R.layout.off_types_item,offTypes);
        dialogListView_ = new DialogListView(this,R.layout.dialog_list);
        dialogListView_.getListView().setAdapter(offTypeAdapter_);
        //item click event
        dialogListView_.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                offType_ = offTypeAdapter_.getItem(position).getType();

                // The picker is dismissed before updateOffType, which may show its own progress
                // dialog.
                dialogListView_.getDialog().dismiss();

                updateOffType();

            }
        });

        //listView item click event
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Off off = attendanceAdapter_.getItem(position);

                // Pending rows go to the approval prompt, and every other state goes to the type
                // picker.
                if(off.getState() == Off.STATE_PENDING){
                    prompt(off);
                }else{
                    selectedOff_ = off;
                    dialogListView_.getDialog().show();
                }

            }
        });

        classes = (Spinner)findViewById(R.id.activity_student_attendance_classes);
        // The cursor is null until the loader delivers rows; class_name is bound to the
        // spinner_item text view.
        classAdapter_ = new SimpleCursorAdapter(this,R.layout.spinner_item_2,null,new String[]{"class_name"},new int[]{R.id.spinner_item},0);
        classes.setAdapter(classAdapter_);

        classes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                Cursor c = classAdapter_.getCursor();
                // Guards against a selection that arrives while no cursor is attached, such as
                // after onLoaderReset.
                if(c == null) return;
                if(c.moveToPosition(position)){
                    // Relies on class_id being in the loader's projection; getColumnIndex would
                    // return -1 otherwise.
                    selectedClassId_ = c.getInt(c.getColumnIndex("class_id"));
                    if(Utils.isNetworkConnected(StudentAttendanceActivity.this)){
                        getAttendance();
                    }else{
                        Utils.showToast(StudentAttendanceActivity.this,R.string.no_network);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Starts the loader or reconnects to an existing one. Rows reach the spinner in
        // onLoadFinished, and fetching attendance waits for a spinner selection.
        getLoaderManager().initLoader(LOADER_ID,null,this);
    }

    private final static int LOADER_ID = 201;

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        CursorLoader loader =  null;
        // Only LOADER_ID is ever requested here; any other id returns null.
        if(id == LOADER_ID){
            String[] projection = new String[]{
                    "_id",
                    "class_id",
                    "class_name",
                    "role",
                    "school_name"
            };
            // No selection, so every bound class is listed; SimpleCursorAdapter needs the _id
            // column.
            loader = new CursorLoader(this, BoundClassProvider.CONTENT_URI,projection,null,null,null);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        if(loader.getId() == LOADER_ID){
            // The loader owns the cursor, so the old one is swapped out rather than closed here.
            classAdapter_.swapCursor(data);
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        if(loader.getId() == LOADER_ID){
            // Drops the adapter's reference before the loader closes the cursor.
            classAdapter_.swapCursor(null);
        }

    }

    private void getAttendance(){

        // Both callbacks dismiss this dialog, so it never outlives the request.
        final ProgressDialog dialog = Utils.createProgressDialog(this);
        dialog.show();

        User.getStudentAttendance(this, selectedClassId_, new RequestCompletedListener() {
            @Override
            public void onSucceed(JSONObject result) {
                dialog.dismiss();
                setUp(result);
            }

            @Override
            public void onFail(JSONObject result) {
                dialog.dismiss();
                // The server's message is shown if present; otherwise a fixed failure string is
                // used.
                String message = result.optString("message",getString(R.string.failed_to_get_student_attendance));
                Utils.showToast(StudentAttendanceActivity.this,message);
            }
        });
    }

    private void setUp(JSONObject result){

        JSONArray array = result.optJSONArray("data");

        try{

            //放入所有的考勤到offs_中
            offs_.clear();
            int length = array.length();
            for(int i = 0; i < length; i++){
                JSONObject json = array.getJSONObject(i);
                Off off = new Off();

                // The opt getters return 0 or an empty string for missing keys, so absent fields
                // become zero ids and times instead of exceptions.
                off.setId(json.optInt("id"));
                off.setStartTime(json.optInt("start_time"));
                off.setEndTime(json.optInt("end_time"));
                off.setName(json.optString("student_name"));
                // Numeric absence state, compared with Off.STATE_PENDING when a row is tapped.
                off.setState(json.optInt("absence_state"));
                // The raw absence_type string is kept because approval later derives the type from
                // it.
                off.setAbsenceType(json.optString("absence_type"));

                // Maps the state string to a type constant, for example "illness" to Off.ILLNESS.
                // An unrecognised or missing value leaves the Off's default type unchanged.
                String state = json.optString("state");
                if("business".equals(state)){
                    off.setType(Off.BUSINESS);
                }else if("illness".equals(state)){
                    off.setType(Off.ILLNESS);
                }else if("absent".equals(state)){
                    off.setType(Off.ABSENT);
                }else if("present".equals(state)){
                    off.setType(Off.PRESENT);
                }

                off.setStudentId(json.optInt("student_id"));
                off.setAbsenceId(json.optInt("absence_id"));
                offs_.add(off);
            }

            setUpClassOffs(selectedClassId_);

        }catch (JSONException e){
            Utils.error(e);
        }
    }

    private void setUpClassOffs(int classId){

        // Refilled in place so the adapter's backing list stays the same object.
        classOffs_.clear();
        int length = offs_.size();
        for(int i = 0; i < length; i++){
            classOffs_.add(offs_.get(i));
        }

        // Notified once, after the whole list has been rebuilt.
        attendanceAdapter_.notifyDataSetChanged();
    }

    private void prompt(Off off){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        // Created up front and held in a final variable so both button listeners can dismiss it;
        // its view is attached just before show.
        final AlertDialog dialog = builder.create();
        View view = getLayoutInflater().inflate(R.layout.confirm_dialog,null,false);
        Button ok = (Button)view.findViewById(R.id.confirm_dialog_ok);
        ok.setText(R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The request object carries only the absence id, the approved state, the current
                // type and the id, so the tapped record stays unchanged until the server succeeds.
                Off o = new Off();
                o.setAbsenceId(off.getAbsenceId());
                o.setState(Off.STATE_APPROVED);
                o.setType(off.getType());
                o.setId(off.getId());

                User.reviewAbsence(StudentAttendanceActivity.this, o, new RequestCompletedListener() {
                    @Override
                    public void onSucceed(JSONObject result) {
                        // On success the displayed record becomes approved and takes its type from
                        // absence_type; for example, "business" gives Off.BUSINESS, replacing the
                        // type parsed from state.
                        off.setState(Off.STATE_APPROVED);

                        String state = off.getAbsenceType();
                        if("business".equals(state)){
                            off.setType(Off.BUSINESS);
                        }else if("illness".equals(state)){
                            off.setType(Off.ILLNESS);
                        }else if("absent".equals(state)){
                            off.setType(Off.ABSENT);
                        }else if("present".equals(state)){
                            off.setType(Off.PRESENT);
                        }

                        attendanceAdapter_.notifyDataSetChanged();
                    }

                    @Override
                    public void onFail(JSONObject result) {
                        // After a failure the whole list is fetched again, so the display matches
                        // the server.
                        Utils.showToast(StudentAttendanceActivity.this,result.optString("message",getString(R.string.no_network)));
                        //重新获取考勤
                        getAttendance();

                    }
                });

            }
        });

        TextView message = (TextView)view.findViewById(R.id.confirm_dialog_message);
        // The text joins the student name, the start date, the displayed absence type and the
        // number of days.
        String text = off.getName() + "小宝贝\n" + Utils.getDisplayDate(this,off.getStartTime()) + "起请" + off.getDisplayAbsenceType(this) + off.getDays() + "天";
        message.setText(text);
        Button cancel = (Button)view.findViewById(R.id.confirm_dialog_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setView(view);
        dialog.show();
    }

    private void updateOffType(){
        final Off off = new Off();
        off.setAbsenceId(selectedOff_.getAbsenceId());
        off.setState(Off.STATE_APPROVED);
        off.setType(offType_);
        off.setStudentId(selectedOff_.getStudentId());
        off.setAttendanceId(selectedOff_.getAbsenceId());
        off.setId(selectedOff_.getId());


        // Returns without a request when the type is unchanged; for example, picking ILLNESS for a
        // record already ILLNESS shows no progress dialog.
        if(selectedOff_.getType() == offType_) return;

        final ProgressDialog dialog = Utils.createProgressDialog(this);
        dialog.show();
        User.updateAbsence(this, off, new RequestCompletedListener() {
            @Override
            public void onSucceed(JSONObject result) {
                dialog.dismiss();
                // Receives the request object, whose type is offType_.
                updateAttendanceListView(off);
            }

            @Override
            public void onFail(JSONObject result) {
                dialog.dismiss();
                Utils.showToast(StudentAttendanceActivity.this,result.optString("message",getString(R.string.operation_failed)));
            }
        });

    }

    private void updateAttendanceListView(Off off){

        // selectedOff_ is the same object stored in classOffs_, so changing it and notifying
        // redraws that row without a reload.
        selectedOff_.setState(Off.STATE_APPROVED);
        selectedOff_.setType(off.getType());
        attendanceAdapter_.notifyDataSetChanged();
    }

}
