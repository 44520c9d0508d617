/*
 * Answers each request from the in-memory State while holding that State's lock, so handlers never
 * run at the same time. Payment links lead to a local page that charges nothing, and image paths
 * get generated placeholders rather than stored pictures.
 */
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
        switch (path) {
            // ---------------------------------------------------------------- portal API
            case "/api/auth/login":
                return is("POST") ? login() : notAllowed();
            case "/api/members/profile":
                return is("GET") ? memberGet() : notAllowed();
            case "/api/members":
                return is("GET") ? memberGet() : is("PUT") ? memberPut() : notAllowed();
            case "/api/employment":
                return is("PUT") ? employmentPut() : notAllowed();
            case "/api/membership":
                return is("PUT") ? membershipPut() : notAllowed();
            case "/api/attachments":
                return is("PUT") ? attachmentsPut() : notAllowed();
            case "/api/members/change-password":
                return is("POST") ? changePassword() : notAllowed();
            case "/api/nationalities":
                return is("GET") ? json(200, toArray(state.nationalities)) : notAllowed();
            case "/api/countries":
                return is("GET") ? json(200, toArray(state.countries)) : notAllowed();
            case "/api/marital-status-types":
                return is("GET") ? json(200, toArray(state.maritalStatuses)) : notAllowed();
            case "/api/license-types":
                return is("GET") ? json(200, toArray(state.licenseTypes)) : notAllowed();
            case "/api/delivery-options":
                return is("GET") ? json(200, toArray(state.deliveryOptions)) : notAllowed();
            case "/api/ecard-request":
                return is("GET") ? ecardList() : is("POST") ? ecardCreate() : notAllowed();
            case "/api/transactions":
                return is("GET") ? transactionsList() : notAllowed();
            // ---------------------------------------------------------------- portal web pages
            case "/events":
                return is("GET") ? eventsPage() : notAllowed();
            case "/cpd":
                return is("GET") ? cpdPage() : notAllowed();
            case "/change-chapter":
                return is("GET") ? changeChapterPage() : notAllowed();
            case "/renewal-request":
                return is("GET") ? renewalPage() : notAllowed();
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
        // Any method on a path starting with /dragonpay gets the same informational page; no
        // payment is taken or recorded.
        if (path.startsWith("/dragonpay")) {
            return paymentPage();
        }
        if (path.startsWith("/uploads/") && is("GET")) {
            State.Upload u = state.uploads.get(path);
            return u == null ? notFound() : Http.Response.bytes(u.contentType, u.data);
        }
        // Any path under /img/ gets a generated 160x160 placeholder, so an image name that was
        // never stored still answers 200 rather than 404.
        if (path.startsWith("/img/") && is("GET")) {
            return image(path);
        }
        return notFound();
    }

    // ================================================================ helpers

    private boolean is(String method) {
        return req.method.equals(method);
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

    /** {"requests": [...page...], "pagination": {rowCount}} */
    private Http.Response page(List<JsonObject> all) {
        int offset = queryInt("offset", 0, 0, Integer.MAX_VALUE);
        int limit = queryInt("limit", 10, 1, 100);
        JsonArray items = new JsonArray();
        for (int i = offset; i < all.size() && i < offset + limit; i++) {
            items.add(all.get(i).deepCopy());
        }
        JsonObject pagination = new JsonObject();
        pagination.addProperty("rowCount", all.size());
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
        String[] plain = {"mobileNumber", "email", "houseNumber", "streetName", "barangay", "city", "province", "zipCode"};
        for (String k : plain) {
            String v = field(k);
            if (v != null) {
                changes.put(k, v.trim());
            }
        }
        String[][] required = {{"mobileNumber", "Mobile Number"}, {"email", "Email Address"}, {"barangay", "Barangay"},
                {"city", "City"}, {"province", "Province"}};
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
            String path = "/uploads/" + m.get("memberNumber") + "/" + p.name + "-" + (state.nextUploadId++) + ".png";
            state.uploads.put(path, new State.Upload(type, p.data));
            state.lastUpload.put(m.get("memberNumber") + "/" + p.name, path);
            m.f.put(p.name, path);
            out.addProperty(p.name, img(path));
        }
        state.refresh(m);
        return json(200, out);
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
        return page(state.ofMember(state.ecardRequests, m.get("memberNumber")));
    }

    /** Creates an e-card request and its pending transaction; answers the payment URL. */
    private Http.Response ecardCreate() {
        State.Member m = member();
        if (m == null) {
            return unauthorized();
        }
        String deliveryOption = field("deliveryOption");
        String mailingAddress = field("mailingAddress");
        List<String> missing = state.missingForRequest(m);
        if (!missing.isEmpty()) {
            return message(422, "Please complete your profile first: " + String.join(", ", missing) + ".");
        }
        if (mailingAddress == null || mailingAddress.trim().isEmpty()) {
            return message(422, "The mailing address is required.");
        }
        String option = deliveryOption == null || deliveryOption.trim().isEmpty() ? "" : deliveryOption.trim();
        if (option.isEmpty()) {
            return message(422, "Please select a delivery option.");
        }
        JsonObject delivery = option.equals("None") ? null : state.deliveryOption(option);
        if (!option.equals("None") && delivery == null) {
            return message(422, "Unknown delivery option: " + option);
        }
        String rate = delivery == null ? "0" : str(delivery, "rate", "0");
        String ecardFee = m.get("ecardFee");

        JsonArray details = new JsonArray();
        JsonObject item = new JsonObject();
        item.addProperty("itemCategory", "E-Card");
        item.addProperty("itemCode", "ECARD");
        item.addProperty("itemName", "E-Card Request");
        item.addProperty("price", ecardFee);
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
        JsonObject t = state.newTransaction(m, "DRAGONPAY", "E-Card Request", details);

        JsonObject r = new JsonObject();
        r.addProperty("id", state.nextEcardId++);
        r.addProperty("memberNumber", m.get("memberNumber"));
        r.addProperty("transactionNumber", str(t, "transactionNumber", ""));
        r.addProperty("deliveryOption", option);
        r.addProperty("deliveryRate", rate);
        r.addProperty("renewalFee", "0");
        r.addProperty("ecardFee", ecardFee);
        r.addProperty("description", "Ecard Request");
        r.addProperty("mailingAddress", mailingAddress.trim());
        r.addProperty("status", "Pending");
        r.addProperty("remarks", "Awaiting payment");
        r.addProperty("printedBy", "");
        r.addProperty("releasedBy", "");
        r.addProperty("dateCreated", str(t, "dateCreated", state.now()));
        r.addProperty("dateUpdated", str(t, "dateCreated", state.now()));
        state.ecardRequests.add(r);
        return Http.Response.text(200, paymentUrl(t));
    }

    private Http.Response transactionsList() {
        State.Member m = member();
        if (m == null) {
            return unauthorized();
        }
        return json(200, state.transactionsJson(m.get("memberNumber")));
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
                + "</style></head><body><h1>" + Http.escapeHtml(title) + "</h1>" + body
                + "</body></html>";
    }

    private static Http.Response sessionExpired(String title) {
        return Http.Response.html(401, pageHtml(title,
                "<div class=\"card err\">Your session has expired. Please sign in again.</div>"));
    }

    private static String h(String s) {
        return Http.escapeHtml(s);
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
                b.append("<div>Fee: Free (by invitation)</div>");
            } else {
                b.append("<div>Fee: \u20b1 ").append(h(fee));
                if (State.number(membershipFee) > 0) {
                    b.append(" <span class=\"muted\">+ \u20b1 ").append(h(membershipFee)).append(" membership fee</span>");
                }
                b.append("</div>");
            }
            if (closed) {
                b.append("<div><span class=\"tag\">Closed</span></div>");
            } else if (!vip) {
                double total = State.number(fee) + State.number(membershipFee);
                String url = "https://" + payHost + "/dragonpay/pay?itemCode=" + Http.encode(code)
                        + "&amount=" + State.money(total) + "&ccy=PHP&description=" + Http.encode(str(e, "eventName", ""))
                        + "&memberNumber=" + Http.encode(m.get("memberNumber"));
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
        String body = "<div class=\"card\">Current chapter: <b>" + h(m.get("chapterName")) + "</b><div class=\"muted\">"
                + h(m.get("regionName")) + "</div></div>";
        return Http.Response.html(200, pageHtml("Change Chapter", body));
    }

    private Http.Response renewalPage() {
        State.Member m = member();
        if (m == null) {
            return sessionExpired("Renewal Request");
        }
        String body = "<div class=\"card\">Membership: <b>" + h(m.get("membershipType")) + "</b><br>"
                + "Renewal fee: <b id=\"fee\">\u20b1 " + h(m.get("renewalFee")) + "</b></div>";
        return Http.Response.html(200, pageHtml("Renewal Request", body));
    }

    /**
     * Only displays data: a known txnid shows that stored transaction, and otherwise the amount
     * and description query values are echoed back. The transaction's status is never changed
     * here.
     */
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
        JsonArray out = new JsonArray();
        for (JsonObject o : state.headlines) {
            int id = integer(o, "id", 0);
            JsonObject x = new JsonObject();
            x.addProperty("id", id);
            x.addProperty("imageUrl", img("/img/headline/" + id + ".png"));
            x.add("url", o.has("hasPage") && o.get("hasPage").getAsBoolean()
                    ? new JsonPrimitive(img("/news/" + id)) : JsonNull.INSTANCE);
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
        return json(200, obj("eventName", str(best, "eventName", "")));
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
        s.put("memberNumber", memberNumber);
        s.put("comment", comment);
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
        s.put("memberNumber", memberNumber);
        s.put("speakerId", speakerId);
        s.put("comment", comment);
        s.put("rate", String.valueOf(r));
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
        v.f.put("membershipType", "Visitor");
        if (req.json != null && req.json.isJsonObject()) {
            for (String k : new String[]{"jobFunction", "businessIndustry", "productInterest", "purpose", "purchasingRole",
                    "advertise"}) {
                JsonElement e = req.json.getAsJsonObject().get(k);
                v.survey.add(k, e == null || e.isJsonNull() ? new JsonArray() : e.deepCopy());
            }
        }
        state.fillVisitorDefaults(v);
        state.visitors.add(v);
        return json(200, obj("memberNumber", v.f.get("memberNumber"), "email", email));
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
        // Each distinct path is rendered once and then served from the cache, and the path text
        // alone sets the colour.
        byte[] png = PNG_CACHE.computeIfAbsent(path, p -> Png.placeholder(p, 160, 160));
        return Http.Response.bytes("image/png", png);
    }
}
