/*
 * Turns the current row into a Transaction: the base cursor fills the shared fields, then this
 * class adds the date and the optional plan, auto and SMS-text columns, each read only when the
 * query returned it.
 */
package com.garlatro.homefinance.main.database.wrappers;

import android.database.Cursor;

import com.garlatro.homefinance.main.database.wrappers.abstracts.TransactionAbstractCursor;
import com.garlatro.homefinance.main.objects.docs.Transaction;

import java.util.Date;

public class TransactionCursor extends TransactionAbstractCursor
{
	public TransactionCursor(Cursor cursor)
	{
		super(cursor);
	}

	public Transaction getTransaction()
	{
        // 1 makes the base cursor build a Transaction
        Transaction transaction = (Transaction) super.getObject(1);

        if (transaction != null) {
            // The base cursor marks a row new when it has no _id column; such a row has no stored
            // date, so it gets the current time.
            if (transaction.isNew())
                transaction.setDate(new Date());
            else {
                transaction.setDate(new Date(getLong(getColumnIndex("date_transaction"))));
            }
            // Only the plan column's presence is tested, so any query that returns plan must also
            // return auto. A value of 1 sets a flag; any other value leaves the default.
            if (getColumnIndex("plan") != -1) {
                if (getInt(getColumnIndex("plan")) == 1)
                    transaction.setPlan(true);
                if (getInt(getColumnIndex("auto")) == 1)
                    transaction.setAuto(true);
            }
            // A null textSMS leaves the SMS text as the Transaction was constructed.
            if (getColumnIndex("textSMS") != -1) {
                String textSMS = getString(getColumnIndex("textSMS"));
                if (textSMS != null)
                    transaction.setTextSMS(textSMS);
            }
        }

		return transaction;
	}
}
