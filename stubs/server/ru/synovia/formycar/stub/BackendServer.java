/*
 * Stand-in for the app's backend (BaseApi.SERVER) and for the search-tips host (SearchTipsApi),
 * not the real server. Runs and tests point the system properties formycar.server and
 * formycar.tips at it. It answers the calls of the Api classes from state kept in memory and
 * seeded from seed.json beside it; calls under stub/ are its own, for runs and tests.
 */
package ru.synovia.formycar.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import trikita.log.Log;

public class BackendServer {

    private static final String SALT = "API_SALT_PLACEHOLDER";
    private static final int TOLERANCE = 300;
    private static final Gson G = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final String[] SCOPES = {"area", "city", "region", "country"};
    private static final String[] PAY = {"", "Предоплата", "Частичная предоплата", "Без предоплаты"};

    static class Cur { int id; String code, designation; double rate; }
    static class Country { String alfa2, code, name; int currency; }
    static class City { String code, cityName, regionName, regionType, country; String[] region, postal; double lat, lng; }
    static class Article { String brand, number, description, group, goodsGroup, image; boolean isSetInApi; }
    static class Market {
        int resellerId, status, payType, currency, staffUserId;
        String name, logo, orderConditions, conditions, city, cityCode, regionCode, country, street, building,
                workTime, email, site, workConditions, regDate, subwayStation, subwayLineColor;
        String[] phones, skype, icq, specializations, payMethods, photos;
        double gpsx, gpsy, deliveryPrice, minimalCost;
        boolean is4MCRecommended, hasExWorks, isDocumentsApproved, hasDelivery;
    }
    static class Offer {
        int resellerId, routeId, availability, deadline;
        String brand, number, distributorDescription = "";
        double price;
        boolean isAvailabilityTrust, alreadyUsedItem, isDistributorRetail;
    }
    static class User {
        int id;
        boolean isGuest, isBannedForAddFeedback, canAddArticleFeedback = true;
        String firstName = "", phone = "", email = "", pushId = "", password, passwordHash;
        Set<String> tokens = new HashSet<>();
        Map<String, String> ext = new HashMap<>();
    }
    static class Review { int resellerId, userId, rating, status = 1; String note, updateTime, comment; Map<Integer, Integer> votes = new HashMap<>(); }
    static class Pos { int id, clientId, resellerId, routeId, quantity, currencyId; String brand, number; double priceAtAdd; }
    static class OPos { int id, routeId, quantity, deadline; String brand, number, description, status = "new", humStatus = "Новый"; double price; }
    static class Order { String id, datetime, comment = ""; int clientId, resellerId, currencyId; double deliveryPrice; List<OPos> positions; }
    static class Msg { int userId; String id, message, time; }
    static class Push { String id, title, message, sender, sendTime; int userId; boolean delivered; }
    static class Sms { String phone, text, password, purpose, sentAt; int userId; }
    static class Photo { int id, userId; String brand, number; byte[] data; }
    static class Seed {
        List<Cur> currencies; List<Country> countries; List<City> cities; Map<String, String> brands;
        List<Article> articles; List<Market> markets; List<Offer> offers; List<User> users; List<Review> reviews; List<Order> orders;
    }
    static class R { int code; String body; }

