/*
 * Turns one Firebase transaction snapshot into a local Transaction and saves it, or puts the
 * incoming change back on the FB queue when something it refers to is missing. onDataChange hands
 * the snapshot to add. add resolves the category and accounts according to the type code, and
 * queues the ids of any missing objects through addChangedObjects. On success, saveTransaction
 * writes the record locally and notes its key in FB's list of transaction ids. The FB singleton's
 * snapshot list is the state shared with the rest of sync: missing dependencies are queued there
 * first, and the original chObj is appended after them.
 */
package com.garlatro.homefinance.main.utils.FBPack;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.enums.ObjectFBType;
import com.garlatro.homefinance.main.enums.TransactionType;
import com.garlatro.homefinance.main.firebase.ChangedObjects;
import com.garlatro.homefinance.main.firebase.Trans;
import com.garlatro.homefinance.main.objects.docs.Transaction;
import com.garlatro.homefinance.main.utils.CommonUtils;

import java.util.Date;
import java.util.List;

public class FBTransactionListener implements ValueEventListener {
    private ChangedObjects chObj;

    FBTransactionListener(ChangedObjects chObj) {
        this.chObj = chObj;
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        add(dataSnapshot);
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
    }

    /**
     * Заносит транзакцию в базу
     */
    private void add(DataSnapshot dataSnapshot) {
        // While FB reports stop, the snapshot is dropped and nothing is queued.
        if (FB.getInstance().isStop()) return;

        Trans trans = dataSnapshot.getValue(Trans.class);
        // A snapshot with no value returns without requeueing chObj.
        if (trans == null) return;

        // Whether the key already exists in doc_transaction decides the flag passed to the
        // Transaction constructor.
        boolean newTransaction = !AppManager.getDbHelper().isExist("doc_transaction", dataSnapshot.getKey());
        // Stays true only while every referenced object resolves; each lookup miss sets it false
        // but the remaining checks still run, so all missing ids get queued in one pass.
        boolean flag = true;

        Transaction transaction = new Transaction(newTransaction);
        transaction.setId(dataSnapshot.getKey());
        transaction.setDate(new Date(trans.getE()));

        transaction.setTransactionType(TransactionType.getType(trans.getD()));

        // Field mapping as used here: A is the category id, B the source account, C the target
        // account, D the type id, E the date in epoch milliseconds.
        if (trans.getD() == TransactionType.INCOME.getId() || trans.getD() == TransactionType.EXPENSE.getId()) {
            transaction.setCategory(AppManager.get().getCategory(trans.getA()));
            transaction.setAccount(AppManager.get().getAccount(trans.getB()));
            flag = checkAccount(trans, transaction, flag);

            if (transaction.getCategory() == null) {
                // Missing categories are queued together with the transaction type; missing
                // accounts below get a null type.
                addChangedObjects(ObjectFBType.CATEGORY.getId(), trans.getA(), transaction.getTransactionType());
                flag = false;
            }
        } else if (trans.getD() == TransactionType.MONEY_TRANSFER.getId()) {
            transaction.setAccount(AppManager.get().getAccount(trans.getB()));
            transaction.setAccountTo(AppManager.get().getAccount(trans.getC()));
            flag = checkAccount(trans, transaction, flag);

            if (transaction.getAccountTo() == null) {
                addChangedObjects(ObjectFBType.ACCOUNT.getId(), trans.getC(), null);
                flag = false;
            }
        } else if (trans.getD() == TransactionType.OPENING_BALANCE.getId() || trans.getD() == TransactionType.BALANCE_ADJUSTMENT.getId()) {
            transaction.setAccount(AppManager.get().getAccount(trans.getB()));
            flag = checkAccount(trans, transaction, flag);
        }

        // Any ids for missing objects were added by addChangedObjects before this call, so they
        // sit in the queue ahead of the change that needs them.
        if (!flag) {
            FB.getInstance().addSnapshot(chObj);
            return;
        }

        if (trans.getI() != null)
            transaction.setCurrency(AppManager.get().getCurrency(trans.getI(), new Date()));
        transaction.setAmount(trans.getF());
        transaction.setAmountTo(trans.getG());

        transaction.setPlan(trans.isJ());
        transaction.setAuto(trans.isK());
        transaction.setDescription(trans.getH());

        // This second check also covers a type id that matches none of the branches above: flag
        // stays true there but no account was set, so the change is requeued.
        if (transaction.getTransactionType().equals(TransactionType.MONEY_TRANSFER)) {
            if (transaction.getAccount() == null || transaction.getAccountTo() == null) {
                FB.getInstance().addSnapshot(chObj);
                return;
            }
            saveTransaction(dataSnapshot, transaction);
        } else {
            if (transaction.getAccount() == null) {
                FB.getInstance().addSnapshot(chObj);
                return;
            }
            saveTransaction(dataSnapshot, transaction);
        }
    }

    /**
     * Ставит счет в очередь на загрузку, если он не был найден
     *
     * @param trans     - полученная транзакция
     * @param flag      - вернет тот же флаг, если счет был найден (true)
     */
    private boolean checkAccount(Trans trans, Transaction transaction, boolean flag) {
        if (transaction.getAccount() == null) {
            addChangedObjects(ObjectFBType.ACCOUNT.getId(), trans.getB(), null);
            flag = false;
        }
        return flag;
    }

    /**
     * Добавляет необходимые для обновления объекты в очередь.
     */
    private void addChangedObjects(int type, String id, TransactionType transactionType) {
        ChangedObjects changedObjects = new ChangedObjects();
        changedObjects.setId(id);
        changedObjects.setB(type);
        changedObjects.setTransactionType(transactionType);

        List<ChangedObjects> snapshots = FB.getInstance().getDataSnapshots();
        //noinspection SynchronizationOnLocalVariableOrMethodParameter
        synchronized (snapshots) {
            for (ChangedObjects item : snapshots) {
                if (item.getId().equals(id)) return;
            }
        }
        FB.getInstance().addSnapshot(changedObjects);
    }

    /**
     * The local save runs first, then the sync link with chObj.getA(), then the key is recorded.
     * Any exception is logged and chObj is requeued.
     */
    private void saveTransaction(DataSnapshot dataSnapshot, Transaction transaction) {
        try {
            transaction.save(false);
            AppManager.getDbHelper().addSyncObject(transaction.getId(), chObj.getA());
            FB.getInstance().getListTransactionsId().add(dataSnapshot.getKey());
        } catch (Exception e) {
            CommonUtils.logW("transaction " + dataSnapshot.getKey(), e);
            FB.getInstance().addSnapshot(chObj);
        }
    }
}
