/*
 * Reads one HTTP/1.1 request from a stream into a Request, taking headers and query first, then a
 * body parsed as multipart, JSON or urlencoded according to its Content-Type. It then writes a
 * Response back with a fixed set of headers.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A small HTTP/1.1 reader and writer: request line, headers, bodies by Content-Length,
 * urlencoded forms, JSON bodies and multipart/form-data files. Every answer closes the
 * connection.
 */
final class Http {

    private Http() {
    }

    static final int MAX_BODY = 32 * 1024 * 1024;

    /** One file part of a multipart/form-data body. */
    static final class Part {
        final String name;
        final String contentType;
        final byte[] data;

        Part(String name, String contentType, byte[] data) {
            this.name = name;
            this.contentType = contentType;
            this.data = data;
        }
    }

    /** A parsed request. */
    static final class Request {
        String method;
        String path;             // decoded path without the query
        String rawQuery = "";
        boolean secure;          // came over TLS
        final Map<String, String> headers = new LinkedHashMap<>();   // lower-case names
        final Map<String, List<String>> query = new LinkedHashMap<>();
        final Map<String, List<String>> form = new LinkedHashMap<>();
        final Map<String, Part> files = new LinkedHashMap<>();
        JsonElement json;        // for application/json bodies
        byte[] body = new byte[0];

        String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        String query(String name) {
            List<String> values = query.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        /** A body field from a form or a JSON object body. */
        String field(String name) {
            List<String> values = form.get(name);
            if (values != null && !values.isEmpty()) {
                return values.get(0);
            }
            if (json != null && json.isJsonObject()) {
                JsonObject o = json.getAsJsonObject();
                if (o.has(name) && !o.get(name).isJsonNull()) {
                    JsonElement e = o.get(name);
                    return e.isJsonPrimitive() ? e.getAsString() : e.toString();
                }
            }
            return null;
        }

        /** Every body field name with its first value (form or JSON object body). */
        Map<String, String> fields() {
            Map<String, String> out = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> e : form.entrySet()) {
                out.put(e.getKey(), e.getValue().isEmpty() ? "" : e.getValue().get(0));
            }
            if (json != null && json.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                    JsonElement v = e.getValue();
                    out.put(e.getKey(), v.isJsonNull() ? null : v.isJsonPrimitive() ? v.getAsString() : v.toString());
                }
            }
            return out;
        }

        /** Host header as sent (host:port), with a loopback fallback. */
        String host(int port) {
            String h = header("host");
            return h == null || h.isEmpty() ? "127.0.0.1:" + port : h;
        }