    private final HttpServer http;
    private final String seedText;
    private final Random random = new Random();
    private Seed s;
    private List<Pos> cart;
    private Map<String, List<Msg>> chats;
    private List<Push> pushes;
    private List<Sms> sms;
    private List<JsonObject> feedback;
    private List<Photo> photos;
    private Map<String, int[]> popularity;
    private Map<String, Integer> hits, social;
    private int seq;
    private long offset;
    private String base;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        start(port);
        Log.i("BackendServer", "http://127.0.0.1:" + port + "/");
    }

    /** Starts on 127.0.0.1:port (0 picks a free port, see port()). */
    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer(port);
        server.http.start();
        return server;
    }

    private BackendServer(int port) throws IOException {
        seedText = new String(BackendServer.class.getResourceAsStream("/ru/synovia/formycar/stub/seed.json").readAllBytes(), StandardCharsets.UTF_8);
        reset();
        // Idle connections stay open: the app's HTTP client reuses them and fails on one the server
        // has dropped (by default after 30 s).
        System.setProperty("sun.net.httpserver.idleInterval", "86400");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Drops all state and the clock offset, and loads the seed again. */
    public synchronized void reset() {
        s = G.fromJson(seedText, Seed.class);
        cart = new ArrayList<>();
        chats = new HashMap<>();
        pushes = new ArrayList<>();
        sms = new ArrayList<>();
        feedback = new ArrayList<>();
        photos = new ArrayList<>();
        popularity = new HashMap<>();
        hits = new HashMap<>();
        social = new HashMap<>();
        seq = 1000;
        offset = 0;
        for (User u : s.users) u.passwordHash = md5(u.password);
        List<Order> orders = s.orders;
        s.orders = new ArrayList<>();
        for (Order o : orders) place(o);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String type = "application/json; charset=utf-8";
        byte[] out;
        int code = 200;
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            base = "http://" + (host != null ? host : "127.0.0.1:" + port()) + "/";
            String[] p = ex.getRequestURI().getRawPath().substring(1).split("/", -1);
            for (int i = 0; i < p.length; i++) p[i] = URLDecoder.decode(p[i], "UTF-8");
            Map<String, String> q = new HashMap<>();
            if (ex.getRequestURI().getRawQuery() != null) {
                for (String kv : ex.getRequestURI().getRawQuery().split("&")) {
                    int e = kv.indexOf('=');
                    if (e > 0) q.put(URLDecoder.decode(kv.substring(0, e), "UTF-8"), URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
                }
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            JsonObject b = new JsonObject();
            if (ct.startsWith("multipart/form-data")) {
                for (String part : body.split("--" + Pattern.quote(ct.substring(ct.indexOf("boundary=") + 9).replace("\"", "")))) {
                    int h = part.indexOf("\r\n\r\n");
                    Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
                    if (m.find()) q.put(m.group(1), part.substring(h + 4).replaceFirst("\r\n$", ""));
                }
            } else if (ct.contains("json") && !body.isEmpty()) {
                b = JsonParser.parseString(body).getAsJsonObject();
            }
            if (p[0].equals("img") && p.length == 2) {
                String name = p[1].replaceAll("\\..*", "");
                if (name.startsWith("photo")) {
                    Photo ph = null;
                    for (Photo x : photos) if (("photo" + x.id).equals(name)) ph = x;
                    code = ph == null ? 404 : 200;
                    out = ph == null ? new byte[0] : ph.data;
                    type = "image/jpeg";
                } else {
                    // Names other than photoN get no stored picture. A 16×16 PNG is drawn in one
                    // colour, which comes from the low 24 bits of name.hashCode(). Any such name
                    // answers 200, so an unknown logo or article image never fails here. An
                    // unknown photoN gives 404 with an empty body.
                    BufferedImage im = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
                    int[] px = new int[256];
                    Arrays.fill(px, name.hashCode() & 0xffffff);
                    im.setRGB(0, 0, 16, 16, px, 0, 16);
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    ImageIO.write(im, "png", bo);
                    out = bo.toByteArray();
                    type = "image/png";
                }
            } else {
                R r = route(ex.getRequestMethod(), p, q, b);
                code = r.code;
                out = r.body.getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            Log.e("BackendServer", e);
            code = 500;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        if (out.length > 0) ex.getResponseBody().write(out);
        ex.close();
    }

    private R route(String method, String[] p, Map<String, String> q, JsonObject b) {
        StringBuilder k = new StringBuilder(method);
        for (int i = 0; i < p.length; i++) k.append(i == 0 ? " " : "/").append(p[i].matches("\\d*") ? "#" : p[i]);
        String key = p[0].equals("filter") && p.length == 3 ? method + " filter/" + p[1] : k.toString();
        if (!p[0].equals("stub") && !p[0].equals("ajax") && !key.equals("GET resource/profile/clear")) {
            String ts = q.get("timestampUTCApp");
            if (ts == null || !md5(ts + SALT).equals(q.get("md5App")))
                return r(401, o("meta", meta(401, 101, "bad signature")));
            long delta = Long.parseLong(ts) - now();
            if (Math.abs(delta) > TOLERANCE)
                return r(401, o("meta", o("status", 401, "errorCode", 102, "message", "time", "delta", delta)));
        }
        switch (key) {
            // ---- auth and profile
            case "POST resource/guest/create": {
                User u = newUser();
                u.isGuest = true;
                return ok(o("meta", meta(200), "response", o("userId", "" + u.id)));
            }
            case "GET resource/profile/check": {
                String ph = digits(q.get("phone"));
                if (ph.length() < 10 || ph.length() > 15) return r(400, o("meta", meta(400, 5, "Неверный телефон")));
                return byPhone(ph) != null ? ok(o("meta", meta(200))) : r(404, o("meta", meta(404, 7, "Пользователь не найден")));
            }
            case "POST resource/profile/create": {
                String ph = digits(q.get("phone")), name = g(q, "firstName").trim(), email = g(q, "email").trim();
                User u = byPhone(ph);
                if (u != null) return r(422, o("meta", meta(422, 3, "Телефон уже зарегистрирован"), "response", o("userId", "" + u.id)));
                if (ph.length() < 10 || ph.length() > 15) return r(400, o("meta", meta(400, 5, "Неверный телефон"), "response", o("userId", "")));
                if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                    return r(400, o("meta", meta(400, 4, "Email в неверном формате"), "response", o("userId", "")));
                if (name.isEmpty()) return r(400, o("meta", meta(400, 2, "Введите имя"), "response", o("userId", "")));
                u = user(i(q.get("guestId")));
                if (u == null || !u.isGuest) u = newUser();
                u.isGuest = false;
                u.phone = ph;
                u.firstName = name;
                u.email = email;
                u.passwordHash = md5(sms(u, ph, "create"));
                return ok(o("meta", meta(200), "response", o("userId", "" + u.id)));
            }
            case "POST resource/profile/restore": {
                User u = byPhone(q.get("phone"));
                if (u == null) return r(404, o("meta", meta(404, 7, "Пользователь не найден")));
                u.passwordHash = md5(sms(u, u.phone, "restore"));
                return ok(o("meta", meta(200)));
            }
            case "POST auth/login": {
                String name = g(q, "username");
                User u = byPhone(name);
                if (u == null && !name.startsWith("+")) u = user(i(name));
                if (u == null || u.isGuest || u.passwordHash == null || !u.passwordHash.equals(q.get("password")))
                    return r(401, o("meta", meta(401, 6, "Неверный логин или пароль"),
                            "response", o("error", "invalid_grant", "error_description", "Неверный логин или пароль")));
                String token = token();
                u.tokens.add(token);
                pushId(u, q.get("pushId"), false);
                return ok(o("meta", meta(200), "response", o("userId", "" + u.id, "token", token)));
            }
            case "GET auth/socialdirectapp": {
                String source = g(q, "source"), token = g(q, "access_token");
                if (!source.matches("vk|fb|google"))
                    return r(400, o("meta", meta(400, 0, "Неизвестная соцсеть"), "response", new JsonObject()));
                // The social token is not checked with any social network; any non-empty or empty
                // string is taken as a valid sign-in. A token of the form "name:Ivan" sets the
                // display name to Ivan. Any other token gets a name built from the source and the
                // first 6 hex digits of the token's MD5. The same source and token always map back
                // to the same user through the social map.
                String name = token.startsWith("name:") ? token.substring(5) : source + " user " + md5(token).substring(0, 6);
                User linked = user(social.getOrDefault(source + ":" + token, 0)), u;
                if (q.containsKey("actorUserId")) {
                    u = user(i(q.get("actorUserId")));
                    if (u == null || u.isGuest) return r(404, o("meta", meta(404, 7, "Пользователь не найден"), "response", new JsonObject()));
                    if (linked != null && linked != u)
                        return r(409, o("meta", meta(409, 0, "Аккаунт соцсети уже привязан к другому пользователю"), "response", new JsonObject()));
                } else if (linked != null) {
                    u = linked;
                } else {
                    u = user(i(q.get("guestId")));
                    if (u == null || !u.isGuest) u = newUser();
                    u.isGuest = false;
                    u.firstName = name;
                }
                if (u.passwordHash == null) u.passwordHash = md5(token());
                u.ext.put(source, name);
                social.put(source + ":" + token, u.id);
                return ok(o("meta", meta(200), "response", o("userId", "" + u.id, "password", u.passwordHash)));
            }
            case "GET resource/profile": {
                User u = auth(q);
                if (u == null) return r(401, o("meta", meta(401, 103, "Неверный токен")));
                JsonObject ext = new JsonObject();
                for (Map.Entry<String, String> e : u.ext.entrySet()) ext.add(e.getKey(), o("name", e.getValue()));
                return ok(o("meta", meta(200), "response", o("id", u.id, "firstName", u.firstName,
                        "canAddArticleFeedback", u.canAddArticleFeedback && !u.isBannedForAddFeedback,
                        "isBannedForAddFeedback", u.isBannedForAddFeedback, "email", u.email, "phone", u.phone,
                        "pushId", u.pushId, "externalResources", ext)));
            }
            case "POST resource/profile/edit": {
                User u = auth(q);
                if (u == null) return r(401, o("meta", meta(401, 103, "Неверный токен")));
                if (q.containsKey("firstName")) {
                    if (q.get("firstName").trim().isEmpty()) return r(400, o("meta", meta(400, 2, "Введите имя")));
                    u.firstName = q.get("firstName").trim();
                }
                if (q.containsKey("email")) {
                    if (!q.get("email").trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return r(400, o("meta", meta(400, 4, "Email в неверном формате")));
                    u.email = q.get("email").trim();
                }
                if (q.containsKey("password")) {
                    if (q.get("password").isEmpty()) return r(400, o("meta", meta(400, 6, "Введите пароль")));
                    u.passwordHash = md5(q.get("password"));
                }
                return ok(o("meta", meta(200)));
            }
            case "POST resource/profile/pushId": {
                String token = q.get("pushId");
                if (g(q, "actorUserId").isEmpty()) {
                    for (User x : s.users) if (x.pushId.equals(token)) x.pushId = "";
                    return ok(o("meta", meta(200)));
                }
                User u = user(i(q.get("actorUserId")));
                if (u == null) return r(404, o("meta", meta(404, 7, "Пользователь не найден")));
                pushId(u, token, "1".equals(q.get("force")));
                return ok(o("meta", meta(200)));
            }
            case "POST resource/profile/removeExternal": {
                User u = auth(q);
                if (u == null) return r(401, o("meta", meta(401, 103, "Неверный токен")));
                String source = g(q, "source");
                u.ext.remove(source);
                social.entrySet().removeIf(e -> e.getKey().startsWith(source + ":") && e.getValue() == u.id);
                return ok(o("meta", meta(200)));
            }
            case "GET resource/profile/clear":
            case "POST stub/reset":
                reset();
                return ok("ok");
            case "POST resource/profile/phoneConfirm": {
                // Always HTTP 200: the callers judge by meta.message being empty.
                User u = auth(q);
                String ph = digits(q.get("phone")), code = g(q, "password");
                if (u == null) return ok(o("meta", meta(401, 103, "Требуется авторизация")));
                if (code.isEmpty()) {
                    if (ph.equals(u.phone)) return ok(o("meta", meta(400, 5, "Это ваш текущий номер")));
                    if (byPhone(ph) != null) return ok(o("meta", meta(422, 3, "Номер уже зарегистрирован. Войдите с паролем")));
                    if (ph.length() < 10 || ph.length() > 15) return ok(o("meta", meta(400, 5, "Неверный телефон")));
                    sms(u, ph, "phoneConfirm");
                    return ok(o("meta", meta(200)));
                }
                Sms last = null;
                for (Sms x : sms) if (x.userId == u.id && x.phone.equals(ph) && x.purpose.equals("phoneConfirm")) last = x;
                if (last == null || !last.password.equals(code) || byPhone(ph) != null) return ok(o("meta", meta(400, 6, "Неверный пароль")));
                u.phone = ph;
                u.passwordHash = md5(code);
                return ok(o("meta", meta(200)));
            }
            // ---- location
            case "GET geo/postalCode": {
                double lat = Math.toRadians(Double.parseDouble(q.get("lat"))), lng = Math.toRadians(Double.parseDouble(q.get("lng"))), best = 100;
                City city = null;
                for (City c : s.cities) {
                    double a = Math.pow(Math.sin((Math.toRadians(c.lat) - lat) / 2), 2)
                            + Math.cos(lat) * Math.cos(Math.toRadians(c.lat)) * Math.pow(Math.sin((Math.toRadians(c.lng) - lng) / 2), 2);
                    double km = 6371 * 2 * Math.asin(Math.sqrt(a));
                    if (km < best) {
                        best = km;
                        city = c;
                    }
                }
                if (city == null) return r(404, o("meta", meta(404, 0, "not found")));
                Country c = country(city.country);
                String alfa2 = c.alfa2.toLowerCase();
                return ok(o("meta", meta(200), "result", o("postalCode", city.postal[0], "country", c.name, "shortName", alfa2,
                        "string", city.postal[0] + "_" + c.name + "_" + alfa2)));
            }
            case "GET filter/byCityName": {
                String name = p[2].trim().toLowerCase();
                List<JsonObject> list = new ArrayList<>();
                for (City c : s.cities) if (c.cityName.toLowerCase().startsWith(name)) list.add(city(c));
                for (City c : s.cities) if (!c.cityName.toLowerCase().startsWith(name) && c.cityName.toLowerCase().contains(name)) list.add(city(c));
                return ok(list.subList(0, Math.min(20, list.size())));
            }
            case "GET filter/byPostalCode": {
                for (City c : s.cities) for (String pc : c.postal) if (p[2].startsWith(pc)) return ok(city(c));
                return r(404, o("meta", meta(404, 0, "not found")));
            }
            case "GET countries/alfa2": {
                List<JsonObject> list = new ArrayList<>();
                for (String code : g(q, "codes").split(",")) {
                    for (Country c : s.countries)
                        if (c.alfa2.equalsIgnoreCase(code.trim()))
                            list.add(o("alfa2", c.alfa2, "code", c.code, "name", c.name, "currency", currency(c.currency)));
                }
                return ok(o("result", list));
            }
            // ---- search
            case "GET ajax/modules/search/get.search.tips.php": {
                String term = g(q, "term").trim().toLowerCase(), n = norm(term);
                List<Article> list = new ArrayList<>();
                for (Article a : s.articles) if (tipRank(a, term, n) < 3) list.add(a);
                list.sort(Comparator.comparingInt((Article a) -> tipRank(a, term, n))
                        .thenComparingInt(a -> -(popularity(a)[0] + 3 * popularity(a)[1])).thenComparing(a -> a.number));
                List<JsonObject> tips = new ArrayList<>();
                for (Article a : list.subList(0, Math.min(10, list.size()))) {
                    int[] pop = popularity(a);
                    tips.add(o("brand", a.brand, "number", a.number, "descr", a.description, "url", "/search/" + a.brand + "/" + a.number,
                            "count", pop[0], "add_cart_count", pop[1], "rating", pop[0] + 3 * pop[1]));
                }
                return ok(tips);
            }
            case "GET brands/search": {
                JsonObject f = filter(q.get("region"));
                String n = norm(q.get("number"));
                List<Article> list = new ArrayList<>();
                for (Article a : s.articles) if (!n.isEmpty() && norm(a.number).equals(n)) list.add(a);
                list.sort(Comparator.comparing((Article a) -> minPrice(a, f, 1) == Double.MAX_VALUE).thenComparing(a -> a.brand));
                List<JsonObject> results = new ArrayList<>();
                for (Article a : list.subList(0, Math.min(count(q), list.size())))
                    results.add(o("brand", a.brand, "number", a.number, "brandsInGroup", s.brands.getOrDefault(a.brand, ""),
                            "description", a.description, "image", image(a)));
                return ok(o("results", results));
            }
            case "GET descriptions/search": {
                JsonObject f = filter(q.get("region"));
                int cur = currencyId(q.get("currency"));
                List<JsonObject> results = new ArrayList<>();
                for (Article a : s.articles) {
                    if (results.size() >= count(q)) break;
                    boolean all = true;
                    for (String w : g(q, "text").toLowerCase().trim().split("\\s+"))
                        all &= (a.description + " " + a.brand).toLowerCase().contains(w);
                    if (!all) continue;
                    JsonObject j = o("brand", a.brand, "number", a.number, "description", a.description, "image", image(a));
                    double min = minPrice(a, f, cur);
                    if (min != Double.MAX_VALUE) j.addProperty("humMinPrice", hum(min));
                    results.add(j);
                }
                return ok(o("currency", currency(cur), "results", results));
            }
            case "GET article/search": {
                Article a = article(q.get("brand"), q.get("number"));
                if (a == null) return r(404, o("meta", meta(404, 0, "Артикул не найден")));
                JsonObject f = filter(q.get("region"));
                int cur = currencyId(q.get("currency")), start = i(q.get("reqArticlesStart")), cs = i(q.get("crossesStart"));
                String sort = g(q, "sortMode");
                List<Offer> goods = new ArrayList<>();
                for (Offer x : offers(a)) if (scope(x, f) >= 0) goods.add(x);
                goods.sort(Comparator.comparingInt((Offer x) -> scope(x, f))
                        .thenComparingDouble(x -> sort.equals("rating") ? -rating(x.resellerId)[0] : sort.equals("deadline") ? x.deadline : 0)
                        .thenComparingDouble(x -> price(x, cur)));
                JsonObject results = new JsonObject();
                for (int sc = 0; sc < 4; sc++) {
                    List<JsonObject> page = new ArrayList<>();
                    int n = 0;
                    for (int j = 0; j < goods.size(); j++) {
                        if (scope(goods.get(j), f) != sc) continue;
                        n++;
                        if (j >= start && j < start + i(q.get("reqArticlesCount"))) page.add(good(goods.get(j), cur));
                    }
                    results.add(SCOPES[sc], o("count", n, "goods", page));
                }
                List<Article> crosses = new ArrayList<>();
                for (Article x : s.articles) if (x != a && a.group != null && a.group.equals(x.group)) crosses.add(x);
                crosses.sort(Comparator.comparingDouble(x -> minPrice(x, f, cur)));
                List<JsonObject> cross = new ArrayList<>();
                for (Article x : crosses.subList(Math.min(cs, crosses.size()), Math.min(cs + i(q.get("crossesCount")), crosses.size()))) {
                    double min = minPrice(x, f, cur);
                    cross.add(o("brand", x.brand, "number", x.number, "description", x.description,
                            "humPrice", min == Double.MAX_VALUE ? "0" : hum(min), "image", image(x)));
                }
                if (start == 0 && cs == 0) popularity(a)[0]++;
                return ok(o("currency", currency(cur), "article", o("brand", a.brand, "number", a.number,
                        "info", o("description", a.description, "isSetInApi", a.isSetInApi, "images", images(a)), "results", results),
                        "crosses", cross, "totalCrossesCount", crosses.size()));
            }
            case "GET goods/search": {
                Market m = market(i(q.get("resellerId")));
                if (m == null || m.status != 3) return r(404, o("meta", meta(404, 0, "Магазин не принимает заказы"), "error", "404_01"));
                Offer x = offer(m.resellerId, i(q.get("routeId")), q.get("brand"), q.get("number"));
                if (x == null) return r(404, o("meta", meta(404, 0, "Товар недоступен"), "error", "404_05"));
                Article a = article(x.brand, x.number);
                int n = 0;
                for (Pos ps : cart) if (ps.clientId == i(q.get("clientId")) && offer(ps) == x) n += ps.quantity;
                return ok(o("meta", meta(200), "result", o("routeId", x.routeId, "brand", a.brand, "number", a.number,
                        "description", a.description, "price", x.price, "humPrice", hum(x.price), "availability", x.availability,
                        "humAvailability", humAvailability(x.availability), "deadline", x.deadline, "humDeadline", humDeadline(x.deadline),
                        "hasDelivery", m.hasDelivery, "humDeliveryPrice", hum(m.deliveryPrice), "humMinimalCost", hum(m.minimalCost),
                        "alreadyUsedItem", x.alreadyUsedItem, "goodsGroup", a.goodsGroup, "distributorDescription", x.distributorDescription,
                        "images", images(a), "marketCurrency", currency(m.currency), "inCart", n > 0, "inCartCount", n)));
            }
            case "GET feedback/article": {
                Article a = article(q.get("brand"), q.get("number"));
                if (a == null) return r(404, o("meta", meta(404, 0, "Артикул не найден")));
                List<String> mod = new ArrayList<>();
                for (Photo ph : photos) if (article(ph.brand, ph.number) == a) mod.add(base + "img/photo" + ph.id + ".jpg");
                return ok(o("images", images(a), "imagesMod", mod));
            }
            case "POST feedback/article": {
                User u = user(bi(b, "userId"));
                Article a = article(bs(b, "brand"), bs(b, "number"));
                if (u == null || u.isGuest || !u.canAddArticleFeedback || u.isBannedForAddFeedback)
                    return r(403, o("meta", meta(403, 0, "Добавлять фото могут только зарегистрированные пользователи")));
                if (a == null || !b.has("screenshots")) return r(404, o("meta", meta(404, 0, "Артикул не найден")));
                for (JsonElement e : b.getAsJsonArray("screenshots")) {
                    Photo ph = new Photo();
                    ph.id = ++seq;
                    ph.userId = u.id;
                    ph.brand = a.brand;
                    ph.number = a.number;
                    ph.data = Base64.getMimeDecoder().decode(e.getAsString());
                    photos.add(ph);
                }
                return ok(o("meta", meta(200)));
            }
            // ---- markets
            case "GET market/#": {
                Market m = market(i(p[1]));
                if (m == null) return r(404, o("Error", "Market not found", "error", "404_01"));
                JsonObject j = G.toJsonTree(m).getAsJsonObject();
                double[] rt = rating(m.resellerId);
                List<JsonObject> ph = new ArrayList<>();
                for (String name : m.photos) ph.add(picture(name));
                int buys = 0;
                for (Order o : s.orders) if (o.resellerId == m.resellerId) buys++;
                j.addProperty("logo", base + "img/" + m.logo + ".png");
                j.add("photos", G.toJsonTree(ph));
                j.addProperty("avgRating", rt[0]);
                j.addProperty("totalCount", (int) rt[1]);
                j.addProperty("buysCount", buys);
                return ok(o("result", j));
            }
            case "POST market/#/hit": {
                return ok(o("result", hits.merge(p[1] + "|" + bs(b, "brand") + "|" + norm(bs(b, "number")), 1, Integer::sum)));
            }
            // ---- cart
            case "POST cart": {
                User u = user(bi(b, "clientId"));
                Market m = market(bi(b, "resellerId"));
                Offer x = offer(bi(b, "resellerId"), bi(b, "routeId"), bs(b, "brand"), bs(b, "number"));
                int quantity = bi(b, "quantity");
                if (u == null || x == null) return r(404, o("meta", meta(404, 0, "Товар не найден"), "error", "404_05"));
                if (m.status != 3) return r(404, o("meta", meta(404, 0, "Магазин не принимает заказы"), "error", "404_01"));
                if (quantity < 1) return r(400, o("meta", meta(400, 0, "Неверное количество")));
                Pos ps = null;
                for (Pos c : cart) if (c.clientId == u.id && offer(c) == x) ps = c;
                int have = ps == null ? 0 : ps.quantity;
                if (x.availability >= 0 && have + quantity > x.availability)
                    return r(409, o("meta", meta(409, 0, "Недостаточно товара"), "error", "404_09"));
                if (ps == null) {
                    ps = new Pos();
                    ps.id = ++seq;
                    ps.clientId = u.id;
                    ps.resellerId = x.resellerId;
                    ps.routeId = x.routeId;
                    ps.brand = x.brand;
                    ps.number = x.number;
                    ps.priceAtAdd = x.price;
                    ps.currencyId = b.has("currencyId") ? bi(b, "currencyId") : 1;
                    cart.add(ps);
                }
                ps.quantity = have + quantity;
                popularity(article(x.brand, x.number))[1]++;
                return ok(o("meta", meta(200), "positionId", ps.id));
            }
            case "GET cart/#/count": {
                int n = 0;
                for (Pos ps : cart) if (ps.clientId == i(p[1])) n += ps.quantity;
                return ok(o("quantitySum", n));
            }
            case "GET cart/#": {
                int cur = currencyId(q.get("currency"));
                Map<String, JsonObject> markets = new LinkedHashMap<>();
                for (int j = cart.size() - 1; j >= 0; j--) {
                    Pos ps = cart.get(j);
                    if (ps.clientId != i(p[1]) || markets.containsKey("" + ps.resellerId)) continue;
                    Market m = market(ps.resellerId);
                    List<Pos> list = cart(ps.clientId, m.resellerId);
                    double amount = 0;
                    int n = 0;
                    for (Pos c : list) {
                        amount += price(c, cur) * c.quantity;
                        n += c.quantity;
                    }
                    markets.put("" + m.resellerId, o("resellerId", m.resellerId, "name", m.name, "count", n, "amount", (int) amount,
                            "humAmount", hum(amount), "minimalCost", (int) m.minimalCost, "humMinimalCost", hum(m.minimalCost),
                            "currency", currency(m.currency), "errors", marketErrors(m, list)));
                }
                return ok(o("currency", currency(cur), "markets", markets));
            }
            case "GET cart/#/#": {
                Market m = market(i(p[2]));
                if (m == null) return r(404, o("meta", meta(404, 0, "Магазин не найден")));
                int cur = currencyId(q.get("currency")), n = 0;
                double amount = 0;
                boolean additions = !m.orderConditions.isEmpty();
                List<Pos> list = cart(i(p[1]), m.resellerId);
                List<JsonObject> positions = new ArrayList<>();
                for (Pos ps : list) {
                    Offer x = offer(ps);
                    Article a = article(ps.brand, ps.number);
                    List<String> errors = new ArrayList<>();
                    if (x == null) {
                        errors.add("good_not_found");
                        x = new Offer();
                        x.price = ps.priceAtAdd;
                        x.availability = -1;
                    } else if (x.price != ps.priceAtAdd) {
                        errors.add(x.price > ps.priceAtAdd ? "price_increased" : "price_decreased");
                    }
                    if (x.availability >= 0 && ps.quantity > x.availability) errors.add("not_available");
                    if (currency0(ps.currencyId) == null) errors.add("currency_not_found");
                    else if (ps.currencyId != list.get(0).currencyId) errors.add("other_currency");
                    double price = conv(x.price, m.currency, cur), old = conv(ps.priceAtAdd, m.currency, cur);
                    amount += price * ps.quantity;
                    n += ps.quantity;
                    positions.add(o("id", ps.id, "brand", a.brand, "number", a.number, "distributorRouteId", ps.routeId,
                            "description", a.description, "quantity", ps.quantity, "price", price, "humPrice", hum(price),
                            "oldPrice", old, "humOldPrice", hum(old), "oldAmount", old * ps.quantity, "humOldAmount", hum(old * ps.quantity),
                            "amount", (int) (price * ps.quantity), "humAmount", hum(price * ps.quantity), "orderConditions", "",
                            "images", images(a), "currency", currency(cur), "errors", errors.isEmpty() ? null : errors,
                            "good", o("deadline", x.deadline, "humDeadline", humDeadline(x.deadline), "availability", x.availability,
                                    "humAvailability", humAvailability(x.availability), "payType", m.payType,
                                    "isDistributorRetail", x.isDistributorRetail, "isAvailabilityTrust", x.isAvailabilityTrust)));
                }
                return ok(o("market", o("resellerId", m.resellerId, "name", m.name, "city", m.city, "deliveryPrice", m.deliveryPrice,
                        "humDeliveryPrice", hum(m.deliveryPrice), "hasDelivery", m.hasDelivery, "hasExWorks", m.hasExWorks,
                        "minimalCost", m.minimalCost, "humMinimalCost", hum(m.minimalCost), "orderConditions", m.orderConditions,
                        "currency", currency(m.currency), "errors", marketErrors(m, list)),
                        "count", n, "amount", (int) amount, "humAmount", hum(amount), "currency", currency(cur),
                        "isAdditions", additions, "positions", positions));
            }
            case "PUT cart/#/pos/#":
            case "DELETE cart/#/pos/#": {
                Pos ps = null;
                for (Pos c : cart) if (c.clientId == i(p[1]) && c.id == i(p[3])) ps = c;
                if (ps == null) return r(404, o("meta", meta(404, 0, "Позиция не найдена")));
                if (method.equals("DELETE")) cart.remove(ps);
                else if (bi(b, "quantity") < 1) return r(400, o("meta", meta(400, 0, "Неверное количество")));
                else ps.quantity = bi(b, "quantity");
                return ok(o("meta", meta(200)));
            }
            case "DELETE cart/#/#": {
                cart.removeAll(cart(i(p[1]), i(p[2])));
                return ok(o("meta", meta(200)));
            }
            case "PUT cart/#/move/#": {
                int from = i(p[1]), to = i(p[3]);
                if (from == to) return ok(o("meta", meta(200)));
                if (user(to) == null) return r(404, o("meta", meta(404, 7, "Пользователь не найден")));
                for (Pos ps : new ArrayList<>(cart)) {
                    if (ps.clientId != from) continue;
                    Pos same = null;
                    for (Pos c : cart) if (c.clientId == to && offer(c) != null && offer(c) == offer(ps)) same = c;
                    if (same == null) {
                        ps.clientId = to;
                    } else {
                        same.quantity += ps.quantity;
                        cart.remove(ps);
                    }
                }
                return ok(o("meta", meta(200)));
            }
            // ---- orders and chat
            case "POST order": {
                User u = user(bi(b, "clientId"));
                Market m = market(bi(b, "resellerId"));
                if (u == null || u.isGuest || u.phone.isEmpty()) return r(403, "Требуется авторизация");
                if (m == null || m.status != 3) return r(400, "Магазин не принимает заказы");
                List<Pos> list = cart(u.id, m.resellerId);
                if (list.isEmpty()) return r(400, "Корзина пуста");
                List<String> errors = marketErrors(m, list);
                if (errors != null)
                    return r(400, errors.contains("min_cost") ? "Минимальная стоимость заказа " + hum(m.minimalCost) + " " + currency0(m.currency).designation
                            : "Товары в корзине добавлены в разных валютах");
                Order o = new Order();
                o.clientId = u.id;
                o.resellerId = m.resellerId;
                o.currencyId = currencyId(bs(b, "currencyId"));
                o.comment = bs(b, "comment");
                o.deliveryPrice = b.has("isNeedDelivery") && b.get("isNeedDelivery").getAsBoolean() && m.hasDelivery ? m.deliveryPrice : 0;
                o.positions = new ArrayList<>();
                for (Pos ps : list) {
                    Offer x = offer(ps);
                    if (x == null || (x.availability >= 0 && ps.quantity > x.availability))
                        return r(400, "Товар " + ps.brand + " " + ps.number + " недоступен в нужном количестве");
                    OPos op = new OPos();
                    op.routeId = ps.routeId;
                    op.brand = ps.brand;
                    op.number = ps.number;
                    op.quantity = ps.quantity;
                    o.positions.add(op);
                }
                place(o);
                cart.removeAll(list);
                return ok(o("orderId", o.id));
            }
            case "GET order/list/#": {
                List<JsonObject> list = new ArrayList<>();
                for (int j = s.orders.size() - 1; j >= 0; j--) if (s.orders.get(j).clientId == i(p[2])) list.add(order(s.orders.get(j)));
                int skip = Math.min(i(q.get("skip")), list.size());
                return ok(o("orders", list.subList(skip, Math.min(skip + count(q), list.size()))));
            }
            case "GET order/#": {
                Order o = order(p[1]);
                return o == null ? r(404, o("meta", meta(404, 0, "Заказ не найден"))) : ok(order(o));
            }
            case "GET chat/#/#":
            case "POST chat/#/#": {
                Order o = order(p[2]);
                if (o == null || o.clientId != i(p[1])) return r(403, o("meta", meta(403, 0, "Нет доступа к заказу")));
                List<Msg> chat = chats.computeIfAbsent(o.id, id -> new ArrayList<>());
                if (method.equals("GET")) {
                    List<Msg> list = new ArrayList<>(chat);
                    Collections.reverse(list);
                    return ok(list);
                }
                if (bi(b, "resellerId") != o.resellerId || bs(b, "message").trim().isEmpty())
                    return r(400, o("meta", meta(400, 0, "Неверное сообщение")));
                Market m = market(o.resellerId);
                Msg msg = message(chat, o.clientId, bs(b, "message"));
                // No person answers the chat. Each accepted client message at once gets a canned
                // reply, stored as written by the market's staffUserId. The reply is also sent as
                // a push to the client. So every POST adds two messages and one push.
                String reply = "Здравствуйте! Получили ваше сообщение «" + msg.message + "» по заказу № " + o.id + ". Менеджер ответит в ближайшее время.";
                message(chat, m.staffUserId, reply);
                push(o.clientId, "Заказ № " + o.id, reply, m.name, time());
                return ok(o("meta", meta(200), "id", msg.id));
            }
            // ---- reviews
            case "GET market/#/review": {
                Review v = review(i(p[1]), i(q.get("userId")));
                return ok(v == null ? o("Error", "Review not found") : o("result", review(v, v.userId)));
            }
            case "POST market/#/review":
            case "PUT market/#/review": {
                User u = user(bi(b, "userId"));
                Review v = review(i(p[1]), bi(b, "userId"));
                if (u == null || u.isGuest) return r(400, "Доступно только зарегистрированным пользователям");
                if (method.equals("POST") && !hasOrders(u.id, i(p[1]))) return r(403, "Отзывы могут отправлять только покупатели магазина");
                if (method.equals("POST") && v != null) return r(409, "Отзыв уже существует");
                if (method.equals("PUT") && v == null) return r(404, "Отзыв не найден");
                if (method.equals("PUT") && v.comment != null) return r(409, "Нельзя изменить отзыв с ответом магазина");
                if (bi(b, "rating") < 1 || bi(b, "rating") > 5) return r(400, "Поставьте оценку от 1 до 5");
                if (bs(b, "note").trim().isEmpty()) return r(400, "Напишите отзыв");
                if (v == null) {
                    v = new Review();
                    v.resellerId = i(p[1]);
                    v.userId = u.id;
                    s.reviews.add(v);
                }
                v.rating = bi(b, "rating");
                v.note = bs(b, "note").trim();
                v.updateTime = time();
                return ok("");
            }
            case "GET market/#/reviews": {
                int forUser = i(q.get("forUserId")), skip = i(q.get("skip"));
                int[] counts = new int[5];
                List<Review> list = new ArrayList<>();
                for (Review v : s.reviews) {
                    if (v.resellerId != i(p[1]) || v.status != 1) continue;
                    counts[v.rating - 1]++;
                    if (v.userId != forUser) list.add(v);
                }
                list.sort(Comparator.comparing((Review v) -> v.updateTime).reversed());
                List<JsonObject> ratings = new ArrayList<>();
                for (Review v : list.subList(Math.min(skip, list.size()), Math.min(skip + count(q), list.size()))) {
                    User a = user(v.userId);
                    JsonObject j = review(v, forUser);
                    j.add("userInfo", o("id", v.userId, "mobile", a.phone.length() > 2
                            ? "+" + a.phone.charAt(0) + " *** ***-**-" + a.phone.substring(a.phone.length() - 2) : a.firstName));
                    ratings.add(j);
                }
                return ok(o("result", o("avgRating", rating(i(p[1]))[0], "ratingsCount", list.size(),
                        "separateRatingCounts", counts, "ratings", ratings)));
            }
            case "POST market/#/usefulness": {
                Review v = review(i(p[1]), bi(b, "toUserId"));
                User u = user(bi(b, "fromUserId"));
                if (v == null || v.status != 1) return r(404, "Отзыв не найден");
                if (u == null || u.isGuest) return r(400, "Доступно только зарегистрированным пользователям");
                if (u.id == v.userId) return r(400, "Нельзя оценить свой отзыв");
                if (v.votes.containsKey(u.id)) return r(409, "Вы уже оценили этот отзыв");
                v.votes.put(u.id, bi(b, "usefulness") > 0 ? 1 : -1);
                return ok("");
            }
            case "GET market/#/hasOrders":
                return ok(o("meta", meta(200), "result", hasOrders(i(q.get("userId")), i(p[1]))));
            case "PUT feedback": {
                if (bs(b, "text").trim().isEmpty()) return r(400, "Напишите текст сообщения");
                b.addProperty("createdAt", time());
                feedback.add(b);
                return ok("");
            }
            // ---- pushes
            case "POST push/#": {
                for (Push x : pushes) {
                    if (x.id.equals(p[1])) {
                        x.delivered = true;
                        return ok(o("meta", meta(200)));
                    }
                }
                return r(404, o("meta", meta(404, 0, "Уведомление не найдено")));
            }
            case "GET push/list/#": {
                List<Push> list = new ArrayList<>();
                for (int j = pushes.size() - 1; j >= 0; j--) if (pushes.get(j).userId == i(p[2])) list.add(pushes.get(j));
                int skip = Math.min(i(q.get("skip")), list.size());
                return ok(o("meta", meta(200), "pushes", list.subList(skip, Math.min(skip + count(q), list.size()))));
            }
            // ---- stand-in only: for runs and tests, not called by the app
            case "GET stub/sms": {
                List<Sms> list = new ArrayList<>();
                for (Sms x : sms) if (!q.containsKey("phone") || x.phone.equals(digits(q.get("phone")))) list.add(x);
                return ok(o("sms", list));
            }
            case "POST stub/push":
                return ok(o("internalMessageId", push(bi(b, "userId"), bs(b, "title"), bs(b, "message"), bs(b, "sender"), time()).id));
            case "POST stub/review": {
                // A review of the shop by a new user, for lists longer than a page.
                User u = newUser();
                u.phone = digits(bs(b, "phone"));
                Review v = new Review();
                v.resellerId = bi(b, "resellerId");
                v.userId = u.id;
                v.rating = bi(b, "rating");
                v.note = bs(b, "note");
                v.updateTime = time();
                s.reviews.add(v);
                return ok(o("userId", u.id));
            }
            case "GET stub/pushes":
                return ok(o("pushes", pushes));
            case "GET stub/feedback":
                return ok(o("feedback", feedback));
            case "POST stub/clock":
                offset = Long.parseLong(g(q, "offset"));
                return ok(o("offset", offset));
            case "POST stub/offer":
            case "POST stub/market": {
                // Finds the offer or market by the query, and overwrites its fields with those of the body.
                Object x = p[1].equals("offer") ? offer(i(q.get("resellerId")), i(q.get("routeId")), q.get("brand"), q.get("number")) : market(i(q.get("resellerId")));
                if (x == null) return r(404, o("meta", meta(404, 0, "not found")));
                JsonObject j = G.toJsonTree(x).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : b.entrySet()) j.add(e.getKey(), e.getValue());
                if (x instanceof Offer) s.offers.set(s.offers.indexOf(x), G.fromJson(j, Offer.class));
                else s.markets.set(s.markets.indexOf(x), G.fromJson(j, Market.class));
                return ok(j);
            }
            default:
                return r(404, o("meta", meta(404, 0, "Не найдено")));
        }
    }

    // ---- state helpers

    private User newUser() {
        User u = new User();
        u.id = ++seq;
        s.users.add(u);
        return u;
    }

    private User user(int id) {
        for (User u : s.users) if (u.id == id) return u;
        return null;
    }

    private User byPhone(String phone) {
        String d = digits(phone);
        for (User u : s.users) if (!u.isGuest && !d.isEmpty() && d.equals(u.phone)) return u;
        return null;
    }

    private User auth(Map<String, String> q) {
        User u = user(i(q.get("actorUserId")));
        return u != null && !u.isGuest && u.tokens.contains(q.get("token")) ? u : null;
    }

    private void pushId(User u, String token, boolean force) {
        if (token == null || token.isEmpty() || token.equals("null")) return;
        if (force) {
            for (User x : s.users) if (x.pushId.equals(token)) x.pushId = "";
            u.pushId = token;
        } else if (u.pushId.isEmpty()) {
            u.pushId = token;
        }
    }

    /** Records the SMS the server would send and returns the new 6-digit password. */
    private String sms(User u, String phone, String purpose) {
        // No text message leaves the process. The SMS goes only into the in-memory sms list, where
        // tests read it through GET stub/sms, optionally filtered by phone digits. It is also
        // written to the log. The list is emptied by reset().
        Sms x = new Sms();
        x.userId = u.id;
        x.phone = phone;
        // Each call draws a fresh random code from 000000 to 999999, zero-padded to 6 digits. The
        // callers store its MD5 as the new password hash, so only the latest SMS of a user works
        // for login.
        x.password = String.format("%06d", random.nextInt(1000000));
        x.text = "Ваш пароль: " + x.password;
        x.purpose = purpose;
        x.sentAt = time();
        sms.add(x);
        Log.d("sms", phone, x.text);
        return x.password;
    }

    private Push push(int userId, String title, String message, String sender, String time) {
        // No push service is contacted. The push is kept in the pushes list and logged together
        // with the user's current pushId, which is empty for an unknown user or one without a
        // pushId. delivered stays false until the app calls POST push/# with this id, and GET
        // stub/pushes returns the whole list.
        Push x = new Push();
        x.id = "" + ++seq;
        x.userId = userId;
        x.title = title;
        x.message = message;
        x.sender = sender;
        x.sendTime = time;
        pushes.add(x);
        User u = user(userId);
        Log.d("push", u == null ? "" : u.pushId, o("title", title, "body", message, "internalMessageId", x.id));
        return x;
    }

    private Msg message(List<Msg> chat, int userId, String text) {
        Msg m = new Msg();
        m.id = "" + ++seq;
        m.userId = userId;
        m.message = text;
        m.time = time();
        chat.add(m);
        return m;
    }

    private Market market(int id) {
        for (Market m : s.markets) if (m.resellerId == id) return m;
        return null;
    }

    private Country country(String code) {
        for (Country c : s.countries) if (c.code.equals(code)) return c;
        return null;
    }

    private Article article(String brand, String number) {
        for (Article a : s.articles) if (a.brand.equalsIgnoreCase(brand) && norm(a.number).equals(norm(number))) return a;
        return null;
    }

    private List<Offer> offers(Article a) {
        List<Offer> list = new ArrayList<>();
        for (Offer x : s.offers) if (article(x.brand, x.number) == a) list.add(x);
        return list;
    }

    private Offer offer(int resellerId, int routeId, String brand, String number) {
        for (Offer x : s.offers)
            if (x.resellerId == resellerId && x.routeId == routeId && x.brand.equalsIgnoreCase(brand) && norm(x.number).equals(norm(number))) return x;
        return null;
    }

    private Offer offer(Pos ps) {
        return offer(ps.resellerId, ps.routeId, ps.brand, ps.number);
    }

    private List<Pos> cart(int clientId, int resellerId) {
        List<Pos> list = new ArrayList<>();
        for (Pos ps : cart) if (ps.clientId == clientId && ps.resellerId == resellerId) list.add(ps);
        return list;
    }

    private List<String> marketErrors(Market m, List<Pos> list) {
        List<String> errors = new ArrayList<>();
        double amount = 0;
        for (Pos ps : list) {
            amount += price(ps, m.currency) * ps.quantity;
            if (ps.currencyId != list.get(0).currencyId && !errors.contains("other_currency")) errors.add("other_currency");
        }
        if (m.status != 3) errors.add("market_inactive");
        if (amount < m.minimalCost) errors.add("min_cost");
        return errors.isEmpty() ? null : errors;
    }

    private boolean hasOrders(int userId, int resellerId) {
        for (Order o : s.orders) if (o.clientId == userId && o.resellerId == resellerId) return true;
        return false;
    }

    private Order order(String id) {
        for (Order o : s.orders) if (o.id.equals(id)) return o;
        return null;
    }

    /** Completes a new order from its offers, keeps it and notifies the buyer. */
    private void place(Order o) {
        Market m = market(o.resellerId);
        o.id = "" + ++seq;
        if (o.datetime == null) o.datetime = time();
        if (currency0(o.currencyId) == null) o.currencyId = 1;
        for (OPos op : o.positions) {
            Offer x = offer(o.resellerId, op.routeId, op.brand, op.number);
            Article a = article(op.brand, op.number);
            op.id = ++seq;
            op.brand = a.brand;
            op.number = a.number;
            op.description = a.description;
            op.price = x.price;
            op.deadline = x.deadline;
        }
        s.orders.add(o);
        push(o.clientId, "Заказ № " + o.id, "Заказ № " + o.id + " оформлен", m.name, o.datetime);
    }

    private JsonObject order(Order o) {
        Market m = market(o.resellerId);
        double amount = 0, delivery = conv(o.deliveryPrice, m.currency, o.currencyId);
        int n = 0;
        double[] rt = rating(m.resellerId);
        List<JsonObject> positions = new ArrayList<>();
        for (OPos op : o.positions) {
            double price = conv(op.price, m.currency, o.currencyId);
            amount += price * op.quantity;
            n += op.quantity;
            positions.add(o("id", op.id, "brand", op.brand, "number", op.number, "description", op.description, "quantity", op.quantity,
                    "humPrice", hum(price), "humAmount", hum(price * op.quantity), "humDeadline", humDeadline(op.deadline),
                    "humDeliveryPrice", "0", "currency", currency(o.currencyId), "payType", PAY[m.payType],
                    "images", images(article(op.brand, op.number)), "status", op.status, "humStatus", op.humStatus));
        }
        return o("id", o.id, "datetime", o.datetime, "resellerId", m.resellerId, "marketName", m.name, "city", m.city,
                "orderConditions", m.orderConditions, "ratingInfo", o("totalCount", (int) rt[1], "avgRating", rt[0]),
                "quantity", n, "humAmount", hum(amount + delivery), "humDeliveryPrice", hum(delivery), "deliveryPrice", (int) delivery,
                "marketLogo", base + "img/" + m.logo + ".png", "currency", currency(o.currencyId), "positions", positions);
    }

    private Review review(int resellerId, int userId) {
        for (Review v : s.reviews) if (v.resellerId == resellerId && v.userId == userId) return v;
        return null;
    }

    private JsonObject review(Review v, int forUser) {
        int useful = 0, useless = 0;
        for (int x : v.votes.values()) if (x > 0) useful++; else useless--;
        return o("rating", v.rating, "note", v.note, "status", v.status, "useful", useful, "useless", useless,
                "establishedUsefulness", v.votes.getOrDefault(forUser, 0), "updateTime", v.updateTime,
                "comments", v.comment == null ? null : List.of(o("status", 1, "comment", v.comment)));
    }

    /** Average of the published reviews (one decimal) and their number. */
    private double[] rating(int resellerId) {
        double sum = 0, n = 0;
        for (Review v : s.reviews) {
            if (v.resellerId == resellerId && v.status == 1) {
                sum += v.rating;
                n++;
            }
        }
        return new double[]{n == 0 ? 0 : Math.round(sum * 10 / n) / 10.0, n};
    }

    private int[] popularity(Article a) {
        return popularity.computeIfAbsent(a.brand + "|" + a.number, key -> new int[2]);
    }

    private int tipRank(Article a, String term, String n) {
        if (!n.isEmpty() && norm(a.number).startsWith(n)) return 0;
        if (!n.isEmpty() && norm(a.number).contains(n)) return 1;
        return !term.isEmpty() && (a.brand + " " + a.description).toLowerCase().contains(term) ? 2 : 3;
    }

    private JsonObject filter(String region) {
        try {
            return JsonParser.parseString(region).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }

    /** 0 area, 1 city, 2 region, 3 country by the region filter; -1 when the offer is out of it. */
    private int scope(Offer x, JsonObject f) {
        Market m = market(x.resellerId);
        if (m == null || m.status != 3) return -1;
        if (f == null) return 3;
        String country = f.has("country") ? f.get("country").getAsString() : "";
        if (!country.isEmpty() && !country.equals(m.country)) return -1;
        if (f.has("city") && f.get("city").getAsString().equals(m.cityCode)) return 1;
        if (f.has("region") && f.get("region").isJsonArray())
            for (JsonElement e : f.getAsJsonArray("region")) if (e.getAsString().equals(m.regionCode)) return 2;
        return 3;
    }

    private double minPrice(Article a, JsonObject f, int cur) {
        double min = Double.MAX_VALUE;
        for (Offer x : offers(a)) if (scope(x, f) >= 0) min = Math.min(min, price(x, cur));
        return min;
    }

    private double price(Offer x, int cur) {
        return conv(x.price, market(x.resellerId).currency, cur);
    }

    private double price(Pos ps, int cur) {
        Offer x = offer(ps);
        return conv(x == null ? ps.priceAtAdd : x.price, market(ps.resellerId).currency, cur);
    }

    private JsonObject good(Offer x, int cur) {
        Market m = market(x.resellerId);
        double[] rt = rating(m.resellerId);
        return o("resellerId", m.resellerId, "distributorRouteId", x.routeId, "ratingInfo", o("avgRating", rt[0], "totalCount", (int) rt[1]),
                "marketName", m.name, "marketCity", m.city, "humPriceOutCurOut", hum(price(x, cur)), "subwayStation", m.subwayStation,
                "subwayLineColor", m.subwayLineColor, "humMinimalOrderCost", hum(m.minimalCost), "paymentType", m.payType,
                "hasDelivery", m.hasDelivery, "humDeliveryPrice", hum(m.deliveryPrice), "humDeadline", humDeadline(x.deadline),
                "deadline", x.deadline, "isAvailabilityTrust", x.isAvailabilityTrust, "humAvailability", humAvailability(x.availability),
                "alreadyUsedItem", x.alreadyUsedItem, "marketCurrency", currency(m.currency));
    }

    private JsonObject city(City c) {
        return o("city", o("code", c.code, "cityName", c.cityName, "regionName", c.regionName, "regionType", c.regionType),
                "filter", o("city", c.code, "region", c.region, "country", c.country, "area", o("x1", 0, "y1", 0, "x2", 0, "y2", 0)));
    }

    private Cur currency0(int id) {
        for (Cur c : s.currencies) if (c.id == id) return c;
        return null;
    }

    private int currencyId(String id) {
        return currency0(i(id)) == null ? 1 : i(id);
    }

    private JsonObject currency(int id) {
        Cur c = currency0(id);
        return o("id", c.id, "designation", c.designation);
    }

    private double conv(double value, int from, int to) {
        return value * currency0(from).rate / currency0(to).rate;
    }

    private JsonObject picture(String name) {
        return o("preview", base + "img/" + name + ".png", "full", base + "img/" + name + ".png");
    }

    private JsonObject image(Article a) {
        return a.image == null ? null : picture(a.image);
    }

    private List<JsonObject> images(Article a) {
        return a.image == null ? null : List.of(picture(a.image));
    }

    /**
     * The clock is the system time shifted by offset seconds, which only POST stub/clock sets and
     * reset() clears. A test can move it to push the app's timestamp out of the TOLERANCE window.
     * For example, with offset 400 any fresh timestamp differs by about −400 s and gets the 401
     * with errorCode 102. The shifted clock also sets every time() stamp.
     */
    private long now() {
        return System.currentTimeMillis() / 1000 + offset;
    }

    private String time() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now() * 1000));
    }

    // ---- plain helpers

    private static R r(int code, Object body) {
        R r = new R();
        r.code = code;
        r.body = body instanceof String ? (String) body : G.toJson(body);
        return r;
    }

    private static R ok(Object body) {
        return r(200, body);
    }

    private static JsonObject meta(int status) {
        return o("status", status);
    }

    private static JsonObject meta(int status, int errorCode, String message) {
        return o("status", status, "errorCode", errorCode, "message", message);
    }

    static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int n = 0; n < kv.length; n += 2)
            j.add((String) kv[n], kv[n + 1] instanceof JsonElement ? (JsonElement) kv[n + 1] : G.toJsonTree(kv[n + 1]));
        return j;
    }

    private static String g(Map<String, String> q, String key) {
        return q.getOrDefault(key, "");
    }

    private static int count(Map<String, String> q) {
        return q.containsKey("limit") ? i(q.get("limit")) : q.containsKey("count") ? i(q.get("count")) : 30;
    }

    private static int bi(JsonObject b, String key) {
        return b.has(key) && !b.get(key).isJsonNull() ? i(b.get(key).getAsString()) : 0;
    }

    private static String bs(JsonObject b, String key) {
        return b.has(key) && !b.get(key).isJsonNull() ? b.get(key).getAsString() : "";
    }

    private static int i(String v) {
        return v != null && v.matches("\\d{1,9}") ? Integer.parseInt(v) : 0;
    }

    private static String digits(String v) {
        return v == null ? "" : v.replaceAll("\\D", "");
    }

    private static String norm(String number) {
        return number == null ? "" : number.replaceAll("[^0-9A-Za-z]", "").toUpperCase();
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String md5(String text) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Amount for display without the currency: "1 250", "412.5", "0". */
    private static String hum(double v) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ROOT);
        symbols.setGroupingSeparator(' ');
        return new DecimalFormat("#,##0.##", symbols).format(v);
    }

    private static String humDeadline(int days) {
        if (days == 0) return "сегодня";
        if (days % 10 == 1 && days % 100 != 11) return days + " день";
        if (days % 10 >= 2 && days % 10 <= 4 && (days % 100 < 10 || days % 100 >= 20)) return days + " дня";
        return days + " дней";
    }

    private static String humAvailability(int n) {
        return n < 0 ? "под заказ" : n <= 10 ? n + " шт." : "> 10 шт.";
    }
}
