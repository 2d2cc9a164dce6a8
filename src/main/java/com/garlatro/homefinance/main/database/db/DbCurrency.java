/*
 * Reads and writes currencies in ref_Currency and their dated rates in reg_CurrenciesRate, using
 * the database helper from AppManager. Each lookup adds a filter to the shared
 * QUERY_LATEST_RATE_CUR_ID prefix. It binds the same epoch-millisecond date three times before any
 * filter arguments, then wraps the result in a CurrencyCursor that yields Currency objects
 * carrying the latest rate at or before that date. Writers turn Currency and CurrencyRate objects
 * into ContentValues, storing flags as integers and favorite as one of three levels.
 * updateCurrencyByMainCurrency recomputes cross rates against the main currency in one
 * transaction, using fillRates for each row.
 */
package com.garlatro.homefinance.main.database.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.database.AbstractDbItem;
import com.garlatro.homefinance.main.objects.CurrencyRate;
import com.garlatro.homefinance.main.objects.references.Currency;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

/**
 * Only static helpers with no fields of its own besides the query prefix, so callers never create
 * or share an instance.
 */
public class DbCurrency extends AbstractDbItem {
	// Currency columns plus the latest rate, nominal and cross rate at or before the date bound to the three parameters
	private static final String QUERY_LATEST_RATE_CUR_ID = "select *, coalesce((select rate_table.rate from reg_CurrenciesRate rate_table where rate_table.currency_id=_id and rate_table.period<=? order by rate_table.period desc limit 1),0)  as rate, coalesce((select rate_table.nominal from reg_CurrenciesRate rate_table where rate_table.currency_id=_id and rate_table.period<=? order by rate_table.period desc limit 1),0)  as nominal, coalesce((select rate_table.cross_rate from reg_CurrenciesRate rate_table where rate_table.currency_id=_id and rate_table.period<=? order by rate_table.period desc limit 1),0)  as cross_rate from ";

	public static Currency getItemByShortName(String shortName){
		if (shortName==null){
			return null;
		}
		String selection="short_name"+" = ?";
		String[] selectionArgs = new String[]{shortName};		
		// Limit "1" returns at most one row, so if several rows share a short name only one is
		// read.
		Cursor cursor= AppManager.getDbHelper().getReadableDatabase()
				.query("ref_Currency", null,
						selection, selectionArgs, null, null, null, "1");
        AbstractDbItem.CurrencyCursor currencyCursor = new AbstractDbItem.CurrencyCursor(cursor);
		Currency result= null;
		if(currencyCursor.moveToFirst() && !currencyCursor.isAfterLast()){
			result=currencyCursor.getCurrency();
		}
		currencyCursor.close();
		cursor.close();
		return result;			
	}

    /**
     * The date picks which rate row is attached to the currency, and it must be non-null because
     * getTime is called on it directly.
     */
    public static Currency getItemById(String id, Date date){
		if (id==null){
			return null;
		}
        AbstractDbItem.CurrencyCursor cursor = queryCurrency(id, date.getTime());
        Currency result= null;
        cursor.moveToFirst();
        if(!cursor.isAfterLast()){
            result= cursor.getCurrency();
        }
        cursor.close();
        return result;
    }

    /**
     * Despite the parameter name, the match is on short_name; a null or empty name returns null
     * without touching the database.
     */
    public static Currency getCurrencyByName(String name, Date date) {
        Currency currency = null;
        if (name == null || name.isEmpty()){
            return  null;
        }

        CurrencyCursor currencyCursor = queryCurrencyByName(name, date.getTime());
        currencyCursor.moveToFirst();
        if (!currencyCursor.isAfterLast()) {
            currency = currencyCursor.getCurrency();
        }
        currencyCursor.close();
        return currency;
    }
	
	/**
	 * Inserts only when no row has this short_name yet, so a repeated short name is skipped
	 * silently rather than added as a duplicate.
	 */
	private static void insertCurrency(ContentValues values){
        Currency currency = getItemByShortName(values.getAsString("short_name"));
        if (null == currency) {
            AppManager.getDbHelper().getWritableDatabase().insert("ref_Currency", null, values);
        }
	}

	public static void insertCurrencyRate (ContentValues values) {
		AppManager.getDbHelper().getWritableDatabase().insert("reg_CurrenciesRate", null, values);
	}
	
