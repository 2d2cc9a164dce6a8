/*
 * Shows the about screen: the app name with the installed version, plus rate, translation-help,
 * share and +1 controls. When its arguments carry the FINISH_APP flag, it works as a farewell
 * screen instead. In that case onCreateView hides every interactive control, and onViewCreated
 * starts a background thread that waits about a second and then finishes the host activity. In
 * normal mode the fragment itself is the click listener for the rate, translate and share views,
 * and onClick routes clicks by view id.
 */
package com.garlatro.homefinance.main.gui.fragments.settings;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.google.android.gms.plus.PlusOneButton;
import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyFragment;
import com.garlatro.homefinance.main.utils.CommonUtils;

import java.util.Calendar;

public class AboutFragment extends MyFragment
        implements View.OnClickListener {

    /**
     * Bundle key for the boolean argument read in onCreate. A missing bundle or a missing key
     * leaves mFinishApp false, which means normal mode.
     */
    public static final String FINISH_APP = "com.garlatro.homefinance.finish_app";
    private final String mBackStack;
    private PlusOneButton mPlusOneButton;
    private boolean mFinishApp = false;


    public AboutFragment() {
        // The tag is made unique per instance by appending the current time in milliseconds, so
        // two About screens pushed in a row get different back-stack names.
        mBackStack = "AboutFragment" + Calendar.getInstance().getTimeInMillis();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null){
            mFinishApp = getArguments().getBoolean(FINISH_APP);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String title = mActivity.getResources().getString(R.string.about);
        ActionBar actionBar = mActivity.getSupportActionBar();

        // Only phones get an up arrow, a back icon and a title; on tablets this fragment leaves
        // the action bar as it is.
        if (!AppManager.get().isTablet() && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(title);
            actionBar.setHomeAsUpIndicator(R.mipmap.ic_back);
        }

        View root = inflater.inflate(R.layout.about, container, false);
        mPlusOneButton = (PlusOneButton) root.findViewById(R.id.plus_one_button);
        View viewShare = root.findViewById(R.id.share_imageView);
        View aboutTranslate = root.findViewById(R.id.aboutTranslate_textView);
        Button btnRate = (Button) root.findViewById(R.id.rateApp_button);
        Button btnHelpTranslate = (Button) root.findViewById(R.id.helpTranslate_button);

        // In farewell mode the controls are hidden and get no listeners, so onClick is only
        // reached in normal mode.
        if (mFinishApp){
            btnRate.setVisibility(View.GONE);
            btnHelpTranslate.setVisibility(View.GONE);
            mPlusOneButton.setVisibility(View.GONE);
            aboutTranslate.setVisibility(View.GONE);
            viewShare.setVisibility(View.GONE);
        }else {
            btnRate.setOnClickListener(this);
            btnHelpTranslate.setOnClickListener(this);
            viewShare.setOnClickListener(this);
        }


        // The version stays null if the package lookup fails. The name label then keeps its layout
        // text with no suffix.
        String version = null;
        try {
            PackageInfo packageIno
                    = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
            version = packageIno.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (version != null){
            TextView nameApp = (TextView) root.findViewById(R.id.name_app);
            // Appends to the label's existing text: for example, a label reading Finance with
            // versionName 2.3 becomes Finance v.2.3.
            nameApp.setText(nameApp.getText() + " v." + version);
        }

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mFinishApp){
            // Runs only in farewell mode. The thread sleeps about one second and then finishes the
            // activity (see FinishAppRunnable).
            new Thread(new FinishAppRunnable()).start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The +1 button is initialized again on each resume, with the store listing address and
        // request code 0.
        mPlusOneButton.initialize("https://market.android.com/details?id=com.garlatro.homefinance", 0);
    }

    @Override
    public String getBackStack() {
        return mBackStack;
    }

    @Override
    public void onClick(View view) {
        // Only the three views registered in normal mode reach this method; any other id falls
        // through and nothing happens.
        switch (view.getId()) {
            case R.id.rateApp_button:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.garlatro.homefinance"));
                startActivity(intent);
                break;
            case R.id.helpTranslate_button:
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type together with EXTRA_EMAIL targets mail apps, and the
                // chooser lets the user pick one. If no app can handle it, a short toast is shown
                // instead.
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]
                        {"translate@app-support.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                        mActivity.getString(R.string.helpToTranslate));
                emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                try {
                    startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(mActivity, "There are no email clients installed.",
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.share_imageView:
                CommonUtils.share(mActivity);
                break;

        }

    }

    /**
     * Waits about one second off the main thread, then finishes the activity. If the sleep throws,
     * the exception is logged and finish still runs.
     */
    private class FinishAppRunnable implements Runnable{

        @Override
        public void run() {
            try {
                Thread.sleep(1000);
            }catch (Exception e){
                e.printStackTrace();
            }
            mActivity.finish();
        }
    }
}
