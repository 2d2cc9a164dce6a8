/*
 * Kinds of stored objects, each with a fixed integer id and a slash-separated path under
 * references or docs. getType turns a stored id back into a constant through a SparseArray filled
 * from values() when the class loads, and returns null for ids it doesn't know.
 */
package com.garlatro.homefinance.main.enums;

import android.util.SparseArray;

public enum ObjectFBType
{
    ACCOUNT(0),
    CATEGORY(1),
    CURRENCY(2),
    AGENT(3),
    TRANSACTION(4),
    LIMIT(5),
    BUDGET(6),
    DEBT(7),
    RECORD_DEBT(8),
    GOAL(9);

    private final Integer mId;

    ObjectFBType(Integer id)
    {
        mId = id;
    }

    /**
     * The map is keyed by getId, so ids must stay unique: with a duplicate, the later constant
     * would replace the earlier one.
     */
    private static final SparseArray<ObjectFBType> map = new SparseArray<>();

    static
    {
        for (ObjectFBType objectType : values())
            map.put(objectType.getId(), objectType);
    }

    public static ObjectFBType getType(int id)
    {
        return map.get(id);
    }

    public int getId()
    {
        return mId;
    }

    /**
     * Returns the path for this kind; for example, RECORD_DEBT (id 8) gives docs/recDebts. The
     * order of the cases has no effect, and a constant with no case gets an empty string rather
     * than null.
     */
    public String getName()
    {
        switch (this)
        {
            case ACCOUNT:
                return "references/accounts";
            case CATEGORY:
                return "references/categories";
            case CURRENCY:
                return "references/currencies";
            case AGENT:
                return "references/agents";
            case TRANSACTION:
                return "docs/transactions";
            case BUDGET:
                return "docs/budgets";
            case LIMIT:
                return "docs/limits";
            case RECORD_DEBT: {
                return "docs/recDebts";
            }
            case DEBT: {
                return "docs/debts";
            }
            case GOAL: {
                return "docs/goals";
            }
            default:
                return "";
        }
    }


}