	/**
	 * Builds a full row with deleted cleared and symbol_right stored as 1 or 0, and leaves cbr_id
	 * out when the currency has none.
	 */
	public static void insertCurrency (Currency currency){

		ContentValues newValues = new ContentValues();
		newValues.put("_id", currency.getId());
		newValues.put("name", currency.getName());
		newValues.put("short_name", currency.getShortName());
		if(currency.getCbrId() != null)
			newValues.put("cbr_id", currency.getCbrId());
		
		newValues.put("code", currency.getCode());
		newValues.put("symbol", currency.getSymbol());
		newValues.put("deleted",0);
			
		if(currency.isSymbolRight()){
			newValues.put("symbol_right", 1);
		}else{
			newValues.put("symbol_right", 0);
		}
			
		// Favorite is stored in three levels: 2 when the user marked it, 1 for the three listed
		// codes, and 0 otherwise; only level 2 counts as favorite in the queries below.
		if(currency.isFavorite()){
			newValues.put("favorite", 2);
		}
		else if ((currency.getCode() != null) && (currency.getCode().equals("974") || currency.getCode().equals("980") || currency.getCode().equals("643"))){
			newValues.put("favorite", 1);
		} else {
			newValues.put("favorite", 0);
		}
		insertCurrency(newValues);				
	}
	
	/**
	 * Creates a minimal currency with a fresh random UUID as its id and favorite 0; the same
	 * short-name check still applies.
	 */
	public static void insertCurrency (String name, String shortName){
		ContentValues newValues = new ContentValues();
		newValues.put("_id", UUID.randomUUID().toString());
		newValues.put("name", name);
		newValues.put("short_name", shortName);
		newValues.put("favorite", 0);
		insertCurrency(newValues);				
	}
	
	/**
	 * Writes the same columns as insertCurrency and matches the row by _id; if no row has that id,
	 * nothing changes.
	 */
	public static void updateCurrency(Currency currency) {
		
		ContentValues newValues = new ContentValues();
		newValues.put("_id", currency.getId());
		newValues.put("name", currency.getName());
		newValues.put("short_name", currency.getShortName());
		if(currency.getCbrId() != null)
			newValues.put("cbr_id", currency.getCbrId());		
		newValues.put("code", currency.getCode());
		newValues.put("deleted",0);
			
		if(currency.isSymbolRight()){
			newValues.put("symbol_right", 1);
		}else{
			newValues.put("symbol_right", 0);
		}
			
		if(currency.isFavorite()){
			newValues.put("favorite", 2);
		}
		else if ((currency.getCode() != null) && (currency.getCode().equals("974") || currency.getCode().equals("980") || currency.getCode().equals("643"))){
			newValues.put("favorite", 1);
		} else {
			newValues.put("favorite", 0);
		}
		if (currency.getSymbol() != null) {
			newValues.put("symbol", currency.getSymbol());
		} else{
			newValues.put("symbol", currency.getSymbol());
		}

		AppManager.getDbHelper().getWritableDatabase().update("ref_Currency",  newValues,"_id= ? ", new String[]{currency.getId()});

	}
	
	/**
	 * Collects every currency id referenced by transactions, budgets or accounts, plus user
	 * favorites (favorite = 2); UNION removes duplicates, so each id appears once in the _id
	 * column.
	 */
	public static Cursor getUsedCurrencyIds(){
		String query = new StringBuilder()
			.append("select currency_id as _id\n")
			.append("FROM [doc_transaction]\n")
			.append("WHERE currency_id is not null and currency_id <> ''\n")
			.append("GROUP BY currency_id\n")
			.append("UNION\n")
			.append("select currency_id as _id\n")
			.append("FROM [doc_Budget]\n")
			.append("WHERE currency_id is not null and currency_id <> ''\n")
			.append("GROUP BY currency_id\n")
			.append("UNION\n")
			.append("select currency_id as _id\n")
			.append("FROM [ref_Accounts]\n")
			.append("WHERE currency_id is not null and currency_id <> ''\n")
			.append("GROUP BY currency_id\n") 
			.append("UNION\n")
			.append("SELECT _id\n")
			.append("FROM [ref_Currency]\n")
			.append("WHERE [favorite] = 2")
			.toString();
	
		SQLiteDatabase db = AppManager.getDbHelper().getReadableDatabase();
		return db.rawQuery(query, null);
	}	

