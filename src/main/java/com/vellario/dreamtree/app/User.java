/*
 * Provides one static entry point for every network action the app performs, plus login-state and
 * role checks read from local storage. Each action method builds a request object from its
 * arguments and the caller's RequestCompletedListener, then hands it to a fresh HTTP AsyncTask
 * subclass (GET, POST, PUT or DELETE) that runs it off the main thread. Results never come back as
 * return values; any outcome reaches the caller only through the listener passed into the request.
 * Some read methods return the started task so the caller can keep or cancel it, while the write
 * methods return nothing. Logging out clears shared preferences, the local database and
 * application data together, and only when a phone number is stored.
 */
package com.vellario.dreamtree.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.vellario.dreamtree.app.model.ChildProfile;
import com.vellario.dreamtree.app.model.Complaint;
import com.vellario.dreamtree.app.model.Food;
import com.vellario.dreamtree.app.model.Moment;
import com.vellario.dreamtree.app.model.Off;
import com.vellario.dreamtree.app.model.Picker;
import com.vellario.dreamtree.app.model.Profile;
import com.vellario.dreamtree.app.request.AbsenceListRequest;
import com.vellario.dreamtree.app.request.AddAbsenceRequest;
import com.vellario.dreamtree.app.request.AddCardRequest;
import com.vellario.dreamtree.app.request.AddChatRequest;
import com.vellario.dreamtree.app.request.AddChildProfileRequest;
import com.vellario.dreamtree.app.request.AddClassNewsRequest;
import com.vellario.dreamtree.app.request.AddCommentRequest;
import com.vellario.dreamtree.app.request.AddContactRequest;
import com.vellario.dreamtree.app.request.AddHomeworkRequest;
import com.vellario.dreamtree.app.request.AddMenuRequest;
import com.vellario.dreamtree.app.request.AddMomentRequest;
import com.vellario.dreamtree.app.request.AddPickerRequest;
import com.vellario.dreamtree.app.request.AddSchoolNewsInternalRequest;
import com.vellario.dreamtree.app.request.AddSchoolNewsRequest;
import com.vellario.dreamtree.app.request.AttendanceStatsRequest;
import com.vellario.dreamtree.app.request.CardsRequest;
import com.vellario.dreamtree.app.request.ChatRequest;
import com.vellario.dreamtree.app.request.ChatsRequest;
import com.vellario.dreamtree.app.request.CheckStatusRequest;
import com.vellario.dreamtree.app.request.ChildAttendanceRequest;
import com.vellario.dreamtree.app.request.ChildProfilesRequest;
import com.vellario.dreamtree.app.request.ClassNewsDetailRequest;
import com.vellario.dreamtree.app.request.ClassNewsRequest;
import com.vellario.dreamtree.app.request.ComplainRequest;
import com.vellario.dreamtree.app.request.ContactsRequest;
import com.vellario.dreamtree.app.request.DeleteAbsenceRequest;
import com.vellario.dreamtree.app.request.DeleteAttendanceRequest;
import com.vellario.dreamtree.app.request.DeleteCardRequest;
import com.vellario.dreamtree.app.request.DeleteChildProfileRequest;
import com.vellario.dreamtree.app.request.DeleteContactRequest;
import com.vellario.dreamtree.app.request.DeleteHomework;
import com.vellario.dreamtree.app.request.DeleteMenuRequest;
import com.vellario.dreamtree.app.request.DeleteMomentRequest;
import com.vellario.dreamtree.app.request.DeleteNewsRequest;
import com.vellario.dreamtree.app.request.DeleteRequest;
import com.vellario.dreamtree.app.request.DeleteUnreadCommentsRequest;
import com.vellario.dreamtree.app.request.FeedbackRequest;
import com.vellario.dreamtree.app.request.FetchVerificationCodeRequest;
import com.vellario.dreamtree.app.request.GetChildrenListRequest;
import com.vellario.dreamtree.app.request.GetRequest;
import com.vellario.dreamtree.app.request.GetUserChildrenRequest;
import com.vellario.dreamtree.app.request.HomeworkRequest;
import com.vellario.dreamtree.app.request.HttpDeleteAsyncTask;
import com.vellario.dreamtree.app.request.HttpGetAsyncTask;
import com.vellario.dreamtree.app.request.HttpPostAsyncTask;
import com.vellario.dreamtree.app.request.HttpPutAsyncTask;
import com.vellario.dreamtree.app.request.LoginRequest;
import com.vellario.dreamtree.app.request.MenusRequest;
import com.vellario.dreamtree.app.request.MomentDetailRequest;
import com.vellario.dreamtree.app.request.MomentsRequest;
import com.vellario.dreamtree.app.request.PickersRequest;
import com.vellario.dreamtree.app.request.PostLikeRequest;
import com.vellario.dreamtree.app.request.PostRequest;
import com.vellario.dreamtree.app.request.ProfileRequest;
import com.vellario.dreamtree.app.request.PutBindingChildRequest;
import com.vellario.dreamtree.app.request.PutRequest;
import com.vellario.dreamtree.app.request.RecentChatRequest;
import com.vellario.dreamtree.app.request.RecommendedContactsRequest;
import com.vellario.dreamtree.app.request.RequestCompletedListener;
import com.vellario.dreamtree.app.request.ResetPasswordRequest;
import com.vellario.dreamtree.app.request.ReviewAbsenceRequest;
import com.vellario.dreamtree.app.request.SchoolNewsInternalDetailRequest;
import com.vellario.dreamtree.app.request.SchoolNewsInternalRequest;
import com.vellario.dreamtree.app.request.SchoolNewsRequest;
import com.vellario.dreamtree.app.request.SetPasswordRequest;
import com.vellario.dreamtree.app.request.SignUpRequest;
import com.vellario.dreamtree.app.request.SignatureRequest;
import com.vellario.dreamtree.app.request.StudentAttendanceRequest;
import com.vellario.dreamtree.app.request.UpdateAbsenceRequest;
import com.vellario.dreamtree.app.request.UpdateChildProfileRequest;
import com.vellario.dreamtree.app.request.UpdateClassNewsReceiptRequest;
import com.vellario.dreamtree.app.request.UpdateProfileRequest;
import com.vellario.dreamtree.app.request.UpdateSchoolNewsInternalReceiptRequest;
import com.vellario.dreamtree.app.request.UpdateSchoolNewsReceiptRequest;

