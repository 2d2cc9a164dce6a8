/*
 * Copies one realtime database snapshot into a local Limit record kept in "reg_Limits". add
 * returns when the FB instance reports isStop() or the snapshot maps to no Lmt value. Otherwise it
 * sets the period from two millisecond timestamps, then the optional account, the currency and the
 * value. It then saves, registers the id via addSyncObject and appends the key to the FB limit id
 * list.
 */
package com.garlatro.homefinance.main.utils.FBPack;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.firebase.ChangedObjects;
import com.garlatro.homefinance.main.firebase.Lmt;
import com.garlatro.homefinance.main.objects.docs.Limit;

import java.util.Calendar;
import java.util.Date;

public class FBLimitListener implements ValueEventListener {

    private ChangedObjects chObj;

    FBLimitListener(ChangedObjects chObj) {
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
        Lmt lmt = dataSnapshot.getValue(Lmt.class);
        if (lmt == null) {
            return;
        }
        boolean isNew = !AppManager.getDbHelper().isExist("reg_Limits", dataSnapshot.getKey());
        Limit limit = new Limit(isNew);
        limit.setId(dataSnapshot.getKey());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(lmt.getA());
        limit.setBeginPeriod(calendar);
        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(lmt.getB());
        limit.setEndPeriod(calendar);
        // An account is looked up only when getE() is non-null; with null, the Limit keeps
        // whatever account its constructor gave it.
        if (lmt.getE() != null) {
            limit.setAccount(AppManager.get().getAccount(lmt.getE()));
        }
        limit.setCurrency(AppManager.get().getCurrency(lmt.getD(), new Date()));
        limit.setValue(lmt.getC());
        limit.save(false);
        AppManager.getDbHelper().addSyncObject(limit.getId(), chObj.getA());
        FB.getInstance().getListLimitIds().add(dataSnapshot.getKey());
    }

}
