/*
 * Reads a JSON seed file into in-memory lists and maps and rebuilds them from the file again on
 * reset(), which drops every token, survey, upload and transaction added since. Relative offsets
 * in the seed (days ago, offset days, offset hours) become timestamps anchored at load time,
 * truncated to the minute. Seeded e-card requests, then seeded transactions, take ids from one
 * shared transaction counter starting at 1, and each transaction number is built from a yyyyMMdd
 * date plus the id padded to five digits. Member fields are kept as strings, and refresh() derives
 * the country name, membership type and fees from the member's ids. The synchronized accessors
 * hand back copies: new maps, deep-copied JSON and cloned upload bytes.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static stubserver.StubServer.Json.integer;
import static stubserver.StubServer.Json.str;

/**
 * Everything the stand-in remembers. Loaded from seed.json; every change made through the API
 * stays until {@link #reset()} or the end of the process. Callers lock on this object.
 */
final class State {

    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

    /** Member keys in the order the member answers carry them (all strings): those the app reads. */
    static final String[] MEMBER_KEYS = {
            "memberNumber", "membershipNumber", "firstName", "middleName", "lastName", "suffixName",
            "email", "mobileNumber",
            "houseNumber", "streetName", "barangay", "city", "province", "zipCode", "countryCode", "countryName",
            "nationalityId", "maritalStatusId", "licenseTypeId", "licenseNumber",
            "membershipTypeId", "membershipType", "regionId", "regionName", "chapterId", "chapterName",
            "companyName", "companyAddress", "position", "specialization", "companyTelNumber",
            "companyMobileNumber", "companyEmail", "websiteUrl", "ecardFee", "renewalFee",
            "avatar", "signature", "bsee", "pee", "ree", "rme"
    };

    /** Member fields that hold image URLs (server paths inside, absolute URLs in answers). */
    static final String[] IMAGE_KEYS = {"avatar", "signature", "bsee", "pee", "ree", "rme"};

    /** Visitor keys in the order the visitor login answers carry them: those the app reads. */
    static final String[] VISITOR_KEYS = {
            "memberNumber", "membershipType", "email", "firstName", "middleName", "lastName",
            "mobileNumber", "companyName", "position",
            "houseNumber", "streetName", "barangay", "city", "zipCode", "countryName", "regionName", "chapterName"
    };

    static final class Member {
        String password;
        final Map<String, String> f = new LinkedHashMap<>();

        String get(String k) {
            String v = f.get(k);
            return v == null ? "" : v;
        }
    }

    static final class Visitor {
        String password;
        final Map<String, String> f = new LinkedHashMap<>();
        final JsonObject survey = new JsonObject();
    }

    static final class Upload {
        final String contentType;
        final byte[] data;

        Upload(String contentType, byte[] data) {
            this.contentType = contentType;
            this.data = data;
        }
    }

    private final Path seedPath;
    private final SecureRandom random = new SecureRandom();

    LocalDateTime base;
    JsonObject seed;
    String supportedVersion;

    List<JsonObject> membershipTypes;
    List<JsonObject> nationalities;
    List<JsonObject> countries;
    List<JsonObject> maritalStatuses;
    List<JsonObject> licenseTypes;
    List<JsonObject> deliveryOptions;

    List<Member> members;
    Map<String, String> tokens;                 // token -> memberNumber
    List<Visitor> visitors;
    List<JsonObject> ecardRequests;              // stored as answered, plus nothing private
    List<JsonObject> transactions;               // stored with details
    List<JsonObject> cpd;
    List<Map<String, String>> topicSurveys;
    List<Map<String, String>> speakerSurveys;
    Map<String, Upload> uploads;                 // path -> file
    Map<String, String> lastUpload;              // memberNumber/field -> path

    List<JsonObject> portalEvents;
    List<JsonObject> events;
    List<JsonObject> exhibitors;
    List<JsonObject> speakers;
    List<JsonObject> schedule;
    List<JsonObject> headlines;
    JsonObject articles;
    Map<String, JsonObject> files;

    int nextEcardId;
    int nextTransactionId;
    int nextVisitorId;
    int nextUploadId;

    State(Path seedPath) throws IOException {
        this.seedPath = seedPath;
        load();
    }

