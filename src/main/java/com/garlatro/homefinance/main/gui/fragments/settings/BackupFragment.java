/*
 * Lists local database backups, creates new ones, and restores or deletes the selected one.
 * Creating a backup first checks the storage write permission. Once it is granted, either at once
 * or through onRequestPermissionsResult, a CreateBackupTask runs the backup off the main thread
 * and refreshes the list on success. updateList rebuilds the list on each resume, pull-to-refresh,
 * successful backup, delete and restore, and skips entries flagged as deleted. Delete and restore
 * can be reached from both the long-press context menu and each row's popup menu, and both paths
 * go through checkMenu.
 */
package com.garlatro.homefinance.main.gui.fragments.settings;

import android.Manifest;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppContext;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.database.db.DbConstants;
import com.garlatro.homefinance.main.gui.fragments.SettingsFragment;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyFragment;
import com.garlatro.homefinance.main.objects.FileBackup;
import com.garlatro.homefinance.main.utils.CommonUtils;
import com.garlatro.homefinance.main.utils.FBPack.AccountFB;
import com.garlatro.homefinance.main.utils.FBPack.FB;
import com.garlatro.homefinance.main.utils.services.FirebaseBackgroundService;

import java.util.ArrayList;
import java.util.Calendar;

public class BackupFragment extends MyFragment implements
		AdapterView.OnItemClickListener {
    /**
     * Request code matched in onRequestPermissionsResult; results carrying any other code are
     * ignored there.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_BACKUP = 12588;
    /**
     * Backing list shared with mAdapter. updateList changes it in place and then notifies the
     * adapter, so the adapter keeps showing this same list object.
     */
    private ArrayList<FileBackup> mListItems;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private EditText mNameBackupETxt;
    private View mCreateBackupBtn;
    private BackupAdapter mAdapter;
    private final String mBackStack;


    public BackupFragment() {
        // The tag is made unique per instance by appending the current time in milliseconds, so
        // repeated Backup screens get distinct back-stack names.
        mBackStack = "BackupFragment" + Calendar.getInstance().getTimeInMillis();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Created here, before onCreateView hands it to the adapter.
        mListItems = new ArrayList<>();
    }

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        final BackupFragment fragment = this;
		View rootView = inflater.inflate(R.layout.backup_fragment, null, false);
		mNameBackupETxt = (EditText) rootView.findViewById(R.id.name_backup_editText);

        TextView way = (TextView) rootView.findViewById(R.id.way_textView);
        // Shows the backup folder. On Android 10 (Q) and later it is the app-specific external
        // files directory; on older versions it is the shared external storage root. Either way
        // the Home-finance.org subfolder is added.
        String wayStr =  Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                AppContext.get().getExternalFilesDir(null) + "/Home-finance.org"
                :
                Environment.getExternalStorageDirectory() + "/Home-finance.org";
        // Strips the primary-storage prefix for display only. For example,
        // /storage/emulated/0/Home-finance.org shows as /Home-finance.org, while paths without
        // that prefix show in full.
        wayStr = wayStr.replace("/storage/emulated/0","");
        way.setText(wayStr);

        mCreateBackupBtn = rootView.findViewById(R.id.create_backup_button);
        setOnClickListeners();
		ListView listView = (ListView) rootView.findViewById(R.id.list);
		mAdapter = new BackupAdapter(mListItems);
		listView.setAdapter(mAdapter);
		// Enables long-press menus on the list, which onCreateContextMenu and
		// onContextItemSelected serve.
		registerForContextMenu(listView);

		// Actionbar
		String title = mActivity.getString(R.string.settings_backup);
		ActionBar actionBar = mActivity.getSupportActionBar();
		// Only phones get the up arrow, but the title is set on both phones and tablets.
		if (!AppManager.get().isTablet() && actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAsUpIndicator(R.mipmap.ic_back);
		}
		if (actionBar != null) {
			actionBar.setTitle(title);
		}
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            fragment.updateList();
        });
		return rootView;
	}

    private void setOnClickListeners() {
        mCreateBackupBtn.setOnClickListener(view -> {
            // A denied permission takes one of two routes. If a rationale is due, a dialog
            // explains it and the request is made when the dialog is dismissed; otherwise the
            // request is made at once. Either request is issued only on API 23 (M) and later,
            // where runtime permissions exist.
            if (ContextCompat.checkSelfPermission(AppContext.get(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
               if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setMessage(R.string.warningWriteBackup);
                    builder.setNeutralButton("OK", null);
                    builder.setOnDismissListener(
                            view1 -> {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_BACKUP);
                                }
                            }

                    );
                    builder.create().show();
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_BACKUP);
                    }
                }
            } else {
                // The permission is already held, so the backup runs at once with the name
                // currently typed in the field.
                createBackup();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_BACKUP){
            // An empty result array, as from a cancelled request, or a denial leaves no backup
            // created and shows no message.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                createBackup();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_backup, menu);

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_settings:
                // Opens the settings screen in the platform fragment manager: in the master
                // container on phones and the detail container on tablets. The transaction is
                // added to the back stack under the settings fragment's own tag.
                FragmentManager fragmentManager = getActivity().getFragmentManager();
                SettingsFragment settingsFragment = new SettingsFragment();
                Bundle args = new Bundle();
                args.putBoolean("com.garlatro.homefinance.only_backups_settings", true);
                settingsFragment.setArguments(args);
                String backStack = settingsFragment.getBackStack();
                if (!AppManager.get().isTablet()){
                    fragmentManager.beginTransaction()
                            .replace(R.id.masterFragmentContainer, settingsFragment)
                            .addToBackStack(backStack)
                            .commit();
                }else {
                    fragmentManager.beginTransaction()
                            .replace(R.id.detailFragmentContainer, settingsFragment)
                            .addToBackStack(backStack)
                            .commit();
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Only the settings item is consumed here; any other item goes to the superclass.
        return true;
    }

    private void createBackup(){
        // The name is read at click time and passed to the task as a string.
        new CreateBackupTask(mNameBackupETxt.getText().toString()).execute();
    }

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		mActivity.getMenuInflater().inflate(R.menu.backup_list_item_context, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info =
				(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int position = info.position;

		// The long-pressed row's position maps directly to the adapter item.
		FileBackup fileBackup = mAdapter.getItem(position);
        checkMenu(item, fileBackup);
		// The action itself is done in checkMenu; the returned value comes from the superclass.
		return super.onContextItemSelected(item);
	}

    /**
     * Shared by the context menu and the per-row popup. Both inflate the same menu resource, so
     * the item ids match.
     */
    private void checkMenu(@NonNull MenuItem item, FileBackup fileBackup) {
        switch (item.getItemId()) {
            case R.id.menu_item_delete_ctx :
                deleteBackup(fileBackup);
                break;
            case R.id.menu_item_restore_ctx:
                // restoreBackUp reports success as a boolean. On failure only a short toast is
                // shown.
                if (AppManager.get().restoreBackUp(fileBackup)){
                    FB fb = FB.getInstance();
                    // After a successful restore the sync service is stopped. Then, if no user is
                    // signed in, the stored account and uid are set to blank.
                    mActivity.stopService(new Intent(mActivity, FirebaseBackgroundService.class));
                    Toast.makeText(mActivity,
                            R.string.data_restored, Toast.LENGTH_LONG).show();
                    if (fb.getCurrentUser() == null){
                        AccountFB.saveAccount("", "");
                        DbConstants.setValue("uid","");
                    }
                    // Refreshes shared data first, then the backup list, then the main screen
                    // through the callbacks.
                    CommonUtils.updateData();
                    updateList();
                    mCallBacks.updateMainScreen();
                    // A version update is pushed only when all four hold: gold subscription, sync
                    // enabled, a login password set, and a user reference present.
                    if (AppManager.get().getSubscriptios().isGold()
                            && AppManager.get().isUseSync()
                            && AppManager.get().isHasLoginPassword()
                            && fb.getUserRef() != null) {
                        fb.updateVersion(mActivity);
                    }
                }else {
                    Toast.makeText(mActivity,
                            R.string.data_do_not_restored, Toast.LENGTH_SHORT).show();
                }
                break;

        }
    }

    private void deleteBackup(FileBackup fileBackup) {
        // A failed delete is silent: there is no toast and no list refresh.
        if (fileBackup.delete()){
            Toast.makeText(mActivity, R.string.file_deleted, Toast.LENGTH_LONG).show();
            updateList();
        }
    }

	/**
	 * Left empty, because row actions go through the context and popup menus.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

    private void updateList(){
        // Runs synchronously on the calling thread, so the refresh spinner is turned on and off
        // within this one call. Entries whose isDeleted() is true are left out of the list.
        mSwipeRefreshLayout.setRefreshing(true);
        mListItems.clear();
        for (FileBackup fileBackup: CommonUtils.getListOfBackups()){
            if (!fileBackup.isDeleted()){
                mListItems.add(fileBackup);
            }
        }
		mAdapter.notifyDataSetChanged();
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateList();
    }

    @Override
    public String getBackStack() {
        return mBackStack;
    }

    /**
     * Runs backupDatabase off the main thread. A null result is silent, while any non-null result
     * shows a toast and refreshes the list on the main thread.
     */
    private class CreateBackupTask extends AsyncTask<Void, Void, String>{

        private String name;

        public CreateBackupTask(String name) {
            this.name = name;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null){
                Toast.makeText(mActivity, mActivity.getString(R.string.backupCreated),
                                  Toast.LENGTH_SHORT).show();
                updateList();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            return AppManager.getDbHelper()
                    .backupDatabase(name);
        }
    }


    private class BackupAdapter extends ArrayAdapter<FileBackup> {

        BackupAdapter(ArrayList<FileBackup> itemsList){
            super(mActivity, R.layout.list_item_backup, itemsList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given. If the item is null, the row is returned
            // without filling it in.
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = mActivity.getLayoutInflater();
                row = inflater.inflate(R.layout.list_item_backup, null);
            }
            FileBackup fileBackup= getItem(position);
            if (fileBackup == null){
                return row;
            }
            TextView name = (TextView) row.findViewById(R.id.name_TextView);
            TextView popupMenu = (TextView) row.findViewById(R.id.popupMenu_TextView);
            initPopupMenu(popupMenu, fileBackup);
            ImageView cloud = (ImageView) row.findViewById(R.id.cloud_ImageView);
            // The cloud icon shows only for backups that have a non-empty drive id.
            if (fileBackup.getDriveID().isEmpty()){
                cloud.setVisibility(View.GONE);
            }else {
                cloud.setVisibility(View.VISIBLE);
            }
            // The display name drops .bk and turns underscores into colons. For example,
            // home_12_30.bk shows as home:12:30.
            name.setText(fileBackup.getName().replace(".bk", ""
            ).replace("_", ":"));
            return row;
        }

        private void initPopupMenu(TextView popupMenu, FileBackup fileBackup) {
            // A new popup is built on every tap of the row's menu label and is bound to that row's
            // backup. Each item click is reported as handled.
            popupMenu.setOnClickListener(view -> {
                androidx.appcompat.widget.PopupMenu popup =
                        new androidx.appcompat.widget.PopupMenu(mActivity, popupMenu);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.backup_list_item_context, popup.getMenu());
                popup.setOnMenuItemClickListener(item -> {
                    checkMenu(item, fileBackup);
                    return true;
                });
                popup.show();
            });


        }
    }
}
