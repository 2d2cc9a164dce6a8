/*
 * Copies one realtime database snapshot into a local Goal document. add returns when the FB
 * instance reports isStop() or the snapshot maps to no Gls value. Otherwise it fills the Goal,
 * including a list of account ids, and saves it. On success the id goes to addSyncObject and the
 * key to the FB goal id list; on any exception chObj is passed to addSnapshot.
 */
package com.garlatro.homefinance.main.utils.FBPack;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.firebase.ChangedObjects;
import com.garlatro.homefinance.main.firebase.Gls;
import com.garlatro.homefinance.main.objects.docs.Goal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class FBGoalListener implements ValueEventListener {

    private ChangedObjects chObj;

    FBGoalListener(ChangedObjects chObj) {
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
        Gls gls = dataSnapshot.getValue(Gls.class);
        if (gls == null) {
            return;
        }
        boolean isNew = !AppManager.getDbHelper().isExist("doc_Goal", dataSnapshot.getKey());
        Goal goal = new Goal(isNew);

        goal.setId(dataSnapshot.getKey());
        goal.setName(gls.getA());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(gls.getB());
        goal.setFinishDate(calendar);
        goal.setCurrency(AppManager.get().getCurrency(gls.getC(), new Date()));
        goal.setAmount(gls.getD());
        goal.setDescription(gls.getE());
        goal.setImage(gls.getF());
        // getG() holds comma-separated account ids. For example "a1,a2," splits to [a1, a2],
        // because String.split drops trailing empty strings.
        String[] accounts = gls.getG().split(",");
        goal.setAccounts(new ArrayList<>(Arrays.asList(accounts)));
        // checkAccounts runs on the list after it is assigned and before the save.
        goal.checkAccounts();
        try {
            goal.save(false);
            AppManager.getDbHelper().addSyncObject(goal.getId(), chObj.getA());
            FB.getInstance().getListGoalsIds().add(dataSnapshot.getKey());
        } catch (Exception ex) {
            FB.getInstance().addSnapshot(chObj);
        }
    }

}
