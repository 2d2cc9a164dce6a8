/*
 * Maps one row into either a Transaction or a Template; subclasses call getObject and then add
 * their own columns. Account, currency, category and target account are resolved through
 * AppManager from id columns. A result set without an _id column is treated as a new document: it
 * gets a random UUID, and no amount or description is read.
 */
package com.garlatro.homefinance.main.database.wrappers.abstracts;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.enums.TransactionType;
import com.garlatro.homefinance.main.objects.docs.Template;
import com.garlatro.homefinance.main.objects.docs.Transaction;
import com.garlatro.homefinance.main.objects.docs.abstracts.TransactionAbstract;

import java.util.Date;
import java.util.UUID;

public class TransactionAbstractCursor extends CursorWrapper
{
	protected TransactionAbstractCursor(Cursor cursor)
	{
		super(cursor);
	}

	// typeAgent 1 builds a Transaction, any other value a Template
	protected TransactionAbstract getObject(int typeAgent)
	{
		// Returns null off a row, and the subclasses rely on this to skip their extra columns.
		if (isBeforeFirst() || isAfterLast())
			return null;

		TransactionAbstract ta;
		boolean isNew = false;
		if (typeAgent == 1)
		{
			ta = new Transaction(false);
		}
		else
		{
			ta = new Template(false);
		}
        String accountId = getString(getColumnIndex("account_id"));
        ta.setAccount(AppManager.get().getAccount(accountId));


		ta.setTransactionType(TransactionType.getType(getInt(getColumnIndex("transaction_type_id"))));
        // The currency columns are optional. A null or empty currency_id sets neither the currency
        // nor amount_to here, and the currency is looked up for the current date, not the row's
        // date.
        if (getColumnIndex("currency_id") != (-1)) {
            String currencyId = getString(getColumnIndex("currency_id"));
            if (currencyId != null && !currencyId.isEmpty()) {
                ta.setCurrency(AppManager.get().getCurrency(currencyId, new Date()));
                ta.setAmountTo(getDouble(getColumnIndex("amount_to")));
            }
        }

        // With no _id column there is no stored document, so a fresh UUID becomes the id and the
        // object is marked new; isNew then stops amount_to from being read again below.
        if (getColumnIndex("_id") == (-1)){
            ta.setId(UUID.randomUUID().toString());
            ta.setNew();
            isNew=true;
        }
        else {
            ta.setId(getString(getColumnIndex("_id")));
            ta.setAmount(getDouble(getColumnIndex("amount")));
		    String description = getString(getColumnIndex("description"));
		    if (description != null)
			    ta.setDescription(description);
        }


		// A transfer carries a target account and its amount, while every other type carries a
		// category, so non-transfer queries must include category_id.
		if (ta.getTransactionType() == TransactionType.MONEY_TRANSFER)
		{
			ta.setAccountTo(AppManager.get().getAccount(getString(getColumnIndex("account_to_id"))));
            if (!isNew)
			    ta.setAmountTo(getDouble(getColumnIndex("amount_to")));
		}
		else
		{
			ta.setCategory(AppManager.get().getCategory(getString(getColumnIndex("category_id"))));
		}

		return ta;
	}
}
