/*
 * Contract for objects synchronized with a Firebase Realtime Database reference: save locally,
 * send, and check changes since a given last-sync time.
 */
package com.garlatro.homefinance.main.interfaces;

import com.google.firebase.database.DatabaseReference;
import com.garlatro.homefinance.main.firebase.interfaces.ObjectSync;

public interface Synchronize {

    void save(boolean first);
    DatabaseReference getRef();
    void send();
    void checkChanges(ObjectSync objectSync, long lastSync);

}
