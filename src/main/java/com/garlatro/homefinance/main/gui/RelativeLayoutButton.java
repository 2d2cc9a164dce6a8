/*
 * Takes the place of the RelativeLayout with the given id in a root view and acts as one clickable
 * button. The constructor moves that layout's children, params and background into itself and
 * turns off the children's clicks and focus so touches reach the container. Setters then reach the
 * children with ids textViewBtn and imageViewBtn and skip quietly when either is missing or of
 * another type.
 */
package com.garlatro.homefinance.main.gui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlatro.homefinance.R;

public class RelativeLayoutButton extends RelativeLayout {

    @SuppressWarnings("all")
    public RelativeLayoutButton(Context context, View rootView, int id) {
        super(context);
        if (!(context instanceof Activity))
            return;
        View view = rootView.findViewById(id);
        if (!(view instanceof RelativeLayout))
            return;
        RelativeLayout relativeLayout = (RelativeLayout) view;
        setLayoutParams(relativeLayout.getLayoutParams());
        // Created only to read a Button's default text colors, which every moved TextView takes
        // on; it is never added to the layout.
        Button b = new Button(context);
        setBackground(view.getBackground());
        // Each child is detached before addView, because Android throws when a view that still has
        // a parent is added.
        while (relativeLayout.getChildCount() > 0) {
            View child = relativeLayout.getChildAt(0);
            relativeLayout.removeViewAt(0);
            addView(child);
            if (child instanceof TextView)
                ((TextView) child).setTextColor(b.getTextColors());
            // With the children made inert, clicks and focus land on this container instead.
            child.setClickable(false);
            child.setFocusable(false);
            child.setFocusableInTouchMode(false);
        }
        relativeLayout.removeAllViews();
        setClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(false);
        // Puts this view at the placeholder's index in the parent, so the order of siblings is
        // kept.
        ViewGroup viewGroup =  (ViewGroup)relativeLayout.getParent();
        int index = viewGroup.indexOfChild(relativeLayout);
        viewGroup.removeView(relativeLayout);
        viewGroup.addView(this, index);
        // Reuses the placeholder's id so that later findViewById calls return this button.
        setId(id);
    }

    public void setText(CharSequence s) {
        View v = findViewById(R.id.textViewBtn);
        if (v instanceof TextView)
            ((TextView)v).setText(s);
    }

    public void setHint(CharSequence s) {
        View v = findViewById(R.id.textViewBtn);
        if (v instanceof TextView)
            ((TextView)v).setHint(s);
    }

    /**
     * Also makes the image visible, since it may start hidden in the layout.
     */
    public void setImageResource(int r) {
        View v = findViewById(R.id.imageViewBtn);
        if (v instanceof ImageView) {
            ((ImageView) v).setImageResource(r);
            v.setVisibility(VISIBLE);
        }
    }

    public void setImageBitmap(Bitmap bm) {
        View v = findViewById(R.id.imageViewBtn);
        if (v instanceof ImageView) {
            ((ImageView) v).setImageBitmap(bm);
            v.setVisibility(VISIBLE);
        }
    }
}
