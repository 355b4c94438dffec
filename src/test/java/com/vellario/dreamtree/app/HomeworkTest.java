/*
 * Drives the homework screens end to end for the teacher and parent roles: the list, the add
 * screen with its class spinner and camera photo, the detail screen, and the list's context menu.
 * The three helpers run in order within a test. homework opens the list, add types the homework,
 * and takePhoto attaches a picture. The tests lean on one seeded homework, "和爸爸妈妈一起读一本绘本。", in
 * 小一班. The delete test removes it, which leaves both roles' lists empty.
 */
package com.vellario.dreamtree.app;

import static com.vellario.dreamtree.app.NewsTest.assertComplaint;
import static com.vellario.dreamtree.app.NewsTest.assertPicture;
import static com.vellario.dreamtree.app.NewsTest.clickRow;
import static com.vellario.dreamtree.app.NewsTest.contextMenu;
import static com.vellario.dreamtree.app.NewsTest.idle;
import static com.vellario.dreamtree.app.NewsTest.open;
import static com.vellario.dreamtree.app.NewsTest.photoSheet;
import static com.vellario.dreamtree.app.NewsTest.routine;
import static com.vellario.dreamtree.app.NewsTest.s;
import static com.vellario.dreamtree.app.NewsTest.shown;
import static com.vellario.dreamtree.app.NewsTest.waitFinished;
import static com.vellario.dreamtree.app.NewsTest.waitShown;
import static com.vellario.dreamtree.app.NewsTest.writePicture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.widget.Spinner;
import android.widget.TextView;

import com.vellario.dreamtree.app.activity.manage.AddHomeworkActivity;
import com.vellario.dreamtree.app.activity.manage.HomeworkDetailActivity;
import com.vellario.dreamtree.app.activity.manage.HomeworkListActivity;
import com.vellario.dreamtree.app.model.Complaint;

import org.junit.Test;

import java.io.File;

public class HomeworkTest extends AppTestCase {

    /**
     * The teacher's phone opens the class homework button. Every other phone, the headmaster's
     * included, opens the baby homework button.
     */
    static HomeworkListActivity homework(String phone) {
        return open(routine(phone), TEACHER.equals(phone) ? R.id.fragment_class_homework
                : R.id.fragment_baby_homework, HomeworkListActivity.class);
    }

    /** Opens the add screen for the class at that spinner position, with the content typed. */
    static AddHomeworkActivity add(Activity list, int classPosition, String content) {
        AddHomeworkActivity add = open(list, R.id.action_bar_simple_menu_item, AddHomeworkActivity.class);
        ((Spinner) add.findViewById(R.id.activity_add_homework_classes)).setSelection(classPosition);
        // Sits between the spinner selection and the typing, so the class is chosen before the
        // content goes in.
        idle();
        type(add, R.id.activity_add_homework_content, content);
        return add;
    }

