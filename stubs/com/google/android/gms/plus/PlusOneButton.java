// Stand-in for com.google.android.gms.plus.PlusOneButton (Google Play services plus, retired): a plain "+1" button, shown disabled.
package com.google.android.gms.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class PlusOneButton extends Button {

    public PlusOneButton(Context context) {
        super(context);
        init();
    }

    public PlusOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /** The button draws its own label; the +1 service is gone, so it shows disabled. */
    private void init() {
        setText("+1");
        setEnabled(false);
    }

    /**
     * The +1 service is gone, so there is nothing to tie the button to.
     */
    public void initialize(String url, int activityRequestCode) {
    }
}
