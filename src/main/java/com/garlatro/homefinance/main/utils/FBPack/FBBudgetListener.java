/*
 * Copies one realtime database snapshot into a local Budget document. add returns early when the
 * FB instance reports isStop() or the snapshot maps to no Bdgt value. Otherwise it builds the
 * Budget from the snapshot fields and calls saveStrong. The id is registered through addSyncObject
 * and the key added to the FB budget id list only after that save succeeds; on any exception chObj
 * is handed to addSnapshot instead.
 */
package com.garlatro.homefinance.main.utils.FBPack;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.enums.TypeOfPeriod;
import com.garlatro.homefinance.main.firebase.Bdgt;
import com.garlatro.homefinance.main.firebase.ChangedObjects;
import com.garlatro.homefinance.main.objects.docs.Budget;

import java.util.Calendar;
import java.util.Date;

public class FBBudgetListener implements ValueEventListener {

    private ChangedObjects chObj;

    FBBudgetListener(ChangedObjects chObj) {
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
        Bdgt bdgt = dataSnapshot.getValue(Bdgt.class);
        if (bdgt == null) {
            return;
        }
        boolean isNew = !AppManager.getDbHelper().isExist("doc_Budget", dataSnapshot.getKey());
        Budget budget = new Budget(isNew);
        budget.setId(dataSnapshot.getKey());
        // getD() is read as epoch milliseconds, so a value of 0 gives 1970-01-01 00:00 UTC, shown
        // in the device time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(bdgt.getD());
        budget.setBeginDate(calendar);
        // A new Calendar is made for the end date, so the object already passed as the begin date
        // is not changed afterwards.
        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(bdgt.getE());
        budget.setEndDate(calendar);
        budget.setCategory(AppManager.get().getCategory(bdgt.getA()));
        // The currency is resolved for the current date, not for the budget's own period.
        budget.setCurrency(AppManager.get().getCurrency(bdgt.getB(), new Date()));
        budget.setTypeOfPeriod(TypeOfPeriod.getType(bdgt.getF()));
        budget.setCountPeriod(bdgt.getG());
        budget.setAmount(bdgt.getC());
        try {
            budget.saveStrong();
            AppManager.getDbHelper().addSyncObject(budget.getId(), chObj.getA());
            FB.getInstance().getListBudgetId().add(dataSnapshot.getKey());
        } catch (Exception ex) {
            FB.getInstance().addSnapshot(chObj);
        }
    }

}
