/*
 * Base fragment that, on attach, stores the host activity both as an AppCompatActivity and as
 * CallBacks, so a host that is not both makes the casts throw ClassCastException. Subclasses
 * supply a back-stack tag.
 */
package com.garlatro.homefinance.main.gui.fragments.common.abstracts;

import android.app.Activity;
import android.app.Fragment;

import androidx.appcompat.app.AppCompatActivity;

import com.garlatro.homefinance.main.interfaces.CallBacks;

public abstract class MyFragment extends Fragment {

    protected AppCompatActivity mActivity;
    protected CallBacks mCallBacks;

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mActivity = (AppCompatActivity) activity;
        mCallBacks = (CallBacks) activity;
    }

    public abstract String getBackStack();
}
