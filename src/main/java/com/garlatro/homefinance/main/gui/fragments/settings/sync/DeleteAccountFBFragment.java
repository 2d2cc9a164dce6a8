/*
 * Screen for deleting the signed-in Firebase account. The entered email and password must match
 * the locally stored account before anything is removed. Only gold subscribers get that far. After
 * a match, the user's database node is removed and the auth user is deleted. On success the stored
 * credentials are cleared, the background sync service is stopped, the user is signed out, and the
 * login screen is shown.
 */
package com.garlatro.homefinance.main.gui.fragments.settings.sync;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.google.firebase.auth.FirebaseUser;
import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyFragment;
import com.garlatro.homefinance.main.interfaces.Sync;
import com.garlatro.homefinance.main.utils.CommonUtils;
import com.garlatro.homefinance.main.utils.FBPack.AccountFB;
import com.garlatro.homefinance.main.utils.FBPack.FB;
import com.garlatro.homefinance.main.utils.services.FirebaseBackgroundService;

import java.util.Calendar;

@SuppressWarnings("FieldCanBeLocal")
public class DeleteAccountFBFragment extends MyFragment implements Sync {

  private final String mBackStack;

  private EditText mEmailET;
  private EditText mPasswordET;

  public DeleteAccountFBFragment() {
    mBackStack =
        DeleteAccountFBFragment.class.getSimpleName() + Calendar.getInstance().getTimeInMillis();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    ActionBar actionBar = mActivity.getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setTitle(R.string.deletingAccount);
      actionBar.setHomeAsUpIndicator(R.mipmap.ic_back);
    }

    final FB fb = FB.getInstance();

    // FB is re-authenticated each time the view is built, before the user presses anything.
    fb.reAuthenticate();

    View view = inflater.inflate(R.layout.fragment_delete_account_fb, container, false);

    View deleteAccount_Button = view.findViewById(R.id.deleteAccount_Button);
    mEmailET = view.findViewById(R.id.email_editText);
    AccountFB account = new AccountFB();
    // The email field is pre-filled from the stored account. The password field is left for the
    // user to type.
    mEmailET.setText(account.email);
    mPasswordET = view.findViewById(R.id.password_editText);
    deleteAccount_Button.setOnClickListener((v) -> {
      CommonUtils.hideKeyboard(mActivity);
      if (v.getId() == R.id.deleteAccount_Button) {
        if (!AppManager.get().getSubscriptios().isGold()) {
          CommonUtils.alert(mActivity,
              mActivity.getString(R.string.functionality_not_available_title),
              mActivity.getString(R.string.functionality_not_available_text));
          return;
        }
        // A fresh AccountFB is read at press time, so credentials saved after the view was built
        // are used. Both stored values must be non-empty. For example, if the stored password is
        // empty, every press shows the incorrect-password toast.
        AccountFB acc = new AccountFB();
        if (!acc.email.isEmpty()
            && !acc.pswd.isEmpty()
            && acc.email.equals(mEmailET.getText().toString())
            && acc.pswd.equals(mPasswordET.getText().toString())) {
          // The database node removal is started but not awaited. The auth user deletion is issued
          // right after it.
          fb.getUserRef().removeValue();
          FirebaseUser user = fb.getCurrentUser();
          user.delete()
              .addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                  // The credentials are cleared with empty strings. This makes a later comparison
                  // on this screen fail because of the non-empty checks above.
                  AccountFB.saveAccount("", "");
                  mActivity.stopService(
                      new Intent(mActivity, FirebaseBackgroundService.class));
                  fb.signOut();
                  CommonUtils.alert(mActivity, mActivity.getString(R.string.accountFBDeleted));
                  // The login flag is reset before the login screen replaces this one.
                  AppManager.get().setHasLoginPassword(false);
                  LoginFBFragment loginFBFragment = new LoginFBFragment();
                  CommonUtils.setFragment(mActivity, loginFBFragment,
                      loginFBFragment.getBackStack(), true);
                } else if (task.getException() != null) {
                  CommonUtils.alert(mActivity, task.getException().toString());
                }
              });
        } else {
          Toast.makeText(mActivity, R.string.incorrectPasswordLogin, Toast.LENGTH_SHORT).show();
        }
      }
    });
    return view;
  }

  @Override
  public String getBackStack() {
    return mBackStack;
  }
}
