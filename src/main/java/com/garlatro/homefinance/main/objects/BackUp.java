/*
 * Holds a backup's name, drive id and deleted flag. save passes only the name and the drive id to
 * AppManager.addBackUp.
 */
package com.garlatro.homefinance.main.objects;

import com.garlatro.homefinance.main.AppManager;

public class BackUp {
    private String mName;
    private String mDriveId;
    private boolean mDeleted;

    public BackUp(){}

    /**
     * A name-only backup starts with an empty drive id, and FileBackup.delete treats an empty
     * drive id as a local-only file.
     */
    public BackUp(String name){
        mName = name;
        mDriveId = "";
    }

    public boolean isDeleted() {
        return mDeleted;
    }

    /**
     * One-way flag: nothing here sets it back to false.
     */
    public void setDeleted(){
        mDeleted = true;
    }

    public String getDriveId(){
        return mDriveId;
    }

    public void setDriveId(String driveid){
        mDriveId = driveid;
    }

    public void setName(String name) {
        mName = name;
    }


    public String getName(){
        return mName;
    }

    public void save(){
        AppManager.get().addBackUp(mName,mDriveId);
    }
}
