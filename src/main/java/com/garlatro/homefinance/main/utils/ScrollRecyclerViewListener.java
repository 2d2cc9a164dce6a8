/*
 * Hides a floating action button while a RecyclerView scrolls down and shows it again on scroll
 * up, unless the pref_key_disable_hidden_buttons preference is true.
 */
package com.garlatro.homefinance.main.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.garlatro.homefinance.main.AppContext;

public class ScrollRecyclerViewListener extends RecyclerView.OnScrollListener
{
    private final FloatingActionButton mFAB;

    public ScrollRecyclerViewListener(View view)
    {
        // The view must be a FloatingActionButton; any other view fails this cast.
        mFAB = (FloatingActionButton)view;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy)
    {
        // The preference is read on every scroll event, so a change takes effect without a new
        // listener.
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(AppContext.get());

        boolean disabled = preferences.getBoolean("pref_key_disable_hidden_buttons", false);

        if (!disabled)
        {
            if (dy > 0)
                mFAB.hide();
            else if (dy < 0)
                mFAB.show();
        }
    }
}
