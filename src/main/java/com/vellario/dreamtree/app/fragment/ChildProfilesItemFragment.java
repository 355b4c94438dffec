/*
 * Shows one student's profile page. It has fields read from the local child table and two grids,
 * one of pickup people and one of cards; each grid ends in an add slot while it holds fewer than
 * four items. onCreate builds the whole view once and wires the grid and edit clicks. When a
 * network is present it also asks the server for cards and pickers; each success deletes that
 * student's local rows, stores the new ones and starts the matching cursor loader. onLoadFinished
 * turns each loader's rows into screen text or list entries. OK results from the add screens clear
 * a list and repeat its server fetch.
 */
package com.vellario.dreamtree.app.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.vellario.dreamtree.app.AttendanceUtils;
import com.vellario.dreamtree.app.LoaderIdentifier;
import com.vellario.dreamtree.app.LocalStorage;
import com.vellario.dreamtree.app.R;
import com.vellario.dreamtree.app.User;
import com.vellario.dreamtree.app.Utils;
import com.vellario.dreamtree.app.activity.myplace.AddCardActivity;
import com.vellario.dreamtree.app.activity.myplace.AddPickerActivity;
import com.vellario.dreamtree.app.activity.myplace.EditChildProfileActivity;
import com.vellario.dreamtree.app.adapter.CardGridViewAdapter;
import com.vellario.dreamtree.app.adapter.PickerGridViewAdapter;
import com.vellario.dreamtree.app.model.Card;
import com.vellario.dreamtree.app.model.Picker;
import com.vellario.dreamtree.app.provider.BoundClassProvider;
import com.vellario.dreamtree.app.provider.CardProvider;
import com.vellario.dreamtree.app.provider.ChildProvider;
import com.vellario.dreamtree.app.provider.PickerProvider;
import com.vellario.dreamtree.app.request.RequestCompletedListener;
import com.vellario.dreamtree.app.view.supertooltips.ToolTip;
import com.vellario.dreamtree.app.view.supertooltips.ToolTipRelativeLayout;
import com.vellario.dreamtree.app.view.supertooltips.ToolTipView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Serves as callback for four loader ids. CHILD_ID is started in onCreate, while CARDS and PICKERS
 * are started only from a successful server reply.
 */
