/*
 * Base dialog fragment that keeps the activity it is attached to in mActivity for subclasses.
 */
package com.garlatro.homefinance.main.gui.fragments.common.abstracts;

import android.app.Activity;
import android.app.DialogFragment;

public abstract class MyDialog extends DialogFragment {
    protected Activity mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }
}
