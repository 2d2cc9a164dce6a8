/*
 * Stores and reads the rules used to parse bank SMS messages: per-bank message templates, SMS text
 * fragments mapped to categories, and SMS texts mapped to success keys. A template is identified
 * by its card text, transaction-type text and bank together. Each save method first counts
 * existing rows for its key with a read query. Then, inside one write transaction, it deletes
 * those rows and inserts the new one, so a save acts as a replace. The read methods turn the
 * tables back into objects or text-keyed maps, resolving stored account and category ids through
 * getHelper(); deleteAllSMSTemplates empties all three tables.
 */
package com.garlatro.homefinance.main.database.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garlatro.homefinance.main.database.DbAbstract;
import com.garlatro.homefinance.main.enums.SuccessKey;
import com.garlatro.homefinance.main.enums.TransactionType;
import com.garlatro.homefinance.main.objects.references.Account;
import com.garlatro.homefinance.main.objects.references.Category;
import com.garlatro.homefinance.main.utils.sms.SMSTemplate;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Методы работы с базой данных для работы с смс
 * Все методы статические, поэтому для их использования не нужно создавать экземпляр класса
 */
public class DbSMS extends DbAbstract {

    /**
     * @param smsTemplate - сохраняет текст шаблона смс
     */
    @SuppressWarnings("unchecked")
    public static void saveSMSTemplate(SMSTemplate smsTemplate) {
        // The same three-part key serves both as the lookup for an existing row and as the delete
        // filter, so the check and the delete always target the same rows.
        String where = "card = ? and type = ? and bank = ?";
        String[] whereArgs = {String.valueOf(smsTemplate.getCardNumberText()),
                String.valueOf(smsTemplate.getTransactionTypeText()), String.valueOf(smsTemplate.getBank())};
        String sqlWhere = "Select card from sms_template where "+where;
        // The existence check runs on the readable database before the write transaction begins;
        // the cursor is only closed after the transaction has ended.
        Cursor cursor = getReadableDatabase().rawQuery(sqlWhere, whereArgs);
        ContentValues cv = fillSMSTemplate(smsTemplate);
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Delete-then-insert makes the save a replace: saving a template for card "1234", type
            // "debit" and bank "B" twice leaves one row holding the second call's fields.
            if (cursor.getCount() > 0)
                db.delete("sms_Template", where, whereArgs);
            db.insert("sms_Template", null, cv);
            // Without this mark, endTransaction rolls back both the delete and the insert, and the
            // table stays as it was.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        cursor.close();
    }

