/*
 * Shows the two filter rows of FilterFragment, each with a name and an image, and turns a tap on
 * either into a SimpleObjectFragment for accounts or for categories. The new fragment gets
 * FilterFragment as its target so it can fetch the lists and maps to edit. It is placed in the
 * master container on the back stack, so leaving it returns here.
 */
package com.garlatro.homefinance.main.gui.fragments.settings.filter;

import android.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppContext;
import com.garlatro.homefinance.main.objects.service.Filter;
import com.garlatro.homefinance.main.utils.CommonUtils;

import java.util.ArrayList;

public class FilterRecyclerViewAdapter extends RecyclerView.Adapter<FilterRecyclerViewAdapter.ViewHolder> {
    private final ArrayList<Filter> mValues;
    private final FilterFragment mFragment;
    /**
     * True when FilterFragment was opened without an account id, and passed on as the picker's
     * initial all-checked state. For example, an account id given means false, so the all-checkbox
     * starts unchecked.
     */
    private final boolean mAccountIdEmpty;
    private final boolean mCategoryIdEmpty;

    FilterRecyclerViewAdapter(ArrayList<Filter> items, FilterFragment fragment, String accountId, String categoryId) {
        mValues = items;
        mFragment = fragment;
        mAccountIdEmpty = accountId == null;
        mCategoryIdEmpty = categoryId == null;
    }

    @Override
    public FilterRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                   int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_filter, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final FilterRecyclerViewAdapter.ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.mNameView.setText(holder.mItem.getName());
        holder.mIV.setImageBitmap(CommonUtils.getImageBitmap(holder.mItem.getImage()));
        holder.mView.setOnClickListener(v -> {
            String accounts = AppContext.get().getString(R.string.accounts);
            // A row whose name equals the accounts string opens the account picker, and any other
            // row opens the category picker.
            if (holder.mItem.getName().equals(accounts)) {
                // click on accounts
                FragmentManager fragmentManager = mFragment.getFragmentManager();
                SimpleObjectFragment targetFragment = SimpleObjectFragment.newInstance(true, mAccountIdEmpty);
                String backStack = targetFragment.getBackStack();
                // The target link is how SimpleObjectFragment.onCreate reaches the lists; without
                // it that fragment finds no list to show.
                targetFragment.setTargetFragment(mFragment, 0);
                // Replacing hides this screen, and the back-stack entry named after the picker
                // lets popBackStack bring this screen back.
                fragmentManager.beginTransaction().replace(R.id.masterFragmentContainer, targetFragment).addToBackStack(backStack).commit();
            } else {
                // click on categories
                FragmentManager fragmentManager = mFragment.getFragmentManager();
                SimpleObjectFragment targetFragment = SimpleObjectFragment.newInstance(false, mCategoryIdEmpty);
                String backStack = targetFragment.getBackStack();
                targetFragment.setTargetFragment(mFragment, 0);
                fragmentManager.beginTransaction().replace(R.id.masterFragmentContainer, targetFragment).addToBackStack(backStack).commit();
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView mNameView;
        final ImageView mIV;
        Filter mItem;

        ViewHolder(View view) {
            super(view);
            mView = view;
            mNameView = (TextView) view.findViewById(R.id.id);
            mIV = (ImageView) view.findViewById(R.id.imageView);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mNameView.getText() + "'";
        }
    }
}
