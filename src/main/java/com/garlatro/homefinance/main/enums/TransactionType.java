/*
 * Transaction types with fixed integer ids, where ALL (0) is a label for every type rather than a
 * type of its own. getType maps stored transaction_type_id values back through a SparseArray built
 * when the class loads, and gives null for unknown ids. The other methods supply a label, an icon
 * and a second label from resources. The cursors use MONEY_TRANSFER to decide between reading a
 * target account and reading a category.
 */
package com.garlatro.homefinance.main.enums;

import android.content.Context;
import android.util.SparseArray;

import com.garlatro.homefinance.R;

public enum TransactionType 
{
	ALL(0),
	INCOME(1),
    EXPENSE (2),
    MONEY_TRANSFER (3),
    OPENING_BALANCE (4),
    BALANCE_ADJUSTMENT (5);
	
	private final Integer mId;
	
	TransactionType(Integer id)
	{
        mId = id;
	}
	
	private static final SparseArray<TransactionType> map = new SparseArray<>();
	static
	{
		for (TransactionType transactionType : values())
			map.put(transactionType.getId(), transactionType);
	}

    public static TransactionType getType(int id)
    {
        return map.get(id);
    }

	public int getId()
	{
		return mId;
	}
	
	/**
	 * setUp chooses between two label sets. False gives the single-type name and returns null for
	 * ALL; true gives the list-heading variant, the only set with a label for ALL. OPENING_BALANCE
	 * and BALANCE_ADJUSTMENT use the same strings in both sets.
	 */
	public String getName(Context mContext,boolean setUp)
	{
		if (!setUp)
		{
			switch (this)
			{
				case INCOME:
					return mContext.getResources().getString(R.string.income);
				case EXPENSE:
					return mContext.getResources().getString(R.string.expense);
				case MONEY_TRANSFER:
					return mContext.getResources().getString(R.string.money_transfer);
				case OPENING_BALANCE:
					return mContext.getResources().getString(R.string.opening_balance);
				case BALANCE_ADJUSTMENT:
					return mContext.getResources().getString(R.string.balance_adjustment);
				default:
					return null;
			}
		}
		else
		{
			switch (this)
			{
				case INCOME:
					return mContext.getResources().getString(R.string.transactions_income);
				case EXPENSE:
					return mContext.getResources().getString(R.string.transactions_outcome);
				case MONEY_TRANSFER:
					return mContext.getResources().getString(R.string.transactions_transfer);
				case OPENING_BALANCE:
					return mContext.getResources().getString(R.string.opening_balance);
				case BALANCE_ADJUSTMENT:
					return mContext.getResources().getString(R.string.balance_adjustment);
				case ALL:
					return mContext.getResources().getString(R.string.transactions_all);
				default:
					return null;
			}
		}
	}
	
	/**
	 * Only income, expense and transfer have icons; the other types return 0, which Android never
	 * assigns as a resource id, so callers must check for it before loading an icon.
	 */
	public int getImage()
	{
		switch (this)
		{
			case INCOME:
				return R.drawable.act_income;
			case EXPENSE:
				return R.drawable.act_expans;
			case MONEY_TRANSFER:
				return R.drawable.act_transfer;
			default:
				return 0;
		}
	}
	
	/**
	 * Gives a second label only for INCOME and EXPENSE; every other type, ALL and MONEY_TRANSFER
	 * included, returns null.
	 */
	public String getSecondName(Context mContext)
	{
		switch (this)
		{
			case INCOME:
				return mContext.getResources().getString(R.string.showInIncome);
			case EXPENSE:
				return mContext.getResources().getString(R.string.showInExpense);
			default:
				return null;
		}
	}

}
