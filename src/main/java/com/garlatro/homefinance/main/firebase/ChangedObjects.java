// Entry of the cloud's changed-objects feed and of the local download queue: change time and object type, sorted by type (references before the documents that name them), then by time.
package com.garlatro.homefinance.main.firebase;

import com.garlatro.homefinance.main.enums.TransactionType;

public class ChangedObjects implements Comparable<ChangedObjects> {
    private long a;
    private int b;

    // Local only: the key of the changed object and, for a queued category, its transaction type.
    private String id;
    private TransactionType transactionType;

    public ChangedObjects() {
    }

    public ChangedObjects(long time, int objectType) {
        this.a = time;
        this.b = objectType;
    }

    public long getA() {
        return a;
    }

    public int getB() {
        return b;
    }

    public void setB(int objectType) {
        this.b = objectType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(TransactionType transactionType) {
        this.transactionType = transactionType;
    }

    @Override
    public int compareTo(ChangedObjects o) {
        return b != o.b ? Integer.compare(b, o.b) : Long.compare(a, o.a);
    }
}
