/*
 * A stand-in for the app's PHP server and the Places web service, for tests and local runs.
 *
 * Serves on 127.0.0.1 only and keeps its state in memory:
 * - POST /panic-app/api/<name>.php: form field "token" (url-encoded, or multipart/form-data with
 *   an optional "file" part) is AESBase64Wrapper text of a JSON object. A success reply is the
 *   same envelope around {"data":{...}}; an error is HTTP 4xx with plain {"Message":"..."}.
 * - GET /maps/api/place/nearbysearch/json and details/json: police stations from
 *   police_stations.json.
 * - GET /track/<user id> (latest logged position "lat,lng"), /files/photo/<user id>.png (the
 *   uploaded photo), /files/<name>.png (company images from the data directory).
 * A logged point without a parsable position still opens a panic or track but adds no point;
 * "new" and "is_first_alert" are ignored (the app always sends "1"): points join the open
 * session. deactivate.php with nothing open answers success "1" and changes nothing.
 */
package net.talrolor.panic.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.talrolor.panic.button.utility.AESBase64Wrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    public static final String API_PATH = "/panic-app/api/";
    public static final String PLACES_PATH = "/maps/api/place/";
    /** Responders count within RESPONDER_KM of the user; get_crimes lists alerts within CRIME_KM. */
    public static final double RESPONDER_KM = 10, CRIME_KM = 50;

    private static final String JSON = "application/json; charset=UTF-8", TEXT = "text/plain; charset=UTF-8";
    private static final String[] USER_INFO = {"user_id", "radius", "security_company_name",
            "country_name", "user_fname", "user_lname", "user_email", "user_mobile_no",
            "first_contact", "second_contact", "third_contact", "fourth_contact", "fifth_contact",
            "home_latitude", "home_longitude", "emergency_no", "share_my_location",
            "receive_ppp_notification", "notify_responder"};

    private static StubServer running;

    private final String base;
    private final AESBase64Wrapper aes = new AESBase64Wrapper();
    private final List<JSONObject> companies = list("companies.json");
    private final List<JSONObject> stations = list("police_stations.json");

    private final Map<String, JSONObject> users = new HashMap<>();
    private final Map<String, byte[]> photos = new HashMap<>();
    private final List<String> imeis = new ArrayList<>();
    private final Map<String, String> positions = new HashMap<>();
    private final Map<String, List<JSONObject>> panics = new HashMap<>();
    private final Map<String, List<JSONObject>> tracks = new HashMap<>();
    private final Map<String, JSONObject> responders = new LinkedHashMap<>();
    private final List<JSONObject> responderAlerts = new ArrayList<>();
    private final List<JSONObject> crimes = new ArrayList<>();
    private final Map<String, Long> delays = new ConcurrentHashMap<>();

    private StubServer(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Starts the server once per JVM (later calls return it) and points the app's URLs at it. */
    public static synchronized StubServer start() {
        return start(0);
    }

    private static synchronized StubServer start(int port) {
        if (running == null) {
            try {
                running = new StubServer(port);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("panic.api.url", running.base + API_PATH);
            System.setProperty("panic.places.url", running.base + PLACES_PATH);
        }
        return running;
    }

    public static void main(String[] args) throws InterruptedException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).baseUrl());
        Thread.currentThread().join();
    }

    /** http://127.0.0.1:PORT (no trailing slash). */
    public String baseUrl() {
        return base;
    }

    // ---- stored state, as copies, for assertions ----

    /** The fields last registered for this imei (+ user_id), or null. */
    public synchronized JSONObject user(String imei) {
        return copy(users.get(imei));
    }

    /** The photo uploaded with the registration, or null. */
    public synchronized byte[] photo(String imei) {
        return photos.get(imei);
    }

    /** Panic sessions: {security_company_name, is_medical_emergency, closed, points[{lat, lng, time}]}. */
    public synchronized List<JSONObject> panics(String imei) {
        return copies(panics.get(imei));
    }

    /** Follow-me tracks, shaped as panics(). */
    public synchronized List<JSONObject> tracks(String imei) {
        return copies(tracks.get(imei));
    }

    /** The registration's fields + loggedIn, or null. */
    public synchronized JSONObject responder(String idNumber) {
        return copy(responders.get(idNumber));
    }

    /** Each {id_number (responder), imei (user), lat, lang, time}. */
    public synchronized List<JSONObject> responderAlerts() {
        return copies(responderAlerts);
    }

    /** Each {imei, latitude, longitude, description, security_company_name, date}. */
    public synchronized List<JSONObject> crimes() {
        return copies(crimes);
    }

    /** Holds each reply to this API call (e.g. "get_user_details.php") back for ms, until reset(). */
    public void delay(String api, long ms) {
        delays.put(API_PATH + api, ms);
    }

    /** Forgets users, photos, panics, tracks, responders, alerts, crimes and delays (not the data files). */
    public synchronized void reset() {
        delays.clear();
        for (Map<?, ?> map : Arrays.asList(users, photos, positions, panics, tracks, responders)) {
            map.clear();
        }
        for (List<?> list : Arrays.asList(imeis, responderAlerts, crimes)) {
            list.clear();
        }
    }

    // ---- HTTP ----

    /** An error reply: HTTP status + {"Message": ...}. */
    private static class Fail extends Exception {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] out;
        try {
            Thread.sleep(delays.getOrDefault(ex.getRequestURI().getPath(), 0L));
            Map<String, byte[]> form = parseBody(ex.getRequestHeaders().getFirst("Content-Type"),
                    ex.getRequestBody().readAllBytes());
            out = route(ex, form);
        } catch (Exception e) {
            status = e instanceof Fail ? ((Fail) e).status : 500;
            ex.getResponseHeaders().set("Content-Type", JSON);
            out = utf8(obj("Message", e instanceof Fail ? e.getMessage() : String.valueOf(e)));
        }
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    /** The reply body of a 200 (its Content-Type set on ex); errors are thrown as Fail. */
    private synchronized byte[] route(HttpExchange ex, Map<String, byte[]> form) throws Exception {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        Map<String, byte[]> query = form(ex.getRequestURI().getRawQuery());
        if (method.equals("POST") && path.startsWith(API_PATH)) {
            JSONObject in;
            try {
                in = new JSONObject(aes.decodeAndDecrypt(new String(form.get("token"), StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new Fail(400, form.containsKey("token") ? "Invalid token" : "token is required");
            }
            JSONObject data = api(path.substring(API_PATH.length()), in, form.get("file"));
            return type(ex, TEXT, utf8(aes.encryptAndEncode(obj("data", data).toString())));
        }
        if (!method.equals("GET")) {
            throw new Fail(405, "Method not allowed");
        }
        if (path.equals(PLACES_PATH + "nearbysearch/json")) {
            // Reads only location, radius and types, and any key parameter goes unread, whereas
            // the Places web service turns down a request without a valid key with REQUEST_DENIED.
            return type(ex, JSON, utf8(nearby(str(query, "location"), str(query, "radius"), str(query, "types"))));
        }
        if (path.equals(PLACES_PATH + "details/json")) {
            // Details are found only by the reference of a known station, matched
            // case-insensitively through find; a place_id parameter goes unread, though the web
            // service accepts place_id.
            JSONObject s = find(stations, "reference", str(query, "reference"));
            return type(ex, JSON, utf8(s == null ? obj("status", "INVALID_REQUEST") : obj("status", "OK", "result", place(s, true))));
        }
        if (path.startsWith("/track/")) {
            String position = positions.get(imeiOf(path.substring(7)));
            if (position == null) {
                throw new Fail(404, "No position logged for this link");
            }
            return type(ex, TEXT, utf8(position));
        }
        Matcher photo = Pattern.compile("/files/photo/(\\d+)\\.png").matcher(path);
        byte[] png = photo.matches() ? photos.get(imeiOf(photo.group(1)))
                : path.matches("/files/[\\w-]+\\.png") ? resource(path.substring(7)) : null;
        if (png == null) {
            throw new Fail(404, "Not found");
        }
        return type(ex, "image/png", png);
    }

    // ---- the PHP API ----

    private JSONObject api(String name, JSONObject in, byte[] file) throws Exception {
        String imei = in.optString("imei").trim();
        switch (name) {
            case "get_user_details.php": {
                JSONObject user = users.get(need(in, "imei"));
                if (user == null) {
                    return obj("success", "0", "Message", "User not registered");
                }
                JSONObject info = new JSONObject();
                for (String key : USER_INFO) {
                    info.put(key, user.optString(key));
                }
                if (photos.containsKey(imei)) {
                    info.put("user_photo", base + "/files/photo/" + id(imei) + ".png");
                }
                return obj("success", "1", "user_info", info);
            }
            case "user_registration.php": {
                JSONObject user = users.containsKey(need(in, "imei")) ? users.get(imei) : new JSONObject();
                for (Iterator<String> keys = in.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    user.put(key, in.get(key));
                }
                users.put(imei, user.put("user_id", id(imei)));
                if (file != null && file.length > 0) {
                    photos.put(imei, file);
                }
                return obj("success", "1", "user_id", id(imei));
            }
            case "get_securiry_companies.php": {
                JSONArray out = new JSONArray();
                for (JSONObject company : companies) {
                    String image = company.optString("company_image");
                    out.put(copy(company).put("company_image", image.isEmpty() ? "" : base + "/files/" + image));
                }
                return obj("success", "1", "response", out);
            }
            case "log_activation_details.php": {
                List<JSONObject> sessions = sessions(in).get(need(in, "imei"));
                if (sessions == null) {
                    sessions(in).put(imei, sessions = new ArrayList<>());
                }
                JSONObject open = open(sessions);
                if (open == null) {
                    sessions.add(open = obj("security_company_name", in.optString("security_company_name"),
                            "is_medical_emergency", in.optString("is_medical_emergency"),
                            "closed", false, "points", new JSONArray()));
                }
                Double lat = num(in, "latitude"), lng = num(in, "longitude");
                if (lat != null && lng != null) {
                    open.getJSONArray("points").put(obj("lat", lat, "lng", lng, "time", in.optString("panic_log_time")));
                    positions.put(imei, lat + "," + lng);
                }
                return obj("success", "1");
            }
            case "deactivate.php": {
                JSONObject open = open(sessions(in).get(need(in, "imei")));
                if (open != null) {
                    open.put("closed", true);
                }
                return obj("success", "1");
            }
            case "add_token.php":
                return obj("success", "1", "url", base + "/track/" + id(need(in, "imei")));
            case "responder_registration.php": {
                String idNumber = need(in, "id_number");
                need(in, "password");
                if (responders.containsKey(idNumber)) {
                    throw new Fail(400, "ID number already registered");
                }
                responders.put(idNumber, copy(in).put("loggedIn", true));
                return obj("success", "1", "Message", "Registration successful");
            }
            case "responder_login.php": {
                JSONObject responder = responders.get(in.optString("id_number").trim());
                String password = in.optString("password");
                if (responder == null || password.isEmpty() || !responder.optString("password").equalsIgnoreCase(password)) {
                    throw new Fail(401, "Invalid ID number or password");
                }
                responder.put("loggedIn", true);
                if (!imei.isEmpty()) {
                    responder.put("imei", imei);
                }
                return obj("success", "1", "Message", "Login successful");
            }
            case "responder_distance.php":
                return nearResponders(in, false);
            case "responder_notify.php":
                return nearResponders(in, true);
            case "add_crime.php": {
                String description = in.optString("description").trim();
                if (description.isEmpty()) {
                    throw new Fail(400, "Description is required");
                }
                if (num(in, "latitude") == null || num(in, "longitude") == null) {
                    throw new Fail(400, "Location is required");
                }
                crimes.add(obj("imei", imei, "latitude", in.optString("latitude").trim(),
                        "longitude", in.optString("longitude").trim(), "description", description,
                        "security_company_name", in.optString("security_company_name"), "date", now()));
                return obj("success", "1");
            }
            case "get_crimes.php": {
                Double lat = num(in, "latitude"), lng = num(in, "longitude");
                JSONArray out = new JSONArray();
                for (JSONObject c : crimes) {
                    if (lat == null || lng == null || km(lat, lng, num(c, "latitude"), num(c, "longitude")) <= CRIME_KM) {
                        out.put(obj("latitude", c.getString("latitude"), "longitude", c.getString("longitude"),
                                "description", c.getString("description"), "date", c.getString("date")));
                    }
                }
                return obj("success", "1", "crimes", out);
            }
            default:
                throw new Fail(404, "Unknown API " + name);
        }
    }

    /** Follow me is isPanic "0" or alert_type "follow me"; anything else is a panic. */
    private Map<String, List<JSONObject>> sessions(JSONObject in) {
        boolean followMe = "0".equals(in.optString("isPanic").trim())
                || "follow me".equalsIgnoreCase(in.optString("alert_type").trim());
        return followMe ? tracks : panics;
    }

    private static JSONObject open(List<JSONObject> sessions) {
        for (JSONObject s : sessions == null ? new ArrayList<JSONObject>() : sessions) {
            if (!s.optBoolean("closed")) {
                return s;
            }
        }
        return null;
    }

    /**
     * responder_distance (count; none near is a "No responders" Message) and responder_notify
     * (count + record an alert per responder).
     */
    private JSONObject nearResponders(JSONObject in, boolean notify) {
        String company = in.optString("security_company_name").trim();
        JSONObject c = find(companies, "company_name", company);
        if (c == null || !"1".equals(c.optString("is_responder_partner"))) {
            return obj("success", "0", "Status", "400", "Message", "No responders serve " + company);
        }
        Double lat = num(in, "lat"), lng = num(in, "lang");
        if (lat == null || lng == null) {
            return obj("success", "0", "Status", "503", "Message", "Location not available");
        }
        int n = 0;
        for (JSONObject r : responders.values()) {
            Double rLat = num(r, "latitude"), rLng = num(r, "longitude");
            if (r.optBoolean("loggedIn") && company.equalsIgnoreCase(r.optString("company_name").trim())
                    && rLat != null && rLng != null && km(lat, lng, rLat, rLng) <= RESPONDER_KM) {
                n++;
                if (notify) {
                    responderAlerts.add(obj("id_number", r.optString("id_number"), "imei", in.optString("imei"),
                            "lat", String.valueOf(lat), "lang", String.valueOf(lng), "time", now()));
                }
            }
        }
        if (notify) {
            return obj("success", "1", "Status", "success", "Message", n + " responders notified", "responder-distance", "" + n);
        }
        // The app shows a count on green and a Message containing "No" as a red 0.
        return n == 0 ? obj("success", "0", "Status", "400", "Message", "No responders near you")
                : obj("success", "1", "Status", "200", "responderNumber", "" + n);
    }

    // ---- Places ----

    private JSONObject nearby(String location, String radius, String types) {
        final double lat, lng, metres;
        try {
            String[] ll = location.split(",");
            lat = Double.parseDouble(ll[0].trim());
            lng = Double.parseDouble(ll[1].trim());
            // An empty radius becomes 50000 metres and a larger one is used as given, whereas the
            // web service caps radius at 50000 and needs one unless rankby=distance is set.
            metres = radius.isEmpty() ? 50000 : Double.parseDouble(radius);
        } catch (RuntimeException e) {
            return obj("status", "INVALID_REQUEST", "results", new JSONArray());
        }
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject s : stations) {
            if ((types.isEmpty() || types.contains("police"))
                    && km(lat, lng, s.optDouble("lat"), s.optDouble("lng")) * 1000 <= metres) {
                hits.add(s);
            }
        }
        // Orders hits nearest first, where the web service by default ranks results by prominence.
        hits.sort(Comparator.comparingDouble(s -> km(lat, lng, s.optDouble("lat"), s.optDouble("lng"))));
        JSONArray results = new JSONArray();
        // Returns every hit in one reply with no next_page_token, whereas the web service gives at
        // most 20 results per page.
        for (JSONObject s : hits) {
            results.put(place(s, false));
        }
        return obj("status", hits.isEmpty() ? "ZERO_RESULTS" : "OK", "results", results);
    }

    /** A nearbysearch result, or with details the details result (phone only when known). */
    private static JSONObject place(JSONObject s, boolean details) {
        JSONObject location = obj("location", obj("lat", s.optDouble("lat"), "lng", s.optDouble("lng")));
        if (!details) {
            // Results carry only the reference field and no place_id, which the web service puts
            // in each result.
            return obj("name", s.optString("name"), "reference", s.optString("reference"), "geometry", location,
                    "vicinity", s.optString("address"), "types", new JSONArray().put("police"));
        }
        return obj("name", s.optString("name"), "reference", s.optString("reference"), "geometry", location,
                "formatted_address", s.optString("address"),
                "formatted_phone_number", s.has("phone") ? s.optString("phone") : null);
    }

    // ---- helpers ----

    /** The user id of an imei: stable until reset(), also names its track link and photo. */
    private String id(String imei) {
        if (!imeis.contains(imei)) {
            imeis.add(imei);
        }
        return String.valueOf(imeis.indexOf(imei) + 1);
    }

    private String imeiOf(String id) {
        return id.matches("\\d{1,9}") && Integer.parseInt(id) >= 1 && Integer.parseInt(id) <= imeis.size()
                ? imeis.get(Integer.parseInt(id) - 1) : null;
    }

    private static JSONObject find(List<JSONObject> list, String key, String value) {
        for (JSONObject o : list) {
            if (o.optString(key).equalsIgnoreCase(value)) {
                return o;
            }
        }
        return null;
    }

    private static String need(JSONObject in, String key) throws Fail {
        String value = in.optString(key).trim();
        if (value.isEmpty() || value.equals("null")) {
            throw new Fail(400, key + " is required");
        }
        return value;
    }

    /** The value as a number (JSON number or numeric text), or null. */
    private static Double num(JSONObject in, String key) {
        try {
            double d = Double.parseDouble(in.optString(key).trim());
            return Double.isNaN(d) ? null : d;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Great-circle distance in km (haversine). */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 12742 * Math.asin(Math.sqrt(a));
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** A JSONObject of key/value pairs; a null value leaves its key out. */
    private static JSONObject obj(Object... keysAndValues) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            return o;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return o == null ? null : new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<JSONObject> copies(List<JSONObject> list) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : list == null ? out : list) {
            out.add(copy(o));
        }
        return out;
    }

    /** The objects of a JSON array data file on the class path. */
    private static List<JSONObject> list(String name) {
        try {
            JSONArray array = new JSONArray(new String(resource(name), StandardCharsets.UTF_8));
            List<JSONObject> out = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                out.add(array.getJSONObject(i));
            }
            return out;
        } catch (Exception e) {
            throw new IllegalStateException("bad or missing data file " + name, e);
        }
    }

    private static byte[] resource(String name) {
        try (InputStream in = StubServer.class.getResourceAsStream("/" + name)) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] type(HttpExchange ex, String contentType, byte[] body) {
        ex.getResponseHeaders().set("Content-Type", contentType);
        return body;
    }

    private static byte[] utf8(Object text) {
        return String.valueOf(text).getBytes(StandardCharsets.UTF_8);
    }

    private static String str(Map<String, byte[]> map, String key) {
        return map.containsKey(key) ? new String(map.get(key), StandardCharsets.UTF_8) : "";
    }

    /** Fields of a query string or an application/x-www-form-urlencoded body. */
    private static Map<String, byte[]> form(String raw) {
        Map<String, byte[]> out = new HashMap<>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            out.put(key, utf8(eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8)));
        }
        return out;
    }

    /** Form fields of a url-encoded or multipart/form-data body (parts by name, raw bytes). */
    private static Map<String, byte[]> parseBody(String type, byte[] body) throws Fail {
        if (type == null || !type.toLowerCase().startsWith("multipart/form-data")) {
            return form(new String(body, StandardCharsets.UTF_8));
        }
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!boundary.find()) {
            throw new Fail(400, "multipart boundary missing");
        }
        // ISO-8859-1 maps bytes 1:1 to chars, so file parts survive the round trip.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, byte[]> out = new HashMap<>();
        for (String part : text.split(Pattern.quote("--" + boundary.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(split < 0 ? "" : part.substring(0, split));
            if (name.find()) {
                String content = part.substring(split + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                out.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return out;
    }
}
