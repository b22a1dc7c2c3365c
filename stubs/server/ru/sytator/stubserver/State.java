package ru.sytator.stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Everything the stand-in server knows, in memory: accounts with their cameras, cards, tokens and
 * transfer state; the device registry (serials the cloud has seen); tariffs and firmwares on offer.
 * All access goes through the server's lock (synchronized on the State object).
 */
final class State {

    static final String DEMO_TOKEN = "DEMO_AUTH_TOKEN_PLACEHOLDER";
    static final ZoneId SERVICE_ZONE = ZoneId.of("Europe/Moscow");
    static final long ACCESS_TTL_SEC = 24 * 3600;
    static final int SMS_CODE_LEN = 4;
    static final int EMAIL_CODE_LEN = 6;

    static final class Account {
        int uid;
        String phone;
        String password;
        boolean demo;
        String licence = "1.0.0";
        String name = "";
        String email = "";
        String tricolorId = "";
        final Map<String, Camera> cameras = new LinkedHashMap<>();
        final List<Card> cards = new ArrayList<>();
        final Map<String, String> pushTokens = new LinkedHashMap<>(); // token -> huawei "1"/"0"
        final List<String> feedback = new ArrayList<>();
        final List<Map<String, String>> bookmarks = new ArrayList<>();
        // service transfer
        int transferState;
        int transferClosed;
        String transferEmail;
        String transferEmailCode;
        String transferPassword;
        List<Map<String, Object>> transferLogs;
        // a debt payment sent to the bank and not yet confirmed
        boolean debtPaymentPending;
        // the card chosen for a trial's 1-rouble check (card_set_active with trial)
        String trialBindingId;
    }

    static final class Camera {
        String devcode;
        String serial;
        String model;
        String name;
        String timezone;
        String radio;          // "0" street (bullet) camera, "1" indoor (home) camera with speaker
        String login;
        String pass;
        String tariffId;
        boolean tariffActive;
        boolean trialConnected;
        boolean offline;
        long addedMillis;
        String tvVisible = "0";
        String schedulerEnable = "0";
        String scheduler = "";  // no schedule set yet
        String cloudSync = "0";
        byte[] poster;
        int posterVersion;
        String[] installment;  // activity, date (epoch s), sum, delay (days); null when none
        String firmwareVersion;
        String firmwareBuild;  // yyyy-M-d
        final Map<String, String> config = new LinkedHashMap<>();
        long sdCardBytes = 32L << 30;  // 0: no memory card
        final List<Event> events = new ArrayList<>();
    }

    /** One detector event, times in epoch nanoseconds. */
    static final class Event {
        long startNs;
        long preNs;
        long endNs;
        int who;               // 11 motion, 12 human, 13 sound

        Event(long startNs, long preNs, long endNs, int who) {
            this.startNs = startNs;
            this.preNs = preNs;
            this.endNs = endNs;
            this.who = who;
        }
    }

    static final class Card {
        String bindingId;
        String maskedPAN;
        boolean autoPayment;
    }

    /** A serial the service knows: model, and what happened to it before. */
    static final class Device {
        String serial;
        String model;
        boolean inCloud = true;
        boolean everAdded;
        boolean trialUsed;
    }

    static final class Tariff {
        final String id, name, cost, description;
        final int depthDays;
        final String streamType;  // "1" round-the-clock recording, "0" events only

        Tariff(String id, String name, String cost, int depthDays, String streamType, String description) {
            this.id = id;
            this.name = name;
            this.cost = cost;
            this.depthDays = depthDays;
            this.streamType = streamType;
            this.description = description;
        }
    }

    static final class Token {
        final int uid;
        final long expireSec;

        Token(int uid, long expireSec) {
            this.uid = uid;
            this.expireSec = expireSec;
        }
    }

    /** A card binding started by card_add: the bank page is open until a test confirms it. */
    static final class CardOrder {
        String orderId;
        int uid;
        boolean done;
    }

    final SecureRandom random = new SecureRandom();
    final Map<Integer, Account> accounts = new LinkedHashMap<>();
    final Map<String, Token> accessTokens = new HashMap<>();
    final Map<String, Integer> refreshTokens = new HashMap<>();
    final Map<String, String[]> pendingRegistrations = new HashMap<>(); // phone -> {password, code}
    final Map<String, String> smsCodes = new HashMap<>();              // phone -> last code sent
    final Map<String, String> emailCodes = new HashMap<>();            // email -> last code sent
    final Map<String, Device> devices = new LinkedHashMap<>();
    final List<CardOrder> cardOrders = new ArrayList<>();
    final Map<String, Tariff> tariffs = new LinkedHashMap<>();
    final Map<String, List<String[]>> firmwares = new LinkedHashMap<>(); // type -> {name, yyMMdd}
    String licenceVersion = "2.0.0";
    long accessTtlSec = ACCESS_TTL_SEC;
    private int nextUid = 1000;
    private int nextCard = 1;

