/*
 * Wraps a cursor over agent rows and builds an Agent from only the _id and name of the current
 * row, returning null when the cursor is off a row.
 */
package com.garlatro.homefinance.main.database.wrappers;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.garlatro.homefinance.main.objects.references.Agent;

public class AgentCursor extends CursorWrapper {

    public AgentCursor(Cursor cursor) {
        super(cursor);
    }

    public Agent getAgent() {     // извлечь одного контрагента, соответствующий текущей строке текущей выборки
        if (isBeforeFirst() || isAfterLast())
            return null;
        Agent agent = new Agent(false);
        agent.setId(getString(getColumnIndex("_id")));
        agent.setName(getString(getColumnIndex("name")));
        return agent;
    }
}
