package ru.sytator.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP exchange of the stand-in server: the parsed request (query, form fields, JSON body,
 * multipart parts) and the ways to answer it.
 */
final class Req {

    static final Gson GSON = new Gson();

    final HttpExchange ex;
    final String method;
    final String path;
    final Map<String, String> query;
    final byte[] body;
    final String contentType;
    private Map<String, String> form;
    private Map<String, byte[]> parts;
    private boolean answered;

    Req(HttpExchange ex) throws IOException {
        this.ex = ex;
        this.method = ex.getRequestMethod();
        this.path = ex.getRequestURI().getRawPath();
        this.query = parseUrlEncoded(ex.getRequestURI().getRawQuery());
        this.contentType = header("Content-Type") == null ? "" : header("Content-Type").toLowerCase();
        this.body = readAll(ex.getRequestBody());
    }

    String header(String name) {
        return ex.getRequestHeaders().getFirst(name);
    }

    String bodyText() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /**
     * Query parameter, else form field of an url-encoded body.
     */
    String param(String name) {
        String value = query.get(name);
        return value != null ? value : form().get(name);
    }

    Map<String, String> form() {
        if (form == null) {
            form = contentType.startsWith("application/x-www-form-urlencoded")
                    ? parseUrlEncoded(bodyText()) : new LinkedHashMap<>();
        }
        return form;
    }

    /**
     * The body as a JSON object (Retrofit sends @Body maps and objects as JSON, @Body String as the
     * raw text); null when the body is not a JSON object.
     */
    JsonObject json() {
        String text = bodyText().trim();
        if (!text.startsWith("{")) {
            return null;
        }
        try {
            JsonElement element = new JsonParser().parse(text);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Parts of a multipart/form-data body, by their name.
     */
    Map<String, byte[]> parts() {
        if (parts == null) {
            parts = new LinkedHashMap<>();
            int b = contentType.indexOf("boundary=");
            if (contentType.startsWith("multipart/") && b >= 0) {
                String boundary = header("Content-Type").substring(b + 9).split(";")[0].replace("\"", "").trim();
                parseMultipart(("--" + boundary).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }

    private void parseMultipart(byte[] delimiter) {
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                return;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, start);
            if (headersEnd < 0 || next < 0) {
                return;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int dataEnd = next - 2; // CRLF before the delimiter
            byte[] data = new byte[Math.max(0, dataEnd - (headersEnd + 4))];
            System.arraycopy(body, headersEnd + 4, data, 0, data.length);
            int n = headers.indexOf("name=\"");
            if (n >= 0) {
                String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
                parts.put(name, data);
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (data[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------------------------------
    // Answers

    boolean answered() {
        return answered;
    }

    void send(int code, String contentType, byte[] data) {
        if (answered) {
            return;
        }
        answered = true;
        try {
            ex.getResponseHeaders().set("Content-Type", contentType);
            ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
            if (data.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(data);
                }
            }
        } catch (IOException ignored) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    void text(int code, String text) {
        send(code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    void json(int code, Object value) {
        String text = value instanceof JsonElement ? value.toString() : GSON.toJson(value);
        send(code, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    void html(int code, String html) {
        send(code, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * {"code": code, "message": message, "danger": [message]}, the error shape the app's callers
     * parse ("danger" is what AddDeviceResponse and the registration check read).
     */
    void error(int code, String message) {
        error(code, code, message);
    }

    void error(int httpStatus, int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        JsonArray danger = new JsonArray();
        danger.add(message);
        o.add("danger", danger);
        json(httpStatus, o);
    }

    /**
     * {"success": message}.
     */
    void success(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", message);
        json(200, o);
    }

    // ---------------------------------------------------------------------------------------

    static Map<String, String> parseUrlEncoded(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq >= 0 ? pair.substring(0, eq) : pair);
            String value = eq >= 0 ? decode(pair.substring(eq + 1)) : "";
            map.put(key, value);
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException | IllegalArgumentException e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