    /** The camera: answers the photo sheet's capture, having written a picture to its file or not. */
    static File takePhoto(Activity add, boolean written) throws Exception {
        Intent camera = photoSheet(add, R.id.activity_add_homework_attach, R.string.take_photo);
        // The capture intent carries the output Uri in EXTRA_OUTPUT; its path is the file the
        // camera is expected to fill.
        File file = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // With written false the file is left untouched, which is what makes the upload in
        // failedUploadKeepsTheScreen fail.
        if (written) writePicture(file);
        // RESULT_OK with null data, since the picture travels by the output file and not in the
        // reply.
        shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);
        // The camera opens again for the next photo; the user backs out.
        shadowOf(add).receiveResult(waitForStarted(add), Activity.RESULT_CANCELED, null);
        return file;
    }

    @Test
    public void listsForTeachersAndParents() {
        HomeworkListActivity list = homework(TEACHER);
        waitShown(list, "和爸爸妈妈一起读一本绘本。");
        assertEquals(s(R.string.title_activity_homework_list), ((TextView) list.findViewById(R.id.action_bar_title)).getText());
        assertTrue(shown(list).contains("小一班"));
        assertTrue(shown(list).contains(s(R.string.add)));
        list = homework(PARENT);
        waitShown(list, "和爸爸妈妈一起读一本绘本。");
        assertFalse(shown(list).contains(s(R.string.add)));
    }

    @Test
    public void teacherAddsHomeworkWithPhotoForChosenClass() throws Exception {
        HomeworkListActivity list = homework(TEACHER);
        waitShown(list, "小一班");
        AddHomeworkActivity add = add(list, 1, " ");
        click(add, R.id.activity_add_homework_publish);
        waitForToast(s(R.string.empty_homework_content));
        type(add, R.id.activity_add_homework_content, "画一幅秋天的画。");
        // Typing again replaces the blank text before the photo is attached.
        File photo = takePhoto(add, true);
        click(add, R.id.activity_add_homework_publish);
        waitFinished(add);
        waitShown(list, "画一幅秋天的画。");
        assertTrue(shown(list).contains("中二班"));

        list = homework(PARENT);
        waitShown(list, "画一幅秋天的画。");
        clickRow(list, android.R.id.list, "画一幅秋天的画。");
        // Tapping the row starts the detail screen, which is built here from the intent the list
        // fired.
        HomeworkDetailActivity detail = start(HomeworkDetailActivity.class, waitForStarted(list));
        waitShown(detail, "画一幅秋天的画。");
        assertTrue(shown(detail).contains("中二班"));
        // The detail pager must show the very file the camera wrote.
        assertPicture((ViewPager) detail.findViewById(R.id.activity_homework_detail_pager), photo);
    }

    @Test
    public void failedUploadKeepsTheScreen() throws Exception {
        AddHomeworkActivity add = add(homework(TEACHER), 0, "剪一朵小花。");
        // No picture is written, so publishing hits the upload failure; the screen must stay open
        // with publish enabled again.
        takePhoto(add, false);
        click(add, R.id.activity_add_homework_publish);
        waitForToast(s(R.string.failed_to_upload_files));
        assertFalse(add.isFinishing());
        assertTrue(add.findViewById(R.id.activity_add_homework_publish).isEnabled());
    }

    @Test
    public void detailShowsTheHomework() {
        HomeworkListActivity list = homework(PARENT);
        waitShown(list, "和爸爸妈妈一起读一本绘本。");
        clickRow(list, android.R.id.list, "和爸爸妈妈一起读一本绘本。");
        HomeworkDetailActivity detail = start(HomeworkDetailActivity.class, waitForStarted(list));
        waitShown(detail, "和爸爸妈妈一起读一本绘本。");
        assertTrue(shown(detail).contains("小一班"));
        // The seeded homework has no pictures, so the detail pager stays hidden.
        assertFalse(detail.findViewById(R.id.activity_homework_detail_pager).isShown());
    }

    @Test
    public void deleteOwnHomeworkAndComplainAboutOthers() {
        HomeworkListActivity list = homework(PARENT);
        waitShown(list, "和爸爸妈妈一起读一本绘本。");
        // The parent did not write the seeded homework, so delete is refused while complain goes
        // through.
        contextMenu(list, "和爸爸妈妈一起读一本绘本。", R.string.delete);
        waitForToast(s(R.string.delete_self_only));
        contextMenu(list, "和爸爸妈妈一起读一本绘本。", R.string.complain);
        assertComplaint(list, Complaint.HOMEWORK, 1);

        list = homework(TEACHER);
        waitShown(list, "和爸爸妈妈一起读一本绘本。");
        // The teacher is the author, so complain is refused and delete succeeds. That empties the
        // teacher's list and, checked next, the parent's list with its own prompt.
        contextMenu(list, "和爸爸妈妈一起读一本绘本。", R.string.complain);
        waitForToast(s(R.string.complain_others_only));
        contextMenu(list, "和爸爸妈妈一起读一本绘本。", R.string.delete);
        waitShown(list, s(R.string.prompt_empty_homework_teacher));
        waitShown(homework(PARENT), s(R.string.prompt_empty_homework_parent));
    }
}
