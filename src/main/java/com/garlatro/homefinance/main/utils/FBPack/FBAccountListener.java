/*
 * Applies one remote account snapshot to the local database on behalf of the ChangedObjects entry
 * it was created for. A missing value creates a hidden, deleted placeholder account if no local
 * account has that id. Otherwise the Acc fields are copied onto an Account that inserts or updates
 * depending on whether the row exists. A successful save records the sync and adds the id to FB's
 * account list; a failure re-queues the change through FB.addSnapshot.
 */
package com.garlatro.homefinance.main.utils.FBPack;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.firebase.Acc;
import com.garlatro.homefinance.main.firebase.ChangedObjects;
import com.garlatro.homefinance.main.objects.references.Account;
import com.garlatro.homefinance.main.utils.CommonUtils;

import java.util.Date;

public class FBAccountListener implements ValueEventListener {
    /**
     * Its getA() value is recorded with addSyncObject after a save, and the whole entry is
     * re-queued when the save fails.
     */
    private ChangedObjects chObj;

    FBAccountListener(ChangedObjects chObj) {
        this.chObj = chObj;
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        // Snapshots arriving while FB.updateVersion rebuilds the remote data are dropped.
        if (FB.getInstance().isStop()) return;
        Acc value = dataSnapshot.getValue(Acc.class);
        // With no remote value, a row is created only if the id is unknown locally. It is marked
        // deleted, hidden in balance and on the main screen, and uses the main currency. An
        // existing account is left unchanged.
        if (value == null){
            Account acc = AppManager.get().getAccount(dataSnapshot.getKey());
            if (acc == null) {
                acc = new Account(true);
                acc.setId(dataSnapshot.getKey());
                acc.setName("Unknown account");
                acc.setDeleted(true);
                acc.setCurrency(AppManager.getMainCurrency());
                acc.setHideFromMainScreen(true);
                acc.setHideInBalance(true);
                acc.save(true);
                CommonUtils.log("Unknown account " + dataSnapshot.getKey() + "; " + dataSnapshot.toString());
            }
            return;
        }

        // The constructor flag is chosen by whether ref_Accounts already holds this key, so the
        // same snapshot either inserts or updates.
        boolean isAdd = !AppManager.getDbHelper().isExist("ref_Accounts", dataSnapshot.getKey());
        Account account = new Account(isAdd);
        account.setId(dataSnapshot.getKey());
        account.setName(value.getB());
        // The currency is looked up from value.getC() as of the current time.
        account.setCurrency(AppManager.get().getCurrency(value.getC(), new Date()));
        account.setGroup(value.isA());
        account.setImage(value.getE());
        account.setParent(value.getD());
        account.setDeleted(value.isI());
        account.setHideInBalance(value.isJ());
        account.setHideFromMainScreen(value.isK());
        account.setDescription(value.getF());
        account.setDebtId(value.getH());
        // Any exception from the save or the bookkeeping re-queues chObj, so the account change is
        // retried.
        try {
            account.save(false);
            AppManager.getDbHelper().addSyncObject(account.getId(), chObj.getA());
            FB.getInstance().getListAccountsId().add(dataSnapshot.getKey());
        } catch (Exception e){
            FB.getInstance().addSnapshot(chObj);
        }
     }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        CommonUtils.log("Acc canceled: " + databaseError.getMessage() +  "////" + databaseError.getDetails());
    }
}
