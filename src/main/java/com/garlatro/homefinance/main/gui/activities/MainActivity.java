/*
 * Runs the app's single master/detail screen: it builds the toolbar, navigation drawer and the
 * first fragments, shows a password screen when password or PIN protection is on, and asks for
 * storage permission and Google Drive sign-in. Tablet mode is read once from the layout and stored
 * in AppManager, and most navigation methods branch on it to choose between the master container
 * and the detail container. Fragments call back into the activity through the CallBacks methods,
 * which swap fragments with CommonUtils.replaceFragment and refresh the visible screens. Each
 * onStart sets the volatile run flag and starts three background loops for record updates, FB
 * registration and Drive backup checks. onStop clears that flag and records the stop time, and the
 * next onStart uses that time to ask for the password again.
 */
package com.garlatro.homefinance.main.gui.activities;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.material.navigation.NavigationView;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppContext;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.gui.fragments.MainScreenFragment;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyFragment;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyFragmentItem;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyListFragment;
import com.garlatro.homefinance.main.gui.fragments.docs.BudgetFragment;
import com.garlatro.homefinance.main.gui.fragments.docs.DebtFragment;
import com.garlatro.homefinance.main.gui.fragments.docs.GoalFragment;
import com.garlatro.homefinance.main.gui.fragments.docs.TemplateFragment;
import com.garlatro.homefinance.main.gui.fragments.docs.TransactionFragment;
import com.garlatro.homefinance.main.gui.fragments.list.AccountsListFragment;
import com.garlatro.homefinance.main.gui.fragments.list.CategoriesListFragment;
import com.garlatro.homefinance.main.gui.fragments.list.CurrenciesListFragment;
import com.garlatro.homefinance.main.gui.fragments.list.ImagesListFragment;
import com.garlatro.homefinance.main.gui.fragments.list.TransactionsListFragment;
import com.garlatro.homefinance.main.gui.fragments.referens.AccountFragment;
import com.garlatro.homefinance.main.gui.fragments.referens.CategoryFragment;
import com.garlatro.homefinance.main.gui.fragments.referens.CurrencyFragment;
import com.garlatro.homefinance.main.gui.fragments.reports.ReportBalanceFragment;
import com.garlatro.homefinance.main.gui.fragments.settings.AboutFragment;
import com.garlatro.homefinance.main.gui.fragments.settings.RequestPasswordFragment;
import com.garlatro.homefinance.main.gui.fragments.settings.filter.FilterFragment;
import com.garlatro.homefinance.main.gui.fragments.settings.filter.SimpleObjectFragment;
import com.garlatro.homefinance.main.interfaces.CallBacks;
import com.garlatro.homefinance.main.interfaces.Sync;
import com.garlatro.homefinance.main.objects.references.Account;
import com.garlatro.homefinance.main.utils.CommonUtils;
import com.garlatro.homefinance.main.utils.FBPack.FB;
import com.garlatro.homefinance.main.utils.UpdateData;
import com.garlatro.homefinance.main.utils.google.DriveServiceHelper;
import com.garlatro.homefinance.main.utils.sms.list.SMSListFragment;
import com.garlatro.homefinance.main.utils.sms.list.SMSTemplateListFragment;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

/**
 * Acts as the CallBacks target for every hosted fragment and as the drawer's item listener.
 * Screens live in masterFragmentContainer, and on tablets also in detailFragmentContainer.
 */