    /**
     * Удалить шаблон смс из базы данных
     * @param smsTemplate - шаблон смс для удаления
     */
    @SuppressWarnings("unchecked")
    public static void deleteSMSTemplate(SMSTemplate smsTemplate) {
        // Uses the same key triple as saveSMSTemplate; deleting a template that was never stored
        // removes nothing and raises no error.
        String where = "card = ? and type = ? and bank = ?";
        String[] whereArgs = {String.valueOf(smsTemplate.getCardNumberText()),
                String.valueOf(smsTemplate.getTransactionTypeText()), String.valueOf(smsTemplate.getBank())};
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("sms_Template", where, whereArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Maps a template onto sms_Template columns. getTransactionType() and getAccount() must be
     * non-null here, while account_to_id and category_id are written only when their objects are
     * present.
     */
    private static ContentValues fillSMSTemplate (SMSTemplate smsTemplate) {
        ContentValues cv = new ContentValues();
        cv.put("template", smsTemplate.getSMSText());
        cv.put("type", smsTemplate.getTransactionTypeText());
        cv.put("card", smsTemplate.getCardNumberText());
        cv.put("transaction_type_id", smsTemplate.getTransactionType().getId());
        cv.put("bank", smsTemplate.getBank());
        cv.put("account_id", smsTemplate.getAccount().getId());
        if (smsTemplate.getAccountTo() != null)
            cv.put("account_to_id", smsTemplate.getAccountTo().getId());
        // A category id is stored only when the template has no category text; if category text is
        // set, category_id is left out of the row even when a category object exists.
        if (smsTemplate.getCategoryText() == null || smsTemplate.getCategoryText().isEmpty())
            if (smsTemplate.getCategory() != null)
                cv.put("category_id", smsTemplate.getCategory().getId());
        return cv;
    }

    /**
     * Метод, который сохраняет в базу данных идентификатор категории по тексту в смс
     * @param category - категория
     * @param catText - текст в смс, по которому идёт определение категории
     */
    @SuppressWarnings("unchecked")
    public static void saveCategoryText(Category category, String catText) {
        // Keeps one row per SMS fragment: an existing row with the same text is removed before
        // insertion, so saving "coffee" again with another category rebinds the fragment to that
        // category.
        String where = "text = ?";
        String[] whereArgs = {String.valueOf(catText)};
        String sqlWhere = "Select category_id from sms_Categories where "+where;
        Cursor cursor = getReadableDatabase().rawQuery(sqlWhere, whereArgs);
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            if (cursor.getCount() > 0)
                db.delete("sms_Categories", where, whereArgs);
            ContentValues cv = new ContentValues();
            cv.put("text", catText);
            cv.put("category_id", category.getId());
            db.insert("sms_Categories", null, cv);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        cursor.close();
    }

    /**
     * Метод, который сохраняет в базу данных текст успешности
     * @param successKey - тип кода
     * @param text - текст кода
     */
    @SuppressWarnings("unchecked")
    public static void saveSuccessText (SuccessKey successKey, String text) {
        // Same replace pattern as saveCategoryText: one row per success text, storing the numeric
        // id of the given key.
        String where = "text = ?";
        String[] whereArgs = {String.valueOf(text)};
        String sqlWhere = "Select text from sms_Success where "+where;
        Cursor cursor = getReadableDatabase().rawQuery(sqlWhere, whereArgs);
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            if (cursor.getCount() > 0)
                db.delete("sms_Success", where, whereArgs);
            ContentValues cv = new ContentValues();
            cv.put("text", text);
            cv.put("successKey", successKey.getId());
            db.insert("sms_Success", null, cv);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        cursor.close();
    }

    /**
     * @return - коллекцию шаблонов смс
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<SMSTemplate> getSmsTemplates(String bank) {
        // A null bank selects templates of every bank; a non-null bank selects only that bank's
        // rows, passed as a bound argument.
        ArrayList<SMSTemplate> templates = new ArrayList<>();
        String sqlWhere;
        String[] whereArgs;
        if (bank != null) {
            sqlWhere = "Select * from sms_Template where bank = ?";
            whereArgs = new String[]{bank};
        } else {
            sqlWhere = "Select * from sms_Template";
            whereArgs = null;
        }
        Cursor cursor = getReadableDatabase().rawQuery(sqlWhere, whereArgs);
        // moveToFirst is false on an empty result, so an empty list is returned rather than null.
        if (cursor.moveToFirst()) {
            do {
                SMSTemplate smsTemplate = new SMSTemplate();
                smsTemplate.setCardNumberText(cursor.getString(cursor.getColumnIndex("card")));
                smsTemplate.setTransactionType(TransactionType.getType(cursor.getInt(cursor.getColumnIndex("transaction_type_id"))));
                smsTemplate.setTransactionTypeText(cursor.getString(cursor.getColumnIndex("type")));
                smsTemplate.setSMSText(cursor.getString(cursor.getColumnIndex("template")));
                smsTemplate.setBank(cursor.getString(cursor.getColumnIndex("bank")));
                // Source and target accounts are resolved from their stored ids through
                // getHelper(); the category lookup below is skipped when category_id is NULL.
                smsTemplate.setAccount(getHelper().getAccount(cursor.getString(cursor.getColumnIndex("account_id"))));
                smsTemplate.setAccountTo(getHelper().getAccount(cursor.getString(cursor.getColumnIndex("account_to_id"))));
                String catId = cursor.getString(cursor.getColumnIndex("category_id"));
                if (catId != null)
                    smsTemplate.setCategory(getHelper().getCategory(catId));
                templates.add(smsTemplate);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return templates;
    }


    /**
     * Извлеч из базы данных коллеции кодов типа транзакции отправленных смс
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, Integer> getTransactionTypeTexts() {
        HashMap<String, Integer> transactionTypeTexts = new HashMap<>();
        // DISTINCT collapses repeated text/id pairs across templates; if one text is stored with
        // two different ids, the row read last wins in the map.
        Cursor cursor = getReadableDatabase().rawQuery("Select DISTINCT type, transaction_type_id from sms_Template", null);
        if (cursor.moveToFirst()) {
            do {
                String text = cursor.getString(cursor.getColumnIndex("type"));
                // Null or empty type texts are skipped so they never become a lookup key.
                if (text != null && !text.equals(""))
                    transactionTypeTexts.put(text, cursor.getInt(cursor.getColumnIndex("transaction_type_id")));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return transactionTypeTexts;
    }

    /**
     * Извлечь из базы данных карты банка и соответствующие им счета
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, Account> getCardsByBank(String bank) {
        HashMap<String, Account> cards = new HashMap<>();
        // Each non-empty card text maps to its account for the given bank; if one card appears
        // with two accounts, the last row read overwrites the earlier one.
        String sqlWhere = "Select DISTINCT card, account_id from sms_Template where bank = ?";
        Cursor cursor = getReadableDatabase().rawQuery(sqlWhere, new String[]{String.valueOf(bank)});
        if (cursor.moveToFirst()) {
            do {
                String text = cursor.getString(cursor.getColumnIndex("card"));
                if (text != null && !text.equals(""))
                    cards.put(text, getHelper().getAccount(cursor.getString(cursor.getColumnIndex("account_id"))));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return cards;
    }

    /**
     * Извлечь из базы данных коллеции кодов категорий транзакции отправленных смс
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, Category> getCategoriesTexts() {
        HashMap<String, Category> textCats = new HashMap<>();
        // Each non-empty fragment maps to the category resolved from its stored id.
        Cursor cursor = getReadableDatabase().rawQuery("Select DISTINCT * from sms_Categories", null);
        if (cursor.moveToFirst()) {
            do {
                String text = cursor.getString(cursor.getColumnIndex("text"));
                if (text != null && !text.equals(""))
                    textCats.put(text, getHelper().getCategory(cursor.getString(cursor.getColumnIndex("category_id"))));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return textCats;
    }

    /**
     * Извлечь из базы данных тексты успешности отправленных смс
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, SuccessKey> getSuccessTexts() {
        HashMap<String, SuccessKey> successTexts = new HashMap<>();
        Cursor cursor = getReadableDatabase().rawQuery("Select DISTINCT * from sms_Success", null);
        if (cursor.moveToFirst()) {
            do {
                // Unlike the other readers, no empty-text filter is applied here; every row
                // becomes a map entry keyed by its text.
                successTexts.put(cursor.getString(cursor.getColumnIndex("text")),
                        SuccessKey.getKey(cursor.getInt(cursor.getColumnIndex("successKey"))));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return successTexts;
    }

    /**
     * Empties success texts, templates and category texts; each DELETE runs as its own statement.
     */
    public static void deleteAllSMSTemplates() {
        getWritableDatabase().execSQL("DELETE from sms_Success");
        getWritableDatabase().execSQL("DELETE from sms_Template");
        getWritableDatabase().execSQL("DELETE from sms_Categories");
    }

}
