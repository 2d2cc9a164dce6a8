/*
 * Three report kinds with ids 0 to 2. The id map is built when the class loads, but both it and
 * getId are private, so nothing outside the enum reads them.
 */
package com.garlatro.homefinance.main.enums;

import android.util.SparseArray;

public enum Reports
{
	BALANCE(0),
	EXPENSEBYCATEGORY(1),
	INCOMEEXPENSE(2);

	private final int mId;

	Reports(Integer id)
	{
        mId = id;
	}
	
	private static final SparseArray<Reports> map = new SparseArray<>();
	static
	{
		for (Reports reports : values())
			map.put(reports.getId(), reports);
	}

	private int getId()
	{
		return mId;
	}

}