public class MainActivity extends AppCompatActivity implements CallBacks,
        NavigationView.OnNavigationItemSelectedListener {

    /**
     * Request code passed to addNewIcon when picking a category icon. onActivityResult stores the
     * chosen picture with the "cat_" prefix.
     */
    public final static int SELECT_ICON_CATEGORY = 1002;
    /**
     * Request code passed to addNewIcon when picking an account icon. onActivityResult stores the
     * chosen picture with the "acc_" prefix.
     */
    public final static int SELECT_ICON_ACCOUNT = 1003;
    /**
     * Must differ from the other request codes handled in onActivityResult (1002, 1003, 1004),
     * because the switch there dispatches on the value alone.
     */
    private static final int REQUEST_CODE_SIGN_IN = 1001; // запрос на вход в Google Drive

    /**
     * True from onCreate until the end of the first onStart, so that start skips the repeated
     * password prompt. addNewIcon also sets it, so returning from the image picker does not
     * trigger the prompt even after a long pick.
     */
    private boolean isOnCreate;

    /**
     * Milliseconds since the epoch, taken in onStop. It starts at 0, which is why onStart relies
     * on isOnCreate rather than on this value for the first start.
     */
    private long mStopTime; // время остановки приложения

    /**
     * Loaded in onCreate and reloaded in onStart before the protection check. GoogleDriveBackups
     * also reads it from its background thread.
     */
    private SharedPreferences mSharedPreferences;

    /**
     * Preference key that enables Drive backups. It is read in initGoogleApi and on every pass of
     * GoogleDriveBackups, and exposed through getBackupInDrive.
     */
    private final static String BACKUP_IN_DRIVE = "pref_key_backup_in_drive"; // использовать Google Drive для хранения резервных копий
    /**
     * Preference key exposed to other classes through getShowCurrencies. This activity never reads
     * it itself.
     */
    private final static String SHOW_CURRENCIES = "pref_key_view_currency_on_main_screen"; // показывать таблицу курсов на главном экране

    private Toolbar mToolbar;
    private DrawerLayout mNavDrawer;

    /**
     * Detail pane id. On phones this pane is not visible, and onCreate removes any fragment
     * restored into it.
     */
    private final int mDetailFragmentID = R.id.detailFragmentContainer;

    /**
     * Stays null until handleSignInResult succeeds. The success listener sets it on the main
     * thread, and GoogleDriveBackups checks it for null before each use.
     */
    private DriveServiceHelper mDriveServiceHelper;

    /**
     * Returns the toolbar found in initToolbar, so it is null before onCreate has run.
     */
    public Toolbar getToolbar() {
        return mToolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order of steps matters: setContentView must come before initToolbar, setIsTablet and
        // the findViewById calls, and the preferences must be loaded before initGoogleApi reads
        // them.
        super.onCreate(savedInstanceState);

        // The storage permission is only asked for once a main currency exists, so a fresh install
        // is not prompted before any data is set up.
        if (AppManager.getMainCurrency() != null)
            checkPermissionsWriteBackup(); // проверка разрешений для сохранения резервной копии данных

        AppManager.get().checkPremium(); // проверка оплаты

        // Set before the fragments are created so that the onStart following this onCreate never
        // adds a second password screen.
        isOnCreate = true;
        setContentView(R.layout.activity_masterdetail);

        initToolbar();

        // Every later isTablet branch, including the detail cleanup just below, depends on this
        // having run after setContentView.
        setIsTablet();

        mNavDrawer = findViewById(R.id.drawer_layout);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        initGoogleApi();

        FragmentManager fm = getFragmentManager();

        // On phones a fragment that the fragment manager restored into the hidden detail pane is
        // removed. On tablets it is kept.
        Fragment fr = fm.findFragmentById(mDetailFragmentID);
        if (!AppManager.get().isTablet() && fr != null) {
            fm.beginTransaction().remove(fr).commit();
        }

        // Protection is on if either the password or the PIN preference is true. Both default to
        // false when absent.
        boolean isProtection = mSharedPreferences.getBoolean("pref_key_password_protection", false) || mSharedPreferences.getBoolean("pref_key_pin_protection", false);
        if (isProtection) {
            // проверка пароля
            Fragment fragment = fm.findFragmentById(R.id.masterFragmentContainer);
            // An empty master container means a fresh start, so the password screen goes in first.
            // On this path neither initActionBar nor initNavDrawer is called.
            if (fragment == null) {
                fragment = new RequestPasswordFragment();
                fm.beginTransaction().add(R.id.masterFragmentContainer, fragment).commit();
            } else
                if (!(fragment instanceof RequestPasswordFragment)) {
                    initNavDrawer();
                }
        } else {
            initActionBar();
            initNavDrawer();

            // The main screen is added only when the container is empty, so recreating the
            // activity does not stack a second copy on top of the restored one.
            if (fm.findFragmentById(R.id.masterFragmentContainer) == null) {
                MainScreenFragment main_fragment = new MainScreenFragment();
                fm.beginTransaction().add(R.id.masterFragmentContainer, main_fragment).commit();
            }

            // On tablets the detail pane starts with the balance report unless a fragment was
            // already restored there.
            if (AppManager.get().isTablet() && fm.findFragmentById(mDetailFragmentID) == null) {
                Fragment report_balenc_fragment = new ReportBalanceFragment();
                fm.beginTransaction().add(mDetailFragmentID, report_balenc_fragment).commit();
            }
        }
    }

    /**
     * Shows the home icon when a support action bar exists. The null check covers layouts without
     * one.
     */
    private void initActionBar() {
        // метод инициализации ActionBar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    /**
     * The layout decides tablet mode: tablet means the detail container exists and is VISIBLE. If
     * the container is missing, the flag stored in AppManager is left as it was.
     */
    private void setIsTablet() {
        // метод определения режима планшета

        View view = findViewById(R.id.detailFragmentContainer); // видимость контейнера с данными - показатель режима планшета
        if (view != null) {
            AppManager.get().setTablet(view.getVisibility() == View.VISIBLE);
        }
    }

    /**
     * Mirrors the BACKUP_IN_DRIVE preference. It is refreshed in initGoogleApi and again on each
     * GoogleDriveBackups pass, so switching the preference off stops uploads within one 10-second
     * cycle.
     */
    private boolean mIsUseGoogleApi;

    private void initGoogleApi() {
        mIsUseGoogleApi = mSharedPreferences.getBoolean(BACKUP_IN_DRIVE, false);
        // Sign-in is attempted only at onCreate, and only when the preference is on and the
        // subscription is Silver or Gold. Without it mDriveServiceHelper stays null and the backup
        // loop does nothing.
        if (mIsUseGoogleApi && AppManager.get().getSubscriptios().isSilverOrGold()) // только для подписки Silver или Gold
            requestSignInGoogleDrive();
    }

    /**
     * Asks for the email and the DRIVE_FILE scope, which limits Drive access to files this app
     * creates or opens. The same scope is used for the credential in handleSignInResult.
     */
    private void requestSignInGoogleDrive() {
        CommonUtils.log("Requesting sign-in");

        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                        .build();

        // The client is built on this activity, and the sign-in intent's result returns with
        // REQUEST_CODE_SIGN_IN.
        GoogleSignInClient client = GoogleSignIn.getClient(this, signInOptions);

        // результат обрабатывается в onActivityResult
        startActivityForResult(client.getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }

    /**
     * Must run after setContentView. The toolbar becomes the support action bar that initActionBar
     * and onOptionsItemSelected later fetch.
     */
    private void initToolbar() {
        mToolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(mToolbar);
    }

    /**
     * Request code matched in onRequestPermissionsResult, where the answer turns backups on or
     * off.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_BACKUP = 56231;
    /**
     * The permission is checked against the application context. When it is already granted,
     * nothing changes, and UpdateData is not called.
     */
    private void checkPermissionsWriteBackup() {
        // метод проверки разрешения писать в папку для резервных копий
        int permissionCheck = ContextCompat.checkSelfPermission(AppContext.get(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // When the system says a rationale should be shown, meaning the user has denied the
        // permission before, no request is made and the backup state is left as it is.
        if (permissionCheck == PackageManager.PERMISSION_DENIED) { // проверка разрешения
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) { // проверка причин
                // выводим диалог с запросом необходимых разрешений
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_BACKUP); // результат в методе onRequestPermissionsResult
            } // иначе ничего не делаем
        }
    }

    /**
     * navView can be absent from the layout, hence the null check. Drawer clicks are routed to
     * onNavigationItemSelected.
     */
    public void initNavDrawer() {
        // метод инициализации бокового меню

        NavigationView navView = findViewById(R.id.nav_view);
        if (navView != null) {
            navView.setNavigationItemSelectedListener(this);
        }
    }

    /**
     * Counts back presses on the main screen within one 2-second window. Two presses end the app
     * through the About screen.
     */
    private int mCountPressedBack = 0;
    /**
     * Time of the first press in the current window, in milliseconds.
     */
    private long mTimeBack = 0;
    /**
     * Once set, later back presses do nothing except close an open drawer, so the exit screen
     * cannot be replaced.
     */
    private boolean mIsFinishApp = false;
    @Override
    public void onBackPressed() {
        // обработка нажатия кнопки назад
        if (mNavDrawer.isDrawerOpen(GravityCompat.START)) { // закрываем бок. меню, если оно открыто
            // Closing an open drawer takes priority over every other back action.
            mNavDrawer.closeDrawer(GravityCompat.START);

        } else if (mIsFinishApp) {
            // приложение уже закрывается

        } else if (AppManager.get().isMainScreenInMasterFragment(this)) {
            // если открыт главный экран, то закрываем приложение при двойном выходе
            if (AppManager.get().isTablet() && !AppManager.get().isTablet()) {
                setTitle(R.string.app_name);
            }

            // сообщение о выходе
            long currentTime = Calendar.getInstance().getTimeInMillis();
            if (mCountPressedBack == 0) {
                mTimeBack = currentTime;
            }
            if (currentTime - mTimeBack > 2000) { // сброс счетчика через 2 сек
                mCountPressedBack = 0;
                mTimeBack = currentTime;
            }
            mCountPressedBack++;
            if (mCountPressedBack > 1) {
                mIsFinishApp = true;

                FragmentManager fm = getFragmentManager();
                // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, so the exit screen
                // replaces a clean stack.
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE); // закрываем все диалоги

                AboutFragment aboutFragment = new AboutFragment();
                Bundle bundle = new Bundle();
                // The About screen receives this flag in its arguments to mark that it is being
                // shown for exiting.
                bundle.putBoolean("com.garlatro.homefinance.finish_app", true);
                aboutFragment.setArguments(bundle);

                String backStack = aboutFragment.getBackStack();

                // On phones the exit screen goes into the master container. On tablets the master
                // pane is hidden and the screen fills the detail pane instead.
                if (!AppManager.get().isTablet()) {
                    fm.beginTransaction().replace(R.id.masterFragmentContainer, aboutFragment).addToBackStack(backStack).commit();
                } else {
                    // скрываем основной контейнер
                    View v = findViewById(R.id.masterFragmentContainer);
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    fm.beginTransaction().replace(R.id.detailFragmentContainer, aboutFragment).addToBackStack(backStack).commit();
                }

            } else {
                Toast.makeText(MainActivity.this, R.string.exit, Toast.LENGTH_SHORT).show();
            }
        } else {
            // если нажатие с экрана ввода пароля, то закрываем приложение без запроса пароля
            Fragment fragment = getFragmentManager().findFragmentById(R.id.masterFragmentContainer);
            if (fragment instanceof RequestPasswordFragment) {
                finish();

            } else
                try {
                    // если другие экраны, то обычная обработка нажатия кнопки назад
                    super.onBackPressed();
                } catch (Exception e) {}
        }
    }

    /**
     * Takes View.VISIBLE, INVISIBLE or GONE. It does nothing when the layout has no detail
     * container.
     */
    public void setVisibilityDetailFragment(int visibility) {
        // метод изменения видимости контейнера с данными
        View containerDetail = findViewById(R.id.detailFragmentContainer);
        if (containerDetail != null) {
            containerDetail.setVisibility(visibility);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // пароль запрашивается повторно, если приложение было остановлено более минуты
        long difference = Calendar.getInstance().getTimeInMillis() - mStopTime;
        // Example: a stop at t=0 followed by a start at t=45000 gives no prompt; a start at
        // t=90000 exceeds 60000 and prompts. The first start after onCreate never prompts because
        // isOnCreate is still true.
        if (!isOnCreate && difference > 60_000) {
            // Preferences are reloaded so that a protection setting changed while the app was
            // stopped is honoured.
            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

            boolean isProtection = mSharedPreferences.getBoolean("pref_key_password_protection", false) || mSharedPreferences.getBoolean("pref_key_pin_protection", false);

            // если были свернуты, то требуется проверить пароль
            if (isProtection) {
                FragmentManager fm = getFragmentManager();

                Fragment fragment = fm.findFragmentById(R.id.masterFragmentContainer);
                // No second password screen is pushed if one is already showing.
                if (!(fragment instanceof RequestPasswordFragment)) {

                    fragment = new RequestPasswordFragment();

                    Bundle bundle = new Bundle();
                    bundle.putBoolean("com.garlatro.homefinance.repeat_request_password", true);
                    fragment.setArguments(bundle);

                    // The password screen goes on the back stack under "request" with the repeat
                    // flag in its arguments. Popping that entry brings back the master fragment
                    // that was showing before.
                    fm.beginTransaction().addToBackStack("request").replace(R.id.masterFragmentContainer, fragment).commit();
                }

            }
        }

        // Cleared here so that the next onStart, after a stop, runs the password check.
        isOnCreate = false;

        // Must be set before the threads start, or their while loops would exit at once. Each
        // onStart creates three new threads.
        run = true; // включить потоки

        new Thread(new UpdateRecords()).start();
        new Thread(new RegisterObjectsFB()).start();
        new Thread(new GoogleDriveBackups()).start();
    }

    /**
     * Only the home button is handled. On the main screen it toggles the drawer. Elsewhere it
     * finds the current fragment (the detail pane on tablets, the master pane on phones) and
     * either pops back to the caller's named back stack entry, saves the item being edited, pops
     * one entry, or clears the whole stack.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    Fragment currentFragment;
                    FragmentManager fm = getFragmentManager();
                    if (fm.findFragmentById(R.id.masterFragmentContainer) instanceof MainScreenFragment) {
                        if (mNavDrawer.isDrawerOpen(GravityCompat.START))
                            mNavDrawer.closeDrawer(GravityCompat.START);
                        else
                            mNavDrawer.openDrawer(GravityCompat.START);
                    } else {
                        if (AppManager.get().isTablet()) { // на планшете текущий фрагмент в контейнере с данными
                            currentFragment = fm.findFragmentById(R.id.detailFragmentContainer);
                        } else {
                            currentFragment = fm.findFragmentById(R.id.masterFragmentContainer);
                        }

                        // The target fragment is the screen that opened the current one. It
                        // decides where home should return to.
                        Fragment callBackFragment = currentFragment.getTargetFragment();

                        // Set by the branches below when no return point is found. When true, the
                        // whole back stack is popped at the end.
                        boolean closedAllFragment = false; // закрывать все диалоги (все фрагменты)

                        if (callBackFragment != null) {
                            ActionBar actionBar = getSupportActionBar();

                            // закрывать ли все диалоги, если не найден фрагмент для возврата
                            boolean closedAllIfNotReturned = true;
                            // The transaction list pops only itself, and it never triggers a full
                            // clear even when no return point is found.
                            if (currentFragment instanceof TransactionsListFragment) {
                                // закрываем сам себя
                                fm.popBackStack();
                                closedAllIfNotReturned = false;
                            }

                            // A template list opened from an SMS list pops back to that list's
                            // named entry. popBackStack(name, 0) keeps the named entry itself.
                            if (currentFragment instanceof SMSTemplateListFragment) {
                                String backStack = "";
                                if (callBackFragment instanceof SMSListFragment) {
                                    backStack = ((MyFragment) callBackFragment).getBackStack();
                                }
                                if (!backStack.isEmpty()) {
                                    fm.popBackStack(backStack, 0);
                                } else {
                                    closedAllFragment = closedAllIfNotReturned;
                                }
                            } else if (currentFragment instanceof AccountsListFragment) {
                                // Walks up through nested account lists. Example: an accounts list
                                // opened from an accounts list that was opened from a
                                // TransactionFragment loops twice and then pops to the
                                // TransactionFragment's entry.
                                while  (callBackFragment instanceof AccountsListFragment) { // если открыт только список
                                    callBackFragment = callBackFragment.getTargetFragment(); // ищем, откуда пришли к самому первому списку
                                }

                                if (callBackFragment != null) {
                                    String backStack;
                                    // Only these caller types give a back stack name. Any other
                                    // caller yields "", which leads to a full clear.
                                    if (callBackFragment instanceof TransactionFragment) {
                                        backStack = ((TransactionFragment) callBackFragment).getBackStack();
                                    } else if (callBackFragment instanceof AccountFragment) {
                                        backStack = ((AccountFragment) callBackFragment).getBackStack();
                                    } else if (callBackFragment instanceof CategoryFragment) {
                                        backStack = ((CategoryFragment) callBackFragment).getBackStack();
                                    } else if (callBackFragment instanceof SMSListFragment) {
                                        backStack = ((SMSListFragment) callBackFragment).getBackStack();
                                    } else if (callBackFragment instanceof GoalFragment) {
                                        backStack = ((GoalFragment) callBackFragment).getBackStack();
                                    } else {
                                        backStack = "";
                                    }

                                    if (!backStack.isEmpty()) {
                                        fm.popBackStack(backStack, 0);
                                    } else {
                                        closedAllFragment = closedAllIfNotReturned;
                                    }
                                } else {
                                    closedAllFragment = closedAllIfNotReturned;
                                }
                            } else if (currentFragment instanceof CategoriesListFragment) {
                                // Same walk for nested category lists, but only transaction and
                                // category screens are recognised as callers.
                                while  (callBackFragment instanceof CategoriesListFragment) {
                                    callBackFragment = callBackFragment.getTargetFragment();
                                }

                                if (callBackFragment != null) {
                                    String backStack;
                                    if (callBackFragment instanceof TransactionFragment) {
                                        backStack = ((TransactionFragment) callBackFragment).getBackStack();
                                    } else if (callBackFragment instanceof CategoryFragment) {
                                        backStack = ((CategoryFragment) callBackFragment).getBackStack();
                                    } else {
                                        backStack = "";
                                    }

                                    if (!backStack.isEmpty()) {
                                        fm.popBackStack(backStack, 0);
                                    } else {
                                        closedAllFragment = closedAllIfNotReturned;
                                    }
                                } else {
                                    closedAllFragment = closedAllIfNotReturned;
                                }
                            } else if (currentFragment instanceof MyFragmentItem) {
                                ((MyFragmentItem) currentFragment).saveItem();
                                setHomeAsUpInActionBar(actionBar);
                            } else if (currentFragment instanceof DebtFragment) {
                                ((DebtFragment) currentFragment).saveItem();
                                setHomeAsUpInActionBar(actionBar);
                            } else if (currentFragment instanceof GoalFragment) {
                                ((GoalFragment) currentFragment).saveItem();
                                setHomeAsUpInActionBar(actionBar);
                            } else if (currentFragment instanceof SimpleObjectFragment) {
                                fm.popBackStack();
                                setHomeAsUpInActionBar(actionBar);
                            } else if (currentFragment instanceof FilterFragment) {
                                fm.popBackStack();
                                setHomeAsUpInActionBar(actionBar);
                            } else {
                                closedAllFragment = closedAllIfNotReturned;
                            }
                        } else if (currentFragment instanceof Sync || currentFragment instanceof SMSTemplateListFragment) {
                            fm.popBackStack();
                        } else {
                            closedAllFragment = true;
                        }

                        // Popping with a null name and the INCLUSIVE flag empties the back stack,
                        // leaving only the fragments added without it, such as the main screen.
                        if (closedAllFragment) {
                            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }
                    }
            }
        }

        // super is called for every item, including a home press that was already handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The back icon is set only while the main screen is not in the master container. A null
     * action bar is ignored.
     */
    private void setHomeAsUpInActionBar(ActionBar actionBar) {
        // метод возврашения иконки homeAsUp
        if (actionBar != null && !AppManager.get().isMainScreenInMasterFragment(MainActivity.this))
            actionBar.setHomeAsUpIndicator(R.mipmap.ic_back);
    }

    @Override
    protected void onStop() {
        Date date = new Date();
        // The stop time is compared with the clock in the next onStart to decide whether to ask
        // for the password again.
        mStopTime = date.getTime();

        // The update, register and Drive backup loops stop after their current sleep.
        run = false;

        super.onStop();
    }

    /**
     * toBackStack decides whether the back button can return to currentFragment.
     */
    private void replaceFragment(Fragment currentFragment, Fragment newFragment, String backStack, Bundle bundle, boolean toBackStack) {
        CommonUtils.replaceFragment(this,
                currentFragment, newFragment, backStack,
                bundle, toBackStack);
    }

    //---------реализация методов интерфейса CallBacks
    @Override
    public void onUpdateTransactionAccount(String source, Account newAccount) {
        // метод обновления счета в транзакции
        FragmentManager fm = getFragmentManager();
        if (AppManager.get().isTablet()) {
            // Tablet only; on phones this call does nothing. It requires the detail pane to hold a
            // TransactionFragment, otherwise the cast throws.
            TransactionFragment detailFragment = (TransactionFragment) fm.findFragmentById(R.id.detailFragmentContainer);
            // The source string picks the outgoing account. Any other source updates the receiving
            // account.
            if (source.equals("com.garlatro.homefinance.main.gui.fragments.account")) { // выбран счет списания
                detailFragment.updateAccount(newAccount);
            } else { // выбран счет зачисления
                detailFragment.updateAccountTo(newAccount);
            }
        }
    }

    /**
     * Same as onSelectItem, except the new screen is pushed onto the back stack so back returns to
     * fragment.
     */
    @Override
    public void onItemSelected(Fragment fragment, MyFragment itemFragment, Bundle bundle) {
        // метод добавления данных
        String backStack = itemFragment.getBackStack();
        replaceFragment(fragment, itemFragment, backStack, bundle, true);
    }

    /**
     * Replaces the screen without a back stack entry, so back skips fragment.
     */
    @Override
    public void onSelectItem(Fragment fragment, MyFragment itemFragment, Bundle bundle) {
        // метод вызова перехода на новый фрагмент
        String backStack = itemFragment.getBackStack();
        replaceFragment(fragment, itemFragment, backStack, bundle, false);
    }

    @Override
    public void onItemUpdated() {
        // метод, вызываемый при изменении данных
        CommonUtils.updateUI(this);
    }

    /**
     * Tablet only. Transaction and budget screens reload their categories, and any other detail
     * fragment is refreshed by calling its onResume.
     */
    @Override
    public void onUpdateItem() {
        // метод для обновления списка объектов
        if (AppManager.get().isTablet()) {
            FragmentManager fragmentManager = getFragmentManager();
            Fragment fragment = fragmentManager.findFragmentById(R.id.detailFragmentContainer);
            if (fragment instanceof TransactionFragment) {
                ((TransactionFragment)fragment).updateCategory();

            } else if (fragment instanceof BudgetFragment) {
                ((BudgetFragment)fragment).updateCategory();

            } else
                fragment.onResume();
        }
    }

    @Override
    public void onCurrencySelected(CurrenciesListFragment currFragment, Bundle bundle) {
        // An AccountFragment target is refreshed through onResume and any other target is left
        // alone. When there is no target at all, the currency editor is opened and pushed onto the
        // back stack.
        Fragment fragment = currFragment.getTargetFragment();
        if (fragment != null) {
            if (fragment instanceof AccountFragment) { // обновляем счет
                fragment.onResume();
            }
        } else {
            CurrencyFragment currencyFragment = new CurrencyFragment();
            replaceFragment(currFragment, currencyFragment, currencyFragment.getBackStack(), bundle, true);
        }
    }

    /**
     * Refreshes the main screen list, but only on a tablet with the main screen in the master
     * pane.
     */
    @Override
    public void updateMainScreen() {
        // обновление списка на планшете
        MainScreenFragment fragment = getFragmentIfIsTabletAndMainScreen();
        if (fragment != null)
            fragment.updateList();
    }

    /**
     * Toggles the rates table on a tablet main screen, and does nothing elsewhere.
     */
    @Override
    public void updateVisibleCurrencyMainScreen() {
        // обновление отображения курсов валют на планшете
        MainScreenFragment fragment = getFragmentIfIsTabletAndMainScreen();
        if (fragment != null)
            fragment.showHideCurrenciesRates();
    }

    /**
     * Refreshes the whole main screen on tablets, and does nothing elsewhere.
     */
    @Override
    public void updateHomeScreenDisplay() {
        // обновление главного экрана на планшете
        MainScreenFragment fragment = getFragmentIfIsTabletAndMainScreen();
        if (fragment != null)
            fragment.updateMainScreen();
    }

    /**
     * Used by the three update methods above. It returns null on phones, or when the master pane
     * holds another screen.
     */
    private MainScreenFragment getFragmentIfIsTabletAndMainScreen() {
        // возвращает главный экран, если он открыт на планшете, иначе null
        if (AppManager.get().isTablet()) {
            FragmentManager fm = getFragmentManager();
            Fragment fragment = fm.findFragmentById(R.id.masterFragmentContainer);
            if (fragment instanceof MainScreenFragment) {
                return (MainScreenFragment) fragment;
            }
        }
        return null;
    }

    @Override
    public void openTransactionFragment(MyListFragment fragment, Bundle bundle) {
        // A transaction needs a main currency, so without one a toast is shown and no screen
        // opens. openTemplateFragment below applies the same rule.
        if (AppManager.getMainCurrency() == null) {
            Toast.makeText(this, R.string.choose_main_currency, Toast.LENGTH_SHORT).show();
        } else {
            TransactionFragment detailFragment = new TransactionFragment();
            replaceFragment(fragment, detailFragment, detailFragment.getBackStack(), bundle, true);
        }
    }

    @Override
    public void openTemplateFragment(MyListFragment fragment, Bundle bundle) {
        if (AppManager.getMainCurrency() == null) {
            Toast.makeText(this, R.string.choose_main_currency, Toast.LENGTH_SHORT).show();
        } else {
            TemplateFragment detailFragment = new TemplateFragment();
            replaceFragment(fragment, detailFragment, detailFragment.getBackStack(), bundle, true);
        }
    }

    /**
     * request should be SELECT_ICON_CATEGORY or SELECT_ICON_ACCOUNT, because onActivityResult
     * picks the file name prefix from it. The picker is limited to PNG images.
     */
    public void addNewIcon(int request) {
        // метод отображения списка файлов для выбора иконки
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/png");
        // Marks the return from the picker like a fresh create, so onStart does not re-ask for the
        // password.
        isOnCreate = true;
        startActivityForResult(intent, request);
    }

    /**
     * Request code for starting an invitation. A successful result is reported to analytics in
     * onActivityResult.
     */
    public final static int REQUEST_INVITE = 1004; //запрос для приглашения

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Unknown request codes fall through and are ignored. Canceled results are dropped by the
        // RESULT_OK checks.
        switch (requestCode) {
            case REQUEST_CODE_SIGN_IN:
                if (resultCode == RESULT_OK && data != null) {
                    handleSignInResult(data);
                }
                break;
            case SELECT_ICON_CATEGORY:
                if (resultCode == RESULT_OK) {
                    // The prefix separates category images from account images. The images list is
                    // refreshed if it is open.
                    CommonUtils.addImage("cat_", data);
                    updateImageListFragment();
                }
                break;
            case SELECT_ICON_ACCOUNT:
                if (resultCode == RESULT_OK) {
                    CommonUtils.addImage("acc_", data);
                    updateImageListFragment();
                }
                break;
            case REQUEST_INVITE:
                if (resultCode == RESULT_OK) {
                    // Get the invitation IDs of all sent messages
                    String[] ids = AppInviteInvitation.getInvitationIds(resultCode, data);
                    Bundle bundle = new Bundle();
                    bundle.putString("send_count", String.valueOf(ids.length));
                    AppManager.get().sendAnalytics("share", bundle);
                }
                break;
        }
    }

    /**
     * Sign-in finishes asynchronously. On success a Drive client with the DRIVE_FILE credential is
     * wrapped in DriveServiceHelper. On failure only a warning is logged, and the helper stays
     * null, so the backup loop keeps skipping.
     */
    private void handleSignInResult(Intent result) {
        GoogleSignIn.getSignedInAccountFromIntent(result)
                .addOnSuccessListener(googleAccount -> {
                    CommonUtils.log("Signed in as " + googleAccount.getEmail());

                    // Использование API Drive
                    GoogleAccountCredential credential =
                            GoogleAccountCredential.usingOAuth2(
                                    this, Collections.singleton(DriveScopes.DRIVE_FILE));
                    credential.setSelectedAccount(googleAccount.getAccount());
                    Drive googleDriveService =
                            new Drive.Builder(
                                    AndroidHttp.newCompatibleTransport(),
                                    new GsonFactory(),
                                    credential)
                                    .setApplicationName("Home Finance")
                                    .build();

                    // Обертка API в DriveServiceHelper
                    mDriveServiceHelper = new DriveServiceHelper(googleDriveService);
                })
                .addOnFailureListener(exception -> CommonUtils.logW("Unable to sign in.", exception));
    }

    /**
     * Refreshes the image list only when it is the master fragment. Other screens pick up new
     * images when they are next opened.
     */
    private void updateImageListFragment() {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.masterFragmentContainer);
        if (fragment instanceof ImagesListFragment)
            ((ImagesListFragment)fragment).updateList();
    }

    /**
     * Menu actions are ignored while the password screen is showing, but the drawer is still
     * closed. Returning true marks the item as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        FragmentManager fm = getFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.masterFragmentContainer);
        if (!(fragment instanceof RequestPasswordFragment)) {
            CommonUtils.itemSelected(this, id);
        }

        mNavDrawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_BACKUP: {
                // An empty result array means the request was cancelled, which is treated like a
                // denial and turns backups off.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    UpdateData.enableBackups();

                } else {

                    UpdateData.disableBackups();
                }
            }

        }
    }

    @Override
    protected void onDestroy() {
        // FB is told to stop only if an instance exists.
        if (FB.getInstance() != null) {
            FB.getInstance().setIsStop();
        }

        super.onDestroy();
    }

    //region потоки
    private volatile boolean run; // работают ли потоки обновления записей (включаются в onStart, отключаются в onStop)

    /**
     * Deletes old records once, then calls InsertRecords every 30 seconds and refreshes the main
     * screen list when it returns true. Errors are printed and the loop carries on, and the sleep
     * sits in finally so even a failing pass waits the full 30 seconds.
     */
    private class UpdateRecords implements Runnable {

        @Override
        public void run() {

            try {
                AppManager.get().deleteOldRecords(); // удаление старых записей
            } catch (Exception e) {
                e.printStackTrace();
            }

            while (run) {
                try {
                    if (AppManager.get().InsertRecords()) {
                        Fragment mFragment = getFragmentManager().findFragmentById(R.id.masterFragmentContainer);
                        if (mFragment instanceof MainScreenFragment) { // при добавлении новых записей обновляем главный экран
                            ((MainScreenFragment)mFragment).updateList();
                        }
                    }

                } catch (Exception e) { e.printStackTrace(); }
                finally {
                    try {
                        Thread.sleep(30000); // засыпаем на полминуты
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * Sleeps before each call, so the first registration comes about 5 seconds after onStart. A
     * failed call is printed and retried on the next pass.
     */
    private class RegisterObjectsFB implements Runnable {

        @Override
        public void run() {
            while (run) {

                try {
                    Thread.sleep(5000); // засыпаем на 5 сек
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                try {
                    AppManager.get().registerObjectsFB();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Every 10 seconds, if Drive backup is enabled, a helper exists, the subscription is Silver or
     * Gold and a network is up, the list of local backups is passed to checkFilesInGoogleDrive.
     */
    private class GoogleDriveBackups implements Runnable {

        @Override
        public void run() {
            // This loop ends when run is cleared, the thread is interrupted or any exception is
            // thrown.
            while (run && !Thread.interrupted()) {

                try {
                    mIsUseGoogleApi = mSharedPreferences.getBoolean(BACKUP_IN_DRIVE, false);
                    // All conditions are re-evaluated on every pass, so a lost network or a
                    // changed preference only skips that pass instead of ending the loop.
                    if (mIsUseGoogleApi && mDriveServiceHelper != null && AppManager.get().getSubscriptios().isSilverOrGold() && isNetworkAvailable()) {
                        mDriveServiceHelper.checkFilesInGoogleDrive(CommonUtils.getListOfBackups());
                    }

                    Thread.sleep(10000);
                } catch (Exception e) {
                    break;
                }

            }
        }

        /**
         * Returns false when the connectivity service is unavailable, when there is no active
         * network, or when the active network is not connected.
         */
        private boolean isNetworkAvailable() {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = null;
            if (connectivityManager != null) {
                activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            }
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }
    }

    /**
     * Gives other classes the same preference key that this activity reads for Drive backups.
     */
    public static String getBackupInDrive() {
        return BACKUP_IN_DRIVE;
    }

    /**
     * Gives other classes the preference key for showing currency rates on the main screen.
     */
    public static String getShowCurrencies() {
        return SHOW_CURRENCIES;
    }


    //endregion

}
