/*
 * Serves the endpoints that are not mobile.php from the shared State: the service, firmware,
 * camera and bank entry points each hold the lock on that State for the whole request. Each one
 * looks up its camera, device or order, then answers through the Req helpers (text, json, send,
 * html). A failed devcode lookup is answered inside camera(r, devcode), so callers only return
 * when it gives null. A successful flash rewrites the camera's firmwareVersion and firmwareBuild,
 * which the magicBox CGI then reports, and setConfig writes the config map that getConfig reads.
 * Thumbnails come from the camera's uploaded poster when there is one, otherwise from a frame
 * drawn for the requested hour.
 */
package ru.sytator.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * The parts of the service that are not mobile.php: the service API (/service/: stream and archive
 * addresses, alarms, cloud, thumbnails), the firmware service (/firmware/), each camera's own HTTP
 * config interface (/camera/<devcode>/cgi-bin/...) and the bank's card binding page (/bank/).
 */
final class DeviceHandler {

    private final StubServer server;
    private final State s;

    DeviceHandler(StubServer server, State state) {
        this.server = server;
        this.s = state;
    }

    // ---------------------------------------------------------------------------------------
    // /service/

    void service(Req r, String sub) {
        synchronized (s) {
            String devcode = r.query.get("devcode");
            switch (sub) {
                case "stream/server_ip": {
                    State.Camera c = camera(r, devcode);
                    if (c != null) r.text(200, server.host());
                    return;
                }
                case "stream/rtmp_url": {
                    State.Camera c = camera(r, devcode);
                    if (c == null) return;
                    if (c.offline) {
                        r.text(503, "camera offline");
                    } else {
                        r.text(200, "rtmp://" + server.host() + ":" + server.port() + "/live");
                    }
                    return;
                }
                case "stream/archive_url":
                    archiveUrl(r, devcode);
                    return;
                case "alarms":
                    alarms(r, devcode);
                    return;
                case "alarms/time":
                    alarmsTime(r, devcode);
                    return;
                case "cloud/info": {
                    State.Device d = s.device(upper(r.query.get("device")), false);
                    State.Camera c = d == null ? s.cameraByDevcode(r.query.get("device")) : null;
                    boolean seen = d != null ? d.inCloud : c != null && !c.offline;
                    JsonObject o = new JsonObject();
                    o.addProperty("status", seen ? 1 : 0);
                    r.json(200, o);
                    return;
                }
                case "cloud/id": {
                    String device = r.query.get("device");
                    State.Camera c = s.cameraByDevcode(device);
                    String serial = c != null ? c.serial : s.device(upper(device), false) != null ? upper(device) : null;
                    if (serial == null) {
                        r.text(404, "unknown device");
                    } else {
                        r.text(200, StubServer.cloudId(serial));
                    }
                    return;
                }
                case "cloud/server_ip": {
                    String id = r.query.get("cloud_id");
                    boolean known = false;
                    for (String serial : s.devices.keySet()) {
                        known |= StubServer.cloudId(serial).equals(id);
                    }
                    // the audio channel of the camera is this stand-in's TCP socket
                    if (known) r.text(200, server.host() + ":" + server.audioPort()); else r.text(404, "unknown cloud id");
                    return;
                }
                case "thumb":
                case "thumb/poster": {
                    State.Camera c = camera(r, devcode);
                    if (c == null) return;
                    if (sub.equals("thumb/poster") && c.poster != null) {
                        boolean png = c.poster[0] == (byte) 0x89;
                        r.send(200, png ? "image/png" : "image/jpeg", c.poster);
                        return;
                    }
                    long time = sub.equals("thumb") ? parseLong(r.query.get("time"), State.nowSec()) : State.nowSec();
                    r.send(200, "image/jpeg", frame(c, time));
                    return;
                }
                default:
                    r.text(404, "not found");
            }
        }
    }

    private State.Camera camera(Req r, String devcode) {
        State.Camera c = s.cameraByDevcode(devcode);
        if (c == null) {
            r.text(404, "unknown devcode");
        }
        return c;
    }

