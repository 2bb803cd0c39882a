package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the back-office server, for runs and tests on this machine. It serves the
 * installer API over plain HTTP from the users and venues in stubs/backoffice.json, kept in memory.
 * It also serves the vendor's hosts: the firmware images of the versions it holds, the log
 * uploads, and the parse of monitoring data (BleParse); through TlsFront also over https.
 */
public class BackOfficeServer {

    private static final int ERROR_OBSOLETE = 600;
    private static final int ERROR_UNABLE = 601;
    private static final int ERROR_LOCATION = 602;
    private static final String FIRMWARE_PATH = "/download2/CS/FW/";
    /** The payload bytes of each firmware image, and the packet size in its header. */
    private static final int IMAGE_SIZE = 1000;
    private static final int PACKET_SIZE = 20;

    private final HttpServer server;
    private final JsonObject data;
    /** token to the user's email */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private String minAppVersion;
    /** Firmware versions whose image cannot be downloaded. */
    private final Set<String> withdrawnImages = new HashSet<>();
    /** LOCATION_ID (upper case) to the logs uploaded for it, one after another. */
    private final Map<String, String> logs = new ConcurrentHashMap<>();

    public BackOfficeServer(String host, int port) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(
                Files.newInputStream(Paths.get("stubs", "backoffice.json")), StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(reader, JsonObject.class);
        }
        minAppVersion = data.get("MIN_APP_VERSION").getAsString();
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", this::handle);
    }

    /** Serves the same API on another server too, such as a TLS one. */
    public void serve(HttpServer other) {
        other.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The oldest APP_VERSION that logins accept; older ones get 600. */
    public void setMinAppVersion(String version) {
        minAppVersion = version;
    }

    /** A token for the user, as a login of that user would give. */
    public String issueToken(String email) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, email);
        return token;
    }

    public boolean isTokenValid(String token) {
        return token != null && tokens.containsKey(token);
    }

    /** Whether the image of a version it holds can be downloaded, as when a file goes missing. */
    public void setImageAvailable(String version, boolean available) {
        if (available) {
            withdrawnImages.remove(version);
        } else {
            withdrawnImages.add(version);
        }
    }

    /** The venue with that LOCATION_ID, ignoring case, or null. */
    public JsonObject venue(String locationId) {
        for (JsonElement venue : data.getAsJsonArray("VENUES")) {
            if (string(venue.getAsJsonObject(), "LOCATION_ID").equalsIgnoreCase(locationId)) {
                return venue.getAsJsonObject();
            }
        }
        return null;
    }

    /** The logs uploaded for the LOCATION_ID, or null if none was. */
    public String uploadedLog(String locationId) {
        return logs.get(locationId.toUpperCase());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        byte[] body = readAll(exchange.getRequestBody());
        Reply reply;
        try {
            reply = answer(endpoint, exchange, body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = new Reply(500, new JsonObject());
        }
        byte[] out = reply.body;
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Reply answer(String endpoint, HttpExchange exchange, byte[] body) {
        String token = exchange.getRequestHeaders().getFirst("TOKEN");
        if (exchange.getRequestURI().getPath().startsWith(FIRMWARE_PATH)) {
            return firmwareImage(endpoint);
        }
        switch (endpoint) {
            case "installer_login":
                return login(exchange.getRequestHeaders().getFirst("APP_VERSION"), json(body));
            case "INSTALLER_SILENT_LOGIN":
                return silentLogin(exchange.getRequestHeaders().getFirst("APP_VERSION"), token);
            case "INSTALLER_LOGOUT":
                if (tokens.remove(token == null ? "" : token) == null) {
                    return new Reply(401, new JsonObject());
                }
                return new Reply(200, new JsonObject());
            case "INSTALLER_SEARCH_VENUES":
                return searchVenues(token, json(body));
            case "INSTALLER_GET_STORE_DETAILS":
                return storeDetails(token, json(body));
            case "INSTALLER_ADD_CHARGING_SPOT":
                return addChargingSpot(token, json(body));
            case "INSTALLER_GET_FW_VERSIONS_LIST":
                return firmwareVersions(token);
            case "INSTALLER_REMOVE_CHARGING_SPOT":
                return removeChargingSpot(token, json(body));
            case "installer_upload_log":
                return uploadLog(exchange.getRequestHeaders(), body);
            case "ble-parse":
                return bleParse(json(body));
            default:
                return new Reply(404, new JsonObject());
        }
    }

    private Reply login(String appVersion, JsonObject request) {
        if (isObsolete(appVersion)) {
            return new Reply(ERROR_OBSOLETE, new JsonObject());
        }
        String email = string(request, "EMAIL");
        JsonObject user = user(email);
        if (user == null || !md5(user.get("PASSWORD").getAsString()).equals(string(request, "PASSCODE"))) {
            return new Reply(401, new JsonObject());
        }
        return new Reply(200, loginResponse(issueToken(email), user));
    }

    private Reply silentLogin(String appVersion, String token) {
        if (isObsolete(appVersion)) {
            return new Reply(ERROR_OBSOLETE, new JsonObject());
        }
        if (!isTokenValid(token)) {
            return new Reply(401, new JsonObject());
        }
        return new Reply(200, loginResponse(token, user(tokens.get(token))));
    }

    /** The venues whose name, number or customer contain SEARCH_TEXT, ignoring case. */
    private Reply searchVenues(String token, JsonObject request) {
        if (!isTokenValid(token)) {
            return new Reply(401, new JsonObject());
        }
        String text = string(request, "SEARCH_TEXT").toLowerCase();
        JsonArray locations = new JsonArray();
        for (JsonElement venue : data.getAsJsonArray("VENUES")) {
            for (String key : new String[] {"VENUE_NAME", "VENUE_ID", "CUSTOMER_NAME"}) {
                if (string(venue.getAsJsonObject(), key).toLowerCase().contains(text)) {
                    locations.add(venue);
                    break;
                }
            }
        }
        JsonObject response = new JsonObject();
        response.add("LOCATIONS", locations);
        return new Reply(200, response);
    }

    /** The venue at LOCATION_ID in full: its policy, installation data, and surfaces with their spots. */
    private Reply storeDetails(String token, JsonObject request) {
        if (!isTokenValid(token)) {
            return new Reply(401, new JsonObject());
        }
        JsonObject venue = venue(string(request, "LOCATION_ID"));
        if (venue == null) {
            return new Reply(ERROR_LOCATION, new JsonObject());
        }
        return new Reply(200, venue);
    }

    /**
     * Registers an installed spot at its number on the venue's surface, which is made when new. The
     * spot leaves any other place it had in the venue. Each spot given is recorded, even at a number
     * that another spot holds (as every DIY spot's is).
     */
    private Reply addChargingSpot(String token, JsonObject request) {
        if (!isTokenValid(token)) {
            return new Reply(401, new JsonObject());
        }
        JsonObject venue = venue(string(request, "LOCATION_ID"));
        if (venue == null) {
            return new Reply(ERROR_LOCATION, new JsonObject());
        }
        String txId = string(request, "TX_ID");
        int surfaceNumber = request.get("SURFACE_NUMBER").getAsInt();
        int spotNumber = request.get("SPOT_NUMBER").getAsInt();
        JsonObject surface = null;
        for (JsonElement element : venue.getAsJsonArray("SURFACES")) {
            JsonArray txes = element.getAsJsonObject().getAsJsonArray("TXES");
            for (int i = txes.size() - 1; i >= 0; i--) {
                if (shortTxId(string(txes.get(i).getAsJsonObject(), "TX_ID")).equalsIgnoreCase(shortTxId(txId))) {
                    txes.remove(i);
                }
            }
            if (element.getAsJsonObject().get("SURFACE_NUMBER").getAsInt() == surfaceNumber) {
                surface = element.getAsJsonObject();
            }
        }
        if (surface == null) {
            surface = new JsonObject();
            surface.addProperty("SURFACE_NUMBER", surfaceNumber);
            surface.add("SURFACE_TYPE", request.get("SURFACE_TYPE"));
            surface.add("SURFACE_MOVING", request.get("SURFACE_MOVING"));
            surface.add("TXES", new JsonArray());
            venue.getAsJsonArray("SURFACES").add(surface);
        }
        JsonObject tx = new JsonObject();
        tx.addProperty("TX_ID", txId);
        tx.addProperty("SPOT_NUMBER", spotNumber);
        tx.add("BAR_CODE", request.get("BAR_CODE"));
        tx.add("CALIBRATION_DATA", request.get("CALIBRATION_DATA"));
        surface.getAsJsonArray("TXES").add(tx);
        JsonObject status = new JsonObject();
        status.addProperty("status", "OK");
        status.addProperty("msg", "Charging spot added");
        JsonObject response = new JsonObject();
        response.add("res", status);
        return new Reply(200, response);
    }

    /** The versions it holds; a user who may upgrade DIY gets the newest alone, the one a DIY spot takes. */
    private Reply firmwareVersions(String token) {
        if (!isTokenValid(token)) {
            return new Reply(401, new JsonObject());
        }
        JsonArray versions = data.getAsJsonArray("FW_VERSIONS");
        if (user(tokens.get(token)).getAsJsonArray("PERMITTED_ACTIONS").contains(new JsonPrimitive("DIY_UPGRADE"))) {
            JsonElement newest = versions.get(0);
            for (JsonElement version : versions) {
                if (compareVersions(version.getAsString(), newest.getAsString()) > 0) {
                    newest = version;
                }
            }
            versions = new JsonArray();
            versions.add(newest);
        }
        JsonObject response = new JsonObject();
        response.add("FW_VERSIONS", versions);
        return new Reply(200, response);
    }

    /**
     * The image of a version it holds, as the spot's OTA takes it: a 12-byte header (packet size
     * at 6, the version's two numbers at 7 and 8, the payload size at 9-11, high byte first), then
     * the payload.
     */
    private Reply firmwareImage(String version) {
        boolean held = false;
        for (JsonElement each : data.getAsJsonArray("FW_VERSIONS")) {
            held |= each.getAsString().equals(version);
        }
        if (!held || withdrawnImages.contains(version)) {
            return new Reply(404, new JsonObject());
        }
        String[] numbers = version.split("\\.");
        byte[] image = new byte[12 + IMAGE_SIZE];
        image[6] = PACKET_SIZE;
        image[7] = (byte) Integer.parseInt(numbers[0]);
        image[8] = (byte) Integer.parseInt(numbers[1]);
        image[9] = (byte) (IMAGE_SIZE >> 16);
        image[10] = (byte) (IMAGE_SIZE >> 8);
        image[11] = (byte) IMAGE_SIZE;
        for (int i = 12; i < image.length; i++) {
            image[i] = (byte) (i * 31 + image[8]);
        }
        return new Reply(200, image, "application/octet-stream");
    }

    /** Removes the TX from the surfaces of the venue with that LOCATION_ID. */
    private Reply removeChargingSpot(String token, JsonObject request) {
        if (!isTokenValid(token)) {
            return new Reply(401, new JsonObject());
        }
        JsonObject venue = venue(string(request, "LOCATION_ID"));
        if (venue == null) {
            return new Reply(ERROR_LOCATION, new JsonObject());
        }
        String txid = shortTxId(string(request, "TX_ID"));
        for (JsonElement surface : venue.getAsJsonArray("SURFACES")) {
            JsonArray txes = surface.getAsJsonObject().getAsJsonArray("TXES");
            for (int i = 0; i < txes.size(); i++) {
                if (shortTxId(string(txes.get(i).getAsJsonObject(), "TX_ID")).equalsIgnoreCase(txid)) {
                    txes.remove(i);
                    return new Reply(200, new JsonObject());
                }
            }
        }
        return new Reply(ERROR_UNABLE, new JsonObject());
    }

    /** A TX id's short id, its last six hex digits; a full id puts the six-digit prefix before it. */
    private static String shortTxId(String txid) {
        return txid.substring(Math.max(0, txid.length() - 6));
    }

    /** Keeps the uploaded log under the LOCATION_ID header, after any earlier ones. */
    private Reply uploadLog(Headers headers, byte[] body) {
        if (!isTokenValid(headers.getFirst("TOKEN"))) {
            return new Reply(401, new JsonObject());
        }
        String locationId = headers.getFirst("LOCATION_ID");
        if (locationId == null || locationId.isEmpty()) {
            return new Reply(ERROR_LOCATION, new JsonObject());
        }
        logs.merge(locationId.toUpperCase(), new String(body, StandardCharsets.UTF_8), String::concat);
        return new Reply(200, new JsonObject());
    }

    private static Reply bleParse(JsonObject request) {
        String message = string(request, "message");
        if (!string(request, "type").equals("monitoring") || !message.matches("([0-9a-fA-F]{2}){" + BleParse.LENGTH + "}")) {
            return new Reply(400, new JsonObject());
        }
        byte[] monitoring = new byte[BleParse.LENGTH];
        for (int i = 0; i < monitoring.length; i++) {
            monitoring[i] = (byte) Integer.parseInt(message.substring(2 * i, 2 * i + 2), 16);
        }
        return new Reply(200, BleParse.parse(monitoring));
    }

    private static JsonObject loginResponse(String token, JsonObject user) {
        JsonObject response = new JsonObject();
        response.addProperty("TOKEN", token);
        response.add("PERMITTED_ACTIONS", user.get("PERMITTED_ACTIONS"));
        return response;
    }

    private JsonObject user(String email) {
        for (JsonElement user : data.getAsJsonArray("USERS")) {
            if (user.getAsJsonObject().get("EMAIL").getAsString().equalsIgnoreCase(email)) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    /** A missing version is obsolete, as is one below the least that the data gives. */
    private boolean isObsolete(String appVersion) {
        return appVersion == null || compareVersions(appVersion.trim(), minAppVersion) < 0;
    }

    /** Compares dotted versions number by number, a missing number counting as 0. */
    private static int compareVersions(String first, String second) {
        String[] one = first.split("\\.");
        String[] other = second.split("\\.");
        for (int i = 0; i < Math.max(one.length, other.length); i++) {
            int a = i < one.length ? Integer.parseInt(one[i]) : 0;
            int b = i < other.length ? Integer.parseInt(other[i]) : 0;
            if (a != b) {
                return Integer.compare(a, b);
            }
        }
        return 0;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject json(byte[] body) {
        if (body.length == 0) {
            return new JsonObject();
        }
        return new Gson().fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static final class Reply {
        final int code;
        final byte[] body;
        final String contentType;

        Reply(int code, JsonElement json) {
            this(code, new Gson().toJson(json).getBytes(StandardCharsets.UTF_8), "application/json");
        }

        Reply(int code, byte[] body, String contentType) {
            this.code = code;
            this.body = body;
            this.contentType = contentType;
        }
    }
}