    synchronized void reset() {
        try {
            load();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ================================================================ loading

    private void load() throws IOException {
        String text = new String(Files.readAllBytes(seedPath), StandardCharsets.UTF_8);
        seed = new JsonParser().parse(text).getAsJsonObject();
        base = LocalDateTime.now().withSecond(0).withNano(0);

        supportedVersion = str(seed.getAsJsonObject("appVersion"), "supportedVersion", "1.0.0");
        membershipTypes = list("membershipTypes");
        nationalities = list("nationalities");
        countries = list("countries");
        maritalStatuses = list("maritalStatuses");
        licenseTypes = list("licenseTypes");

        deliveryOptions = new ArrayList<>();
        for (JsonObject o : list("deliveryOptions")) {
            JsonObject d = new JsonObject();
            d.addProperty("id", integer(o, "id", 0));
            d.addProperty("shipment", str(o, "shipment", ""));
            d.addProperty("rate", str(o, "rate", "0.00"));
            d.addProperty("dateCreated", daysAgo(integer(o, "createdDaysAgo", 365)));
            d.addProperty("dateUpdated", daysAgo(integer(o, "updatedDaysAgo", 30)));
            deliveryOptions.add(d);
        }

        members = new ArrayList<>();
        for (JsonObject o : list("members")) {
            Member m = new Member();
            m.password = str(o, "password", "");
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("fields").entrySet()) {
                m.f.put(e.getKey(), e.getValue().isJsonNull() ? "" : e.getValue().getAsString());
            }
            refresh(m);
            members.add(m);
        }
        tokens = new LinkedHashMap<>();

        visitors = new ArrayList<>();
        nextVisitorId = 1;
        for (JsonObject o : list("visitors")) {
            Visitor v = new Visitor();
            v.password = str(o, "password", "");
            v.f.put("id", String.valueOf(nextVisitorId++));
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                String k = e.getKey();
                if (k.equals("password")) {
                    continue;
                }
                v.f.put(k, e.getValue().isJsonNull() ? "" : e.getValue().getAsString());
            }
            fillVisitorDefaults(v);
            visitors.add(v);
        }

        ecardRequests = new ArrayList<>();
        transactions = new ArrayList<>();
        nextEcardId = 1;
        nextTransactionId = 1;
        for (JsonObject o : list("ecardRequests")) {
            String memberNumber = str(o, "memberNumber", "");
            Member m = memberByNumber(memberNumber);
            LocalDateTime created = base.minusDays(integer(o, "daysAgo", 1)).withHour(10).withMinute(15);
            JsonObject r = new JsonObject();
            r.addProperty("id", nextEcardId++);
            r.addProperty("memberNumber", memberNumber);
            r.addProperty("transactionNumber", transactionNumber(nextTransactionId++, created));
            r.addProperty("deliveryOption", str(o, "deliveryOption", "None"));
            r.addProperty("deliveryRate", rateOf(str(o, "deliveryOption", "None")));
            r.addProperty("renewalFee", "0");
            r.addProperty("ecardFee", str(o, "ecardFee", "0"));
            r.addProperty("description", "Ecard Request");
            r.addProperty("mailingAddress", m == null ? "" : address(m));
            r.addProperty("status", str(o, "status", "Pending"));
            r.addProperty("remarks", str(o, "remarks", ""));
            r.addProperty("printedBy", str(o, "printedBy", ""));
            r.addProperty("releasedBy", str(o, "releasedBy", ""));
            r.addProperty("dateCreated", created.format(DATE_TIME));
            r.addProperty("dateUpdated", created.plusDays(2).isAfter(base) ? created.format(DATE_TIME)
                    : created.plusDays(2).format(DATE_TIME));
            ecardRequests.add(r);
        }

        for (JsonObject o : list("transactions")) {
            LocalDateTime created = base.minusDays(integer(o, "daysAgo", 1)).withHour(14).withMinute(5);
            int id = nextTransactionId++;
            JsonObject t = new JsonObject();
            t.addProperty("id", id);
            t.addProperty("transactionNumber", transactionNumber(id, created));
            t.addProperty("memberNumber", str(o, "memberNumber", ""));
            t.addProperty("paymentChannel", str(o, "paymentChannel", "DRAGONPAY"));
            t.addProperty("status", str(o, "status", "Pending"));
            JsonArray details = o.getAsJsonArray("details").deepCopy();
            t.add("details", details);
            t.addProperty("description", details.size() > 0
                    ? str(details.get(0).getAsJsonObject(), "itemName", "") : "");
            t.addProperty("dateCreated", created.format(DATE_TIME));
            boolean updated = o.has("updatedDaysAgo") && !o.get("updatedDaysAgo").isJsonNull();
            t.addProperty("dateUpdated", updated
                    ? base.minusDays(integer(o, "updatedDaysAgo", 0)).withHour(9).withMinute(0).format(DATE_TIME) : "");
            transactions.add(t);
        }

        cpd = new ArrayList<>();
        for (JsonObject o : list("cpd")) {
            JsonObject c = o.deepCopy();
            c.addProperty("date", base.minusDays(integer(o, "daysAgo", 0)).toLocalDate().toString());
            cpd.add(c);
        }

        topicSurveys = new ArrayList<>();
        speakerSurveys = new ArrayList<>();
        uploads = new LinkedHashMap<>();
        lastUpload = new LinkedHashMap<>();
        nextUploadId = 1;

        portalEvents = new ArrayList<>();
        for (JsonObject o : list("portalEvents")) {
            JsonObject e = o.deepCopy();
            e.addProperty("date", base.plusDays(integer(o, "offsetDays", 0)).withHour(8).withMinute(0).format(DATE_TIME));
            portalEvents.add(e);
        }
        events = new ArrayList<>();
        for (JsonObject o : list("events")) {
            JsonObject e = o.deepCopy();
            e.addProperty("startDate", base.plusHours(integer(o, "startOffsetHours", 0)).withMinute(0).withSecond(0).format(DATE_TIME));
            e.addProperty("endDate", base.plusHours(integer(o, "endOffsetHours", 0)).withMinute(0).withSecond(0).format(DATE_TIME));
            events.add(e);
        }
        exhibitors = list("exhibitors");
        speakers = list("speakers");
        schedule = new ArrayList<>();
        for (JsonObject o : list("schedule")) {
            JsonObject s = o.deepCopy();
            s.addProperty("startDate", base.plusHours(integer(o, "startOffsetHours", 0)).withMinute(0).withSecond(0).format(DATE_TIME));
            s.addProperty("endDate", base.plusHours(integer(o, "endOffsetHours", 0)).withMinute(0).withSecond(0).format(DATE_TIME));
            schedule.add(s);
        }
        headlines = list("headlines");
        articles = seed.has("articles") ? seed.getAsJsonObject("articles") : new JsonObject();
        files = new LinkedHashMap<>();
        for (JsonObject o : list("files")) {
            files.put(str(o, "name", ""), o);
        }
    }

