/*
 * Screen for changing the password of the signed-in Firebase email account. Only gold subscribers
 * get past the first check. The four fields are then checked in order. The user is
 * re-authenticated with the entered email and old password, and the new password is set. After
 * that the new password is saved in local preferences, FB is asked to re-authenticate, and the
 * screen is popped. Each instance gets its own back-stack tag when it is constructed.
 */
package com.garlatro.homefinance.main.gui.fragments.settings.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseUser;
import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppContext;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyFragment;
import com.garlatro.homefinance.main.interfaces.Sync;
import com.garlatro.homefinance.main.utils.CommonUtils;
import com.garlatro.homefinance.main.utils.FBPack.AccountFB;
import com.garlatro.homefinance.main.utils.FBPack.FB;
import com.garlatro.homefinance.main.utils.ImageUtils;

import java.util.Calendar;

@SuppressWarnings("FieldCanBeLocal")
public class ChangePasswordFBFragment extends MyFragment implements Sync {

  /**
   * The class name followed by the current time in milliseconds. Two instances created at
   * different moments therefore get distinct back-stack entries.
   */
  private final String mBackStack;

  private static final String ARG_LOGIN = "login";

  private String mLogin;
  private EditText mEmailET;
  private EditText mOldPasswordET;
  private EditText mPasswordET;
  private EditText mRepeatPasswordET;

  public ChangePasswordFBFragment() {
    mBackStack =
        ChangePasswordFBFragment.class.getSimpleName() + Calendar.getInstance().getTimeInMillis();
  }

  /**
   * The login goes into the arguments bundle, which the framework restores when it re-creates the
   * fragment. A plain field would not survive that.
   */
  public static ChangePasswordFBFragment newInstance(String login) {
    ChangePasswordFBFragment fragment = new ChangePasswordFBFragment();
    Bundle args = new Bundle();
    args.putString(ARG_LOGIN, login);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The arguments are null when the fragment is built with the bare constructor. In that case
    // mLogin stays null.
    if (getArguments() != null) {
      mLogin = getArguments().getString(ARG_LOGIN);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    ActionBar actionBar = mActivity.getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setTitle(R.string.changingPassword);
      actionBar.setHomeAsUpIndicator(R.mipmap.ic_back);
    }

    View view = inflater.inflate(R.layout.fragment_change_password_fb, container, false);

    View changePassword_Button = view.findViewById(R.id.changePassword_Button);
    mEmailET = view.findViewById(R.id.email_editText);
    AccountFB account = new AccountFB();
    mEmailET.setText(account.email);

    mOldPasswordET = view.findViewById(R.id.oldPassword_editText);
    mPasswordET = view.findViewById(R.id.password_editText);
    mRepeatPasswordET = view.findViewById(R.id.repeatPassword_editText);
    // This overwrites the stored account email set a few lines above. The login argument is what
    // the field finally shows.
    mEmailET.setText(mLogin);

    changePassword_Button.setOnClickListener((v) -> {
      CommonUtils.hideKeyboard(mActivity);
      if (v.getId() == R.id.changePassword_Button) {
        changePassword();
      }
    });
    return view;
  }

  /**
   * Each press shows at most one kind of feedback. Only the first empty field, taken in the order
   * email, old, new, repeat, gets a red hint. For example, if the old and new passwords are both
   * empty, only the old-password hint turns red. Firebase work starts only when all four fields
   * are filled and the two new entries match.
   */
  private void changePassword() {
    if (!AppManager.get().getSubscriptios().isGold()) {
      CommonUtils.alert(mActivity,
          mActivity.getString(R.string.functionality_not_available_title),
          mActivity.getString(R.string.functionality_not_available_text));
      return;
    }
    String email = mEmailET.getText().toString();
    String password = mPasswordET.getText().toString();
    String oldPassword = mOldPasswordET.getText().toString();
    String repeatPassword = mRepeatPasswordET.getText().toString();

    if (email.isEmpty()) {
      mEmailET.setHintTextColor(ImageUtils.getColor(R.color.red));
    } else if (oldPassword.isEmpty()) {
      mOldPasswordET.setHintTextColor(ImageUtils.getColor(R.color.red));
    } else if (password.isEmpty()) {
      mPasswordET.setHintTextColor(ImageUtils.getColor(R.color.red));
    } else if (repeatPassword.isEmpty()) {
      mRepeatPasswordET.setHintTextColor(ImageUtils.getColor(R.color.red));
    } else if (!password.equals(repeatPassword)) {
      String toastBadPassword = mActivity.getString(R.string.badPassword);
      Toast.makeText(mActivity, toastBadPassword, Toast.LENGTH_SHORT).show();
    } else {
      // Firebase requires a recent sign-in before updatePassword. So the entered email and old
      // password are verified first, and the update is nested inside that callback.
      FirebaseUser user = FB.getInstance().getCurrentUser();
      user.reauthenticate(EmailAuthProvider.getCredential(email, oldPassword))
          .addOnCompleteListener(task0 -> {
            // A failed re-authentication stops the chain. An alert appears only when the task
            // carries an exception.
            if (!task0.isSuccessful()) {
              if (task0.getException() != null) {
                CommonUtils.alert(mActivity, task0.getException().toString());
              }
              return;
            }
            user.updatePassword(password)
                .addOnCompleteListener(task1 -> {
                  if (task1.isSuccessful()) {
                    CommonUtils.alert(mActivity, mActivity.getString(R.string.successChangingPassword));
                    // This reads the new-password field again rather than using the captured
                    // value. The field is unchanged since the press, so both hold the same text.
                    updatePassword();
                    FB.getInstance().reAuthenticate();
                    // The screen may have been left before the answer came.
                    if (isAdded()) getFragmentManager().popBackStack();
                  } else if (task1.getException() != null) {
                    CommonUtils.alert(mActivity, task1.getException().toString());
                  }
                });
          });
    }
  }

  /**
   * Writes the new-password field's text to the PREF_FB preferences under "pref_key_password".
   * apply() commits the write in the background without blocking the caller.
   */
  private void updatePassword() {
    String password = mPasswordET.getText().toString();
    SharedPreferences pref = AppManager.get().getAppContext().getSharedPreferences(AppContext.PREF_FB, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();
    editor.putString("pref_key_password", password);
    editor.apply();
  }

  @Override
  public String getBackStack() {
    return mBackStack;
  }
}
