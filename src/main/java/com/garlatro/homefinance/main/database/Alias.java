/*
 * Defines SQLite table and column names as string constants, so queries and cursor readers such as
 * CurrencyCursor share one spelling. Constants without a modifier are package-private and usable
 * only inside com.garlatro.homefinance.main.database, not its db subpackage. This class does not
 * extend AbstractAlias, yet TABLE_CURRENCY, TABLE_CURRENCIES_RATE and several columns repeat its
 * strings, so renaming a table or column means changing both classes.
 */
package com.garlatro.homefinance.main.database;

// Алиас для SQLite базы данных
public class Alias {

    /* Имена таблиц и колонок */

    // Таблицы
    public static final String TABLE_SMS_CATEGORIES = "sms_Categories";
    public static final String TABLE_SMS_TEMPLATE = "sms_Template";
    public static final String TABLE_SMS_SUCCESS = "sms_Success";
    public static final String TABLE_AGENT = "ref_Agent";
    public static final String TABLE_CATEGORY = "ref_Categories";
    public static final String TABLE_ACCOUNT = "ref_Accounts";
    public static final String TABLE_BUDGET = "doc_Budget";
    public static final String TABLE_GOAL = "doc_Goal";
    /**
     * Same string as AbstractAlias.TABLE_CURRENCY; the two must stay equal.
     */
    public static final String TABLE_CURRENCY = "ref_Currency";
    public static final String TABLE_TRANSACTION = "doc_transaction";
    public static final String TABLE_REG_TRANSACTION = "reg_Transactions";
    public static final String TABLE_DEBT = "doc_Debt";
    public static final String TABLE_RECORDS_DEBT = "reg_Records_debt";
    public static final String TABLE_LIMITS = "reg_Limits";
    public static final String TABLE_PLAN_TRANSACTION = "reg_planTransaction";
    public static final String TABLE_OBJECTS_FB = "ObjectsFB";
    public static final String TABLE_SYNC_OBJECTS = "syncObjects";

    // Транзитные
    static final String TABLE_TEMPLATE = "doc_template";                                                // Для копирования шаблона без изменения его структуры на период
    static final String TABLE_LAST_TRANSACTION = "doc_last_transaction";                                // Для копирования строк транзакции
    /**
     * Same string as AbstractAlias.TABLE_CURRENCIES_RATE, but package-private here.
     */
    static final String TABLE_CURRENCIES_RATE = "reg_CurrenciesRate";                                   // Хранение курсов валют
    static final String TABLE_REG_CATEGORIES_TURNOVER = "reg_CategoriesTurnover";                       // Обороты по категориям
    static final String TABLE_REG_CATEGORIES_PLAN_TURNOVER = "reg_CategoriesPlanTurnover";              // Плановые обороты по категориям
    static final String TABLE_FILE_BACKUP = "reg_FilesBackup";                                          // Файлы для поддержки операций по бэкапу

    // Колонки
    public static final String ID_NONAME_CATEGORY = "nonamebb-06a4-4e3d-9c7d-ed52628e75ed";
    /**
     * The value _id is the column name Android's CursorAdapter requires, and CurrencyCursor reads
     * the currency id through this constant.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_TEXT = "text";
    public static final String COLUMN_HAS_CHILD = "has_child";
    public static final String COLUMN_COUNT_LINES = "count_lines";
    public static final String COLUMN_PARENT_ID = "parent_id";
    /**
     * Package-private, like COLUMN_TRANSACTION_TYPE further down, so code in the db subpackage
     * cannot reach it.
     */
    static final String COLUMN_TYPE_OBJECT = "type_object";
    public static final String COLUMN_IS_GROUP = "is_group";
    public static final String COLUMN_TEXT_SMS = "textSMS";
    /**
     * A separate column from COLUMN_TRANSACTION_TYPE, whose value is transactions_type; the two
     * names differ only slightly, so pick by value.
     */
    public static final String COLUMN_TRANSACTION_TYPE_ID = "transaction_type_id";
    public static final String COLUMN_SUCCESS_KEY = "successKey";
    public static final String COLUMN_AGENT_ID = "agent_id";
    public static final String COLUMN_CATEGORY_ID = "category_id";
    public static final String COLUMN_ACCOUNT_ID = "account_id";
    public static final String COLUMN_ACCOUNT_TO_ID = "account_to_id";
    public static final String COLUMN_BUDGET_ID = "budget_id";
    public static final String COLUMN_DEBT_ID = "debt_id";
    /**
     * COLUMN_CURRENCY_ID, COLUMN_VALUE and COLUMN_PERIOD hold the same strings as their
     * AbstractAlias copies; RatesCursor reads period through the AbstractAlias copy, so both must
     * stay equal.
     */
    public static final String COLUMN_CURRENCY_ID = "currency_id";
    public static final String COLUMN_VALUE = "value";
    public static final String COLUMN_AMOUNT = "amount";
    public static final String COLUMN_AMOUNT_TO = "amount_to";
    public static final String COLUMN_TRANSACTION_ID = "transaction_id";
    public static final String COLUMN_TEMPLATE = "template";
    /**
     * Same string as AbstractAlias.COLUMN_DELETED.
     */
    public static final String COLUMN_DELETED = "deleted";
    public static final String COLUMN_HIDE_FROM_MAIN_SCREEN = "hide_from_main_screen";
    public static final String COLUMN_DEFAULT_ACCOUNT_ID = "default_account_id";
    public static final String COLUMN_TYPE = "type";
    /**
     * The constant name says date, but the column it names is date_transaction; SQL built from it
     * uses the string value.
     */
    public static final String COLUMN_DATE = "date_transaction";
    public static final String COLUMN_ACCOUNTS = "accounts";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_AUTO = "auto";
    public static final String COLUMN_PERIOD = "period";
    public static final String COLUMN_TYPE_ID = "type_id";
    public static final String COLUMN_COUNT_PERIOD = "count_period";
    public static final String COLUMN_TYPE_OF_PERIOD = "type_of_period";
    public static final String COLUMN_BEGIN_PERIOD = "begin_period";
    public static final String COLUMN_END_PERIOD = "end_period";
    public static final String COLUMN_END_DATE = "end_date";
    public static final String COLUMN_FACT  = "fact";
    public static final String COLUMN_PLAN  = "plan";
    public static final String COLUMN_IMAGE = "image";
    public static final String COLUMN_DATE_LOAN = "date_loan";
    public static final String COLUMN_DATE_CLOSE = "date_close";
    /**
     * Package-private; its value transactions_type is distinct from COLUMN_TRANSACTION_TYPE_ID.
     */
    static final String COLUMN_TRANSACTION_TYPE = "transactions_type";
    public static final String COLUMN_FINISH_DATE = "finish_date";
    public static final String COLUMN_HIDE_IN_BALANCE = "hide_in_balance";
    public static final String COLUMN_BANK = "bank";
    public static final String COLUMN_CARD = "card";

}
