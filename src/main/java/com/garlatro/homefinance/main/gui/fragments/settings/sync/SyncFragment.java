/*
 * Backs the cloud-account settings screen. Four buttons lead to changing the password, deleting
 * the account, logging out or sending data, and a gold subscription is required before any of them
 * acts. onCreate builds two progress dialogs and starts a CheckSync thread. Every two seconds that
 * thread reads the "syncing", "SendData" and "SendDataMax" values through DbConstants and shows or
 * dismisses the dialogs on the UI thread. onDestroy clears the shared run flag, which ends that
 * loop, and closes both dialogs. Logout and sync both stop FirebaseBackgroundService before going
 * on.
 */
package com.garlatro.homefinance.main.gui.fragments.settings.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.database.db.DbConstants;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyFragment;
import com.garlatro.homefinance.main.utils.CommonUtils;
import com.garlatro.homefinance.main.utils.FBPack.AccountFB;
import com.garlatro.homefinance.main.utils.FBPack.FB;
import com.garlatro.homefinance.main.utils.FBPack.FBSendData;
import com.garlatro.homefinance.main.utils.services.FirebaseBackgroundService;

import java.util.Calendar;

public class SyncFragment extends MyFragment implements View.OnClickListener {
    /**
     * The back-stack tag gets the creation time in milliseconds appended, so two instances created
     * at different moments get different tags.
     */
    private final String mBackStack = "SyncFragment" + Calendar.getInstance().getTimeInMillis();
    /**
     * onDestroy writes this flag on the main thread and the CheckSync loop reads it on its own
     * thread, so it must be volatile for the loop to see the change and stop.
     */
    private volatile boolean run = true;
    /**
     * Shown while the "syncing" flag is set. dialogSend shows the progress of sending as a
     * horizontal bar.
     */
    ProgressDialog dialogSync;
    ProgressDialog dialogSend;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both dialogs are created here, before the thread starts, because CheckSync uses them
        // straight away.
        dialogSync = new ProgressDialog(mActivity);
        dialogSend = new ProgressDialog(mActivity);
        new Thread(new CheckSync()).start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ActionBar actionBar = mActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.sync);
            actionBar.setHomeAsUpIndicator(R.mipmap.ic_back);
        }
        // Each id must exist in fragment_sync, or the setOnClickListener call below throws a
        // NullPointerException.
        View view = inflater.inflate(R.layout.fragment_sync, container, false);
        View changePassword = view.findViewById(R.id.changePassword_Button);
        View deleteAccount = view.findViewById(R.id.deleteAccount_Button);
        View logout = view.findViewById(R.id.logout_Button);
        View sync = view.findViewById(R.id.sync_Button);

        changePassword.setOnClickListener(this);
        deleteAccount.setOnClickListener(this);
        logout.setOnClickListener(this);
        sync.setOnClickListener(this);
        return view;
    }

    @Override
    public String getBackStack() {
        return mBackStack;
    }

    @Override
    public void onClick(View view) {
        // Non-gold users get an alert and nothing else happens, whichever of the four buttons was
        // pressed.
        if (!AppManager.get().getSubscriptios().isGold()) {
            CommonUtils.alert(mActivity,
                    mActivity.getString(R.string.functionality_not_available_title),
                    mActivity.getString(R.string.functionality_not_available_text));
            return;
        }
        switch (view.getId()) {
            case R.id.changePassword_Button:
                ChangePasswordFBFragment changePasswordFBFragment ;
                changePasswordFBFragment = ChangePasswordFBFragment.newInstance(
                        new AccountFB().email
                );
                CommonUtils.setFragment(mActivity,changePasswordFBFragment,changePasswordFBFragment.getBackStack(),false);
                break;
            case R.id.deleteAccount_Button:
                DeleteAccountFBFragment deleteAccountFBFragment = new DeleteAccountFBFragment();
                CommonUtils.setFragment(mActivity,deleteAccountFBFragment,deleteAccountFBFragment.getBackStack(),false);
                break;
            case R.id.logout_Button:
                // Sign out, remove the stored password from the "pref_fb" preferences, stop the
                // background service and clear the login-password flag, then open the login
                // fragment. Only this branch passes true to setFragment; the others pass false.
                FB.getInstance().signOut();
                SharedPreferences.Editor editor = mActivity.getSharedPreferences("pref_fb", Context.MODE_PRIVATE).edit();
                editor.remove("pref_key_password");
                editor.apply();
                mActivity.stopService(new Intent(mActivity, FirebaseBackgroundService.class));
                AppManager.get().setHasLoginPassword(false);
                LoginFBFragment loginFBFragment = new LoginFBFragment();
                CommonUtils.setFragment(mActivity,loginFBFragment,loginFBFragment.getBackStack(),true);
                break;
            case R.id.sync_Button:
                // The background service is stopped before FBSendData starts on a separate thread.
                mActivity.stopService(new Intent(mActivity, FirebaseBackgroundService.class));
                new Thread(new FBSendData()).start();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The loop sees the cleared flag after its current sleep, at most about two seconds later.
        run = false;
        dialogSync.dismiss();
        dialogSend.dismiss();
    }

    /**
     * Polling loop that runs off the main thread. It reads flags from the database and changes
     * dialog visibility only when the flag and the current dialog state disagree.
     */
    private class CheckSync implements Runnable {

        @Override
        public void run() {
            dialogSync.setTitle(mActivity.getString(R.string.sync));
            dialogSync.setMessage(mActivity.getString(R.string.importFromCloud));
            dialogSend.setTitle(mActivity.getString(R.string.sync));
            dialogSend.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            Looper.myLooper();
            // Gives this worker thread a Looper. Calling it a second time on the same thread would
            // throw, and it runs once per thread here.
            Looper.prepare();
            do {
                // When "syncing" is true and the dialog is hidden it is shown, and when "syncing"
                // is false and the dialog is showing it is dismissed. Otherwise nothing changes.
                boolean sync = DbConstants.getBooleanValue("syncing");
                boolean showDialogSync = dialogSync.isShowing();

                if (sync && !showDialogSync) {
                    try {
                        // getActivity() returns null once the fragment is detached. The resulting
                        // NullPointerException is caught and ignored, and the loop goes on.
                        getActivity().runOnUiThread(() -> dialogSync.show());
                    }catch (NullPointerException mE){
                    }
                }
                if (!sync && showDialogSync) {
                    try {
                        getActivity().runOnUiThread(() -> dialogSync.dismiss());
                    }catch (NullPointerException mE){
                    }
                }

                // SendData holds the current progress as a decimal string. A non-numeric value
                // makes parseInt throw NumberFormatException, which is not caught here and ends
                // the thread.
                String sendData = DbConstants.getValue("SendData");
                if (FB.getInstance().isCreate() && sendData != null) {
                    dialogSend.setProgress(Integer.parseInt(sendData));
                    // The max is read only while it is still 0, so it is set once. For example,
                    // SendDataMax "250" gives a max of 250, and SendData "100" then shows 100 of
                    // 250.
                    if(dialogSend.getMax() == 0){
                        String sendDataMax = DbConstants.getValue("SendDataMax");
                        if(sendDataMax!=null)
                            dialogSend.setMax(Integer.parseInt(sendDataMax));
                    }
                    if (!dialogSend.isShowing()) {
                        try {
                            getActivity().runOnUiThread(() -> dialogSend.show());
                        }catch (NullPointerException mE){
                        }
                    }
                } else if (dialogSend.isShowing()) {
                    try {
                        getActivity().runOnUiThread(() -> dialogSend.dismiss());
                    }catch (NullPointerException mE){
                    }
                }

                try {
                    // Poll interval of two seconds. An interruption is only logged, and the loop
                    // continues while run is true.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (run);
        }
    }

}
