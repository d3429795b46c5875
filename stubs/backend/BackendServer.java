package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import fi.iki.elonen.NanoWSD;

/**
 * Stand-in for the app's own backend, written from the app's code (rest.StandByRestService and the
 * websocket clients). One loopback port serves the REST calls the app makes and the websocket at
 * /ws. Answers come from in-memory state seeded from data.json, and the app's writes change it.
 * Run: java backend.BackendServer [port, 0 = free] [data file]; it prints the port.
 */
public class BackendServer extends NanoWSD {

    public static final String DATA = "stubs/backend/data.json";
    static final ObjectMapper M = new ObjectMapper();
    static final long WEEK = 7 * 24 * 3600 * 1000L;

    private final ObjectNode db;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, byte[]> media = new HashMap<>();
    private final List<Ws> sockets = new CopyOnWriteArrayList<>();
    private int seq = 100;

    private BackendServer(int port, ObjectNode db) {
        super("127.0.0.1", port);
        this.db = db;
        ArrayNode slots = M.createArrayNode();
        for (JsonNode x : db.withArray("slots")) {
            slots.add(slot(x.path("owner").asText(), x.path("start").asLong(), x.path("end").asLong(),
                    x.path("value").asText(), x.path("occurence").asText()));
        }
        db.set("slots", slots);
    }

    public static BackendServer launch(int port) throws IOException {
        return launch(port, DATA);
    }

    public static BackendServer launch(int port, String data) throws IOException {
        BackendServer s = new BackendServer(port, (ObjectNode) M.readTree(new File(data)));
        s.start(0, true);
        return s;
    }

    public int getPort() {
        return getListeningPort();
    }

    public static void main(String[] args) throws Exception {
        BackendServer s = launch(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? args[1] : DATA);
        System.out.println(s.getPort());
        Thread.currentThread().join();
    }

    private String uid(IHTTPSession s) {
        return sessions.get(s.getHeaders().getOrDefault("x-session_id", ""));
    }

    private static Response status(Response.Status st) {
        return newFixedLengthResponse(st, MIME_PLAINTEXT, st.getDescription());
    }

    @Override
    public Response serve(IHTTPSession s) {
        if (isWebsocketRequested(s) && (!"/ws".equals(s.getUri()) || uid(s) == null)) {
            return status(Response.Status.FORBIDDEN);
        }
        return super.serve(s);
    }

