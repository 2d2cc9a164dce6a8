/*
 * List fragment base that adds hooks for handling a selection given as a Bundle and for passing
 * back an AbstractItem.
 */
package com.garlatro.homefinance.main.gui.fragments.common.abstracts;

import android.os.Bundle;

import com.garlatro.homefinance.main.gui.fragments.AbstractItem;
import com.garlatro.homefinance.main.interfaces.ListInterface;

public abstract class MyListFragmentSelectable extends MyListFragment implements ListInterface {

    protected abstract void onItemSelected(Bundle bundle);

    protected abstract void returnResult(AbstractItem item);
}
