/*
 * Copies one realtime database snapshot into a local Currency record. add returns when the FB
 * instance reports isStop() or the snapshot maps to no Cur value. Otherwise it saves the Currency
 * under the snapshot key, registers it via addSyncObject, and appends the key to the FB currency
 * id list.
 */
package com.garlatro.homefinance.main.utils.FBPack;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.firebase.ChangedObjects;
import com.garlatro.homefinance.main.firebase.Cur;
import com.garlatro.homefinance.main.objects.references.Currency;

public class FBCurrencyListener implements ValueEventListener {

    private ChangedObjects chObj;

    FBCurrencyListener(ChangedObjects chObj) {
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
        Cur cur = dataSnapshot.getValue(Cur.class);
        if (cur == null) {
            return;
        }
        // Whether "ref_Currency" already holds this key decides if the Currency is saved as new or
        // as an update.
        boolean isNew = !AppManager.getDbHelper().isExist("ref_Currency", dataSnapshot.getKey());
        Currency currency = new Currency(isNew);
        currency.setId(dataSnapshot.getKey());
        currency.setName(cur.getA());
        currency.setShortName(cur.getC());
        currency.setSymbol(cur.getD());
        currency.setCode(cur.getB());
        currency.save(false);
        AppManager.getDbHelper().addSyncObject(currency.getId(), chObj.getA());
        FB.getInstance().getListCurrenciesId().add(dataSnapshot.getKey());
    }

}
