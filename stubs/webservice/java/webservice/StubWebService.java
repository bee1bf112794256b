// Stand-in for the app's web service: answers the REST methods the app calls from stubs/webservice/data.json
// and serves the placeholder images under stubs/webservice/site/.
package webservice;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StubWebService {
    // region Constants
    private static final String SITE_PATH = "/site.example";
    private static final String REST_PATH = SITE_PATH + "/rest";
    private static final int PAGE_SIZE = 5;
    private static final String DATE_PATTERN = "y-M-d H:m:s";
    // endregion Constants

    // region Variables
    private final HttpServer server;
    private final File siteDir;
    private final JsonObject data;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private boolean printRequests;
    // endregion Variables

    private StubWebService(int port) throws IOException {
        File dataFile = new File("stubs/webservice/data.json");
        siteDir = new File(dataFile.getAbsoluteFile().getParentFile(), "site");
        try (InputStreamReader reader = new InputStreamReader(Files.newInputStream(dataFile.toPath()), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    // region Public API
    public static StubWebService start(int port) throws IOException {
        return new StubWebService(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Each request received so far, decoded: "GET path?query" or "POST path body". */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public static void main(String[] args) throws Exception {
        StubWebService service = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        service.printRequests = true;
        System.out.println("Stub web service at http://127.0.0.1:" + service.getPort() + SITE_PATH);
        Thread.currentThread().join();
    }
    // endregion Public API

    // region HTTP
    private synchronized void handle(HttpExchange exchange) throws IOException {
        String body = readAll(exchange.getRequestBody());
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String line = exchange.getRequestMethod() + " " + path + (query != null ? "?" + decode(query) : "") + (body.isEmpty() ? "" : " " + decode(body));
        requests.add(line);
        if (printRequests) {
            System.out.println(line);
        }

        if (path.equals(REST_PATH) || path.equals(REST_PATH + "/")) {
            Map<String, List<String>> params = parseParams(query);
            params.putAll(parseParams(body));
            String reply = rest(params);
            // A refused call (status error) also answers with a non-success HTTP status.
            int code = reply.contains("<status>error</status>") ? 400 : 200;
            send(exchange, code, "text/xml; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
        } else {
            File file = path.startsWith(SITE_PATH + "/") ? new File(siteDir, path.substring(SITE_PATH.length())) : null;
            if (file != null && file.isFile() && file.getCanonicalPath().startsWith(siteDir.getCanonicalPath() + File.separator)) {
                send(exchange, 200, path.endsWith(".png") ? "image/png" : "application/octet-stream", Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            char[] buffer = new char[4096];
            for (int n; (n = reader.read(buffer)) > 0; ) {
                sb.append(buffer, 0, n);
            }
        }
        return sb.toString();
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static Map<String, List<String>> parseParams(String encoded) {
        Map<String, List<String>> params = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                if (!params.containsKey(key)) {
                    params.put(key, new ArrayList<String>());
                }
                params.get(key).add(value);
            }
        }
        return params;
    }
    // endregion HTTP

    // region REST
    private static final class ServiceException extends Exception {
        ServiceException(String message) {
            super(message);
        }
    }

    private String rest(Map<String, List<String>> params) {
        String status = "success";
        JsonElement response;
        try {
            response = call(new Params(params));
        } catch (ServiceException e) {
            status = "error";
            JsonObject message = new JsonObject();
            message.addProperty("message", e.getMessage());
            response = message;
        }
        // Gson escapes '>' as \u003e, so the JSON can never close the CDATA section.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><xml><status>" + status + "</status><response><![CDATA["
                + new Gson().toJson(response) + "]]></response></xml>";
    }

    private JsonElement call(Params p) throws ServiceException {
        String method = p.get("method");
        switch (method == null ? "" : method) {
            case "getClubsAdultStores":
                return getClubsAdultStores(p);
            case "getEvents":
                return getEvents(p);
            case "getDeals":
                return getDeals(p);
            case "getCareers":
                return getCareers(p);
            case "getNews":
                return page(search(objects(array("news")), p, "title", "description"), p);
            case "getInterviews":
                return page(search(objects(array("interviews")), p, "title", "description"), p);
            case "getFacebookId":
                return getFacebookId(p);
            case "getUnredeemableDealIds":
                return getUnredeemableDealIds(p);
            case "getDealRedemptions":
                return getDealRedemptions(p);
            case "redeemDeal":
                return redeemDeal(p);
            case "registerCustomerAccount":
                return registerCustomerAccount(p);
            case "loginCustomerAccount":
                return loginCustomerAccount(p);
            case "registerPush":
                return registerPush(p);
            default:
                throw new ServiceException("Unknown method: " + method);
        }
    }
    // endregion REST

    // region Methods
    private JsonElement getClubsAdultStores(Params p) throws ServiceException {
        if (p.has("id")) {
            return items(fullVenue(find("club_adult_stores", p.get("id"))));
        }
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject venue : search(objects(array("club_adult_stores")), p, "name", "details", "street", "city", "state")) {
            if ((!p.has("isClub") || p.get("isClub").equals(str(venue, "is_club")))
                    && (!p.has("isPreferred") || p.get("isPreferred").equals(str(venue, "is_preferred")))
                    && (!p.has("stateAbbreviation") || str(data.getAsJsonObject("states"), p.get("stateAbbreviation").toUpperCase()).equalsIgnoreCase(str(venue, "state")))) {
                list.add(fullVenue(venue));
            }
        }
        return page(sortByDistance(favorites(list, p), p), p);
    }

    private JsonElement getEvents(Params p) throws ServiceException {
        if (p.has("id")) {
            return items(withVenue(find("events", p.get("id"))));
        }
        List<JsonObject> list = search(withVenues(ofVenue(array("events"), p)), p, "name", "details");
        if ("Ongoing".equalsIgnoreCase(p.get("sortType"))) {
            long now = System.currentTimeMillis();
            List<JsonObject> ongoing = new ArrayList<>();
            for (JsonObject event : list) {
                if (!"none".equalsIgnoreCase(str(event, "recurring_type")) || (time(event, "date_start") <= now && now <= time(event, "date_end"))) {
                    ongoing.add(event);
                }
            }
            list = ongoing;
        }
        return page(sort(favorites(list, p), p), p);
    }

    private JsonElement getDeals(Params p) throws ServiceException {
        if (p.has("id")) {
            return items(withVenue(find("deals", p.get("id"))));
        }
        return page(sort(search(withVenues(ofVenue(array("deals"), p)), p, "name", "details"), p), p);
    }

    /** In the data file's order whatever the coordinates, so every page is cut from the same list. */
    private JsonElement getCareers(Params p) {
        return page(search(withVenues(ofVenue(array("careers"), p)), p, "name", "details"), p);
    }

    private JsonElement getFacebookId(Params p) throws ServiceException {
        String url = p.get("facebookUrl") == null ? "" : p.get("facebookUrl").replaceAll("[/?#]+$", "");
        String name = url.substring(url.lastIndexOf('/') + 1);
        if (!url.contains("facebook.com/") || name.isEmpty()) {
            throw new ServiceException("No Facebook page: " + url);
        }
        JsonObject result = new JsonObject();
        result.addProperty("id", name);
        return result;
    }

    private JsonElement getUnredeemableDealIds(Params p) {
        JsonArray ids = new JsonArray();
        for (String dealId : p.getAll("dealIds[]")) {
            if (findOrNull("deals", dealId) == null || redemption(p.get("customerId"), dealId) != null) {
                ids.add(dealId);
            }
        }
        JsonObject result = new JsonObject();
        result.add("unredeemable_deal_ids", ids);
        return result;
    }

    private JsonElement getDealRedemptions(Params p) throws ServiceException {
        customer(p.get("customerId"));
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject redemption : objects(array("deal_redemptions"))) {
            if (str(redemption, "customer_id").equals(p.get("customerId"))) {
                list.add(redemptionItem(redemption));
            }
        }
        return items(list.toArray(new JsonObject[0]));
    }

    private JsonElement redeemDeal(Params p) throws ServiceException {
        JsonObject customer = customer(p.get("customerId"));
        if (!str(customer, "rewards_number").equals(p.get("rewardsNumber"))) {
            throw new ServiceException("Wrong rewards number");
        }
        find("deals", p.get("dealId"));
        if (redemption(p.get("customerId"), p.get("dealId")) != null) {
            throw new ServiceException("Deal already redeemed");
        }
        JsonObject redemption = new JsonObject();
        redemption.addProperty("id", String.valueOf(array("deal_redemptions").size() + 1));
        redemption.addProperty("customer_id", p.get("customerId"));
        redemption.addProperty("deal_id", p.get("dealId"));
        redemption.addProperty("date_created", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        array("deal_redemptions").add(redemption);
        return redemptionItem(redemption);
    }

    private JsonElement registerCustomerAccount(Params p) throws ServiceException {
        String email = p.get("email") == null ? "" : p.get("email").trim();
        if (!email.contains("@") || p.get("password") == null || p.get("password").isEmpty()) {
            throw new ServiceException("An email and a password are required");
        }
        if (customerByEmail(email) != null) {
            throw new ServiceException("Email already registered");
        }
        int id = array("customers").size() + 1;
        JsonObject customer = new JsonObject();
        customer.addProperty("id", String.valueOf(id));
        customer.addProperty("name_first", p.get("nameFirst"));
        customer.addProperty("name_last", p.get("nameLast"));
        customer.addProperty("email", email);
        customer.addProperty("password", p.get("password"));
        customer.addProperty("street", p.get("street"));
        customer.addProperty("city", p.get("city"));
        customer.addProperty("state", p.get("state"));
        customer.addProperty("zipcode", p.get("zipcode"));
        customer.addProperty("rewards_number", String.format("X411%06d", id));
        array("customers").add(customer);
        return withoutPassword(customer);
    }

    private JsonElement loginCustomerAccount(Params p) throws ServiceException {
        JsonObject customer = customerByEmail(p.get("email") == null ? "" : p.get("email").trim());
        if (customer == null || !str(customer, "password").equals(p.get("password"))) {
            throw new ServiceException("Wrong email or password");
        }
        return withoutPassword(customer);
    }

    /** Keeps one registration per device (deviceuid), the latest fields winning. */
    private JsonElement registerPush(Params p) throws ServiceException {
        if (p.get("deviceuid") == null || p.get("deviceuid").isEmpty()) {
            throw new ServiceException("deviceuid is required");
        }
        JsonObject registration = new JsonObject();
        for (String key : p.params.keySet()) {
            if (!key.equals("method")) {
                registration.addProperty(key, p.get(key));
            }
        }
        JsonArray registrations = array("push_registrations");
        for (int i = registrations.size() - 1; i >= 0; i--) {
            if (str(registrations.get(i).getAsJsonObject(), "deviceuid").equals(p.get("deviceuid"))) {
                registrations.remove(i);
            }
        }
        registrations.add(registration);
        return registration;
    }
    // endregion Methods

    // region Helpers
    private static final class Params {
        final Map<String, List<String>> params;

        Params(Map<String, List<String>> params) {
            this.params = params;
        }

        boolean has(String key) {
            return params.containsKey(key);
        }

        String get(String key) {
            return has(key) ? params.get(key).get(0) : null;
        }

        List<String> getAll(String key) {
            return has(key) ? params.get(key) : Collections.<String>emptyList();
        }

        double[] point() {
            try {
                return new double[]{Double.parseDouble(get("latitude")), Double.parseDouble(get("longitude"))};
            } catch (RuntimeException e) {
                return null;
            }
        }
    }

    private JsonArray array(String name) {
        if (!data.has(name)) {
            data.add(name, new JsonArray());
        }
        return data.getAsJsonArray(name);
    }

    private static List<JsonObject> objects(JsonArray array) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement element : array) {
            list.add(element.getAsJsonObject());
        }
        return list;
    }

    private static String str(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private JsonObject findOrNull(String name, String id) {
        for (JsonObject object : objects(array(name))) {
            if (str(object, "id").equals(id)) {
                return object;
            }
        }
        return null;
    }

    private JsonObject find(String name, String id) throws ServiceException {
        JsonObject object = findOrNull(name, id);
        if (object == null) {
            throw new ServiceException("Unknown id " + id + " in " + name);
        }
        return object;
    }

    private JsonObject customer(String id) throws ServiceException {
        return find("customers", id);
    }

    private JsonObject customerByEmail(String email) {
        for (JsonObject customer : objects(array("customers"))) {
            if (str(customer, "email").equalsIgnoreCase(email)) {
                return customer;
            }
        }
        return null;
    }

    private static JsonObject withoutPassword(JsonObject customer) {
        JsonObject copy = customer.deepCopy();
        copy.remove("password");
        return copy;
    }

    private JsonObject redemption(String customerId, String dealId) {
        for (JsonObject redemption : objects(array("deal_redemptions"))) {
            if (str(redemption, "customer_id").equals(customerId) && str(redemption, "deal_id").equals(dealId)) {
                return redemption;
            }
        }
        return null;
    }

    private JsonObject redemptionItem(JsonObject redemption) {
        JsonObject item = new JsonObject();
        item.addProperty("id", str(redemption, "id"));
        item.addProperty("date_created", str(redemption, "date_created"));
        item.add("deal", withVenue(findOrNull("deals", str(redemption, "deal_id"))));
        return item;
    }

    /** The venue as a list row or detail screen reads it: with its images and its events, deals and careers. */
    private JsonObject fullVenue(JsonObject venue) {
        JsonObject full = venue.deepCopy();
        for (String name : new String[]{"events", "deals", "careers"}) {
            JsonArray own = new JsonArray();
            for (JsonObject item : objects(array(name))) {
                if (str(item, "club_adult_store_id").equals(str(venue, "id"))) {
                    own.add(withVenue(item));
                }
            }
            full.add(name, own);
        }
        return full;
    }

    /** A copy of an event, deal or career carrying its venue as club_adult_store. */
    private JsonObject withVenue(JsonObject item) {
        JsonObject copy = item.deepCopy();
        JsonObject venue = findOrNull("club_adult_stores", str(item, "club_adult_store_id"));
        if (venue != null) {
            copy.add("club_adult_store", venue.deepCopy());
        }
        return copy;
    }

    private List<JsonObject> withVenues(JsonArray items) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject item : objects(items)) {
            list.add(withVenue(item));
        }
        return list;
    }

    private static JsonArray ofVenue(JsonArray items, Params p) {
        if (!p.has("clubAdultStoreId")) {
            return items;
        }
        JsonArray own = new JsonArray();
        for (JsonObject item : objects(items)) {
            if (str(item, "club_adult_store_id").equals(p.get("clubAdultStoreId"))) {
                own.add(item);
            }
        }
        return own;
    }

    /** Items whose text (and their venue's name and city) holds the search words, in any case. */
    private static List<JsonObject> search(List<JsonObject> items, Params p, String... keys) {
        String query = p.get("search") == null ? "" : p.get("search").trim().toLowerCase();
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject item : items) {
            StringBuilder text = new StringBuilder();
            for (String key : keys) {
                text.append(str(item, key).toLowerCase()).append('\n');
            }
            if (item.has("club_adult_store")) {
                JsonObject venue = item.getAsJsonObject("club_adult_store");
                text.append(str(venue, "name").toLowerCase()).append('\n').append(str(venue, "city").toLowerCase());
            }
            if (text.indexOf(query) >= 0) {
                list.add(item);
            }
        }
        return list;
    }

    /** favorites[] keeps only the listed ids; a single empty value means no favorites. */
    private static List<JsonObject> favorites(List<JsonObject> items, Params p) {
        if (!p.has("favorites[]")) {
            return items;
        }
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject item : items) {
            if (p.getAll("favorites[]").contains(str(item, "id"))) {
                list.add(item);
            }
        }
        return list;
    }

    private static List<JsonObject> sort(List<JsonObject> items, Params p) {
        if ("Date".equalsIgnoreCase(p.get("sortType"))) {
            List<JsonObject> list = new ArrayList<>(items);
            list.sort(Comparator.comparingLong(item -> time(item, "date_start")));
            return list;
        }
        return sortByDistance(items, p);
    }

    /** With a point in the request, nearest first; items without coordinates of their own use their venue's. */
    private static List<JsonObject> sortByDistance(List<JsonObject> items, Params p) {
        final double[] point = p.point();
        List<JsonObject> list = new ArrayList<>(items);
        if (point != null) {
            list.sort(Comparator.comparingDouble(item -> miles(item, point)));
        }
        return list;
    }

    private static double miles(JsonObject item, double[] point) {
        JsonObject located = item.has("latitude") || !item.has("club_adult_store") ? item : item.getAsJsonObject("club_adult_store");
        try {
            double lat1 = Math.toRadians(point[0]);
            double lat2 = Math.toRadians(Double.parseDouble(str(located, "latitude")));
            double dLat = lat2 - lat1;
            double dLon = Math.toRadians(Double.parseDouble(str(located, "longitude")) - point[1]);
            double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
            return 2 * 3958.8 * Math.asin(Math.sqrt(h));
        } catch (NumberFormatException e) {
            return Double.MAX_VALUE;
        }
    }

    /** A "y-M-d H:m:s" date in milliseconds; Long.MAX_VALUE when absent or unreadable. */
    private static long time(JsonObject item, String key) {
        try {
            return new SimpleDateFormat(DATE_PATTERN).parse(str(item, key)).getTime();
        } catch (ParseException e) {
            return Long.MAX_VALUE;
        }
    }

    private static JsonObject items(JsonObject... items) {
        JsonArray array = new JsonArray();
        for (JsonObject item : items) {
            array.add(item);
        }
        JsonObject result = new JsonObject();
        result.add("items", array);
        return result;
    }

    /** The page asked for (from 1) with next_page, 0 on the last; without a page, every item. */
    private static JsonObject page(List<JsonObject> items, Params p) {
        int page = p.has("page") ? Math.max(1, Integer.parseInt(p.get("page"))) : 0;
        int from = page == 0 ? 0 : Math.min(items.size(), (page - 1) * PAGE_SIZE);
        int to = page == 0 ? items.size() : Math.min(items.size(), from + PAGE_SIZE);
        JsonObject result = items(items.subList(from, to).toArray(new JsonObject[0]));
        result.addProperty("next_page", to < items.size() ? page + 1 : 0);
        return result;
    }
    // endregion Helpers
}