import java.util.List;

/**
 * Holds no state of its own, so every method is static and any caller may use it without an
 * instance; all session data it touches lives in shared preferences and LocalStorage.
 */
public class User {

    /**
     * Sends the phone number in a POST and reports back only through the handler; setPassword
     * later takes a verification code as an int, so a code typed as text must be parsed before it
     * is passed there.
     */
    public static void fetchVerificationCode(Activity activity, String phoneNumber, RequestCompletedListener handler){
        PostRequest request = new FetchVerificationCodeRequest(activity, phoneNumber, handler);
        // A new task is built on every call because an AsyncTask instance can be executed only
        // once; reusing one would throw IllegalStateException.
        new HttpPostAsyncTask().execute(request);
    }

    /**
     * Sign-up goes out as a PUT while logIn uses POST, so the HTTP verb cannot be guessed from the
     * method name when matching server routes.
     */
    public static void signUp(Activity activity, String phoneNumber, String password, RequestCompletedListener handler) {
        PutRequest request = new SignUpRequest(activity, phoneNumber, password, handler);
        new HttpPutAsyncTask().execute(request);
    }

    /**
     * Takes an Activity rather than a plain Context, like the other account-creation calls above,
     * so it cannot be called from a service or application context without one.
     */
    public static void logIn(Activity activity, String phoneNumber, String password, RequestCompletedListener handler) {
        PostRequest request = new LoginRequest(activity, phoneNumber, password, handler);
        new HttpPostAsyncTask().execute(request);
    }

    /**
     * Names the account by phone number and proves ownership with the verification code, which
     * lets it work without the old password.
     */
    public static void setPassword(Activity activity, String phoneNumber, int verificationCode, String password, RequestCompletedListener handler) {
        PutRequest request = new SetPasswordRequest(activity, phoneNumber, verificationCode, password, handler);
        new HttpPutAsyncTask().execute(request);
    }