    /** Recordings exist only with an active tariff, within its archive depth, and not in the future. */
    private void archiveUrl(Req r, String devcode) {
        State.Camera c = camera(r, devcode);
        if (c == null) return;
        long begin = parseLong(r.query.get("begin"), -1);
        long duration = parseLong(r.query.get("duration"), -1);
        State.Tariff t = s.tariffs.get(c.tariffId);
        long now = State.nowSec();
        if (!c.tariffActive || t.depthDays == 0) {
            r.text(403, "no cloud archive tariff");
        } else if (begin < 0 || duration <= 0) {
            r.text(400, "bad begin or duration");
        } else if (begin > now || begin + duration < now - t.depthDays * 86400L
                || begin + duration < c.addedMillis / 1000) {
            r.text(404, "no archive for this time");
        } else {
            r.text(200, "//" + server.host() + ":" + server.port() + "/archive/" + c.devcode + "/" + begin + "/" + duration + "/index.m3u8");
        }
    }

    /** AlarmResponse: an opening edge at each event's start and a closing one at its end (ns keys). */
    private void alarms(Req r, String devcode) {
        State.Camera c = camera(r, devcode);
        if (c == null) return;
        long from = parseLong(r.query.get("from"), 0) * 1_000_000_000L;
        long to = parseLong(r.query.get("to"), Long.MAX_VALUE / 1_000_000_000L) * 1_000_000_000L;
        TreeMap<Long, JsonObject> edges = new TreeMap<>();
        for (State.Event e : c.events) {
            if (e.startNs < from || e.startNs > to) continue;
            JsonObject open = new JsonObject();
            open.addProperty("alarmEdge", 1);
            open.addProperty("who", e.who);
            open.addProperty("preTimestamp", e.preNs);
            edges.put(e.startNs, open);
            JsonObject close = new JsonObject();
            close.addProperty("alarmEdge", 0);
            close.addProperty("who", e.who);
            edges.putIfAbsent(e.endNs, close);
        }
        JsonObject map = new JsonObject();
        for (Map.Entry<Long, JsonObject> entry : edges.entrySet()) {
            map.add(String.valueOf(entry.getKey()), entry.getValue());
        }
        JsonObject o = new JsonObject();
        o.add("alarmExternalV2", map);
        r.json(200, o);
    }

    /** AlarmTimeResponse: hours that hold events, grouped by day in the service time zone. */
    private void alarmsTime(Req r, String devcode) {
        State.Camera c = camera(r, devcode);
        if (c == null) return;
        TreeMap<String, TreeMap<String, TreeMap<String, TreeMap<String, Long>>>> tree = new TreeMap<>();
        for (State.Event e : c.events) {
            ZonedDateTime t = Instant.ofEpochMilli(e.startNs / 1_000_000L).atZone(State.SERVICE_ZONE)
                    .withMinute(0).withSecond(0).withNano(0);
            tree.computeIfAbsent(String.valueOf(t.getYear()), k -> new TreeMap<>())
                    .computeIfAbsent(String.format("%02d", t.getMonthValue()), k -> new TreeMap<>())
                    .computeIfAbsent(String.format("%02d", t.getDayOfMonth()), k -> new TreeMap<>())
                    .put(String.format("%02d", t.getHour()), t.toInstant().toEpochMilli());
        }
        JsonObject years = new JsonObject();
        tree.forEach((year, months) -> {
            JsonObject monthsJson = new JsonObject();
            months.forEach((month, days) -> {
                JsonObject daysJson = new JsonObject();
                days.forEach((day, hours) -> {
                    JsonArray list = new JsonArray();
                    hours.forEach((hour, ts) -> {
                        JsonObject h = new JsonObject();
                        h.addProperty("hour", hour);
                        h.addProperty("timestamp", ts);
                        list.add(h);
                    });
                    daysJson.add(day, list);
                });
                JsonObject m = new JsonObject();
                m.add("days", daysJson);
                monthsJson.add(month, m);
            });
            JsonObject y = new JsonObject();
            y.add("months", monthsJson);
            years.add(year, y);
        });
        JsonObject o = new JsonObject();
        o.add("years", years);
        r.json(200, o);
    }

