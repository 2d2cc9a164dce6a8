/*
 * Email sign-in screen for sync. It also leads to the forgot-password and create-account screens.
 * The email field is pre-filled from the stored account. Every click first hides the keyboard and
 * requires a gold subscription. Sign-in runs through Firebase: on success FB.onAuthenticated
 * receives the credentials and the sync screen replaces this one, and on failure the error message
 * is shown. The other two links open their screens and pass along the email typed so far.
 */
package com.garlatro.homefinance.main.gui.fragments.settings.sync;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyFragment;
import com.garlatro.homefinance.main.utils.CommonUtils;
import com.garlatro.homefinance.main.utils.FBPack.AccountFB;
import com.garlatro.homefinance.main.utils.FBPack.FB;

import java.util.Calendar;
import java.util.Objects;

@SuppressWarnings("FieldCanBeLocal")
public class LoginFBFragment extends MyFragment implements
    View.OnClickListener {

  /**
   * The class name plus the construction time in milliseconds, so each instance gets a distinct
   * back-stack tag.
   */
  private final String mBackStack;

  private EditText mEmailET;
  private EditText mPasswordET;

  public LoginFBFragment() {
    mBackStack =
        LoginFBFragment.class.getSimpleName() + Calendar.getInstance().getTimeInMillis();
  }

  /**
   * The activity is a parameter, and both result branches use that activity rather than this
   * fragment's field. The email and password are captured for the success branch.
   */
  public void login(AppCompatActivity activity, String email, String password) {
    FirebaseAuth auth = FB.getInstance().getAuth();
    auth.signInWithEmailAndPassword(email, password)
        .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
          @Override
          public void onComplete(Task<AuthResult> task) {
            if (task.isSuccessful()) {
              FB.getInstance().onAuthenticated(email, password);
              SyncFragment syncFragment = new SyncFragment();
              CommonUtils.setFragment(activity, syncFragment, syncFragment.getBackStack(), true);
            } else {
              CommonUtils.logW("signInWithEmail:failure", task.getException());
              // requireNonNull throws if Firebase reports failure without an exception. Otherwise
              // the exception's message becomes the alert text.
              onAuthenticationError(Objects.requireNonNull(task.getException()));
            }
          }

          private void onAuthenticationError(Exception e) {
            CommonUtils.alert(activity, e.getMessage());
          }
        });
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    ActionBar actionBar = mActivity.getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setTitle(R.string.sync);
      actionBar.setHomeAsUpIndicator(R.mipmap.ic_back);
    }

    View view = inflater.inflate(R.layout.fragment_login_fb, container, false);

    View createAccount_TV = view.findViewById(R.id.createAccount_textView);
    View forgotPassword_TV = view.findViewById(R.id.forgotPassword_textView);
    View signIn_Button = view.findViewById(R.id.signIn_Button);
    mEmailET = view.findViewById(R.id.email_editText);
    AccountFB account = new AccountFB();
    // A fresh AccountFB supplies the stored email. The password field is always left for the user
    // to type.
    mEmailET.setText(account.email);
    mPasswordET = view.findViewById(R.id.password_editText);
    createAccount_TV.setOnClickListener(this);
    forgotPassword_TV.setOnClickListener(this);
    signIn_Button.setOnClickListener(this);

    return view;
  }

  @Override
  public String getBackStack() {
    return mBackStack;
  }

  @Override
  public void onClick(View v) {
    CommonUtils.hideKeyboard(mActivity);
    if (!AppManager.get().getSubscriptios().isGold()) {
      CommonUtils.alert(mActivity,
          mActivity.getString(R.string.functionality_not_available_title),
          mActivity.getString(R.string.functionality_not_available_text));
      return;
    }
    //noinspection SwitchStatementWithoutDefaultBranch
    switch (v.getId()) {
      case R.id.signIn_Button:
        // Sign-in starts only when both fields are non-empty. If either is blank, the press does
        // nothing, with no hint or message.
        if (!mEmailET.getText().toString().isEmpty() && !mPasswordET.getText().toString().isEmpty()) {
          login(mActivity, mEmailET.getText().toString(), mPasswordET.getText().toString());
        }
        break;
      case R.id.forgotPassword_textView:
        // The current email text, which may be empty, becomes the login argument of the next
        // screen.
        ForgotPasswordFragment forgotPasswordFragment =
            ForgotPasswordFragment.newInstance(mEmailET.getText().toString());
        CommonUtils.setFragment(mActivity, forgotPasswordFragment,
            forgotPasswordFragment.getBackStack(), false);
        break;
      case R.id.createAccount_textView:
        CreateFBAccountFragment createFBAccountFragment =
            CreateFBAccountFragment.newInstance(mEmailET.getText().toString());
        // Like the forgot-password link, this passes false to setFragment, while a successful
        // sign-in passes true.
        CommonUtils.setFragment(mActivity, createFBAccountFragment,
            createFBAccountFragment.getBackStack(), false);
        break;
    }
  }
}