    /**
     * Unlike setPassword, no phone number is passed, so the caller does not name the account; it
     * needs the current password instead of a verification code.
     */
    public static void resetPassword(Context context, String originalPassword, String password, RequestCompletedListener handler){
        PutRequest request = new ResetPasswordRequest(context, originalPassword, password, handler);
        new HttpPutAsyncTask().execute(request);
    }

    /**
     * Runs on the default serial executor and returns nothing, so the caller cannot cancel it and
     * learns of success or failure only through the handler.
     */
    public static void deleteMoment(Context context, int moment_id, RequestCompletedListener handler) {
        DeleteRequest request = new DeleteMomentRequest(context, moment_id, handler);
        new HttpDeleteAsyncTask().execute(request);
    }

    /**
     * Sends free-text content as a POST; the caller supplies nothing that names the sender.
     */
    public static void feedBack(Context context, String content, RequestCompletedListener handler) {
        PostRequest request = new FeedbackRequest(context, content, handler);
        new HttpPostAsyncTask().execute(request);
    }

    /**
     * Fire-and-forget like the other void deletes: no task handle is kept, so the request cannot
     * be cancelled once queued.
     */
    public static void deleteMenu(Context context, int menuId, RequestCompletedListener handler) {
        DeleteRequest request = new DeleteMenuRequest(context, menuId, handler);
        new HttpDeleteAsyncTask().execute(request);
    }

    /**
     * Returns the started task so the caller can keep it, for example to cancel it, while the data
     * itself still arrives only through the handler.
     */
    public static HttpGetAsyncTask getHomework(Context context, RequestCompletedListener handler) {
        GetRequest request = new HomeworkRequest(context, handler);
        HttpGetAsyncTask httpGetAsyncTask = new HttpGetAsyncTask();
        // The task is started before it is returned, so callers must not call execute on the
        // returned object again; a second execute would throw.
        httpGetAsyncTask.execute(request);
        return httpGetAsyncTask;
    }

    /**
     * Same start-then-return pattern as getHomework, with no arguments beyond the context and
     * listener.
     */
    public static HttpGetAsyncTask getUserChildren(Context context, RequestCompletedListener handler) {
        GetRequest request = new GetUserChildrenRequest(context, handler);
        HttpGetAsyncTask httpGetAsyncTask = new HttpGetAsyncTask();
        httpGetAsyncTask.execute(request);
        return httpGetAsyncTask;
    }

    public static HttpGetAsyncTask getClassNews(Context context, RequestCompletedListener handler) {
        GetRequest request = new ClassNewsRequest(context, handler);
        HttpGetAsyncTask httpGetAsyncTask = new HttpGetAsyncTask();
        httpGetAsyncTask.execute(request);
        return httpGetAsyncTask;
    }

    /**
     * The news id picks a single item, so this is the per-item companion of getClassNews.
     */
    public static HttpGetAsyncTask getClassNewsDetail(Context context, int newsId, RequestCompletedListener handler) {
        GetRequest request = new ClassNewsDetailRequest(context, newsId, handler);
        HttpGetAsyncTask httpGetAsyncTask = new HttpGetAsyncTask();
        httpGetAsyncTask.execute(request);
        return httpGetAsyncTask;
    }

    /**
     * Unlike most deletes here, returns the running task; newsType is passed through unchanged, so
     * one method serves every news kind that DeleteNewsRequest accepts.
     */
    public static HttpDeleteAsyncTask deleteNews(Context context, int newsId, int newsType, RequestCompletedListener handler) {
        DeleteRequest request = new DeleteNewsRequest(context, newsId, newsType, handler);
        HttpDeleteAsyncTask deleteHttpTask = new HttpDeleteAsyncTask();
        deleteHttpTask.execute(request);
        return deleteHttpTask;
    }

