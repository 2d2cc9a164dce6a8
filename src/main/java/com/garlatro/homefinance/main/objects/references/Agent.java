/*
 * An agent reference item with just a name. It is saved locally through AppManager, optionally
 * queued for sync, pushed to its own Firebase node keyed by id, and refreshed from remote data.
 * delete goes ahead only when AppManager reports no references to the agent.
 */
package com.garlatro.homefinance.main.objects.references;

import com.google.firebase.database.DatabaseReference;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.enums.ObjectFBType;
import com.garlatro.homefinance.main.firebase.Ag;
import com.garlatro.homefinance.main.firebase.interfaces.ObjectSync;
import com.garlatro.homefinance.main.gui.fragments.AbstractItem;
import com.garlatro.homefinance.main.interfaces.Synchronize;
import com.garlatro.homefinance.main.utils.CommonUtils;
import com.garlatro.homefinance.main.utils.FBPack.FB;

public class Agent extends AbstractItem implements Synchronize{

    private static final String TABLE = "ref_Agent";
    private String mName;

    public Agent(boolean isNew) {
        super(isNew);
    }

    @Override
    public void save(boolean sync) {
        AppManager.saveAgent(this);

        if (sync)
            AppManager.get().addObjectFB(ObjectFBType.AGENT, getId(), isNew());
    }

    @Override
    public void send(){
        getRef().setValue(new Ag(mName));

        AppManager.get().fixTimeSentObject(getId(), ObjectFBType.AGENT.getId());
    }

    @Override
    public DatabaseReference getRef(){
        return FB.getInstance().getAgentRef().child(getId());
    }

    @Override
    public String getTable(){
        return TABLE;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    @Override
    public void delete(){
        // When references exist nothing happens and nothing is reported. Otherwise the local
        // delete runs first and the remote object is removed second.
        if(AppManager.get().noRefsOnAgent(this)) {
            super.delete();
            AppManager.get().removeObject(ObjectFBType.AGENT, getId());
        }
    }

    @Override
    public void checkChanges(ObjectSync obj, long modifyDate) {
        Ag agent = (Ag) obj;

        boolean isChangedFromFb = false;

        if(!CommonUtils.stringsMatch(mName, agent.getA())){
            isChangedFromFb = true;
            mName = agent.getA();
        }

        // A remote name change is saved with sync false, so it is not echoed back, and modifyDate
        // is recorded for this id.
        if(isChangedFromFb){
            save(false);
            AppManager.getDbHelper().addSyncObject(getId(), modifyDate);
        }
    }
}
