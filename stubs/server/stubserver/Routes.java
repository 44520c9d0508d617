package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import static stubserver.StubServer.Json.integer;
import static stubserver.StubServer.Json.obj;
import static stubserver.StubServer.Json.str;

/** Answers one request from the state. Every path the app calls is here. */
final class Routes {

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final Map<String, byte[]> PNG_CACHE = new java.util.concurrent.ConcurrentHashMap<>();

    private final State state;
    private final Http.Request req;
    private final String host;      // Host header: host:port
    private final String payHost;   // host:port of payment URLs

    Routes(State state, Http.Request req, String host, String payHost) {
        this.state = state;
        this.req = req;
        this.host = host;
        this.payHost = payHost;
    }

    Http.Response dispatch(String path) {
        synchronized (state) {
            return route(path);
        }
    }

    private Http.Response route(String path) {
        String m = req.method;
        switch (path) {
            // ---------------------------------------------------------------- portal API
            case "/api/auth/login":
                return is("POST") ? login() : notAllowed();
            case "/api/members/profile":
                return is("GET") ? memberGet() : notAllowed();
            case "/api/members":
                return is("GET") ? memberGet() : is("PUT") || is("PATCH") || is("POST") ? memberPut() : notAllowed();
            case "/api/employment":
                return is("PUT") || is("PATCH") || is("POST") ? employmentPut() : notAllowed();
            case "/api/membership":
                return is("PUT") || is("PATCH") || is("POST") ? membershipPut() : notAllowed();
            case "/api/attachments":
                return is("PUT") || is("POST") ? attachmentsPut() : notAllowed();
            case "/api/members/change-password":
                return is("POST") || is("PUT") ? changePassword() : notAllowed();
            case "/api/nationalities":
                return is("GET") ? json(200, idNames(state.nationalities)) : notAllowed();
            case "/api/countries":
                return is("GET") ? json(200, countries()) : notAllowed();
            case "/api/marital-status-types":
                return is("GET") ? json(200, idNames(state.maritalStatuses)) : notAllowed();
            case "/api/license-types":
                return is("GET") ? json(200, licenseTypes()) : notAllowed();
            case "/api/membership-types":
                return is("GET") ? json(200, membershipTypes()) : notAllowed();
            case "/api/delivery-options":
                return is("GET") ? json(200, toArray(state.deliveryOptions)) : notAllowed();
            case "/api/regions":
                return is("GET") ? json(200, regions()) : notAllowed();
            case "/api/chapters":
                return is("GET") ? json(200, chapters()) : notAllowed();
            case "/api/ecard-request":
                return is("GET") ? ecardList() : is("POST") ? ecardCreate() : notAllowed();
            case "/api/change-chapter-request":
                return is("GET") ? changeChapterList() : is("POST") ? changeChapterCreate() : notAllowed();
            case "/api/attendees":
                return is("PUT") || is("POST") ? attendeesPut() : is("GET") ? attendeesGet() : notAllowed();
            case "/api/transactions":
                return is("GET") ? transactionsList() : is("POST") ? transactionCreate() : notAllowed();
            // ---------------------------------------------------------------- portal web pages
            case "/events":
                return is("GET") ? eventsPage() : notAllowed();
            case "/cpd":
                return is("GET") ? cpdPage() : notAllowed();
            case "/change-chapter":
                return is("GET") || is("POST") ? changeChapterPage() : notAllowed();
            case "/renewal-request":
                return is("GET") || is("POST") ? renewalPage() : notAllowed();
            // ---------------------------------------------------------------- website
            case "/api/web/getHeadlinesImages/getAll":
                return is("GET") ? headlines() : notAllowed();
            // ---------------------------------------------------------------- event API
            case "/api/app/version":
                return is("GET") ? json(200, obj("supportedVersion", state.supportedVersion)) : notAllowed();
            case "/api/event/upcoming":
                return is("GET") ? upcomingEvent() : notAllowed();
            case "/api/exhibitor":
                return is("GET") ? exhibitors() : notAllowed();
            case "/api/speaker":
                return is("GET") ? speakers() : notAllowed();
            case "/api/schedule":
                return is("GET") ? schedule() : notAllowed();
            case "/api/survey/topic":
                return is("POST") ? surveyTopic() : notAllowed();
            case "/api/survey/speaker":
                return is("POST") ? surveySpeaker() : notAllowed();
            // ---------------------------------------------------------------- visitor API
            case "/api/visitors/signup":
                return is("POST") ? visitorSignup() : notAllowed();
            case "/api/visitors/login":
                return is("POST") ? visitorLogin() : notAllowed();
            case "/":
                return index();
            default:
                break;
        }
        if (path.startsWith("/api/web/headlinecontent/get/") && is("GET")) {
            return headlineContent(path.substring("/api/web/headlinecontent/get/".length()));
        }
        if (path.startsWith("/news/") && is("GET")) {
            return newsPage(path.substring("/news/".length()));
        }
        if (path.startsWith("/files/") && is("GET")) {
            return file(path.substring("/files/".length()));
        }
        if (path.startsWith("/products/") && is("GET")) {
            return productPage(path.substring("/products/".length()));
        }
        if (path.startsWith("/dragonpay")) {
            return paymentPage();
        }
        if (path.startsWith("/uploads/") && is("GET")) {
            State.Upload u = state.uploads.get(path);
            return u == null ? notFound() : Http.Response.bytes(u.contentType, u.data);
        }
        if (path.startsWith("/img/") && is("GET")) {
            return image(path);
        }
        if (m.equals("OPTIONS")) {
            Http.Response r = Http.Response.text(200, "");
            r.headers.put("Allow", "GET, POST, PUT, OPTIONS");
            return r;
        }
        return notFound();
    }

    // ================================================================ helpers

    private boolean is(String method) {
        return req.method.equals(method) || (method.equals("GET") && req.method.equals("HEAD"));
    }

    private static Http.Response json(int status, JsonElement body) {
        return Http.Response.json(status, GSON.toJson(body));
    }

    private static Http.Response message(int status, String message) {
        return json(status, obj("message", message));
    }

    private static Http.Response notFound() {
        return message(404, "Not found");
    }

    private static Http.Response notAllowed() {
        return message(405, "Method not allowed");
    }

    private static Http.Response unauthorized() {
        return message(401, "Your session has expired. Please sign in again.");
    }

    private String field(String name) {
        String v = req.field(name);
        return v == null ? null : v;
    }

    private String fieldOr(String name, String dflt) {
        String v = req.field(name);
        return v == null ? dflt : v;
    }

    private State.Member member() {
        return state.memberByToken(req.token());
    }

    private String img(String path) {
        return State.url(host, path);
    }

    private String paymentUrl(JsonObject transaction) {
        return "https://" + payHost + "/dragonpay/pay?txnid=" + Http.encode(str(transaction, "transactionNumber", ""))
                + "&amount=" + State.money(State.amount(transaction)) + "&ccy=PHP"
                + "&description=" + Http.encode(str(transaction, "description", ""));
    }

