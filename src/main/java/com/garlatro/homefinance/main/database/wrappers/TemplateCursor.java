/*
 * Turns the current row into a Template: TransactionAbstractCursor fills the shared transaction
 * fields, then this class adds the name column.
 */
package com.garlatro.homefinance.main.database.wrappers;

import android.database.Cursor;

import com.garlatro.homefinance.main.database.wrappers.abstracts.TransactionAbstractCursor;
import com.garlatro.homefinance.main.objects.docs.Template;

public class TemplateCursor extends TransactionAbstractCursor
{
	public TemplateCursor(Cursor cursor)
	{
		super(cursor);
	}

	public Template getTemplate()
	{
		// 2 makes the base cursor build a Template
		Template template = (Template) super.getObject(2);
        // getObject returns null when the cursor is not on a row, so name is read only for a real
        // row.
        if (template != null)
            template.setName(getString(getColumnIndex("name")));

		return template;
	}
}
