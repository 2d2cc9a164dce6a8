/*
 * Applies a batch of remote change records on a background AsyncTask. First the "syncing" flag is
 * raised. The worker then sorts the shared list, logs a count per type, and takes items from the
 * front. For each item whose time does not match locally, it attaches a one-shot Firebase listener
 * to fetch the object. Afterwards, on the UI thread, local objects are sent out, widgets
 * refreshed, the flag cleared and FB told the thread finished.
 */
package com.garlatro.homefinance.main.utils.FBPack;

import android.os.AsyncTask;

import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.database.db.DbConstants;
import com.garlatro.homefinance.main.enums.ObjectFBType;
import com.garlatro.homefinance.main.firebase.ChangedObjects;
import com.garlatro.homefinance.main.utils.CommonUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AddFromFireBase extends AsyncTask<Void, Void, Void> {

    /**
     * Held by reference, not copied. It is locked while sorted and on each removal, and it shrinks
     * as items are handled.
     */
    private List<ChangedObjects> mDataSnapshots;

    AddFromFireBase(List<ChangedObjects> snapshots) {
        this.mDataSnapshots = snapshots;
    }

    protected void onPreExecute() {
        super.onPreExecute();
        DbConstants.setValue("syncing", "true");
    }

    protected Void doInBackground(Void... args) {
        synchronized (mDataSnapshots) {
            // Items are handled in the natural order of ChangedObjects, always taking the head of
            // the list.
            Collections.sort(mDataSnapshots);
            CommonUtils.log("Отсортировано " + mDataSnapshots.size());
            // count changed objects per type for the log
            Map<ObjectFBType, Integer> map = new TreeMap<>();
            for (ChangedObjects objects: mDataSnapshots) {
                ObjectFBType type = ObjectFBType.getType(objects.getB());
                if (map.containsKey(type))
                    map.put(type, map.get(type) + 1);
                else
                    map.put(type, 1);
            }
            CommonUtils.log(map.toString());
        }
        // The stop flag is checked before each item and again after its removal, so a stop leaves
        // the remaining items unprocessed.
        while (mDataSnapshots.size() > 0 && !FB.getInstance().isStop()) {
            ChangedObjects ol = mDataSnapshots.get(0);
            try {
                if (ol != null) {
                    long aTime = ol.getA();
                    // When timeMatchObject reports a match for the id and the getA time, the item
                    // is skipped; otherwise it is fetched.
                    if (!AppManager.getDbHelper().timeMatchObject(ol.getId(), aTime))
                        addObject(ol.getId(), ol);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            synchronized (mDataSnapshots) {
                // Removing by reference also removes a null entry, so the loop does not keep
                // returning to it.
                mDataSnapshots.remove(ol);
            }
            if (FB.getInstance().isStop()) break;
        }
        return null;
    }

    protected void onPostExecute(Void nothing) {
        super.onPostExecute(nothing);
        // By this point, listeners attached in addObject may still be pending, because Firebase
        // delivers their data asynchronously.
        AppManager.get().sendObjectsToFB();
        CommonUtils.updateWidgets();
        DbConstants.setValue("syncing", "false");
        FB.getInstance().onThreadFinished();
    }

    private void addObject(String id, ChangedObjects ol) {
        // Each type has its own reference and listener class, which receives the record; a type
        // without a case is ignored.
        switch (ObjectFBType.getType(ol.getB())) {
            case ACCOUNT:
                FB.getInstance().getAccountRef()
                        .child(id).addListenerForSingleValueEvent(new FBAccountListener(ol));
                break;
            case TRANSACTION:
                FB.getInstance().getTransactionRef()
                        .child(id).addListenerForSingleValueEvent(new FBTransactionListener(ol));
                break;
            case CATEGORY:
                FB.getInstance().getCategoryRef()
                        .child(id).addListenerForSingleValueEvent(new FBCategoryListener(ol));
                break;
            case CURRENCY:
                FB.getInstance().getCurrencyRef()
                        .child(id).addListenerForSingleValueEvent(new FBCurrencyListener(ol));
                break;
            case AGENT:
                FB.getInstance().getAgentRef()
                        .child(id).addListenerForSingleValueEvent(new FBAgentListener(ol));
                break;
            case BUDGET:
                FB.getInstance().getBudgetRef()
                        .child(id).addListenerForSingleValueEvent(new FBBudgetListener(ol));
                break;
            case LIMIT:
                FB.getInstance().getLimitRef()
                        .child(id).addListenerForSingleValueEvent(new FBLimitListener(ol));
                break;
            case DEBT:
                FB.getInstance().getDebtRef()
                        .child(id).addListenerForSingleValueEvent(new FBDebtListener(ol));
                break;
            case RECORD_DEBT:
                FB.getInstance().getRecordDebtRef()
                        .child(id).addListenerForSingleValueEvent(new FBRecordDebtListener(ol));
                break;
            case GOAL:
                FB.getInstance().getGoalRef()
                        .child(id).addListenerForSingleValueEvent(new FBGoalListener(ol));
                break;
        }

    }
}
