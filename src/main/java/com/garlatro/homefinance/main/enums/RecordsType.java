/*
 * Two record kinds whose ids start at 1, not 0. The SparseArray is filled when the class loads but
 * has no lookup method, so ids leave this enum only through getId.
 */
package com.garlatro.homefinance.main.enums;

import android.util.SparseArray;

public enum RecordsType
{
	RECEIPT(1),
	EXPENSE(2);

    private final Integer mId;

    RecordsType(Integer id)
	{
        mId = id;
	}
	
	private static final SparseArray<RecordsType> map = new SparseArray<>();
	static
	{
		for (RecordsType recordsType : values())
			map.put(recordsType.getId(), recordsType);
	}

	public int getId()
	{
		return mId;
	}
}
