// Plays the Central Bank's rate server for the app's downloads: https://www.cbr.ru/scripts/XML_dynamic.asp answers the rates a test publishes; other addresses keep the JVM's own handler.
package com.garlatro.homefinance;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;

final class BankHost {

    /**
     * "cbrId dd.MM.yyyy" → rate as the bank writes it ("90,5000"). The handler stays for the whole
     * JVM (URL takes one factory only), so the table is kept where every Robolectric sandbox finds it.
     */
    private static final String TABLE = "com.garlatro.homefinance.test.bank_rates";

    private BankHost() {
    }

    /** The bank publishes a rate for a day (dd.MM.yyyy) and from then on answers it. */
    static void publish(String cbrId, String day, String value) {
        rates().put(cbrId + " " + day, value);
    }

    static void clear() {
        rates().clear();
    }

    @SuppressWarnings("unchecked")
    private static synchronized Map<String, String> rates() {
        Object table = System.getProperties().get(TABLE);
        if (table == null) {
            install();
            table = new ConcurrentSkipListMap<String, String>();
            System.getProperties().put(TABLE, table);
        }
        return (Map<String, String>) table;
    }

    private static void install() {
        try {
            URL plain = new URL("https://localhost/");
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws java.io.IOException {
                    if (!"www.cbr.ru".equals(url.getHost()))
                        return new URL(plain, url.toString()).openConnection();
                    return answer(url);
                }
            });
        } catch (MalformedURLException e) {
            throw new AssertionError(e);
        }
    }

    private static URLConnection answer(URL url) {
        Map<String, String> query = new TreeMap<>();
        if (url.getQuery() != null)
            for (String pair : url.getQuery().split("&"))
                query.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ValCurs>");
        int code = HttpURLConnection.HTTP_NOT_FOUND;
        if (url.getPath().equals("/scripts/XML_dynamic.asp")) {
            code = HttpURLConnection.HTTP_OK;
            try {
                SimpleDateFormat asked = new SimpleDateFormat("dd/MM/yyyy");
                SimpleDateFormat written = new SimpleDateFormat("dd.MM.yyyy");
                Date from = asked.parse(query.get("date_req1"));
                Date to = asked.parse(query.get("date_req2"));
                for (Map.Entry<String, String> rate : rates().entrySet()) {
                    String[] key = rate.getKey().split(" ");
                    Date day = written.parse(key[1]);
                    if (key[0].startsWith(query.get("VAL_NM_RQ")) && !day.before(from) && !day.after(to))
                        xml.append("<Record Date=\"").append(key[1]).append("\" Id=\"").append(key[0])
                                .append("\"><Nominal>1</Nominal><Value>").append(rate.getValue()).append("</Value></Record>");
                }
            } catch (ParseException e) {
                code = HttpURLConnection.HTTP_BAD_REQUEST;
            }
        }
        byte[] body = xml.append("</ValCurs>").toString().getBytes(StandardCharsets.UTF_8);
        int status = code;
        return new HttpURLConnection(url) {
            @Override
            public int getResponseCode() {
                return status;
            }

            @Override
            public InputStream getInputStream() {
                return new ByteArrayInputStream(body);
            }

            @Override
            public void connect() {
            }

            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }
        };
    }
}
