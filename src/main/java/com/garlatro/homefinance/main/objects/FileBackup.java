/*
 * Wraps a BackUp together with a local File. The name, drive id and deleted flag are read from and
 * written to the wrapped BackUp.
 */
package com.garlatro.homefinance.main.objects;

import com.garlatro.homefinance.main.AppManager;

import java.io.File;
import java.util.Date;

public class FileBackup {
    private BackUp mBackUp;
    private File mFile;

    public FileBackup(BackUp item){
        mBackUp = item;
    }

    public boolean isDeleted(){
        return mBackUp.isDeleted();
    }


    public File getFile(){
        return mFile;
    }

    public void setFile(File file){
        mFile = file;
    }

    public String getName(){
        return mBackUp.getName();
    }

    /**
     * Appends ".bk" to the name, so "home" becomes "home.bk".
     */
    public String getFullName(){
        return getName()+".bk";
    }


    /**
     * Needs setFile to have been called first, or mFile is null and this throws.
     */
    public Date getTime(){
        return new Date(mFile.lastModified());
    }
    public String getDriveID(){
        return mBackUp.getDriveId();
    }
    public void setDriveID(String id){
        mBackUp.setDriveId(id);
    }

    /**
     * Marks the backup deleted first. With a non-empty drive id, AppManager.setBackUpDeleted
     * receives the name with every ".bk" removed. Otherwise the local file is deleted, which
     * requires setFile to have been called.
     */
    public boolean delete(){
        mBackUp.setDeleted();
        return !getDriveID().isEmpty() ?
                AppManager.get().setBackUpDeleted(getName().replace(".bk",""),getDriveID()):
                getFile().delete();
    }

    public void save(){
        mBackUp.save();
    }

}