    @Override
    protected Response serveHttp(IHTTPSession s) {
        try {
            Map<String, String> files = new HashMap<>();
            String body = "";
            if (s.getHeaders().getOrDefault("content-type", "").startsWith("multipart/")) {
                s.parseBody(files);
            } else {
                int len = Integer.parseInt(s.getHeaders().getOrDefault("content-length", "0"));
                body = new String(s.getInputStream().readNBytes(len), "UTF-8");
            }
            synchronized (this) {
                Object r = route(s, uid(s), M.readTree(body.isEmpty() ? "null" : body), files);
                if (r == null) {
                    return status(Response.Status.NOT_FOUND);
                }
                return r instanceof Response ? (Response) r
                        : newFixedLengthResponse(Response.Status.OK, "application/json; charset=UTF-8", M.writeValueAsString(r));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e));
        }
    }

    private Object route(IHTTPSession s, String me, JsonNode body, Map<String, String> files) throws Exception {
        Map<String, String> q = s.getParms();
        String uri = s.getUri();
        String[] p = uri.split("/");
        String call = s.getMethod() + " " + uri;
        long now = System.currentTimeMillis();
        boolean strict = "true".equals(q.get("strict"));

        if (call.equals("POST /login")) { // the credentials come in the body
            String uuid = body.path("uuid").asText();
            for (JsonNode u : db.withArray("users")) {
                if ((u.path("id").asText().equals(uuid) || u.path("username").asText().equals(uuid))
                        && md5(u.path("pincode").asText()).equals(body.path("pass").asText())) {
                    String token = Long.toHexString(Double.doubleToLongBits(Math.random())) + (++seq);
                    sessions.put(token, u.path("id").asText());
                    db.with("loginLocations").put(u.path("id").asText(), body.path("location").asText(""));
                    return obj("X-SESSION_ID", token, "uuid", u.path("id").asText());
                }
            }
            return status(Response.Status.UNAUTHORIZED);
        }
        if (call.matches("GET /(user/avatar/[^/]+/photo|media/audio/[^/]+)")) {
            byte[] b = media.get(uri);
            return b == null ? null : newFixedLengthResponse(Response.Status.OK,
                    p[1].equals("media") ? "audio/mp4" : "image/jpeg", new ByteArrayInputStream(b), b.length);
        }
        if (call.equals("POST /twilio/voice")) { // the voice service's webhook: a call joins its room, or leaves it when completed
            return joinRoom(q.getOrDefault("From", "").replace("client:", ""), "completed".equals(q.get("CallStatus")) ? null : q.get("room"));
        }
        if (me == null) {
            return status(Response.Status.FORBIDDEN);
        }
        switch (call) {
            case "GET /logout":
                sessions.remove(s.getHeaders().get("x-session_id"));
                return List.of(true);
            case "POST /resources":
                return body.isObject() ? db.with("resources").with(me).setAll((ObjectNode) body) : null;
            case "GET /channels":
                return db.get("channels");
            case "GET /domain":
                return List.of(db.path("domain").asText());
            case "POST /domain/location":
                db.with("loginLocations").put(me, body.asText());
                return List.of(true);
            case "GET /settings": {
                ObjectNode r = db.get("settings").deepCopy();
                if (user(me).has("settings")) {
                    r.setAll((ObjectNode) user(me).get("settings")); // the user's own settings go over the domain's
                }
                ObjectNode bssids = r.putObject("presence_location_bssids");
                for (JsonNode l : db.withArray("locations")) {
                    if (l.path("bssids").size() > 0) {
                        bssids.set(l.path("name").asText(), l.get("bssids"));
                    }
                }
                return r;
            }
            case "GET /userdata":
            case "GET /userdata/": // an empty id is the session's own user
                return userData(me);
            case "GET /mobile/states":
                return db.get("states");
            case "GET /mobile/assemblies":
                return db.get("assemblies");
            case "GET /mobile/testversion":
                return !older(q.getOrDefault("version", ""), db.path("versions").path("minimum").asText());
            case "POST /mobile/version/info":
                return obj("available", db.path("versions").path("available").asText(),
                        "mustUpdate", older(body.path("version").asText(), db.path("versions").path("minimum").asText()));
            case "GET /mobile/callUser":
                return List.of(user(q.get("uuid")) != null);
            case "POST /twilio/token": // names the caller and the voice application's webhook (Call in stubs/com/twilio/voice)
                return List.of("twilio-" + (++seq) + "/" + me + "@http://" + s.getHeaders().get("host") + "/twilio/voice");

            case "GET /mobile/groups":
                return idNames(groups(me, strict));
            case "GET /mobile/groupsWithMembers": {
                Map<String, String> alias = Map.of("firstName", "firstname", "lastName", "lastname",
                        "avatarPhotoId", "avatarId", "PhoneAddress", "phonenumber");
                ObjectNode r = M.createObjectNode();
                for (JsonNode g : groups(me, strict)) {
                    ObjectNode gm = r.putObject(g.path("id").asText());
                    for (String m : texts(g.get("members"))) {
                        ObjectNode v = gm.putObject(m);
                        for (String k : s.getParameters().getOrDefault("keys", List.of())) {
                            v.put(k, user(m).path(alias.getOrDefault(k, k)).asText(""));
                        }
                    }
                }
                return r;
            }
            case "GET /network/all/members":
            case "GET /network/all/members/presence": {
                List<Object> r = new ArrayList<>();
                for (JsonNode u : db.withArray("users")) {
                    String id = u.path("id").asText();
                    r.add(uri.endsWith("presence") ? obj("uuid", id, "name", name(id), "avatarPhotoId", u.path("avatarId").asText(),
                            "phonenumber", u.path("phonenumber").asText(), "presence", presence(id)) : obj("uuid", id, "name", name(id)));
                }
                return r;
            }

            case "GET /mobile/groupsBalance":
                return balance(me, strict, num(q, "start"), num(q, "end"));
            case "GET /mobile/current": { // the Current tab reads each balance slot's groupName
                ObjectNode balance = balance(me, strict, num(q, "start"), num(q, "end"));
                balance.fields().forEachRemaining(e -> e.getValue().forEach(x -> ((ObjectNode) x).put("groupName",
                        find("groups", "id", e.getKey()).path("name").asText())));
                return obj("states", db.get("states"), "balance", balance, "slots", combined(me, num(q, "start"), num(q, "end")));
            }
            case "GET /mobile/slotsCombined":
                return combined(me, num(q, "from"), num(q, "to"));
            case "PUT /mobile/slot":
                return setSlot(me, num(q, "startTime"), num(q, "endTime"), q.getOrDefault("desc", ""), q.getOrDefault("occurence", "once"));
            case "GET /mobile/monitors": {
                long t = num(q, "time");
                ObjectNode r = M.createObjectNode();
                for (JsonNode g : groups(me, strict)) {
                    ObjectNode gm = r.putObject(g.path("id").asText());
                    for (String m : texts(g.get("members"))) {
                        ObjectNode o = at(m, t, "once");
                        o = o != null ? o : at(m, t, "weekly");
                        gm.set(m, o != null ? o : obj("start", t, "end", t, "value", ""));
                    }
                }
                return r;
            }

            case "GET /mobile/presence":
                return presence(me);
            case "PUT /mobile/presence":
                presence(me).put("lastupdate", now).set("meridian", body);
                return List.of("true");
            case "GET /mobile/presence/configuration":
                return db.get("presenceConfiguration");
            case "PUT /mobile/presence/locationname": { // a location picked by name (a shared network's choice) sends no id
                String name = q.getOrDefault("location", ""), id = q.getOrDefault("locationId", "");
                JsonNode l = find("locations", "name", name);
                return setPresence(me, "true".equals(q.get("presence")), name, id.isEmpty() && l != null ? l.path("id").asText() : id, null);
            }
            case "PUT /mobile/presence/ssid": { // an unknown network or Wi-Fi off (empty SSID) makes the user not present
                JsonNode l = match("ssids", q.get("ssid"));
                boolean present = "true".equals(q.get("presence"));
                return l == null ? present ? List.of(true) : setPresence(me, false, "", "", null)
                        : setPresence(me, present, l.path("name").asText(), l.path("id").asText(), null);
            }
            case "PUT /mobile/presence/manual": {
                String name = q.get("location");
                if (name == null) {
                    presence(me).put("mode", "AUTO");
                    return List.of(true);
                }
                JsonNode l = find("locations", "name", name);
                return setPresence(me, "true".equals(q.get("presence")), name, l != null ? l.path("id").asText() : "", "MAN");
            }
            case "PUT /mobile/presence/minor/bssid":
                return setMinor(me, match("bssids", q.get("bssid")), "true".equals(q.get("useBssidAsDefaultMinorName")) ? q.get("bssid") : "");
            case "PUT /mobile/presence/minor/mac":
                return setMinor(me, match("macAddresses", q.get("mac")), "true".equals(q.get("useMacAsDefaultMinorName")) ? q.get("mac") : "");
            case "PUT /mobile/presence/minor/beacon": {
                JsonNode hit = null;
                for (JsonNode l : db.withArray("locations")) {
                    for (JsonNode b : l.path("beacons")) {
                        if (b.path("uuid").asText().equalsIgnoreCase(q.get("uuid")) && b.path("major").asText().equals(q.get("major"))
                                && b.path("minor").asText().equals(q.get("minor"))) {
                            hit = l;
                        }
                    }
                }
                return setMinor(me, hit, "");
            }
            case "PUT /mobile/presence/minor":
                return setMinor(me, null, q.getOrDefault("location", ""));

            case "GET /mobile/locations": {
                List<String> r = new ArrayList<>();
                for (JsonNode l : db.withArray("locations")) {
                    if (l.path("parent").isNull()) {
                        r.add(l.path("name").asText());
                    }
                }
                return r;
            }
            case "GET /network/locationgroups": {
                List<Object> r = new ArrayList<>();
                for (JsonNode l : db.withArray("locations")) {
                    JsonNode parent = find("locations", "id", l.path("parent").asText(null));
                    r.add(obj("id", l.get("id"), "name", l.get("name"), "parent_id", l.get("parent"),
                            "parent_name", parent == null ? null : parent.get("name")));
                }
                return r;
            }
            case "GET /mobile/locationIdentifiers": {
                List<Object> r = new ArrayList<>();
                for (JsonNode l : db.withArray("locations")) {
                    if (l.path("parent").isNull()) {
                        r.add(obj("locationName", l.get("name"), "locationId", l.get("id"), "ssids", l.get("ssids"), "bssids", l.get("bssids"),
                                "macAddresses", l.get("macAddresses"), "geolocations", l.get("geolocations"), "beacons", l.get("beacons")));
                    }
                }
                return r;
            }
            case "GET /mobile/locations/geocircles": {
                List<Object> r = new ArrayList<>();
                for (JsonNode l : ownLocations(me)) {
                    r.add(obj("id", l.get("id"), "name", l.get("name"), "geolocations", l.get("geolocations")));
                }
                return r;
            }
            case "GET /geofence":
                for (JsonNode l : ownLocations(me)) {
                    if (l.path("geolocations").size() > 0) {
                        return l.path("geolocations").get(0);
                    }
                }
                return obj("latitude", 0.0, "longitude", 0.0, "radius", 0.0);

            case "GET /mobile/alerts": {
                List<Object> r = new ArrayList<>();
                String state = q.getOrDefault("state", "");
                for (JsonNode a : db.withArray("alerts")) {
                    if (a.path("receiver").asText().equals(me) && a.path("creationTime").asLong() > num(q, "since")
                            && (state.isEmpty() || state.equalsIgnoreCase(a.path("state").asText()))) {
                        r.add(((ObjectNode) a.deepCopy()).without("receiver"));
                    }
                }
                return r;
            }
            case "PUT /mobile/alert":
                for (JsonNode a : db.withArray("alerts")) {
                    if (a.path("receiver").asText().equals(me) && a.path("questionID").asText().equals(q.get("questionId"))) {
                        if (body.has("state")) {
                            ((ObjectNode) a).set("state", body.get("state"));
                        }
                        if (body.path("metadata").isObject()) {
                            ((ObjectNode) a).set("metadata", body.get("metadata"));
                        }
                        return a.get("state");
                    }
                }
                return status(Response.Status.BAD_REQUEST);

            case "GET /incident/config/templates": {
                ObjectNode r = M.createObjectNode();
                db.with("alarmTemplates").fields().forEachRemaining(e -> {
                    if (!("true".equals(q.get("excludeSystem")) && e.getValue().path("system").asBoolean())) {
                        r.set(e.getKey(), e.getValue());
                    }
                });
                return r;
            }
            case "GET /incident/config/template":
                return db.with("alarmTemplates").get(db.path("defaultTemplate").asText());
            case "POST /incident": {
                ObjectNode inc = obj("type", body.path("type").asText("ALARM"), "priority", body.path("priority").asInt(),
                        "title", body.path("text").asText(), "text", body.path("text").asText(), "location", body.path("location").asText(""),
                        "alarmConfiguration", obj("text", body.path("text").asText(), "priority", body.path("priority").asInt()), "feed", M.createArrayNode());
                return alarm(me, inc, body.get("receivers"), body, body.path("enableAlarmAppResponse").asBoolean(true),
                        body.path("enableGroupPhoneCallResponse").asBoolean());
            }
            case "POST /incident/preset":
                return preset(me, db.path("defaultTemplate").asText(), body);
            case "GET /incident/recent/": {
                List<JsonNode> r = new ArrayList<>();
                for (JsonNode i : db.withArray("incidents")) {
                    if (i.path("creationSource").asText().equals(me) || responder(i, me) != null) {
                        r.add(i);
                    }
                }
                r.sort((a, b) -> Long.compare(b.path("creationTime").asLong(), a.path("creationTime").asLong()));
                int limit = (int) num(q, "limit");
                return limit > 0 && r.size() > limit ? r.subList(0, limit) : r;
            }
            case "PUT /incident/response": {
                ObjectNode r = responder(find("incidents", "id", q.get("incidentId")), me);
                if (r == null) {
                    return null;
                }
                boolean accept = "true".equals(q.get("response"));
                r.put("confirmed", accept).put("confirmationTime", now);
                for (JsonNode a : db.withArray("alerts")) {
                    if (a.path("receiver").asText().equals(me) && a.path("metadata").path("incidentId").asText().equals(q.get("incidentId"))) {
                        ((ObjectNode) a.get("metadata")).put("responded", true).put("response", accept);
                    }
                }
                return List.of(true);
            }
            case "PUT /incident/response/status": {
                ObjectNode r = responder(find("incidents", "id", q.get("incidentId")), me);
                String type = q.getOrDefault("statusType", "");
                if (r == null || !type.matches("received|read")) {
                    return r == null ? null : status(Response.Status.BAD_REQUEST);
                }
                r.put(type.equals("read") ? "stateReadTimestamp" : "stateReceivedTimestamp", now);
                return List.of(true);
            }

            case "GET /mobile/messages": {
                List<Object> r = new ArrayList<>();
                String since = q.getOrDefault("since", ""), state = q.getOrDefault("status", "");
                for (JsonNode m : db.withArray("messages")) {
                    if (m.path("owner").asText().equals(me) && (since.isEmpty() || m.path("creationTime").asLong() >= Long.parseLong(since))
                            && (state.isEmpty() || state.equalsIgnoreCase(m.path("state").asText()))) {
                        r.add(message(m));
                    }
                }
                int limit = (int) num(q, "limit");
                return limit > 0 && r.size() > limit ? r.subList(0, limit) : r;
            }
            case "POST /mobile/message": {
                for (String owner : texts(body.get("receiver"))) {
                    newMessage(owner, "inbox", "NEW", me, body, now);
                }
                return message(newMessage(me, "outbox", "READ", me, body, now));
            }
            case "PUT /mobile/message":
                for (JsonNode m : db.withArray("messages")) {
                    if (m.path("owner").asText().equals(me) && m.path("id").asText().equals(body.path("id").asText())) {
                        ((ObjectNode) m).set("state", body.get("state"));
                        return m.get("state");
                    }
                }
                return null;

            case "POST /media/audio": {
                String key = "/media/audio/a" + (++seq);
                media.put(key, Files.readAllBytes(Paths.get(files.get("recording"))));
                return List.of("http://" + s.getHeaders().get("host") + key);
            }
            case "POST /mobile/applog": {
                String ticket = "T-" + (++seq);
                ObjectNode t = db.withArray("tickets").addObject().put("ticket", ticket).put("user", me);
                for (String k : List.of("subject", "description", "name", "phone", "email", "log")) {
                    t.put(k, q.get(k));
                }
                return obj("ticket", ticket);
            }
        }

        if (p.length == 3 && call.startsWith("GET /userdata/")) {
            return userData(p[2]);
        }
        if (p.length == 4 && call.startsWith("GET /domain/locations/")) {
            return idNames(ownLocations(p[3]));
        }
        if (p.length == 4 && call.startsWith("GET /incident/id/")) {
            return find("incidents", "id", p[3]);
        }
        if (p.length == 4 && call.startsWith("POST /incident/preset/")) {
            return preset(me, p[3], body);
        }
        if (p.length == 5 && call.matches("GET /network/locations/[^/]+/collections")) {
            Map<String, List<String>> zones = new LinkedHashMap<>();
            for (JsonNode l : db.withArray("locations")) {
                if (l.path("parent").asText().equals(p[3])) {
                    zones.computeIfAbsent(l.path("zone").asText(null), k -> new ArrayList<>()).add(l.path("id").asText());
                }
            }
            List<Object> r = new ArrayList<>();
            zones.forEach((name, ids) -> r.add(obj("name", name, "members", ids)));
            return r;
        }
        if (p.length == 5 && call.matches("POST /user/avatar/[^/]+/photo")) {
            ObjectNode u = user(p[3]);
            if (u == null || files.get("file") == null) {
                return u == null ? null : status(Response.Status.BAD_REQUEST);
            }
            media.put(uri, Files.readAllBytes(Paths.get(files.get("file"))));
            u.put("avatarId", "p" + (++seq));
            return obj("avatarId", u.get("avatarId"));
        }
        if (p.length == 3 && call.startsWith("GET /shortage_precheck/")) {
            return shortage(p[2], num(q, "startTime"), num(q, "endTime"), q.getOrDefault("desc", ""), q.getOrDefault("occurence", "once"));
        }
        return null;
    }

    // ---- state helpers

    /** The app sends md5(PIN) as lowercase hex (LoginActivity); the data file keeps the PIN. */
    private static String md5(String pin) throws Exception {
        return String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(pin.getBytes())));
    }

    private static ObjectNode obj(Object... kv) {
        ObjectNode o = M.createObjectNode();
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], M.valueToTree(kv[i + 1]));
        }
        return o;
    }

    private static List<String> texts(JsonNode a) {
        List<String> r = new ArrayList<>();
        if (a != null) {
            a.forEach(x -> r.add(x.asText()));
        }
        return r;
    }

    private static long num(Map<String, String> q, String k) {
        String v = q.get(k);
        return v == null || v.isEmpty() ? 0 : Long.parseLong(v);
    }

    private static boolean older(String v, String min) {
        String[] a = v.replaceAll("^\\D+", "").split("\\D+"), b = min.split("\\D+");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length && !a[i].isEmpty() ? Integer.parseInt(a[i]) : 0, y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x < y;
            }
        }
        return false;
    }

    private ObjectNode find(String list, String key, String value) {
        for (JsonNode x : db.withArray(list)) {
            if (x.path(key).asText().equals(value)) {
                return (ObjectNode) x;
            }
        }
        return null;
    }

    private ObjectNode user(String id) {
        return find("users", "id", id);
    }

    private String name(String id) {
        return user(id).path("firstname").asText() + " " + user(id).path("lastname").asText();
    }

    private List<JsonNode> groups(String me, boolean strict) {
        List<JsonNode> r = new ArrayList<>();
        for (JsonNode g : db.withArray("groups")) {
            if (!strict || texts(g.get("members")).contains(me)) {
                r.add(g);
            }
        }
        return r;
    }

    private List<JsonNode> ownLocations(String id) {
        List<JsonNode> r = new ArrayList<>();
        if (user(id) != null) {
            for (String l : texts(user(id).get("locations"))) {
                r.add(find("locations", "id", l));
            }
        }
        return r;
    }

    private ObjectNode userData(String id) {
        ObjectNode u = user(id);
        if (u == null) {
            return null;
        }
        ObjectNode r = u.deepCopy();
        r.put("fullname", name(id)).put("domain", db.path("domain").asText()).put("environmentname", db.path("environmentname").asText());
        r.set("locations", idNames(ownLocations(id)));
        r.set("groups", idNames(groups(id, true)));
        return r;
    }

    private static ArrayNode idNames(List<JsonNode> list) {
        ArrayNode r = M.createArrayNode();
        list.forEach(x -> r.add(obj("id", x.get("id"), "name", x.get("name"))));
        return r;
    }

    private ObjectNode presence(String id) {
        ObjectNode p = db.with("presence").with(id);
        if (p.isEmpty()) {
            p.put("mode", "AUTO").put("present", false).put("location", "").put("major", "").put("minorName", "").put("lastupdate", 0L);
        }
        return p;
    }

    /** Automatic updates (mode null) wait while the user has set a manual presence. */
    private List<Boolean> setPresence(String me, boolean present, String name, String id, String mode) {
        ObjectNode p = presence(me);
        if (mode == null && "MAN".equals(p.path("mode").asText())) {
            return List.of(true);
        }
        if (mode != null) {
            p.put("mode", mode);
        }
        String major = p.path("major").asText();
        if (present) {
            p.put("present", true).put("location", name).put("major", id);
        } else if (name.isEmpty() || name.equals(p.path("location").asText()) || id.equals(major)) {
            p.put("present", false).put("location", "").put("major", "");
        }
        if (!p.path("major").asText().equals(major)) {
            p.put("minorName", "");
        }
        p.put("lastupdate", System.currentTimeMillis());
        return List.of(true);
    }

    private List<Boolean> setMinor(String me, JsonNode location, String fallback) {
        presence(me).put("minorName", location != null ? location.path("name").asText() : fallback).put("lastupdate", System.currentTimeMillis());
        return List.of(true);
    }

    private JsonNode match(String field, String value) {
        for (JsonNode l : db.withArray("locations")) {
            for (String v : texts(l.get(field))) {
                if (v.equalsIgnoreCase(value)) {
                    return l;
                }
            }
        }
        return null;
    }

    // ---- agenda: slots are "once" or "weekly" (repeating every week from their start)

    private static ObjectNode slot(String owner, long start, long end, String value, String occurence) {
        if (occurence.equals("weekly")) {
            long len = Math.min(end - start, WEEK);
            start = Math.floorMod(start, WEEK);
            end = start + len;
        }
        return obj("owner", owner, "start", start, "end", end, "value", value, "occurence", occurence);
    }

    /** The owner's slot of one occurence around t, with the times of that occurrence. */
    private ObjectNode at(String owner, long t, String occurence) {
        for (JsonNode x : db.withArray("slots")) {
            if (x.path("owner").asText().equals(owner) && x.path("occurence").asText().equals(occurence)) {
                long s = x.path("start").asLong(), len = x.path("end").asLong() - s;
                long from = occurence.equals("weekly") ? t - Math.floorMod(t - s, WEEK) : s;
                if (from <= t && t < from + len) {
                    return obj("start", from, "end", from + len, "value", x.get("value"));
                }
            }
        }
        return null;
    }

    private static String value(JsonNode slot) {
        return slot == null ? "" : slot.path("value").asText();
    }

    /** A one-off slot hides the weekly one. */
    private String label(String owner, long t) {
        String once = value(at(owner, t, "once"));
        return once.isEmpty() ? value(at(owner, t, "weekly")) : once;
    }

    /** [from, to) cut at every slot edge of the given owners. */
    private List<long[]> segments(Collection<String> owners, long from, long to) {
        List<long[]> r = new ArrayList<>();
        if (to <= from) {
            return r;
        }
        TreeSet<Long> cuts = new TreeSet<>(List.of(from, to));
        for (JsonNode x : db.withArray("slots")) {
            if (owners.contains(x.path("owner").asText())) {
                long s = x.path("start").asLong(), e = x.path("end").asLong();
                if (x.path("occurence").asText().equals("weekly")) {
                    for (long k = Math.floorDiv(from - s, WEEK) - 1; s + k * WEEK < to; k++) {
                        cuts.add(s + k * WEEK);
                        cuts.add(e + k * WEEK);
                    }
                } else {
                    cuts.add(s);
                    cuts.add(e);
                }
            }
        }
        Long prev = null;
        for (long c : cuts.subSet(from, true, to, true)) {
            if (prev != null) {
                r.add(new long[]{prev, c});
            }
            prev = c;
        }
        return r;
    }

    private List<Object> combined(String me, long from, long to) throws IOException {
        List<Object> r = new ArrayList<>();
        for (long[] seg : segments(List.of(me), from, to)) {
            ObjectNode v = M.createObjectNode();
            JsonNode once = at(me, seg[0], "once"), weekly = at(me, seg[0], "weekly");
            if (once != null) {
                v.set("event", once.get("value"));
            }
            if (weekly != null) {
                v.set("weekly", weekly.get("value"));
            }
            if (v.size() > 0) {
                r.add(obj("start", seg[0], "end", seg[1], "value", M.writeValueAsString(v)));
            }
        }
        return r;
    }

    private ObjectNode balance(String me, boolean strict, long from, long to) {
        ObjectNode r = M.createObjectNode();
        for (JsonNode g : groups(me, strict)) {
            List<String> members = texts(g.get("members"));
            ArrayNode list = r.putArray(g.path("id").asText());
            for (long[] seg : segments(members, from, to)) {
                int available = 0;
                for (String m : members) {
                    available += label(m, seg[0]).startsWith("available") ? 1 : 0;
                }
                list.add(obj("start", seg[0], "end", seg[1], "wish", g.path("wish").asInt(), "diff", available - g.path("wish").asInt()));
            }
        }
        return r;
    }

    /** Replaces the owner's slots of this occurence within [start, end); an empty label only clears. */
    private boolean setSlot(String me, long start, long end, String label, String occurence) {
        boolean weekly = occurence.equals("weekly");
        ObjectNode n = slot(me, start, end, label, occurence);
        long a = n.path("start").asLong(), b = n.path("end").asLong();
        ArrayNode keep = M.createArrayNode();
        for (JsonNode x : db.withArray("slots")) {
            long s = x.path("start").asLong(), e = x.path("end").asLong();
            Long shift = null;
            if (x.path("owner").asText().equals(me) && x.path("occurence").asText().equals(occurence)) {
                for (long k : weekly ? new long[]{0, -WEEK, WEEK} : new long[]{0}) {
                    if (shift == null && s + k < b && a < e + k) {
                        shift = k;
                    }
                }
            }
            if (shift == null) {
                keep.add(x);
                continue;
            }
            if (s + shift < a) {
                keep.add(slot(me, s, a - shift, x.path("value").asText(), occurence));
            }
            if (e + shift > b) {
                keep.add(slot(me, b - shift, e, x.path("value").asText(), occurence));
            }
        }
        if (!label.isEmpty()) {
            keep.add(n);
        }
        db.set("slots", keep);
        return true;
    }

    /** Per group of the user: where setting desc would change the shortage (wish minus available, at least 0). */
    private List<Object> shortage(String who, long from, long to, String desc, String occurence) {
        List<Object> r = new ArrayList<>();
        for (JsonNode g : groups(who, true)) {
            List<String> members = texts(g.get("members"));
            for (long[] seg : segments(members, from, to)) {
                int before = 0, after = 0;
                for (String m : members) {
                    String now = label(m, seg[0]), then = now;
                    if (m.equals(who)) {
                        String once = occurence.equals("once") ? desc : value(at(who, seg[0], "once"));
                        then = !once.isEmpty() ? once : occurence.equals("weekly") ? desc : value(at(who, seg[0], "weekly"));
                    }
                    before += now.startsWith("available") ? 1 : 0;
                    after += then.startsWith("available") ? 1 : 0;
                }
                int wish = g.path("wish").asInt(), sb = Math.max(0, wish - before), sa = Math.max(0, wish - after);
                if (sb != sa) {
                    r.add(obj("at", seg[0], "before", sb, "after", sa, "groups", List.of(g.path("id").asText())));
                }
            }
        }
        return r;
    }

    // ---- incidents, alerts and messages

    private Object preset(String me, String id, JsonNode body) {
        JsonNode cfg = db.with("alarmTemplates").get(id);
        if (cfg == null) {
            return null;
        }
        JsonNode feed = body.path("feed").isArray() ? body.get("feed") : M.createArrayNode();
        String location = body.path("locations").asText(presence(me).path("location").asText());
        ObjectNode inc = obj("type", "ALARM", "priority", cfg.path("priority").asInt(), "title", cfg.get("name"), "text", cfg.get("text"),
                "location", location, "alarmConfiguration", ((ObjectNode) cfg.deepCopy()).put("baseTemplateId", id), "feed", feed);
        return alarm(me, inc, cfg.get("receivers"), body, cfg.path("enableAlarmAppResponse").asBoolean(true),
                cfg.path("enableGroupPhoneCallResponse").asBoolean());
    }

    /** Stores the incident and gives each receiver (group, user or preset:all, after the presence filters) a responder entry and an alert. */
    private List<String> alarm(String me, ObjectNode inc, JsonNode receivers, JsonNode filters, boolean appResponse, boolean groupCall) {
        long now = System.currentTimeMillis();
        String id = "inc" + (++seq);
        inc.put("id", id).put("creationSource", me).put("creationTime", now).put("expiryTime", now + 24 * 3600 * 1000L)
                .put("closingTime", 0L).putNull("closingSource");
        Set<String> to = new LinkedHashSet<>();
        for (String r : texts(receivers)) {
            JsonNode g = find("groups", "id", r);
            if (r.equals("preset:all")) {
                db.withArray("users").forEach(u -> to.add(u.path("id").asText()));
            } else if (g != null) {
                to.addAll(texts(g.get("members")));
            } else if (user(r) != null) {
                to.add(r);
            }
        }
        String presentAt = filters.path("presentAtExactLocationName").isTextual() ? filters.get("presentAtExactLocationName").asText() : null;
        String memberOf = filters.path("locationName").asText(null);
        to.removeIf(u -> filters.path("presentOnly").asBoolean() && (!presence(u).path("present").asBoolean()
                || presentAt != null && !presentAt.equals(presence(u).path("major").asText()))
                || memberOf != null && !texts(user(u).get("locations")).contains(memberOf));
        // the incident's configuration as the app reads it: the sender and the receivers resolved to users
        ((ObjectNode) inc.get("alarmConfiguration")).put("sender", me).set("rawReceivers", receivers);
        ((ObjectNode) inc.get("alarmConfiguration")).set("receivers", M.valueToTree(to));
        ArrayNode responders = inc.putArray("responders");
        for (String u : to) {
            responders.add(obj("id", u, "initialAvailability", label(u, now).startsWith("available"), "confirmed", null,
                    "confirmationTime", 0, "present", presence(u).path("present").asBoolean(), "firstPresentTime", 0,
                    "stateReceivedTimestamp", 0, "stateReadTimestamp", 0, "creationTime", now));
            ObjectNode meta = obj("incidentId", id, "priority", inc.get("priority"), "source", me, "location", inc.get("location"), "feed", inc.get("feed"));
            JsonNode conference = find("channels", "adapterType", "conference");
            if (groupCall && conference != null) {
                meta.set("phonenumber", conference.get("address"));
            }
            List<Object> answers = new ArrayList<>();
            for (String a : appResponse ? List.of("accept", "reject") : List.<String>of()) {
                answers.add(obj("answerID", a, "answerText", a.equals("accept") ? "Ik kom" : "Ik kom niet",
                        "callback", "paige://app/alarm?incidentId=" + id + "&response=" + a));
            }
            db.withArray("alerts").add(obj("questionID", "q" + (++seq), "receiver", u, "questionText", inc.get("text"),
                    "creationTime", now, "state", "NEW", "answers", answers, "metadata", meta));
        }
        db.withArray("incidents").add(inc);
        return List.of(id);
    }

    private static ObjectNode responder(JsonNode incident, String me) {
        if (incident != null) {
            for (JsonNode r : incident.path("responders")) {
                if (r.path("id").asText().equals(me)) {
                    return (ObjectNode) r;
                }
            }
        }
        return null;
    }

    private ObjectNode newMessage(String owner, String box, String state, String sender, JsonNode body, long now) {
        ObjectNode m = obj("id", "m" + (++seq), "owner", owner, "box", box, "state", state, "sender", sender,
                "receiver", body.path("receiver"), "creationTime", now, "subject", body.get("subject"), "message", body.get("message"));
        db.withArray("messages").add(m);
        return m;
    }

    private static ObjectNode message(JsonNode m) {
        ObjectNode r = m.deepCopy();
        r.set("agent", r.remove("owner"));
        return r;
    }

    // ---- websocket /ws: the conference rooms

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) {
        return new Ws(handshake, uid(handshake));
    }

    private void publish(JsonNode room) {
        for (Ws w : sockets) {
            if (w.subscribed) {
                w.trySend(obj("type", "publish", "topic", "conference", "id", "updates", "data", room));
            }
        }
    }

    /** Makes the user a participant of that room only (of none when null) and publishes the rooms that changed. */
    private List<Boolean> joinRoom(String user, String roomId) {
        for (JsonNode r : db.withArray("rooms")) {
            boolean changed = false;
            for (Iterator<JsonNode> it = r.withArray("participants").elements(); it.hasNext(); ) {
                if (it.next().path("user").asText().equals(user)) {
                    it.remove();
                    changed = true;
                }
            }
            if (r.path("id").asText().equals(roomId)) {
                ((ObjectNode) r).withArray("participants").addObject().put("user", user).put("claim", false);
                changed = true;
            }
            if (changed) {
                publish(r);
            }
        }
        return List.of(true);
    }

    private class Ws extends WebSocket {
        final String user;
        boolean subscribed;
        ObjectNode room;

        Ws(IHTTPSession handshake, String user) {
            super(handshake);
            this.user = user;
        }

        void trySend(JsonNode frame) {
            try {
                send(M.writeValueAsString(frame));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /** Sets this user's claim in the room the user is in, or else in the default room. */
        void claim(boolean on) {
            ObjectNode in = null;
            for (JsonNode r : db.withArray("rooms")) {
                for (JsonNode p : r.path("participants")) {
                    in = p.path("user").asText().equals(user) ? (ObjectNode) r : in;
                }
            }
            if (in == null) {
                in = find("rooms", "type", "default");
                in.withArray("participants").addObject().put("user", user);
                room = in;
            }
            for (JsonNode p : in.path("participants")) {
                if (p.path("user").asText().equals(user)) {
                    ((ObjectNode) p).put("claim", on);
                }
            }
            publish(in);
        }

        @Override
        protected void onOpen() {
            sockets.add(this);
        }

        @Override
        protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean remote) {
            sockets.remove(this);
            synchronized (BackendServer.this) {
                if (room != null) {
                    for (Iterator<JsonNode> it = room.withArray("participants").elements(); it.hasNext(); ) {
                        if (it.next().path("user").asText().equals(user)) {
                            it.remove();
                        }
                    }
                    publish(room);
                }
            }
        }

        @Override
        protected void onMessage(WebSocketFrame frame) {
            synchronized (BackendServer.this) {
                try {
                    JsonNode m = M.readTree(frame.getTextPayload());
                    String type = m.path("type").asText();
                    if ("conference".equals(m.path("subscribe").asText()) || type.equals("subscribe") && "conference".equals(m.path("topic").asText())) {
                        subscribed = true;
                    } else if (type.equals("GET") && "conference/room".equals(m.path("path").asText())) {
                        trySend(obj("id", m.path("id").asText(), "data", db.withArray("rooms")));
                    } else if (type.equals("PUT") && "conference/participant".equals(m.path("path").asText())) {
                        claim(m.path("body").path("claim").asBoolean());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPong(WebSocketFrame pong) {
        }

        @Override
        protected void onException(IOException e) {
        }
    }
}