	/**
	 * showAll returns every row including deleted ones; showFavorite returns non-deleted level-2
	 * favorites except the main currency; otherwise it returns all non-deleted currencies with
	 * favorites first.
	 */
	public static CurrencyCursor queryCurrencies(boolean showAll, boolean showFavorite) {
		SQLiteDatabase db = AppManager.getDbHelper().getReadableDatabase();
		Cursor cursor;
		// Uses the current time, so each row carries the newest rate that is not dated in the
		// future.
		Long dateMS = Calendar.getInstance().getTimeInMillis();

		if(showAll){
			String query = new StringBuilder()
					.append(QUERY_LATEST_RATE_CUR_ID)
					.append("ref_Currency")
					.append(" order by favorite desc, name")
					.toString();
			// The three date arguments must come first because the placeholders in the prefix's
			// subqueries come before any where-clause placeholder.
			cursor = db.rawQuery(query, new String[] {
					String.valueOf(dateMS),
					String.valueOf(dateMS),
					String.valueOf(dateMS)
			});
		}else{
			if (showFavorite) {
				String query = new StringBuilder()
						.append(QUERY_LATEST_RATE_CUR_ID)
						.append("ref_Currency")
						.append(" where ").append("deleted").append(" = ?")
						.append(" and ").append("favorite").append(" = ?")
						.append(" and ").append("_id").append(" <> ?")
						.append(" order by name")
						.toString();
				// Arguments after the three dates bind in order to deleted = 0, favorite = 2 and
				// the excluded main currency id.
				cursor = db.rawQuery(query, new String[] {
						String.valueOf(dateMS),
						String.valueOf(dateMS),
						String.valueOf(dateMS),
						"0",
						"2",
						AppManager.getMainCurrency().getId()
				});
			} else {
				String query = new StringBuilder()
						.append(QUERY_LATEST_RATE_CUR_ID)
						.append("ref_Currency")
						.append(" where ").append("deleted").append(" = ?")
						.append(" order by favorite desc, name")
						.toString();
				cursor = db.rawQuery(query, new String[] {
						String.valueOf(dateMS),
						String.valueOf(dateMS),
						String.valueOf(dateMS),
						"0"
				});
			}
		}
		return new AbstractDbItem.CurrencyCursor(cursor, showFavorite);
	}
	
	public static CurrencyCursor getFavoriteCurrencies(boolean favorite) {
		SQLiteDatabase db = AppManager.getDbHelper().getReadableDatabase();
		Cursor cursor;
		Long dateMS = Calendar.getInstance().getTimeInMillis();
		// true keeps only level-2 favorites; false keeps everything else, so level-1 currencies
		// fall on the non-favorite side.
		String favoriteComparator = favorite ? " = " : " <> ";
		String query = QUERY_LATEST_RATE_CUR_ID
						+"ref_Currency"
						+" where deleted = 0 and favorite "
						+favoriteComparator
						+"2"
						+" order by name";
		cursor = db.rawQuery(query, new String[]{String.valueOf(dateMS), String.valueOf(dateMS), String.valueOf(dateMS)});
		return new AbstractDbItem.CurrencyCursor(cursor, favorite);
	}
	
	/**
	 * The currency id binds to the fourth placeholder, after the three date copies used by the
	 * prefix.
	 */
	private static CurrencyCursor queryCurrency(String currencyId, Long dateMS) {
		String query = QUERY_LATEST_RATE_CUR_ID
				+"ref_Currency"
				+" where "
				+"_id"
				+" = ?"
				+" order by favorite desc, name";
		Cursor cursor = AppManager.getDbHelper().getReadableDatabase()
				.rawQuery(query, new String[] {
                        String.valueOf(dateMS),
                        String.valueOf(dateMS),
                        String.valueOf(dateMS),
                        currencyId});
        return new AbstractDbItem.CurrencyCursor(cursor);
	}

    /**
     * Matches short_name; the ordering only decides which row comes first if several share that
     * short name.
     */
    private static CurrencyCursor queryCurrencyByName(String currencyName, Long dateMS) {
        String query = QUERY_LATEST_RATE_CUR_ID
                + "ref_Currency"
                + " where "
                + "short_name"
                + " = ?"
                + " order by favorite desc, name";
        Cursor cursor = AppManager.getDbHelper().getReadableDatabase()
                .rawQuery(query, new String[]{
                        String.valueOf(dateMS),
                        String.valueOf(dateMS),
                        String.valueOf(dateMS),
                        currencyName});
        return new AbstractDbItem.CurrencyCursor(cursor);
    }
	