    /**
     * Returns the delete task like deleteNews, so callers can hold or cancel it, unlike
     * deleteMoment and deleteMenu.
     */
    public static HttpDeleteAsyncTask deleteHomework(Context context, int homeworkId, RequestCompletedListener handler) {
        DeleteRequest request = new DeleteHomework(context, homeworkId, handler);
        HttpDeleteAsyncTask deleteHttpTask = new HttpDeleteAsyncTask();
        deleteHttpTask.execute(request);
        return deleteHttpTask;
    }

    /**
     * The moment id is handed to MomentsRequest unchanged; how it limits the list is decided
     * inside that request.
     */
    public static HttpGetAsyncTask getMoments(Context context, int moment_id, RequestCompletedListener handler) {
        GetRequest request = new MomentsRequest(context, moment_id, handler);
        HttpGetAsyncTask httpGetAsyncTask = new HttpGetAsyncTask();
        httpGetAsyncTask.execute(request);
        return httpGetAsyncTask;
    }

    /**
     * Another start-then-return read; callers that discard the return value simply lose the
     * ability to cancel.
     */
    public static HttpGetAsyncTask getRecentChats(Context context, RequestCompletedListener handler) {
        GetRequest request = new RecentChatRequest(context, handler);
        HttpGetAsyncTask httpGetAsyncTask = new HttpGetAsyncTask();
        httpGetAsyncTask.execute(request);
        return httpGetAsyncTask;
    }

    public static HttpGetAsyncTask getSchoolNews(Context context, RequestCompletedListener handler) {
        GetRequest request = new SchoolNewsRequest(context, handler);
        HttpGetAsyncTask httpGetAsyncTask = new HttpGetAsyncTask();
        httpGetAsyncTask.execute(request);
        return httpGetAsyncTask;
    }

    /**
     * Same pattern as getSchoolNews but built on the internal-news request type.
     */
    public static HttpGetAsyncTask getSchoolNewsInternal(Context context, RequestCompletedListener handler){
        GetRequest request = new SchoolNewsInternalRequest(context, handler);
        HttpGetAsyncTask httpGetAsyncTask = new HttpGetAsyncTask();
        httpGetAsyncTask.execute(request);
        return httpGetAsyncTask;
    }

    /**
     * Per-item companion of getSchoolNewsInternal, selected by news id.
     */
    public static HttpGetAsyncTask getSchoolNewsInternalDetail(Context context, int newsId, RequestCompletedListener handler){
        GetRequest request = new SchoolNewsInternalDetailRequest(context, newsId, handler);
        HttpGetAsyncTask httpGetAsyncTask = new HttpGetAsyncTask();
        httpGetAsyncTask.execute(request);
        return httpGetAsyncTask;
    }

    public static HttpGetAsyncTask getMenus(Context context, RequestCompletedListener handler) {
        GetRequest request = new MenusRequest(context, handler);
        HttpGetAsyncTask httpGetAsyncTask = new HttpGetAsyncTask();
        httpGetAsyncTask.execute(request);
        return httpGetAsyncTask;
    }

    /**
     * Takes no id, so any scoping of the statistics comes from inside the request rather than from
     * the caller.
     */
    public static HttpGetAsyncTask getAttendanceStats(Context context, RequestCompletedListener handler) {
        GetRequest request = new AttendanceStatsRequest(context, handler);
        HttpGetAsyncTask httpGetAsyncTask = new HttpGetAsyncTask();
        httpGetAsyncTask.execute(request);
        return httpGetAsyncTask;
    }

    public static HttpGetAsyncTask getChildAttendance(Context context, RequestCompletedListener handler) {
        GetRequest request = new ChildAttendanceRequest(context, handler);
        HttpGetAsyncTask httpGetAsyncTask = new HttpGetAsyncTask();
        httpGetAsyncTask.execute(request);
        return httpGetAsyncTask;
    }

    /**
     * Takes a student id, unlike getChildAttendance, which passes none.
     */
    public static HttpGetAsyncTask getStudentAttendance(Context context, int studentId, RequestCompletedListener handler) {
        GetRequest request = new StudentAttendanceRequest(context, studentId, handler);
        HttpGetAsyncTask httpGetAsyncTask = new HttpGetAsyncTask();
        httpGetAsyncTask.execute(request);
        return httpGetAsyncTask;
    }

