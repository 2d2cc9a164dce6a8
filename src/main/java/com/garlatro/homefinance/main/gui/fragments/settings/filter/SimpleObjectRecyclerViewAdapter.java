/*
 * Binds one level of SimpleObject items to checkable rows and routes taps. A checkbox tap changes
 * the item and propagates through SimpleObjectFragment's static helpers. A tap on a group row
 * opens a nested SimpleObjectFragment for its children, and a tap on a leaf row toggles it the way
 * the checkbox would.
 */
package com.garlatro.homefinance.main.gui.fragments.settings.filter;

import android.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.gui.fragments.settings.filter.dummy.SimpleObject;
import com.garlatro.homefinance.main.utils.CommonUtils;

import java.util.ArrayList;

/**
 * {@link RecyclerView.Adapter} that displays checkable {@link SimpleObject} entries.
 */
class SimpleObjectRecyclerViewAdapter extends RecyclerView.Adapter<ViewHolder> {
    private final ArrayList<SimpleObject> mValues;
    private final SimpleObjectFragment mFragment;

    public SimpleObjectRecyclerViewAdapter(ArrayList<SimpleObject> items, SimpleObjectFragment fragment) {
        mValues = items;
        mFragment = fragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_simpleobject, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.mName.setText(holder.mItem.getName());
        holder.mIV.setImageBitmap(CommonUtils.getImageBitmap(holder.mItem.getImage()));

        // arrow right
        if (holder.mItem.isGroup()) {
            holder.mArrowIV.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the arrow's space, so leaf rows and group rows line
            // up.
            holder.mArrowIV.setVisibility(View.INVISIBLE);
        }

        // checkbox
        holder.mCheckbox.setChecked(holder.mItem.isChecked());
        // setChecked runs before the listener is attached, and a click listener does not fire on
        // setChecked, so binding alone never changes the data.
        holder.mCheckbox.setOnClickListener(v -> {
            boolean check = ((CheckBox)v).isChecked();
            holder.mItem.setChecked(check);
            if (holder.mItem.isGroup()) {
                SimpleObjectFragment.updateChildrenStatus(holder.mItem.getChildren(), check);
            }
            SimpleObjectFragment.updateParentStatus(check, holder.mItem.getParent());
        });

        holder.mView.setOnClickListener(v -> {
            if (holder.mItem.isGroup()) {
                // click on list entry with children
                FragmentManager fragmentManager = mFragment.getFragmentManager();
                // The nested screen targets this fragment so it can find the group's children by
                // id in getObjects, and it starts its all-checkbox from the group's checked state.
                SimpleObjectFragment targetFragment = SimpleObjectFragment.newInstance(holder.mItem.getId(), holder.mItem.isChecked());
                String backStack = targetFragment.getBackStack();
                targetFragment.setTargetFragment(mFragment, 0);
                fragmentManager.beginTransaction().replace(R.id.masterFragmentContainer, targetFragment).addToBackStack(backStack).commit();
            } else {
                // click on list entry without children
                holder.mItem.setChecked(!holder.mItem.isChecked());
                holder.mCheckbox.setChecked(holder.mItem.isChecked());
                SimpleObjectFragment.updateParentStatus(holder.mItem.isChecked(), holder.mItem.getParent());
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }
}
