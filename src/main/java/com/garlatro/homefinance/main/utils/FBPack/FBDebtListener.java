/*
 * Copies one realtime database snapshot into a local Debt document. add returns when the FB
 * instance reports isStop() or the snapshot maps to no Dbt value. Otherwise it fills the Debt with
 * its type and its loan and end dates, plus a currency, agent and account looked up from local
 * data. After a successful save the id is registered via addSyncObject and the key is added to the
 * FB debt id list; any exception passes chObj to addSnapshot instead.
 */
package com.garlatro.homefinance.main.utils.FBPack;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.enums.DebtType;
import com.garlatro.homefinance.main.firebase.ChangedObjects;
import com.garlatro.homefinance.main.firebase.Dbt;
import com.garlatro.homefinance.main.objects.docs.Debt;

import java.util.Calendar;
import java.util.Date;

public class FBDebtListener implements ValueEventListener {

    private ChangedObjects chObj;

    FBDebtListener(ChangedObjects chObj) {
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
        Dbt dbt = dataSnapshot.getValue(Dbt.class);
        if (dbt == null) {
            return;
        }
        boolean isNew = !AppManager.getDbHelper().isExist("doc_Debt", dataSnapshot.getKey());
        Debt debt = new Debt(isNew);

        debt.setId(dataSnapshot.getKey());
        debt.setDebtType(DebtType.getType(dbt.getA()));
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dbt.getB());
        debt.setDateLoan(calendar);
        // A separate Calendar keeps the object given as the loan date unchanged when the end date
        // is set.
        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dbt.getC());
        debt.setEndDate(calendar);

        debt.setCurrency(AppManager.get().getCurrency(dbt.getE(), new Date()));
        debt.setAgent(AppManager.get().getAgent(dbt.getD()));
        debt.setAgent(AppManager.get().getAgent(dbt.getD()));
        // The account is found by the debt's own id, so this lookup must come after setId.
        debt.setAccount(AppManager.get().getAccountByDebt(debt.getId()));
        debt.setAmount(dbt.getF());
        debt.setDescription(dbt.getG());
        try {
            debt.save(false);
            AppManager.getDbHelper().addSyncObject(debt.getId(), chObj.getA());
            FB.getInstance().getListDebtIds().add(dataSnapshot.getKey());
        } catch (Exception ex) {
            FB.getInstance().addSnapshot(chObj);
        }
    }

}
