/*
 * Downloads exchange rates, writes one rate row per currency per day through
 * DbCurrency.insertCurrencyRate, and converts sums between currencies. fillCurrenciesRates is the
 * full refresh. It first syncs each stored currency's cbr id from the rates_url list and picks a
 * start date. Then, in one write transaction, it fills the main currency, every used currency that
 * has a cbr id from the cbr.ru XML_dynamic feed, and rouble at a fixed rate of 1. Last it fills
 * currencies from DbCurrency.getEmptyCurrency from a JSON quote service. updateCurrencyRate
 * repeats only the cbr.ru step for one currency. Days marked manual are skipped by every writer.
 */
package com.garlatro.homefinance.main.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppContext;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.database.db.DbCurrency;
import com.garlatro.homefinance.main.objects.CurrencyRate;
import com.garlatro.homefinance.main.objects.references.Currency;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CurrencyUtils {

  /**
   * Formats the request dates. fillCurrencyRate parses date_from and date_to back with this same
   * pattern, so both sides must keep using it.
   */
  private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
  private static final String KEY_NOMINAL = "Nominal";
  private static final String KEY_VALUE = "Value";
  private static final String KEY_CHAR_CODE = "CharCode";

  /**
   * Fetches the rates list and, for each Valute element, looks up the local currency by its
   * CharCode. It rewrites the stored cbr id only when one exists and differs from the ID
   * attribute. Currencies not found locally, or with no stored id, are left alone. Any failure,
   * such as a Valute without CharCode, is printed and ends the sync.
   */
  private static void fillCurrencyIdCbr() {
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) new URL(AppManager.get()
          .getAppContext()
          .getString(R.string.rates_url))
          .openConnection();
      if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
        InputStream in = conn.getInputStream();
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
          // Forbids DOCTYPE declarations in the downloaded XML where the parser supports it;
          // otherwise parsing goes on without the restriction.
          dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
          // feature not supported by this parser
        }
        DocumentBuilder db = dbf.newDocumentBuilder();

        Document dom;
        try {
          dom = db.parse(in);
        } finally {
          in.close();
        }
        Element docEle = dom.getDocumentElement();
        NodeList nl = docEle.getElementsByTagName("Valute");
        int length = nl.getLength();
        if (length > 0) {
          for (int i = 0; i < length; i++) {
            Element el = (Element) nl.item(i);
            String id = el.getAttribute("ID");
            String shortName = el.getElementsByTagName(KEY_CHAR_CODE)
                .item(0).getFirstChild().getNodeValue();
            Currency item = DbCurrency.getItemByShortName(shortName);
            if (item == null) continue;
            String cbrId = item.getCbrId();
            if (cbrId == null || cbrId.equals(id)) continue;
            item.setCbrId(id);
            item.save(true);
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (conn != null) conn.disconnect();
    }
  }

  /**
   * Refreshes the cbr.ru rates of one currency from start through the beginning of today. The
   * currency's stored rates in that range are passed on so that manual days are kept.
   */
  public static void updateCurrencyRate (Calendar start, Currency currency) {
    // check background data setting & network status
    ConnectivityManager cm = (ConnectivityManager) AppContext.get().getSystemService(Context.CONNECTIVITY_SERVICE);
    // Returns silently when background data is disabled or no network is active.
    if (!(cm.getBackgroundDataSetting() && cm.getActiveNetworkInfo() != null)) return;

    final Calendar end = MyCalendar.getBeginDay(Calendar.getInstance());
      String date_from = dateFormat.format(start.getTime());
      String date_to = dateFormat.format(end.getTime());

      ArrayList<CurrencyRate> listManual = AppManager.get().getCurrencyRates(currency.getId(),
              start.getTimeInMillis(), end.getTimeInMillis());

      SQLiteDatabase sdb = AppManager.getDbHelper()
              .getWritableDatabase();

      // The transaction spans the network download too, so the database stays in a transaction
      // until the request finishes or fails.
      sdb.beginTransaction();
      try {
        Currency mainCurrency = AppManager.getMainCurrency();
        fillCurrencyRate(sdb, currency,
                 mainCurrency, date_from, date_to, listManual);

        sdb.setTransactionSuccessful();
      } finally {
        sdb.endTransaction();
      }
  }

  /**
   * Full refresh from calendarStart, or from a computed start when null. Nothing happens without a
   * main currency.
   */
  public static void fillCurrenciesRates (Calendar calendarStart) {

    // get main currency
    Currency mainCurrency = AppManager.getMainCurrency();
    if (mainCurrency == null) return;

    fillCurrencyIdCbr();

    // The end date is the start of today, so today is the last day requested.
    final Calendar end = MyCalendar.getBeginDay(Calendar.getInstance());
    Calendar start = calendarStart;
    if (start == null) {
      long maxDate = AppManager.get().getMaxCurrencyDate();
      // A max date of 0 means no rate is stored yet, so the start goes 60 days back.
      if (maxDate == 0) {
        start = MyCalendar.getBeginDay(Calendar.getInstance());
        start.add(Calendar.DATE, - 60);
      }
        else {
        Calendar max = Calendar.getInstance();
        max.setTimeInMillis(maxDate);

        // start 14 days back, or from the last stored date if that is earlier
        start = MyCalendar.getBeginDay(Calendar.getInstance());
        start.add(Calendar.DATE, - 14);
        // For example, if today is the 20th the start is the 6th; a last stored date of the 3rd
        // moves the start to the 3rd, while one of the 18th keeps the 6th.
        if (!start.before(max)) start = max;
      }
    }

    String date_from = dateFormat.format(start.getTime());
    String date_to = dateFormat.format(end.getTime());

    // These are the main currency's own stored rates in the range, used only to keep its manual
    // days.
    ArrayList<CurrencyRate> listManual = AppManager.get()
        .getCurrencyRates(mainCurrency.getId(), start.getTimeInMillis(), end.getTimeInMillis());

    SQLiteDatabase sdb = AppManager.getDbHelper()
        .getWritableDatabase();

    sdb.beginTransaction();
    Cursor currenciesCursor = null;
    try {
      currenciesCursor = AppManager.get().getUsedCurrencyIds();
      // The main currency is filled against itself. fillCurrencyRate gives it a cross rate of 1,
      // or 0 when the main currency is RUB.
      fillCurrencyRate(sdb, mainCurrency, mainCurrency,
          date_from, date_to, listManual);

      // Collects every used id, even those without a cbr id. fillCurrencyRateOtherNew later uses
      // the list to filter its candidates.
      ArrayList<String> usedCurrencyIds = new ArrayList<>();
      currenciesCursor.moveToFirst();
      while (!currenciesCursor.isAfterLast()) {
        String id = currenciesCursor.getString(currenciesCursor.getColumnIndex("_id"));
        usedCurrencyIds.add(id);
        Currency currency = AppManager.get().getCurrency(id, new Date());
        if (currency != null) {
          if (currency.getCbrId() != null) {
            listManual = AppManager.get()
                .getCurrencyRates(currency.getId(), start.getTimeInMillis(), end.getTimeInMillis());
            fillCurrencyRate(sdb, currency,
                mainCurrency, date_from, date_to, listManual);
          }
          else if (currency.getShortName().equals("RUB")) {
            // A copy is passed because fillCurrencyRateRUB advances its start calendar in place,
            // while start is still needed for the next currencies.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(start.getTimeInMillis());
            fillCurrencyRateRUB(sdb, calendar, end, currency, mainCurrency);
          }
        }
        currenciesCursor.moveToNext();
      }
      currenciesCursor.close();

      fillCurrencyRateOtherNew(usedCurrencyIds, sdb);

      sdb.setTransactionSuccessful();
    } finally {
      if (currenciesCursor != null) currenciesCursor.close();
      sdb.endTransaction();
    }
  }

  /**
   * Reads the whole stream one char at a time until end of stream.
   */
  private static String readAll(Reader rd) throws IOException {
    StringBuilder sb = new StringBuilder();
    int cp;
    while ((cp = rd.read()) != -1) {
      sb.append((char) cp);
    }
    return sb.toString();
  }

  /**
   * Fetches a USD-based quote for each currency from DbCurrency.getEmptyCurrency, plus RUB, and
   * stores today's rate in roubles. Map keys are used as the code appended to "USD" in the query,
   * and values are compared with currency ids. Any failure is printed and ends the method,
   * possibly after some rows were inserted.
   */
  private static void fillCurrencyRateOtherNew(ArrayList<String> usedCurrencyIds, SQLiteDatabase sdb) {
    if (sdb == null) return;
    try {
      HashMap<String, String> currencies = DbCurrency.getEmptyCurrency();
      ArrayList<String> sdel = new ArrayList<>();
      if (currencies.size() == 0) return;
      // With an empty used list nothing is filtered out, so every candidate is fetched.
      if (!usedCurrencyIds.isEmpty()) {
        for (Map.Entry<String, String> entry : currencies.entrySet()) {
          if (!usedCurrencyIds.contains(entry.getValue())) {
            sdel.add(entry.getKey());
          }
        }
      }
      for (String del : sdel) {
        currencies.remove(del);
      }
      if (currencies.isEmpty()) return;
      // Only today is handled; start also becomes the period of every inserted row.
      Calendar start = MyCalendar.getBeginDay(Calendar.getInstance());
      Calendar end = MyCalendar.getEndDay(Calendar.getInstance());
      HashMap<String, ArrayList<CurrencyRate>> mapRates = new HashMap<>();
      for(Map.Entry<String, String> entry : currencies.entrySet()) {
        ArrayList<CurrencyRate> listManual = AppManager.get().getCurrencyRates(entry.getValue(),
                start.getTimeInMillis(), end.getTimeInMillis());
        mapRates.put(entry.getKey(), listManual);
      }

      // get main currency
      Currency mainCurrency = AppManager.getMainCurrency();
      String mainName = mainCurrency.getShortName();
      boolean mainRUB = mainCurrency.getShortName().equals("RUB");
      // RUB is always queried because every stored rate is expressed as roubles per unit, which
      // needs the USD to RUB quote.
      currencies.put("RUB", AppManager.get().getCurrencyByName("RUB", new Date()).getId());
      HashMap<String, Double> rates = new HashMap<>();
      for (Map.Entry<String, String> c : currencies.entrySet()) {
        // Any manual rate stored today for a currency skips its download entirely. RUB has no
        // entry in mapRates, so it is never skipped.
        boolean skipManual = false;
        ArrayList<CurrencyRate> rs = mapRates.get(c.getKey());
        if (rs != null) {
          for (CurrencyRate r : rs) {
            if (r.isManual()) {
              skipManual = true;
              break;
            }
          }
        }
        if (skipManual) continue;
        HttpURLConnection conn = (HttpURLConnection) new URL("https://query.yahooapis.com/v1/public/yql?q=select%20*%20" +
                "from%20csv%20where%20url%3D%22http%3A%2F%2Ffinance.yahoo.com%2Fd%2Fquotes.csv%3Fe%3D.csv%26f%3Dc4l1%26s%3D" +
                "USD" + c.getKey() + "%3DX%22%3B&format=json")
                .openConnection();
        try {
          if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            InputStream is = conn.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            String jsonText;
            try {
              jsonText = readAll(rd);
            } finally {
              rd.close();
            }
            JSONObject json = new JSONObject(jsonText);
            String value = json.getJSONObject("query")
                    .getJSONObject("results").getJSONObject("row").getString("col1");
            double d = Double.valueOf(value);
            rates.put(c.getKey(), d);
          }
        } finally {
          conn.disconnect();
        }
      }
      // If no quote succeeded, nothing is written.
      if(rates.size() == 0) return;

      // If the RUB quote failed while others succeeded, unboxing the missing value throws, and the
      // catch ends the method with nothing inserted.
      double d_rub = rates.get("RUB");
      for(Map.Entry<String, String> other : currencies.entrySet()) {
        if(rates.containsKey(other.getKey())) {
          // Converts USD-per-unit quotes into roubles per unit. It scales by powers of ten until
          // the rate is at least 1. Example: USD to RUB 90 and USD to KZT 450 give 0.2, then 2.0
          // with nominal 10. RUB itself always comes out as 1 with nominal 1.
          double rate = d_rub / rates.get(other.getKey());
          int nominal = 1;
          while (rate < 1) {
            rate *= 10;
            nominal *= 10;
          }
          ContentValues values = new ContentValues();
          values.put("period", start.getTimeInMillis());
          values.put("nominal", nominal);
          values.put("currency_id", other.getValue());
          if (mainRUB) {
            values.put("cross_rate", "0");
          }
          else if (other.getValue().equals(mainCurrency.getId())) {
            values.put("cross_rate", "1");
          }
          else {
            double cross;
            // When USD is the main currency, the cross rate is nominal units of the currency in
            // USD. In the example that is 10 / 450, stored as 0.0222.
            if (mainName.equals("USD")) {
              cross = (double) nominal / rates.get(other.getKey());
            }
            else {
              double dCross;
              // dCross is USD to main currency, either from this run's quote or from the stored
              // USD cross rate for today.
              if(rates.containsKey(mainName)) {
                dCross = rates.get(mainName);
              }
              else {
                dCross = AppManager.get().getCurrency(DbCurrency.getItemByShortName("USD").getId(),
                        start.getTime()).getCrossRate();
              }
              cross = dCross * nominal / rates.get(other.getKey());
            }
            cross = new BigDecimal(cross).setScale(4, RoundingMode.HALF_UP).doubleValue();
            values.put("cross_rate", cross);
          }
          rate = new BigDecimal(rate).setScale(4, RoundingMode.HALF_UP).doubleValue();
          values.put("rate", rate);
          DbCurrency.insertCurrencyRate(values);
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Downloads daily records for one currency from cbr.ru and inserts a row for each record date
   * that is not manual. Then it walks every calendar day from date_from to date_to, copying the
   * last known values into days the feed skipped. Days before the first record get nothing,
   * because prev is still null. Nothing is done when the currency has no cbr id.
   */
  private static void fillCurrencyRate (SQLiteDatabase sdb,
                                        Currency currency,
                                        Currency mainCurrency,
                                        String date_from,
                                        String date_to,
                                        ArrayList<CurrencyRate> listManual) {
    HttpURLConnection conn = null;
    try {
      if (currency.getCbrId() == null) return;

      HashMap<Long, CurrencyRate> rates = new HashMap<>();

      conn = (HttpURLConnection) new URL("https://www.cbr.ru/scripts/XML_dynamic.asp?" +
              "date_req1=" + date_from +
              "&date_req2=" + date_to +
              "&VAL_NM_RQ=" + currency.getCbrId().substring(0,6))
          .openConnection();
      // check 200 OK for success
      if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
        InputStream in = conn.getInputStream();
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
          dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
          // feature not supported by this parser
        }
        DocumentBuilder db = dbf.newDocumentBuilder();

        Document dom;
        try {
          dom = db.parse(in);
        } finally {
          in.close();
        }
        Element docEle = dom.getDocumentElement();
        NodeList nl = docEle.getElementsByTagName("Record");
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
        Calendar date = Calendar.getInstance();
        boolean RUR = mainCurrency.getShortName().equals("RUB");
        // One ContentValues is reused for every insert. Each insert sets all five keys again, so
        // no value leaks from an earlier row.
        ContentValues values = new ContentValues();
        int length = nl.getLength();
        CurrencyRate prev = null;
        if (length > 0) {
          if (sdb == null) return;
          for (int i = 0; i < length; i++) {
            Element el = (Element) nl.item(i);
            // Record dates parse to local midnight, the same millisecond key the day loop gets
            // from date_from. Lookups in rates rely on that match.
            date.setTime(df.parse(el.getAttribute("Date")));
            boolean skipManual = false;
            CurrencyRate rManual = null;
            for (CurrencyRate r : listManual) {
              if (r.getDate().equals(date.getTime()) && r.isManual()) {
                skipManual = true;
                rManual = r;
                break;
              }
            }
            // A manual day is not written, but it is kept in rates so that the gap filling carries
            // the manual values forward.
            if (skipManual) {
              rates.put(date.getTimeInMillis(), rManual);
              continue;
            }
            String nominal = el.getElementsByTagName(KEY_NOMINAL)
                .item(0).getFirstChild().getNodeValue();
            String rateStr = el.getElementsByTagName(KEY_VALUE)
                .item(0).getFirstChild().getNodeValue().replace(",", ".");
            values.put("period", date.getTimeInMillis());
            values.put("nominal", nominal);
            values.put("currency_id", currency.getId());
            values.put("rate", rateStr);

            double dCross = 1;
            if (RUR) {
              dCross = 0;
            }
            else if (!currency.isMainCurrency()) {
              Currency item = AppManager.get().getCurrency(mainCurrency.getId(), date.getTime());
              dCross = Double.valueOf(rateStr);
              dCross = dCross * item.getNominal() /
                      item.getRate();
              // Decimal places drop by one for each power of ten above 10 in the main nominal.
              // Nominal 1 or 10 keeps 4 places, 100 gives 3, and 1000 gives 2.
              int precision = 4;
              double n = item.getNominal();
              while (true) {
                n /= 10;
                if (!(n > 1)) break;
                precision--;
              }
              dCross = new BigDecimal(dCross).setScale(precision, RoundingMode.HALF_UP).doubleValue();
            }
            values.put("cross_rate", dCross);
            CurrencyRate rate = new CurrencyRate(date.getTime(), Double.valueOf(rateStr), dCross, Double.valueOf(nominal), false);
            rates.put(date.getTimeInMillis(), rate);
            DbCurrency.insertCurrencyRate(values);
          }
          if (rates.size() == 0) return;
          else {
            Calendar calendar_from = Calendar.getInstance();
            calendar_from.setTime(dateFormat.parse(date_from));
            Calendar calendar_to = Calendar.getInstance();
            calendar_to.setTime(dateFormat.parse(date_to));
            while (calendar_from.getTimeInMillis() <= calendar_to.getTimeInMillis()) {
              if (rates.containsKey(calendar_from.getTimeInMillis())) {
                prev = rates.get(calendar_from.getTimeInMillis());
              }
              else if (prev != null) {
                boolean skipManual = false;
                CurrencyRate rManual = null;
                for (CurrencyRate r : listManual) {
                  if (r.getDate().equals(calendar_from.getTime()) && r.isManual()) {
                    skipManual = true;
                    rManual = r;
                    break;
                  }
                }
                // A manual day inside a gap becomes the new source for the following missing days
                // instead of being overwritten.
                if (skipManual) {
                  prev = rManual;
                }
                else {
                  values.put("period", calendar_from.getTimeInMillis());
                  values.put("nominal", prev.getNominal());
                  values.put("currency_id", currency.getId());
                  values.put("rate", prev.getRate());
                  values.put("cross_rate", prev.getCrossRate());
                  DbCurrency.insertCurrencyRate(values);
                }
              }
              calendar_from.add(Calendar.DATE, 1);
            }
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (conn != null) conn.disconnect();
    }
  }

  /**
   * Writes RUB at rate 1 and nominal 1 for each non-manual day from start through end. start is
   * advanced in place. The cross rate is 0 when the main currency is RUB. Otherwise it is the main
   * currency's nominal over its rate, rounded with the same nominal-based precision as in
   * fillCurrencyRate; for example, nominal 1 and rate 90 give 0.0111.
   */
  private static void fillCurrencyRateRUB (SQLiteDatabase sdb, Calendar start, Calendar end,
                                           Currency currency, Currency mainCurrency) {
    ContentValues values = new ContentValues();
    boolean RUR = mainCurrency.getShortName().equals("RUB");
    ArrayList<CurrencyRate> listManual = AppManager.get().getCurrencyRates(currency.getId(),
            start.getTimeInMillis(), end.getTimeInMillis());
    if (sdb == null) return;
    while (start.getTimeInMillis() <= end.getTimeInMillis()) {
      boolean skipManual = false;
      for (CurrencyRate r : listManual) {
        if (r.getDate().equals(start.getTime()) && r.isManual()) {
          skipManual = true;
          break;
        }
      }
      if (skipManual) {
        start.add(Calendar.DATE, 1);
        continue;
      }
      values.put("period", start.getTimeInMillis());
      values.put("currency_id", currency.getId());
      values.put("nominal", "1");
      values.put("rate", "1");

      if (!RUR) {
        Currency item = AppManager.get().getCurrency(mainCurrency.getId(), start.getTime());
        double dCross = item.getNominal() / item.getRate();
        int precision = 4;
        double n = item.getNominal();
        while (true) {
          n /= 10;
          if (!(n > 1)) break;
          precision--;
        }
        dCross = new BigDecimal(dCross).setScale(precision, RoundingMode.HALF_UP).doubleValue();
        values.put("cross_rate", dCross);
      }
      else {
        values.put("cross_rate", "0");
      }
      DbCurrency.insertCurrencyRate(values);
      start.add(Calendar.DATE, 1);
    }
  }

  public static void updateCurrencyByMainCurrency() {
    DbCurrency.updateCurrencyByMainCurrency();
  }

  /**
   * Converts sum through each currency's current rate and nominal on date: sum times rateFrom
   * times nominalTo, divided by rateTo times nominalFrom, rounded half up to cents. Example: 100
   * at rate 90 and nominal 1 into rate 20 and nominal 100 gives 45000.0.
   */
  public static double recalculationFromCurrencyToCurrency (Date date, String id_from, String id_to, double sum) {
    Currency currencyFrom = AppManager.get().getCurrency(id_from, date);
    Currency currencyTo = AppManager.get().getCurrency(id_to, date);
    double result;
    result = sum * currencyFrom.getCurrentRate() * currencyTo.getCurrentNominal() /
            (currencyTo.getCurrentRate() * currencyFrom.getCurrentNominal());
    result = new BigDecimal(result).setScale(2, RoundingMode.HALF_UP).doubleValue();

    return result;
  }
}
