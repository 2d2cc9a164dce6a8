/*
 * Copies one realtime database snapshot into a local Agent record. onDataChange passes the
 * snapshot to add. add stops when the FB instance reports isStop() or the snapshot maps to no Ag
 * value. Otherwise it saves the Agent under the snapshot key, registers it through addSyncObject
 * with chObj.getA(), and appends the key to the FB agent id list.
 */
package com.garlatro.homefinance.main.utils.FBPack;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.firebase.Ag;
import com.garlatro.homefinance.main.firebase.ChangedObjects;
import com.garlatro.homefinance.main.objects.references.Agent;

public class FBAgentListener implements ValueEventListener {

    private ChangedObjects chObj;

    FBAgentListener(ChangedObjects chObj) {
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
        Ag ag = dataSnapshot.getValue(Ag.class);
        if (ag == null) {
            return;
        }
        // Whether "ref_Agent" already holds the snapshot key decides if the Agent is built as new
        // or as an update of the stored row.
        boolean isNew = !AppManager.getDbHelper().isExist("ref_Agent", dataSnapshot.getKey());
        Agent agent = new Agent(isNew);
        agent.setId(dataSnapshot.getKey());
        agent.setName(ag.getA());
        agent.save(false);
        AppManager.getDbHelper().addSyncObject(agent.getId(), chObj.getA());
        FB.getInstance().getListAgentsId().add(dataSnapshot.getKey());
    }

}
