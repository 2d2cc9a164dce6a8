/*
 * Period lengths from CUSTOM (0) to YEAR (5), stored by id. getType maps a stored id back through
 * a SparseArray filled from values() when the class loads, and returns null for any id outside 0
 * to 5.
 */
package com.garlatro.homefinance.main.enums;

import android.util.SparseArray;

public enum TypeOfPeriod
{
    CUSTOM(0),
    DAY(1),
    WEEK(2),
    MONTH(3),
    QUARTER(4),
    YEAR(5);

    private final int mId;

    TypeOfPeriod(Integer id)
    {
        mId = id;
    }

    private static final SparseArray<TypeOfPeriod> map = new SparseArray<>();
    static
    {
        for (TypeOfPeriod typeOfPeriod : values())
            map.put(typeOfPeriod.getId(), typeOfPeriod);
    }

    public static TypeOfPeriod getType(int id)
    {
        return map.get(id);
    }

    public int getId()
    {
        return mId;
    }
}
