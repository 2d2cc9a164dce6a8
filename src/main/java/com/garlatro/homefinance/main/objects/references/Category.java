/*
 * A category reference item with type, group flag, parent link, description and image. It is saved
 * locally through AppManager with a flag telling whether the parent changed. It can be queued for
 * sync, pushed to a Firebase node keyed by id, and refreshed from remote data. setParent records
 * the first known parent so save can detect a move. The reserved no-name category cannot be
 * deleted.
 */
package com.garlatro.homefinance.main.objects.references;

import android.widget.Toast;

import com.google.firebase.database.DatabaseReference;
import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppContext;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.database.Alias;
import com.garlatro.homefinance.main.enums.ObjectFBType;
import com.garlatro.homefinance.main.enums.TransactionType;
import com.garlatro.homefinance.main.firebase.Cat;
import com.garlatro.homefinance.main.firebase.interfaces.ObjectSync;
import com.garlatro.homefinance.main.gui.fragments.AbstractItem;
import com.garlatro.homefinance.main.interfaces.Synchronize;
import com.garlatro.homefinance.main.utils.CommonUtils;
import com.garlatro.homefinance.main.utils.FBPack.FB;

public class Category extends AbstractItem implements Synchronize {


    private TransactionType mTransactionType;
    private boolean mIsGroup;
    private Account mDefaultAccount;
    private int mCountLines;
    private String mName;
    private String mParent;
    /**
     * Holds the parent id as it stood before the first setParent call that found a non-null
     * parent. Later calls do not overwrite it.
     */
    private String mOldParentId;
    private String mDescription;
    private String mImage;
    private boolean mHasChild;
    private boolean mDeleted = false;

    public Category(boolean isNew) {
        super(isNew);
    }

    public boolean isDeleted() {
        return mDeleted;
    }

    public void setDeleted(boolean deleted) {
        this.mDeleted = deleted;
    }

    public boolean isGroup() {
        return mIsGroup;
    }

    public void setGroup(boolean group) {
        this.mIsGroup = group;
    }

    public boolean isHasChild() {
        return mHasChild;
    }

    public void setHasChild() {
        this.mHasChild = true;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public int getCountLines() {
        return mCountLines;
    }

    public void setCountLines(int countLines) {
        this.mCountLines = countLines;
    }

    public Account getDefaultAccount() {
        return mDefaultAccount;
    }

    public void setDefaultAccount(Account defaultAccount) {
        this.mDefaultAccount = defaultAccount;
    }

    public Category getParent() {
        if(mParent == null)
            return null;
        return AppManager.get().getCategory(mParent);
    }

    /**
     * Only the first change from a non-null parent is remembered. A parent of "A" set to "B" and
     * then to "C" keeps mOldParentId at "A".
     */
    public void setParent(String parent) {
        if(mOldParentId == null && mParent != null)
            mOldParentId = mParent;

        this.mParent = parent;
    }

    public String getParentId() {
        return mParent;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public TransactionType getTransactionType() {
        return mTransactionType;
    }

    public void setTransactionType(TransactionType transactionType) {
        this.mTransactionType = transactionType;
    }

    @Override
    public void save(boolean sync) {
        // Null on either side becomes "", so null to null counts as unchanged. Null to "X"
        // compares "" with "X" and counts as changed, as does "A" to null.
        String oldParent = mOldParentId != null ? mOldParentId : "";
        String parent = mParent != null ? mParent : "";

        boolean isParentChanged = !parent.equals(oldParent);
        AppManager.saveCategory(this, isParentChanged);

        if (sync)
            AppManager.get().addObjectFB(ObjectFBType.CATEGORY, getId(), isNew());
    }

    @Override
    public void send(){
        // mTransactionType must be set, since its id is read unconditionally. The default account
        // and line count are not sent.
        getRef().setValue(new Cat(
                mIsGroup,
                mTransactionType.getId(),
                mImage,
                mName,
                mParent,
                mDescription,
                mDeleted
        ));

        AppManager.get().fixTimeSentObject(getId(), ObjectFBType.CATEGORY.getId());
    }

    @Override
    public DatabaseReference getRef(){
        return FB.getInstance().getCategoryRef().child(getId());
    }

    @Override
    public String getTable() {
        return "ref_Categories";
    }

    @Override
    public void delete(){
        // The reserved no-name category shows a toast and is kept. Any other category goes
        // straight to AppManager.deleteCategory.
        if(getId().equals(Alias.ID_NONAME_CATEGORY)){
            Toast.makeText(AppContext.get(), R.string.cannot_delete_category, Toast.LENGTH_SHORT).show();
            return;
        }

        AppManager.deleteCategory(this);
    }

    public String getImage() {
        return mImage;
    }

    public void setImage(String image) {
        this.mImage = image;
    }

    @Override
    public void checkChanges(ObjectSync obj, long modifyDate){
        Cat cat = (Cat) obj;
        boolean isChangedFromFb = false;

        if (isDeleted()) {
            isChangedFromFb = true;
            setDeleted(false);
        }

        if(cat.isA() != isGroup()){
            isChangedFromFb = true;
            mIsGroup = cat.isA();
        }

       if(!CommonUtils.stringsMatch(mName, cat.getB())){
            isChangedFromFb = true;
            mName = cat.getB();
        }

        if(!CommonUtils.stringsMatch(mParent, cat.getD())){
            isChangedFromFb = true;
            // The parent is assigned directly, not through setParent, so mOldParentId is
            // untouched. save(false) then compares the new parent against whatever was recorded
            // earlier.
            mParent = cat.getD();
        }

        // The type is compared by id, and the remote id is turned back into an enum through
        // TransactionType.getType. mTransactionType must be non-null here.
        if(mTransactionType.getId() != cat.getE()) {
            isChangedFromFb = true;
            mTransactionType = TransactionType.getType(cat.getE());
        }

        if(!CommonUtils.stringsMatch(mDescription, cat.getF())){
            isChangedFromFb = true;
            mDescription = cat.getF();
        }

        // images given as ".png" files are not synchronized
        String catIm = mImage != null && !mImage.isEmpty() ? mImage : null;
        String curIm = cat.getC() != null && !cat.getC().isEmpty() ? cat.getC() : null;
        if (!((catIm != null && catIm.contains(".png")) || (curIm != null && curIm.contains(".png")) || CommonUtils.stringsMatch(catIm, curIm))) {
            isChangedFromFb = true;
            mImage = cat.getC();
        }

        // save(false) stores the merged values without queuing a sync, then records modifyDate for
        // this id.
        if(isChangedFromFb){
            save(false);
            AppManager.getDbHelper().addSyncObject(getId(), modifyDate);
        }
    }

}
