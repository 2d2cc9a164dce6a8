/*
 * Wraps database cursors so a caller can read the current row as a Currency or a CurrencyRate
 * instead of pulling columns by name. Each getter returns null when the cursor sits before the
 * first or after the last row, so callers move the cursor first and then read.
 */
package com.garlatro.homefinance.main.database;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.objects.CurrencyRate;
import com.garlatro.homefinance.main.objects.references.Currency;

import java.util.Date;

public abstract class AbstractDbItem extends AbstractAlias {

    /* Курсоры */

    // Курсор валют для ListView (Алиас таблицы ref_Currency)
    public static class CurrencyCursor extends CursorWrapper {
        /**
         * Set only through the two-argument constructor and exposed by isShowOnlyFavorites;
         * getCurrency does not consult it.
         */
        private boolean mShowOnlyFavorites;

        public CurrencyCursor (Cursor cursor, boolean showOnlyFavorites) {
            super (cursor);
            mShowOnlyFavorites = showOnlyFavorites;
        }
        public CurrencyCursor (Cursor cursor) {
            super (cursor);
        }

        /**
         * Id, name, short name, code, symbol and cbr_id are read without checks, so the query must
         * select all of these columns.
         */
        public Currency getCurrency () {
            if (isBeforeFirst () || isAfterLast ())
                return null;
            Currency currency = new Currency (false);
            currency.setId (getString (getColumnIndex (Alias.COLUMN_ID)));
            currency.setName (getString (getColumnIndex (COLUMN_NAME)));
            currency.setShortName(getString(getColumnIndex(COLUMN_SHORT_NAME)));
            currency.setCode(getString(getColumnIndex(COLUMN_CODE)));
            currency.setSymbol(getString(getColumnIndex(COLUMN_SYMBOL)));
            currency.setCbrId(getString(getColumnIndex(COLUMN_CBR_ID)));
            // Rate fields are read only when a rate column is present, and nominal and cross rate
            // must then be present too; a stored 0 for rate or nominal becomes 1, e.g. rate 0 and
            // nominal 0 yield rate 1 and nominal 1.
            if (getColumnIndex (COLUMN_RATE) != -1) {
                double rate = getDouble (getColumnIndex (COLUMN_RATE));
                currency.setRate (rate == 0 ? 1 : rate);
                double nominal = getDouble (getColumnIndex (COLUMN_NOMINAL));
                currency.setNominal (nominal == 0 ? 1 : nominal);
                currency.setCrossRate (getDouble (getColumnIndex (COLUMN_CROSS_RATE)));
            }
            // Значение 2 в колонке favorite означает избранную валюту
            if (getInt (getColumnIndex (COLUMN_FAVORITE_CURRENCY)) == 2)
                currency.setFavorite (true);
            if (getInt (getColumnIndex (COLUMN_SYMBOL_RIGHT)) == 1)
                currency.setSymbolRight (true);
            // The null check skips main-currency marking until AppManager has a main currency.
            if (AppManager.getMainCurrency () != null)
                if (currency.getId ().equals (AppManager.getMainCurrency ().getId ()))
                    currency.setMainCurrency ();
            return currency;
        }

        public boolean isShowOnlyFavorites() {
            return mShowOnlyFavorites;
        }
    }

    public static class RatesCursor extends CursorWrapper {
        public RatesCursor (Cursor cursor) {
            super (cursor);
        }
        public CurrencyRate getRate () {
            if (isBeforeFirst () || isAfterLast ())
                return null;
            // Period is read as epoch milliseconds; manual is true only for the stored value 1.
            Date period = new Date (getLong (getColumnIndex (COLUMN_PERIOD)));
            double rate = getDouble (getColumnIndex (COLUMN_RATE));
            double crossRate = getDouble (getColumnIndex (COLUMN_CROSS_RATE));
            double nominal = getDouble (getColumnIndex (COLUMN_NOMINAL));
            boolean manual = (getInt(getColumnIndex(COLUMN_MANUAL)) == 1);
            return new CurrencyRate(period, rate, crossRate, nominal, manual);
        }
    }
}
