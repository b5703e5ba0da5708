// Stand-in for the app's backend, its blob storage and the outside web APIs it calls (places
// autosuggest and search, reverse geocoding, static maps, feedback submission, Microsoft Graph
// /me): one in-process server on the JDK's HTTP server, its data from seed.json.
package replacement;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.obririo.hashmaps.BuildConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stands in for the app's backend and the outside web APIs it calls, none of which can be reached
 * here: the Hashmaps API (/api/v2/...) and its blob storage (/blob/...), the maps REST service's
 * reverse geocoding and static map images (/virtualearth/...), the places autosuggest API
 * (/bingapis/...), the places search and the feedback submission (/obririo/...) and Microsoft
 * Graph's /v1.0/me (/graph/...). BuildConfig points each service's base URL at this server, which
 * routes on the path alone.
 * <p>
 * One in-process JDK HTTP server on localhost:{@link #PORT} with daemon threads. Its data lives in
 * memory, loaded from seed.json beside this file (class path resource "replacement/seed.json",
 * else the file stubs/server/replacement/seed.json under the working directory), and every answer
 * is computed from that data, the request and what earlier requests changed.
 * <p>
 * Rules of the stand-in:
 * <ul>
 * <li>Hashmaps API auth: {@code Authorization: Basic base64(key[:userId][:token])}. A wrong key
 * gives 401; so does a POST or DELETE for a user who has a SecretKey without that key as token
 * (GETs carry no token and are not checked for it). AddUser is the exception: it is what hands out
 * the SecretKey, so it is trusted on the provider token in its body (not checkable here); so is
 * SignOut, which the app sends with the very token that was refused when an answer was 401 and
 * which only lets the device go. An unknown userId is taken as a new anonymous user with that id.</li>
 * <li>The unseen feeds (GetTags, GetTagsNearMe) hand out each unseen story once per round and
 * query; when a round has nothing left they answer [] and the next call starts a new round, as
 * does a call with another query of the same feed.</li>
 * <li>Microsoft Graph /v1.0/me: the bearer token is not decoded. A token listed in the seed's
 * graphAccounts (there: the access token the MSAL stand-in in stubs/sdk issues) or registered with
 * {@link #putGraphAccount} answers that account; any other token gets an account derived from the
 * token string (its SHA-256), kept so the same token always answers the same account.</li>
 * <li>Images are small PNGs made here: photos 320x240, thumbnails 160x120, topic photos 200x200,
 * icons 32x32, profile photos size x size, static maps of the requested mapSize.</li>
 * </ul>
 */
public final class ReplacementServer {

    /** The port of the app's setting, BuildConfig.SERVICE_HOST ("localhost:<port>/"). */
    public static final int PORT = Integer.parseInt(BuildConfig.SERVICE_HOST.replaceAll("\\D", ""));

    /**
     * Class.getResourceAsStream resolves this name against the class's own package, so the class
     * path is searched for replacement/seed.json. reset falls back to SEED_FILE, read relative to
     * the working directory, only when that resource is absent.
     */
    private static final String SEED_RESOURCE = "seed.json";
    private static final String SEED_FILE = "stubs/server/replacement/seed.json";
    /** The system property that holds the running HttpServer, shared by all class loaders. */
    private static final String RUNNING_KEY = "replacement.ReplacementServer.running";
    /**
     * The first field of the decoded Basic credentials must equal this exactly. Otherwise
     * authorize answers 401 before any endpoint runs, including endpoints that take no user.
     */
    private static final String CLIENT_AUTH_KEY = BuildConfig.CLIENT_AUTH_KEY;
    /**
     * Default page size wherever resultsCount is absent or empty. The unseen feeds and the seen
     * feeds always use it, because they read no resultsCount.
     */
    private static final int PAGE = 10;
    /**
     * exploreMap answers at most this many of the newest matching stories and takes no paging
     * parameters.
     */
    private static final int MAP_PIN_LIMIT = 100;
    /**
     * The default account type. AddUser accepts only 1..3, so a user still of type 4 has not
     * signed in through AddUser, unless the seed gave it that type.
     */
    private static final int ACCOUNT_ANONYMOUS = 4;
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Negating dateAdded turns the ascending key into newest first. For example, stories added at
     * 2000 and 1000 get keys -2000 and -1000, so the 2000 story comes first. List.sort is stable,
     * so stories with equal dates keep seed order.
     */
    private static final Comparator<Story> NEWEST = Comparator.comparingLong((Story s) -> -s.dateAdded);
    /**
     * Every date sent has millisecond precision and a literal Z in UTC. parseDate reads this form
     * back, so dates the app echoes as beforeDateTime cursors round-trip to the same epoch
     * milliseconds.
     */
    private static final DateTimeFormatter DATE_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).withZone(ZoneOffset.UTC);

    /**
     * The server this copy of the class started. start compares it with the JVM-wide system
     * property to tell its own running server from one started by another class loader.
     */
    private static HttpServer sServer;

    /**
     * Category id to name, in seed order. That order is the order of GetCategories, of topic
     * suggestions and of the per-topic saved groups.
     */
    private static final Map<Integer, String> sCategories = new LinkedHashMap<>();
    /**
     * Sent unchanged by GetFilters. It is also the marker start checks: it stays null until the
     * first reset has loaded a seed in this class loader.
     */
    private static ArrayNode sFilters;
    /**
     * Keyed by city name, because entities name their city by name and every lookup goes through
     * sCities.get(e.city).
     */
    private static final Map<String, City> sCities = new LinkedHashMap<>();
    /**
     * Keyed by id in seed order. Feeds and searches iterate this order and then sort stably, so
     * ties keep seed order.
     */
    private static final Map<String, Entity> sEntities = new LinkedHashMap<>();
    private static final Map<String, User> sUsers = new LinkedHashMap<>();
    private static final Map<String, Story> sStories = new LinkedHashMap<>();
    /**
     * Feedback bodies in arrival order; its size after an append gives the returned id, so the
     * first submission is feedback-1.
     */
    private static final List<JsonNode> sFeedback = new ArrayList<>();
    private static final List<String> sFlags = new ArrayList<>();
    private static final List<String> sRequests = new ArrayList<>();
    /**
     * Bearer token to the /me answer. The same ObjectNode is returned on every call for that
     * token.
     */
    private static final Map<String, ObjectNode> sGraphAccounts = new HashMap<>();
    /**
     * Next number for ids of the form "u" + n. reset sets it to 100, and newUser skips numbers
     * already taken by seeded or header-created users.
     */
    private static int sNextUser;
    /**
     * Next number for comment ids of the form "c" + n, starting at 100 after each reset.
     */
    private static int sNextComment;
    /**
     * The last time now() handed out. reset does not touch it, so times keep increasing across
     * resets within one class loader.
     */
    private static long sLastTime;

    private ReplacementServer() {
    }

    // ---------------------------------------------------------------------------------------------
    // The data

    /**
     * A user of the app; tests read these fields, only the server writes them. Times are epoch
     * milliseconds.
     */
    public static final class User {
        public final String uid;
        public String name = "";
        public String externalId;
        /**
         * Stays 4 until AddUser sets a type from 1 to 3.
         */
        public int accountType = ACCOUNT_ANONYMOUS;
        public String email = "";
        /**
         * Null until AddUser creates it, unless the seed sets one. While it is null, authorize
         * lets this user's POSTs and DELETEs through without a token.
         */
        public String secretKey;
        public String homeCity;
        /**
         * Boxed so that null means no home. updateUserInfo sets or clears it together with
         * homeCity and homeLongitude.
         */
        public Double homeLatitude;
        public Double homeLongitude;
        public boolean contactSettingEmail;
        /**
         * New users start with notifications on and e-mail contact off.
         */
        public boolean contactSettingNotification = true;
        /**
         * Topic ids the user chose. saveCategories keeps only ids present in sCategories. An empty
         * set makes GetTags match every story, because inCategories treats no topics as no filter.
         */
        public final Set<Integer> categories = new LinkedHashSet<>();
        /**
         * Story id to the time it was saved. The times order the saves lists and serve as their
         * beforeDateTime cursor. Ids of deleted stories can remain here; timed and existing skip
         * them.
         */
        public final Map<String, Long> saves = new HashMap<>();
        public final Map<String, Long> visits = new HashMap<>();
        /**
         * Story id to the time it was seen. A story in here is left out of the unseen feeds and
         * listed by the seen feeds. The seed never fills it.
         */
        public final Map<String, Long> seen = new HashMap<>();
        /**
         * The like and dislike handlers each remove the story from the other map, so a story is in
         * at most one of the two.
         */
        public final Map<String, Long> likes = new HashMap<>();
        public final Map<String, Long> dislikes = new HashMap<>();
        /**
         * Device ids now bound to this user. moveDevice takes a device off every other user first,
         * so each device belongs to at most one user.
         */
        public final Set<String> devices = new LinkedHashSet<>();
        /** Stories handed out by the unseen feeds in the current round, by query. */
        final Map<String, Set<String>> delivered = new HashMap<>();

        User(String uid) {
            this.uid = uid;
        }
    }

    /** A story ("tag"). */
    public static final class Story {
        public final String id;
        public final String title;
        public final String description;
        public final String entityId;
        public final String sourceUid;
        public final long dateAdded;
        public final List<Integer> categories = new ArrayList<>();
        public final List<Photo> photos = new ArrayList<>();
        public final List<Comment> comments = new ArrayList<>();
        /**
         * Grows by ScoreType (1..4) on each UpdateTagScore. GetUserInfo adds the like count on top
         * when it scores the author.
         */
        public int score;
        /**
         * Empty when the seed has none, because it is always sent as DescriptionAttribute.
         * attributionTitle and icon stay null instead and are then left out of the JSON.
         */
        final String attribution;
        final String attributionTitle;
        final String icon;

        /**
         * Id, Title, Description, Entity, Source and DateAdded are read with get, so a seed story
         * without one of them fails reset with a NullPointerException. Entity must name a seeded
         * entity, and Categories should hold at least one id, because tagJson reads the entity's
         * coordinates and categories.get(0) without checks.
         */
        Story(JsonNode n) {
            id = n.get("Id").asText();
            title = n.get("Title").asText();
            description = n.get("Description").asText();
            entityId = n.get("Entity").asText();
            sourceUid = n.get("Source").asText();
            dateAdded = parseDate(n.get("DateAdded").asText());
            attribution = n.path("Attribution").asText("");
            attributionTitle = text(n, "AttributionTitle");
            icon = text(n, "Icon");
            for (JsonNode c : n.path("Categories")) {
                categories.add(c.asInt());
            }
            for (JsonNode p : n.path("Photos")) {
                photos.add(new Photo(p.get("Id").asText(), p.get("By").asText()));
            }
            for (JsonNode c : n.path("Comments")) {
                comments.add(new Comment(c.get("Id").asText(), id, c.get("By").asText(),
                        c.get("Text").asText(), parseDate(c.get("DateAdded").asText())));
            }
        }
    }

    /**
     * uid is the user who added the photo; photo and thumbnail URLs are built from id alone.
     */
    public static final class Photo {
        public final String id;
        public final String uid;

        Photo(String id, String uid) {
            this.id = id;
            this.uid = uid;
        }
    }

    public static final class Comment {
        public final String id;
        public final String tagId;
        public final String uid;
        public final String text;
        public final long dateAdded;

        Comment(String id, String tagId, String uid, String text, long dateAdded) {
            this.id = id;
            this.tagId = tagId;
            this.uid = uid;
            this.text = text;
            this.dateAdded = dateAdded;
        }
    }

    /**
     * radius is used only by box, to size the extent of a city, region or country place.
     */
    private static final class City {
        final String name;
        final String region;
        final String country;
        final String countryIso;
        final double lat;
        final double lon;
        final int radius;

        City(JsonNode n) {
            name = n.get("Name").asText();
            region = n.get("Region").asText();
            country = n.get("Country").asText();
            countryIso = n.get("CountryIso").asText();
            lat = n.get("Latitude").asDouble();
            lon = n.get("Longitude").asDouble();
            radius = n.get("RadiusMeters").asInt();
        }

        boolean isUS() {
            return "US".equals(countryIso);
        }

        /**
         * US cities show "Name, Region" and others "Name, Region, Country". For example, Portland
         * in Oregon, US gives "Portland, Oregon", and Lyon in Auvergne-Rhône-Alpes, France gives
         * "Lyon, Auvergne-Rhône-Alpes, France".
         */
        String display() {
            return name + ", " + regionDisplay();
        }

        String regionDisplay() {
            return isUS() ? region : region + ", " + country;
        }
    }

    /**
     * city is the key of a City in sCities, and area is optional (null when absent or JSON null).
     * rating is copied into the entity JSON as it is.
     */
    private static final class Entity {
        final String id;
        final String name;
        final int type;
        final String city;
        final String area;
        final double lat;
        final double lon;
        final JsonNode rating;
        final JsonNode facts;

        Entity(JsonNode n) {
            id = n.get("Id").asText();
            name = n.get("Name").asText();
            type = n.get("Type").asInt();
            city = n.get("City").asText();
            area = text(n, "Area");
            lat = n.get("Latitude").asDouble();
            lon = n.get("Longitude").asDouble();
            rating = n.get("Rating");
            facts = n.path("Facts");
        }
    }

    /**
     * A place the app can search by: 1 area, 2 city (locality), 3 region, 4 country, 5 entity.
     */
    private static final class Place {
        /**
         * city is set for every type, taken from the entity the place was built from; entity is
         * set only for type 5.
         */
        final int type;
        final String name;
        final String display;
        final City city;
        final Entity entity;

        Place(int type, String name, String display, City city, Entity entity) {
            this.type = type;
            this.name = name;
            this.display = display;
            this.city = city;
            this.entity = entity;
        }
    }

    /** An answer with a status other than 200. */
    private static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            // Turning off suppression and the stack trace makes the exception cheap to throw as
            // ordinary control flow. handle turns it into its code and a {"Message": ...} body.
            super(message, null, false, false);
            this.code = code;
        }
    }

    /** One request: method, path, query (keys lower-cased), JSON body, and the caller. */
    private static final class Req {
        final HttpExchange exchange;
        final String method;
        final String path;
        /**
         * A sorted map, so feedKey yields the same string whatever order the app sends parameters
         * in.
         */
        final Map<String, List<String>> query = new TreeMap<>();
        /**
         * Built from the request's Host header, so every image URL in an answer points back to the
         * host and port the app used.
         */
        final String base;
        JsonNode body;
        /**
         * Set by api through authorize. It is null for routes outside /api/v2 and for API calls
         * whose Authorization names no user.
         */
        User user;

        Req(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
            // Each pair is URL-decoded, and keys are lower-cased. A repeated key keeps all its
            // values in order, and a key without '=' gets "". For example,
            // "catId=1&catId=3&Radius" gives {catid=[1, 3], radius=[""]}.
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    if (pair.isEmpty()) {
                        continue;
                    }
                    int eq = pair.indexOf('=');
                    String key = decode(eq < 0 ? pair : pair.substring(0, eq)).toLowerCase(Locale.US);
                    String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                    List<String> values = query.get(key);
                    if (values == null) {
                        query.put(key, values = new ArrayList<>());
                    }
                    values.add(value);
                }
            }
            // The body is read for every method. A non-empty body that is not JSON fails with 400
            // before any routing, even on a GET.
            byte[] bytes = readAll(exchange.getRequestBody());
            if (bytes.length > 0) {
                try {
                    body = JSON.readTree(bytes);
                } catch (IOException e) {
                    throw new Fail(400, "body is not JSON");
                }
            }
        }

        /**
         * Keys match case-insensitively, and only the first of repeated values is returned.
         */
        String q(String key) {
            List<String> values = query.get(key.toLowerCase(Locale.US));
            return values == null ? null : values.get(0);
        }

        /**
         * Only an absent key fails; an empty value such as "userId=" counts as present.
         */
        String need(String key) {
            String value = q(key);
            if (value == null) {
                throw new Fail(400, "missing " + key);
            }
            return value;
        }

        /**
         * An absent or empty value gives the fallback; surrounding spaces are trimmed; anything
         * else that is not an int gives 400.
         */
        int i(String key, int fallback) {
            String value = q(key);
            try {
                return value == null || value.isEmpty() ? fallback : Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                throw new Fail(400, "bad " + key);
            }
        }

        double d(String key) {
            try {
                return Double.parseDouble(need(key).trim());
            } catch (NumberFormatException e) {
                throw new Fail(400, "bad " + key);
            }
        }

        /**
         * Reads every catId value. An empty result means "no topic filter" to inCategories.
         */
        Set<Integer> catIds() {
            Set<Integer> ids = new HashSet<>();
            List<String> values = query.get("catid");
            if (values != null) {
                for (String v : values) {
                    try {
                        ids.add(Integer.parseInt(v.trim()));
                    } catch (NumberFormatException e) {
                        throw new Fail(400, "bad catId");
                    }
                }
            }
            return ids;
        }

        /** The request's query without the device suffix, to tell feeds apart. */
        String feedKey(String name) {
            // devicetype and version are dropped so that app builds do not split a feed's rounds.
            // For example, /api/v2/GetTags?deviceType=a&version=2 gives "/api/v2/GetTags{}".
            // unseenFeed relies on this path-plus-"{" prefix.
            Map<String, List<String>> rest = new TreeMap<>(query);
            rest.remove("devicetype");
            rest.remove("version");
            return name + rest;
        }

        /**
         * Endpoints that act on the caller go through this, so a missing userId in Authorization
         * gives 400, not a NullPointerException.
         */
        User me() {
            if (user == null) {
                throw new Fail(400, "no user in Authorization");
            }
            return user;
        }

        /**
         * Anything other than a JSON object, including an absent body or a JSON array, is rejected
         * with 400.
         */
        JsonNode body() {
            if (body == null || !body.isObject()) {
                throw new Fail(400, "missing body");
            }
            return body;
        }

        void expect(String wanted) {
            if (!wanted.equals(method)) {
                throw new Fail(405, method + " not allowed");
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Start, reset and what tests read

    /**
     * Starts the server once (later calls do nothing), with the seed loaded. Its threads are daemon
     * threads, so it never keeps the JVM alive. A copy of this class in another class loader (another
     * Robolectric sandbox) that started the server before hands the port over to this one.
     */
    public static synchronized void start() {
        // System properties are shared by the whole JVM, unlike the static fields, which each
        // class loader's copy of this class has separately. When the property already holds this
        // copy's own server, there is nothing to do.
        Object running = System.getProperties().get(RUNNING_KEY);
        if (running != null && running == sServer) {
            return;
        }
        // The port is held by another copy's server, which serves that copy's data. It is stopped
        // so this copy can bind the port and answer from its own data.
        if (running instanceof HttpServer) {
            ((HttpServer) running).stop(0);
        }
        // The seed is loaded only on the first start in this class loader; a later restart keeps
        // any changes made here since.
        if (sFilters == null) {
            reset();
        }
        // Lets the starter thread hand back what went wrong, so the failure is thrown on the
        // calling thread after join.
        final Throwable[] failure = new Throwable[1];
        // Threads inherit daemon status from their creator, so the server's own dispatcher thread
        // is started from a daemon thread.
        Thread starter = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpServer server = HttpServer.create(
                            new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
                    // Every path goes to handle, which does its own routing.
                    server.createContext("/", ReplacementServer::handle);
                    // Each concurrent exchange may get its own thread, but handle runs all state
                    // work under the class lock, so requests change the data one at a time.
                    server.setExecutor(Executors.newCachedThreadPool(r -> {
                        Thread t = new Thread(r, "replacement-server");
                        t.setDaemon(true);
                        return t;
                    }));
                    server.start();
                    sServer = server;
                    // Published only after a successful start, so a failed start leaves any
                    // earlier property value in place.
                    System.getProperties().put(RUNNING_KEY, server);
                } catch (IOException | RuntimeException | Error e) {
                    failure[0] = e;
                }
            }
        });
        starter.setDaemon(true);
        starter.start();
        try {
            // start returns only after the server is bound or the attempt has failed.
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (failure[0] != null) {
            throw new IllegalStateException("the replacement server did not start", failure[0]);
        }
    }

    /**
     * Reloads the seed and forgets every change, feedback, flag, request and added Graph account.
     */
    public static synchronized void reset() {
        JsonNode seed;
        // Class path first; otherwise a missing file surfaces as UncheckedIOException from the
        // FileInputStream.
        InputStream in = ReplacementServer.class.getResourceAsStream(SEED_RESOURCE);
        try {
            if (in == null) {
                in = new FileInputStream(SEED_FILE);
            }
            seed = JSON.readTree(in);
            in.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Everything is cleared before loading, so nothing from before the reset survives except
        // sLastTime. sFilters is replaced below rather than cleared.
        sCategories.clear();
        sCities.clear();
        sEntities.clear();
        sUsers.clear();
        sStories.clear();
        sFeedback.clear();
        sFlags.clear();
        sRequests.clear();
        sGraphAccounts.clear();
        // Both counters restart, so after a reset user and comment ids repeat the same sequence.
        sNextUser = 100;
        sNextComment = 100;
        for (JsonNode c : seed.get("categories")) {
            sCategories.put(c.get("CatId").asInt(), c.get("Name").asText());
        }
        sFilters = (ArrayNode) seed.get("filters");
        for (JsonNode c : seed.get("cities")) {
            City city = new City(c);
            sCities.put(city.name, city);
        }
        for (JsonNode e : seed.get("entities")) {
            Entity entity = new Entity(e);
            sEntities.put(entity.id, entity);
        }
        // Only Saves, Visits and Likes come from the seed. Seen, dislikes, devices and the
        // unseen-feed rounds start empty for every user.
        for (JsonNode n : seed.get("users")) {
            User u = new User(n.get("Uid").asText());
            u.name = n.path("Name").asText("");
            u.accountType = n.path("AccountType").asInt(ACCOUNT_ANONYMOUS);
            u.externalId = text(n, "ExternalId");
            u.email = n.path("Email").asText("");
            u.secretKey = text(n, "SecretKey");
            u.homeCity = text(n, "HomeCity");
            // HomeLongitude is assumed to be present whenever HomeLatitude is.
            if (n.has("HomeLatitude")) {
                u.homeLatitude = n.get("HomeLatitude").asDouble();
                u.homeLongitude = n.get("HomeLongitude").asDouble();
            }
            for (JsonNode c : n.path("Categories")) {
                u.categories.add(c.asInt());
            }
            readTimes(n.path("Saves"), u.saves);
            readTimes(n.path("Visits"), u.visits);
            readTimes(n.path("Likes"), u.likes);
            sUsers.put(u.uid, u);
        }
        for (JsonNode s : seed.get("stories")) {
            Story story = new Story(s);
            sStories.put(story.id, story);
        }
        // path gives an empty node when the section is absent, so a seed without graphAccounts
        // just registers none.
        for (JsonNode a : seed.path("graphAccounts")) {
            putGraphAccount(a.get("Token").asText(), a.get("displayName").asText(), a.get("userPrincipalName").asText());
        }
    }

    /** The user with this id, or null. */
    public static synchronized User user(String uid) {
        // Returns the live object. Its fields can change as later requests are handled, and
        // reading them is not done under the server's lock.
        return sUsers.get(uid);
    }

    public static synchronized List<User> users() {
        return new ArrayList<>(sUsers.values());
    }

    public static synchronized List<Story> stories() {
        return new ArrayList<>(sStories.values());
    }

    /** The comments the story has now, oldest first; empty for an unknown story. */
    public static synchronized List<Comment> comments(String tagId) {
        Story s = sStories.get(tagId);
        return s == null ? new ArrayList<Comment>() : new ArrayList<>(s.comments);
    }

    /** The feedback submissions received, as posted. */
    public static synchronized List<JsonNode> feedback() {
        return new ArrayList<>(sFeedback);
    }

    /** The flags received, as "tag:&lt;id&gt;:&lt;uid&gt;", "comment:…" or "photo:&lt;tagId&gt;/&lt;photoId&gt;:…". */
    public static synchronized List<String> flags() {
        return new ArrayList<>(sFlags);
    }

    /** Every request received since the last reset, as "METHOD /path?query". */
    public static synchronized List<String> requests() {
        return new ArrayList<>(sRequests);
    }

    /** Makes Graph /v1.0/me answer this account for this bearer token. */
    public static synchronized void putGraphAccount(String token, String displayName, String userPrincipalName) {
        // The id is the first 16 hex digits of the token's SHA-256, so a token gets the same id
        // whether it was seeded, registered here or first seen by graphMe. Calling again with the
        // same token replaces the account.
        ObjectNode account = JSON.createObjectNode();
        account.put("id", sha256(token).substring(0, 16));
        account.put("displayName", displayName);
        account.put("userPrincipalName", userPrincipalName);
        account.put("mail", userPrincipalName);
        sGraphAccounts.put(token, account);
    }

    // ---------------------------------------------------------------------------------------------
    // Routing

    private static void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            Object reply;
            // Parsing and routing run under the same class lock as every test accessor, so tests
            // never see half of a request's changes.
            synchronized (ReplacementServer.class) {
                // Recorded before the request is parsed, so malformed requests still show in
                // requests().
                sRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
                reply = route(new Req(exchange));
            }
            // Handlers return a byte[] only for PNG images; everything else is serialized by
            // Jackson as JSON.
            if (reply instanceof byte[]) {
                type = "image/png";
                out = (byte[]) reply;
            } else {
                out = JSON.writeValueAsBytes(reply);
            }
        } catch (Fail f) {
            // A Fail keeps its status and message.
            code = f.code;
            out = JSON.writeValueAsBytes(obj("Message", f.getMessage()));
        } catch (RuntimeException e) {
            // Any other RuntimeException, such as a NullPointerException from a bad seed
            // reference, becomes a 500 whose message is the exception's toString.
            code = 500;
            out = JSON.writeValueAsBytes(obj("Message", String.valueOf(e)));
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static Object route(Req r) {
        String path = r.path;
        // Prefixes are tested in this order, and anything left over is a 404 Fail.
        if (path.startsWith("/api/v2/")) {
            return api(r, path.substring("/api/v2/".length()));
        }
        if (path.startsWith("/blob/")) {
            return blob(path.substring("/blob/".length()));
        }
        if (path.startsWith("/virtualearth/REST/v1/Locations/")) {
            return reverseGeocode(path.substring("/virtualearth/REST/v1/Locations/".length()));
        }
        if (path.startsWith("/virtualearth/REST/v1/Imagery/Map/")) {
            return staticMap(r);
        }
        if (path.equals("/bingapis/api/v6/Places/AutoSuggest")) {
            return autoSuggest(r);
        }
        if (path.equals("/obririo/api/v7/places/search")) {
            return placesSearch(r);
        }
        if (path.equals("/obririo/customerfeedback/queue/full/submission")) {
            // Feedback must be a POST with a JSON object body, which is stored as received.
            r.expect("POST");
            sFeedback.add(r.body());
            return obj("Id", "feedback-" + sFeedback.size());
        }
        if (path.equals("/graph/v1.0/me")) {
            return graphMe(r);
        }
        throw new Fail(404, "no route for " + path);
    }

    /** The endpoints (lower case) that take POST or DELETE; every other one takes GET. */
    private static final Set<String> POSTS = new HashSet<>(Arrays.asList(
            "addcomment", "addtagdisliked", "addtagliked", "addtagsaved", "addtagseen",
            "addtagvisited", "adduser", "deleteuseraccount", "flagtag", "flagtagcomment",
            "flagtagphoto", "refreshdevice", "registerdevice", "saveusercategories", "signout",
            "undotagsaved", "undotagvisited", "updatetagscore", "updateusercontactsetting",
            "updateuserinfo"));
    /**
     * Names are compared in lower case, and api lower-cases the path segment, so endpoint names
     * match case-insensitively.
     */
    private static final Set<String> DELETES = new HashSet<>(Arrays.asList(
            "deletetag", "deletetagcomment", "deletetagphoto"));

    private static Object api(Req r, String name) {
        String endpoint = name.toLowerCase(Locale.US);
        // Authorization is checked before the method and the endpoint name. A wrong key is 401
        // even for an unknown endpoint, and a header with a new userId creates that user whatever
        // follows.
        r.user = authorize(r, endpoint.equals("adduser") || endpoint.equals("signout"));
        // An unknown endpoint is expected to be a GET, so a POST to a misspelled name answers 405
        // rather than the 404 of the default case.
        r.expect(DELETES.contains(endpoint) ? "DELETE" : POSTS.contains(endpoint) ? "POST" : "GET");
        switch (endpoint) {
            // Devices and users
            case "registerdevice":
                // RegisterDevice always makes a fresh user. RefreshDevice keeps the caller when
                // Authorization names one and first drops the device named in the DeviceID header.
                return registerDevice(r, true);
            case "refreshdevice":
                return registerDevice(r, false);
            case "adduser":
                return addUser(r);
            case "signout":
                // Only the device in the DeviceID header is unbound; the user and its SecretKey
                // stay.
                r.me().devices.remove(deviceHeader(r));
                return JSON.createObjectNode();
            case "deleteuseraccount":
                deleteUser(r.me());
                return JSON.createObjectNode();
            case "getuserinfo":
                return userInfo(r);
            case "updateuserinfo":
                return updateUserInfo(r);
            case "updateusercontactsetting":
                // asBoolean gives false for a missing field, so a body without these keys turns
                // both settings off.
                r.me().contactSettingNotification = r.body().path("ContactSettingNotification").asBoolean();
                r.user.contactSettingEmail = r.body.path("ContactSettingEmail").asBoolean();
                return JSON.createObjectNode();
            case "getuserphoto":
                return userPhoto(r);
            // Interests, filters, places, suggestions
            case "getcategories":
                return categories(r);
            case "saveusercategories":
                return saveCategories(r);
            case "getfilters":
                return sFilters;
            case "getplaces":
                return getPlaces(r);
            case "getsuggestions":
                return suggestions(r);
            case "getentityfacts":
                // An unknown entity gives an empty array rather than a 404.
                Entity entity = sEntities.get(r.need("entityId"));
                return entity == null ? JSON.createArrayNode() : entity.facts;
            case "getnotifications":
                return notifications(r);
            // Story feeds and searches
            case "gettags":
                return unseenFeed(r, interests(r.me()), NEWEST);
            case "gettagsnearme":
                // near and byDistance need userLat and userLon, so a call missing either is a 400
                // even when no radius is sent.
                return unseenFeed(r, near(r).and(inCategories(r.catIds())), byDistance(r));
            case "gettagsseen":
                return seenFeed(r, s -> true);
            case "gettagsnearmeseen":
                return seenFeed(r, near(r).and(inCategories(r.catIds())));
            case "exploremap":
                return exploreMap(r);
            case "searchtagsbytopic":
                // A missing categoryId becomes -1, which no seeded story carries, so the answer is
                // an empty list.
                return search(r, inCategory(r.i("categoryId", -1)), NEWEST);
            case "searchtagsnearby":
                return search(r, inCategory(r.i("categoryId", -1)).and(near(r)), byDistance(r));
            case "searchtagsbyplace":
                // placeType defaults to 2, a city, and region and country narrow the match only
                // when they are sent.
                return search(r, atPlace(r.need("placeName"), r.i("placeType", 2), r.q("placeRegion"),
                        r.q("placeCountry")).and(inCategories(r.catIds())), NEWEST);
            case "searchtagsbyentity":
                final String entityId = r.need("entityId");
                return search(r, inCategories(r.catIds()).and(s -> s.entityId.equals(entityId)),
                        NEWEST);
            case "gettagbyid":
                return tagJson(r, story(r.need("tagId")), true);
            case "gettagphotos":
                return tagPhotos(r);
            case "getusersaves":
                return userFeed(r, r.me().saves, s -> true);
            case "getusersavesnearme":
                return userFeed(r, r.me().saves, near(r));
            case "getusersavesbytopic":
                return userFeed(r, r.me().saves, inCategory(r.i("categoryId", -1)));
            case "getusersavesbyplace":
                return userFeed(r, r.me().saves, atPlace(r.need("placeName"), r.i("placeType", 2), null, null));
            case "getuservisits":
                return userFeed(r, r.me().visits, s -> true);
            case "getusersavesgroups":
                return savedGroups(r);
            // Story actions
            case "addtagseen": {
                // The time is returned so the app can show it, and it is the key the seen feeds'
                // beforeDateTime cursor compares against.
                long now = now();
                r.me().seen.put(bodyStory(r).id, now);
                return obj("DateTimeSeen", date(now));
            }
            case "addtagsaved":
                // put replaces an earlier time, so saving again moves the story to the top of the
                // saves lists.
                r.me().saves.put(bodyStory(r).id, now());
                return JSON.createObjectNode();
            case "undotagsaved":
                r.me().saves.remove(bodyStory(r).id);
                return JSON.createObjectNode();
            case "addtagvisited":
                r.me().visits.put(bodyStory(r).id, now());
                return JSON.createObjectNode();
            case "undotagvisited":
                r.me().visits.remove(bodyStory(r).id);
                return JSON.createObjectNode();
            case "addtagliked":
                r.me().likes.put(bodyStory(r).id, now());
                // A like clears any dislike of the same story, and the next case does the reverse.
                r.user.dislikes.remove(bodyStory(r).id);
                return JSON.createObjectNode();
            case "addtagdisliked":
                r.me().dislikes.put(bodyStory(r).id, now());
                r.user.likes.remove(bodyStory(r).id);
                return JSON.createObjectNode();
            case "updatetagscore": {
                // ScoreType must be 1..4 and is added to the score as it is. For example, two
                // calls with ScoreType 3 raise the score by 6.
                int scoreType = r.body().path("ScoreType").asInt();
                if (scoreType < 1 || scoreType > 4) {
                    throw new Fail(400, "bad ScoreType");
                }
                story(r.body.path("Tag").path("Id").asText(null)).score += scoreType;
                return JSON.createObjectNode();
            }
            case "addcomment":
                return addComment(r);
            case "deletetagcomment": {
                // Only the comment's author may delete it; the story's owner gets 403 for other
                // users' comments.
                Comment comment = comment(story(r.need("tagId")), r.need("commentId"));
                owner(r, comment.uid);
                sStories.get(comment.tagId).comments.remove(comment);
                return JSON.createObjectNode();
            }
            case "flagtagcomment": {
                // Searches every story for the id, and the first match is flagged. No flag is
                // recorded for an unknown id, which gives 404.
                String commentId = text(r.body(), "CommentId");
                for (Story s : sStories.values()) {
                    for (Comment c : s.comments) {
                        if (c.id.equals(commentId)) {
                            sFlags.add("comment:" + c.id + ":" + r.me().uid);
                            return JSON.createObjectNode();
                        }
                    }
                }
                throw new Fail(404, "no comment " + commentId);
            }
            case "flagtag":
                sFlags.add("tag:" + story(r.body().path("Tag").path("Id").asText(null)).id + ":" + r.me().uid);
                return JSON.createObjectNode();
            case "flagtagphoto": {
                Story s = story(r.body().path("Tag").path("Id").asText(null));
                sFlags.add("photo:" + s.id + "/" + photo(s, text(r.body, "azurePhotoGuidId")).id + ":" + r.me().uid);
                return JSON.createObjectNode();
            }
            case "deletetag": {
                // Only the story's source may delete it. Users' saves, visits and seen entries for
                // it stay but are skipped wherever they are read.
                Story s = story(r.need("tagId"));
                owner(r, s.sourceUid);
                sStories.remove(s.id);
                return JSON.createObjectNode();
            }
            case "deletetagphoto": {
                Story s = story(r.need("tagId"));
                Photo p = photo(s, r.need("azurePhotoGuidId"));
                // The story's owner may delete any of its photos; anyone else only photos they
                // added.
                if (!r.me().uid.equals(s.sourceUid)) {
                    owner(r, p.uid);
                }
                s.photos.remove(p);
                return JSON.createObjectNode();
            }
            default:
                throw new Fail(404, "no endpoint " + name);
        }
    }

    /**
     * Checks the Basic header and returns its user (null when it names none).
     */
    private static User authorize(Req r, boolean trustBodyToken) {
        // A missing header or a value that is not Base64 raises a RuntimeException here, which
        // becomes 401.
        String header = r.exchange.getRequestHeaders().getFirst("Authorization");
        String[] parts;
        try {
            // Splitting into at most three parts keeps any ':' inside the token. For example,
            // "key:u7:a:b" gives key, u7 and "a:b".
            parts = new String(Base64.getDecoder().decode(header.substring("Basic ".length()).trim()),
                    StandardCharsets.UTF_8).split(":", 3);
        } catch (RuntimeException e) {
            throw new Fail(401, "no Basic authorization");
        }
        if (!CLIENT_AUTH_KEY.equals(parts[0]) || !header.startsWith("Basic ")) {
            throw new Fail(401, "wrong client key");
        }
        // A header with only the key, or an empty userId, is valid and names no user; endpoints
        // that need one then fail in me() with 400.
        if (parts.length < 2 || parts[1].isEmpty()) {
            return null;
        }
        // An unknown userId is stored at once as a new anonymous user, and it stays even if the
        // request later fails.
        User user = sUsers.get(parts[1]);
        if (user == null) {
            user = new User(parts[1]);
            sUsers.put(user.uid, user);
        }
        boolean changes = !"GET".equals(r.method);
        if (changes && !trustBodyToken && user.secretKey != null
                && (parts.length < 3 || !user.secretKey.equals(parts[2]))) {
            throw new Fail(401, "wrong token for " + user.uid);
        }
        return user;
    }

    // ---------------------------------------------------------------------------------------------
    // Devices and users

    private static ObjectNode registerDevice(Req r, boolean register) {
        // DeviceId is optional, but a JSON object body is not. Without a DeviceId no device moves,
        // and the user is returned all the same.
        String device = text(r.body(), "DeviceId");
        User user = register || r.user == null ? newUser() : r.user;
        if (!register) {
            user.devices.remove(deviceHeader(r));
        }
        moveDevice(device, user);
        return obj("UserId", user.uid);
    }

    private static ObjectNode addUser(Req r) {
        JsonNode b = r.body();
        String externalId = text(b, "ExternalId");
        int type = b.path("UserType").asInt(ACCOUNT_ANONYMOUS);
        // A missing UserType defaults to 4 and so fails this check too.
        if (externalId == null || externalId.isEmpty() || type < 1 || type > 3) {
            throw new Fail(400, "need ExternalId and UserType 1..3");
        }
        User user = null;
        // The user already bound to this provider account is reused; if several match, the last
        // one in map order wins.
        for (User u : sUsers.values()) {
            if (externalId.equals(u.externalId) && u.accountType == type) {
                user = u;
            }
        }
        if (user == null) {
            // The device's anonymous user becomes this account; otherwise a new user is made.
            User current = sUsers.get(b.path("Uid").asText(""));
            if (current == null) {
                current = r.user;
            }
            user = current != null && current.externalId == null ? current : newUser();
            user.externalId = externalId;
            user.accountType = type;
        }
        // Name and Email change only when sent, so a later sign-in without them keeps the stored
        // values.
        if (text(b, "Name") != null) {
            user.name = text(b, "Name");
        }
        if (text(b, "Email") != null) {
            user.email = text(b, "Email");
        }
        user.contactSettingEmail = b.path("ContactSettingEmail").asBoolean(user.contactSettingEmail);
        // The key is made once and handed out again on every later AddUser for the same user.
        if (user.secretKey == null) {
            user.secretKey = UUID.randomUUID().toString().replace("-", "");
        }
        moveDevice(text(b, "DeviceId"), user);
        ObjectNode o = obj("UserId", user.uid);
        o.put("SecretKey", user.secretKey);
        return o;
    }

    private static User newUser() {
        // Skips numbers already used. For example, if u100 came from the seed or an Authorization
        // header, the next new user is u101.
        while (sUsers.containsKey("u" + sNextUser)) {
            sNextUser++;
        }
        User user = new User("u" + sNextUser++);
        sUsers.put(user.uid, user);
        return user;
    }

    private static void moveDevice(String device, User user) {
        // A null device leaves every user's devices unchanged.
        if (device != null) {
            for (User u : sUsers.values()) {
                u.devices.remove(device);
            }
            user.devices.add(device);
        }
    }

    private static String deviceHeader(Req r) {
        return r.exchange.getRequestHeaders().getFirst("DeviceID");
    }

    /** Forgets the user with everything the user made. */
    private static void deleteUser(User user) {
        // The user's own stories go completely; on other stories only the user's comments and
        // photos are removed. Their likes, saves and visits vanish with the user object, so counts
        // on other stories drop.
        sUsers.remove(user.uid);
        for (Iterator<Story> it = sStories.values().iterator(); it.hasNext(); ) {
            Story s = it.next();
            if (s.sourceUid.equals(user.uid)) {
                it.remove();
            } else {
                s.comments.removeIf(c -> c.uid.equals(user.uid));
                s.photos.removeIf(p -> p.uid.equals(user.uid));
            }
        }
    }

    private static ObjectNode userInfo(Req r) {
        // Looked up by uid. Email, home and contact settings are included only when the user
        // looked up is the caller.
        User user = sUsers.get(r.need("userId"));
        if (user == null) {
            throw new Fail(404, "no user " + r.q("userId"));
        }
        ObjectNode o = userJson(user, user == r.user);
        int score = 0;
        int tags = 0;
        int photos = 0;
        int comments = 0;
        for (Story s : sStories.values()) {
            if (s.sourceUid.equals(user.uid)) {
                tags++;
                // The author's score adds each story's score and like count. For example, stories
                // with scores 3 and 0, liked by 2 and 1 users, give 3 + 2 + 0 + 1 = 6.
                score += s.score + count(s.id, LIKES);
            }
            for (Photo p : s.photos) {
                photos += p.uid.equals(user.uid) ? 1 : 0;
            }
            for (Comment c : s.comments) {
                comments += c.uid.equals(user.uid) ? 1 : 0;
            }
        }
        o.put("Score", score);
        o.put("TagCount", tags);
        o.put("PhotosCount", photos);
        o.put("CommentsCount", comments);
        // Counts only saves and visits of stories that still exist.
        o.put("SavesCount", existing(user.saves.keySet()));
        o.put("VisitsCount", existing(user.visits.keySet()));
        o.put("TopicsCount", user.categories.size());
        return o;
    }

    private static ObjectNode updateUserInfo(Req r) {
        User user = r.me();
        JsonNode b = r.body();
        String city = text(b, "HomeCity");
        // A missing or empty HomeCity clears the home. Otherwise both coordinates must be JSON
        // numbers, so quoted numbers give 400.
        if (city == null || city.isEmpty()) {
            user.homeCity = null;
            user.homeLatitude = null;
            user.homeLongitude = null;
        } else {
            if (!b.path("HomeLatitude").isNumber() || !b.path("HomeLongitude").isNumber()) {
                throw new Fail(400, "HomeLatitude and HomeLongitude must be numbers");
            }
            user.homeCity = city;
            user.homeLatitude = b.get("HomeLatitude").asDouble();
            user.homeLongitude = b.get("HomeLongitude").asDouble();
        }
        return JSON.createObjectNode();
    }

    private static byte[] userPhoto(Req r) {
        // userId here is matched against externalId, not uid. accountType 0, the default, accepts
        // any account type.
        String externalId = r.need("userId");
        int type = r.i("accountType", 0);
        for (User u : sUsers.values()) {
            if (externalId.equals(u.externalId) && (type == 0 || type == u.accountType)) {
                // size defaults to 50 and is clamped to 1..1000. The colour comes from the uid, so
                // a user's photo looks the same on every call.
                int size = Math.max(1, Math.min(r.i("size", 50), 1000));
                return png(size, size, color(u.uid), 0);
            }
        }
        throw new Fail(404, "no photo for " + externalId);
    }

    // ---------------------------------------------------------------------------------------------
    // Interests, places, suggestions, notifications

    private static ArrayNode categories(Req r) {
        ArrayNode a = JSON.createArrayNode();
        for (int id : sCategories.keySet()) {
            a.add(categoryJson(r, id));
        }
        return a;
    }

    private static ObjectNode saveCategories(Req r) {
        User user = r.me();
        JsonNode ids = r.body().get("Categories");
        if (ids == null || !ids.isArray()) {
            throw new Fail(400, "missing Categories");
        }
        user.categories.clear();
        for (JsonNode id : ids) {
            // Ids missing from sCategories are dropped without an error, and a repeated id is kept
            // once.
            if (sCategories.containsKey(id.asInt())) {
                user.categories.add(id.asInt());
            }
        }
        // Clearing every round makes the next call of each unseen feed start again with the new
        // topics.
        user.delivered.clear();
        return JSON.createObjectNode();
    }

    /**
     * Every place the stories are at, in type order (areas, cities, regions, countries, entities),
     * then by name.
     */
    private static List<Place> places() {
        // The key prefixes are the place types, and they merge duplicates. Areas are keyed with
        // their city, so one area name in two cities gives two places. A region name shared by two
        // countries keeps the first city seen. Cities, regions and countries with no entity never
        // appear.
        Map<String, Place> places = new LinkedHashMap<>();
        for (Entity e : sEntities.values()) {
            City c = sCities.get(e.city);
            if (e.area != null) {
                places.put("1" + e.area + c.name, new Place(1, e.area, e.area + ", " + c.display(), c, null));
            }
            places.put("2" + c.name, new Place(2, c.name, c.display(), c, null));
            places.put("3" + c.region, new Place(3, c.region, c.regionDisplay(), c, null));
            places.put("4" + c.country, new Place(4, c.country, c.country, c, null));
            places.put("5" + e.id, new Place(5, e.name, e.name, c, e));
        }
        List<Place> list = new ArrayList<>(places.values());
        // Sorted by type, then name; List.sort is stable, so equal names keep map order.
        list.sort(Comparator.comparingInt((Place p) -> p.type).thenComparing(p -> p.name));
        return list;
    }

    private static ArrayNode getPlaces(Req r) {
        ArrayNode a = JSON.createArrayNode();
        for (Place p : places()) {
            if (p.type != 5) {
                a.add(placeJson(r, p));
            }
        }
        return a;
    }

    private static ArrayNode suggestions(Req r) {
        // An empty or missing query matches every topic, because every name contains "", but only
        // city places.
        String query = r.q("query") == null ? "" : r.q("query").trim().toLowerCase(Locale.US);
        int type = r.i("type", 0);
        ArrayNode a = JSON.createArrayNode();
        try {
            // type 1 returns only topics, 2 only places, and anything else both.
            if (type != 2) {
                for (Map.Entry<Integer, String> c : sCategories.entrySet()) {
                    if (c.getValue().toLowerCase(Locale.US).contains(query)) {
                        ObjectNode o = obj("SuggestionType", 1);
                        // Topic and Place are sent as strings holding serialized JSON, not as
                        // nested objects. writeValueAsString's checked exception is the reason for
                        // the IOException catch.
                        o.put("Topic", JSON.writeValueAsString(categoryJson(r, c.getKey())));
                        a.add(o);
                    }
                }
            }
            if (type != 1) {
                for (Place p : places()) {
                    if (query.isEmpty() ? p.type == 2 : p.name.toLowerCase(Locale.US).contains(query)) {
                        ObjectNode o = obj("SuggestionType", 2);
                        o.put("Place", JSON.writeValueAsString(placeJson(r, p)));
                        a.add(o);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return a;
    }

    /**
     * The notifications of a user, newest first: likes and tips others left on the user's stories,
     * and per chosen topic the newest story the user has not seen as a recommendation.
     */
    private static ArrayNode notifications(Req r) {
        // The user comes from the userId query parameter, not from Authorization; an unknown id
        // gives an empty list.
        User user = sUsers.get(r.need("userId"));
        final List<Object[]> items = new ArrayList<>();
        if (user != null) {
            for (Story s : sStories.values()) {
                if (!s.sourceUid.equals(user.uid)) {
                    continue;
                }
                // Type 3 covers comments by others on the user's stories, and type 1 covers other
                // users' likes, each dated when it happened.
                for (Comment c : s.comments) {
                    if (!c.uid.equals(user.uid)) {
                        items.add(notification(r, s, 3, c.dateAdded, name(c.uid) + " left a tip on your story", c.text));
                    }
                }
                for (User other : sUsers.values()) {
                    if (other != user && other.likes.containsKey(s.id)) {
                        items.add(notification(r, s, 1, other.likes.get(s.id), other.name + " liked your story", s.title));
                    }
                }
            }
            // A story newest in two chosen topics is recommended once, under the first topic in
            // the user's order.
            Set<String> recommended = new HashSet<>();
            for (int cat : user.categories) {
                Story newest = null;
                for (Story s : sStories.values()) {
                    if (s.categories.contains(cat) && !user.seen.containsKey(s.id) && !s.sourceUid.equals(user.uid)
                            && (newest == null || s.dateAdded > newest.dateAdded)) {
                        newest = s;
                    }
                }
                if (newest != null && recommended.add(newest.id)) {
                    items.add(notification(r, newest, 4, newest.dateAdded,
                            "A new " + sCategories.get(cat) + " story", newest.title));
                }
            }
        }
        // Each item is {time, record}, sorted by time, newest first, before paging.
        items.sort((a, b) -> Long.compare((Long) b[0], (Long) a[0]));
        ArrayNode out = JSON.createArrayNode();
        for (Object[] item : page(items, r.i("startIndex", 0), r.i("resultsCount", PAGE))) {
            out.add((ObjectNode) item[1]);
        }
        return out;
    }

    private static Object[] notification(Req r, Story s, int type, long time, String title, String body) {
        ObjectNode data = JSON.createObjectNode();
        // The payload is {"data": {"attributes": {...}, "notification": {"title", "body"}}}, sent
        // as a JSON string in Data.
        ObjectNode attributes = data.putObject("data").putObject("attributes");
        attributes.put("type", type);
        attributes.put("tagId", s.id);
        // A story without photos uses its first topic's photo.
        attributes.put("photoUrl", s.photos.isEmpty() ? topicPhotoUrl(r, s.categories.get(0)) : photoUrl(r, s.photos.get(0)));
        attributes.put("thumbnailUrl", s.photos.isEmpty() ? topicPhotoUrl(r, s.categories.get(0)) : thumbnailUrl(r, s.photos.get(0)));
        ObjectNode text = ((ObjectNode) data.get("data")).putObject("notification");
        text.put("title", title);
        text.put("body", body);
        ObjectNode record = obj("DateSent", date(time));
        record.put("Data", data.toString());
        return new Object[]{time, record};
    }

    // ---------------------------------------------------------------------------------------------
    // Story feeds

    private static ArrayNode unseenFeed(Req r, Predicate<Story> filter, Comparator<Story> order) {
        User user = r.me();
        // Each user keeps one round per feed path. A new query for the same path drops the old
        // round, because every key of that path starts with path + "{".
        String key = r.feedKey(r.path);
        Set<String> delivered = user.delivered.get(key);
        if (delivered == null) {
            // Another query of this feed (radius, place, topics) starts a new round.
            user.delivered.keySet().removeIf(k -> k.startsWith(r.path + "{"));
            user.delivered.put(key, delivered = new HashSet<>());
        }
        List<Story> fresh = new ArrayList<>();
        for (Story s : sStories.values()) {
            // Stories seen since the last call drop out, and stories delivered in this round are
            // skipped.
            if (filter.test(s) && !user.seen.containsKey(s.id) && !delivered.contains(s.id)) {
                fresh.add(s);
            }
        }
        // With 23 matching unseen stories, calls give 10, 10 and 3, and the fourth gives [].
        // Removing the key then makes the fifth call start a new round with the first 10 again.
        if (fresh.isEmpty()) {
            user.delivered.remove(key);
        }
        fresh.sort(order);
        List<Story> batch = page(fresh, 0, PAGE);
        for (Story s : batch) {
            delivered.add(s.id);
        }
        return tags(r, batch);
    }

    private static ArrayNode seenFeed(Req r, Predicate<Story> filter) {
        User user = r.me();
        String before = r.q("beforeDateTime");
        // With a beforeDateTime cursor, only stories seen strictly earlier are listed and
        // startIndex is ignored. Without one, startIndex pages through the list. Both ways take
        // PAGE items.
        long cursor = before == null || before.isEmpty() ? Long.MAX_VALUE : parseDate(before);
        List<Story> list = timed(user.seen, filter, cursor);
        return tags(r, page(list, cursor == Long.MAX_VALUE ? r.i("startIndex", 0) : 0, PAGE));
    }

    private static ArrayNode userFeed(Req r, Map<String, Long> times, Predicate<Story> filter) {
        String before = r.q("beforeDateTime");
        long cursor = before == null || before.isEmpty() ? Long.MAX_VALUE : parseDate(before);
        // These feeds page by the beforeDateTime cursor alone and read no startIndex.
        return tags(r, page(timed(times, filter, cursor), 0, r.i("resultsCount", PAGE)));
    }

    /** The stories in times that pass the filter and are before the cursor, newest first. */
    private static List<Story> timed(final Map<String, Long> times, Predicate<Story> filter, long cursor) {
        List<Story> list = new ArrayList<>();
        for (Map.Entry<String, Long> e : times.entrySet()) {
            Story s = sStories.get(e.getKey());
            // Ids of deleted stories are skipped, and the cursor is exclusive.
            if (s != null && e.getValue() < cursor && filter.test(s)) {
                list.add(s);
            }
        }
        // Newest time first. For example, saves {a: 5, b: 9} list b, then a.
        list.sort((a, b) -> Long.compare(times.get(b.id), times.get(a.id)));
        return list;
    }

    private static ArrayNode search(Req r, Predicate<Story> filter, Comparator<Story> order) {
        return tags(r, page(matching(filter, order), r.i("startIndex", 0), r.i("resultsCount", PAGE)));
    }

    private static List<Story> matching(Predicate<Story> filter, Comparator<Story> order) {
        List<Story> list = new ArrayList<>();
        for (Story s : sStories.values()) {
            if (filter.test(s)) {
                list.add(s);
            }
        }
        list.sort(order);
        return list;
    }

    private static ArrayNode exploreMap(Req r) {
        // All four bounds are required.
        final double south = r.d("south");
        final double west = r.d("west");
        final double north = r.d("north");
        final double east = r.d("east");
        Predicate<Story> inside = s -> {
            Entity e = sEntities.get(s.entityId);
            // When west is greater than east, the box crosses the 180th meridian. For example,
            // west 170 and east -170 accept longitudes from 170 up and from -170 down.
            boolean lon = west <= east ? e.lon >= west && e.lon <= east : e.lon >= west || e.lon <= east;
            return e.lat >= south && e.lat <= north && lon;
        };
        return tags(r, page(matching(inside.and(inCategories(r.catIds())), NEWEST), 0, MAP_PIN_LIMIT));
    }

    private static ObjectNode tagPhotos(Req r) {
        Story s = story(r.need("tagId"));
        // NextOffsetAddCount is always 0; paging uses startIndex and resultsCount.
        ObjectNode o = obj("NextOffsetAddCount", 0);
        ArrayNode data = o.putArray("Data");
        for (Photo p : page(s.photos, r.i("startIndex", 0), r.i("resultsCount", PAGE))) {
            data.add(photoJson(r, p));
        }
        return o;
    }

    /**
     * [All, Nearby, one group per topic of the saved stories, one per city], each with its count
     * and the cover photos of up to three of its newest stories.
     */
    private static ArrayNode savedGroups(Req r) {
        User user = r.me();
        // Newest save first, which orders every group's stories and so picks their cover photos.
        List<Story> saved = timed(user.saves, s -> true, Long.MAX_VALUE);
        ArrayNode a = JSON.createArrayNode();
        a.add(group(r, 1, "All", saved));
        List<Story> nearby = new ArrayList<>();
        // Without userLat the Nearby group is still sent, empty; with userLat, userLon becomes
        // required.
        if (r.q("userLat") != null) {
            Predicate<Story> near = near(r);
            for (Story s : saved) {
                if (near.test(s)) {
                    nearby.add(s);
                }
            }
        }
        a.add(group(r, 2, "Nearby", nearby));
        // One topic group per category that has saved stories, in category order; city groups
        // follow, in the order each city first appears among the saves.
        for (int cat : sCategories.keySet()) {
            List<Story> list = new ArrayList<>();
            for (Story s : saved) {
                if (s.categories.contains(cat)) {
                    list.add(s);
                }
            }
            if (!list.isEmpty()) {
                a.add(group(r, 3, sCategories.get(cat), list).put("CatId", cat));
            }
        }
        Map<String, List<Story>> byCity = new LinkedHashMap<>();
        for (Story s : saved) {
            String city = sEntities.get(s.entityId).city;
            if (!byCity.containsKey(city)) {
                byCity.put(city, new ArrayList<Story>());
            }
            byCity.get(city).add(s);
        }
        for (Map.Entry<String, List<Story>> e : byCity.entrySet()) {
            ObjectNode g = group(r, 4, e.getKey(), e.getValue());
            g.put("PlaceName", e.getKey());
            g.put("PlaceType", 2);
            a.add(g);
        }
        return a;
    }

    private static ObjectNode group(Req r, int type, String name, List<Story> stories) {
        ObjectNode g = obj("GroupType", type);
        g.put("Name", name);
        g.put("Count", stories.size());
        ObjectNode cover = g.putObject("CoverPhoto");
        ArrayNode data = cover.putArray("Data");
        for (Story s : stories) {
            // Stories without photos are skipped, so the three cover photos can come from stories
            // further down the list; each story gives at most its first photo.
            if (data.size() < 3 && !s.photos.isEmpty()) {
                data.add(photoJson(r, s.photos.get(0)));
            }
        }
        cover.put("Count", data.size());
        return g;
    }

    // ---------------------------------------------------------------------------------------------
    // Filters over stories

    private static Predicate<Story> interests(User user) {
        // The topics are copied when the feed is built, so the filter does not follow later
        // changes to the user's categories.
        final Set<Integer> cats = new HashSet<>(user.categories);
        return inCategories(cats);
    }

    private static Predicate<Story> inCategories(final Set<Integer> cats) {
        return s -> {
            // No topics means no filter; otherwise a story passes when any of its categories is
            // chosen.
            if (cats.isEmpty()) {
                return true;
            }
            for (int c : s.categories) {
                if (cats.contains(c)) {
                    return true;
                }
            }
            return false;
        };
    }

    private static Predicate<Story> inCategory(final int cat) {
        return s -> s.categories.contains(cat);
    }

    /** Within exploreRadiusInMeters of userLat/userLon; a negative radius is everywhere. */
    private static Predicate<Story> near(Req r) {
        final double lat = r.d("userLat");
        final double lon = r.d("userLon");
        // The radius defaults to -1, meaning everywhere. A radius of 0 keeps only stories at
        // exactly the given point.
        final int radius = r.i("exploreRadiusInMeters", -1);
        return s -> radius < 0 || meters(lat, lon, sEntities.get(s.entityId).lat, sEntities.get(s.entityId).lon) <= radius;
    }

    private static Comparator<Story> byDistance(Req r) {
        final double lat = r.d("userLat");
        final double lon = r.d("userLon");
        // Nearest first, using the same great-circle meters as near.
        return Comparator.comparingDouble(s -> meters(lat, lon, sEntities.get(s.entityId).lat, sEntities.get(s.entityId).lon));
    }

    /**
     * At the place named: type 1 matches the entity's area, 2 its city, 3 its region, 4 its
     * country, 5 the entity's name; region and country, when given, must match too.
     */
    private static Predicate<Story> atPlace(final String name, final int type, final String region, final String country) {
        return s -> {
            Entity e = sEntities.get(s.entityId);
            City c = sCities.get(e.city);
            // Any type other than 1 to 4 matches the entity's name. For type 1, an entity without
            // an area never matches, since equalsIgnoreCase(null) is false.
            String value = type == 1 ? e.area : type == 2 ? c.name : type == 3 ? c.region : type == 4 ? c.country : e.name;
            return name.equalsIgnoreCase(value)
                    && (region == null || region.isEmpty() || region.equalsIgnoreCase(c.region))
                    && (country == null || country.isEmpty() || country.equalsIgnoreCase(c.country));
        };
    }

    // ---------------------------------------------------------------------------------------------
    // JSON of the app's models

    private static ArrayNode tags(Req r, List<Story> stories) {
        ArrayNode a = JSON.createArrayNode();
        for (Story s : stories) {
            a.add(tagJson(r, s, false));
        }
        return a;
    }

    private static final int SAVES = 0;
    private static final int VISITS = 1;
    private static final int LIKES = 2;

    /**
     * Scans every user on each call, so a tag's counts reflect the maps as they are at that
     * moment.
     */
    private static int count(String tagId, int kind) {
        int n = 0;
        for (User u : sUsers.values()) {
            Map<String, Long> map = kind == SAVES ? u.saves : kind == VISITS ? u.visits : u.likes;
            n += map.containsKey(tagId) ? 1 : 0;
        }
        return n;
    }

    /**
     * A story as the list endpoints send it, or with detail (GetTagById): comments, topics and the
     * entity's topics as {"Data": [...]} objects.
     */
    private static ObjectNode tagJson(Req r, Story s, boolean detail) {
        // The caller, which may be null, so Saved, Visited and Liked are false and the Date fields
        // are omitted when no user was named.
        User user = r.user;
        Entity e = sEntities.get(s.entityId);
        ObjectNode o = obj("Id", s.id);
        o.put("Title", s.title);
        o.put("Description", s.description);
        o.put("Latitude", e.lat);
        o.put("Longitude", e.lon);
        o.put("DateAdded", date(s.dateAdded));
        o.put("DescriptionAttribute", s.attribution);
        if (s.attributionTitle != null) {
            o.put("AttributionTitle", s.attributionTitle);
        }
        if (s.icon != null) {
            o.put("AttributionIconUrl", r.base + "blob/icons/" + s.icon + ".png");
        }
        ObjectNode entity = o.putObject("Entity");
        entityJson(entity, e);
        User source = sUsers.get(s.sourceUid);
        if (source != null) {
            o.set("Source", publicUser(source));
        }
        ObjectNode cover = o.putObject("CoverPhoto");
        cover.put("Count", s.photos.size());
        ArrayNode data = cover.putArray("Data");
        // Up to three photos are sent, while Count gives the full number.
        for (Photo p : page(s.photos, 0, 3)) {
            data.add(photoJson(r, p));
        }
        o.put("Saved", user != null && user.saves.containsKey(s.id));
        o.put("Visited", user != null && user.visits.containsKey(s.id));
        o.put("Liked", user != null && user.likes.containsKey(s.id));
        putDate(o, "DateTimeSeen", user == null ? null : user.seen.get(s.id));
        putDate(o, "DateTimeSaved", user == null ? null : user.saves.get(s.id));
        putDate(o, "DateTimeVisited", user == null ? null : user.visits.get(s.id));
        o.putObject("Saves").put("Count", count(s.id, SAVES));
        o.putObject("Visits").put("Count", count(s.id, VISITS));
        o.putObject("Likes").put("Count", count(s.id, LIKES));
        o.putObject("Photos").put("Count", s.photos.size());
        ObjectNode comments = o.putObject("Comments");
        comments.put("Count", s.comments.size());
        o.put("Score", s.score);
        o.put("Category", sCategories.get(s.categories.get(0)));
        // Type 1 marks a story that shares a topic with the caller's chosen topics.
        o.putObject("Personalization").put("Type", user != null && interestsMatch(user, s) ? 1 : 0);
        if (detail) {
            ArrayNode list = comments.putArray("Data");
            for (Comment c : s.comments) {
                ObjectNode co = obj("Id", c.id);
                co.put("Text", c.text);
                co.put("DateAdded", date(c.dateAdded));
                User author = sUsers.get(c.uid);
                // A comment author missing from sUsers is shown with a placeholder that has only
                // the uid, an empty name and the anonymous type.
                co.set("User", author == null ? publicUser(new User(c.uid)) : publicUser(author));
                list.add(co);
            }
            ArrayNode topics = o.putObject("Topics").putArray("Data");
            Set<Integer> entityTopics = new LinkedHashSet<>();
            for (int cat : s.categories) {
                topics.add(categoryJson(r, cat));
            }
            // The entity's topics are the union of the categories of every story at the same
            // entity, in first-seen order.
            for (Story other : sStories.values()) {
                if (other.entityId.equals(s.entityId)) {
                    entityTopics.addAll(other.categories);
                }
            }
            ArrayNode entityTopicList = entity.putObject("Topics").putArray("Data");
            for (int cat : entityTopics) {
                entityTopicList.add(categoryJson(r, cat));
            }
        }
        return o;
    }

    private static boolean interestsMatch(User user, Story s) {
        for (int c : s.categories) {
            if (user.categories.contains(c)) {
                return true;
            }
        }
        return false;
    }

    private static void entityJson(ObjectNode o, Entity e) {
        City c = sCities.get(e.city);
        o.put("Id", e.id);
        o.put("Name", e.name);
        o.put("Latitude", e.lat);
        o.put("Longitude", e.lon);
        o.put("Type", e.type);
        ObjectNode address = o.putObject("Address");
        if (e.area != null) {
            address.put("Area", e.area);
        }
        address.put("Locality", c.name);
        address.put("Region", c.region);
        address.put("Country", c.country);
        // The place line, as the places' own display names: the app shows it under the entity's
        // name and names the place it builds from this address (Area, else Locality) with it.
        address.put("AddressText", (e.area == null ? "" : e.area + ", ") + c.display());
        // Rating is present only when the seed gave one.
        if (e.rating != null) {
            o.set("Rating", e.rating);
        }
    }

    private static ObjectNode publicUser(User u) {
        ObjectNode o = obj("Uid", u.uid);
        o.put("Name", u.name);
        // ExternalId is present only for users bound through AddUser or the seed.
        if (u.externalId != null) {
            o.put("ExternalId", u.externalId);
        }
        o.put("AccountType", u.accountType);
        return o;
    }

    /** The user object of GetUserInfo; e-mail, home and contact settings only for the caller. */
    private static ObjectNode userJson(User u, boolean own) {
        ObjectNode o = publicUser(u);
        o.put("UserId", u.uid);
        o.put("UserType", u.accountType);
        // Other users' Email is sent as an empty string rather than left out.
        o.put("Email", own ? u.email : "");
        if (own) {
            if (u.homeCity != null) {
                o.put("HomeCity", u.homeCity);
                o.put("HomeLatitude", u.homeLatitude);
                o.put("HomeLongitude", u.homeLongitude);
            }
            o.put("ContactSettingEmail", u.contactSettingEmail);
            o.put("ContactSettingNotification", u.contactSettingNotification);
        }
        return o;
    }

    private static ObjectNode photoJson(Req r, Photo p) {
        ObjectNode o = obj("PhotoId", p.id);
        o.put("PhotoUrl", photoUrl(r, p));
        o.put("ThumbnailUrl", thumbnailUrl(r, p));
        // The host page is the photo itself. The thumbnail size matches the 160x120 images blob
        // serves for thumbnails.
        o.put("HostPageUrl", photoUrl(r, p));
        o.put("AttributionText", "Photo by " + name(p.uid));
        o.put("Type", 1);
        o.put("ThumbnailWidth", 160);
        o.put("ThumbnailHeight", 120);
        User author = sUsers.get(p.uid);
        if (author != null) {
            o.set("User", publicUser(author));
        }
        return o;
    }

    private static ObjectNode categoryJson(Req r, int id) {
        ObjectNode o = obj("CatId", id);
        o.put("Name", sCategories.get(id));
        // Selected is relative to the caller; it is false for every topic when no user is named.
        o.put("Selected", r.user != null && r.user.categories.contains(id));
        ObjectNode cover = o.putObject("CoverPhoto");
        cover.put("Count", 1);
        ObjectNode photo = cover.putArray("Data").addObject();
        photo.put("PhotoUrl", topicPhotoUrl(r, id));
        photo.put("ThumbnailUrl", topicPhotoUrl(r, id));
        photo.put("ThumbnailWidth", 200);
        photo.put("ThumbnailHeight", 200);
        return o;
    }

    /** A place with the first photo of its newest story as cover. */
    private static ObjectNode placeJson(Req r, Place p) {
        ObjectNode o = obj("Name", p.name);
        o.put("Type", p.type);
        o.put("Displayname", p.display);
        o.put("Region", p.city.region);
        o.put("Country", p.city.country);
        if (p.entity != null) {
            o.put("EntityId", p.entity.id);
        }
        // The cover search constrains areas and cities by region and country, regions by country,
        // and countries by nothing. Each entity place matches only its own entity.
        Predicate<Story> at = p.entity != null ? s -> s.entityId.equals(p.entity.id)
                : atPlace(p.name, p.type, p.type < 3 ? p.city.region : null, p.type < 4 ? p.city.country : null);
        Story newest = null;
        for (Story s : sStories.values()) {
            if (at.test(s) && !s.photos.isEmpty() && (newest == null || s.dateAdded > newest.dateAdded)) {
                newest = s;
            }
        }
        ObjectNode cover = o.putObject("CoverPhoto");
        ArrayNode data = cover.putArray("Data");
        if (newest != null) {
            data.add(photoJson(r, newest.photos.get(0)));
        } else {
            ObjectNode photo = data.addObject();
            // Without a story with photos, the URLs are built from the name's hashCode, which can
            // be negative (for example "place-2--123.jpg"). blob serves any name in these folders,
            // as a PNG coloured by it.
            photo.put("PhotoUrl", r.base + "blob/photos/place-" + p.type + "-" + p.name.hashCode() + ".jpg");
            photo.put("ThumbnailUrl", r.base + "blob/thumbnails/place-" + p.type + "-" + p.name.hashCode() + ".jpg");
        }
        cover.put("Count", data.size());
        return o;
    }

    private static String photoUrl(Req r, Photo p) {
        return r.base + "blob/photos/" + p.id + ".jpg";
    }

    private static String thumbnailUrl(Req r, Photo p) {
        return r.base + "blob/thumbnails/" + p.id + ".jpg";
    }

    private static String topicPhotoUrl(Req r, int catId) {
        return r.base + "blob/topicphotos/" + catId + ".jpg";
    }

    // ---------------------------------------------------------------------------------------------
    // Story actions

    private static ObjectNode addComment(Req r) {
        // The story is looked up first, so an unknown TagId gives 404 before an empty comment
        // gives 400.
        Story s = bodyStory(r);
        String text = text(r.body, "Comment");
        // A comment of only spaces is refused, but accepted text is stored untrimmed. Ids run
        // c100, c101 and so on after each reset.
        if (text == null || text.trim().isEmpty()) {
            throw new Fail(400, "empty Comment");
        }
        Comment c = new Comment("c" + sNextComment++, s.id, r.me().uid, text, now());
        s.comments.add(c);
        return obj("CommentId", c.id);
    }

    private static Story bodyStory(Req r) {
        return story(text(r.body(), "TagId"));
    }

    private static Story story(String id) {
        // A null id gives the same 404 as an unknown one, with "null" in the message.
        Story s = id == null ? null : sStories.get(id);
        if (s == null) {
            throw new Fail(404, "no story " + id);
        }
        return s;
    }

    private static Comment comment(Story s, String id) {
        for (Comment c : s.comments) {
            if (c.id.equals(id)) {
                return c;
            }
        }
        throw new Fail(404, "no comment " + id);
    }

    private static Photo photo(Story s, String id) {
        for (Photo p : s.photos) {
            if (p.id.equals(id)) {
                return p;
            }
        }
        throw new Fail(404, "no photo " + id);
    }

    private static void owner(Req r, String uid) {
        // A mismatch is 403, while a request without a user fails earlier in me() with 400.
        if (!r.me().uid.equals(uid)) {
            throw new Fail(403, r.user.uid + " does not own this");
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Outside APIs

    /**
     * Places autosuggest: the cities, regions and countries whose name, or name and country code
     * as the app shows a suggestion ("Portland, US", which it searches again once chosen), starts
     * with q.
     */
    private static ObjectNode autoSuggest(Req r) {
        // An empty q returns no suggestions.
        String q = r.q("q") == null ? "" : r.q("q").trim().toLowerCase(Locale.US);
        ObjectNode o = obj("_type", "Suggestions");
        ArrayNode values = o.putArray("value");
        for (Place p : places()) {
            // Only cities, regions and countries are offered, and they are matched by the prefix
            // of name + ", " + ISO code. For example, "portland, u" matches Portland in a country
            // coded US.
            if (q.isEmpty() || p.type < 2 || p.type > 4
                    || !(p.name + ", " + p.city.countryIso).toLowerCase(Locale.US).startsWith(q)) {
                continue;
            }
            ObjectNode v = values.addObject();
            v.put("_type", "Place");
            v.put("name", p.name);
            v.putObject("entityPresentationInfo").putArray("entitySubTypeHints")
                    .add(p.type == 2 ? "PopulatedPlace" : p.type == 3 ? "AdminDivision1" : "CountryRegion");
            ObjectNode address = v.putObject("address");
            if (p.type == 2) {
                address.put("addressLocality", p.name);
            }
            if (p.type <= 3) {
                address.put("addressRegion", p.city.region);
            }
            address.put("addressCountry", p.city.country);
            address.put("countryIso", p.city.countryIso);
            address.put("text", p.type == 4 ? p.name : p.display);
            double[] box = box(p);
            // The point sent is the centre of the place's box, not a city's own coordinates.
            v.putObject("geo").put("latitude", (box[0] + box[2]) / 2).put("longitude", (box[1] + box[3]) / 2);
        }
        return o;
    }

    /**
     * Places search: the first comma-separated part of q that names a place (entity, area, city,
     * region or country), with its bounding box as [north-west, south-east].
     */
    private static ObjectNode placesSearch(Req r) {
        ObjectNode o = obj("_type", "SearchResponse");
        ArrayNode values = o.putArray("value");
        List<Place> places = places();
        // Entities come first, then areas, cities, regions and countries. The sort is stable, so
        // the name order from places() holds within each type.
        places.sort(Comparator.comparingInt(p -> p.type == 5 ? 0 : p.type));
        // Each comma part is tried in turn against whole names, ignoring case, and the first place
        // that matches is the only result. For example, "Pearl District, Portland" answers the
        // area. With no match, value is empty.
        for (String part : r.need("q").split(",")) {
            for (Place p : places) {
                if (p.name.equalsIgnoreCase(part.trim())) {
                    double[] box = box(p);
                    ObjectNode v = values.addObject();
                    v.put("_type", "Place");
                    v.put("name", p.display);
                    ArrayNode corners = v.putArray("boundingBox");
                    corners.addObject().put("latitude", box[0]).put("longitude", box[1]);
                    corners.addObject().put("latitude", box[2]).put("longitude", box[3]);
                    return o;
                }
            }
        }
        return o;
    }

    /** {north, west, south, east}: a city's radius, an area's or entity's stories plus a margin. */
    private static double[] box(Place p) {
        // The box starts inverted so the first grow sets every side. A place with nothing to grow
        // by stays inverted.
        double[] box = {-90, 180, 90, -180};
        for (City c : sCities.values()) {
            // A city place grows by its own city; a region or country place grows by every city
            // whose region or country has that name.
            if (p.type == 2 && c == p.city || p.type == 3 && c.region.equals(p.name) || p.type == 4 && c.country.equals(p.name)) {
                grow(box, c.lat, c.lon, c.radius);
            }
        }
        for (Entity e : sEntities.values()) {
            if (e == p.entity || p.type == 1 && p.name.equals(e.area) && e.city.equals(p.city.name)) {
                // An entity place gets 400 m around it; an area place gets 600 m around each of
                // its city's entities in that area.
                grow(box, e.lat, e.lon, e == p.entity ? 400 : 600);
            }
        }
        return box;
    }

    private static void grow(double[] box, double lat, double lon, double meters) {
        // Meters become degrees of latitude, and longitude degrees are widened by 1 / cos(lat).
        // For example, 400 m gives about 0.0036 degrees each way at lat 0, and about 0.0072
        // degrees of longitude at lat 60.
        double dLat = meters / 111320.0;
        double dLon = meters / (111320.0 * Math.cos(Math.toRadians(lat)));
        box[0] = Math.max(box[0], lat + dLat);
        box[1] = Math.min(box[1], lon - dLon);
        box[2] = Math.min(box[2], lat - dLat);
        box[3] = Math.max(box[3], lon + dLon);
    }

    /** Reverse geocode: the address of the seed city nearest to "lat,lon". */
    private static ObjectNode reverseGeocode(String point) {
        // The path holds "lat,lon". A part that is not a number, or a missing comma, gives 400.
        String[] parts = point.split(",");
        double lat;
        double lon;
        try {
            lat = Double.parseDouble(parts[0]);
            lon = Double.parseDouble(parts[1]);
        } catch (RuntimeException e) {
            throw new Fail(400, "bad point " + point);
        }
        City nearest = null;
        for (City c : sCities.values()) {
            if (nearest == null || meters(lat, lon, c.lat, c.lon) < meters(lat, lon, nearest.lat, nearest.lon)) {
                nearest = c;
            }
        }
        ObjectNode o = obj("statusCode", 200);
        ObjectNode set = o.putArray("resourceSets").addObject();
        set.put("estimatedTotal", 1);
        ObjectNode resource = set.putArray("resources").addObject();
        resource.put("__type", "Location:http://schemas.microsoft.com/search/local/ws/rest/v1");
        resource.put("name", nearest.display());
        // The point sent is the nearest city's own position, not the requested one.
        resource.putObject("point").put("type", "Point").putArray("coordinates").add(nearest.lat).add(nearest.lon);
        ObjectNode address = resource.putObject("address");
        address.put("locality", nearest.name);
        address.put("adminDistrict", nearest.region);
        address.put("countryRegion", nearest.country);
        address.put("formattedAddress", nearest.display());
        return o;
    }

    /** Static map: a road-map-like placeholder of mapSize=w,h with a marker at its centre. */
    private static byte[] staticMap(Req r) {
        // mapSize "w,h" is clamped to 1..2000 by 1..1500, and every other parameter is ignored.
        // For example, "400,300" gives a 400x300 grid image with a centre marker.
        String[] size = r.need("mapSize").split(",");
        try {
            int w = Math.max(1, Math.min(Integer.parseInt(size[0].trim()), 2000));
            int h = Math.max(1, Math.min(Integer.parseInt(size[1].trim()), 1500));
            return png(w, h, 0xE8E4D8, 40);
        } catch (RuntimeException e) {
            throw new Fail(400, "bad mapSize");
        }
    }

    /** Blob storage: photos/, thumbnails/, topicphotos/, icons/ and anything else as a placeholder. */
    private static byte[] blob(String path) {
        // The first segment chooses the size and the rest of the path the colour. For example,
        // "photos/abc.jpg" gives a 320x240 PNG coloured by "abc.jpg". A path without a folder, or
        // with an empty name, is 404.
        int slash = path.indexOf('/');
        String folder = slash < 0 ? "" : path.substring(0, slash);
        if (slash < 0 || slash == path.length() - 1) {
            throw new Fail(404, "no blob " + path);
        }
        int w = 64;
        int h = 64;
        if (folder.equals("photos")) {
            w = 320;
            h = 240;
        } else if (folder.equals("thumbnails")) {
            w = 160;
            h = 120;
        } else if (folder.equals("topicphotos")) {
            w = 200;
            h = 200;
        } else if (folder.equals("icons")) {
            w = 32;
            h = 32;
        }
        return png(w, h, color(path.substring(slash + 1)), 0);
    }

    private static ObjectNode graphMe(Req r) {
        String header = r.exchange.getRequestHeaders().getFirst("Authorization");
        // A missing header, a non-Bearer header or an empty token is 401, and its message is
        // itself a JSON string.
        String token = header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : "";
        if (token.isEmpty()) {
            ObjectNode error = obj("code", "InvalidAuthenticationToken");
            error.put("message", "Access token is empty.");
            throw new Fail(401, error.toString());
        }
        if (!sGraphAccounts.containsKey(token)) {
            // An unknown token is registered on first use, so later calls return the same names
            // until reset clears them.
            String id = sha256(token).substring(0, 16);
            putGraphAccount(token, "Microsoft User " + id.substring(0, 6), "user-" + id.substring(0, 6) + "@outlook.example");
        }
        return sGraphAccounts.get(token);
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers

    private static ObjectNode obj(String key, Object value) {
        ObjectNode o = JSON.createObjectNode();
        // valueToTree turns the given value into the matching JSON node.
        o.set(key, JSON.valueToTree(value));
        return o;
    }

    private static String text(JsonNode n, String key) {
        // A missing key or JSON null gives null; other values, numbers included, come back as
        // text.
        JsonNode v = n == null ? null : n.get(key);
        return v == null || v.isNull() ? null : v.asText();
    }

    private static String name(String uid) {
        User u = sUsers.get(uid);
        // Unknown or nameless users show as "Someone" in attributions and notifications.
        return u == null || u.name.isEmpty() ? "Someone" : u.name;
    }

    private static int existing(Set<String> tagIds) {
        int n = 0;
        for (String id : tagIds) {
            n += sStories.containsKey(id) ? 1 : 0;
        }
        return n;
    }

    private static <T> List<T> page(List<T> list, int start, int count) {
        // Out-of-range input is clamped, not rejected. A negative start counts as 0, a start past
        // the end or a negative count gives an empty page, and a list of 23 with start 20 and
        // count 10 gives items 20 to 22.
        int from = Math.max(0, Math.min(start, list.size()));
        return new ArrayList<>(list.subList(from, Math.max(from, Math.min(list.size(), from + Math.max(count, 0)))));
    }

    private static void readTimes(JsonNode times, Map<String, Long> into) {
        Iterator<Map.Entry<String, JsonNode>> it = times.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            // The seed writes these maps as JSON objects of story id to date string.
            into.put(e.getKey(), parseDate(e.getValue().asText()));
        }
    }

    /** Now, later than every time handed out before, so cursors never tie. */
    private static long now() {
        // Two calls within one millisecond at 1000 give 1000 and 1001.
        sLastTime = Math.max(System.currentTimeMillis(), sLastTime + 1);
        return sLastTime;
    }

    private static String date(long time) {
        return DATE_FORMAT.format(Instant.ofEpochMilli(time));
    }

    private static void putDate(ObjectNode o, String key, Long time) {
        if (time != null) {
            o.put(key, date(time));
        }
    }

    /** ISO-8601 in UTC, with or without fraction and 'Z'. */
    private static long parseDate(String text) {
        String s = text.trim();
        try {
            // Text without a trailing Z gets one, so a local date-time without a zone is read as
            // UTC. Anything else unparsable gives 400.
            return Instant.parse(s.endsWith("Z") ? s : s + "Z").toEpochMilli();
        } catch (DateTimeParseException e) {
            throw new Fail(400, "bad date " + text);
        }
    }

    private static double meters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Haversine distance on a sphere of radius 6371000 m. The min(1, ...) keeps rounding from
        // pushing asin's argument above 1.
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private static String decode(String s) {
        try {
            // URLDecoder turns '+' into a space. A malformed percent escape throws
            // IllegalArgumentException, which gives 400.
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException | IllegalArgumentException e) {
            throw new Fail(400, "bad query encoding");
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads until the stream reports its end, so the whole body is buffered before parsing.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // Lower-case hex, two digits per byte, so the result is 64 characters long.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A soft colour that depends on the text, so different images look different. */
    private static int color(String text) {
        // Each channel ends up from 0x40 to 0xBF, because 0x40 + 0x7F = 0xBF, which cannot carry
        // into the next channel.
        return 0x404040 + (text.hashCode() & 0x7F7F7F);
    }

    /**
     * A w x h RGB PNG of one colour; with grid > 0, white lines every grid pixels and a red marker
     * in the centre.
     */
    private static byte[] png(int w, int h, int rgb, int grid) {
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            DeflaterOutputStream z = new DeflaterOutputStream(pixels);
            // Each PNG scanline starts with a filter byte. Index 0 of the reused row is never
            // written, so every row uses filter type 0 (None).
            byte[] row = new byte[1 + 3 * w];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int c = rgb;
                    // The marker is an 11x11 red square, from centre - 5 to centre + 5 on each
                    // axis. Grid lines fall on multiples of grid, row and column 0 included.
                    if (grid > 0 && Math.abs(x - w / 2) < 6 && Math.abs(y - h / 2) < 6) {
                        c = 0xD03030;
                    } else if (grid > 0 && (x % grid == 0 || y % grid == 0)) {
                        c = 0xFFFFFF;
                    }
                    row[1 + 3 * x] = (byte) (c >> 16);
                    row[2 + 3 * x] = (byte) (c >> 8);
                    row[3 + 3 * x] = (byte) c;
                }
                z.write(row);
            }
            z.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            // Width and height are followed by bit depth 8, colour type 2 (RGB) and the zero
            // compression, filter and interlace methods the PNG format defines.
            chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[]{8, 2, 0, 0, 0}).array());
            // DeflaterOutputStream writes zlib-wrapped data, the form PNG requires for IDAT.
            chunk(out, "IDAT", pixels.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        // A PNG chunk is the length, type, data, then a CRC-32 over type and data;
        // DataOutputStream writes the ints big-endian, as PNG expects.
        d.writeInt(data.length);
        d.write(name);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }
}
