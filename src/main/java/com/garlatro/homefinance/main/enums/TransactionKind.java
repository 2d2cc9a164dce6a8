/*
 * Two transaction kinds, TRANSACTION and PLANNED, with ids 0 and 1. The id map and getId are
 * private, so the ids can't be reached outside the enum.
 */
package com.garlatro.homefinance.main.enums;

import android.util.SparseArray;

public enum TransactionKind
{
	TRANSACTION(0),
	PLANNED (1);

    private final Integer mId;

    TransactionKind(Integer id)
	{
        mId = id;
	}
	
	private static final SparseArray<TransactionKind> map = new SparseArray<>();
	static
	{
		for (TransactionKind transactionKind : values())
			map.put(transactionKind.getId(), transactionKind);
	}

	private int getId()
	{
		return mId;
	}

}
