/*
 * Copies one realtime database snapshot into a local Category. When the snapshot maps to no Cat
 * value, add only makes sure some category exists under that key: it creates and logs a deleted
 * placeholder if none is stored, then returns without syncing. Otherwise the stored Category is
 * updated, or a new one is made, and saved. After a successful save the id is registered via
 * addSyncObject and the key is added to the FB category id list. A failed save is logged and chObj
 * is passed to addSnapshot.
 */
package com.garlatro.homefinance.main.utils.FBPack;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.enums.TransactionType;
import com.garlatro.homefinance.main.firebase.Cat;
import com.garlatro.homefinance.main.firebase.ChangedObjects;
import com.garlatro.homefinance.main.objects.references.Category;
import com.garlatro.homefinance.main.utils.CommonUtils;

public class FBCategoryListener implements ValueEventListener {

    private ChangedObjects chObj;

    FBCategoryListener(ChangedObjects chObj) {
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
        Cat cat = dataSnapshot.getValue(Cat.class);
        if (cat == null) {
            // The placeholder is made only when no local category has this key, so an existing
            // category is never overwritten by an empty snapshot. Its transaction type comes from
            // chObj because the snapshot gives nothing to read.
            if (AppManager.get().getCategory(dataSnapshot.getKey()) == null) {
                Category category = new Category(true);
                category.setId(dataSnapshot.getKey());
                category.setName("Unknown category");
                category.setDeleted(true);
                category.setTransactionType(chObj.getTransactionType());
                category.save(true);
                CommonUtils.log("Unknown category " + dataSnapshot.getKey() + "; " + dataSnapshot.toString());
            }
            return;
        }
        Category categoryDb = AppManager.get().getCategory(dataSnapshot.getKey());
        if (categoryDb == null) {
            // The object returned by getCategory is reused when present, so any field not set
            // below keeps its stored value.
            categoryDb = new Category(true);
        }

        categoryDb.setId(dataSnapshot.getKey());
        categoryDb.setName(cat.getB());
        categoryDb.setGroup(cat.isA());
        categoryDb.setImage(cat.getC());
        categoryDb.setParent(cat.getD());
        categoryDb.setTransactionType(TransactionType.getType(cat.getE()));
        categoryDb.setDeleted(cat.isH());
        categoryDb.setDescription(cat.getF());
        try {
            categoryDb.save(false);
            AppManager.getDbHelper().addSyncObject(categoryDb.getId(), chObj.getA());
            FB.getInstance().getListCategoriesId().add(dataSnapshot.getKey());
        } catch (Exception e) {
            CommonUtils.logW("Не удалось создать категорию: " + categoryDb.getId(), e);
            FB.getInstance().addSnapshot(chObj);
        }
    }

}