@SuppressLint("ValidFragment")
public class ChildProfilesItemFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    ImageView avatar;
    TextView name, birthday, className, school;
    TextView hobby;
    /**
     * Read from the child row's birthday column; a value of 0 leaves the birthday text as the
     * layout set it.
     */
    long birthdayTimestamp_;
    /**
     * Stays -1 until the child row loads; the CLASSES result is matched against this id.
     */
    int initialClassId_ = -1;
    String avatarFilePath_ = "";
    private ImageView edit;
    private View view;

    private PickerGridViewAdapter pickerAdapter;
    /**
     * Handed to pickerAdapter in onCreate. onLoadFinished rebuilds it in place and then notifies
     * the adapter, so entries are added to or removed from this same object rather than replacing
     * it.
     */
    List<Picker> pickers = new ArrayList<Picker>();

    private CardGridViewAdapter cardAdapter;
    /**
     * Handed to cardAdapter in onCreate. An entry whose cardNo is null marks the add slot, and
     * click handling expects that entry to be last.
     */
    List<Card> cards = new ArrayList<Card>();

    private GridView gridview_picker, gridview_card;

    /**
     * Request codes for the two add screens; onActivityResult tells the results apart by them.
     */
    public static final int ACTION_ADD_CARD = 1001;
    public static final int ACTION_ADD_PICKER = 1002;

    /**
     * mToolTipView: Should be defined outside onClick Listener because we want
     * to manipulate it in the next click
     */
    private ToolTipView mToolTipView;

    /**
     * Key for every local query and server call in this fragment; onCreate restores it from the
     * arguments.
     */
    int studentId_;

    /**
     * Leaves studentId_ at 0 until onCreate reads the arguments, if any are set.
     */
    public ChildProfilesItemFragment() {
    }

    /**
     * Also keeps the id in the arguments, from which onCreate restores it when the system
     * rebuilds the fragment through the no-argument constructor.
     */
    public ChildProfilesItemFragment(int student_id) {
        studentId_ = student_id;
        Bundle args = new Bundle();
        args.putInt("student_id", student_id);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment built with the no-argument constructor and no arguments keeps studentId_ at
        // 0.
        if (getArguments() != null) {
            studentId_ = getArguments().getInt("student_id");
        }
        // The view is inflated here rather than in onCreateView, so it already exists when the
        // server callbacks and loaders write into it. The pager is passed only for layout
        // parameters, and attachToRoot is false.
        view = getActivity().getLayoutInflater().inflate(R.layout.activity_child_new_profiles,
                (ViewGroup) (getActivity().findViewById(R.id.activity_children_profiles_view_pager)), false);
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeAllViewsInLayout();
        }

        edit = (ImageView) view.findViewById(R.id.activity_child_profile_edit);
        avatar = (ImageView) view.findViewById(R.id.activity_child_profile_avatar);
        name = (TextView) view.findViewById(R.id.activity_child_profile_name);
        birthday = (TextView) view.findViewById(R.id.activity_child_profile_birthday);
        hobby = (TextView) view.findViewById(R.id.activity_child_profile_hobby_tv);
        school = (TextView) view.findViewById(R.id.activity_child_profile_school_tv);
        className = (TextView) view.findViewById(R.id.activity_child_profile_classes_tv);

        gridview_picker = (GridView) view.findViewById(R.id.gridview_picker);
        gridview_card = (GridView) view.findViewById(R.id.gridview_card);

        // Both adapters get the same list objects that onLoadFinished later refills.
        pickerAdapter = new PickerGridViewAdapter(getActivity(), R.layout.picker_gridview_item, pickers);
        gridview_picker.setAdapter(pickerAdapter);
        gridview_picker.setSelector(new ColorDrawable(Color.TRANSPARENT));

        cardAdapter = new CardGridViewAdapter(getActivity(), R.layout.card_gridview_item, cards);
        gridview_card.setAdapter(cardAdapter);
        gridview_card.setSelector(new ColorDrawable(Color.TRANSPARENT));

        gridview_picker.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View v, int position, long i) {

                // The add slot is the last entry with an empty name and an empty avatar path;
                // "".endsWith(name) holds only when the name is "". Other picker cells do nothing
                // on click.
                Picker picker = pickerAdapter.getItem(position);
                // 表示点击的是list的最后一个
                if (position == pickers.size() - 1
                        && "".endsWith(picker.getUserName())
                        && "".equals(picker.getUserAvatarPath())) {

                    Intent intent = new Intent(getActivity(), AddPickerActivity.class);
                    // The picker carries the student id, so the add screen learns which student
                    // the new picker belongs to.
                    intent.putExtra("student_id", picker.studentId_);
                    startActivityForResult(intent, ACTION_ADD_PICKER);
                }

            }
        });

        gridview_card.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, final View v, final int position, long id) {

                // The card is captured final so the tooltip's click listener can delete it later.
                final Card card = cardAdapter.getItem(position);

                // 表示点击的是list的最后一个
                if (position == cards.size() - 1 && card.cardNo == null) {

                    // Any open delete tooltip is closed before the add screen opens, so it is not
                    // still showing on return.
                    if (mToolTipView != null) {

                        mToolTipView.remove();
                        mToolTipView = null;
                    }

                    // 点击加卡
                    Intent intent = new Intent(getActivity(), AddCardActivity.class);
                    intent.putExtra("student_id", card.studentId);
                    startActivityForResult(intent, ACTION_ADD_CARD);

                } else {
                    // 处理删除卡的工具提示框
                    if (mToolTipView != null) {

                        // Clicking the same item again only closes the tool tip
                        if (position == (Integer) mToolTipView.getTag()) {
                            // The tag holds the position stored when the tooltip opened, so a
                            // second tap on the same cell closes it and shows nothing new.
                            mToolTipView.remove();
                            mToolTipView = null;
                            return;
                        } else {
                            // A tap on a different card closes the old tooltip before a new one
                            // opens, so at most one is shown at a time.
                            mToolTipView.remove();
                            mToolTipView = null;
                        }
                    }

                    // The tooltip host is looked up inside this fragment's own view, not the
                    // activity's.
                    final ToolTipRelativeLayout toolTipRelativeLayout = (ToolTipRelativeLayout) view
                            .findViewById(R.id.activity_main_tooltipRelativeLayout);

                    final ToolTip toolTip = new ToolTip()
                            .withText(R.string.delete)
                            .withColor(Color.argb(255, 44, 44, 44))
                            .withTextColor(Color.WHITE)
                            .withAnimationType(ToolTip.AnimationType.FROM_TOP);

                    // Anchors a "delete" tooltip to the tapped cell; tapping the tooltip itself
                    // triggers the deletion.
                    mToolTipView = toolTipRelativeLayout.showToolTipForView(toolTip, v);
                    mToolTipView.setTag(position); // We set a tag so we can check on the next click if a tool
                    // tip is already opened
                    mToolTipView.setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener() {
                        @Override
                        public void onToolTipViewClicked(ToolTipView toolTipView) {
                            // Deletes by the card's server id, passed as text; the tooltip is then
                            // removed whatever the request's outcome.
                            deleteCard(String.valueOf(card.card_id));
                            if (mToolTipView != null) {
                                mToolTipView.remove();
                                mToolTipView = null;
                            }
                        }
                    });
                }

            }
        });

        // The edit screen is started without a request code, so onActivityResult never sees its
        // result.
        edit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The provider URI travels under its own string form as the key, beside the
                // student id.
                Intent intent = new Intent(getActivity(), EditChildProfileActivity.class);
                intent.putExtra(ChildProvider.CONTENT_URI.toString(), ChildProvider.CONTENT_URI);
                intent.putExtra("student_id", studentId_);
                startActivity(intent);
            }
        });

        // Without a network neither fetch runs, so the CARDS and PICKERS loaders never start and
        // both grids stay empty, without even an add slot.
        if (Utils.isNetworkConnected(getActivity())) {
            getCards();
            getPickers();
        } else {
            Utils.showToast(getActivity(), R.string.no_network);
        }

        // The child's own fields come from local storage, so they load whether or not a network is
        // present.
        getLoaderManager().initLoader(LoaderIdentifier.CHILD_ID, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the view built in onCreate. Android lets a view have only one parent, so a
        // previous container is emptied before the view is handed back for a new one.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeAllViewsInLayout();
            }
        }
        return view;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // An id none of the branches knows returns null.
        CursorLoader loader = null;
        if (id == LoaderIdentifier.CHILD_ID) {
            String[] projection = {"_id", "child_id", "name", "birthday", "class_id",
                    "avatar", "hobby", "class_name", "school_name"};
            // The id is written straight into the selection; for student 42 it reads "child_id =
            // 42".
            String selection = "child_id =  " + studentId_;

            loader = new CursorLoader(getActivity(), ChildProvider.CONTENT_URI, projection, selection, null, null);
        } else if (id == LoaderIdentifier.CLASSES) {
            String[] projection = {"_id", "class_id", "class_name", "role",
                    "school_name"};
            // Limits the bound classes to rows whose role is 1.
            String selection = " role =  1";
            loader = new CursorLoader(getActivity(), BoundClassProvider.CONTENT_URI, projection, selection, null, null);
        } else if (id == LoaderIdentifier.CARDS) {
            // 卡卡
            String[] projection = {"_id", "no", "card_id",
                    "student_id"};
            String selection = "student_id = ?";

            // Here the id goes in as a bound argument to the "?" placeholder.
            String[] selectionArgs = {Integer.toString(studentId_)};

            loader = new CursorLoader(getActivity(), CardProvider.CONTENT_URI, projection, selection, selectionArgs,
                    null);
        } else if (id == LoaderIdentifier.PICKERS) {
            // 接送人
            String[] projection = {"_id", "avatar", "name",
                    "picker_id", "relation"};
            String selection = "student_id = ?";

            String[] selectionArgs = {Integer.toString(studentId_)};

            loader = new CursorLoader(getActivity(), PickerProvider.CONTENT_URI, projection, selection, selectionArgs,
                    null);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // Only the first row is read; a missing or empty cursor leaves every field as it was.
        if (loader.getId() == LoaderIdentifier.CHILD_ID) {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                name.setText(cursor.getString(cursor.getColumnIndex("name")));
                // The column is read as an int and widened to long; 0 counts as unset and skips
                // the birthday text.
                birthdayTimestamp_ = cursor.getInt(cursor.getColumnIndex("birthday"));
                if (birthdayTimestamp_ != 0) {
                    birthday.setText(Utils.getBirthdayDisplayDate(getActivity(), birthdayTimestamp_));
                }
                hobby.setText(cursor.getString(cursor.getColumnIndex("hobby")));

                avatarFilePath_ = cursor.getString(cursor.getColumnIndex("avatar"));
                // An empty thumbnail path skips loading, so the avatar keeps whatever the layout
                // shows. Otherwise the image is scaled into a 90-size box with a placeholder shown
                // while it loads.
                String path = Utils.getThumbnailPath(avatarFilePath_);
                if (!TextUtils.isEmpty(path)) {
                    Picasso.with(getActivity())
                            .load(path)
                            .resizeDimen(R.dimen.size_90, R.dimen.size_90)
                            .centerInside()
                            .placeholder(R.drawable.ic_child_avatar)
                            .into(avatar);
                }
                // Kept so a later CLASSES result can replace the class and school names with the
                // bound class's values.
                initialClassId_ = cursor.getInt(cursor.getColumnIndex("class_id"));

                String nameTemp = cursor.getString(cursor.getColumnIndex("class_name"));
                // Skips the literal text "null" stored in the column; the same check guards the
                // school name below.
                if (!"null".equals(nameTemp)) {
                    className.setText(nameTemp);
                }

                String schoolTemp = cursor.getString(cursor.getColumnIndex("school_name"));
                if (!"null".equals(schoolTemp)) {
                    school.setText(schoolTemp);
                }
            }
        } else if (loader.getId() == LoaderIdentifier.CLASSES) {
            if (cursor != null && cursor.getCount() > 0) {
                // Rewinds before the loop, so every row is visited even if the cursor was read
                // before.
                cursor.moveToPosition(-1);
                boolean match = false;

                // The loop stops on the first row whose class_id matches, leaving the cursor there
                // for the two reads below. With no match, the names from the child row stay.
                while (cursor.moveToNext()) {
                    int classId = cursor.getInt(cursor.getColumnIndex("class_id"));
                    if (classId == initialClassId_) {
                        match = true;
                        break;
                    }
                }
                if (match) {
                    className.setText(cursor.getString(cursor.getColumnIndex("class_name")));
                    school.setText(cursor.getString(cursor.getColumnIndex("school_name")));
                }
            }
        } else if (loader.getId() == LoaderIdentifier.CARDS) {
            if (cursor != null && cursor.getCount() > 0) {
                // The list is cleared only when rows came back; an empty result leaves its current
                // entries in place.
                cards.clear();
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    Card card = new Card();
                    card.card_id = cursor.getInt(cursor.getColumnIndex("card_id"));
                    card.cardNo = cursor.getString(cursor.getColumnIndex("no"));

                    // Cards take the fragment's student id, not a cursor column, since the query
                    // already filters on it.
                    card.studentId = studentId_;

                    cards.add(card);
                }

            }

            // A fourth entry can be the add slot only while there are fewer than four cards. For 2
            // rows the list becomes two cards plus one add slot; for 4 rows no add slot is added.
            if (cursor.getCount() < 4 && cards.size() < 4) {

                // 1.添加 + 符号
                boolean isIn = false;
                // 从list中取 看有没有？加号
                for (int i = 0; i < cards.size(); i++) {
                    // An entry without a card number is an add slot already present, so a second
                    // one is not added.
                    Card card = cards.get(i);
                    if (card.cardNo == null) {
                        isIn = true;
                        break;
                    }
                }

                // 如果没有+ 号，就添加一个+ 号
                if (!isIn) {
                    // Appended at the end, where the card grid's click handler looks for the add
                    // slot.
                    Card addCard = new Card(studentId_);
                    cards.add(addCard);
                }
            }

            // Runs even when nothing changed, so the grid redraws from the list each time.
            cardAdapter.notifyDataSetChanged();
        } else if (loader.getId() == LoaderIdentifier.PICKERS) {
            if (cursor != null && cursor.getCount() > 0) {
                // Like cards, an empty result leaves the earlier pickers in the list.
                pickers.clear();
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    Picker picker = new Picker();
                    picker.userName_ = cursor.getString(cursor.getColumnIndex("name"));
                    picker.userAvatarPath_ = cursor.getString(cursor.getColumnIndex("avatar"));
                    picker.relation_ = cursor.getString(cursor.getColumnIndex("relation"));
                    // Stored on each picker so the click handler can pass the id on to the add
                    // screen.
                    picker.studentId_ = studentId_;

                    pickers.add(picker);
                }
            }

            // Same limit as cards: with 3 pickers the add slot becomes a fourth entry, with 4 none
            // is added.
            if (cursor.getCount() < 4 && pickers.size() < 4) {
                // 1.添加 + 符号
                boolean isIn = false;
                // 从list中取 看有没有？加号
                for (int i = 0; i < pickers.size(); i++) {
                    Picker p = pickers.get(i);
                    // An empty user name marks an existing add slot, matching the test in the grid
                    // click handler.
                    if ("".equals(p.userName_)) {
                        isIn = true;
                        break;
                    }
                }
                // 如果没有+ 号，就添加一个+ 号
                if (!isIn) {
                    // Appended last, where the picker click handler expects the add slot.
                    Picker picker = new Picker(studentId_);
                    pickers.add(picker);
                }
            }

            // Refreshes the picker grid from the rebuilt list.
            pickerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Nothing is released here, so the lists keep their last contents.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Replaces this student's local cards with the server's list, then starts loader 953 to read
     * them back.
     */
    public void getCards() {
        // The success path replaces local rows before any loader reads them, so the grid never
        // shows a mix of old and new cards.
        User.getCards(getActivity(), studentId_, new RequestCompletedListener() {

            public void onSucceed(JSONObject response) {
                // Any exception in the delete, store or loader steps is caught and dropped,
                // leaving the grid as it was.
                try {
                    // 先删除一边 卡片信息
                    getActivity().getContentResolver().delete(CardProvider.CONTENT_URI, "student_id = ?",
                            new String[]{Integer.toString(studentId_)});
                    // 存储新的 卡片信息
                    AttendanceUtils.addCards(getActivity(), response.optJSONArray("data"));
                    // The first success creates the CARDS loader. Later calls reuse it, since
                    // initLoader keeps an existing loader for the same id.
                    getLoaderManager().initLoader(LoaderIdentifier.CARDS, null, ChildProfilesItemFragment.this);

                } catch (Exception e) {
                }
            }

            public void onFail(JSONObject response) {
                // getString needs an attached fragment, so a detached one shows only the server's
                // message with no fallback text.
                if (isAdded()) {
                    Utils.showToast(
                            getActivity(),
                            response.optString("message", getString(R.string.operation_failed)));
                } else {
                    Utils.showToast(
                            getActivity(),
                            response.optString("message"));
                }
            }
        });
    }

    /**
     * Fetches only when LocalStorage holds child ids; otherwise no request is made and the PICKERS
     * loader never starts.
     */
    private void getPickers() {
        if (LocalStorage.childIds(getActivity()) != null) {
            User.getPickers(getActivity(), studentId_, new RequestCompletedListener() {

                // Like getCards, this replaces this student's local pickers; once the screen is
                // left there is nothing to update.
                public void onSucceed(JSONObject response) {
                    if (getActivity() == null) {
                        return;
                    }
                    // 先删除一边 接送人信息
                    getActivity().getContentResolver().delete(PickerProvider.CONTENT_URI, "student_id = ?",
                            new String[]{Integer.toString(studentId_)});
                    // 存储新的 接送人信息
                    AttendanceUtils.addPickers(getActivity(), response.optJSONArray("data"));
                    getLoaderManager().initLoader(LoaderIdentifier.PICKERS, null, ChildProfilesItemFragment.this);
                }

                public void onFail(JSONObject response) {
                    if (isAdded()) {
                        Utils.showToast(
                                getActivity(),
                                response.optString("message", getString(R.string.operation_failed)));
                    } else {
                        Utils.showToast(
                                getActivity(),
                                response.optString("message"));
                    }
                }
            });
        }
    }

    /**
     * Removes a card on the server first; only a successful reply deletes the local row and the
     * list entry.
     */
    public void deleteCard(final String card_id) {
        User.deleteCard(getActivity(), card_id, new RequestCompletedListener() {

            public void onSucceed(JSONObject response) {
                // 数据库中删除 不删除也没关系 在onCreat的时候 同步过了
                String selection = "card_id = ?";
                String[] selectionArgs = {card_id};
                // Local rows are matched by card_id, the same value sent to the server.
                int deletedRows = getActivity().getContentResolver().delete(CardProvider.CONTENT_URI, selection, selectionArgs);
                // A delete that touches no rows is only logged; the list entry below is still
                // removed.
                if (deletedRows <= 0) {
                    Utils.error("Deleting homework failed.");
                }

                // list中删除
                for (int i = 0; i < cards.size(); i++) {
                    // The list stores card_id as an int, so it is turned into text to match the
                    // string argument.
                    if (card_id.equals(String.valueOf(cards.get(i).card_id))) {
                        cards.remove(i);
                    }
                }
            }

            public void onFail(JSONObject response) {
                if (isAdded()) {
                    Utils.showToast(
                            getActivity(),
                            response.optString("message", getString(R.string.failed_to_delete)));
                } else {
                    Utils.showToast(
                            getActivity(),
                            response.optString("message"));
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled or failed add screens leave both lists untouched.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ACTION_ADD_CARD) {
                // Clearing drops the add slot as well; onLoadFinished appends it again when fewer
                // than four cards come back.
                cards.clear();
                getCards();
            } else if (requestCode == ACTION_ADD_PICKER) {
                // The picker list is emptied before the refetch, so stale entries do not stay next
                // to the new ones.
                pickers.clear();
                getPickers();
            }
        }
    }

}
