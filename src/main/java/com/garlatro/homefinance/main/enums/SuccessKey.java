/*
 * Three outcome states with integer ids and localized labels. getKey maps a stored id back through
 * a SparseArray filled from values() when the class loads, so any id outside 0 to 2 gives null.
 */
package com.garlatro.homefinance.main.enums;

import android.content.Context;
import android.util.SparseArray;

import com.garlatro.homefinance.R;

public enum SuccessKey
{
    SUCCESSFULLY(0),
    NOT_SUCCESSFULLY(1),
    CANCEL(2);

    private final Integer mId;

    SuccessKey(Integer id)
    {
        mId = id;
    }

    private static final SparseArray<SuccessKey> map = new SparseArray<>();
    static
    {
        for (SuccessKey successKey : values())
            map.put(successKey.getId(), successKey);
    }

    public static SuccessKey getKey(int id)
    {
        return map.get(id);
    }

    public int getId()
    {
        return mId;
    }

    /**
     * Unlike DebtType and RecordDebtType, this label method falls back to an empty string rather
     * than null for a constant with no case.
     */
    public String getName(Context mContext)
    {
        switch (this)
        {
            case SUCCESSFULLY:
                return mContext.getResources().getString(R.string.successfully);
            case NOT_SUCCESSFULLY:
                return mContext.getResources().getString(R.string.not_successfully);
            case CANCEL:
                return mContext.getResources().getString(R.string.cancel);
            default:
                return "";
        }
    }
}