	/**
	 * Returns at most the 365 newest rate rows for the currency, newest first.
	 */
	public static RatesCursor queryRates(String currencyId) {
		SQLiteDatabase db = AppManager.getDbHelper().getReadableDatabase();
		Cursor cursor;
		String query = "SELECT "
			+"\nperiod,       "
			+"\nrate,"
			+"\ncross_rate,"
			+"\nmanual,"
			+"\nnominal       "
			+"\nFROM [reg_CurrenciesRate]"
			+"\nWHERE [currency_id] = ?"
			+"\nORDER BY [period] DESC"
			+"\nLIMIT 365";
		cursor = db.rawQuery(query, new String[]{currencyId});

		return new AbstractDbItem.RatesCursor(cursor);
	}
	/**
	 * BETWEEN includes both bounds, so a rate dated exactly at dateStart or dateFinish is
	 * included; rows come back oldest first.
	 */
	public static ArrayList<CurrencyRate> queryRates(String currencyId, long dateStart, long dateFinish) {
		SQLiteDatabase db = AppManager.getDbHelper().getReadableDatabase();
		String query = "SELECT "
				+"\nperiod,       "
				+"\nrate,"
				+"\ncross_rate,"
				+"\nmanual,"
				+"\nnominal       "
				+"\nFROM [reg_CurrenciesRate]"
				+"\nWHERE [currency_id] = ?"
				+"\nAND [period] BETWEEN ? AND ?"
				+"\nORDER BY [period]";
		Cursor cursor = db.rawQuery(query, new String[]{currencyId, String.valueOf(dateStart), String.valueOf(dateFinish) });
		RatesCursor ratesCursor = new RatesCursor(cursor);
		ArrayList<CurrencyRate> rates = new ArrayList<>();
		// moveToFirst returns false on an empty result, which leaves the list empty.
		if(ratesCursor.moveToFirst()){
			do {
				CurrencyRate rate=ratesCursor.getRate();
				rates.add(rate);
			} while(ratesCursor.moveToNext());
		}
		ratesCursor.close();
		return rates;

	}