    State() {
        tariffs.put("0", new Tariff("0", "Без тарифа", "0", 0, "0", "Только просмотр в реальном времени"));
        tariffs.put("1", new Tariff("1", "Облако 7 дней, события", "5", 7, "0", "Запись событий, архив 7 дней"));
        tariffs.put("2", new Tariff("2", "Облако 14 дней, круглосуточно", "10", 14, "1", "Круглосуточная запись, архив 14 дней"));
        tariffs.put("3", new Tariff("3", "Облако 30 дней, круглосуточно", "20", 30, "1", "Круглосуточная запись, архив 30 дней"));

        List<String[]> bullet = new ArrayList<>();
        bullet.add(new String[]{"bullet_2.820.0000000.9.R.bin", "230915"});
        bullet.add(new String[]{"bullet_2.840.0000000.18.R.bin", "240315"});
        firmwares.put("bullet", bullet);
        List<String[]> home = new ArrayList<>();
        home.add(new String[]{"home_2.820.0000000.7.R.bin", "230901"});
        home.add(new String[]{"home_2.840.0000000.16.R.bin", "240320"});
        firmwares.put("home", home);

        seedDemo();
    }

    // ---------------------------------------------------------------------------------------
    // Accounts and tokens

    Account newAccount(String phone, String password) {
        Account a = new Account();
        a.uid = nextUid++;
        a.phone = phone;
        a.password = password;
        accounts.put(a.uid, a);
        return a;
    }

    Account accountByPhone(String phone) {
        String p = normalizePhone(phone);
        for (Account a : accounts.values()) {
            if (!a.demo && a.phone.equals(p)) {
                return a;
            }
        }
        return null;
    }

    Account demoAccount() {
        for (Account a : accounts.values()) {
            if (a.demo) {
                return a;
            }
        }
        return null;
    }

    /** "+7 912 345-67-89", "89123456789" and "9123456789" are the same phone. */
    static String normalizePhone(String phone) {
        if (phone == null) {
            return "";
        }
        String digits = phone.replaceAll("[^0-9]", "");
        if (digits.length() == 11 && (digits.startsWith("7") || digits.startsWith("8"))) {
            digits = digits.substring(1);
        }
        return digits;
    }

