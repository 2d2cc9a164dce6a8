/*
 * Six field identifiers with ids 0 to 5. The id map and getId are private, so the ids are not
 * exposed outside the enum and callers work with the constants alone.
 */
package com.garlatro.homefinance.main.enums;

import android.util.SparseArray;

public enum SmsFields
{
	CARD(0),
	AMOUNT(1),
	CURRENCY(2),
	CATEGORY(3),
	SUCCESS_KEY(4),
	TRANSACTION_TYPE(5);

	private final int mId;

	SmsFields(Integer id)
	{
        mId = id;
	}

	private static final SparseArray<SmsFields> map = new SparseArray<>();
	static
	{
		for (SmsFields smsFields : values())
			map.put(smsFields.getId(), smsFields);
	}

	private int getId()
	{
		return mId;
	}

}
