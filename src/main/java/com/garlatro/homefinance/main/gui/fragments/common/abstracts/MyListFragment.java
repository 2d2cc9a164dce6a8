/*
 * List fragment base that requires hooks for filling the action bar and creating a new item.
 */
package com.garlatro.homefinance.main.gui.fragments.common.abstracts;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

import com.garlatro.homefinance.main.interfaces.CallBacks;
import com.garlatro.homefinance.main.interfaces.ListInterface;

public abstract class MyListFragment extends MyFragment implements ListInterface {

    /**
     * These fields hide the same-named fields of MyFragment. super.onAttach fills the parent's
     * copies and onAttach here fills these, so both point at the same activity.
     */
    protected AppCompatActivity mActivity;
    protected CallBacks mCallBacks;

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mActivity = (AppCompatActivity) activity;
        mCallBacks = (CallBacks) activity;
    }

    protected abstract void fillActionBar();

    protected abstract void createNewItem();
}
