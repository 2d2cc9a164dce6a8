package com.garlatro.homefinance.main.database;

// Общий алиас для разных типов баз данных
public class AbstractAlias {

        /* Имена таблиц и колонок */

    // Общие колонки
    protected static final String COLUMN_DELETED = "deleted";
    /**
     * Alias repeats several of these names with the same values. CurrencyCursor reads _id through
     * Alias and the other columns through this class, so the copies must stay equal. The name _id
     * is the one Android CursorAdapter needs for list views.
     */
    protected static final String COLUMN_ID = "_id";
    protected static final String COLUMN_NAME = "name";
    protected static final String COLUMN_SYMBOL_RIGHT = "symbol_right";
    protected static final String COLUMN_CODE = "code";
    protected static final String COLUMN_SYMBOL = "symbol";

    // Валюты
    protected static final String TABLE_CURRENCY = "ref_Currency";
    /**
     * Columns of the currency table; favorite uses 2 for a favorite currency.
     */
    protected static final String COLUMN_SHORT_NAME = "short_name";
    protected static final String COLUMN_CBR_ID = "cbr_id";
    protected static final String COLUMN_FAVORITE_CURRENCY = "favorite";

    // Курсы валют
    protected static final String TABLE_CURRENCIES_RATE = "reg_CurrenciesRate";
    /**
     * Value and name are also the two columns of the Constants table in DbConstants.
     */
    protected static final String COLUMN_VALUE = "value";
    protected static final String COLUMN_MANUAL = "manual";

    // Дата, с которой требуется обновление валют
    public static final String UPDATE_CURRENCY = "update_currency";
    // Версия выгрузки для синхронизации с FireBase
    public static final String VERSION_FB = "version_fb";
    // Текущая версия для синхронизации с FireBase
    public static final String VERSION = "version";
    // Валюта учета в приложении
    protected static final String MAIN_CURRENCY = "main_currency";

    // Последний день за который выгружались данные из SMS
    public static final String LAST_SMS_DATE = "last_sms_date";
    // Выполнение загрузки из СМС
    public static final String SMS_PARS_EXECUTE = "sms_pars_execute";
    // Последнее время выполнения загрузки из СМС
    public static final String SMS_PARS_LAST_TIME = "sms_pars_last_time";

    /**
     * Rate columns; CurrencyCursor reads them only when a query joins rates in.
     */
    public static final String COLUMN_RATE = "rate";
    public static final String COLUMN_CROSS_RATE = "cross_rate";
    public static final String COLUMN_NOMINAL = "nominal";
    public static final String COLUMN_PERIOD = "period";
    public static final String COLUMN_CURRENCY_ID = "currency_id";

}
