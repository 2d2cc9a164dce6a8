/*
 * Two debt directions, each with a fixed integer id for storage and a localized label. getType
 * maps a stored id back through a SparseArray that is filled once from values() when the enum
 * class loads; an unknown id gives null.
 */
package com.garlatro.homefinance.main.enums;

import android.content.Context;
import android.util.SparseArray;

import com.garlatro.homefinance.R;

public enum DebtType
{
    TAKE(0),
    GIVE(1);

    private final Integer mId;

    DebtType(Integer id)
    {
        mId = id;
    }

    private static final SparseArray<DebtType> map = new SparseArray<>();
    static
    {
        for (DebtType debtType : values())
            map.put(debtType.getId(), debtType);
    }

    public static DebtType getType(int id)
    {
        return map.get(id);
    }

    public int getId()
    {
        return mId;
    }

    /**
     * Adding a constant without a case here makes this method return null.
     */
    public String getName(Context mContext)
    {
        switch (this)
        {
            case TAKE:
                return mContext.getResources().getString(R.string.i_owe);
            case GIVE:
                return mContext.getResources().getString(R.string.owesMe);
            default:
                return null;
        }
    }
}