    static long nowSec() {
        return System.currentTimeMillis() / 1000;
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    String randomDigits(int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    /** New access token (and a refresh token unless one is given) for the account. */
    String[] issueTokens(Account a, String refresh) {
        String access = randomHex(20);
        long expire = nowSec() + accessTtlSec;
        accessTokens.put(access, new Token(a.uid, expire));
        if (refresh == null) {
            refresh = randomHex(24);
            refreshTokens.put(refresh, a.uid);
        }
        return new String[]{access, refresh, String.valueOf(expire)};
    }

    /** The account an Authorization header opens, or null (unknown or expired token). */
    Account accountByToken(String token) {
        if (token == null || token.isEmpty()) {
            return null;
        }
        if (token.startsWith("Bearer ")) {
            token = token.substring(7).trim();
        }
        if (DEMO_TOKEN.equals(token)) {
            return demoAccount();
        }
        Token t = accessTokens.get(token);
        if (t == null || t.expireSec <= nowSec()) {
            return null;
        }
        return accounts.get(t.uid);
    }

    // ---------------------------------------------------------------------------------------
    // Devices and cameras

    Device device(String serial, boolean create) {
        Device d = devices.get(serial);
        if (d == null && create) {
            d = new Device();
            d.serial = serial;
            d.model = "SCI-1";
            devices.put(serial, d);
        }
        return d;
    }

    static boolean isStreetModel(String model) {
        return model != null && model.toUpperCase().startsWith("SCO");
    }

    /** The account holding a camera with this serial, or null. */
    Account holderOfSerial(String serial) {
        for (Account a : accounts.values()) {
            for (Camera c : a.cameras.values()) {
                if (serial.equalsIgnoreCase(c.serial)) {
                    return a;
                }
            }
        }
        return null;
    }

    Camera cameraByDevcode(String devcode) {
        if (devcode == null) {
            return null;
        }
        for (Account a : accounts.values()) {
            Camera c = a.cameras.get(devcode);
            if (c != null) {
                return c;
            }
        }
        return null;
    }

    /** 14 hex digits, unique among all cameras. */
    String newDevcode(String serial) {
        while (true) {
            String base = serial + ":" + randomHex(4);
            String code = sha256(base).substring(0, 14);
            if (cameraByDevcode(code) == null) {
                return code;
            }
        }
    }

    Camera addCamera(Account a, String serial, String model, String name, String login, String pass,
                     String tariffId, boolean tariffActive) {
        Device d = device(serial, true);
        if (model != null) {
            d.model = model;
        }
        Camera c = new Camera();
        c.devcode = newDevcode(serial);
        c.serial = serial;
        c.model = d.model;
        c.name = name;
        c.radio = isStreetModel(d.model) ? "0" : "1";
        c.login = login;
        c.pass = pass;
        c.tariffId = tariffId;
        c.tariffActive = tariffActive;
        c.timezone = SERVICE_ZONE.getId();
        c.addedMillis = System.currentTimeMillis();
        c.firmwareVersion = isStreetModel(d.model) ? "2.820.0000000.9.R" : "2.820.0000000.7.R";
        c.firmwareBuild = isStreetModel(d.model) ? "2023-9-15" : "2023-9-1";
        defaultConfig(c);
        a.cameras.put(c.devcode, c);
        d.everAdded = true;
        return c;
    }

    private static void defaultConfig(Camera c) {
        Map<String, String> m = c.config;
        m.put("MotionDetect[0].Enable", "true");
        m.put("MotionDetect[0].EventHandler.VoiceEnable", "false");
        m.put("MotionDetect[0].MotionDetectWindow[0].Sensitive", "60");
        for (int i = 0; i < 18; i++) {
            m.put("MotionDetect[0].MotionDetectWindow[0].Region[" + i + "]", String.valueOf((1L << 22) - 1));
        }
        m.put("SmartMotionDetect[0].Enable", "true");
        m.put("SmartMotionDetect[0].ObjectTypes.Human", "true");
        m.put("AudioDetect[0].Enable", "false");
        m.put("AudioDetect[0].MutationThreshold", "60");
        m.put("WLan.eth2.Enable", "true");
        m.put("WLan.eth2.SSID", "IPC-" + c.serial);
        m.put("VideoColor[0][0].Brightness", "50");
        m.put("VideoColor[0][0].Contrast", "50");
        m.put("VideoColor[0][0].Saturation", "50");
        m.put("VideoColor[0][0].Hue", "50");
        m.put("VideoColor[0][0].Gamma", "50");
        m.put("VideoInOptions[0].DayNightColor", "1");
        m.put("VideoInOptions[0].Flip", "false");
        m.put("VideoInOptions[0].Mirror", "false");
    }

    Card bindCard(Account a) {
        Card card = new Card();
        int n = nextCard++;
        card.bindingId = "bnd-" + randomHex(8);
        card.maskedPAN = "427600******" + String.format("%04d", (n * 7919) % 10000);
        card.autoPayment = a.cards.isEmpty();
        a.cards.add(card);
        return card;
    }

    Card card(Account a, String bindingId) {
        for (Card c : a.cards) {
            if (c.bindingId.equals(bindingId)) {
                return c;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Demo account: three cameras with a week of detector events

    private void seedDemo() {
        Account demo = newAccount("demo", null);
        demo.demo = true;
        demo.licence = licenceVersion;
        demo.name = "Демо";
        Camera hall = addCamera(demo, "DEMO0SCI0001", "SCI-1", "Прихожая", "admin", "demo0001", "2", true);
        Camera yard = addCamera(demo, "DEMO0SCO0002", "SCO-1", "Двор", "admin", "demo0002", "1", true);
        Camera gate = addCamera(demo, "DEMO0SCO0003", "SCO-1", "Ворота", "admin", "demo0003", "0", false);
        gate.offline = true;
        hall.tvVisible = "1";
        for (Camera c : new Camera[]{hall, yard}) {
            Random r = new Random(c.serial.hashCode());
            long now = System.currentTimeMillis();
            long t = now - 7L * 24 * 3600 * 1000;
            // recording since then: the week of events is in the archive
            c.addedMillis = t;
            while (true) {
                t += (40 + r.nextInt(140)) * 60_000L;
                long dur = (15 + r.nextInt(90)) * 1000L;
                if (t + dur > now) {
                    break;
                }
                int who = c.radio.equals("0") ? 11 : 11 + r.nextInt(3);
                c.events.add(new Event(t * 1_000_000L, (t - 5000) * 1_000_000L, (t + dur) * 1_000_000L, who));
            }
        }
    }

    static String sha256(String s) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : h) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
