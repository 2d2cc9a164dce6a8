/*
 * Contract for a stored record: save it, delete it, and report its table name and id.
 */
package com.garlatro.homefinance.main.interfaces;

public interface Item {
    void save(boolean firstCreate);
    void delete();
    String getTable();

    String getId();

}