    private List<JsonObject> list(String key) {
        List<JsonObject> out = new ArrayList<>();
        if (seed.has(key)) {
            for (JsonElement e : seed.getAsJsonArray(key)) {
                out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    // ================================================================ time and numbers

    String now() {
        return LocalDateTime.now().withNano(0).format(DATE_TIME);
    }

    private String daysAgo(int days) {
        return base.minusDays(days).withHour(9).withMinute(0).withSecond(0).format(DATE_TIME);
    }

    static String transactionNumber(int id, LocalDateTime when) {
        return "TXN-" + when.format(DAY) + "-" + String.format(Locale.ROOT, "%05d", id);
    }

    String newTransactionNumber(int id) {
        return transactionNumber(id, LocalDateTime.now());
    }

    String newToken() {
        byte[] b = new byte[20];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder("tk");
        for (byte x : b) {
            s.append(String.format(Locale.ROOT, "%02x", x & 0xff));
        }
        return s.toString();
    }

    static double number(String s) {
        if (s == null || s.trim().isEmpty()) {
            return 0;
        }
        try {
            return Double.parseDouble(s.trim().replace(",", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String money(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    // ================================================================ lookups

    JsonObject byId(List<JsonObject> list, String id) {
        if (id == null || id.trim().isEmpty()) {
            return null;
        }
        for (JsonObject o : list) {
            if (str(o, "id", "").equals(id.trim())) {
                return o;
            }
        }
        return null;
    }

    JsonObject country(String code) {
        if (code == null) {
            return null;
        }
        for (JsonObject o : countries) {
            if (str(o, "code", "").equalsIgnoreCase(code.trim())) {
                return o;
            }
        }
        return null;
    }

    JsonObject deliveryOption(String shipment) {
        for (JsonObject o : deliveryOptions) {
            if (str(o, "shipment", "").equals(shipment)) {
                return o;
            }
        }
        return null;
    }

    String rateOf(String shipment) {
        JsonObject o = deliveryOption(shipment);
        return o == null ? "0" : str(o, "rate", "0");
    }

    JsonObject speaker(String id) {
        return byId(speakers, id);
    }

    // ================================================================ members

    Member memberByEmail(String email) {
        if (email == null) {
            return null;
        }
        for (Member m : members) {
            if (m.get("email").equalsIgnoreCase(email.trim())) {
                return m;
            }
        }
        return null;
    }

    Member memberByNumber(String memberNumber) {
        for (Member m : members) {
            if (m.get("memberNumber").equals(memberNumber)) {
                return m;
            }
        }
        return null;
    }

    Member memberByToken(String token) {
        if (token == null) {
            return null;
        }
        String number = tokens.get(token.replace("\"", "").trim());
        return number == null ? null : memberByNumber(number);
    }

    /** Recomputes the country name, membership type and fees that follow from the member's ids. */
    void refresh(Member m) {
        JsonObject c = country(m.get("countryCode"));
        m.f.put("countryName", c == null ? "" : str(c, "name", ""));
        JsonObject mt = byId(membershipTypes, m.get("membershipTypeId"));
        m.f.put("membershipType", mt == null ? "" : str(mt, "name", ""));
        m.f.put("ecardFee", mt == null ? "0.00" : str(mt, "ecardFee", "0.00"));
        m.f.put("renewalFee", mt == null ? "0.00" : str(mt, "renewalFee", "0.00"));
        for (String k : MEMBER_KEYS) {
            m.f.putIfAbsent(k, "");
        }
    }

    /** The member as the API answers it: every field a string, images as absolute URLs. */
    JsonObject memberJson(Member m, String host) {
        JsonObject o = new JsonObject();
        for (String k : MEMBER_KEYS) {
            o.addProperty(k, m.get(k));
        }
        for (String k : IMAGE_KEYS) {
            o.addProperty(k, url(host, m.get(k)));
        }
        return o;
    }

    static String url(String host, String pathOrUrl) {
        if (pathOrUrl == null || pathOrUrl.isEmpty()) {
            return "";
        }
        return pathOrUrl.startsWith("/") ? "http://" + host + pathOrUrl : pathOrUrl;
    }

    String address(Member m) {
        String a = String.join(" ", m.get("houseNumber"), m.get("streetName"), m.get("barangay"), m.get("city"),
                m.get("province"), m.get("zipCode"), m.get("countryName"));
        return a.trim().replaceAll("\\s{2,}", " ");
    }

    /** Names of the profile fields an e-card request needs that are still empty. */
    List<String> missingForRequest(Member m) {
        String[][] required = {
                {"avatar", "Avatar"}, {"signature", "Signature"}, {"licenseTypeId", "License Type"},
                {"licenseNumber", "License Number"}, {"membershipTypeId", "Membership Type"},
                {"membershipNumber", "Membership Number"}, {"regionId", "Region"}, {"chapterId", "Chapter"},
                {"barangay", "Barangay"}, {"city", "City"}, {"province", "Province"}, {"countryCode", "Country"}
        };
        List<String> missing = new ArrayList<>();
        for (String[] r : required) {
            if (m.get(r[0]).trim().isEmpty()) {
                missing.add(r[1]);
            }
        }
        return missing;
    }

    // ================================================================ visitors

    Visitor visitorByEmail(String email) {
        if (email == null) {
            return null;
        }
        for (Visitor v : visitors) {
            if (v.f.getOrDefault("email", "").equalsIgnoreCase(email.trim())) {
                return v;
            }
        }
        return null;
    }

    void fillVisitorDefaults(Visitor v) {
        v.f.putIfAbsent("membershipType", "Visitor");
        for (String k : VISITOR_KEYS) {
            v.f.putIfAbsent(k, "");
        }
        if (v.f.get("memberNumber").isEmpty()) {
            v.f.put("memberNumber", String.format(Locale.ROOT, "V-%06d", Integer.parseInt(v.f.get("id"))));
        }
    }

    JsonObject visitorJson(Visitor v) {
        JsonObject o = new JsonObject();
        for (String k : VISITOR_KEYS) {
            o.addProperty(k, v.f.getOrDefault(k, ""));
        }
        return o;
    }

    // ================================================================ requests and transactions

    /** Sum over the details of quantity \u00d7 ((discount, else price) + membership fee). */
    static double amount(JsonObject transaction) {
        double total = 0;
        for (JsonElement e : transaction.getAsJsonArray("details")) {
            JsonObject d = e.getAsJsonObject();
            String discount = str(d, "discount", "");
            double price = number(discount.isEmpty() ? str(d, "price", "0") : discount)
                    + number(str(d, "membershipFee", ""));
            total += integer(d, "quantity", 1) * price;
        }
        return total;
    }

    JsonObject transactionByNumber(String number) {
        for (JsonObject t : transactions) {
            if (str(t, "transactionNumber", "").equals(number)) {
                return t;
            }
        }
        return null;
    }

    JsonObject newTransaction(Member m, String paymentChannel, String description, JsonArray details) {
        int id = nextTransactionId++;
        JsonObject t = new JsonObject();
        t.addProperty("id", id);
        t.addProperty("transactionNumber", newTransactionNumber(id));
        t.addProperty("memberNumber", m.get("memberNumber"));
        t.addProperty("paymentChannel", paymentChannel);
        t.addProperty("status", "Pending");
        t.add("details", details);
        t.addProperty("description", description);
        t.addProperty("dateCreated", now());
        t.addProperty("dateUpdated", "");
        transactions.add(t);
        return t;
    }

    static final Comparator<JsonObject> NEWEST_FIRST = (a, b) -> {
        int c = str(b, "dateCreated", "").compareTo(str(a, "dateCreated", ""));
        return c != 0 ? c : Integer.compare(integer(b, "id", 0), integer(a, "id", 0));
    };

    List<JsonObject> ofMember(List<JsonObject> list, String memberNumber) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : list) {
            if (str(o, "memberNumber", "").equals(memberNumber)) {
                out.add(o);
            }
        }
        out.sort(NEWEST_FIRST);
        return out;
    }

    // ================================================================ accessors for StubServer

    synchronized void setSupportedVersion(String v) {
        supportedVersion = v;
    }

    synchronized String issueToken(String email) {
        Member m = memberByEmail(email);
        if (m == null) {
            return null;
        }
        String t = newToken();
        tokens.put(t, m.get("memberNumber"));
        return t;
    }

    synchronized Map<String, String> memberFields(String email) {
        Member m = memberByEmail(email);
        return m == null ? null : new LinkedHashMap<>(m.f);
    }

    synchronized String memberPassword(String email) {
        Member m = memberByEmail(email);
        return m == null ? null : m.password;
    }

    synchronized JsonObject memberJson(String email, String host) {
        Member m = memberByEmail(email);
        return m == null ? null : memberJson(m, host);
    }

    synchronized byte[] lastUpload(String memberNumber, String field) {
        String p = lastUpload.get(memberNumber + "/" + field);
        Upload u = p == null ? null : uploads.get(p);
        return u == null ? null : u.data.clone();
    }

    synchronized Map<String, String> visitorFields(String email) {
        Visitor v = visitorByEmail(email);
        if (v == null) {
            return null;
        }
        Map<String, String> out = new LinkedHashMap<>(v.f);
        for (Map.Entry<String, JsonElement> e : v.survey.entrySet()) {
            out.put(e.getKey(), e.getValue().toString());
        }
        return out;
    }

    synchronized int visitorCount() {
        return visitors.size();
    }

    synchronized List<Map<String, String>> topicSurveys() {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> m : topicSurveys) {
            out.add(new LinkedHashMap<>(m));
        }
        return out;
    }

    synchronized List<Map<String, String>> speakerSurveys() {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> m : speakerSurveys) {
            out.add(new LinkedHashMap<>(m));
        }
        return out;
    }

    synchronized JsonArray ecardRequestsJson(String memberNumber) {
        JsonArray a = new JsonArray();
        for (JsonObject o : ofMember(ecardRequests, memberNumber)) {
            a.add(o.deepCopy());
        }
        return a;
    }

    synchronized JsonArray transactionsJson(String memberNumber) {
        JsonArray a = new JsonArray();
        for (JsonObject o : ofMember(transactions, memberNumber)) {
            a.add(o.deepCopy());
        }
        return a;
    }
}