    /**
     * The blank line inside is harmless; behaviour matches the other start-then-return reads.
     */
    public static HttpGetAsyncTask getContacts(Context context, RequestCompletedListener handler) {

        GetRequest request = new ContactsRequest(context, handler);
        HttpGetAsyncTask httpGetAsyncTask = new HttpGetAsyncTask();
        httpGetAsyncTask.execute(request);
        return httpGetAsyncTask;
    }

    public static HttpGetAsyncTask getChildrenList(Context context, RequestCompletedListener handler) {
        GetRequest request = new GetChildrenListRequest(context, handler);
        HttpGetAsyncTask httpGetAsyncTask = new HttpGetAsyncTask();
        httpGetAsyncTask.execute(request);
        return httpGetAsyncTask;
    }

    /**
     * Pickers and cards, here and in getCards, are fetched per student id.
     */
    public static HttpGetAsyncTask getPickers(Context context, int studentId, RequestCompletedListener handler) {
        GetRequest request = new PickersRequest(context, studentId, handler);
        HttpGetAsyncTask httpGetAsyncTask = new HttpGetAsyncTask();
        httpGetAsyncTask.execute(request);
        return httpGetAsyncTask;
    }

    public static HttpGetAsyncTask getCards(Context context, int studentId, RequestCompletedListener handler) {
        GetRequest request = new CardsRequest(context, studentId, handler);
        HttpGetAsyncTask httpGetAsyncTask = new HttpGetAsyncTask();
        httpGetAsyncTask.execute(request);
        return httpGetAsyncTask;
    }

    public static HttpGetAsyncTask getProfile(Context context, RequestCompletedListener handler) {
        GetRequest request = new ProfileRequest(context, handler);
        HttpGetAsyncTask httpGetAsyncTask = new HttpGetAsyncTask();
        httpGetAsyncTask.execute(request);
        return httpGetAsyncTask;
    }

    /**
     * The user id picks which conversation list is fetched; getChat below instead selects by chat
     * id.
     */
    public static HttpGetAsyncTask getChats(Context context, int user_id, RequestCompletedListener handler) {
        GetRequest request = new ChatsRequest(context, user_id, handler);
        HttpGetAsyncTask httpGetAsyncTask = new HttpGetAsyncTask();
        httpGetAsyncTask.execute(request);
        return httpGetAsyncTask;
    }

    public static HttpGetAsyncTask getChat(Context context, int chatId, RequestCompletedListener handler) {
        GetRequest request = new ChatRequest(context, chatId, handler);
        HttpGetAsyncTask httpGetAsyncTask = new HttpGetAsyncTask();
        httpGetAsyncTask.execute(request);
        return httpGetAsyncTask;
    }

    /**
     * Lists child profiles; addChildProfile, updateChildProfile and deleteChildProfile below write
     * to the same set.
     */
    public static HttpGetAsyncTask getChildProfiles(Context context, RequestCompletedListener handler) {
        GetRequest request = new ChildProfilesRequest(context, handler);
        HttpGetAsyncTask httpGetAsyncTask = new HttpGetAsyncTask();
        httpGetAsyncTask.execute(request);
        return httpGetAsyncTask;
    }

    /**
     * Despite the name, returns the running task rather than a boolean; the status arrives only
     * through the handler, so it cannot be used in an if condition.
     */
    public static HttpGetAsyncTask isActive(Context context, RequestCompletedListener handler) {
        GetRequest request = new CheckStatusRequest(context, handler);
        HttpGetAsyncTask httpGetAsyncTask = new HttpGetAsyncTask();
        httpGetAsyncTask.execute(request);
        return httpGetAsyncTask;
    }

    /**
     * The whole Profile object is handed to the request, which decides which of its fields are
     * sent.
     */
    public static void updateProfile(Context context, Profile profile, RequestCompletedListener handler) {
        PutRequest request = new UpdateProfileRequest(context, profile, handler);
        new HttpPutAsyncTask().execute(request);
    }

    public static void addChildProfile(Context context, ChildProfile childProfile, RequestCompletedListener handler) {
        PostRequest request = new AddChildProfileRequest(context, childProfile, handler);
        new HttpPostAsyncTask().execute(request);
    }

