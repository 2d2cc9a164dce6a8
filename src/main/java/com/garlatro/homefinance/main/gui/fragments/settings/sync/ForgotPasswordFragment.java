/*
 * Screen that asks Firebase to send a password-reset email to the entered address. The login
 * passed to newInstance pre-fills the field. A press is ignored unless the user is a gold
 * subscriber, and an empty address only turns the hint red. Otherwise the reset request is sent.
 * Success shows a confirmation alert and pops the screen, and failure shows an error alert. Unlike
 * the other sync screens, this one does not change the action bar.
 */
package com.garlatro.homefinance.main.gui.fragments.settings.sync;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyFragment;
import com.garlatro.homefinance.main.interfaces.Sync;
import com.garlatro.homefinance.main.utils.CommonUtils;
import com.garlatro.homefinance.main.utils.ImageUtils;
import com.garlatro.homefinance.main.utils.FBPack.FB;

import java.util.Calendar;

@SuppressWarnings("FieldCanBeLocal")
public class ForgotPasswordFragment extends MyFragment implements Sync {

  /**
   * The class name plus the construction time in milliseconds, giving each instance its own
   * back-stack tag.
   */
  private final String mBackStack;

  private static final String ARG_LOGIN = "login";

  private String mLogin;

  private EditText mEmailET;

  public ForgotPasswordFragment() {
    mBackStack =
        ForgotPasswordFragment.class.getSimpleName() + Calendar.getInstance().getTimeInMillis();
  }

  /**
   * The login is passed through the arguments bundle so it is restored if the framework re-creates
   * the fragment.
   */
  public static ForgotPasswordFragment newInstance(String login) {
    ForgotPasswordFragment fragment = new ForgotPasswordFragment();
    Bundle args = new Bundle();
    args.putString(ARG_LOGIN, login);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      mLogin = getArguments().getString(ARG_LOGIN);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.fragment_forgot_password, container, false);

    // The reset button uses the id createAccount_Button in this layout. The listener and the id
    // check below match that id.
    View createAccount_Button = view.findViewById(R.id.createAccount_Button);
    mEmailET = view.findViewById(R.id.email_editText);
    mEmailET.setText(mLogin);

    createAccount_Button.setOnClickListener((v) -> {
      CommonUtils.hideKeyboard(mActivity);
      if (v.getId() == R.id.createAccount_Button) {
        if (!AppManager.get().getSubscriptios().isGold()) {
          CommonUtils.alert(mActivity,
              mActivity.getString(R.string.functionality_not_available_title),
              mActivity.getString(R.string.functionality_not_available_text));
          return;
        }
        String email = mEmailET.getText().toString();
        // An empty address stops here without calling Firebase. The red hint is the only feedback.
        if (email.isEmpty()) {
          mEmailET.setHintTextColor(ImageUtils.getColor(R.color.red));
          return;
        }
        FirebaseAuth auth = FB.getInstance().getAuth();
        auth.sendPasswordResetEmail(email)
            .addOnCompleteListener(task -> {
              if (task.isSuccessful()) {
                CommonUtils.alert(mActivity, "На ваш почтовый ящик выслан временный пароль!");
                // The screen may have been left before the answer came.
                if (isAdded()) getFragmentManager().popBackStack();
              } else {
                // Any unsuccessful task, with or without an exception, shows the same fixed
                // message. The screen stays open so the user can retry.
                CommonUtils.alert(mActivity, "Не удалось сбросить пароль!");
              }
            });
      }
    });
    return view;
  }

  @Override
  public String getBackStack() {
    return mBackStack;
  }
}