    /** A frame drawn for the camera at that moment: sky light follows the hour in the camera's zone. */
    private static byte[] frame(State.Camera c, long epochSec) {
        ZoneId zone;
        try {
            zone = ZoneId.of(c.timezone);
        } catch (RuntimeException e) {
            zone = State.SERVICE_ZONE;
        }
        int hour = Instant.ofEpochSecond(epochSec).atZone(zone).getHour();
        float light = (float) Math.max(0.15, Math.sin(Math.PI * (hour - 4) / 18.0));
        int hue = Math.abs(c.devcode.hashCode()) % 360;
        BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setPaint(new GradientPaint(0, 0, Color.getHSBColor(0.6f, 0.5f, light), 0, 110,
                Color.getHSBColor(0.55f, 0.3f, Math.min(1f, light + 0.2f))));
        g.fillRect(0, 0, 320, 110);
        g.setColor(Color.getHSBColor(hue / 360f, 0.4f, 0.5f * light + 0.1f));
        g.fillRect(0, 110, 320, 70);
        g.setColor(Color.getHSBColor(hue / 360f, 0.2f, 0.8f * light));
        g.fillRect(40 + (int) (epochSec / 60 % 200), 70, 50, 60);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------------------------------
    // /firmware/

    void firmware(Req r, String sub) {
        synchronized (s) {
            if (sub.equals("firmwares")) {
                JsonObject message = new JsonObject();
                s.firmwares.forEach((type, list) -> {
                    JsonArray items = new JsonArray();
                    for (String[] f : list) {
                        JsonObject item = new JsonObject();
                        item.addProperty("name", f[0]);
                        item.addProperty("date", f[1]);
                        items.add(item);
                    }
                    message.add(type, items);
                });
                JsonObject o = new JsonObject();
                o.add("message", message);
                r.json(200, o);
            } else if (sub.equals("flash") && r.method.equals("POST")) {
                flash(r);
            } else {
                r.text(404, "not found");
            }
        }
    }

    /** FlashRequest -> {"status": 1|0, "message"}; the camera then reports the new version. */
    private void flash(Req r) {
        JsonObject body = r.json();
        JsonObject o = new JsonObject();
        String serial = body == null || !body.has("serial") ? null : body.get("serial").getAsString();
        String name = body == null || !body.has("firmware") ? null : body.get("firmware").getAsString();
        State.Camera cam = null;
        for (State.Account a : s.accounts.values()) {
            for (State.Camera c : a.cameras.values()) {
                if (c.serial.equalsIgnoreCase(String.valueOf(serial))) cam = c;
            }
        }
        String[] fw = null;
        if (cam != null) {
            for (String[] f : s.firmwares.get(State.isStreetModel(cam.model) ? "bullet" : "home")) {
                if (f[0].equals(name)) fw = f;
            }
        }
        if (cam == null) {
            o.addProperty("status", 0);
            o.addProperty("message", "камера не найдена");
        } else if (cam.offline) {
            o.addProperty("status", 0);
            o.addProperty("message", "камера не в сети");
        } else if (!cam.login.equals(body.has("login") ? body.get("login").getAsString() : null)
                || !cam.pass.equals(body.has("password") ? body.get("password").getAsString() : null)) {
            o.addProperty("status", 0);
            o.addProperty("message", "неверный логин или пароль камеры");
        } else if (fw == null) {
            o.addProperty("status", 0);
            o.addProperty("message", "прошивка " + name + " не подходит к камере");
        } else {
            cam.firmwareVersion = fw[0].replaceAll("\\.bin$", "").replaceAll("^(bullet|home)_", "");
            cam.firmwareBuild = "20" + fw[1].substring(0, 2) + "-" + Integer.parseInt(fw[1].substring(2, 4))
                    + "-" + Integer.parseInt(fw[1].substring(4, 6));
            o.addProperty("status", 1);
            o.addProperty("message", "прошивка " + cam.firmwareVersion + " установлена");
        }
        r.json(200, o);
    }

    // ---------------------------------------------------------------------------------------
    // /camera/<devcode>/ : the camera's CGI, HTTP Basic auth with the camera's own credentials

    void camera(Req r, String devcode, String sub) {
        synchronized (s) {
            State.Camera c = s.cameraByDevcode(devcode);
            if (c == null) {
                r.text(404, "Error\r\nNot Found\r\n");
                return;
            }
            if (c.offline) {
                r.text(504, "Error\r\nDevice offline\r\n");
                return;
            }
            String expected = "Basic " + Base64.getEncoder().encodeToString((c.login + ":" + c.pass).getBytes(StandardCharsets.UTF_8));
            if (!expected.equals(r.header("Authorization"))) {
                r.ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"camera\"");
                r.text(401, "Error\r\nUnauthorized\r\n");
                return;
            }
            String action = r.query.get("action");
            if (sub.equals("cgi-bin/magicBox.cgi") && "getSoftwareVersion".equals(action)) {
                r.text(200, "version=" + c.firmwareVersion + ",build:" + c.firmwareBuild + "\r\n");
            } else if (sub.equals("cgi-bin/configManager.cgi") && "getConfig".equals(action)) {
                String name = r.query.get("name");
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> e : c.config.entrySet()) {
                    if (name != null && (e.getKey().startsWith(name + "[") || e.getKey().startsWith(name + "."))) {
                        sb.append("table.").append(e.getKey()).append('=').append(e.getValue()).append("\r\n");
                    }
                }
                if (sb.length() == 0) r.text(400, "Error\r\nBad Request!\r\n"); else r.text(200, sb.toString());
            } else if (sub.equals("cgi-bin/configManager.cgi") && "setConfig".equals(action)) {
                setConfig(r, c);
            } else if (sub.equals("cgi-bin/storageDevice.cgi") && "getDeviceAllInfo".equals(action)) {
                // the card fills with the recorded events, 8 MB each
                long used = Math.min(c.sdCardBytes, c.events.size() * (8L << 20));
                r.text(200, c.sdCardBytes == 0 ? "" : "list.info[0].State=Success\r\n"
                        + "list.info[0].Detail[0].TotalBytes=" + c.sdCardBytes + "\r\n"
                        + "list.info[0].Detail[0].UsedBytes=" + used + "\r\n");
            } else {
                r.text(400, "Error\r\nBad Request!\r\n");
            }
        }
    }

    /** Only known keys, with values of the kind already stored (boolean, number), are accepted. */
    private static void setConfig(Req r, State.Camera c) {
        List<String[]> changes = new ArrayList<>();
        for (Map.Entry<String, String> e : r.query.entrySet()) {
            if (e.getKey().equals("action")) continue;
            String old = c.config.get(e.getKey());
            String value = e.getValue();
            boolean ok = old != null && (old.matches("true|false") ? value.matches("true|false") : value.matches("-?[0-9]+"));
            if (ok && e.getKey().matches(".*(Brightness|Contrast|Saturation|Hue|Gamma|Sensitive|MutationThreshold)")) {
                ok = Long.parseLong(value) >= 0 && Long.parseLong(value) <= 100;
            } else if (ok && e.getKey().endsWith("DayNightColor")) {
                ok = value.matches("[012]");
            } else if (ok && e.getKey().contains("Region[")) {
                ok = Long.parseLong(value) >= 0 && Long.parseLong(value) < (1L << 22);
            }
            if (!ok) {
                r.text(400, "Error\r\nBad Request!\r\n");
                return;
            }
            changes.add(new String[]{e.getKey(), value});
        }
        if (changes.isEmpty()) {
            r.text(400, "Error\r\nBad Request!\r\n");
            return;
        }
        for (String[] ch : changes) {
            c.config.put(ch[0], ch[1]);
        }
        r.text(200, "OK\r\n");
    }

    // ---------------------------------------------------------------------------------------
    // /bank/ : card binding page opened from card_add's resultURL

    void bank(Req r, String sub) {
        synchronized (s) {
            String orderId = r.query.get("orderId");
            State.CardOrder order = null;
            for (State.CardOrder o : s.cardOrders) {
                if (o.orderId.equals(orderId)) order = o;
            }
            if (order == null) {
                r.html(404, "<html><body><h3>Заказ не найден</h3></body></html>");
                return;
            }
            String status = order.done ? "Карта привязана." : "Ожидаем подтверждение банка. Карта ещё не привязана.";
            r.html(200, "<html><head><meta charset=\"utf-8\"><title>Привязка карты</title></head><body>"
                    + "<h3>Привязка банковской карты</h3><p>Заказ " + order.orderId + "</p><p>" + status + "</p>"
                    + "<a href=\"" + server.baseUrl() + "payment/merchants/sbersafe/finish.html?orderId=" + order.orderId
                    + "\">Вернуться в приложение</a></body></html>");
        }
    }

    // ---------------------------------------------------------------------------------------

    private static long parseLong(String s, long fallback) {
        try {
            return Long.parseLong(s);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static String upper(String s) {
        return s == null ? null : s.trim().toUpperCase();
    }

    static String dayText(long millis) {
        return DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(State.SERVICE_ZONE).format(Instant.ofEpochMilli(millis));
    }
}
