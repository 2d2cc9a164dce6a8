/*
 * Shows one level of a checkable account or category tree and keeps checked states consistent up
 * and down the tree. A top-level instance takes its list and map from a FilterFragment target. A
 * nested one, opened for a group, takes that group's children from its parent SimpleObjectFragment
 * and shares the parent's map, so every level edits the same objects. Checking cascades down
 * through updateChildrenStatus, and updateParentStatus walks upward, marking parents checked or,
 * once none of their children is checked, unchecked. A checkbox owned by the activity applies one
 * state to the whole level.
 */
package com.garlatro.homefinance.main.gui.fragments.settings.filter;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyFragment;
import com.garlatro.homefinance.main.gui.fragments.settings.filter.dummy.SimpleObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class SimpleObjectFragment extends MyFragment {
    private static final String ARG_IS_ACCOUNT = "is-account";
    private static final String ARG_CHECK_ALL = "check-all";
    private static final String ARG_OBJECT_ID = "object-id";
    private final String mBackStack = "SimpleObjectFragment" + Calendar.getInstance().getTimeInMillis();
    private ArrayList<SimpleObject> mObjects;
    private HashMap<String, SimpleObject> mObjectsHashMap = new HashMap<>();
    private SimpleObjectRecyclerViewAdapter mAdapter;
    private boolean mCheckAll = true;
    private CheckBox mCheckBox;

    /**
     * This is the top-level factory; the nested factory below stores an object id instead of the
     * is-account flag.
     */
    public static SimpleObjectFragment newInstance(boolean isAccount, boolean checkAll) {
        SimpleObjectFragment fragment = new SimpleObjectFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_ACCOUNT, isAccount);
        args.putBoolean(ARG_CHECK_ALL, checkAll);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The adapter passes the tapped group's own checked state as checkAll, so the nested
     * all-checkbox starts in step with that group row.
     */
    public static SimpleObjectFragment newInstance(String objectId, boolean checkAll) {
        SimpleObjectFragment fragment = new SimpleObjectFragment();
        Bundle args = new Bundle();
        args.putString(ARG_OBJECT_ID, objectId);
        args.putBoolean(ARG_CHECK_ALL, checkAll);
        fragment.setArguments(args);
        return fragment;
    }

    // check all children when parent is checked and vice versa
    public static void updateChildrenStatus(ArrayList<SimpleObject> children, boolean check) {
        // Recurses depth first, so groups nested at any depth get the same state.
        for (SimpleObject simpleObject: children)
        {
            simpleObject.setChecked(check);
            if (simpleObject.isGroup()) {
                updateChildrenStatus(simpleObject.getChildren(), check);
            }
        }
    }

    /**
     * Walks from the given parent up to the root, continuing even when a level did not change. For
     * example, a group whose children A and B are both checked stays checked when A is unchecked.
     * It becomes unchecked only when B is unchecked too, and then its own parent is tested the
     * same way.
     */
    public static void updateParentStatus(boolean check, SimpleObject parent) {
        if (parent != null) {
            if (check && !parent.isChecked()) {
                parent.setChecked(true);
            } else if (!check) {
                if (allChildrenNotChecked(parent)) {
                    parent.setChecked(false);
                }
            }
            updateParentStatus(check, parent.getParent());
        }
    }

    /**
     * Returns true for an empty child list.
     */
    private static boolean allChildrenNotChecked(SimpleObject parent) {
        boolean oneChildIsChecked = false;
        for (SimpleObject child: parent.getChildren()) {
            if (child.isChecked()) {
                oneChildIsChecked = true;
            }
        }
        return !oneChildIsChecked;
    }

    private ArrayList<SimpleObject> getObjects() {
        return mObjects;
    }

    private HashMap<String, SimpleObject> getObjectsHashMap() {
        return mObjectsHashMap;
    }

    /**
     * The data source follows the target's type. For a nested screen the parent's list is searched
     * for the group with the stored id, and if none matches mObjects stays null. A target of any
     * other type leaves mObjects null and the map empty.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fragment fragment = getTargetFragment();
        if (fragment instanceof FilterFragment) {
            if (getArguments().getBoolean(ARG_IS_ACCOUNT)) {
                FilterFragment cast = (FilterFragment) fragment;
                mObjects = cast.getAccounts();
                mObjectsHashMap = cast.getAccountsList();
            } else {
                FilterFragment cast = (FilterFragment) fragment;
                mObjects = cast.getCategories();
                mObjectsHashMap = cast.getCategoriesList();
            }
        } else if (fragment instanceof SimpleObjectFragment) {
            String objectId = getArguments().getString(ARG_OBJECT_ID);
            SimpleObjectFragment cast = (SimpleObjectFragment) fragment;
            for (SimpleObject simpleObject: cast.getObjects()) {
                if (simpleObject.getId().equals(objectId)) {
                    mObjects = simpleObject.getChildren();
                    break;
                }
            }
            mObjectsHashMap = cast.getObjectsHashMap();
        }
        mCheckAll = getArguments().getBoolean(ARG_CHECK_ALL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_simpleobject_list, container, false);

        // add checkbox for "all check"
        mCheckBox = mActivity.findViewById(R.id.checkboxAB);
        // The checkbox belongs to the activity, not to this layout, so it is shown here and hidden
        // again in onDetach. Each screen resets it to its own starting state.
        mCheckBox.setChecked(mCheckAll);
        mCheckBox.setVisibility(View.VISIBLE);
        mCheckBox.setOnClickListener(v -> {
            mCheckAll = mCheckBox.isChecked();
            // Each item on this level is set, its subtree follows, and its parents are
            // re-evaluated. notifyDataSetChanged then redraws the rows, since their checkboxes are
            // only set during binding.
            for (SimpleObject simpleObject: mObjects) {
                simpleObject.setChecked(mCheckAll);
                if (simpleObject.isGroup()) {
                    updateChildrenStatus(simpleObject.getChildren(), mCheckAll);
                }
                SimpleObject parent = simpleObject.getParent();
                updateParentStatus(mCheckAll, parent);
            }
            mAdapter.notifyDataSetChanged();
        });

        // Set the adapter
        Context context = view.getContext();
        // The layout's root view must itself be the RecyclerView, or this cast fails.
        RecyclerView recyclerView = (RecyclerView) view;
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        mAdapter = new SimpleObjectRecyclerViewAdapter(mObjects, this);
        recyclerView.setAdapter(mAdapter);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCheckBox.setVisibility(View.GONE);
    }

    @Override
    public String getBackStack() {
        return mBackStack;
    }
}
