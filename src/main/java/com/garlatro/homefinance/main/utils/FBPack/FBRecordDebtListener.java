/*
 * Copies one realtime database snapshot into a local RecordDebt entry in "reg_Records_debt". add
 * returns when the FB instance reports isStop() or the snapshot maps to no RecDebts value.
 * Otherwise it sets the period, the account and debt looked up by id, and the type, amount and
 * description. A successful save is followed by addSyncObject and by adding the key to the FB
 * record-debt id list; any exception passes chObj to addSnapshot.
 */
package com.garlatro.homefinance.main.utils.FBPack;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.enums.RecordDebtType;
import com.garlatro.homefinance.main.firebase.ChangedObjects;
import com.garlatro.homefinance.main.firebase.RecDebts;
import com.garlatro.homefinance.main.objects.docs.RecordDebt;

import java.util.Calendar;

public class FBRecordDebtListener implements ValueEventListener {

    private ChangedObjects chObj;

    FBRecordDebtListener(ChangedObjects chObj) {
        this.chObj = chObj;
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        add(dataSnapshot);
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {

    }

    private void add(DataSnapshot dataSnapshot) {
        if (FB.getInstance().isStop()) {
            return;
        }
        RecDebts recDebts = dataSnapshot.getValue(RecDebts.class);
        if (recDebts == null) {
            return;
        }
        boolean isNew = !AppManager.getDbHelper().isExist("reg_Records_debt", dataSnapshot.getKey());
        RecordDebt recordDebt = new RecordDebt(isNew);

        recordDebt.setId(dataSnapshot.getKey());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(recDebts.getC());
        recordDebt.setPeriod(calendar);

        // The account and the debt are read from local data at the moment this snapshot arrives,
        // using the ids in getA() and getB().
        recordDebt.setAccount(AppManager.get().getAccount(recDebts.getA()));
        recordDebt.setDebt(AppManager.get().getDebt(recDebts.getB()));
        recordDebt.setRecordDebtType(RecordDebtType.getType(recDebts.getD()));
        recordDebt.setAmount(recDebts.getE());
        recordDebt.setDescription(recDebts.getF());

        try {
            recordDebt.save(false);
            AppManager.getDbHelper().addSyncObject(recordDebt.getId(), chObj.getA());
            FB.getInstance().getListRecordDebtIds().add(dataSnapshot.getKey());
        } catch (Exception ex) {
            FB.getInstance().addSnapshot(chObj);
        }
    }

}
