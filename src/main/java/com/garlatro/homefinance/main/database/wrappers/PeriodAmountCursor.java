package com.garlatro.homefinance.main.database.wrappers;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.garlatro.homefinance.main.objects.PeriodAmount;

/**
 * Вспомогательный класс. Используется для накопленных остатков по типу транзакций, например по доходам
 */

public class PeriodAmountCursor extends CursorWrapper {

    public PeriodAmountCursor(Cursor cursor) {
        super(cursor);
    }

    /**
     * Returns null when the cursor is not on a row.
     */
    public PeriodAmount getPeriodAmount() {     // извлечь один вспомогательный объект, соответствующий текущей строке текущей выборки
        if (isBeforeFirst() || isAfterLast())
            return null;
        double amount = getDouble(getColumnIndex("amount"));
        long period = getLong(getColumnIndex("p"));
        // метка периода сдвигается на сутки назад плюс одна миллисекунда
        PeriodAmount periodAmount = new PeriodAmount(period + 1L - 86400000L, amount);      // получаю объект с данными
        return periodAmount;
    }

}
