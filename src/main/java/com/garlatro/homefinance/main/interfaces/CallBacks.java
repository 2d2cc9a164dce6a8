/*
 * Host callbacks that fragments call to open template or transaction fragments from a list,
 * refresh the main and home screens or currency visibility, and report selected or updated items,
 * currencies and transaction accounts.
 */
package com.garlatro.homefinance.main.interfaces;

import android.app.Fragment;
import android.os.Bundle;

import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyFragment;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyListFragment;
import com.garlatro.homefinance.main.gui.fragments.list.CurrenciesListFragment;
import com.garlatro.homefinance.main.objects.references.Account;

/**
 * Интерфейс для CallBacks
 */
public interface CallBacks {
    void openTemplateFragment(MyListFragment where, Bundle args);
    void updateMainScreen();
    void updateHomeScreenDisplay();
    void onUpdateTransactionAccount(String uidList, Account account);
    void onUpdateItem();
    void onCurrencySelected(CurrenciesListFragment fragment, Bundle args);

    /**
     * onSelectItem and onItemSelected take the same parameters: the calling fragment, the target
     * fragment and the arguments.
     */
    void onSelectItem(Fragment where, MyFragment fragment, Bundle args);

    void onItemSelected(Fragment where, MyFragment fragment, Bundle args);
    void updateVisibleCurrencyMainScreen();

    void onItemUpdated();

    void openTransactionFragment(MyListFragment where, Bundle args);
}
