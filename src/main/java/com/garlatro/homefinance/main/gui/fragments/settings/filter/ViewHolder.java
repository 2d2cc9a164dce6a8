/*
 * Holds the views of one fragment_simpleobject row for SimpleObjectRecyclerViewAdapter, looked up
 * once per holder, plus the SimpleObject last bound to it.
 */
package com.garlatro.homefinance.main.gui.fragments.settings.filter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.gui.fragments.settings.filter.dummy.SimpleObject;

public class ViewHolder extends RecyclerView.ViewHolder {
    public final TextView mName;
    public final ImageView mIV;
    final View mView;
    final CheckBox mCheckbox;
    final ImageView mArrowIV;
    /**
     * Reassigned on each bind. The row's listeners read it when they run, so after recycling they
     * act on the current item.
     */
    SimpleObject mItem;

    public ViewHolder(View view) {
        super(view);
        mView = view;
        mName = (TextView) view.findViewById(R.id.name_TextView);
        mCheckbox = view.findViewById(R.id.checkbox);
        mIV = (ImageView) view.findViewById(R.id.imageView);
        mArrowIV = (ImageView) view.findViewById(R.id.rightArrow_imageView);
    }

    @Override
    public String toString() {
        return super.toString() + " '" + mName.getText() + "'";
    }
}
