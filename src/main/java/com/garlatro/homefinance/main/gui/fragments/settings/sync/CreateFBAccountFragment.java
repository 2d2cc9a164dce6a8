/*
 * Screen for registering a new Firebase email account. The login passed to newInstance pre-fills
 * the email field. A press is ignored unless the user is a gold subscriber. The three fields are
 * then validated, and the email and password are handed to FB.createAccount. Any result of the
 * account creation is handled inside FB, not here.
 */
package com.garlatro.homefinance.main.gui.fragments.settings.sync;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyFragment;
import com.garlatro.homefinance.main.interfaces.Sync;
import com.garlatro.homefinance.main.utils.CommonUtils;
import com.garlatro.homefinance.main.utils.FBPack.FB;
import com.garlatro.homefinance.main.utils.ImageUtils;

import java.util.Calendar;

@SuppressWarnings("FieldCanBeLocal")
public class CreateFBAccountFragment extends MyFragment implements Sync {

  /**
   * The class simple name plus the construction time in milliseconds. This keeps back-stack
   * entries of separate instances apart.
   */
  private final String mBackStack;

  private static final String ARG_LOGIN = "login";

  private String mLogin;

  private EditText mEmailET;
  private EditText mPasswordET;
  private EditText mRepeatPasswordET;

  public CreateFBAccountFragment() {
    mBackStack =
        CreateFBAccountFragment.class.getSimpleName() + Calendar.getInstance().getTimeInMillis();
  }

  /**
   * The login is passed through the arguments bundle so it survives re-creation of the fragment by
   * the framework.
   */
  public static CreateFBAccountFragment newInstance(String login) {
    CreateFBAccountFragment fragment = new CreateFBAccountFragment();
    Bundle args = new Bundle();
    args.putString(ARG_LOGIN, login);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without arguments, mLogin stays null, and the email field starts blank.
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
      actionBar.setTitle(R.string.createYourAccount);
      actionBar.setHomeAsUpIndicator(R.mipmap.ic_back);
    }

    View view = inflater.inflate(R.layout.fragment_create_account, container, false);

    View createAccount_Button = view.findViewById(R.id.createAccount_Button);
    mEmailET = view.findViewById(R.id.email_editText);
    mPasswordET = view.findViewById(R.id.password_editText);
    mRepeatPasswordET = view.findViewById(R.id.repeatPassword_editText);
    mEmailET.setText(mLogin);

    createAccount_Button.setOnClickListener((v) -> {
      CommonUtils.hideKeyboard(mActivity);
      // The listener is attached only to this button, so the id check always passes here.
      if (v.getId() == R.id.createAccount_Button) {
        createAccount();
      }
    });
    return view;
  }

  /**
   * The subscription check comes before any field is read. Non-gold users get only the alert.
   */
  private void createAccount() {
    if (!AppManager.get().getSubscriptios().isGold()) {
      CommonUtils.alert(mActivity,
          mActivity.getString(R.string.functionality_not_available_title),
          mActivity.getString(R.string.functionality_not_available_text));
      return;
    }
    String email = mEmailET.getText().toString();
    String password = mPasswordET.getText().toString();
    String repeatPassword = mRepeatPasswordET.getText().toString();

    // Only the first empty field is marked, in the order email, password, repeat. A mismatch
    // between two non-empty passwords shows the bad-password toast instead.
    if (email.isEmpty()) {
      mEmailET.setHintTextColor(ImageUtils.getColor(R.color.red));
    } else if (password.isEmpty()) {
      mPasswordET.setHintTextColor(ImageUtils.getColor(R.color.red));
    } else if (repeatPassword.isEmpty()) {
      mRepeatPasswordET.setHintTextColor(ImageUtils.getColor(R.color.red));
    } else if (!password.equals(repeatPassword)) {
      String toastBadPassword = mActivity.getString(R.string.badPassword);
      Toast.makeText(mActivity, toastBadPassword, Toast.LENGTH_SHORT).show();
    } else {
      // The host activity is passed along. This fragment does not react to the outcome.
      FB.getInstance().createAccount(mActivity, email, password);
    }
  }

  @Override
  public String getBackStack() {
    return mBackStack;
  }
}
