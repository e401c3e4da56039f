/*
 * Stand-in for the bank's server, which can't be had here: an HTTPS server on this machine
 * (127.0.0.1, a free port, a self-signed certificate for localhost made at start) that serves
 * the cards REST API under /PrepaidCard_mobile/REST/, the maps Info API under
 * /clbMobile/REST/Info/, and the card and office pictures. Its data comes from
 * stubs/bank-data.json and stubs/images/; logins, password and login changes hold for the run.
 * start() also makes this JVM trust the certificate and points the setting "bank.url", which
 * CoreConfig.bankUrl reads, at the server.
 */
package ru.raltenor.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class BankServer {
    private static final String CARDS = "/PrepaidCard_mobile/REST/";
    private static final String INFO = "/clbMobile/REST/Info/";
    private static final String CARD_IMAGES = "/ibMobile/images/card/big/";
    private static final String OFFICE_IMAGES = "/clbMobile/images/offices/";
    private static final File DIR = new File("stubs");
    private static final long HOUR = 3600 * 1000L;
    private static final long SESSION_TIME = 15 * 60 * 1000L;
    private static final char[] PASSWORD = "changeit".toCharArray();

    private static BankServer instance;

    private final SSLContext sslContext;
    private HttpsServer server;
    private int port;
    /** Set by stop(): the server is down until reset(). */
    private boolean stopped;
    private final Map<String, Session> sessions = new HashMap<>();
    private JsonObject data;
    /** The moment the data was loaded: the operations' hoursAgo and the objects' changedDaysAgo count back from it. */
    private long loadTime;
    /** While true, the cards API answers 503, as a bank that is down. */
    private volatile boolean down;

    private static class Session {
        final JsonObject user;
        long expiresAt;

        Session(JsonObject user) {
            this.user = user;
        }
    }

    /**
     * Starts the server once for this JVM (later calls reuse it), makes the JVM trust it, sets the
     * system property "bank.url" to its origin, https://localhost:PORT, and returns that origin.
     * Call it before the app starts, since the app reads the setting when it builds its clients.
     */
    public static synchronized String start() throws Exception {
        if (instance == null) {
            HeldCertificate certificate = new HeldCertificate.Builder()
                    .commonName("localhost")
                    .addSubjectAlternativeName("localhost")
                    .build();
            trust(certificate.certificate());
            instance = new BankServer(serverContext(certificate));
            System.setProperty("bank.url", "https://localhost:" + instance.server.getAddress().getPort());
        }
        return System.getProperty("bank.url");
    }

    /**
     * Puts the data back to the file's content and ends every session, e.g. between tests; after
     * start(). A server taken down by stop() comes back up on its port.
     */
    public static void reset() throws IOException {
        instance.load();
        if (instance.stopped) {
            instance.listen(instance.port);
        }
    }

    /**
     * Takes the server down, as one that can't be reached (its port refuses connections), until
     * reset(); for the tests of the app's error path.
     */
    public static void stop() {
        instance.server.stop(0);
        instance.stopped = true;
    }

    /** Takes the cards API down (it answers 503) or back up, e.g. for a test of a failed load; reset() brings it up. */
    public static void down(boolean down) {
        instance.down = down;
    }

    /**
     * The JDK's own TLS serves, whatever provider comes first. It sets up its curves once, through
     * the first provider of EC parameters, and Robolectric's Conscrypt can't give them, so that is
     * done here with Conscrypt set aside.
     */
    private static SSLContext serverContext(HeldCertificate certificate) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("localhost", certificate.keyPair().getPrivate(), PASSWORD, new Certificate[]{certificate.certificate()});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS", "SunJSSE");
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        Provider conscrypt = Security.getProvider("Conscrypt");
        Security.removeProvider("Conscrypt");
        try {
            sslContext.createSSLEngine();
        } finally {
            if (conscrypt != null) {
                Security.insertProviderAt(conscrypt, 1);
            }
        }
        return sslContext;
    }

    /**
     * The JVM's default trust store becomes a PKCS12 file with the platform's certificates and this
     * one, read by every trust manager made with a null key store (OkHttp's default one,
     * SSLContext.init(null, null, ...)); SSLContext.getDefault() and HttpsURLConnection get the
     * same trust at once, since they may have been set up before.
     */
    private static void trust(X509Certificate certificate) throws Exception {
        HandshakeCertificates client = new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate)
                .addPlatformTrustedCertificates()
                .build();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        X509Certificate[] trusted = client.trustManager().getAcceptedIssuers();
        for (int i = 0; i < trusted.length; i++) {
            store.setCertificateEntry("trusted" + i, trusted[i]);
        }
        File file = File.createTempFile("bank-trust", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, PASSWORD);
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        SSLContext.setDefault(client.sslContext());
        HttpsURLConnection.setDefaultSSLSocketFactory(client.sslSocketFactory());
    }

    private BankServer(SSLContext sslContext) throws IOException {
        this.sslContext = sslContext;
        load();
        listen(0);
    }

    /** Serves on the port, 0 for a free one. */
    private void listen(int port) throws IOException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", this::handle);
        server.start();
        this.port = server.getAddress().getPort();
        stopped = false;
    }

    private synchronized void load() throws IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream(new File(DIR, "bank-data.json")), "UTF-8")) {
            data = new JsonParser().parse(reader).getAsJsonObject();
        }
        loadTime = System.currentTimeMillis();
        sessions.clear();
        down = false;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith(CARD_IMAGES) || path.startsWith(OFFICE_IMAGES)) {
                sendImage(exchange, path);
            } else if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "application/json", new byte[0]);
            } else {
                Map<String, List<String>> form = readForm(exchange.getRequestBody());
                JsonObject answer = null;
                int code = 200;
                if (path.startsWith(CARDS) && down) {
                    code = 503;
                    answer = error(503, "Сервис недоступен");
                } else if (path.startsWith(CARDS)) {
                    answer = cards(path.substring(CARDS.length()), form);
                    // an answer within a session tells when it ends, as SessionExpiryInterceptor reads it
                    Session session = sessions.get(answer != null && answer.has("ticket") ? string(answer, "ticket") : param(form, "ticket"));
                    if (session != null) {
                        exchange.getResponseHeaders().set("Session-Expires-At", formatTime(session.expiresAt));
                    }
                } else if (path.startsWith(INFO)) {
                    // every Info call carries the device's uid
                    if (param(form, "uid").isEmpty()) {
                        code = 400;
                        answer = error(400, "Не указан uid");
                    } else {
                        answer = info(path.substring(INFO.length()), form);
                    }
                }
                if (answer == null) {
                    code = 404;
                    answer = error(404, "Неизвестный запрос " + path);
                }
                send(exchange, code, "application/json; charset=utf-8", toJson(answer).getBytes("UTF-8"));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "application/json", new byte[0]);
        } finally {
            exchange.close();
        }
    }

    // ---------------------------------------------------------------- the cards REST API

    private JsonObject cards(String call, Map<String, List<String>> form) {
        if (call.equals("auth/ticket")) {
            JsonObject user = findUser(param(form, "login"));
            if (user == null) {
                return error(701, "Неверный логин");
            }
            if (!string(user, "password").equals(param(form, "password"))) {
                return error(702, "Неверный пароль");
            }
            String ticket = UUID.randomUUID().toString().replace("-", "");
            Session session = new Session(user);
            session.expiresAt = System.currentTimeMillis() + SESSION_TIME;
            sessions.put(ticket, session);
            JsonObject answer = new JsonObject();
            answer.addProperty("ticket", ticket);
            return answer;
        }
        String ticket = param(form, "ticket");
        Session session = sessions.get(ticket);
        if (session == null || session.expiresAt < System.currentTimeMillis()) {
            sessions.remove(ticket);
            return error(1010, "Сессия истекла, войдите снова");
        }
        // every call of a live session renews it
        session.expiresAt = System.currentTimeMillis() + SESSION_TIME;
        JsonObject user = session.user;
        JsonObject card = user.has("card") ? user.getAsJsonObject("card") : null;
        switch (call) {
            case "data/user":
                JsonObject answer = new JsonObject();
                answer.addProperty("login", string(user, "login"));
                answer.addProperty("needNewPwd", user.get("needNewPwd").getAsBoolean());
                if (card != null) {
                    answer.add("card", cardAnswer(card));
                }
                return answer;
            case "data/card/balance":
                if (card == null || !card.get("cardId").getAsString().equals(param(form, "cardId"))) {
                    return error(2, "Карта не найдена");
                }
                return balance(card);
            case "data/card/operations":
                if (card == null || !card.get("cardId").getAsString().equals(param(form, "cardId"))) {
                    return error(2, "Карта не найдена");
                }
                return operations(card, param(form, "dateFrom"), param(form, "dateTo"));
            case "auth/change_pass":
                if (!string(user, "password").equals(param(form, "oldPass"))) {
                    return error(703, "Неверный текущий пароль");
                }
                if (param(form, "newPass").isEmpty() || param(form, "newPass").equals(param(form, "oldPass"))) {
                    return error(702, "Новый пароль должен отличаться от текущего");
                }
                user.addProperty("password", param(form, "newPass"));
                return new JsonObject();
            case "auth/rename":
                if (!string(user, "password").equals(param(form, "password"))) {
                    return error(702, "Неверный пароль");
                }
                if (param(form, "newName").equals(string(user, "login"))) {
                    return error(701, "Новый логин совпадает с текущим");
                }
                JsonObject loginError = checkNewLogin(user, param(form, "newName"));
                if (loginError != null) {
                    return loginError;
                }
                user.addProperty("login", param(form, "newName"));
                return new JsonObject();
            case "auth/change_login_and_pass":
                JsonObject credentialsError = checkNewLogin(user, param(form, "newName"));
                if (credentialsError != null) {
                    return credentialsError;
                }
                if (param(form, "newPass").isEmpty() || param(form, "newPass").equals(string(user, "password"))) {
                    return error(702, "Новый пароль должен отличаться от текущего");
                }
                user.addProperty("login", param(form, "newName"));
                user.addProperty("password", param(form, "newPass"));
                user.addProperty("needNewPwd", false);
                return new JsonObject();
            case "auth/update_session_expire_date":
                return new JsonObject();
            default:
                return null;
        }
    }

    private JsonObject checkNewLogin(JsonObject user, String login) {
        if (login.isEmpty()) {
            return error(701, "Введите логин");
        }
        JsonObject owner = findUser(login);
        if (owner != null && owner != user) {
            return error(701, "Логин уже занят");
        }
        return null;
    }

    private JsonObject findUser(String login) {
        for (JsonElement user : data.getAsJsonArray("users")) {
            if (string(user.getAsJsonObject(), "login").equals(login)) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject cardAnswer(JsonObject card) {
        JsonObject answer = new JsonObject();
        for (String name : new String[]{"cardId", "cipherCode", "validTo", "name", "photo"}) {
            answer.add(name, card.get(name));
        }
        answer.add("balance", balance(card));
        return answer;
    }

    /**
     * The available balance is the card's; the reserved sums add up its authorized operations,
     * incomes as debit and expenses as credit.
     */
    private JsonObject balance(JsonObject card) {
        double debit = 0;
        double credit = 0;
        for (JsonElement operation : card.getAsJsonArray("operations")) {
            JsonObject o = operation.getAsJsonObject();
            if (string(o, "group").equals("authorized")) {
                double amount = o.get("amount").getAsDouble();
                if (amount > 0) {
                    debit += amount;
                } else {
                    credit -= amount;
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("balance", card.get("balance"));
        answer.addProperty("actualDate", formatTime(System.currentTimeMillis()));
        answer.addProperty("reservedSumDebit", debit);
        answer.addProperty("reservedSumCredit", credit);
        answer.add("currency", card.get("currency"));
        return answer;
    }

    /**
     * Operations of the days from dateFrom to dateTo (yyyy-MM-dd, Moscow days, both included; a
     * missing bound leaves that side open), newest first, by group. An operation's balance is the
     * card's balance less the done operations that came after it.
     */
    private JsonObject operations(JsonObject card, String dateFrom, String dateTo) {
        long from;
        long to;
        try {
            from = dateFrom.isEmpty() ? Long.MIN_VALUE : moscow("yyyy-MM-dd").parse(dateFrom).getTime();
            to = dateTo.isEmpty() ? Long.MAX_VALUE : moscow("yyyy-MM-dd").parse(dateTo).getTime() + 24 * HOUR;
        } catch (ParseException e) {
            return error(4, "Неверный период");
        }
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement operation : card.getAsJsonArray("operations")) {
            list.add(operation.getAsJsonObject());
        }
        Collections.sort(list, (a, b) -> Double.compare(a.get("hoursAgo").getAsDouble(), b.get("hoursAgo").getAsDouble()));
        JsonObject answer = new JsonObject();
        String[][] groups = {{"done", "doneOperations"}, {"authorized", "authedOperations"}, {"canceled", "canceledOperations"}};
        for (String[] group : groups) {
            JsonObject operations = new JsonObject();
            operations.add("operations", new JsonArray());
            answer.add(group[1], operations);
        }
        double balance = card.get("balance").getAsDouble();
        for (JsonObject o : list) {
            long time = loadTime - (long) (o.get("hoursAgo").getAsDouble() * HOUR);
            if (string(o, "group").equals("done")) {
                if (time >= from && time < to) {
                    answer.getAsJsonObject("doneOperations").getAsJsonArray("operations").add(operation(o, time, balance));
                }
                balance -= o.get("amount").getAsDouble();
            } else if (time >= from && time < to) {
                String name = string(o, "group").equals("authorized") ? "authedOperations" : "canceledOperations";
                answer.getAsJsonObject(name).getAsJsonArray("operations").add(operation(o, time, balance));
            }
        }
        return answer;
    }

    private JsonObject operation(JsonObject o, long time, double balance) {
        JsonObject answer = new JsonObject();
        answer.add("transactionId", o.get("transactionId"));
        answer.addProperty("date", formatTime(time));
        for (String name : new String[]{"description", "amount"}) {
            answer.add(name, o.get(name));
        }
        answer.addProperty("balance", Math.round(balance * 100) / 100.0);
        for (String name : new String[]{"code", "bonus", "details"}) {
            answer.add(name, o.get(name));
        }
        return answer;
    }

    // ---------------------------------------------------------------- the maps Info API

    private JsonObject info(String call, Map<String, List<String>> form) {
        switch (call) {
            case "bank_objects":
                return bankObjects(param(form, "date"));
            case "atm_status/1.1":
                JsonArray atmStates = new JsonArray();
                for (String id : values(form, "id")) {
                    JsonObject atm = findObject("atms", id);
                    if (atm != null) {
                        JsonObject state = atm.getAsJsonObject("state");
                        JsonObject item = new JsonObject();
                        item.add("id", atm.get("id"));
                        item.add("alive", state.get("alive"));
                        item.add("notesInfo", state.get("notesInfo"));
                        atmStates.add(item);
                    }
                }
                return states(atmStates);
            case "office_status/1.0":
                JsonArray officeStates = new JsonArray();
                for (String id : values(form, "id")) {
                    JsonObject office = findObject("offices", id);
                    if (office != null) {
                        JsonObject state = office.getAsJsonObject("state");
                        JsonObject item = new JsonObject();
                        item.add("id", office.get("id"));
                        item.add("status", state.get("status"));
                        item.add("closeInTime", state.get("closeInTime"));
                        item.add("workTime", office.get("workTime"));
                        if ("1".equals(param(form, "show_images"))) {
                            item.add("images", state.get("images"));
                        }
                        if ("1".equals(param(form, "show_rates"))) {
                            item.add("rates", state.get("rates"));
                        }
                        officeStates.add(item);
                    }
                }
                return states(officeStates);
            default:
                return null;
        }
    }

    /**
     * Without a date, every object that is not deleted; with the updateTime of an earlier answer,
     * the objects changed since then, deleted ones flagged. A date that doesn't parse counts as
     * the beginning of time.
     */
    private JsonObject bankObjects(String date) {
        Long since = null;
        if (!date.isEmpty()) {
            try {
                since = moscow("yyyy-MM-dd'T'HH:mm:ssZ").parse(date).getTime();
            } catch (ParseException e) {
                since = Long.MIN_VALUE;
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("errorCode", 0);
        long now = System.currentTimeMillis();
        answer.addProperty("updateTime", formatTime(now));
        String[][] lists = {{"atms", "atmList"}, {"offices", "offices"}, {"services", "services"}, {"serviceLinks", "serviceLinks"}};
        for (String[] list : lists) {
            JsonArray items = new JsonArray();
            for (JsonElement element : data.getAsJsonArray(list[0])) {
                JsonObject item = element.getAsJsonObject().deepCopy();
                boolean deleted = item.has("deleted") && item.get("deleted").getAsBoolean();
                long changed = loadTime - (long) (item.remove("changedDaysAgo").getAsDouble() * 24 * HOUR);
                if (since == null ? !deleted : changed > since) {
                    item.remove("state");
                    item.addProperty("deleted", deleted);
                    items.add(item);
                }
            }
            answer.add(list[1], items);
        }
        return answer;
    }

    private JsonObject findObject(String list, String id) {
        for (JsonElement element : data.getAsJsonArray(list)) {
            JsonObject object = element.getAsJsonObject();
            if (object.get("id").getAsString().equals(id) && !(object.has("deleted") && object.get("deleted").getAsBoolean())) {
                return object;
            }
        }
        return null;
    }

    /** The error code first, as in the bank_objects answer, then the states. */
    private static JsonObject states(JsonArray states) {
        JsonObject answer = new JsonObject();
        answer.addProperty("errorCode", 0);
        answer.add("states", states);
        return answer;
    }

    // ---------------------------------------------------------------- pictures

    /**
     * A card's picture by the photo name of a card in the data, an office's by one of its images.
     */
    private void sendImage(HttpExchange exchange, String path) throws IOException {
        String file = null;
        if (path.startsWith(CARD_IMAGES)) {
            String photo = path.substring(CARD_IMAGES.length());
            for (JsonElement user : data.getAsJsonArray("users")) {
                JsonObject card = user.getAsJsonObject().getAsJsonObject("card");
                if (card != null && string(card, "photo").equals(photo)) {
                    file = photo;
                }
            }
        } else {
            String[] parts = path.substring(OFFICE_IMAGES.length()).split("/");
            JsonObject office = parts.length == 2 ? findObject("offices", parts[0]) : null;
            if (office != null) {
                for (JsonElement image : office.getAsJsonObject("state").getAsJsonArray("images")) {
                    if (image.getAsString().equals(parts[1])) {
                        file = parts[1];
                    }
                }
            }
        }
        File image = file == null ? null : new File(new File(DIR, "images"), file);
        if (image == null || !image.isFile()) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else {
            send(exchange, 200, "image/png", Files.readAllBytes(image.toPath()));
        }
    }

    // ---------------------------------------------------------------- HTTP and JSON

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static Map<String, List<String>> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        Map<String, List<String>> form = new LinkedHashMap<>();
        for (String pair : new String(bytes.toByteArray(), "UTF-8").split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                if (!form.containsKey(name)) {
                    form.put(name, new ArrayList<String>());
                }
                form.get(name).add(value);
            }
        }
        return form;
    }

    private static List<String> values(Map<String, List<String>> form, String name) {
        return form.containsKey(name) ? form.get(name) : Collections.<String>emptyList();
    }

    /** The first value of a field, or "" when it is missing. */
    private static String param(Map<String, List<String>> form, String name) {
        List<String> values = values(form, name);
        return values.isEmpty() ? "" : values.get(0);
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject error(int code, String description) {
        JsonObject answer = new JsonObject();
        answer.addProperty("errorCode", code);
        answer.addProperty("errorDesc", description);
        return answer;
    }

    /**
     * Non-ASCII characters go out as \\u escapes, so that a client that reads the answer in its
     * platform's default charset gets the same text.
     */
    private static String toJson(JsonObject answer) {
        String json = new Gson().toJson(answer);
        StringBuilder out = new StringBuilder(json.length());
        for (char c : json.toCharArray()) {
            if (c < 128) {
                out.append(c);
            } else {
                out.append(String.format("\\u%04x", (int) c));
            }
        }
        return out.toString();
    }

    /** Dates as the app reads them: yyyy-MM-dd'T'HH:mm:ssZ in Moscow time, e.g. 2024-05-01T10:15:00+0300. */
    private static String formatTime(long time) {
        return moscow("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date(time));
    }

    private static SimpleDateFormat moscow(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT+3:00"));
        return format;
    }
}
