/*
 * Wraps a cursor over category rows and builds a Category from the current row, or returns null
 * when the cursor is off a row. Optional text columns are applied only when non-null. The default
 * account is resolved through AppManager. Group rows are flagged, and has_child is read
 * defensively.
 */
package com.garlatro.homefinance.main.database.wrappers;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.enums.TransactionType;
import com.garlatro.homefinance.main.objects.references.Category;

/**
 * Класс для чтения набора данных из выборки по таблице "Категория"
 */

public class CategoryCursor extends CursorWrapper {

    public CategoryCursor(Cursor cursor) {
        super(cursor);
    }

    public Category getCategory() {   // извлечь одну категорию, соответствующий текущей строке текущей выборки
        if (isBeforeFirst() || isAfterLast())
            return null;
        Category category = new Category(false);
        //устанавливаю свойства категории данными, извлечёнными из текущей строки текущей выборки:
        category.setId(getString(getColumnIndex("_id")));
        category.setName(getString(getColumnIndex("name")));
        String description = getString(getColumnIndex("description"));
        if (description != null)
            category.setDescription(description);
        // A stored 0 leaves the transaction type unset, so only non-zero codes are mapped through
        // TransactionType.getType.
        int transType = getInt(getColumnIndex("transaction_type_id"));
        if (transType != 0)
            category.setTransactionType(TransactionType.getType(transType));
        String parent = getString(getColumnIndex("parent_id"));
        // An empty parent_id is treated like NULL, so such a category stays at the top level.
        if (parent != null && !parent.isEmpty())
            category.setParent(parent);
        String image = getString(getColumnIndex("image"));
        if (image != null)
            category.setImage(image);
        String defaultAccountId = getString(getColumnIndex("default_account_id"));
        // The default account is looked up by id only when present; the category otherwise keeps
        // whatever default its constructor gives.
        if (defaultAccountId != null)
            category.setDefaultAccount(AppManager.get().getAccount(defaultAccountId));
        if (getInt(getColumnIndex("deleted")) == 1)
            category.setDeleted(true);
        // count_lines is read unconditionally, so every query feeding this wrapper must select it.
        category.setCountLines(getInt(getColumnIndex("count_lines")));
        if (getInt(getColumnIndex("is_group")) == 1) {
            category.setGroup(true);
            // has_child is not probed for -1; any exception while reading it is printed and the
            // category is returned as a group without the child flag.
            try {
                if (getInt(getColumnIndex("has_child")) == 1)
                    category.setHasChild();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return category;
    }
}