	/**
	 * Pairs each rate row with the main currency's rate for the same period, where the main
	 * currency id is read from Constants under main_currency. Example: rate 75, main nominal 1 and
	 * main rate 80 give cross_rate 75 × 1 / 80 = 0.9375.
	 */
	public static void updateCurrencyByMainCurrency() {
		
		String query = "select"
				+ " mainCurrencyRates.[currency_id] as mainCurrency_id,"
				+ " mainCurrencyRates.[nominal] as mainNominal,"
				+ " mainCurrencyRates.[rate] as mainRate,"
				
				+ " allRates.[currency_id],"
				+ " allRates.[period],"
				+ " allRates.[nominal],"
				+ " allRates.[rate],"
				+ " allRates.[rate]*mainCurrencyRates.[nominal]/mainCurrencyRates.[rate] as cross_rate,"
				+ " case when mainCurrencyRates.[currency_id] = allRates.[currency_id] then 1 else 0 end as itsMainCurrency"
				+ " from [reg_CurrenciesRate] mainCurrencyRates"
				+ " inner join [Constants] cnst on mainCurrencyRates.[currency_id] = cnst.[value]"
				+ " inner join [reg_CurrenciesRate] allRates on mainCurrencyRates.[period] = allRates.[period]"
				+ " where cnst.[name] = 'main_currency'"
				+ " order by allRates.[period]";
	
		Cursor cursor = AppManager.getDbHelper().getReadableDatabase()
										.rawQuery(query, null);
		
		// One ContentValues object is reused for every row; fillRates sets the same six keys each
		// time, so no value carries over from the previous row.
		ContentValues values = new ContentValues();
		// When the main currency's short name is RUB, fillRates writes 0 as every cross rate, and
		// the cleanup delete below is skipped.
		boolean isRubMain = AppManager.getMainCurrency().getShortName().equals("RUB");
		SQLiteDatabase db = AppManager.getDbHelper().getWritableDatabase();
		// All inserts and the delete run in one transaction, so an exception leaves the table
		// unchanged, and endTransaction in finally always runs.
		db.beginTransaction();
		try {
			if(cursor != null){
				cursor.moveToFirst();
				do{
					if(cursor.isAfterLast()) continue;
					
					fillRates(cursor, values, isRubMain);
					db.insert("reg_CurrenciesRate", null, values);
				} while (cursor.moveToNext());
				// For any other main currency, rows still holding a zero cross rate after the pass
				// are removed.
				if(!isRubMain){
					db.delete("reg_CurrenciesRate", "cross_rate = ?", new String[]{"0"});
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			if(cursor != null){
				cursor.close();
			}
		}
	}
	
	/**
	 * Copies period, currency, nominal and rate from the joined row and decides the cross rate,
	 * which is 0 for a RUB main currency, 1 for the main currency itself, and otherwise the
	 * computed value rounded half-up.
	 */
	private static void fillRates(Cursor cursor, ContentValues values, boolean isRubMain){
		values.put("period", cursor.getLong(cursor.getColumnIndex("period")));
		values.put("currency_id", cursor.getString(cursor.getColumnIndex("currency_id")));
		values.put("nominal", cursor.getDouble(cursor.getColumnIndex("nominal")));
		values.put("rate", cursor.getDouble(cursor.getColumnIndex("rate")));
		double cross = cursor.getDouble(cursor.getColumnIndex("cross_rate"));
		if(isRubMain){
			cross = 0;
		} else {
			boolean itsMainCurrency = cursor.getInt(cursor.getColumnIndex("itsMainCurrency")) == 1;
			if(!itsMainCurrency){
				int scale = 4;
				if(cross == 0){// no cross rate for this period: derive it from the main currency's rate on that date
					Date histDate = new Date(cursor.getLong(cursor.getColumnIndex("period")));
					// Loads the main currency as of that period; if its rate there is 0, the cross
					// rate stays 0.
					Currency mainCurrency = AppManager.get().getCurrency(AppManager.getMainCurrency().getId(), histDate);
					if(mainCurrency.getRate() != 0){
						cross = cursor.getDouble(cursor.getColumnIndex("rate")) * mainCurrency.getNominal() / mainCurrency.getRate();
					}
				}
				// Decimal places shrink by one for each tenfold step of the main nominal above 10.
				// A nominal of 1 or 10 keeps 4 places, 100 gives 3 (100→10, then 10/10 = 1 stops
				// the loop), and 1000 gives 2.
				double nominal = cursor.getDouble(cursor.getColumnIndex("mainNominal"));			
				while((nominal / 10d)>1){
					scale--;
					nominal = nominal / 10d;
				} 
				// Rounds half-up to that scale, e.g. 0.93756 at scale 4 becomes 0.9376.
				BigDecimal temp = (new BigDecimal(cross)).setScale(scale, RoundingMode.HALF_UP);
				cross = temp.doubleValue();				
			} else {
				cross = 1;
			}
		}
		values.put("cross_rate", cross);
	}	

	/**
	 * Stores one rate row for the currency, using the rate date in epoch milliseconds as period
	 * and 1 or 0 for manual.
	 */
	public static void insertRate(CurrencyRate rate, Currency currency){
		final ContentValues values = new ContentValues();
		values.put("period", rate.getDate().getTime());
		values.put("currency_id", currency.getId());
		values.put("nominal", rate.getNominal());
		values.put("rate", rate.getRate());
		values.put("cross_rate", rate.getCrossRate());	
		values.put("manual", rate.isManual() ? 1 : 0);

		SQLiteDatabase db = AppManager.getDbHelper().getWritableDatabase();
		db.beginTransaction();
		try {
			db.insert("reg_CurrenciesRate", null, values);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}		
	}

	/**
	 * Maps short_name to _id for every currency that has no code; if two such rows share a short
	 * name, the later one read wins.
	 */
	public static HashMap<String,String> getEmptyCurrency(){
		HashMap<String,String> result= new HashMap<>();
		String query="SELECT * "
		+"\nFROM [ref_Currency] "
		+"\nWHERE code is null";
		SQLiteDatabase db = AppManager.getDbHelper().getReadableDatabase();
		
		Cursor cursor =db.rawQuery(query, null);
		if(cursor != null){
			cursor.moveToFirst();
			do{
				if(cursor.isAfterLast()){
					continue;
				}
				String shortName=cursor.getString(cursor.getColumnIndex("short_name"));
				String id=cursor.getString(cursor.getColumnIndex("_id"));
				result.put(shortName,id);
			} while(cursor.moveToNext());
			cursor.close();
		}				
		return result;
	}
}