        /** The bearer token, else the authToken query parameter. */
        String token() {
            String auth = header("authorization");
            if (auth != null) {
                String a = auth.trim();
                if (a.regionMatches(true, 0, "Bearer ", 0, 7)) {
                    String t = a.substring(7).trim();
                    if (!t.isEmpty()) {
                        return t;
                    }
                }
            }
            String q = query("authToken");
            return q == null || q.isEmpty() ? null : q;
        }
    }

    /** An answer. */
    static final class Response {
        int status = 200;
        String contentType = "application/json; charset=utf-8";
        byte[] body = new byte[0];
        final Map<String, String> headers = new LinkedHashMap<>();
        boolean drop;            // close without answering

        static Response json(int status, String json) {
            Response r = new Response();
            r.status = status;
            r.body = json.getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Response text(int status, String text) {
            Response r = new Response();
            r.status = status;
            r.contentType = "text/plain; charset=utf-8";
            r.body = text.getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Response html(int status, String html) {
            Response r = new Response();
            r.status = status;
            r.contentType = "text/html; charset=utf-8";
            r.body = html.getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Response bytes(String contentType, byte[] data) {
            Response r = new Response();
            r.contentType = contentType;
            r.body = data;
            return r;
        }

        static Response dropped() {
            Response r = new Response();
            r.drop = true;
            return r;
        }
    }

    // ---------------------------------------------------------------- reading

    /** Reads one request; null when the peer closed before sending anything. */
    static Request read(InputStream in) throws IOException {
        String requestLine = readLine(in);
        while (requestLine != null && requestLine.isEmpty()) {
            requestLine = readLine(in);
        }
        if (requestLine == null) {
            return null;
        }
        // The HTTP version after the target is not checked.
        String[] parts = requestLine.split(" ");
        if (parts.length < 2) {
            throw new IOException("bad request line: " + requestLine);
        }
        Request req = new Request();
        req.method = parts[0].toUpperCase(Locale.ROOT);

        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            String name = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(colon + 1).trim();
            req.headers.merge(name, value, (a, b) -> a + ", " + b);
        }

        String target = parts[1];
        int q = target.indexOf('?');
        String rawPath = q < 0 ? target : target.substring(0, q);
        req.rawQuery = q < 0 ? "" : target.substring(q + 1);
        req.path = decode(rawPath, false);
        parseUrlEncoded(req.rawQuery, req.query);

        req.body = readBody(in, req);
        parseBody(req);
        return req;
    }

    /**
     * Only Content-Length framing is read. A chunked body, which an HTTP/1.1 server must accept,
     * comes back empty here.
     */
    private static byte[] readBody(InputStream in, Request req) throws IOException {
        String cl = req.header("content-length");
        if (cl != null) {
            int length = Integer.parseInt(cl.trim());
            if (length < 0 || length > MAX_BODY) {
                throw new IOException("bad content length " + length);
            }
            return readFully(in, length);
        }
        return new byte[0];
    }

    private static void parseBody(Request req) {
        String ct = req.header("content-type");
        if (req.body.length == 0) {
            return;
        }
        String lower = ct == null ? "" : ct.toLowerCase(Locale.ROOT);
        String text = new String(req.body, StandardCharsets.UTF_8);
        if (lower.startsWith("multipart/form-data")) {
            parseMultipart(req, ct);
        } else if (lower.contains("json")) {
            req.json = parseJson(text);
        } else {
            // Forms, labelled or not.
            parseUrlEncoded(text.trim(), req.form);
        }
    }

    private static JsonElement parseJson(String text) {
        try {
            return new JsonParser().parse(text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void parseMultipart(Request req, String contentType) {
        String boundary = null;
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                boundary = unquote(p.substring(9));
            }
        }
        if (boundary == null) {
            return;
        }
        byte[] body = req.body;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            // The parser assumes a bare CRLF right after each delimiter, so it does not skip the
            // transport padding that multipart allows there.
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break; // closing delimiter
            }
            start += 2; // CRLF after the delimiter
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0) {
                break;
            }
            String headerText = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int dataStart = headerEnd + 4;
            int next = indexOf(body, delim, dataStart);
            if (next < 0) {
                break;
            }
            int dataEnd = next - 2; // CRLF before the delimiter
            String name = null;
            String fileName = null;
            String partType = null;
            for (String h : headerText.split("\r\n")) {
                int colon = h.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String hn = h.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                String hv = h.substring(colon + 1).trim();
                if (hn.equals("content-disposition")) {
                    for (String attr : hv.split(";")) {
                        attr = attr.trim();
                        String al = attr.toLowerCase(Locale.ROOT);
                        if (al.startsWith("name=")) {
                            name = unquote(attr.substring(5));
                        } else if (al.startsWith("filename=")) {
                            fileName = unquote(attr.substring(9));
                        }
                    }
                } else if (hn.equals("content-type")) {
                    partType = hv;
                }
            }
            byte[] data = new byte[Math.max(0, dataEnd - dataStart)];
            System.arraycopy(body, dataStart, data, 0, data.length);
            // Parts without a filename, which are the plain text fields, are dropped rather than
            // added to form. A repeated name keeps only its last file.
            if (name != null && fileName != null) {
                req.files.put(name, new Part(name, partType, data));
            }
            pos = next;
        }
    }

    static void parseUrlEncoded(String text, Map<String, List<String>> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq), true);
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1), true);
            into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    static String decode(String s, boolean plusIsSpace) {
        try {
            if (!plusIsSpace) {
                s = s.replace("+", "%2B");
            }
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            return s;
        }
    }

    private static String unquote(String s) {
        s = s.trim();
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream(128);
        int c;
        boolean any = false;
        while ((c = in.read()) != -1) {
            any = true;
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                buf.write(c);
            }
            if (buf.size() > 64 * 1024) {
                throw new IOException("line too long");
            }
        }
        if (!any) {
            return null;
        }
        return buf.toString(StandardCharsets.ISO_8859_1.name());
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        int off = 0;
        while (off < length) {
            int n = in.read(data, off, length - off);
            if (n < 0) {
                throw new IOException("eof in body");
            }
            off += n;
        }
        return data;
    }

    // ---------------------------------------------------------------- writing

    static void write(OutputStream out, Response res) throws IOException {
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(res.status).append(' ').append(reason(res.status)).append("\r\n");
        head.append("Content-Type: ").append(res.contentType).append("\r\n");
        head.append("Content-Length: ").append(res.body.length).append("\r\n");
        head.append("Connection: close\r\n");
        head.append("Cache-Control: no-store\r\n");
        for (Map.Entry<String, String> h : res.headers.entrySet()) {
            head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        head.append("\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(res.body);
        out.flush();
    }

    static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 409: return "Conflict";
            case 422: return "Unprocessable Entity";
            case 500: return "Internal Server Error";
            // Codes not listed here get the phrase "Status" instead of their standard reason
            // phrase.
            default: return "Status";
        }
    }

    static String escapeHtml(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '&': b.append("&amp;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&#39;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }
}
