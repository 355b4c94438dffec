/*
 * Tests the attendance and leave screens of the teacher, parent and headmaster. What other users
 * do on their own phones is sent straight to the backend through api, which logs in as that user
 * on every call. Each test seeds absences or attendance that way before opening a screen through
 * the MenuTest helpers. Rows are compared as the row's texts joined by "|". Several tests reopen a
 * screen with its own intent to show that a change was stored by the backend, not just drawn in
 * the list. Absences created after each reset are addressed as ids 1 and 2 in creation order.
 */
package com.vellario.dreamtree.app;

import static com.vellario.dreamtree.app.MenuTest.barItem;
import static com.vellario.dreamtree.app.MenuTest.longPressAndPick;
import static com.vellario.dreamtree.app.MenuTest.open;
import static com.vellario.dreamtree.app.MenuTest.pickDay;
import static com.vellario.dreamtree.app.MenuTest.rows;
import static com.vellario.dreamtree.app.MenuTest.setDay;
import static com.vellario.dreamtree.app.MenuTest.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.vellario.dreamtree.app.activity.manage.AbsenceListActivity;
import com.vellario.dreamtree.app.activity.manage.AskOffActivity;
import com.vellario.dreamtree.app.activity.manage.AttendanceStatsActivity;
import com.vellario.dreamtree.app.activity.manage.ChildAttendanceActivity;
import com.vellario.dreamtree.app.activity.manage.StudentAttendanceActivity;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class AttendanceTest extends AppTestCase {
    /**
     * A second parent, whose request shows up on the second row of the teacher's class list.
     */
    static final String PARENT_2 = "13800000005";

    /** What another user does on their own phone: one request to the backend, as that user. */
    static JSONObject api(String phone, String method, String path, String... params) throws Exception {
        // A null phone sends the request with an empty token. Otherwise a nested call first logs
        // that user in with PASSWORD and takes the access token from the response's data.
        String token = phone == null ? "" : api(null, "POST", "sessions", "phone_number", phone, "password", PASSWORD)
                .getJSONObject("data").getString("access_token");
        String url = backend.apiUrl() + path + "?access_token=" + token;
        MultipartEntityBuilder form = MultipartEntityBuilder.create();
        // Params alternate name and value, so an odd count throws. Each pair goes into both the
        // query string and a multipart form. For example, api(TEACHER, "PUT", "absences/2",
        // "state", "1") sends absences/2?access_token=T&state=1 with the form field state=1.
        for (int i = 0; i < params.length; i += 2) {
            url += "&" + params[i] + "=" + params[i + 1];
            form.addTextBody(params[i], params[i + 1]);
        }
        // Any method other than GET, DELETE or PUT is sent as POST.
        HttpUriRequest request = method.equals("GET") ? new HttpGet(url) : method.equals("DELETE") ? new HttpDelete(url)
                : method.equals("PUT") ? new HttpPut(url) : new HttpPost(url);
        // Only POST and PUT carry the form as a body; GET and DELETE rely on the query string
        // alone.
        if (request instanceof HttpEntityEnclosingRequestBase) {
            ((HttpEntityEnclosingRequestBase) request).setEntity(form.build());
        }
        // The response body is read as UTF-8 and must parse as a JSON object.
        return new JSONObject(EntityUtils.toString(new DefaultHttpClient().execute(request).getEntity(), "UTF-8"));
    }

    /** A parent's request for leave of one day from today, as sent from their phone. */
    static void askOff(String phone, int child, String type) throws Exception {
        // Start and end are both the start of today, making a one-day request. State 0 is the
        // unapproved state that the teacher's list shows as pending.
        String today = Integer.toString(Utils.startOfToday());
        api(phone, "POST", "absences", "student_id", Integer.toString(child), "start_time", today, "end_time", today,
                "state", "0", "type", type);
    }

    private static ListView list(Activity screen, int id) {
        return (ListView) screen.findViewById(id);
    }

    private static void submit(Activity screen) {
        // Presses the action bar's text item, which submits or moves on, then idles so the press
        // takes effect.
        barItem(screen, R.id.action_bar_simple_text_menu_item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static StudentAttendanceActivity studentAttendance() {
        // The teacher reaches class attendance from a tile on the routine tab.
        return open(TEACHER, R.id.fragment_class_attendance, StudentAttendanceActivity.class);
    }

    private static AbsenceListActivity absenceList() {
        // The parent's attendance screen uses its text action to open the absence list, and the
        // intent it starts is replayed to launch that list.
        ChildAttendanceActivity attendance = open(PARENT, R.id.fragment_baby_attendance, ChildAttendanceActivity.class);
        submit(attendance);
        return start(AbsenceListActivity.class, waitForStarted(attendance));
    }

    @Test
    public void teacherChangesStudentState() {
        StudentAttendanceActivity screen = studentAttendance();
        ListView list = list(screen, R.id.activity_student_attendance_list_view);
        waitForRows(list, 2);
        assertEquals(Arrays.asList("张小明|出勤", "刘小红|出勤"), rows(list));
        // Tapping a student opens a dialog of states; choosing position 3 marks that student
        // absent.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_simple_list_1)).performItemClick(null, 3, 0);
        waitFor(() -> rows(list).get(0).equals("张小明|缺勤"));
        ((Spinner) screen.findViewById(R.id.activity_student_attendance_classes)).setSelection(1);
        // After the spinner switches to the second class, the list reloads with its single
        // student.
        waitFor(() -> rows(list).equals(Arrays.asList("张小华|出勤")));
        // A fresh screen on the same intent reloads from the backend and starts on the first
        // class, so the absent state must have been saved.
        ListView again = list(start(StudentAttendanceActivity.class, screen.getIntent()), R.id.activity_student_attendance_list_view);
        waitFor(() -> rows(again).equals(Arrays.asList("张小明|缺勤", "刘小红|出勤")));
    }

    private static Dialog approve(ListView list, int position) {
        // The confirm dialog is captured before OK is pressed so the caller can still read its
        // message.
        list.performItemClick(list.getChildAt(position), position, 0);
        Dialog prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.confirm_dialog_ok).performClick();
        return prompt;
    }

    @Test
    public void teacherApprovesPendingAbsence() throws Exception {
        // Child 3's illness request makes the second row show the pending marker next to the
        // attendance.
        askOff(PARENT_2, 3, "illness");
        StudentAttendanceActivity screen = studentAttendance();
        ListView list = list(screen, R.id.activity_student_attendance_list_view);
        waitForRows(list, 2);
        assertEquals("刘小红|待审批|出勤", rows(list).get(1));
        Dialog prompt = approve(list, 1);
        // The prompt names the child, then gives the display date of today, the leave type and a
        // day count of 1.
        assertEquals("刘小红小宝贝\n" + Utils.getDisplayDate(Utils.startOfToday()) + "起请病假1天",
                ((TextView) prompt.findViewById(R.id.confirm_dialog_message)).getText().toString());
        // Once approved, the row shows the illness leave in place of the pending marker and the
        // attendance.
        waitFor(() -> rows(list).get(1).equals("刘小红|病假"));
        ListView again = list(start(StudentAttendanceActivity.class, screen.getIntent()), R.id.activity_student_attendance_list_view);
        waitFor(() -> rows(again).equals(Arrays.asList("张小明|出勤", "刘小红|病假")));
    }

    @Test
    public void approvingAWithdrawnAbsenceFailsAndReloads() throws Exception {
        askOff(PARENT_2, 3, "business");
        ListView list = list(studentAttendance(), R.id.activity_student_attendance_list_view);
        waitForRows(list, 2);
        // The parent withdraws absence 1, the only one created since the reset, while the
        // teacher's list still shows it.
        api(PARENT_2, "DELETE", "absences/1");
        approve(list, 1);
        // The backend refuses the approval; the screen reloads and the row returns to plain
        // attendance.
        waitForToast("请假不存在");
        waitFor(() -> rows(list).get(1).equals("刘小红|出勤"));
    }

    @Test
    public void parentSeesAttendanceAndAsksForLeave() {
        ChildAttendanceActivity attendance = open(PARENT, R.id.fragment_baby_attendance, ChildAttendanceActivity.class);
        ListView records = list(attendance, R.id.activity_child_attendance_list_view);
        waitForRows(records, 2);
        // The greedy pattern strips everything up to the last "|", keeping only the record text.
        // Sorting makes the check independent of row order.
        String[] shown = {rows(records).get(0).replaceAll(".*\\|", ""), rows(records).get(1).replaceAll(".*\\|", "")};
        Arrays.sort(shown);
        assertEquals(Arrays.asList("老师记录：您的宝贝张小华已安全入园。", "老师记录：您的宝贝张小明已安全入园。"), Arrays.asList(shown));
        submit(attendance);
        AbsenceListActivity absences = start(AbsenceListActivity.class, waitForStarted(attendance));
        ListView list = list(absences, R.id.activity_absence_list_view);
        // The empty view shows once the absence list has loaded with nothing in it.
        waitFor(() -> list.getEmptyView().isShown());
        barItem(absences, R.id.action_bar_simple_menu_item).performClick();
        Intent asking = waitForStarted(absences);
        AskOffActivity ask = start(AskOffActivity.class, asking);
        ((Spinner) ask.findViewById(R.id.activity_ask_off_child)).setSelection(1);
        // The spinner above picks the second child, the one named in the expected row. Days 1 and
        // 2 give 2 days. The row's start, Utils.startOfToday() + 86400, shows that day 1 is
        // tomorrow: the start of today in seconds plus one day.
        pickDay(ask, R.id.activity_ask_off_start_time, 1);
        pickDay(ask, R.id.activity_ask_off_end_time, 2);
        assertEquals("2天", ((TextView) ask.findViewById(R.id.activity_ask_off_days)).getText().toString());
        click(ask, R.id.activity_ask_off_type_illness);
        submit(ask);
        waitForToast("请假申请已提交");
        // The result is delivered by hand, and the rows are checked right after without waiting.
        // So the list adds the new absence from the result intent rather than through a reload.
        shadowOf(absences).receiveResult(asking, Activity.RESULT_OK, shadowOf(ask).getResultIntent());
        String row = "张小华|未确认|" + Utils.getDisplayDate(Utils.startOfToday() + 86400) + "起请病假2天";
        assertEquals(Arrays.asList(row), rows(list));
        // A reopened list shows the backend stored the same row.
        ListView again = list(start(AbsenceListActivity.class, absences.getIntent()), R.id.activity_absence_list_view);
        waitFor(() -> rows(again).equals(Arrays.asList(row)));
    }

    private static void submitRefused(AskOffActivity ask, String toast) {
        // waitForToast matches any toast since the last reset, so clearing first makes the match
        // come from this submit.
        ShadowToast.reset();
        submit(ask);
        waitForToast(toast);
    }

    @Test
    public void askOffRefusesBadDates() throws Exception {
        AbsenceListActivity absences = absenceList();
        barItem(absences, R.id.action_bar_simple_menu_item).performClick();
        AskOffActivity ask = start(AskOffActivity.class, waitForStarted(absences));
        // With only the start moved to day 2, no day count is shown and the submit is refused on
        // the end date.
        pickDay(ask, R.id.activity_ask_off_start_time, 2);
        assertEquals("", ((TextView) ask.findViewById(R.id.activity_ask_off_days)).getText().toString());
        submitRefused(ask, "结束日期不能早于开始日期");
        // Day -1 is yesterday.
        setDay(ask, R.id.activity_ask_off_start_time, -1);
        submitRefused(ask, "开始日期不能早于今天");
        setDay(ask, R.id.activity_ask_off_start_time, 0);
        // Day 8 lies outside the seven-day window.
        setDay(ask, R.id.activity_ask_off_end_time, 8);
        submitRefused(ask, "只能选择7天内的日期");
        // None of the refused forms reached the backend: the parent's list of absences is empty.
        assertEquals(0, new JSONArray(api(PARENT, "GET", "absences/my_children").optString("data")).length());
    }

    @Test
    public void parentDeletesPendingAbsenceButNotApprovedOne() throws Exception {
        // These become absences 1 and 2. The teacher then approves absence 2 (state 1), the
        // illness request for child 2.
        askOff(PARENT, 1, "business");
        askOff(PARENT, 2, "illness");
        api(TEACHER, "PUT", "absences/2", "state", "1");
        AbsenceListActivity absences = absenceList();
        ListView list = list(absences, R.id.activity_absence_list_view);
        waitForRows(list, 2);
        assertEquals("张小华|已确认|" + Utils.getDisplayDate(Utils.startOfToday()) + "起请病假1天", rows(list).get(1));
        // Deleting the approved second row is refused, while deleting the first, still pending,
        // leaves one row.
        longPressAndPick(list, 1);
        waitForToast("已确认的请假不能删除");
        longPressAndPick(list, 0);
        waitForRows(list, 1);
        assertEquals("张小华", rows(list).get(0).split("\\|")[0]);
        ListView again = list(start(AbsenceListActivity.class, absences.getIntent()), R.id.activity_absence_list_view);
        // A reopened list must show exactly the rows left after the deletion.
        waitFor(() -> rows(again).equals(rows(list)));
    }

    @Test
    public void headmasterSeesAttendanceStatsPerClassAndSchool() throws Exception {
        // Child 1 gets approved illness leave.
        askOff(PARENT, 1, "illness");
        api(TEACHER, "PUT", "absences/1", "state", "1");
        JSONArray students = api(TEACHER, "GET", "classes/1/student_attendances").getJSONArray("data");
        // The second student in class 1's attendance is marked absent.
        api(TEACHER, "PUT", "student_attendances/" + students.getJSONObject(1).getInt("id"), "state", "absent");
        AttendanceStatsActivity stats = open(HEADMASTER, R.id.fragment_school_routine_attendance_stats, AttendanceStatsActivity.class);
        ListView list = list(stats, R.id.activity_attendance_stats_list_view);
        waitForRows(list, 3);
        // Three students school-wide: one present, one absent and one on illness leave, each 1 of
        // 3 = 33.3%, with no business leave at 0.0%. Class rows give counts only; the first class
        // holds two students, the second one.
        assertEquals(Arrays.asList("全校学生|3人|出勤|1人/33.3%|缺勤|1人/33.3%|事假|0人/0.0%|病假|1人/33.3%",
                "小一班|2人|出勤|0人|缺勤|1人|事假|0人|病假|1人", "中二班|1人|出勤|1人|缺勤|0人|事假|0人|病假|0人"), rows(list));
    }
}
