/*
 * Two ways a debt record can change a debt, each with an integer id for stored rows and a
 * localized label. RecordDebtCursor reads type_id and maps it back with getType. getType looks the
 * id up in a SparseArray built from values() when the class loads, so an unknown id gives null.
 */
package com.garlatro.homefinance.main.enums;

import android.content.Context;
import android.util.SparseArray;

import com.garlatro.homefinance.R;

public enum RecordDebtType
{
    INCREASE(0),
    REDUCTION(1);

    private final Integer mId;

    RecordDebtType(Integer id)
    {
        mId = id;
    }

    private static final SparseArray<RecordDebtType> map = new SparseArray<>();
    static
    {
        for (RecordDebtType recordDebtType : values())
            map.put(recordDebtType.getId(), recordDebtType);
    }

    public static RecordDebtType getType(int id)
    {
        return map.get(id);
    }

    public int getId()
    {
        return mId;
    }

    /**
     * Reads the label from the given Context's resources; a constant with no case here returns
     * null.
     */
    public String getName(Context mContext)
    {
        switch (this)
        {
            case INCREASE:
                return mContext.getResources().getString(R.string.increase_in_debt);
            case REDUCTION:
                return mContext.getResources().getString(R.string.reduction_of_debt);
            default:
                return null;
        }
    }
}
