/*
 * Answers the mobile API from the shared State, holding the lock on that State for the whole
 * request. handle() first runs the few requests that need no session, then resolves the account
 * from the Authorization header, refuses demo accounts any request isWrite() treats as a change,
 * and dispatches the rest with that account. Registration and SMS sign-in take two calls: the
 * first stores a random code in State (pendingRegistrations, smsCodes) and the second compares the
 * sent code with it. Transfer steps advance only from the state before them. Card binding, trial
 * and debt payment only record orders and flags, and nothing in this class completes them.
 */
package ru.sytator.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * mobile.php?request=NAME — the mobile API, dispatched on the request query value. The caller is
 * the account of the "Authorization: <access token>" header. Answers follow what the app's callers
 * parse: 2xx with the body on success; on failure a non-2xx JSON {"code","message","danger":[...]}
 * unless a caller shows the body as plain text (validator, card_remove, card_pay_debt).
 */
final class MobileHandler {

    private static final Pattern PHONE = Pattern.compile("9[0-9]{9}");
    private static final Pattern PASSWORD = Pattern.compile("^[A-ZА-Яa-zа-я0-9!_-]{8,32}$");
    private static final Pattern NEW_SERVICE_PASSWORD = Pattern.compile("^[A-Za-z0-9_-]{3,16}$");
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final Pattern SERIAL = Pattern.compile("^[A-Za-z0-9]{8,24}$");
    private static final Pattern TRICOLOR_ID = Pattern.compile("^[0-9]{6,14}$");
    private static final String DEMO_DENIED = "Недоступно в демо-режиме";

    private final StubServer server;
    private final State s;

    MobileHandler(StubServer server, State state) {
        this.server = server;
        this.s = state;
    }

    void handle(Req r) {
        String request = r.query.get("request");
        if (request == null) {
            r.error(400, "Не указан request");
            return;
        }
        synchronized (s) {
            // requests answered without a signed-in user
            switch (request) {
                case "validator": validator(r); return;
                case "reg": reg(r); return;
                case "get_auth_token": getAuthToken(r); return;
                case "recovery_password": sendSms(r, firstNonNull(jsonString(r.json(), "codelogin"), jsonString(r.json(), "phone"))); return;
                case "confirm_license": confirmLicense(r); return;
                case "deleteDeviceToken": deleteDeviceToken(r); return;
                case "ip_region": ipRegion(r); return;
                default: break;
            }
            State.Account a = s.accountByToken(r.header("Authorization"));
            if (a == null) {
                r.error(401, "Требуется авторизация");
                return;
            }
            if (a.demo && isWrite(request)) {
                r.error(403, DEMO_DENIED);
                return;
            }
            switch (request) {
                case "profile": profile(r, a); break;
                case "account": balance(r, a); break;
                case "profile_edit": profileEdit(r, a); break;
                case "profile_set_tri_v2": setTricolorId(r, a); break;
                case "editDeviceToken": editDeviceToken(r, a); break;
                case "feedback": feedback(r, a); break;
                case "account_deletion": accountDeletion(r, a); break;
                case "dev_and_groups": devAndGroups(r, a); break;
                case "dev_info": devInfo(r, a); break;
                case "dev_edit": devEdit(r, a); break;
                case "dev_del": devDel(r, a); break;
                case "dev_get_tv_visible": tvVisible(r, a); break;
                case "check_cam": checkCam(r, a); break;
                case "add_dev_by_sn": addDevBySn(r, a); break;
                case "image_load": imageLoad(r, a); break;
                case "image_delete": imageDelete(r, a); break;
                case "favorites_add": favoritesAdd(r, a); break;
                case "attention_remove_array": attentionRemove(r, a); break;
                case "transfer_get_state": r.json(200, transferJson(a, null)); break;
                case "transfer_set_state": transferSet(r, a); break;
                case "card_add": cardAdd(r, a); break;
                case "card_list": cardList(r, a); break;
                case "card_set_active": cardSetActive(r, a); break;
                case "card_remove": cardRemove(r, a); break;
                case "card_pay_debt": cardPayDebt(r, a); break;
                case "connect_trial": connectTrial(r, a); break;
                case "poll_installment": pollInstallment(r, a); break;
                default: r.error(404, "Неизвестный запрос " + request); break;
            }
        }
    }

