/*
 * Signs the user into Firebase with a stored email and password, finds the user's current data
 * version, and builds database references under users/<uid>/<version>. The call order matters: a
 * successful sign-in leads to setFBUserVersionRef, which sets mUserRef and mVersionRef, and then
 * to setRefs, which needs mNumVersion. In background-service mode, setRefs also attaches
 * listeners. Each changedObjects child is decoded into a ChangedObjects and queued in a shared
 * list that an AddFromFireBase task drains; each removeObject child deletes the matching local
 * object; a change of the version node resets local tables. Outside service mode, setRefs may
 * instead start FBSendData on a new thread to upload local data.
 */
package com.garlatro.homefinance.main.utils.FBPack;

import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.garlatro.homefinance.main.AppContext;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.database.db.DbConstants;
import com.garlatro.homefinance.main.enums.ObjectFBType;
import com.garlatro.homefinance.main.firebase.ChangedObjects;
import com.garlatro.homefinance.main.gui.fragments.settings.sync.SyncFragment;
import com.garlatro.homefinance.main.objects.docs.Budget;
import com.garlatro.homefinance.main.objects.docs.Debt;
import com.garlatro.homefinance.main.objects.docs.Goal;
import com.garlatro.homefinance.main.objects.docs.Limit;
import com.garlatro.homefinance.main.objects.docs.RecordDebt;
import com.garlatro.homefinance.main.objects.docs.Transaction;
import com.garlatro.homefinance.main.objects.references.Account;
import com.garlatro.homefinance.main.objects.references.Agent;
import com.garlatro.homefinance.main.objects.references.Category;
import com.garlatro.homefinance.main.utils.CommonUtils;
import com.garlatro.homefinance.main.utils.services.FirebaseBackgroundService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FB
{
    /**
     * The single instance, created on the first getInstance call and returned by every later call.
     */
    private static FB mFB;
    private FirebaseAuth mAuth;
    private FirebaseUser mCurrentUser=null;
    /**
     * These stay null until setFBUserVersionRef sets the user and version refs and setRefs sets
     * the rest, so getters return null before sign-in completes.
     */
    private DatabaseReference mUserRef, mVersionRef, mChangedObjectsRef, mRemoveObjectRef;
    private DatabaseReference mAccountRef, mCategoryRef, mCurrencyRef, mAgentRef;
    private DatabaseReference mTransactionRef, mBudgetRef, mLimitRef, mRecordDebtRef, mDebtRef, mGoalRef, mRateRef;
    /**
     * Set true after createAccount succeeds. signIn then calls fillFB instead of onAuthenticated,
     * and setRefs skips starting FBSendData because fillFB starts it itself.
     */
    private boolean isCreate;
    private String mNumVersion;
    private StatusFB mStatus;
    private ChildEventListener changedObjectsListener, removedObjectsListener;
    /**
     * Queue shared with the AddFromFireBase task. Additions here are synchronized on the list
     * itself.
     */
    private final List<ChangedObjects> mDataSnapshots = new ArrayList<>();
    /**
     * The task currently draining mDataSnapshots. When it is null or FINISHED, addToThread may
     * start a new one.
     */
    private AddFromFireBase myThread;
    /**
     * Raised by setIsStop while updateVersion rebuilds the remote data. FBAccountListener returns
     * early while it is set, and onThreadFinished does not restart the drainer.
     */
    private boolean mIsStop = false;

    /**
     * Ids of local rows, one list per table, loaded by fillLists in service mode. removeObject
     * consumes entries through exist, and FBAccountListener appends synced account ids.
     */
    private List<String> mListAccountsId = new ArrayList<>();
    private List<String> mListCategoriesId = new ArrayList<>();
    private List<String> mListCurrenciesId = new ArrayList<String>();
    private List<String> mListAgentsId =  new ArrayList<>();
    private List<String> mListTransactionsId = new ArrayList<>();
    private List<String> mListBudgetId = new ArrayList<>();
    private List<String> mListLimitIds = new ArrayList<>();
    private List<String> mListDebtIds = new ArrayList<>();
    private List<String> mListRecordDebtIds = new ArrayList<>();
    private List<String> mListGoalsIds = new ArrayList<>();

    private AppCompatActivity mActivity;

    public static FB getInstance() {
        if (mFB==null){
            mFB =new FB();
        }
        return mFB;
    }

    /**
     * Private so that instances come only from getInstance; the status starts at CREATED.
     */
    private FB(){
        mAuth = FirebaseAuth.getInstance();
        setStatus(StatusFB.CREATED);
    }

    public List<ChangedObjects> getDataSnapshots() {
        return mDataSnapshots;
    }

    /**
     * Fetches FirebaseAuth again if the field is null, so callers always get a usable instance.
     */
    public FirebaseAuth getAuth() {
        if (mAuth==null) mAuth = FirebaseAuth.getInstance();
        return mAuth;
    }

    public StatusFB getStatus() {
        return mStatus;
    }

    public void setStatus(StatusFB mStatus) {
        this.mStatus = mStatus;
    }

    public boolean isCreate() {
        return isCreate;
    }

    public void setCreate(boolean create) {
        isCreate = create;
    }

    public List<String> getListAccountsId() {
        return mListAccountsId;
    }

    public List<String> getListCategoriesId() {
        return mListCategoriesId;
    }

    public List<String> getListCurrenciesId() {
        return mListCurrenciesId;
    }

    public List<String> getListAgentsId() {
        return mListAgentsId;
    }

    public List<String> getListTransactionsId() {
        return mListTransactionsId;
    }

    public List<String> getListBudgetId() {
        return mListBudgetId;
    }

    public List<String> getListLimitIds() {
        return mListLimitIds;
    }

    public List<String> getListDebtIds() {
        return mListDebtIds;
    }

    public List<String> getListRecordDebtIds() {
        return mListRecordDebtIds;
    }

    public List<String> getListGoalsIds() {
        return mListGoalsIds;
    }

    public String getNumVersion() {
        return mNumVersion;
    }

    /**
     * The version is also persisted under "version_fb". checkVersions and setVersionListener
     * compare the remote version node against that stored value.
     */
    public void setNumVersion(String numVersion) {
        this.mNumVersion = numVersion;
        DbConstants.setValue("version_fb", numVersion);
    }

    public DatabaseReference getAccountRef() {
        return mAccountRef;
    }


    public DatabaseReference getChangedObjectsRef() {
        return mChangedObjectsRef;
    }

    public DatabaseReference getUserRef() {
        return mUserRef;
    }

    private DatabaseReference getVersionRef() {
        return mVersionRef;
    }

    public DatabaseReference getCategoryRef() {
        return mCategoryRef;
    }

    public DatabaseReference getCurrencyRef() {
        return mCurrencyRef;
    }

    public DatabaseReference getAgentRef() {
        return mAgentRef;
    }

    public DatabaseReference getTransactionRef() {
        return mTransactionRef;
    }

    public DatabaseReference getBudgetRef() {
        return mBudgetRef;
    }

    public DatabaseReference getLimitRef() {
        return mLimitRef;
    }

    public DatabaseReference getRecordDebtRef() {
        return mRecordDebtRef;
    }

    public DatabaseReference getDebtRef() {
        return mDebtRef;
    }

    public DatabaseReference getGoalRef() {
        return mGoalRef;
    }

    public DatabaseReference getRateRef() {
        return mRateRef;
    }

    public DatabaseReference getRemoveObjectRef() {
        return mRemoveObjectRef;
    }

    /**
     * Caches the first non-null Firebase user. signOut clears the cache, and signIn and connect
     * overwrite it.
     */
    public FirebaseUser getCurrentUser() {
        if (mCurrentUser==null){
            mCurrentUser = getAuth().getCurrentUser();
        }
        return mCurrentUser;
    }

    /**
     * Returns at once when references are already built. Otherwise it reads saved credentials from
     * AccountFB and does nothing if either is empty. With no Firebase user it signs in; with one
     * it reauthenticates, which continues to setFBUserRefAndCheckVersion.
     */
    public void connect(boolean isStart) {
        if(getStatus()==StatusFB.REFERS_SET) return;
        AccountFB accountFB = new AccountFB();
        String mEmail = accountFB.email;
        String mPassword = accountFB.pswd;
        if (!mEmail.isEmpty() && !mPassword.isEmpty()) {
            mCurrentUser = mAuth.getCurrentUser();
            if (mCurrentUser == null) {
                signIn(mEmail, mPassword, isStart);
            } else {
                reAuthenticate();
            }
        }
    }

    /**
     * On success it marks the account as new, saves the credentials, stores the uid and signs in
     * with isStart true; because isCreate is now set, signIn goes to fillFB. On failure the
     * exception message is shown in the given activity, which is kept in mActivity for fillFB.
     */
    public void createAccount(AppCompatActivity activity, final String email, final String password) {
        mActivity = activity;
        mAuth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        isCreate = true;
                        AccountFB.saveAccount(email, password);
                        AppManager.get().setHasLoginPassword(true);
                        DbConstants.setValue("uid", mAuth.getUid());
                        signIn(email, password, true);
                    } else {
                        if (task.getException() != null) {
                            CommonUtils.alert(mActivity, task.getException().getMessage());
                        }
                    }
                });
    }

    /**
     * Requires a signed-in user, because it reads the uid from getCurrentUser.
     */
    private void setFBUserVersionRef(){
        mUserRef =  FirebaseDatabase.getInstance().getReference().child("users").child(getCurrentUser().getUid());
        mVersionRef = mUserRef.child("version");
        setStatus(StatusFB.FB_USER_SET);
    }

    public void setFBUserRefAndCheckVersion() {
        setFBUserVersionRef();
        checkVersions();
    }

    /**
     * Keeps listening until it accepts a version. Null values are ignored. A remote value that
     * differs from the stored "version_fb" is also ignored unless the app runs as the service. For
     * example, with "3" stored and "4" remote, the UI process keeps waiting, while the service
     * adopts "4", builds the references, sets REFERS_SET and detaches this listener.
     */
    private void checkVersions() {
        mVersionRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String num_ver = (String) dataSnapshot.getValue();
                if (dataSnapshot.getValue() != null) {
                    if (!Objects.equals(num_ver, DbConstants.getValue("version_fb"))
                         &&  !(AppManager.get().isService())){
                        return;
                    }
                    setNumVersion(num_ver);
                    setRefs();
                    setStatus(StatusFB.REFERS_SET);
                    mVersionRef.removeEventListener(this);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    /**
     * The layout is <ver>/references/{accounts,categories,currencies,agents},
     * <ver>/docs/{transactions,budgets,limits,recDebts,debts,goals}, <ver>/rates,
     * <ver>/removeObject and <ver>/changedObjects. fillLists runs before setRemovedListener so the
     * id lists are loaded when removal events arrive. Outside the service, FBSendData starts only
     * when the "NewSync" flag is false and no account is being created.
     */
    private void setRefs() {
        DatabaseReference verRef = mUserRef.child(mNumVersion);
        DatabaseReference refRef = verRef.child("references");
        DatabaseReference docRef = verRef.child("docs");

        mAccountRef = refRef.child("accounts");
        mCategoryRef = refRef.child("categories");
        mCurrencyRef = refRef.child("currencies");
        mAgentRef =  refRef.child("agents");

        mTransactionRef = docRef.child("transactions");
        mBudgetRef = docRef.child("budgets");
        mLimitRef = docRef.child("limits");
        mRecordDebtRef =  docRef.child("recDebts");
        mDebtRef = docRef.child("debts");
        mGoalRef = docRef.child("goals");
        mRateRef = verRef.child("rates");

        mRemoveObjectRef = verRef.child("removeObject");
        mChangedObjectsRef = verRef.child("changedObjects");

        if (AppManager.get().isService()){
            setChangedListener();
            setVersionListener();
            fillLists();
            setRemovedListener();
        } else if (!DbConstants.getBooleanValue("NewSync")&&!FB.getInstance().isCreate) {
            new Thread(new FBSendData()).start();
        }

    }

    /**
     * Replaces every id list with the ids currently in the matching local table, discarding
     * whatever the lists held before.
     */
    private void fillLists() {
        mListAccountsId = AppManager.getDbHelper().getAllId("ref_Accounts");
        mListCategoriesId = AppManager.getDbHelper().getAllId("ref_Categories");
        mListCurrenciesId = AppManager.getDbHelper().getAllId("ref_Currency");
        mListAgentsId = AppManager.getDbHelper().getAllId("ref_Agent");
        mListTransactionsId = AppManager.getDbHelper().getAllId("doc_transaction");
        mListBudgetId = AppManager.getDbHelper().getAllId("doc_Budget");
        mListLimitIds = AppManager.getDbHelper().getAllId("reg_Limits");
        mListDebtIds = AppManager.getDbHelper().getAllId("doc_Debt");
        mListRecordDebtIds = AppManager.getDbHelper().getAllId("reg_Records_debt");
        mListGoalsIds = AppManager.getDbHelper().getAllId("doc_Goal");
    }

    /**
     * Added and changed children are both queued. Firebase delivers existing children as added
     * when the listener attaches, so entries already pending under changedObjects are processed
     * too. Removals, moves and cancellation are ignored.
     */
    private void setChangedListener(){
        changedObjectsListener = mChangedObjectsRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String s) {
                addSnapshot(dataSnapshot);
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String s) {
                addSnapshot(dataSnapshot);
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Each child is keyed by an object id and holds a numeric type code. Added and changed events
     * are handled the same way.
     */
    private void setRemovedListener(){
        removedObjectsListener = mRemoveObjectRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String previousChildName) {
                removeObject(dataSnapshot);
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String previousChildName) {
                removeObject(dataSnapshot);
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot snapshot, String previousChildName) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }

    /**
     * The stored value is read as a Long and mapped to ObjectFBType. The local object is deleted
     * only when its id is found, and consumed, in the list for that type, so a repeated event for
     * an id that was deleted once finds nothing to delete. Types without a case here skip
     * deletion. The ObjectsFB row for the id is deleted in every case.
     */
    private void removeObject(DataSnapshot dataSnapshot) {
        ObjectFBType type =  ObjectFBType.getType(Integer.parseInt(String.valueOf((Long) dataSnapshot.getValue())));
        String id = dataSnapshot.getKey();
        switch (type){
            case ACCOUNT:
                if (exist(mListAccountsId, id)){
                    Account x = AppManager.get().getAccount(id);
                    if (x!=null) x.delete();
                }
                break;
            case CATEGORY:
                if (exist(mListCategoriesId, id)){
                    Category x = AppManager.get().getCategory(id);
                    if (x!=null) x.delete();
                }
                break;
            case AGENT:
                if (exist(mListAgentsId, id)){
                    Agent x = AppManager.get().getAgent(id);
                    if (x!=null) x.delete();
                }
                break;
            case TRANSACTION:
                if (exist(mListTransactionsId, id)){
                    Transaction x = AppManager.get().getTransaction(id);
                    if (x!=null) x.delete();
                }
                break;
            case LIMIT:
                if (exist(mListLimitIds, id)){
                    Limit x = AppManager.get().getLimit(id);
                    if (x!=null) x.delete();
                }
                break;
            case BUDGET:
                if (exist(mListBudgetId, id)){
                    Budget x = AppManager.get().getBudget(id);
                    if (x!=null) x.delete();
                }
                break;
            case DEBT:
                if (exist(mListDebtIds, id)){
                    Debt x = AppManager.get().getDebt(id);
                    if (x!=null) x.delete();
                }
                break;
            case RECORD_DEBT:
                if (exist(mListRecordDebtIds, id)){
                    RecordDebt x = AppManager.get().getRecordDebt(id);
                    if (x!=null) x.delete();
                }
                break;
            case GOAL:
                if (exist(mListGoalsIds, id)){
                    Goal x = AppManager.get().getGoal(id);
                    if (x!=null) x.delete();
                }
                break;
        }
        deleteRecordFromObjectsFB(id);
    }

    /**
     * Each successful call removes one occurrence of id. If an id appears twice in a list, two
     * calls both return true.
     */
    private boolean exist(List<String> list, String id){
        if (list.contains(id)){
            list.remove(id);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Deletes the ObjectsFB row whose _id equals id. Any exception is printed and swallowed, so
     * removal processing continues.
     */
    private void deleteRecordFromObjectsFB(String id){
        String where = "_id = ?";
        try {
            AppManager.getDbHelper().getWritableDatabase().delete("ObjectsFB", where, new String[]{id});
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Equal values, including the first delivery right after setRefs stored the version, do
     * nothing. When the remote version differs from the stored one, the old listeners are detached
     * first and only then is setRefs called for the new version; in service mode setRefs attaches
     * fresh listeners and refills the lists from the tables just cleared.
     */
    private void setVersionListener(){
        CommonUtils.log(mVersionRef.toString());
        mVersionRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.getValue()!=null) {
                    String ver = (String) dataSnapshot.getValue();
                    CommonUtils.log("Current version: " + ver);
                    if (!ver.equals(DbConstants.getValue("version_fb"))) {
                        mChangedObjectsRef.removeEventListener(changedObjectsListener);
                        mRemoveObjectRef.removeEventListener(removedObjectsListener);
                        mVersionRef.removeEventListener(this);
                        AppManager.get().clearAllTables();
                        setNumVersion(ver);
                        setRefs();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Null decodes are dropped. The snapshot key becomes the entry id. Decode failures are logged
     * with the key and snapshot content, and nothing is queued.
     */
    private void addSnapshot(DataSnapshot dataSnapshot) {
        try {
            ChangedObjects na = dataSnapshot.getValue(ChangedObjects.class);
            if (na==null) return;
            na.setId(dataSnapshot.getKey());
            synchronized (mDataSnapshots){
                mDataSnapshots.add(na);
            }
            addToThread();
        } catch (Exception e){
            CommonUtils.logW("addSnapshot: " + dataSnapshot.getKey() + "; " + dataSnapshot.toString(), e);
        }
    }

    /**
     * A new AddFromFireBase starts over the shared list only when no task exists or the last one
     * finished. Otherwise the entry stays in the list, and onThreadFinished restarts the task if
     * entries remain.
     */
    private void addToThread(){
        if (myThread==null || myThread.getStatus() == AsyncTask.Status.FINISHED) {
            myThread = new AddFromFireBase(mDataSnapshots);
            myThread.execute();
        }
    }

    /**
     * Called by a task that has finished: records queued again while it was ending start the next
     * one, unless the sync is stopped.
     */
    void onThreadFinished() {
        myThread = null;
        if (!mDataSnapshots.isEmpty() && !mIsStop) addToThread();
    }

    /**
     * Re-queue path used by FBAccountListener when saving a decoded account fails, so the same
     * change is tried again.
     */
    void addSnapshot(ChangedObjects dataSnapshot) {
        synchronized (mDataSnapshots){
            mDataSnapshots.add(dataSnapshot);
        }
        addToThread();
    }

    /**
     * On success it caches the user, then either fills the new remote account through fillFB or
     * continues through onAuthenticated. A failure shows a toast only when isStart is true.
     */
    public void signIn(String email, String password, boolean isStart) {
        mAuth.signInWithEmailAndPassword(email, password)
            .addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    mCurrentUser = mAuth.getCurrentUser();
                    if (isCreate) {
                        fillFB();
                    } else {
                        onAuthenticated(email, password);
                    }
                } else if (isStart) Toast.makeText(AppContext.get(), "Authentication failed", Toast.LENGTH_SHORT).show();
            });
    }

    /**
     * Initializes a new remote account at version "1": it stores the version locally and remotely,
     * builds references, opens SyncFragment in the activity saved by createAccount, and uploads
     * local data with FBSendData. isCreate is still true here, so setRefs does not start a second
     * FBSendData.
     */
    private void fillFB(){
        setNumVersion("1");
        setFBUserVersionRef();
        mVersionRef.setValue(mNumVersion);
        setRefs();
        CommonUtils.log(" запускаем  FBSendData из signin");
        SyncFragment fr = new SyncFragment();
        CommonUtils.setFragment(mActivity, fr, fr.getBackStack(), true);
        new Thread(new FBSendData()).start();
    }

    /**
     * updateFull is true when updateLoginPassword returns false, or when the uid differs from the
     * stored "uid". For example, with the same credentials and the same uid, updateFull is false,
     * so the version is checked and the service starts. With a different uid, local tables are
     * cleared, the version is read once, references are built and the service starts. The new uid
     * is stored in both cases.
     */
    public void  onAuthenticated(String email, String password) {
        String uid = getAuth().getUid();
        boolean newLP = updateLoginPassword(email, password);
        boolean updateFull = (newLP && !Objects.equals(uid, DbConstants.getValue("uid"))) || (!newLP);
        if (updateFull) {
            AppManager.get().clearAllTables();
            setFBUserVersionRef();
            getVersionRef().addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    FB.getInstance().setNumVersion((String) dataSnapshot.getValue());
                    FB.getInstance().setRefs();
                    AppManager.get().setHasLoginPassword(true);
                    AppManager.get().startFBService(FirebaseBackgroundService.class);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        } else {
            setFBUserRefAndCheckVersion();
            AppManager.get().setHasLoginPassword(true);
            AppManager.get().startFBService(FirebaseBackgroundService.class);
        }
        DbConstants.setValue("uid", uid);

    }

    /**
     * Saves the credentials when either the email or the password differs from the stored ones,
     * then rereads them. It returns whether the stored email now equals email.
     */
    private boolean updateLoginPassword(String email, String password){
        AccountFB accountFB = new AccountFB();
        if (!accountFB.email.equals(email) || !accountFB.pswd.equals(password)){
            AccountFB.saveAccount(email, password);
            accountFB = new AccountFB();
        }
        return accountFB.email.equals(email);
    }

    /**
     * The status becomes NOT_INIT rather than REFERS_SET, so a later connect call is not skipped.
     */
    public void signOut() {
        AppContext.get().stopService(new Intent(AppContext.get(), FirebaseBackgroundService.class));
        mAuth.signOut();
        mCurrentUser = null;
        setStatus(StatusFB.NOT_INIT);
    }

    /**
     * Requires mCurrentUser to be non-null; connect calls this only in that case.
     * setFBUserRefAndCheckVersion runs whether reauthentication succeeded or failed, because the
     * task result is not checked.
     */
    public void reAuthenticate(){
        AccountFB accountFB = new AccountFB();
        AuthCredential credential = EmailAuthProvider.getCredential(accountFB.email, accountFB.pswd);
        mCurrentUser.reauthenticate(credential).addOnCompleteListener(task -> setFBUserRefAndCheckVersion());
    }

    /**
     * Reads the version once and raises the stop flag. It then increments the numeric version (for
     * example "4" becomes "5") and writes it, waits one second on the callback's thread, builds
     * references under the new version, deletes the old users/<uid>/4 subtree, clears the flag and
     * re-uploads through FBSendData. A non-numeric version makes parseInt throw.
     */
    public void updateVersion(AppCompatActivity activity) {
        mActivity = activity;
        mVersionRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                setIsStop();
                String lastVersion = (String) dataSnapshot.getValue();
                int num_ver = Integer.parseInt(lastVersion) + 1;
                FB.getInstance().setNumVersion(String.valueOf(num_ver));
                mVersionRef.setValue(mNumVersion);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                setRefs();
                mUserRef.child(lastVersion).removeValue();
                CommonUtils.log(" запускаем  FBSendData из updateVersion");
                mIsStop = false;
                new Thread(new FBSendData()).start();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    public void setIsStop(){
        this.mIsStop = true;
    }

    public boolean isStop(){
        return mIsStop;
    }

    /**
     * connect is skipped once the status reaches REFERS_SET. setFBUserVersionRef sets FB_USER_SET,
     * and signOut sets NOT_INIT.
     */
    public enum StatusFB {
        INIT, CREATED, AUTH,  NOT_INIT, FB_USER_SET, REFERS_SET

    }
}