    public static void updateChildProfile(Context context, ChildProfile childProfile, RequestCompletedListener handler) {
        PutRequest request = new UpdateChildProfileRequest(context, childProfile, handler);
        new HttpPutAsyncTask().execute(request);
    }

    /**
     * Deletes by numeric id, while add and update take the full ChildProfile object.
     */
    public static void deleteChildProfile(Context context, int id, RequestCompletedListener handler) {
        DeleteRequest request = new DeleteChildProfileRequest(context, id, handler);
        new HttpDeleteAsyncTask().execute(request);
    }

    /**
     * Picture entries are passed as strings to the request; what form they must take is fixed by
     * AddHomeworkRequest.
     */
    public static void addHomework(Context context, int classId, String content, List<String> pictures, RequestCompletedListener handler) {
        PostRequest request = new AddHomeworkRequest(context, classId, content, pictures, handler);
        new HttpPostAsyncTask().execute(request);
    }

    /**
     * The type argument goes to AddMomentRequest unchanged; any allowed values are checked there
     * or on the server.
     */
    public static void addMoment(Context context, int type, String content, List<String> pictures, RequestCompletedListener handler) {
        PostRequest request = new AddMomentRequest(context, type, content, pictures, handler);
        new HttpPostAsyncTask().execute(request);
    }

    /**
     * Combines a type, a weekday number and a Food item into one menu entry; deleteMenu removes
     * entries by menu id.
     */
    public static void addMenu(Context context, int type, int weekday, Food food, RequestCompletedListener handler) {
        PostRequest request = new AddMenuRequest(context, type, weekday, food, handler);
        new HttpPostAsyncTask().execute(request);
    }

    /**
     * Uses the thread-pool executor rather than execute(), so the like request runs alongside
     * other tasks instead of waiting behind the shared serial queue; two quick likes may therefore
     * finish in either order.
     */
    public static void postLike(Context context, int momentId, RequestCompletedListener handler) {
        PostRequest request = new PostLikeRequest(context, momentId, handler);
        new HttpPostAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /**
     * Sender and receiver ids are both given by the caller, and a picture name can travel with the
     * text body in the same request.
     */
    public static void sendMessage(Context context, int senderId, int receiverId, String body, String picture_name, RequestCompletedListener handler) {
        PostRequest request = new AddChatRequest(context, senderId, receiverId, body, picture_name, handler);
        new HttpPostAsyncTask().execute(request);
    }

    public static void addSchoolNews(Context context, int schoolId, String title, String content, List<String> pictures, RequestCompletedListener handler) {
        PostRequest request = new AddSchoolNewsRequest(context, schoolId, title, content, pictures, handler);
        new HttpPostAsyncTask().execute(request);
    }

    /**
     * Mirrors addSchoolNews but runs on the thread pool, so it does not wait for serial tasks
     * queued before it.
     */
    public static void addSchoolNewsInternal(Context context, int schoolId, String title, String content, List<String> pictures, RequestCompletedListener handler) {
        PostRequest request = new AddSchoolNewsInternalRequest(context, schoolId, title, content, pictures, handler);
        new HttpPostAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);

    }

