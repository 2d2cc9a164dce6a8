/*
 * Fragment base that adds a saveItem hook for subclasses to implement.
 */
package com.garlatro.homefinance.main.gui.fragments.common.abstracts;

public abstract class MyFragmentItem extends MyFragment {
    public abstract void saveItem();
}
