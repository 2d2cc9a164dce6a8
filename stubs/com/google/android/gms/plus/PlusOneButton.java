// Stand-in for com.google.android.gms.plus.PlusOneButton (Google Play services plus, retired): a plain View.
package com.google.android.gms.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class PlusOneButton extends View {

    public PlusOneButton(Context context) {
        super(context);
    }

    public PlusOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The +1 service is gone, so there is nothing to tie the button to.
     */
    public void initialize(String url, int activityRequestCode) {
    }
}
