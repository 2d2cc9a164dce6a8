/*
 * Shows a settings dialog with two toggles, one for showing a debt in the balance and one for
 * hiding it from the main screen, and returns their states to the target fragment. newInstance
 * stores the two starting flags in the arguments, and onCreateDialog reads them back to preset the
 * toggles. Pressing OK makes sendResult read the current toggle states into an Intent and pass it
 * to the target's onActivityResult with RESULT_OK. Cancel only dismisses the dialog, so the target
 * gets nothing back.
 */
package com.garlatro.homefinance.main.gui.fragments.dialogfragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Switch;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyDialog;

public class SettingsDebtDialogFragment extends MyDialog {

    public static final String EXTRA_SHOW_IN_BALANCE = "com.garlatro.homefinance.main.gui.fragments.dialogfragments.show_in_balance";
    public static final String EXTRA_HIDE_FROM_MAIN_SCREEN = "com.garlatro.homefinance.main.gui.fragments.dialogfragments.hide_from_main_screen";

    /**
     * Both fields are typed as View because the inflated layout may supply either a CheckBox or a
     * Switch; every read and write casts to whichever it is, so any other widget type would fail
     * the cast.
     */
    private View mShowInBalance;
    private View mHideFromMainScreen;

    /**
     * The parameter order (hideFromMainScreen, then showInBalance) differs from the order of the
     * extras, so callers must pass them in this order.
     */
    public static SettingsDebtDialogFragment newInstance(boolean hideFromMainScreen, boolean showInBalance){
        Bundle args = new Bundle();
        args.putBoolean(EXTRA_SHOW_IN_BALANCE, showInBalance);
        args.putBoolean(EXTRA_HIDE_FROM_MAIN_SCREEN, hideFromMainScreen);
        SettingsDebtDialogFragment f = new SettingsDebtDialogFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This relies on arguments having been set, as newInstance does; a missing key reads as
        // false.
        boolean showInBalance = getArguments().getBoolean(EXTRA_SHOW_IN_BALANCE);
        boolean hideFromMainScreen = getArguments().getBoolean(EXTRA_HIDE_FROM_MAIN_SCREEN);

        View content = mActivity.getLayoutInflater().inflate(R.layout.settings_debt, null);
        mShowInBalance = content.findViewById(R.id.showInBalance_checkBox);
        mHideFromMainScreen = content.findViewById(R.id.hideFroMainScreen_checkBox);
        // The flags only ever tick a toggle: a false flag leaves the toggle in whatever state the
        // layout gives it.
        if (showInBalance){
            if (mShowInBalance instanceof CheckBox)
                ((CheckBox)mShowInBalance).setChecked(true);
            else
                ((Switch)mShowInBalance).setChecked(true);
        }
        if (hideFromMainScreen){
            if (mHideFromMainScreen instanceof CheckBox)
                ((CheckBox)mHideFromMainScreen).setChecked(true);
            else
                ((Switch)mHideFromMainScreen).setChecked(true);
        }
        // Only the positive button sends a result; the negative button dismisses without reporting
        // anything.
        return new AlertDialog.Builder(mActivity) 
                .setView(content)
                .setTitle(R.string.settings)
                .setPositiveButton("OK", (dialog, which) -> {
                    sendResult();
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    dialog.dismiss();
                })
                .create();
    }

    private void sendResult(){
        // Without a target fragment the choice is dropped silently.
        if (getTargetFragment() == null) return;
        Intent intent = new Intent();
        if (mShowInBalance instanceof CheckBox)
            intent.putExtra(EXTRA_SHOW_IN_BALANCE, ((CheckBox)mShowInBalance).isChecked());
        else
            intent.putExtra(EXTRA_SHOW_IN_BALANCE, ((Switch)mShowInBalance).isChecked());
        if (mHideFromMainScreen instanceof CheckBox)
            intent.putExtra(EXTRA_HIDE_FROM_MAIN_SCREEN, ((CheckBox)mHideFromMainScreen).isChecked());
        else
            intent.putExtra(EXTRA_HIDE_FROM_MAIN_SCREEN, ((Switch)mHideFromMainScreen).isChecked());
        // The result goes straight to the target's onActivityResult under its request code, so the
        // target receives it at once rather than through the activity.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
    }

}
