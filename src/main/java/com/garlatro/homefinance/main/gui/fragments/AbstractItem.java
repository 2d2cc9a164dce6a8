// Base of the reference and document items: id (a new item gets a random UUID), new flag, table, and delete through AppManager.
package com.garlatro.homefinance.main.gui.fragments;

import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.interfaces.Item;

import java.util.UUID;

public abstract class AbstractItem implements Item {

    private String mId;
    private boolean mNew;

    protected AbstractItem(boolean isNew) {
        mNew = isNew;
        if (isNew) {
            setId(UUID.randomUUID().toString());
        }
    }

    @Override
    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public boolean isNew() {
        return mNew;
    }

    public void setIsNew(boolean isNew) {
        this.mNew = isNew;
    }

    @Override
    public abstract String getTable();

    @Override
    public void delete() {
        AppManager.deleteItem(this);
    }

    // Items are the same when they have the same id, so separately loaded copies compare equal.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return mId != null && mId.equals(((AbstractItem) o).mId);
    }

    @Override
    public int hashCode() {
        return mId != null ? mId.hashCode() : 0;
    }
}
