/*
 * Stands in for the video-surveillance service's servers, which can't be reached from here:
 * the mobile API (mobile.php?request=...), the service API (stream/archive addresses, alarms,
 * cloud; under /service/), the firmware service (/firmware/), each camera's own HTTP config
 * interface (/camera/<devcode>/, the CameraInfo url it hands out) and the bank's card binding page
 * (/bank/). Plain JDK HTTP server on 127.0.0.1, state in memory, every reply computed from the
 * request and that state. Billing answers unpaid: a card is bound, a trial connected or a debt
 * paid only when a test calls the hook that says the bank confirmed it.
 * Not served: RTMP live video, the HLS/mp4 archive itself. The camera's two-way audio channel is a
 * plain TCP socket here (cloud/server_ip answers 127.0.0.1:<its port>): a cloud id line, then PCM.
 */
package ru.sytator.stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The stand-in server. {@link #start()} runs it on a free port of 127.0.0.1; point the app at it
 * with System.setProperty("sytator.server", server.baseUrl()).
 */
public final class StubServer {

    private final HttpServer http;
    private final ExecutorService executor;
    private final State state = new State();
    private final MobileHandler mobile;
    private final DeviceHandler devices;
    private final java.net.ServerSocket audio;
    /** Open while replies flow; {@link #holdReplies()} closes it. */
    private volatile java.util.concurrent.CountDownLatch gate = new java.util.concurrent.CountDownLatch(0);
    private final java.util.concurrent.atomic.AtomicInteger unanswered = new java.util.concurrent.atomic.AtomicInteger();
    private volatile boolean firmwareServiceDown;
    /** cloud id -> the talk audio received for that camera */
    private final java.util.Map<String, java.io.ByteArrayOutputStream> talk = new java.util.HashMap<>();

    private StubServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        mobile = new MobileHandler(this, state);
        devices = new DeviceHandler(this, state);
        http.createContext("/", ex -> {
            unanswered.incrementAndGet();
            try {
                gate.await();
                route(ex);
            } catch (InterruptedException e) {
                ex.close();
            } finally {
                unanswered.decrementAndGet();
            }
        });
        http.setExecutor(executor);
        audio = new java.net.ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    }

    /** The camera's audio channel: the first line names the cloud id, the rest is PCM to play. */
    private void acceptAudio() {
        while (!audio.isClosed()) {
            try {
                java.net.Socket socket = audio.accept();
                executor.execute(() -> {
                    try (java.io.InputStream in = socket.getInputStream()) {
                        StringBuilder id = new StringBuilder();
                        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) id.append((char) b);
                        byte[] buffer = new byte[4096];
                        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                            synchronized (talk) {
                                talk.computeIfAbsent(id.toString(), k -> new java.io.ByteArrayOutputStream()).write(buffer, 0, n);
                            }
                        }
                    } catch (IOException e) {
                        // the phone hung up
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    /** A running server on a free port. */
    public static StubServer start() {
        try {
            StubServer server = new StubServer();
            server.http.start();
            server.executor.execute(server::acceptAudio);
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("stub server did not start", e);
        }
    }

    /** Requests from now on wait for {@link #releaseReplies()}: answers that come late. */
    public void holdReplies() {
        gate = new java.util.concurrent.CountDownLatch(1);
    }

    /** Waits (up to 10 s) for a held request, answers all; returns when all have been answered. */
    public void releaseReplies() {
        long end = System.currentTimeMillis() + 10_000;
        try {
            while (unanswered.get() == 0 && System.currentTimeMillis() < end) Thread.sleep(5);
            gate.countDown();
            while (unanswered.get() > 0) Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The firmware service answers 503 without a body while down. */
    public void setFirmwareServiceDown(boolean down) {
        firmwareServiceDown = down;
    }

    /** "http://127.0.0.1:PORT/" */
    public String baseUrl() {
        return "http://" + host() + ":" + port() + "/";
    }

    public void stop() {
        http.stop(0);
        try {
            audio.close();
        } catch (IOException e) {
            // closed already
        }
        executor.shutdownNow();
    }

    String host() {
        return "127.0.0.1";
    }

    int port() {
        return http.getAddress().getPort();
    }

    int audioPort() {
        return audio.getLocalPort();
    }

    static String cloudId(String serial) {
        return "cloud-" + State.sha256("cloud:" + serial).substring(0, 16);
    }

    private void route(HttpExchange ex) {
        Req r = null;
        try {
            r = new Req(ex);
            String path = r.path;
            if (path.equals("/mobile.php")) {
                mobile.handle(r);
            } else if (path.startsWith("/service/")) {
                devices.service(r, path.substring("/service/".length()));
            } else if (path.startsWith("/firmware/") && firmwareServiceDown) {
                r.text(503, "");
            } else if (path.startsWith("/firmware/")) {
                devices.firmware(r, path.substring("/firmware/".length()));
            } else if (path.startsWith("/camera/")) {
                String rest = path.substring("/camera/".length());
                int slash = rest.indexOf('/');
                devices.camera(r, slash < 0 ? rest : rest.substring(0, slash), slash < 0 ? "" : rest.substring(slash + 1));
            } else if (path.startsWith("/bank/")) {
                devices.bank(r, path.substring("/bank/".length()));
            } else if (path.startsWith("/payment/merchants/")) {
                r.html(200, "<html><head><meta charset=\"utf-8\"></head><body>Возврат в приложение</body></html>");
            } else {
                r.text(404, "not found");
            }
        } catch (RuntimeException | IOException e) {
            if (r != null && !r.answered()) {
                r.error(500, "Ошибка сервера: " + e);
            } else {
                ex.close();
            }
        } finally {
            if (r != null && !r.answered()) {
                r.error(500, "Нет ответа");
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Shapes shared by the handlers

    /** CameraInfo as dev_and_groups lists it (JSON names are CameraInfo's field names). */
    JsonObject cameraJson(State.Camera c) {
        State.Tariff t = state.tariffs.get(c.tariffId);
        JsonObject o = new JsonObject();
        o.addProperty("devcode", c.devcode);
        o.addProperty("name", c.name);
        o.addProperty("url", "http://" + enc(c.login) + ":" + enc(c.pass) + "@" + host() + ":" + port() + "/camera/" + c.devcode + "/");
        o.addProperty("url2", c.radio.equals("1") ? "rtmp://" + host() + ":" + port() + "/live/" + c.devcode + "_mobile" : "");
        o.addProperty("posterURL", posterUrl(c));
        o.addProperty("posterCustom", c.poster != null);
        o.addProperty("cameraOffline", c.offline);
        o.addProperty("tariffActive", c.tariffActive);
        o.addProperty("discountTariff", false);
        o.addProperty("tariffId", c.tariffId);
        o.addProperty("tariffArchDepth", t.depthDays);
        o.addProperty("dvrLimit", String.valueOf(t.depthDays * 24L * 60L));
        o.addProperty("streamType", t.streamType);
        o.addProperty("addedTime", DeviceHandler.dayText(c.addedMillis));
        o.addProperty("storageDomain", host() + ":" + port());
        o.addProperty("radio", c.radio);
        o.addProperty("serial", c.serial);
        o.addProperty("model", c.model);
        o.addProperty("timezone", c.timezone);
        if (c.installment != null) {
            o.add("installment", installmentJson(c));
        }
        return o;
    }

    JsonObject installmentJson(State.Camera c) {
        JsonObject o = new JsonObject();
        o.addProperty("activity", c.installment[0]);
        o.addProperty("date", c.installment[1]);
        o.addProperty("sum", c.installment[2]);
        o.addProperty("delay", c.installment[3]);
        return o;
    }

    String posterUrl(State.Camera c) {
        return baseUrl() + "service/thumb/poster?devcode=" + c.devcode + "&v=" + c.posterVersion;
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            return s;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Test hooks

    /** Registers an account; returns its uid. */
    public int addAccount(String phone, String password) {
        synchronized (state) {
            if (state.accountByPhone(phone) != null) {
                throw new IllegalArgumentException("phone already registered: " + phone);
            }
            return state.newAccount(State.normalizePhone(phone), password).uid;
        }
    }

    /**
     * Adds a camera to an account, as if it had been set up and added; returns its devcode.
     * model "SCO-..." is a street camera (Ethernet, no speaker), anything else an indoor one.
     * tariffId: "0" none, "1" events 7 days, "2" 14 days round the clock, "3" 30 days.
     */
    public String addCamera(String phone, String serial, String model, String name, String tariffId, boolean tariffActive) {
        synchronized (state) {
            State.Account a = account(phone);
            if (!state.tariffs.containsKey(tariffId)) {
                throw new IllegalArgumentException("unknown tariff " + tariffId);
            }
            return state.addCamera(a, serial.toUpperCase(), model, name, "admin", "pw" + serial.toLowerCase(), tariffId, tariffActive).devcode;
        }
    }

    /** Makes the service know a serial (check_cam then answers this model). */
    public void addDevice(String serial, String model) {
        synchronized (state) {
            state.device(serial.toUpperCase(), true).model = model;
        }
    }

    /** Whether the cloud sees the device (cloud/info status; add_dev_by_sn needs it). */
    public void setDeviceInCloud(String serial, boolean inCloud) {
        synchronized (state) {
            state.device(serial.toUpperCase(), true).inCloud = inCloud;
        }
    }

    public void setCameraOffline(String devcode, boolean offline) {
        synchronized (state) {
            camera(devcode).offline = offline;
        }
    }

    /** A detector event: who is "motion", "human" or "sound". */
    public void addAlert(String devcode, long startMillis, int durationSec, String who) {
        int code = "human".equals(who) ? 12 : "sound".equals(who) ? 13 : 11;
        synchronized (state) {
            State.Camera c = camera(devcode);
            c.events.add(new State.Event(startMillis * 1_000_000L, (startMillis - 5000) * 1_000_000L,
                    (startMillis + durationSec * 1000L) * 1_000_000L, code));
            // a camera that recorded the event was on the service by then (archive starts there)
            c.addedMillis = Math.min(c.addedMillis, startMillis - 5000);
        }
    }

    /** The talk audio (PCM bytes) the camera has received over its audio channel so far. */
    public byte[] talkAudio(String devcode) {
        String id;
        synchronized (state) {
            id = cloudId(camera(devcode).serial);
        }
        synchronized (talk) {
            java.io.ByteArrayOutputStream got = talk.get(id);
            return got == null ? new byte[0] : got.toByteArray();
        }
    }

    /** The bookmarks (favorites_add) of an account: devcode, start, duration, name. */
    public java.util.List<java.util.Map<String, String>> bookmarks(String phone) {
        synchronized (state) {
            return new java.util.ArrayList<>(account(phone).bookmarks);
        }
    }

    public int alertCount(String devcode) {
        synchronized (state) {
            return camera(devcode).events.size();
        }
    }

    /** The last SMS code "sent" to the phone (registration, recovery, SMS sign-in), or null. */
    public String lastSmsCode(String phone) {
        synchronized (state) {
            return state.smsCodes.get(State.normalizePhone(phone));
        }
    }

    /** The last code "mailed" to this address during a service transfer, or null. */
    public String lastEmailCode(String email) {
        synchronized (state) {
            return state.emailCodes.get(email);
        }
    }

    public String licenseOf(String phone) {
        synchronized (state) {
            return account(phone).licence;
        }
    }

    /** The account's name and e-mail, as profile_edit left them. */
    public String[] profileOf(String phone) {
        synchronized (state) {
            State.Account a = account(phone);
            return new String[]{a.name, a.email};
        }
    }

    /** Lifetime of new access tokens. */
    public void setAccessTokenTtl(long seconds) {
        synchronized (state) {
            state.accessTtlSec = seconds;
        }
    }

    /** The bank confirms the latest open card binding page (card_add); returns the new bindingId. */
    public String markCardBound() {
        synchronized (state) {
            for (int i = state.cardOrders.size() - 1; i >= 0; i--) {
                State.CardOrder order = state.cardOrders.get(i);
                State.Account a = state.accounts.get(order.uid);
                if (!order.done && a != null) {
                    order.done = true;
                    return state.bindCard(a).bindingId;
                }
            }
            throw new IllegalStateException("no open card binding (card_add) to confirm");
        }
    }

    /** The bank confirms the trial's check payment: the camera's tariff is on, trial used. */
    public void markTrialConnected(String devcode) {
        synchronized (state) {
            State.Camera c = camera(devcode);
            c.trialConnected = true;
            c.tariffActive = true;
            state.device(c.serial, true).trialUsed = true;
        }
    }

    /** The bank confirms the debt payment: the camera's instalment activity is cleared. */
    public void markDebtPaid(String devcode) {
        synchronized (state) {
            State.Camera c = camera(devcode);
            c.installment = null;
            c.tariffActive = true;
            for (State.Account a : state.accounts.values()) {
                if (a.cameras.containsKey(devcode)) a.debtPaymentPending = false;
            }
        }
    }

    /**
     * Instalment activity of a camera: "pay_debt" or "bind_card" with the sum and days of delay
     * (date: next payment, epoch seconds); activity null clears it.
     */
    public void setInstallment(String devcode, String activity, String sum, int delayDays) {
        synchronized (state) {
            State.Camera c = camera(devcode);
            c.installment = activity == null ? null : new String[]{activity,
                    String.valueOf(State.nowSec() + Math.max(1, delayDays) * 86400L), sum, String.valueOf(delayDays)};
        }
    }

    public void setTariffActive(String devcode, boolean active) {
        synchronized (state) {
            camera(devcode).tariffActive = active;
        }
    }

    public int transferState(String phone) {
        synchronized (state) {
            return account(phone).transferState;
        }
    }

    /** A camera's CGI setting, e.g. "MotionDetect[0].Enable". */
    public String cameraSetting(String devcode, String key) {
        synchronized (state) {
            return camera(devcode).config.get(key);
        }
    }

    /** The camera's name, time zone, tv_visible, scheduler as dev_info would give them. */
    public String cameraName(String devcode) {
        synchronized (state) {
            return camera(devcode).name;
        }
    }

    /** A dev_info field of a camera: "timezone", "tv_visible", "enable_scheduler_alarm" or "time_scheduler_alarm". */
    public String cameraField(String devcode, String field) {
        synchronized (state) {
            State.Camera c = camera(devcode);
            switch (field) {
                case "timezone": return c.timezone;
                case "tv_visible": return c.tvVisible;
                case "enable_scheduler_alarm": return c.schedulerEnable;
                case "time_scheduler_alarm": return c.scheduler;
                default: throw new IllegalArgumentException("unknown field " + field);
            }
        }
    }

    public boolean hasCamera(String phone, String devcode) {
        synchronized (state) {
            return account(phone).cameras.containsKey(devcode);
        }
    }

    public java.util.List<String> cameraDevcodes(String phone) {
        synchronized (state) {
            return new java.util.ArrayList<>(account(phone).cameras.keySet());
        }
    }

    public java.util.List<String> pushTokens(String phone) {
        synchronized (state) {
            return new java.util.ArrayList<>(account(phone).pushTokens.keySet());
        }
    }

    public java.util.List<String> feedback(String phone) {
        synchronized (state) {
            return new java.util.ArrayList<>(account(phone).feedback);
        }
    }

    /** Devcodes of the demo account's cameras ("DEMO_AUTH_TOKEN_PLACEHOLDER"). */
    public java.util.List<String> demoDevcodes() {
        synchronized (state) {
            return new java.util.ArrayList<>(state.demoAccount().cameras.keySet());
        }
    }

    private State.Account account(String phone) {
        State.Account a = state.accountByPhone(phone);
        if (a == null) {
            throw new IllegalArgumentException("no account " + phone);
        }
        return a;
    }

    private State.Camera camera(String devcode) {
        State.Camera c = state.cameraByDevcode(devcode);
        if (c == null) {
            throw new IllegalArgumentException("no camera " + devcode);
        }
        return c;
    }
}