    private static JsonArray toArray(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list) {
            a.add(o.deepCopy());
        }
        return a;
    }

    private static JsonArray idNames(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list) {
            JsonObject x = new JsonObject();
            x.addProperty("id", integer(o, "id", 0));
            x.addProperty("name", str(o, "name", ""));
            a.add(x);
        }
        return a;
    }

    private JsonArray countries() {
        JsonArray a = new JsonArray();
        for (JsonObject o : state.countries) {
            JsonObject x = new JsonObject();
            x.addProperty("id", integer(o, "id", 0));
            x.addProperty("code", str(o, "code", ""));
            x.addProperty("name", str(o, "name", ""));
            a.add(x);
        }
        return a;
    }

    private JsonArray licenseTypes() {
        JsonArray a = new JsonArray();
        for (JsonObject o : state.licenseTypes) {
            JsonObject x = new JsonObject();
            x.addProperty("id", integer(o, "id", 0));
            x.addProperty("name", str(o, "name", ""));
            x.addProperty("membershipTypeId", integer(o, "membershipTypeId", 0));
            a.add(x);
        }
        return a;
    }

    private JsonArray membershipTypes() {
        JsonArray a = new JsonArray();
        for (JsonObject o : state.membershipTypes) {
            a.add(o.deepCopy());
        }
        return a;
    }

    private JsonArray regions() {
        JsonArray a = new JsonArray();
        for (JsonObject o : state.regions) {
            JsonObject x = new JsonObject();
            x.addProperty("id", integer(o, "id", 0));
            x.addProperty("regionName", str(o, "regionName", ""));
            a.add(x);
        }
        return a;
    }

    private JsonArray chapters() {
        String regionId = req.query("regionId");
        JsonArray a = new JsonArray();
        for (JsonObject o : state.chapters) {
            if (regionId != null && !regionId.isEmpty() && !str(o, "regionId", "").equals(regionId)) {
                continue;
            }
            JsonObject x = new JsonObject();
            x.addProperty("id", integer(o, "id", 0));
            x.addProperty("regionId", integer(o, "regionId", 0));
            x.addProperty("chapterNumber", str(o, "chapterNumber", ""));
            x.addProperty("chapterName", str(o, "chapterName", ""));
            a.add(x);
        }
        return a;
    }

    private int queryInt(String name, int dflt, int min, int max) {
        String v = req.query(name);
        if (v == null || v.trim().isEmpty()) {
            return dflt;
        }
        try {
            return Math.max(min, Math.min(max, Integer.parseInt(v.trim())));
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /** {"requests": [...page...], "pagination": {offset, limit, rowCount, pageCount}} */
    private Http.Response page(List<JsonObject> all) {
        int offset = queryInt("offset", 0, 0, Integer.MAX_VALUE);
        int limit = queryInt("limit", 10, 1, 100);
        JsonArray items = new JsonArray();
        for (int i = offset; i < all.size() && i < offset + limit; i++) {
            items.add(all.get(i).deepCopy());
        }
        JsonObject pagination = new JsonObject();
        pagination.addProperty("offset", offset);
        pagination.addProperty("limit", limit);
        pagination.addProperty("rowCount", all.size());
        pagination.addProperty("pageCount", (all.size() + limit - 1) / limit);
        JsonObject out = new JsonObject();
        out.add("requests", items);
        out.add("pagination", pagination);
        return json(200, out);
    }

    // ================================================================ portal: account

    private Http.Response login() {
        String email = fieldOr("email", "").trim();
        String password = fieldOr("password", "");
        if (email.isEmpty() || password.isEmpty()) {
            return message(422, "Email and password are required.");
        }
        State.Member m = state.memberByEmail(email);
        if (m == null || !m.password.equals(password)) {
            return message(401, "Invalid email or password.");
        }
        String token = state.newToken();
        state.tokens.put(token, m.get("memberNumber"));
        return Http.Response.text(200, token);
    }

    private Http.Response memberGet() {
        State.Member m = member();
        return m == null ? unauthorized() : json(200, state.memberJson(m, host));
    }

    private Http.Response memberPut() {
        State.Member m = member();
        if (m == null) {
            return unauthorized();
        }
        Map<String, String> changes = new LinkedHashMap<>();
        String[] plain = {"mobileNumber", "email", "houseNumber", "streetName", "barangay", "city", "province", "zipCode",
                "firstName", "middleName", "lastName", "suffixName", "gender", "birthDate"};
        for (String k : plain) {
            String v = field(k);
            if (v != null) {
                changes.put(k, v.trim());
            }
        }
        String[][] required = {{"mobileNumber", "Mobile Number"}, {"email", "Email Address"}, {"barangay", "Barangay"},
                {"city", "City"}, {"province", "Province"}, {"firstName", "First Name"}, {"lastName", "Last Name"}};
        for (String[] r : required) {
            if (changes.containsKey(r[0]) && changes.get(r[0]).isEmpty()) {
                return message(422, r[1] + " is required!");
            }
        }
        if (changes.containsKey("email")) {
            String email = changes.get("email");
            if (!EMAIL.matcher(email).matches()) {
                return message(422, "Please input a valid email address.");
            }
            State.Member other = state.memberByEmail(email);
            if (other != null && other != m) {
                return message(409, "The email address is already taken.");
            }
        }
        String nationalityId = field("nationalityId");
        if (nationalityId != null) {
            if (state.byId(state.nationalities, nationalityId) == null) {
                return message(422, "Please select a valid nationality.");
            }
            changes.put("nationalityId", nationalityId.trim());
        }
        String maritalStatusId = field("maritalStatusId");
        if (maritalStatusId != null) {
            if (state.byId(state.maritalStatuses, maritalStatusId) == null) {
                return message(422, "Please select a valid marital status.");
            }
            changes.put("maritalStatusId", maritalStatusId.trim());
        }
        String countryCode = field("countryCode");
        if (countryCode != null) {
            JsonObject c = state.country(countryCode);
            if (c == null) {
                return message(422, "Please select a valid country.");
            }
            changes.put("countryCode", str(c, "code", ""));
        }
        m.f.putAll(changes);
        state.refresh(m);
        return json(200, state.memberJson(m, host));
    }

    private Http.Response employmentPut() {
        State.Member m = member();
        if (m == null) {
            return unauthorized();
        }
        String[] keys = {"companyName", "companyAddress", "position", "specialization", "companyTelNumber",
                "companyMobileNumber", "companyEmail", "websiteUrl"};
        Map<String, String> changes = new LinkedHashMap<>();
        for (String k : keys) {
            String v = field(k);
            if (v != null) {
                changes.put(k, v.trim());
            }
        }
        String companyEmail = changes.get("companyEmail");
        if (companyEmail != null && !companyEmail.isEmpty() && !EMAIL.matcher(companyEmail).matches()) {
            return message(422, "Please input a valid company email address.");
        }
        m.f.putAll(changes);
        state.refresh(m);
        return json(200, state.memberJson(m, host));
    }

    private Http.Response membershipPut() {
        State.Member m = member();
        if (m == null) {
            return unauthorized();
        }
        String licenseTypeId = field("licenseTypeId");
        String membershipTypeId = field("membershipTypeId");
        String licenseNumber = field("licenseNumber");
        String newLicense = licenseTypeId != null ? licenseTypeId.trim() : m.get("licenseTypeId");
        if (licenseTypeId != null && state.byId(state.licenseTypes, newLicense) == null) {
            return message(422, "Please select a valid license type.");
        }
        String newType = membershipTypeId != null ? membershipTypeId.trim() : m.get("membershipTypeId");
        if (membershipTypeId != null && state.byId(state.membershipTypes, newType) == null) {
            return message(422, "Please select a valid membership type.");
        }
        String newNumber = licenseNumber != null ? licenseNumber.trim() : m.get("licenseNumber");
        if (!"1".equals(newLicense) && newNumber.isEmpty()) {
            return message(422, "License Number is required!");
        }
        m.f.put("licenseTypeId", newLicense);
        m.f.put("membershipTypeId", newType);
        m.f.put("licenseNumber", newNumber);
        state.refresh(m);
        return json(200, state.memberJson(m, host));
    }

    private Http.Response attachmentsPut() {
        State.Member m = member();
        if (m == null) {
            return unauthorized();
        }
        if (req.files.isEmpty()) {
            return message(422, "Please upload an image first.");
        }
        JsonObject out = new JsonObject();
        for (Http.Part p : req.files.values()) {
            boolean known = false;
            for (String k : State.IMAGE_KEYS) {
                known |= k.equals(p.name);
            }
            if (!known) {
                return message(422, "Unknown attachment " + p.name + ".");
            }
            if (p.data.length == 0) {
                return message(422, "The uploaded " + p.name + " file is empty.");
            }
        }
        for (Http.Part p : req.files.values()) {
            String type = p.contentType == null || p.contentType.isEmpty() ? "application/octet-stream" : p.contentType;
            String ext = extension(p.fileName, type);
            String path = "/uploads/" + m.get("memberNumber") + "/" + p.name + "-" + (state.nextUploadId++) + ext;
            state.uploads.put(path, new State.Upload(type, p.data));
            state.lastUpload.put(m.get("memberNumber") + "/" + p.name, path);
            m.f.put(p.name, path);
            out.addProperty(p.name, img(path));
        }
        state.refresh(m);
        return json(200, out);
    }

    private static String extension(String fileName, String type) {
        if (fileName != null) {
            int dot = fileName.lastIndexOf('.');
            if (dot >= 0 && dot >= fileName.length() - 6 && fileName.substring(dot).matches("\\.[A-Za-z0-9]+")) {
                return fileName.substring(dot).toLowerCase(Locale.ROOT);
            }
        }
        String t = type.toLowerCase(Locale.ROOT);
        if (t.contains("jpeg") || t.contains("jpg")) {
            return ".jpg";
        }
        if (t.contains("png")) {
            return ".png";
        }
        return ".bin";
    }

    private Http.Response changePassword() {
        State.Member m = member();
        if (m == null) {
            return unauthorized();
        }
        String current = fieldOr("currentPassword", "");
        String next = fieldOr("newPassword", "");
        JsonObject errors = new JsonObject();
        if (current.isEmpty()) {
            errors.addProperty("currentPassword", "The current password is required.");
        } else if (!current.equals(m.password)) {
            errors.addProperty("currentPassword", "The current password is incorrect.");
        }
        if (next.isEmpty()) {
            errors.addProperty("newPassword", "The new password is required.");
        } else if (next.length() < 6) {
            errors.addProperty("newPassword", "The new password must be at least 6 characters.");
        }
        if (errors.size() > 0) {
            JsonObject body = new JsonObject();
            body.add("message", errors);
            return json(422, body);
        }
        m.password = next;
        return Http.Response.text(200, "OK");
    }

    // ================================================================ portal: requests, transactions

    private Http.Response ecardList() {
        State.Member m = member();
        if (m == null) {
            return unauthorized();
        }
        String description = req.query("description");
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject o : state.ofMember(state.ecardRequests, m.get("memberNumber"))) {
            if (description == null || description.isEmpty()
                    || str(o, "description", "").equalsIgnoreCase(description.trim())) {
                all.add(o);
            }
        }
        return page(all);
    }

    /** Creates an e-card or renewal request and its pending transaction; null result = ok. */
    private Object[] createRequest(State.Member m, String description, String deliveryOption, String mailingAddress) {
        if (!"Ecard Request".equalsIgnoreCase(description) && !"Renewal Request".equalsIgnoreCase(description)) {
            return new Object[]{message(422, "Unknown request type: " + description)};
        }
        boolean ecard = "Ecard Request".equalsIgnoreCase(description);
        description = ecard ? "Ecard Request" : "Renewal Request";
        List<String> missing = state.missingForRequest(m);
        if (!missing.isEmpty()) {
            return new Object[]{message(422, "Please complete your profile first: " + String.join(", ", missing) + ".")};
        }
        if (mailingAddress == null || mailingAddress.trim().isEmpty()) {
            return new Object[]{message(422, "The mailing address is required.")};
        }
        String option = deliveryOption == null || deliveryOption.trim().isEmpty() ? "" : deliveryOption.trim();
        if (option.isEmpty()) {
            return new Object[]{message(422, "Please select a delivery option.")};
        }
        JsonObject delivery = option.equals("None") ? null : state.deliveryOption(option);
        if (!option.equals("None") && delivery == null) {
            return new Object[]{message(422, "Unknown delivery option: " + option)};
        }
        String rate = delivery == null ? "0" : str(delivery, "rate", "0");
        String ecardFee = ecard ? m.get("ecardFee") : "0";
        String renewalFee = ecard ? "0" : m.get("renewalFee");

        JsonArray details = new JsonArray();
        JsonObject item = new JsonObject();
        item.addProperty("itemCategory", ecard ? "E-Card" : "Renewal");
        item.addProperty("itemCode", ecard ? "ECARD" : "RENEWAL");
        item.addProperty("itemName", ecard ? "E-Card Request" : "Membership Renewal");
        item.addProperty("price", ecard ? ecardFee : renewalFee);
        item.addProperty("discount", "");
        item.addProperty("quantity", 1);
        item.addProperty("membershipFee", "");
        details.add(item);
        if (delivery != null) {
            JsonObject d = new JsonObject();
            d.addProperty("itemCategory", "Delivery");
            d.addProperty("itemCode", "DLV-" + str(delivery, "id", ""));
            d.addProperty("itemName", "Delivery: " + option);
            d.addProperty("price", rate);
            d.addProperty("discount", "");
            d.addProperty("quantity", 1);
            d.addProperty("membershipFee", "");
            details.add(d);
        }
        JsonObject t = state.newTransaction(m, "DRAGONPAY", description, details);

        JsonObject r = new JsonObject();
        r.addProperty("id", state.nextEcardId++);
        r.addProperty("memberNumber", m.get("memberNumber"));
        r.addProperty("transactionNumber", str(t, "transactionNumber", ""));
        r.addProperty("deliveryOption", option);
        r.addProperty("deliveryRate", rate);
        r.addProperty("renewalFee", renewalFee);
        r.addProperty("ecardFee", ecardFee);
        r.addProperty("description", description);
        r.addProperty("mailingAddress", mailingAddress.trim());
        r.addProperty("status", "Pending");
        r.addProperty("remarks", "Awaiting payment");
        r.addProperty("printedBy", "");
        r.addProperty("releasedBy", "");
        r.addProperty("dateCreated", str(t, "dateCreated", state.now()));
        r.addProperty("dateUpdated", str(t, "dateCreated", state.now()));
        state.ecardRequests.add(r);
        return new Object[]{null, r, t};
    }

    private Http.Response ecardCreate() {
        State.Member m = member();
        if (m == null) {
            return unauthorized();
        }
        Object[] result = createRequest(m, fieldOr("description", ""), field("deliveryOption"), field("mailingAddress"));
        if (result[0] != null) {
            return (Http.Response) result[0];
        }
        return Http.Response.text(200, paymentUrl((JsonObject) result[2]));
    }

    private Http.Response transactionsList() {
        State.Member m = member();
        if (m == null) {
            return unauthorized();
        }
        List<JsonObject> all = state.ofMember(state.transactions, m.get("memberNumber"));
        String status = req.query("status");
        JsonArray out = new JsonArray();
        int offset = queryInt("offset", 0, 0, Integer.MAX_VALUE);
        int limit = queryInt("limit", Integer.MAX_VALUE, 1, Integer.MAX_VALUE);
        int seen = 0;
        for (JsonObject t : all) {
            if (status != null && !status.isEmpty() && !str(t, "status", "").equalsIgnoreCase(status)) {
                continue;
            }
            if (seen++ < offset) {
                continue;
            }
            if (out.size() >= limit) {
                break;
            }
            out.add(state.transactionJson(t));
        }
        return json(200, out);
    }

    private Http.Response transactionCreate() {
        State.Member m = member();
        if (m == null) {
            return unauthorized();
        }
        String itemCode = fieldOr("itemCode", "").trim();
        String itemCategory = fieldOr("itemCategory", "").trim();
        String paymentOption = fieldOr("paymentOption", "").trim();
        if (itemCode.isEmpty()) {
            return message(422, "The item code is required.");
        }
        if (!paymentOption.equalsIgnoreCase("DRAGONPAY")) {
            return message(422, "Please select a payment option.");
        }
        JsonObject d = new JsonObject();
        d.addProperty("itemCategory", itemCategory.isEmpty() ? "Event" : itemCategory);
        d.addProperty("itemCode", itemCode);
        if ("Event".equalsIgnoreCase(itemCategory) || itemCategory.isEmpty()) {
            JsonObject event = state.portalEvent(itemCode);
            if (event == null) {
                return message(404, "Event " + itemCode + " was not found.");
            }
            if (!event.get("date").getAsString().isEmpty()
                    && LocalDateTime.parse(event.get("date").getAsString(), State.DATE_TIME).toLocalDate()
                    .isBefore(LocalDateTime.now().toLocalDate())) {
                return message(422, "Registration for " + str(event, "eventName", itemCode) + " is closed.");
            }
            if ("VIP".equals(str(event, "paymentMethod", ""))) {
                return message(422, "This event is free for invited members.");
            }
            for (JsonObject t : state.ofMember(state.transactions, m.get("memberNumber"))) {
                if ("Pending".equals(str(t, "status", ""))) {
                    for (JsonElement e : t.getAsJsonArray("details")) {
                        if (itemCode.equals(str(e.getAsJsonObject(), "itemCode", ""))) {
                            // The same pending payment is handed out again.
                            return Http.Response.text(200, paymentUrl(t));
                        }
                    }
                }
            }
            d.addProperty("itemName", str(event, "eventName", itemCode));
            d.addProperty("price", str(event, "conferenceFee", "0"));
            d.addProperty("discount", str(event, "discount", ""));
            d.addProperty("membershipFee", membershipFeeFor(m, event));
        } else {
            d.addProperty("itemName", fieldOr("itemName", itemCode));
            d.addProperty("price", fieldOr("price", "0"));
            d.addProperty("discount", fieldOr("discount", ""));
            d.addProperty("membershipFee", fieldOr("membershipFee", ""));
        }
        int quantity = 1;
        try {
            quantity = Math.max(1, Integer.parseInt(fieldOr("quantity", "1").trim()));
        } catch (NumberFormatException ignored) {
            // one
        }
        d.addProperty("quantity", quantity);
        JsonArray details = new JsonArray();
        details.add(state.detail(d));
        JsonObject t = state.newTransaction(m, paymentOption.toUpperCase(Locale.ROOT), str(d, "itemName", ""), details);
        return Http.Response.text(200, paymentUrl(t));
    }

    /** The event's membership fee, when it has one, is added to the member's registration. */
    private static String membershipFeeFor(State.Member m, JsonObject event) {
        String fee = str(event, "membershipFee", "");
        return State.number(fee) > 0 ? fee : "";
    }

    private Http.Response attendeesPut() {
        State.Member m = member();
        if (m == null) {
            return unauthorized();
        }
        String code = fieldOr("eventCode", "").trim();
        String going = fieldOr("isGoing", "").trim();
        if (state.portalEvent(code) == null) {
            return message(404, "Event " + code + " was not found.");
        }
        if (!going.equals("1") && !going.equals("2")) {
            return message(422, "isGoing must be 1 (going) or 2 (not going).");
        }
        state.attendance.computeIfAbsent(m.get("memberNumber"), k -> new LinkedHashMap<>()).put(code, going);
        JsonObject out = new JsonObject();
        out.addProperty("memberNumber", m.get("memberNumber"));
        out.addProperty("eventCode", code);
        out.addProperty("isGoing", going);
        out.addProperty("dateUpdated", state.now());
        return json(200, out);
    }

    private Http.Response attendeesGet() {
        State.Member m = member();
        if (m == null) {
            return unauthorized();
        }
        JsonArray out = new JsonArray();
        Map<String, String> a = state.attendance.getOrDefault(m.get("memberNumber"), new LinkedHashMap<>());
        for (Map.Entry<String, String> e : a.entrySet()) {
            out.add(obj("eventCode", e.getKey(), "isGoing", e.getValue()));
        }
        return json(200, out);
    }

    private Http.Response changeChapterList() {
        State.Member m = member();
        if (m == null) {
            return unauthorized();
        }
        return page(state.ofMember(state.changeRequests, m.get("memberNumber")));
    }

    /** Validates and stores a change-chapter request; returns an error message or null. */
    private String createChangeRequest(State.Member m, String toRegionId, String toChapterId, String reason) {
        JsonObject to = state.chapter(toChapterId);
        if (to == null) {
            return "Please select the chapter to change to.";
        }
        if (toRegionId != null && !toRegionId.trim().isEmpty() && !str(to, "regionId", "").equals(toRegionId.trim())) {
            return "The chapter does not belong to the selected region.";
        }
        if (str(to, "id", "").equals(m.get("chapterId"))) {
            return "You are already a member of " + str(to, "chapterName", "this chapter") + ".";
        }
        if (reason == null || reason.trim().isEmpty()) {
            return "Please state the reason for the change.";
        }
        for (JsonObject r : state.ofMember(state.changeRequests, m.get("memberNumber"))) {
            if (integer(r, "status", 0) == 1) {
                return "You still have a pending request to change chapter.";
            }
        }
        JsonObject from = state.chapter(m.get("chapterId"));
        JsonObject r = state.changeRequest(state.nextChangeId++, m.get("memberNumber"), from, to, reason.trim(),
                LocalDateTime.now().withNano(0));
        state.changeRequests.add(r);
        return null;
    }

    private Http.Response changeChapterCreate() {
        State.Member m = member();
        if (m == null) {
            return unauthorized();
        }
        String error = createChangeRequest(m, field("toRegionId"), fieldOr("toChapterId", ""), field("reason"));
        if (error != null) {
            return message(422, error);
        }
        return json(200, state.ofMember(state.changeRequests, m.get("memberNumber")).get(0).deepCopy());
    }

    // ================================================================ portal: web pages

    private static String pageHtml(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + Http.escapeHtml(title) + "</title><style>"
                + "body{font-family:sans-serif;margin:0;padding:12px;color:#222;background:#f6f7f9}"
                + "h1{font-size:20px}h2{font-size:16px;margin:16px 0 8px}"
                + ".card{background:#fff;border-radius:6px;padding:10px 12px;margin:8px 0;box-shadow:0 1px 2px #0002}"
                + ".muted{color:#777;font-size:13px}.btn{display:inline-block;padding:6px 14px;border-radius:4px;"
                + "background:#1d5fbf;color:#fff;text-decoration:none;border:0}.tag{font-size:12px;padding:2px 6px;"
                + "border-radius:3px;background:#e6e9ef}table{border-collapse:collapse;width:100%}"
                + "td,th{text-align:left;padding:6px;border-bottom:1px solid #ddd}.err{color:#b00020}"
                + ".ok{color:#0a7a2f}</style></head><body><h1>" + Http.escapeHtml(title) + "</h1>" + body
                + "</body></html>";
    }

    private static Http.Response sessionExpired(String title) {
        return Http.Response.html(401, pageHtml(title,
                "<div class=\"card err\">Your session has expired. Please sign in again.</div>"));
    }

    private static String h(String s) {
        return Http.escapeHtml(s);
    }

    private String tokenQuery() {
        return "?authToken=" + Http.encode(req.token());
    }

    private Http.Response eventsPage() {
        State.Member m = member();
        if (m == null) {
            return sessionExpired("Events");
        }
        List<JsonObject> list = new ArrayList<>(state.portalEvents);
        list.sort(Comparator.comparing((JsonObject o) -> str(o, "date", "")).reversed());
        StringBuilder b = new StringBuilder();
        b.append("<p class=\"muted\">Signed in as ").append(h(m.get("firstName") + " " + m.get("lastName")))
                .append(" (").append(h(m.get("memberNumber"))).append(")</p>");
        String today = LocalDateTime.now().toLocalDate().toString();
        Map<String, String> going = state.attendance.getOrDefault(m.get("memberNumber"), new LinkedHashMap<>());
        for (JsonObject e : list) {
            String code = str(e, "eventCode", "");
            String date = str(e, "date", "");
            String discount = str(e, "discount", "");
            String fee = discount.isEmpty() ? str(e, "conferenceFee", "0") : discount;
            String membershipFee = str(e, "membershipFee", "");
            boolean vip = "VIP".equals(str(e, "paymentMethod", ""));
            boolean closed = date.substring(0, 10).compareTo(today) < 0;
            b.append("<div class=\"card event\" data-code=\"").append(h(code)).append("\"><b>")
                    .append(h(str(e, "eventName", ""))).append("</b><div class=\"muted\">")
                    .append(h(date.substring(0, 10))).append(" \u00b7 ").append(h(str(e, "venue", ""))).append("</div>");
            if (vip) {
                String g = going.get(code);
                b.append("<div>Fee: Free (by invitation) \u00b7 <span class=\"tag\">")
                        .append(g == null ? "No answer yet" : g.equals("1") ? "Going" : "Not Going")
                        .append("</span></div>");
            } else {
                b.append("<div>Fee: \u20b1 ").append(h(fee));
                if (State.number(membershipFee) > 0) {
                    b.append(" <span class=\"muted\">+ \u20b1 ").append(h(membershipFee)).append(" membership fee</span>");
                }
                b.append("</div>");
            }
            JsonObject pending = null;
            for (JsonObject t : state.ofMember(state.transactions, m.get("memberNumber"))) {
                for (JsonElement d : t.getAsJsonArray("details")) {
                    if (code.equals(str(d.getAsJsonObject(), "itemCode", "")) && "Pending".equals(str(t, "status", ""))) {
                        pending = t;
                    }
                }
            }
            if (closed) {
                b.append("<div><span class=\"tag\">Closed</span></div>");
            } else if (!vip) {
                String url;
                if (pending != null) {
                    url = paymentUrl(pending);
                    b.append("<div class=\"muted\">Payment pending: ").append(h(str(pending, "transactionNumber", "")))
                            .append("</div>");
                } else {
                    double total = State.number(fee) + State.number(membershipFee);
                    url = "https://" + payHost + "/dragonpay/pay?itemCode=" + Http.encode(code)
                            + "&amount=" + State.money(total) + "&ccy=PHP&description=" + Http.encode(str(e, "eventName", ""))
                            + "&memberNumber=" + Http.encode(m.get("memberNumber"));
                }
                b.append("<p><a class=\"btn pay\" href=\"").append(h(url)).append("\">Pay</a></p>");
            }
            b.append("</div>");
        }
        return Http.Response.html(200, pageHtml("Events", b.toString()));
    }

    private Http.Response cpdPage() {
        State.Member m = member();
        if (m == null) {
            return sessionExpired("CPD Points");
        }
        List<JsonObject> entries = new ArrayList<>();
        for (JsonObject c : state.cpd) {
            if (str(c, "memberNumber", "").equals(m.get("memberNumber"))) {
                entries.add(c);
            }
        }
        entries.sort(Comparator.comparing((JsonObject o) -> str(o, "date", "")).reversed());
        int total = 0;
        StringBuilder rows = new StringBuilder();
        for (JsonObject c : entries) {
            total += integer(c, "points", 0);
            rows.append("<tr><td>").append(h(str(c, "date", ""))).append("</td><td>").append(h(str(c, "title", "")))
                    .append("<div class=\"muted\">").append(h(str(c, "provider", ""))).append("</div></td><td>")
                    .append(integer(c, "points", 0)).append("</td></tr>");
        }
        String body = "<div class=\"card\"><b>" + h(m.get("firstName") + " " + m.get("lastName")) + "</b>"
                + "<div class=\"muted\">" + h(m.get("membershipType")) + " \u00b7 " + h(m.get("memberNumber")) + "</div>"
                + "<h2 id=\"total\">Total: " + total + " point" + (total == 1 ? "" : "s") + "</h2></div>"
                + (entries.isEmpty() ? "<div class=\"card muted\">No CPD points recorded yet.</div>"
                : "<div class=\"card\"><table><tr><th>Date</th><th>Activity</th><th>Points</th></tr>" + rows + "</table></div>");
        return Http.Response.html(200, pageHtml("CPD Points", body));
    }

    private Http.Response changeChapterPage() {
        State.Member m = member();
        if (m == null) {
            return sessionExpired("Change Chapter");
        }
        String notice = "";
        if (is("POST")) {
            String error = createChangeRequest(m, field("toRegionId"), fieldOr("toChapterId", ""), field("reason"));
            notice = error == null ? "<div class=\"card ok\">Your request to change chapter has been sent.</div>"
                    : "<div class=\"card err\">" + h(error) + "</div>";
        }
        StringBuilder b = new StringBuilder(notice);
        b.append("<div class=\"card\">Current chapter: <b>").append(h(m.get("chapterName"))).append("</b><div class=\"muted\">")
                .append(h(m.get("regionName"))).append("</div></div>");
        b.append("<form class=\"card\" method=\"post\" action=\"/change-chapter").append(h(tokenQuery())).append("\">")
                .append("<label>Change to<br><select name=\"toChapterId\">");
        for (JsonObject r : state.regions) {
            b.append("<optgroup label=\"").append(h(str(r, "regionName", ""))).append("\">");
            for (JsonObject c : state.chapters) {
                if (str(c, "regionId", "").equals(str(r, "id", ""))) {
                    b.append("<option value=\"").append(h(str(c, "id", ""))).append("\">")
                            .append(h(str(c, "chapterName", ""))).append("</option>");
                }
            }
            b.append("</optgroup>");
        }
        b.append("</select></label><br><label>Reason<br><textarea name=\"reason\"></textarea></label><br>")
                .append("<button class=\"btn\" type=\"submit\">Submit</button></form>");
        b.append("<h2>History</h2>");
        List<JsonObject> history = state.ofMember(state.changeRequests, m.get("memberNumber"));
        if (history.isEmpty()) {
            b.append("<div class=\"card muted\">No requests yet.</div>");
        }
        for (JsonObject r : history) {
            b.append("<div class=\"card\">").append(h(str(r, "fromChapterName", ""))).append(" \u2192 <b>")
                    .append(h(str(r, "toChapterName", ""))).append("</b> <span class=\"tag\">")
                    .append(h(str(r, "statusType", ""))).append("</span><div class=\"muted\">")
                    .append(h(str(r, "dateCreated", ""))).append(" \u00b7 ").append(h(str(r, "reason", ""))).append("</div></div>");
        }
        return Http.Response.html(200, pageHtml("Change Chapter", b.toString()));
    }

    private Http.Response renewalPage() {
        State.Member m = member();
        if (m == null) {
            return sessionExpired("Renewal Request");
        }
        String notice = "";
        if (is("POST")) {
            Object[] result = createRequest(m, "Renewal Request", field("deliveryOption"), field("mailingAddress"));
            if (result[0] == null) {
                return Http.Response.redirect(paymentUrl((JsonObject) result[2]));
            }
            Http.Response err = (Http.Response) result[0];
            notice = "<div class=\"card err\">" + h(new String(err.body, StandardCharsets.UTF_8)
                    .replaceAll("^\\{\"message\":\"|\"}$", "")) + "</div>";
        }
        StringBuilder b = new StringBuilder(notice);
        List<String> missing = state.missingForRequest(m);
        b.append("<div class=\"card\">Membership: <b>").append(h(m.get("membershipType"))).append("</b><br>")
                .append("Renewal fee: <b id=\"fee\">\u20b1 ").append(h(m.get("renewalFee"))).append("</b></div>");
        if (!missing.isEmpty()) {
            b.append("<div class=\"card err\">Required \u2014 kindly complete your profile first:<ul>");
            for (String s : missing) {
                b.append("<li>").append(h(s)).append("</li>");
            }
            b.append("</ul></div>");
        } else {
            b.append("<form class=\"card\" method=\"post\" action=\"/renewal-request").append(h(tokenQuery())).append("\">")
                    .append("<label>Delivery option<br><select name=\"deliveryOption\"><option value=\"None\">None (\u20b1 0.00)</option>");
            for (JsonObject d : state.deliveryOptions) {
                b.append("<option value=\"").append(h(str(d, "shipment", ""))).append("\">").append(h(str(d, "shipment", "")))
                        .append(" (\u20b1 ").append(h(str(d, "rate", ""))).append(")</option>");
            }
            b.append("</select></label><br><label>Mailing address<br><input name=\"mailingAddress\" size=\"40\" value=\"")
                    .append(h(state.address(m))).append("\"></label><br>")
                    .append("<button class=\"btn\" type=\"submit\">Proceed to payment</button></form>");
        }
        b.append("<h2>History</h2>");
        boolean any = false;
        for (JsonObject r : state.ofMember(state.ecardRequests, m.get("memberNumber"))) {
            if (!"Renewal Request".equals(str(r, "description", ""))) {
                continue;
            }
            any = true;
            b.append("<div class=\"card\">").append(h(str(r, "transactionNumber", ""))).append(" <span class=\"tag\">")
                    .append(h(str(r, "status", ""))).append("</span><div class=\"muted\">").append(h(str(r, "dateCreated", "")))
                    .append(" \u00b7 \u20b1 ").append(h(str(r, "renewalFee", ""))).append(" \u00b7 ").append(h(str(r, "deliveryOption", "")))
                    .append("</div></div>");
        }
        if (!any) {
            b.append("<div class=\"card muted\">No renewal requests yet.</div>");
        }
        return Http.Response.html(200, pageHtml("Renewal Request", b.toString()));
    }

    private Http.Response paymentPage() {
        StringBuilder b = new StringBuilder();
        b.append("<div class=\"card err\"><b>Payment is not available here.</b><br>This is a stand-in for the payment "
                + "gateway: nothing is charged and nothing is marked paid.</div>");
        String txn = req.query("txnid");
        JsonObject t = txn == null ? null : state.transactionByNumber(txn);
        if (t != null) {
            b.append("<div class=\"card\">Transaction <b>").append(h(txn)).append("</b><br>")
                    .append(h(str(t, "description", ""))).append("<br>Amount: \u20b1 ")
                    .append(State.money(State.amount(t))).append("<br>Status: <span class=\"tag\">")
                    .append(h(str(t, "status", ""))).append("</span></div>");
        } else {
            String amount = req.query("amount");
            String description = req.query("description");
            if (amount != null || description != null) {
                b.append("<div class=\"card\">").append(h(description == null ? "" : description))
                        .append(amount == null ? "" : "<br>Amount: \u20b1 " + h(amount)).append("</div>");
            }
        }
        return Http.Response.html(200, pageHtml("Payment", b.toString()));
    }

    // ================================================================ website

    private Http.Response headlines() {
        List<JsonObject> list = new ArrayList<>(state.headlines);
        list.sort(Comparator.comparing((JsonObject o) -> str(o, "datePosted", "")).reversed());
        JsonArray out = new JsonArray();
        for (JsonObject o : list) {
            int id = integer(o, "id", 0);
            JsonObject x = new JsonObject();
            x.addProperty("id", id);
            x.addProperty("title", str(o, "title", ""));
            x.addProperty("imageUrl", img("/img/headline/" + id + ".png"));
            x.add("url", o.has("hasPage") && o.get("hasPage").getAsBoolean()
                    ? new JsonPrimitive(img("/news/" + id)) : JsonNull.INSTANCE);
            x.addProperty("datePosted", str(o, "datePosted", ""));
            out.add(x);
        }
        return json(200, out);
    }

    private JsonObject headline(String id) {
        for (JsonObject o : state.headlines) {
            if (str(o, "id", "").equals(id)) {
                return o;
            }
        }
        return null;
    }

    private JsonArray articleRows(String id) {
        JsonArray out = new JsonArray();
        JsonElement rows = state.articles.get(id);
        if (rows == null || !rows.isJsonArray()) {
            return out;
        }
        int n = 0;
        for (JsonElement e : rows.getAsJsonArray()) {
            JsonObject r = e.getAsJsonObject();
            n++;
            JsonObject x = new JsonObject();
            x.addProperty("id", id + "-" + n);
            x.addProperty("headlineId", Integer.parseInt(id));
            x.addProperty("content", str(r, "content", ""));
            String fileName = str(r, "fileName", "");
            x.addProperty("fileName", fileName);
            x.addProperty("fileUrl", fileName.isEmpty() ? "" : img("/files/" + Http.encode(fileName)));
            out.add(x);
        }
        return out;
    }

    private Http.Response headlineContent(String id) {
        if (headline(id) == null) {
            return message(404, "The article was not found.");
        }
        return json(200, articleRows(id));
    }

    private Http.Response newsPage(String id) {
        JsonObject hl = headline(id);
        if (hl == null) {
            return Http.Response.html(404, pageHtml("Not found", "<div class=\"card\">The article was not found.</div>"));
        }
        StringBuilder b = new StringBuilder();
        b.append("<img alt=\"\" style=\"max-width:100%\" src=\"").append(h(img("/img/headline/" + id + ".png"))).append("\">");
        b.append("<div class=\"muted\">").append(h(str(hl, "datePosted", ""))).append("</div>");
        for (JsonElement e : articleRows(id)) {
            JsonObject r = e.getAsJsonObject();
            b.append("<div class=\"card\">").append(str(r, "content", ""));
            if (!str(r, "fileUrl", "").isEmpty()) {
                b.append("<p><a href=\"").append(h(str(r, "fileUrl", ""))).append("\">").append(h(str(r, "fileName", "")))
                        .append("</a></p>");
            }
            b.append("</div>");
        }
        return Http.Response.html(200, pageHtml(str(hl, "title", "News"), b.toString()));
    }

    private Http.Response file(String name) {
        JsonObject f = state.files.get(name);
        if (f == null) {
            return message(404, "File not found");
        }
        Http.Response r = Http.Response.bytes(str(f, "contentType", "application/octet-stream"),
                str(f, "text", "").getBytes(StandardCharsets.UTF_8));
        r.headers.put("Content-Disposition", "inline; filename=\"" + name.replace("\"", "") + "\"");
        return r;
    }

    // ================================================================ event API

    private Http.Response upcomingEvent() {
        LocalDateTime now = LocalDateTime.now();
        JsonObject best = null;
        for (JsonObject e : state.events) {
            LocalDateTime end = LocalDateTime.parse(str(e, "endDate", ""), State.DATE_TIME);
            if (end.isBefore(now)) {
                continue;
            }
            if (best == null || str(e, "startDate", "").compareTo(str(best, "startDate", "")) < 0) {
                best = e;
            }
        }
        if (best == null) {
            return json(200, new JsonObject());
        }
        JsonObject out = new JsonObject();
        out.addProperty("eventCode", str(best, "eventCode", ""));
        out.addProperty("eventName", str(best, "eventName", ""));
        out.addProperty("venue", str(best, "venue", ""));
        out.addProperty("description", str(best, "description", ""));
        out.addProperty("startDate", str(best, "startDate", ""));
        out.addProperty("endDate", str(best, "endDate", ""));
        return json(200, out);
    }

    private Http.Response exhibitors() {
        JsonArray out = new JsonArray();
        for (JsonObject e : state.exhibitors) {
            int id = integer(e, "id", 0);
            JsonObject x = new JsonObject();
            x.addProperty("id", id);
            x.addProperty("companyName", str(e, "companyName", ""));
            x.addProperty("boothNumber", str(e, "boothNumber", ""));
            x.addProperty("assignedAt", str(e, "assignedAt", ""));
            x.addProperty("packageType", str(e, "packageType", ""));
            for (String k : new String[]{"companyAddress", "description", "mobileNumber", "telNumber", "faxNumber",
                    "services", "websiteUrl", "email"}) {
                if (e.has(k)) {
                    x.add(k, e.get(k).isJsonNull() ? JsonNull.INSTANCE : new JsonPrimitive(e.get(k).getAsString()));
                }
            }
            boolean logo = e.has("logo") && e.get("logo").getAsBoolean();
            boolean ads = e.has("ads") && e.get("ads").getAsBoolean();
            x.addProperty("logoUrl", logo ? img("/img/exhibitor/" + id + "/logo.png") : "");
            x.add("adsUrl", ads ? new JsonPrimitive(img("/img/exhibitor/" + id + "/ads.png")) : JsonNull.INSTANCE);
            int shots = integer(e, "productShots", 0);
            List<String> urls = new ArrayList<>();
            List<String> links = new ArrayList<>();
            for (int i = 1; i <= shots; i++) {
                urls.add(img("/img/exhibitor/" + id + "/product-" + i + ".png"));
                links.add(img("/products/" + id + "/" + i));
            }
            x.add("productShotsUrl", shots == 0 ? JsonNull.INSTANCE : new JsonPrimitive(String.join(",", urls)));
            x.addProperty("productShotsLink", String.join(",", links));
            out.add(x);
        }
        return json(200, out);
    }

    private Http.Response productPage(String rest) {
        String[] p = rest.split("/");
        JsonObject e = p.length == 2 ? state.byId(state.exhibitors, p[0]) : null;
        if (e == null || !p[1].matches("\\d+") || Integer.parseInt(p[1]) < 1
                || Integer.parseInt(p[1]) > integer(e, "productShots", 0)) {
            return Http.Response.html(404, pageHtml("Not found", "<div class=\"card\">No such product.</div>"));
        }
        String body = "<img alt=\"\" style=\"max-width:100%\" src=\""
                + h(img("/img/exhibitor/" + p[0] + "/product-" + p[1] + ".png")) + "\"><div class=\"card\">Product "
                + h(p[1]) + " of " + h(str(e, "companyName", "")) + "</div>";
        return Http.Response.html(200, pageHtml(str(e, "companyName", "Product"), body));
    }

    private JsonObject speakerJson(JsonObject s) {
        int id = integer(s, "id", 0);
        JsonObject x = new JsonObject();
        x.addProperty("id", id);
        x.addProperty("firstName", str(s, "firstName", ""));
        x.addProperty("lastName", str(s, "lastName", ""));
        x.addProperty("imageUrl", img("/img/speaker/" + id + ".png"));
        x.addProperty("companyName", str(s, "companyName", ""));
        x.addProperty("profession", str(s, "profession", ""));
        return x;
    }

    private Http.Response speakers() {
        JsonArray out = new JsonArray();
        for (JsonObject s : state.speakers) {
            out.add(speakerJson(s));
        }
        return json(200, out);
    }

    private Http.Response schedule() {
        List<JsonObject> list = new ArrayList<>(state.schedule);
        list.sort(Comparator.comparing((JsonObject o) -> str(o, "startDate", "")));
        JsonArray out = new JsonArray();
        for (JsonObject s : list) {
            JsonObject x = new JsonObject();
            x.addProperty("id", integer(s, "id", 0));
            x.addProperty("title", str(s, "title", ""));
            x.addProperty("description", str(s, "description", ""));
            x.addProperty("venue", str(s, "venue", ""));
            x.addProperty("startDate", str(s, "startDate", ""));
            x.addProperty("endDate", str(s, "endDate", ""));
            JsonArray sp = new JsonArray();
            if (s.has("speakerIds")) {
                for (JsonElement id : s.getAsJsonArray("speakerIds")) {
                    JsonObject speaker = state.speaker(id.getAsString());
                    if (speaker != null) {
                        sp.add(speakerJson(speaker));
                    }
                }
            }
            x.add("speakers", sp);
            out.add(x);
        }
        return json(200, out);
    }

    private Http.Response surveyTopic() {
        String comment = fieldOr("comment", "").trim();
        String memberNumber = fieldOr("memberNumber", "").trim();
        if (comment.isEmpty()) {
            return message(422, "Please input your answer.");
        }
        Map<String, String> s = new LinkedHashMap<>();
        s.put("id", String.valueOf(state.nextSurveyId++));
        s.put("memberNumber", memberNumber);
        s.put("comment", comment);
        s.put("dateCreated", state.now());
        state.topicSurveys.add(s);
        return json(200, mapJson(s));
    }

    private Http.Response surveySpeaker() {
        String speakerId = fieldOr("speakerId", "").trim();
        String comment = fieldOr("comment", "").trim();
        String memberNumber = fieldOr("memberNumber", "").trim();
        String rate = fieldOr("rate", "").trim();
        if (state.speaker(speakerId) == null) {
            return message(404, "Speaker " + speakerId + " was not found.");
        }
        if (comment.isEmpty()) {
            return message(422, "Please input your answer.");
        }
        int r;
        try {
            r = Integer.parseInt(rate);
        } catch (NumberFormatException e) {
            return message(422, "The rate must be a number.");
        }
        if (r < 0 || r > 5) {
            return message(422, "The rate must be between 0 and 5.");
        }
        Map<String, String> s = new LinkedHashMap<>();
        s.put("id", String.valueOf(state.nextSurveyId++));
        s.put("memberNumber", memberNumber);
        s.put("speakerId", speakerId);
        s.put("comment", comment);
        s.put("rate", String.valueOf(r));
        s.put("dateCreated", state.now());
        state.speakerSurveys.add(s);
        return json(200, mapJson(s));
    }

    private static JsonObject mapJson(Map<String, String> m) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, String> e : m.entrySet()) {
            o.addProperty(e.getKey(), e.getValue());
        }
        return o;
    }

    // ================================================================ visitor API

    private Http.Response visitorSignup() {
        String email = fieldOr("email", "").trim();
        String password = fieldOr("password", "");
        String[][] required = {{"email", "Email"}, {"password", "Password"}, {"firstName", "First Name"},
                {"lastName", "Last Name"}, {"mobileNumber", "Mobile Number"}, {"companyName", "Company Name"},
                {"position", "Position"}, {"ageRange", "Age Range"}, {"type", "Type"}};
        for (String[] r : required) {
            if (fieldOr(r[0], "").trim().isEmpty()) {
                return message(422, r[1] + " is required.");
            }
        }
        if (!EMAIL.matcher(email).matches()) {
            return message(422, "Please input a valid email address.");
        }
        if (state.visitorByEmail(email) != null) {
            return message(409, "The email address " + email + " is already taken.");
        }
        State.Visitor v = new State.Visitor();
        v.password = password;
        v.f.put("id", String.valueOf(state.nextVisitorId++));
        v.f.put("email", email);
        for (String k : new String[]{"firstName", "middleName", "lastName", "mobileNumber", "companyName", "position",
                "telNumber", "faxNumber", "ageRange"}) {
            v.f.put(k, fieldOr(k, "").trim());
        }
        String type = fieldOr("type", "").trim();
        v.f.put("type", type.isEmpty() ? "" : type.substring(0, 1).toUpperCase(Locale.ROOT)
                + type.substring(1).toLowerCase(Locale.ROOT));
        v.f.put("using", req.query("using") == null ? "" : req.query("using"));
        v.f.put("membershipType", "Visitor");
        if (req.json != null && req.json.isJsonObject()) {
            for (String k : new String[]{"jobFunction", "businessIndustry", "productInterest", "purpose", "purchasingRole",
                    "advertise"}) {
                JsonElement e = req.json.getAsJsonObject().get(k);
                v.survey.add(k, e == null || e.isJsonNull() ? new JsonArray() : e.deepCopy());
            }
        }
        state.fillVisitorDefaults(v, state.now());
        state.visitors.add(v);
        JsonObject out = new JsonObject();
        out.addProperty("id", v.f.get("id"));
        out.addProperty("memberNumber", v.f.get("memberNumber"));
        out.addProperty("email", email);
        out.addProperty("dateRegistered", v.f.get("dateRegistered"));
        return json(200, out);
    }

    private Http.Response visitorLogin() {
        String email = fieldOr("email", "").trim();
        String password = fieldOr("password", "");
        if (email.isEmpty() || password.isEmpty()) {
            return message(422, "Email and password are required.");
        }
        State.Visitor v = state.visitorByEmail(email);
        if (v == null || !v.password.equals(password)) {
            return message(401, "Invalid email or password.");
        }
        return json(200, state.visitorJson(v));
    }

    // ================================================================ shared

    private Http.Response image(String path) {
        byte[] png = PNG_CACHE.computeIfAbsent(path, p -> {
            int w = 160;
            int hgt = 160;
            if (p.contains("/headline/")) {
                w = 640;
                hgt = 320;
            } else if (p.contains("/ads")) {
                w = 600;
                hgt = 150;
            } else if (p.contains("/product-")) {
                w = 400;
                hgt = 300;
            } else if (p.contains("/signature")) {
                w = 300;
                hgt = 120;
            }
            return Png.placeholder(p, w, hgt);
        });
        return Http.Response.bytes("image/png", png);
    }

    private Http.Response index() {
        String body = "<div class=\"card\">Stand-in server for the membership portal, the website, the event API and "
                + "the visitor API. Plain HTTP and TLS on this one port.</div>";
        return Http.Response.html(200, pageHtml("Stand-in server", body));
    }
}