    private static boolean isWrite(String request) {
        switch (request) {
            case "profile": case "account": case "dev_and_groups": case "dev_info":
            case "dev_get_tv_visible": case "transfer_get_state": case "card_list":
            case "poll_installment": case "editDeviceToken":
                return false;
            default:
                return true;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Registration, sign-in, licence

    /** {"phone","check"} or {"password","check"}; an error is plain text (shown as it is). */
    private void validator(Req r) {
        JsonObject body = r.json();
        if (body == null) {
            r.text(400, "Некорректный запрос");
            return;
        }
        String phone = jsonString(body, "phone");
        String password = jsonString(body, "password");
        if (phone != null) {
            if (!PHONE.matcher(State.normalizePhone(phone)).matches()) {
                r.text(400, "Некорректный номер телефона");
            } else if (s.accountByPhone(phone) != null) {
                r.text(409, "Пользователь с таким номером уже зарегистрирован");
            } else {
                r.success("ok");
            }
        } else if (password != null) {
            if (PASSWORD.matcher(password).matches()) {
                r.success("ok");
            } else {
                r.text(400, "Пароль должен содержать от 8 до 32 букв, цифр или символов ! _ -");
            }
        } else {
            r.text(400, "Нечего проверять");
        }
    }

    /** {"phone","password"} sends the SMS code; with "confirmationCode" creates the account. */
    private void reg(Req r) {
        JsonObject body = r.json();
        String phone = State.normalizePhone(jsonString(body, "phone"));
        String password = jsonString(body, "password");
        String code = jsonString(body, "confirmationCode");
        if (!PHONE.matcher(phone).matches()) {
            r.error(400, "Некорректный номер телефона");
            return;
        }
        if (password == null || !PASSWORD.matcher(password).matches()) {
            r.error(400, "Некорректный пароль");
            return;
        }
        if (s.accountByPhone(phone) != null) {
            r.error(409, "Пользователь с таким номером уже зарегистрирован");
            return;
        }
        if (code == null) {
            String sms = s.randomDigits(State.SMS_CODE_LEN);
            s.pendingRegistrations.put(phone, new String[]{password, sms});
            s.smsCodes.put(phone, sms);
            JsonObject o = new JsonObject();
            o.addProperty("code_len", String.valueOf(State.SMS_CODE_LEN));
            r.json(200, o);
            return;
        }
        String[] pending = s.pendingRegistrations.get(phone);
        if (pending == null) {
            r.error(400, "Сначала запросите код из SMS");
        } else if (!pending[1].equals(code.trim())) {
            r.error(400, "Неверный код из SMS");
        } else if (!pending[0].equals(password)) {
            r.error(400, "Пароль не совпадает с указанным при запросе кода");
        } else {
            s.pendingRegistrations.remove(phone);
            State.Account a = s.newAccount(phone, password);
            JsonObject o = new JsonObject();
            o.addProperty("success", "Регистрация завершена");
            o.addProperty("uid", a.uid);
            r.json(200, o);
        }
    }

    /**
     * Four cases: form refresh_token; {"codelogin"} (SMS code); {"codelogin","confirmationCode"}
     * (SMS login); {"login","password"} (password login).
     */
    private void getAuthToken(Req r) {
        String refresh = r.form().get("refresh_token");
        JsonObject body = r.json();
        if (refresh != null) {
            Integer uid = s.refreshTokens.get(refresh);
            State.Account a = uid == null ? null : s.accounts.get(uid);
            if (a == null) {
                r.error(401, "Сессия истекла, войдите заново");
            } else if (a.transferState == 7) {
                r.json(403, transferJson(a, "Аккаунт перенесён в новый сервис"));
            } else {
                loginAnswer(r, a, refresh);
            }
            return;
        }
        String codelogin = jsonString(body, "codelogin");
        if (codelogin != null) {
            String code = jsonString(body, "confirmationCode");
            if (code == null) {
                sendSms(r, codelogin);
                return;
            }
            State.Account a = s.accountByPhone(codelogin);
            String sent = s.smsCodes.get(State.normalizePhone(codelogin));
            if (a == null) {
                r.error(404, "Пользователь с таким номером не найден");
            } else if (sent == null || !sent.equals(code.trim())) {
                r.error(400, "Неверный код из SMS");
            } else {
                s.smsCodes.remove(State.normalizePhone(codelogin));
                loginAnswer(r, a, null);
            }
            return;
        }
        String login = jsonString(body, "login");
        String password = jsonString(body, "password");
        State.Account a = login == null ? null : s.accountByPhone(login);
        if (a == null || password == null || !password.equals(a.password)) {
            r.error(401, "Неверный номер телефона или пароль");
        } else if (a.transferState == 7) {
            r.json(403, transferJson(a, "Аккаунт перенесён в новый сервис"));
        } else {
            loginAnswer(r, a, null);
        }
    }

    private void loginAnswer(Req r, State.Account a, String refresh) {
        String[] t = s.issueTokens(a, refresh);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", t[0]);
        o.addProperty("refresh_token", t[1]);
        o.addProperty("expire", Long.parseLong(t[2]));
        o.addProperty("uid", a.uid);
        r.json(200, o);
    }

    /** The SMS code is recorded (StubServer.lastSmsCode) instead of being sent. */
    private void sendSms(Req r, String phone) {
        State.Account a = phone == null ? null : s.accountByPhone(phone);
        if (a == null) {
            r.error(404, "Пользователь с таким номером не найден");
            return;
        }
        s.smsCodes.put(a.phone, s.randomDigits(State.SMS_CODE_LEN));
        JsonObject o = new JsonObject();
        o.addProperty("code_len", String.valueOf(State.SMS_CODE_LEN));
        r.json(200, o);
    }

    /** Answers the current licence version; a signed-in account is recorded as accepting it. */
    private void confirmLicense(Req r) {
        State.Account a = s.accountByToken(r.header("Authorization"));
        if (a != null && !a.demo) {
            a.licence = s.licenceVersion;
        }
        r.text(200, s.licenceVersion);
    }

    private void ipRegion(Req r) {
        JsonObject o = new JsonObject();
        o.addProperty("ip", r.ex.getRemoteAddress().getAddress().getHostAddress());
        o.addProperty("region", r.ex.getRemoteAddress().getAddress().isLoopbackAddress() ? "local" : "unknown");
        r.json(200, o);
    }

    // ---------------------------------------------------------------------------------------
    // Profile, push tokens, feedback

    private void profile(Req r, State.Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("uid", a.uid);
        o.addProperty("phone", a.phone);
        o.addProperty("name", a.name);
        o.addProperty("email", a.email);
        o.addProperty("tricolor_id_v2", a.tricolorId);
        o.addProperty("license", a.licence);
        r.json(200, o);
    }

    /** UserBalance: billing answers unpaid, so nothing is on the balance. */
    private void balance(Req r, State.Account a) {
        int perDay = 0;
        for (State.Camera c : a.cameras.values()) {
            if (c.tariffActive) {
                perDay += Integer.parseInt(s.tariffs.get(c.tariffId).cost);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("balance", "0");
        o.addProperty("last_discount_date", "0");
        o.addProperty("allcost", String.valueOf(perDay));
        r.json(200, o);
    }

    private void profileEdit(Req r, State.Account a) {
        JsonObject body = r.json();
        if (body == null) {
            r.error(400, "Некорректный запрос");
            return;
        }
        if (body.has("uid") && !body.get("uid").isJsonNull() && body.get("uid").getAsInt() != a.uid) {
            r.error(403, "Нельзя изменить данные другого пользователя");
            return;
        }
        String pass = jsonString(body, "pass");
        if (pass != null && !PASSWORD.matcher(pass).matches()) {
            r.error(400, "Некорректный пароль");
            return;
        }
        String email = jsonString(body, "email");
        if (email != null && !email.isEmpty() && !EMAIL.matcher(email).matches()) {
            r.error(400, "Некорректный email");
            return;
        }
        if (pass != null) a.password = pass;
        if (email != null) a.email = email;
        if (jsonString(body, "name") != null) a.name = jsonString(body, "name");
        r.success("Данные сохранены");
    }

    private void setTricolorId(Req r, State.Account a) {
        String id = r.query.get("tricolor_id_v2");
        if (id == null || !TRICOLOR_ID.matcher(id).matches()) {
            r.error(400, "Неверный ВидеоСервис ID");
            return;
        }
        a.tricolorId = id;
        r.success(id);
    }

    private void editDeviceToken(Req r, State.Account a) {
        String token = r.form().get("token");
        if (token == null || token.isEmpty()) {
            r.error(400, "Нет токена");
            return;
        }
        for (State.Account other : s.accounts.values()) {
            other.pushTokens.remove(token);
        }
        a.pushTokens.put(token, "1".equals(r.form().get("huawei")) ? "1" : "0");
        r.success(token);
    }

    /** May come without a session (the token is dropped around sign-in and sign-out). */
    private void deleteDeviceToken(Req r) {
        String token = r.query.get("token");
        boolean found = false;
        for (State.Account a : s.accounts.values()) {
            found |= a.pushTokens.remove(token) != null;
        }
        if (found) {
            r.success("Токен удалён");
        } else {
            r.error(404, "Токен не найден");
        }
    }

    private void feedback(Req r, State.Account a) {
        String text = r.form().get("feedback");
        if (text == null || text.trim().isEmpty()) {
            r.error(400, "Пустое сообщение");
            return;
        }
        a.feedback.add(text);
        r.success("Спасибо за отзыв");
    }

    /** ad_type "check" only checks; any other value deletes the account when nothing is owed. */
    private void accountDeletion(Req r, State.Account a) {
        for (State.Camera c : a.cameras.values()) {
            if (c.installment != null && "pay_debt".equals(c.installment[0])) {
                r.error(409, "Удаление невозможно: есть задолженность по камере " + c.name);
                return;
            }
        }
        if ("check".equals(r.form().get("ad_type"))) {
            r.success("Аккаунт можно удалить");
            return;
        }
        s.accounts.remove(a.uid);
        s.accessTokens.values().removeIf(t -> t.uid == a.uid);
        s.refreshTokens.values().removeIf(uid -> uid == a.uid);
        r.success("Аккаунт удалён");
    }

    // ---------------------------------------------------------------------------------------
    // Cameras

    private State.Camera ownCamera(Req r, State.Account a, String devcode) {
        State.Camera c = devcode == null ? null : a.cameras.get(devcode);
        if (c == null) {
            r.error(404, "Камера не найдена");
        }
        return c;
    }

    private void devAndGroups(Req r, State.Account a) {
        JsonArray cameras = new JsonArray();
        JsonArray tariffs = new JsonArray();
        List<String> listed = new ArrayList<>();
        for (State.Camera c : a.cameras.values()) {
            cameras.add(server.cameraJson(c));
            if (!listed.contains(c.tariffId)) {
                listed.add(c.tariffId);
            }
        }
        DateTimeFormatter day = DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(State.SERVICE_ZONE);
        for (State.Tariff t : s.tariffs.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("tariffId", t.id);
            o.addProperty("tariffGroupId", t.streamType);
            o.addProperty("tariffDateStart", day.format(Instant.now()));
            o.addProperty("tariffDateEnd", day.format(Instant.now().plusSeconds(30L * 86400)));
            o.addProperty("tariffName", t.name);
            o.addProperty("tariffCost", t.cost);
            o.addProperty("tariffArchDepth", t.depthDays);
            o.addProperty("tariffDvrLimit", String.valueOf(t.depthDays));
            o.addProperty("tariffDescription", t.description);
            tariffs.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("cameras", cameras);
        o.add("tariffs", tariffs);
        r.json(200, o);
    }

    /** Valueless query keys name the fields wanted: {"success": {field: value, ...}}. */
    private void devInfo(Req r, State.Account a) {
        State.Camera c = ownCamera(r, a, r.param("devcode"));
        if (c == null) return;
        JsonObject fields = new JsonObject();
        boolean all = !r.query.containsKey("enable_scheduler_alarm") && !r.query.containsKey("time_scheduler_alarm")
                && !r.query.containsKey("cloud_sync");
        if (all || r.query.containsKey("enable_scheduler_alarm")) fields.addProperty("enable_scheduler_alarm", c.schedulerEnable);
        if (all || r.query.containsKey("time_scheduler_alarm")) fields.addProperty("time_scheduler_alarm", c.scheduler);
        if (all || r.query.containsKey("cloud_sync")) fields.addProperty("cloud_sync", c.cloudSync);
        if (all) {
            fields.addProperty("name", c.name);
            fields.addProperty("timezone", c.timezone);
            fields.addProperty("tv_visible", c.tvVisible);
        }
        JsonObject o = new JsonObject();
        o.add("success", fields);
        r.json(200, o);
    }

    /** Each caller sends devcode plus its own fields; all are checked before any is stored. */
    private void devEdit(Req r, State.Account a) {
        Map<String, String> f = r.form();
        State.Camera c = ownCamera(r, a, f.get("devcode"));
        if (c == null) return;
        String name = f.get("name");
        String tz = f.get("timezone");
        String tv = f.get("tv_visible");
        String enable = f.get("enable_scheduler_alarm");
        String scheduler = f.get("time_scheduler_alarm");
        String cloudSync = f.get("cloud_sync");
        if (name != null && (name.trim().isEmpty() || name.length() > 64)) {
            r.error(400, "Название камеры должно быть от 1 до 64 символов");
            return;
        }
        if (tz != null && !tz.isEmpty()) {
            try {
                ZoneId.of(tz);
            } catch (RuntimeException e) {
                r.error(400, "Неизвестный часовой пояс " + tz);
                return;
            }
        }
        if ((tv != null && !tv.matches("[01]")) || (enable != null && !enable.matches("[01]"))
                || (cloudSync != null && !cloudSync.matches("[01]"))) {
            r.error(400, "Значение должно быть 0 или 1");
            return;
        }
        if (scheduler != null && !validScheduler(scheduler)) {
            r.error(400, "Некорректное расписание");
            return;
        }
        if (name == null && tz == null && tv == null && enable == null && scheduler == null && cloudSync == null) {
            r.error(400, "Нечего изменять");
            return;
        }
        if (name != null) c.name = name.trim();
        if (tz != null && !tz.isEmpty()) c.timezone = tz;
        if (tv != null) c.tvVisible = tv;
        if (enable != null) c.schedulerEnable = enable;
        if (scheduler != null) c.scheduler = new JsonParser().parse(scheduler).toString();
        if (cloudSync != null) c.cloudSync = cloudSync;
        r.success("Изменения сохранены");
    }

    /** [[startSecondOfDay, endSecondOfDay, [days 1..7]], ...] */
    private static boolean validScheduler(String text) {
        try {
            JsonElement e = new JsonParser().parse(text);
            if (!e.isJsonArray()) return false;
            for (JsonElement item : e.getAsJsonArray()) {
                JsonArray entry = item.getAsJsonArray();
                int start = entry.get(0).getAsInt();
                int end = entry.get(1).getAsInt();
                if (start < 0 || start > 86400 || end < 0 || end > 86400) return false;
                for (JsonElement d : entry.get(2).getAsJsonArray()) {
                    if (d.getAsInt() < 1 || d.getAsInt() > 7) return false;
                }
            }
            return true;
        } catch (RuntimeException ex) {
            return false;
        }
    }

    private void devDel(Req r, State.Account a) {
        State.Camera c = ownCamera(r, a, r.form().get("devcode"));
        if (c == null) return;
        a.cameras.remove(c.devcode);
        r.success("Камера удалена");
    }

    private void tvVisible(Req r, State.Account a) {
        JsonArray list = new JsonArray();
        for (State.Camera c : a.cameras.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", c.devcode);
            o.addProperty("name", c.name);
            o.addProperty("tvVisible", c.tvVisible);
            list.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("message", list);
        r.json(200, o);
    }

    /**
     * Model of a serial. code 201: the camera was added somewhere before and must be reset first;
     * errors: 400 already added, 10101 held by another account under an instalment plan, 404 a
     * serial the service does not know.
     */
    private void checkCam(Req r, State.Account a) {
        String serial = r.form().get("serial");
        if (serial == null || !SERIAL.matcher(serial.trim()).matches()) {
            r.error(422, "Некорректный серийный номер");
            return;
        }
        serial = serial.trim().toUpperCase();
        State.Account holder = s.holderOfSerial(serial);
        if (holder != null) {
            boolean installment = false;
            for (State.Camera c : holder.cameras.values()) {
                installment |= serial.equalsIgnoreCase(c.serial) && c.installment != null;
            }
            if (holder != a && installment) {
                // 10101 is not an HTTP status: it travels in the body's "code"
                r.error(409, 10101, "Камера оформлена в рассрочку на другой аккаунт");
                return;
            }
            r.error(400, holder == a ? "Камера уже добавлена в ваш аккаунт" : "Камера уже добавлена в другой аккаунт");
            return;
        }
        State.Device d = s.device(serial, false);
        if (d == null) {
            r.error(404, "Камера с таким серийным номером не найдена");
            return;
        }
        JsonObject o = new JsonObject();
        o.addProperty("model", d.model);
        o.addProperty("modelHasEthernetPort", State.isStreetModel(d.model) ? 1 : 0);
        o.addProperty("code", d.everAdded ? 201 : 200);
        o.addProperty("message", d.everAdded ? "Перед добавлением сбросьте камеру к заводским настройкам" : "Камера может быть добавлена");
        r.json(200, o);
    }

    /** AddDeviceResponse: devcode and isTrialAvailable, or "danger" texts with a non-2xx status. */
    private void addDevBySn(Req r, State.Account a) {
        String serial = r.query.get("serial");
        String login = r.query.get("login");
        String password = r.query.get("password");
        if (serial == null || !SERIAL.matcher(serial.trim()).matches()) {
            r.error(422, "Некорректный серийный номер");
            return;
        }
        serial = serial.trim().toUpperCase();
        State.Device d = s.device(serial, false);
        if (d == null || !d.inCloud) {
            r.error(404, "Камера не найдена в облаке. Проверьте подключение камеры к интернету");
            return;
        }
        if (s.holderOfSerial(serial) != null) {
            r.error(400, "Камера уже добавлена");
            return;
        }
        if (login == null || login.isEmpty() || password == null || password.isEmpty()) {
            r.error(400, "Не указаны логин и пароль камеры");
            return;
        }
        int n = a.cameras.size() + 1;
        String name = (State.isStreetModel(d.model) ? "Уличная камера " : "Камера ") + n;
        State.Camera c = s.addCamera(a, serial, d.model, name, login, password, "1", false);
        JsonObject o = new JsonObject();
        o.addProperty("devcode", c.devcode);
        o.addProperty("isTrialAvailable", !d.trialUsed);
        r.json(200, o);
    }

    private void imageLoad(Req r, State.Account a) {
        State.Camera c = ownCamera(r, a, r.query.get("devcode"));
        if (c == null) return;
        byte[] poster = r.parts().get("poster");
        if (poster == null || poster.length == 0) {
            r.error(400, "Нет изображения poster");
            return;
        }
        boolean jpeg = poster.length > 3 && (poster[0] & 0xff) == 0xFF && (poster[1] & 0xff) == 0xD8;
        boolean png = poster.length > 8 && (poster[0] & 0xff) == 0x89 && poster[1] == 'P' && poster[2] == 'N' && poster[3] == 'G';
        if (!jpeg && !png) {
            r.error(415, "Изображение должно быть в формате JPEG или PNG");
            return;
        }
        c.poster = poster;
        c.posterVersion++;
        r.success(server.posterUrl(c));
    }

    private void imageDelete(Req r, State.Account a) {
        State.Camera c = ownCamera(r, a, r.form().get("devcode"));
        if (c == null) return;
        if (c.poster == null) {
            r.error(404, "Своей заставки у камеры нет");
            return;
        }
        c.poster = null;
        c.posterVersion++;
        r.success(server.posterUrl(c));
    }

    private void favoritesAdd(Req r, State.Account a) {
        Map<String, String> f = r.form();
        State.Camera c = ownCamera(r, a, f.get("devcode"));
        if (c == null) return;
        long start;
        long duration;
        try {
            start = Long.parseLong(f.get("start"));
            duration = Long.parseLong(f.get("duration"));
        } catch (RuntimeException e) {
            r.error(400, "Некорректное время закладки");
            return;
        }
        if (start <= 0 || duration <= 0) {
            r.error(400, "Некорректное время закладки");
            return;
        }
        if (!c.tariffActive) {
            r.error(403, "Закладки доступны только с тарифом облачного архива");
            return;
        }
        Map<String, String> bookmark = new java.util.LinkedHashMap<>();
        bookmark.put("devcode", c.devcode);
        bookmark.put("start", String.valueOf(start));
        bookmark.put("duration", String.valueOf(duration));
        bookmark.put("name", f.get("name") == null ? "" : f.get("name"));
        a.bookmarks.add(bookmark);
        r.success("Закладка сохранена");
    }

    /** {"attention_list": {devcode: [[detectMs, endMs], ...]}} removes those events. */
    private void attentionRemove(Req r, State.Account a) {
        JsonObject body = r.json();
        if (body == null || !body.has("attention_list") || !body.get("attention_list").isJsonObject()) {
            r.error(400, "Некорректный запрос");
            return;
        }
        int removed = 0;
        for (Map.Entry<String, JsonElement> entry : body.getAsJsonObject("attention_list").entrySet()) {
            State.Camera c = a.cameras.get(entry.getKey());
            if (c == null) {
                r.error(404, "Камера не найдена");
                return;
            }
            for (JsonElement pair : entry.getValue().getAsJsonArray()) {
                long detectMs = pair.getAsJsonArray().get(0).getAsLong();
                long endMs = pair.getAsJsonArray().get(1).getAsLong();
                Iterator<State.Event> it = c.events.iterator();
                while (it.hasNext()) {
                    State.Event e = it.next();
                    long eDetect = e.preNs / 1_000_000L;
                    long eStart = e.startNs / 1_000_000L;
                    if (e.endNs / 1_000_000L == endMs && (eDetect == detectMs || eStart == detectMs)) {
                        it.remove();
                        removed++;
                    }
                }
            }
        }
        if (removed == 0) {
            r.error(404, "События не найдены");
        } else {
            r.success("Удалено событий: " + removed);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Transfer to the new service: 0/1 offered, 2 agreed, 3 e-mail code sent, 4 e-mail confirmed,
    // 5 password set, 6 running, 7 done, 8 failed

    private JsonObject transferJson(State.Account a, String error) {
        JsonObject o = new JsonObject();
        o.addProperty("closed", a.transferClosed);
        o.addProperty("state", a.transferState);
        if (a.transferEmail != null) o.addProperty("email", a.transferEmail);
        if (error != null) o.addProperty("error", error);
        if (a.transferLogs != null) o.add("logs", Req.GSON.toJsonTree(a.transferLogs));
        return o;
    }

    private void transferSet(Req r, State.Account a) {
        JsonObject body = r.json();
        if (body == null || !body.has("state")) {
            r.error(400, "Некорректный запрос");
            return;
        }
        if (a.transferClosed == 1) {
            r.json(409, transferJson(a, "Перенос недоступен"));
            return;
        }
        int want = body.get("state").getAsInt();
        int now = a.transferState;
        switch (want) {
            case 2:
                if (now >= 5) { r.json(409, transferJson(a, "Перенос уже начат")); return; }
                a.transferState = 2;
                break;
            case 3: {
                String email = jsonString(body, "email");
                if (now < 2 || now >= 5) { r.json(409, transferJson(a, "Неверный шаг переноса")); return; }
                if (email == null || !EMAIL.matcher(email.trim()).matches()) {
                    r.json(400, transferJson(a, "Некорректный адрес электронной почты"));
                    return;
                }
                a.transferEmail = email.trim();
                a.transferEmailCode = s.randomDigits(State.EMAIL_CODE_LEN);
                s.emailCodes.put(a.transferEmail, a.transferEmailCode);
                a.transferState = 3;
                break;
            }
            case 4: {
                String code = jsonString(body, "email-code");
                if (now != 3) { r.json(409, transferJson(a, "Сначала укажите электронную почту")); return; }
                if (code == null || !code.trim().equals(a.transferEmailCode)) {
                    r.json(400, transferJson(a, "Неверный код из письма"));
                    return;
                }
                a.transferState = 4;
                break;
            }
            case 5: {
                String password = jsonString(body, "password");
                if (now != 4) { r.json(409, transferJson(a, "Сначала подтвердите электронную почту")); return; }
                if (password == null || !NEW_SERVICE_PASSWORD.matcher(password).matches()) {
                    r.json(428, transferJson(a, "Пароль должен содержать от 3 до 16 латинских букв, цифр, _ или -"));
                    return;
                }
                a.transferPassword = password;
                a.transferState = 5;
                break;
            }
            case 6: // also the retry after a failed transfer (8)
                if (now != 5 && now != 6 && now != 8) { r.json(409, transferJson(a, "Сначала задайте пароль")); return; }
                runTransfer(a);
                break;
            default:
                r.json(400, transferJson(a, "Неизвестный шаг переноса " + want));
                return;
        }
        r.json(200, transferJson(a, null));
    }

    /** Moves every camera; an offline camera can't be moved, and then the transfer fails (8). */
    private void runTransfer(State.Account a) {
        List<java.util.Map<String, Object>> logs = new ArrayList<>();
        String date = OffsetDateTime.now(State.SERVICE_ZONE).withNano(0).toString();
        boolean failed = false;
        for (State.Camera c : a.cameras.values()) {
            java.util.Map<String, Object> log = new java.util.LinkedHashMap<>();
            log.put("transferStatus", c.offline ? 0 : 1);
            log.put("name", c.name);
            log.put("transferDate", date);
            log.put("devcode", c.devcode);
            if (c.offline) {
                log.put("error", "Камера не в сети");
                failed = true;
            }
            logs.add(log);
        }
        a.transferLogs = logs;
        a.transferState = failed ? 8 : 7;
    }

    // ---------------------------------------------------------------------------------------
    // Cards, trial, instalments: the bank never confirms on its own (see StubServer hooks)

    private void cardAdd(Req r, State.Account a) {
        State.CardOrder order = new State.CardOrder();
        order.orderId = s.randomHex(8);
        order.uid = a.uid;
        s.cardOrders.add(order);
        JsonObject item = new JsonObject();
        item.addProperty("resultURL", server.baseUrl() + "bank/card_binding?orderId=" + order.orderId);
        JsonObject o = new JsonObject();
        o.add("cardAddItem", item);
        r.json(200, o);
    }

    private void cardList(Req r, State.Account a) {
        JsonObject o = new JsonObject();
        o.add("payCards", Req.GSON.toJsonTree(a.cards));
        r.json(200, o);
    }

    /** {"bindingId", "trial": true} picks the card for the trial check; "autoPayment": true for autopay. */
    private void cardSetActive(Req r, State.Account a) {
        JsonObject body = r.json();
        String bindingId = jsonString(body, "bindingId");
        State.Card card = bindingId == null ? null : s.card(a, bindingId);
        if (card == null) {
            r.error(404, "Карта не найдена");
            return;
        }
        if (body.has("trial") && body.get("trial").getAsBoolean()) {
            a.trialBindingId = card.bindingId;
        } else if (body.has("autoPayment") && body.get("autoPayment").getAsBoolean()) {
            for (State.Card other : a.cards) {
                other.autoPayment = other == card;
            }
        } else {
            r.error(400, "Не указано назначение карты");
            return;
        }
        r.success(card.bindingId);
    }

    /** The error is plain text: the card sheet shows it as it is. */
    private void cardRemove(Req r, State.Account a) {
        String bindingId = jsonString(r.json(), "bindingId");
        State.Card card = bindingId == null ? null : s.card(a, bindingId);
        if (card == null) {
            r.text(404, "Карта не найдена");
            return;
        }
        a.cards.remove(card);
        if (card.bindingId.equals(a.trialBindingId)) {
            a.trialBindingId = null;
        }
        if (card.autoPayment && !a.cards.isEmpty()) {
            a.cards.get(0).autoPayment = true;
        }
        r.success("Карта удалена");
    }

    /** Sends the debt payment to the bank; it stays unpaid until a test confirms it. */
    private void cardPayDebt(Req r, State.Account a) {
        boolean owed = false;
        for (State.Camera c : a.cameras.values()) {
            owed |= c.installment != null && "pay_debt".equals(c.installment[0]);
        }
        if (!owed) {
            r.text(409, "Задолженности нет");
        } else if (a.cards.isEmpty()) {
            r.text(402, "Нет привязанной карты для оплаты");
        } else {
            a.debtPaymentPending = true;
            r.success("Платёж отправлен в банк");
        }
    }

    /** JSON "message" either way; connected only once the bank check is confirmed (test hook). */
    private void connectTrial(Req r, State.Account a) {
        State.Camera c = a.cameras.get(r.form().get("devcode"));
        JsonObject o = new JsonObject();
        int code;
        if (c == null) {
            code = 404;
            o.addProperty("message", "Камера не найдена");
        } else if (c.trialConnected) {
            code = 200;
            o.addProperty("message", "Пробный период подключён к камере " + c.name);
        } else if (s.device(c.serial, true).trialUsed) {
            code = 409;
            o.addProperty("message", "Пробный период для этой камеры уже использован");
        } else if (a.cards.isEmpty()) {
            code = 402;
            o.addProperty("message", "Привяжите банковскую карту, чтобы подключить пробный период");
        } else {
            code = 402;
            o.addProperty("message", "Банк не подтвердил проверочное списание. Пробный период не подключён");
        }
        o.addProperty("code", code);
        r.json(code, o);
    }

    /** "[]" when the camera has no instalment activity, else the Installment JSON. */
    private void pollInstallment(Req r, State.Account a) {
        State.Camera c = ownCamera(r, a, r.form().get("devcode"));
        if (c == null) return;
        if (c.installment == null) {
            r.send(200, "application/json; charset=utf-8", "[]".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } else {
            r.json(200, server.installmentJson(c));
        }
    }

    // ---------------------------------------------------------------------------------------

    private static String jsonString(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) {
            return null;
        }
        JsonElement e = o.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static String firstNonNull(String a, String b) {
        return a != null ? a : b;
    }
}