    /**
     * Receipt for school news is a POST that carries the user id, while the class-news and
     * internal-news receipts below are PUTs with only the news id.
     */
    public static void receiptSchoolNews(Context context, int userId, int newsId, RequestCompletedListener handler) {
        PostRequest request = new UpdateSchoolNewsReceiptRequest(context, userId, newsId, handler);
        new HttpPostAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /**
     * Runs on the thread pool like the other receipt calls, so marking several items read does not
     * block behind slower serial requests.
     */
    public static void receiptSchoolNewsInternal(Context context, int newsId, RequestCompletedListener handler){
        PutRequest request = new UpdateSchoolNewsInternalReceiptRequest(context, newsId, handler);
        new HttpPutAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /**
     * Binds a child by id together with a code string, again on the thread pool.
     */
    public static void putBindingChild(Context context, int childId, String code, RequestCompletedListener handler) {
        PutRequest request = new PutBindingChildRequest(context, childId, code, handler);
        new HttpPutAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    public static void receiptClassNews(Context context, int newsId, RequestCompletedListener handler) {
        PutRequest request = new UpdateClassNewsReceiptRequest(context, newsId, handler);
        new HttpPutAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /**
     * Same argument shape as addSchoolNews, keyed by class id instead of school id, and runs
     * serially.
     */
    public static void addClassNews(Context context, int classId, String title, String content, List<String> pictures, RequestCompletedListener handler) {
        PostRequest request = new AddClassNewsRequest(context, classId, title, content, pictures, handler);
        new HttpPostAsyncTask().execute(request);
    }

    /**
     * Card numbers are strings, and deleteCard also takes its id as a String, unlike the int ids
     * used by the other deletes.
     */
    public static void addCard(Context context, int childId, String cardNumber, RequestCompletedListener requestCompletedListener) {
        PostRequest request = new AddCardRequest(context, childId, cardNumber, requestCompletedListener);
        new HttpPostAsyncTask().execute(request);
    }

    public static void addPicker(Context context, int childId, Picker picker, RequestCompletedListener requestCompletedListener) {
        PostRequest request = new AddPickerRequest(context, childId, picker, requestCompletedListener);
        new HttpPostAsyncTask().execute(request);
    }

    /**
     * Runs on the thread pool, so a delete issued just after addCard may reach the server before
     * the add finishes.
     */
    public static void deleteCard(Context context, String card_id, RequestCompletedListener requestCompletedListener) {
        DeleteRequest request = new DeleteCardRequest(context, card_id, requestCompletedListener);
        new HttpDeleteAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /**
     * Takes no id, so the request itself decides which unread comments it clears.
     */
    public static void deleteUnreadComments(Context context, RequestCompletedListener handler) {
        DeleteRequest request = new DeleteUnreadCommentsRequest(context, handler);
        new HttpDeleteAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /**
     * The whole Complaint object is passed to the request, which chooses what to send.
     */
    public static void complain(Context context, Complaint complaint, RequestCompletedListener handler) {
        PostRequest request = new ComplainRequest(context, complaint, handler);
        new HttpPostAsyncTask().execute(request);
    }

    /**
     * A GET built from a picture path and a count, run on the thread pool so it need not wait
     * behind queued uploads.
     */
    public static void signature(Context context, String picturePath, int pictureNum, RequestCompletedListener handler) {
        GetRequest request = new SignatureRequest(context, picturePath, pictureNum, handler);
        new HttpGetAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /**
     * Unlike the other list reads, returns nothing, so this fetch cannot be cancelled by the
     * caller.
     */
    public static void getAbsenceList(Context context, RequestCompletedListener handler) {
        GetRequest request = new AbsenceListRequest(context, handler);
        new HttpGetAsyncTask().execute(request);
    }

    /**
     * The absence calls here and below all take the full Off object, with the verb chosen per
     * action: POST to add, DELETE to remove, PUT to update or review.
     */
    public static void addAbsence(Context context, Off off, RequestCompletedListener handler) {
        PostRequest request = new AddAbsenceRequest(context, off, handler);
        new HttpPostAsyncTask().execute(request);
    }

    public static void deleteAbsence(Context context, Off off, RequestCompletedListener handler) {
        DeleteRequest request = new DeleteAbsenceRequest(context, off, handler);
        new HttpDeleteAsyncTask().execute(request);
    }

    /**
     * Removes an attendance record by numeric id, separate from the absence records handled around
     * it.
     */
    public static void deleteAttendance(Context context, int attendanceId, RequestCompletedListener handler) {
        DeleteRequest request = new DeleteAttendanceRequest(context, attendanceId, handler);
        new HttpDeleteAsyncTask().execute(request);
    }

    public static void updateAbsence(Context context, Off off, RequestCompletedListener handler) {
        PutRequest request = new UpdateAbsenceRequest(context, off, handler);
        new HttpPutAsyncTask().execute(request);
    }

    /**
     * Review is a PUT with the same Off object as updateAbsence; only the request type differs.
     */
    public static void reviewAbsence(Context context, Off off, RequestCompletedListener handler) {
        PutRequest request = new ReviewAbsenceRequest(context, off, handler);
        new HttpPutAsyncTask().execute(request);
    }

    /**
     * Adding a contact is a PUT by target id; deleteContact removes it with a DELETE taking the
     * same id.
     */
    public static void addContact(Context context, int targetId, RequestCompletedListener handler) {
        PutRequest request = new AddContactRequest(context, targetId, handler);
        new HttpPutAsyncTask().execute(request);
    }

    /**
     * Void, unlike getMoments, so the caller has no handle to cancel the detail fetch.
     */
    public static void getMomentDetail(Context context, int momentId, RequestCompletedListener handler) {
        GetRequest request = new MomentDetailRequest(context, momentId, handler);
        new HttpGetAsyncTask().execute(request);
    }

    public static void deleteContact(Context context, int targetId, RequestCompletedListener handler) {
        DeleteRequest request = new DeleteContactRequest(context, targetId, handler);
        new HttpDeleteAsyncTask().execute(request);
    }

    public static void getRecommendedContacts(Context context, RequestCompletedListener handler) {
        GetRequest request = new RecommendedContactsRequest(context, handler);
        new HttpGetAsyncTask().execute(request);
    }

    /**
     * Takes the nested Moment.Comment type, so the comment carries whatever moment reference that
     * object holds.
     */
    public static void addComment(Context context, Moment.Comment comment, RequestCompletedListener handler) {
        PostRequest request = new AddCommentRequest(context, comment, handler);
        new HttpPostAsyncTask().execute(request);
    }

    /**
     * Uses commit() rather than apply(), so the preference wipe is written synchronously before
     * the database and app data are cleared; the lint annotation only silences the warning about
     * the editor.
     */
    @SuppressLint("CommitPrefEdits")
    public static void logOut(Context context) {

        // Nothing is cleared when no phone number is stored, so the database and app data stay
        // untouched for a user already considered logged out.
        if(isLoggedIn(context)){
            SharedPreferences settings = Utils.getSharedPreferences(context);
            SharedPreferences.Editor editor = settings.edit();
            editor.clear();
            // The preferences are cleared first; from here on isLoggedIn returns false even if the
            // following clears throw.
            editor.commit();
            // Clears the local database and then the remaining application data, so no cached
            // records outlive the session.
            DatabaseHelper.clear(context);
            Utils.clearApplicationData(context);
        }
    }

    /**
     * Clears only the preferences, with no login check, and leaves the database and other app data
     * in place, unlike logOut.
     */
    public static void clearPreferences(Context context) {
        SharedPreferences settings = Utils.getSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Login state is inferred only from the stored phone number, not from any server check;
     * isActive is the network call for status.
     */
    public static boolean isLoggedIn(Context context){
        // A missing key returns the default, so a fresh install and a cleared preference file both
        // count as logged out.
        String phoneNumber = Utils.getSharedPreferences(context).getString("phone_number", "");
        return !phoneNumber.equals("");
    }

    // Roles are stored as a bit mask.
    public static boolean isParent(Context context){
        // Each check ANDs the stored mask with one role bit, so one user can pass several checks
        // at once; any nonzero result means the bit is set.
        return (LocalStorage.role(context) & Role.PARENT) > 0;
    }

    public static boolean isTeacher(Context context){
        return (LocalStorage.role(context) & Role.TEACHER) > 0;
    }

    public static boolean isSchoolRepresentative(Context context){
        // Tests the literal bit 4 rather than a Role constant; a stored mask of 5 gives 5 & 4 = 4,
        // which is true, while 3 gives 3 & 4 = 0, which is false.
        return (LocalStorage.role(context) & 4) > 0;
    }

    public static boolean isHeadmaster(Context context){
        // Same mask test as the others; the role value is read from LocalStorage again on each
        // call, so changes made there show up at once.
        return (LocalStorage.role(context) & Role.HEADMASTER) > 0;
    }

    public static boolean isDoctor(Context context){
        // Last of the role checks, using the same read-then-mask steps, with no caching between
        // calls.
        return (LocalStorage.role(context) & Role.DOCTOR) > 0;
    }
}
