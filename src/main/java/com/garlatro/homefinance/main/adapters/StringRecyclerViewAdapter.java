// Rows of plain strings in a pick dialog; a tapped row goes back to the dialog's target fragment under EXTRA_TEXT.
package com.garlatro.homefinance.main.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garlatro.homefinance.main.AppContext;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyDialog;

import java.util.List;

/**
 * Each row shows one string from the list; a tap sends that string back and closes the dialog, so
 * the dialog must have a target fragment set before any row is tapped, since the click calls
 * methods on getTargetFragment().
 */
public class StringRecyclerViewAdapter extends RecyclerView.Adapter<StringRecyclerViewAdapter.ViewHolder> {
    /**
     * The caller's list is kept as given, not copied, so later changes to it show only after the
     * adapter is notified.
     */
    private final List<String> mValues;
    private final MyDialog mFragment;

    public StringRecyclerViewAdapter(List<String> items, MyDialog fragment) {
        mValues = items;
        mFragment = fragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_1, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The holder keeps its row's string so the click listener, set anew on every bind, reports
        // the row's current value even after the view has been recycled for another position.
        holder.mItem = mValues.get(position);
        holder.mTextView.setText(holder.mItem);
        holder.mView.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.putExtra(AppContext.EXTRA_TEXT, holder.mItem);
            // The result goes straight to the target fragment's onActivityResult with the dialog's
            // target request code and RESULT_OK, and only then is the dialog dismissed.
            mFragment.getTargetFragment().onActivityResult(mFragment.getTargetRequestCode(), Activity.RESULT_OK, intent);
            mFragment.dismiss();
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView mTextView;
        String mItem;

        ViewHolder(View view) {
            super(view);
            mView = view;
            // simple_list_item_1 holds a single TextView with the id text1.
            mTextView = (TextView) view.findViewById(android.R.id.text1);
        }
    }
}
