// Stand-in for the central bank's XML rate service (scripts/XML_daily.asp, scripts/XML_dynamic.asp): a local HTTP server answering from a rates data file; any other address gets 404.
package bank;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data file: one rate a line, "day id charCode nominal value", where day is the offset from the
 * day the server starts (0 = today, -1 = yesterday), e.g. "-1 R01235 USD 1 91,2345"; lines
 * starting with # are comments. Days without a line have no rate set, as at the bank.
 */
public class RatesServer {

    private static final DateTimeFormatter REQUEST = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter ANSWER = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    private final List<String[]> mRates = new ArrayList<>();
    private final LocalDate mToday = LocalDate.now();
    private final HttpServer mServer;

    public RatesServer(InputStream data) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(data, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            String[] f = line.split("\\s+");
            f[0] = mToday.plusDays(Long.parseLong(f[0])).toString();
            mRates.add(f);
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::answer);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = null;
        if (path.equals("/scripts/XML_daily.asp"))
            body = daily();
        else if (path.equals("/scripts/XML_dynamic.asp"))
            body = dynamic(query(exchange.getRequestURI().getRawQuery()));
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The rates of the last day up to today that has any. */
    private String daily() {
        String last = null;
        for (String[] r : mRates)
            if (r[0].compareTo(mToday.toString()) <= 0 && (last == null || r[0].compareTo(last) > 0))
                last = r[0];
        StringBuilder xml = head().append("<ValCurs Date=\"")
                .append(last == null ? ANSWER.format(mToday) : ANSWER.format(LocalDate.parse(last)))
                .append("\" name=\"Foreign Currency Market\">");
        for (String[] r : mRates)
            if (r[0].equals(last))
                xml.append("<Valute ID=\"").append(r[1]).append("\"><CharCode>").append(r[2])
                        .append("</CharCode><Nominal>").append(r[3]).append("</Nominal><Value>")
                        .append(r[4]).append("</Value></Valute>");
        return xml.append("</ValCurs>").toString();
    }

    /** The rates of one currency from date_req1 to date_req2, by date; VAL_NM_RQ may be the first six characters of its id, as the bank keys its history. */
    private String dynamic(Map<String, String> q) {
        LocalDate from = LocalDate.parse(q.get("date_req1"), REQUEST);
        LocalDate to = LocalDate.parse(q.get("date_req2"), REQUEST);
        String id = q.get("VAL_NM_RQ");
        StringBuilder xml = head().append("<ValCurs ID=\"").append(id).append("\" DateRange1=\"")
                .append(ANSWER.format(from)).append("\" DateRange2=\"").append(ANSWER.format(to))
                .append("\" name=\"Foreign Currency Market Dynamic\">");
        List<String[]> found = new ArrayList<>();
        for (String[] r : mRates) {
            LocalDate day = LocalDate.parse(r[0]);
            if (r[1].startsWith(id) && !day.isBefore(from) && !day.isAfter(to))
                found.add(r);
        }
        found.sort((a, b) -> a[0].compareTo(b[0]));
        for (String[] r : found)
            xml.append("<Record Date=\"").append(ANSWER.format(LocalDate.parse(r[0])))
                    .append("\" Id=\"").append(r[1]).append("\"><Nominal>").append(r[3])
                    .append("</Nominal><Value>").append(r[4]).append("</Value></Record>");
        return xml.append("</ValCurs>").toString();
    }

    private static StringBuilder head() {
        return new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return q;
    }
}
