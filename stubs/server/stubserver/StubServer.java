/*
 * Stub server: a small working replacement of the app's HTTP server (sapi.ashx), written from the
 * client's requests (FSService, NetTaskManager) and what their callers read. State is in memory;
 * tests run it in-process, main(port) runs it standalone. Nothing here drives real devices.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer implements HttpHandler {
    private static final String NO_AUDIO = "00000000-0000-0000-0000-000000000000";

    private HttpServer server;
    private final Random random = new Random();
    // Records are JSONObjects keyed by the model field names; keys starting with "_" stay inside.
    private final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
    private final List<JSONObject> friends = new ArrayList<JSONObject>(); // one row per direction
    private final List<JSONObject> messages = new ArrayList<JSONObject>();
    private final List<JSONObject> fences = new ArrayList<JSONObject>();
    private final List<JSONObject> sent = new ArrayList<JSONObject>();
    private final List<JSONObject> commands = new ArrayList<JSONObject>();
    private final Map<String, List<JSONObject>> locations = new HashMap<String, List<JSONObject>>();
    private final Map<String, JSONObject> settings = new HashMap<String, JSONObject>();
    private final Map<String, Map<String, JSONObject>> steps = new HashMap<String, Map<String, JSONObject>>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private final Map<String, String> codes = new HashMap<String, String>();
    private final Map<String, String> captchas = new HashMap<String, String>();
    private String version = "1.0"; // the newest release offered: at first the app's manifest version

    public void start(int port) throws IOException {
        // Bound to the loopback address only, so unlike the app's server it accepts no connections
        // from other machines.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/sapi.ashx";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = new StubServer();
        stub.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(stub.getUrl());
    }

    // ---- for tests: what the server sent out of band, and its state ----

    /** The last activation/email code sent for the account. */
    public synchronized String codeFor(String account) {
        JSONObject u = find(account);
        return u == null ? null : codes.get(u.optString("UserName"));
    }

    public synchronized String captchaFor(String account) {
        JSONObject u = find(account);
        return u == null ? null : captchas.get(u.optString("UserName"));
    }

    /** Emails and SMS sent: {to, t (title), c (content)}. */
    public synchronized List<JSONObject> sentEmails() {
        return new ArrayList<JSONObject>(sent);
    }

    public synchronized List<JSONObject> messages() {
        return new ArrayList<JSONObject>(messages);
    }

    /** SendCommand calls: {uid, fid, c}. */
    public synchronized List<JSONObject> commands() {
        return new ArrayList<JSONObject>(commands);
    }

    /** Publishes a release, as GetVersion then offers it. */
    public synchronized void setVersion(String name) {
        version = name;
    }

    public synchronized JSONObject user(String account) {
        return find(account);
    }

    /** A user's locations, oldest first (a device's own uploads go here); GetUserLocation gives the last. */
    public synchronized List<JSONObject> locations(String uid) {
        return list(locations, uid);
    }

    /** A device's step records by day "yyyy-MM-dd" (what the device uploads); GetStepData reads it. */
    public synchronized Map<String, JSONObject> stepData(String fid) {
        if (!steps.containsKey(fid))
            steps.put(fid, new HashMap<String, JSONObject>());
        return steps.get(fid);
    }

    // ---- wire ----

    @Override
    public void handle(HttpExchange ex) throws IOException {
        byte[] out;
        int code = 200;
        try {
            byte[] body = read(ex.getRequestBody());
            synchronized (this) {
                out = serve(ex.getRequestURI().getRawQuery(), body);
            }
            if (out == null)
                code = 404;
        } catch (Exception e) {
            e.printStackTrace();
            out = null;
            code = 500;
        }
        ex.sendResponseHeaders(code, out == null || out.length == 0 ? -1 : out.length);
        if (out != null)
            ex.getResponseBody().write(out);
        ex.close();
    }

    private byte[] serve(String rawQuery, byte[] body) throws Exception {
        Map<String, String> q = query(rawQuery);
        String svc = q.get("api");
        JSONArray arr;
        if (svc != null) { // uploads and image fetches: parameters in the query, raw body
            arr = new JSONArray().put(new JSONObject(q));
        } else {
            JSONObject o = new JSONObject(new String(body, "UTF-8"));
            svc = o.keys().next();
            Object v = o.get(svc);
            arr = v instanceof JSONArray ? (JSONArray) v : new JSONArray().put(v);
        }
        JSONObject p = arr.getJSONObject(0);
        String uid = p.optString("uid", null);
        JSONArray reply = new JSONArray();
        JSONObject u = uid == null ? null : users.get(uid);
        if (uid != null && !svc.equals("Logoff")
                && (u == null || !p.optString("ssid").equals(u.optString("SessionId", null)))) {
            reply.put(new JSONObject().put("res", 0).put("err", "session"));
        } else {
            List<Object> items = new ArrayList<Object>();
            Object r = call(svc, p, arr, uid, body, items);
            if (!(r instanceof Integer))
                return (byte[]) r;
            reply.put(new JSONObject().put("res", 1).put("info", r));
            for (Object item : items)
                reply.put(item);
        }
        return new JSONObject().put(svc, reply).toString().getBytes("UTF-8");
    }

    /** Does the service's work; answers a status (items go to the list) or raw bytes (null: none). */
    private Object call(String svc, JSONObject p, JSONArray arr, String uid, byte[] body, List<Object> items)
            throws Exception {
        String fid = p.optString("fid");
        JSONObject u = users.get(uid), f = users.get(fid), x;
        switch (svc) {
        case "AutoRegister": {
            x = byKey("DeviceNo", p.optString("dno"));
            int status = 2;
            if (x == null) {
                status = 1;
                String password = digits(6);
                x = newUser(autoName(), md5(password)).put("DeviceNo", p.optString("dno"))
                        .put("RegisterTypeId", 2).put("IsActive", true).put("_plain", password);
            }
            items.add(new JSONObject().put("UserName", x.get("UserName")).put("Password", x.optString("_plain")));
            return status;
        }
        case "Register": {
            String name = p.optString("u").toLowerCase(Locale.US);
            if (find(name) != null)
                return 2;
            boolean email = name.contains("@");
            newUser(name, p.optString("p")).put(email ? "Email" : "Mobile", name).put("RegisterTypeId", email ? 0 : 1);
            sendCode(name, name);
            return 1;
        }
        case "SendEmailCode":
            x = find(p.optString("u"));
            if (x == null)
                return 2;
            sendCode(x.getString("UserName"), p.optString("e"));
            return 1;
        case "ValidateUser":
            x = find(p.optString("u"));
            if (x == null)
                return 4;
            if (!p.optString("c").equals(codes.get(x.getString("UserName"))))
                return 2;
            x.put("IsActive", true);
            items.add(logon(x));
            return 1;
        case "ValidateEmail":
            x = find(p.optString("u"));
            if (x == null || p.optString("c").isEmpty())
                return 8;
            if (x.optBoolean("EmailValidated"))
                return 3;
            if (!p.optString("c").equals(codes.get(x.getString("UserName"))))
                return 2;
            x.put("EmailValidated", true);
            return 1;
        case "Logon":
            x = find(p.optString("u"));
            if (x == null || !p.optString("p").equalsIgnoreCase(x.optString("Password")))
                return 7;
            if (!x.optBoolean("IsActive"))
                return 3;
            items.add(logon(x));
            return 1;
        case "LogonShare": {
            String oid = p.optString("sid") + ":" + p.optString("oid");
            x = byKey("_oid", oid);
            if (x == null)
                x = newUser(autoName(), md5(digits(6))).put("_oid", oid).put("IsActive", true);
            items.add(logon(x));
            return 1;
        }
        case "Logoff":
            if (u != null && p.optString("ssid").equals(u.optString("SessionId")))
                u.remove("SessionId");
            return 1;
        case "GetVersion":
            items.add(new JSONObject().put("VersionName", version));
            return 1;
        case "GetUser":
            if (f == null)
                return 2;
            items.add(userItem(f, uid));
            return 1;
        case "ModifyUserProfile": {
            if (f == null)
                return 2;
            String[] keys = {"e", "Email", "m", "Mobile", "n", "NickName", "pid", "PortraitId", "q", "QQ", "msn", "MSN"};
            for (int i = 0; i < keys.length; i += 2)
                if (p.has(keys[i]))
                    f.put(keys[i + 1], p.getString(keys[i]));
            if (p.has("g"))
                f.put("Gender", p.optBoolean("g"));
            long birthday = time("yyyy-MM-dd", p.optString("b"), 0, false);
            if (birthday != 0) // the JSON date form, as epoch ms before 1970 are negative
                f.put("Birthday", "/Date(" + birthday + "+0000)/");
            f.put("ModifiedTime", now());
            return 1;
        }
        case "UploadPortrait": {
            String id = id();
            files.put(id, body);
            if ("2".equals(p.optString("type")) && f != null) // a portrait: the newest heads the queue
                f.put("PortraitId", id)
                        .put("PortraitIdQueue", (id + "," + f.optString("PortraitIdQueue")).replaceAll(",$", ""));
            else if ("1".equals(p.optString("type")) && f != null) // a real-name certificate photo
                f.put("_certificate", id);
            items.add(id);
            return 1;
        }
        case "RemovePortrait":
            files.remove(p.optString("iid"));
            if (p.optString("iid").equals(u.optString("PortraitId")))
                u.remove("PortraitId");
            u.put("PortraitIdQueue", ("," + u.optString("PortraitIdQueue") + ",")
                    .replace("," + p.optString("iid") + ",", ",").replaceAll("^,|,$", ""));
            return 1;
        case "GetDataImage":
            return files.get(p.optString("iid"));
        case "GetDataAlertAudio":
            return files.get(p.optString("aid"));
        case "ChangePassword":
            if (!p.optString("op").equalsIgnoreCase(u.getString("Password")))
                return 2;
            u.put("Password", p.optString("np"));
            u.remove("_plain");
            return 1;
        case "GetCaptcha": {
            x = find(p.optString("n"));
            if (x == null)
                return 2;
            String captcha = digits(4);
            captchas.put(x.getString("UserName"), captcha);
            items.add(captcha);
            return 1;
        }
        case "ValidateImageCode":
            x = find(p.optString("u"));
            if (x == null)
                return 4;
            return p.optString("c").equalsIgnoreCase(captchas.remove(x.getString("UserName"))) ? 1 : 3;
        case "GetPassword": {
            if (p.optString("u").isEmpty())
                return 8;
            x = find(p.optString("u"));
            if (x == null)
                return 2;
            String to = x.optString("Email").isEmpty() ? x.optString("Mobile") : x.optString("Email");
            if (to.isEmpty())
                return 5;
            String password = digits(6);
            x.put("Password", md5(password));
            x.remove("_plain");
            send(to, "password", password);
            return 1;
        }
        case "GetUserGroups": // each user has one group, its SOS group (FSConst.GroupType_SOS = 1)
            items.add(new JSONObject().put("GroupId", u.get("_sos")).put("GroupName", "SOS").put("GroupTypeId", 1));
            return 1;
        case "CheckRegisteredUsers":
            x = find(p.optString("mes"));
            items.add(new JSONObject().put("mesres",
                    x == null ? "0" : row(uid, x.getString("UserId")) != null ? "2" : "1"));
            return 1;
        case "RequestFriend": {
            x = find(p.optString("ns"));
            if (x == null)
                return 3;
            String to = x.getString("UserId");
            JSONObject r = row(uid, to);
            if (r != null)
                return r.getInt("RightMask") == 3 ? 7 : 2;
            String content = name(u);
            if (x.optInt("PlatformTypeId") == 5) { // a device: its master decides
                String master = master(to);
                if (master == null) {
                    befriend(uid, to, 3);
                    return 1;
                }
                content = name(u) + "|" + to + "|" + name(x);
                to = master;
            }
            msg(to, uid, 7, content).put("_target", x.getString("UserId")).put("_gid", p.optString("gid"));
            return 1;
        }
        case "RequestFuncFriend": { // the device's own registration after the invite SMS is taken as done
            x = find(p.optString("n"));
            if (x == null)
                x = newUser(p.optString("n"), md5(digits(6))).put("Mobile", p.optString("n"))
                        .put("PlatformTypeId", 5).put("IsActive", true);
            if (x.optInt("PlatformTypeId") != 5)
                return 2;
            String device = x.getString("UserId");
            if (row(uid, device) == null)
                befriend(uid, device, master(device) == null ? 3 : 1);
            return 1;
        }
        case "AgreeFriendRequest": {
            x = byKey(messages, "MessageId", p.optString("mid"));
            String to = x == null ? uid : x.optString("_target", uid);
            if (row(fid, to) != null)
                return 2;
            befriend(fid, to, 1);
            msg(fid, to, 8, name(users.get(to)));
            return 1;
        }
        case "RefuseFriendRequest":
            messages.remove(byKey(messages, "MessageId", p.optString("mid")));
            return 1;
        case "GetGroupFriends":
            if (fid.isEmpty() && p.optString("gid", u.getString("_sos")).equals(u.getString("_sos"))) // the user is in its own SOS group
                items.add(friendItem(uid, new JSONObject().put("GroupFriendId", u.get("_sos")).put("UserId", uid)
                        .put("GroupId", u.get("_sos")).put("FriendUserId", uid).put("RightMask", 3)
                        .put("ModifiedTime", u.get("CreatedTime")), false));
            for (JSONObject r : friends)
                if (!fid.isEmpty() ? fid.equals(r.getString("FriendUserId")) : uid.equals(r.getString("UserId"))
                        && (!p.has("gid") || p.optString("gid").equals(r.getString("GroupId"))))
                    items.add(friendItem(uid, r, !fid.isEmpty()));
            return 1;
        case "DeleteGroupFriend":
            x = byKey(friends, "GroupFriendId", p.optString("gfid"));
            if (x == null)
                return 2;
            friends.remove(x);
            friends.remove(row(x.getString("FriendUserId"), x.getString("UserId")));
            return 1;
        case "ModifyGroupFriend":
            x = byKey(friends, "GroupFriendId", p.optString("gfid"));
            if (x == null)
                return 2;
            if (!p.optString("n").isEmpty())
                x.put("FriendlyName", p.optString("n"));
            x.put("RightMask", p.optInt("r", x.getInt("RightMask"))).put("ModifiedTime", now());
            return 1;
        case "ModifyUserIsVolunteer":
            f.put("IsVolunteer", "1".equals(p.optString("val")));
            return 1;
        case "ModifyUserSosHelp":
            f.put("Settings", p.optInt("val"));
            return 1;
        case "CheckInLocation": {
            long taken = time("yyyy-M-d HH:mm:ss", p.optString("t"), now(), true); // the fix's own time
            JSONObject l = place(new JSONObject(), p).put("LocationId", id()).put("UserId", uid)
                    .put("CheckInTime", taken).put("UpdateTime", taken).put("OnlineTime", now())
                    .put("CheckInSrcId", p.optInt("csid"))
                    .put("CheckInTypeId", p.optInt("cid")).put("Accuracy", p.optInt("a")).put("shared", true);
            List<JSONObject> history = list(locations, uid);
            JSONObject prev = history.isEmpty() ? null : history.get(history.size() - 1);
            history.add(l);
            for (JSONObject fe : fences) // crossing a fence around this user alerts the fence's owner
                if (prev != null && uid.equals(fe.getString("FriendId")) && fe.getBoolean("Status")
                        && inside(fe, l) != inside(fe, prev))
                    msg(fe.getString("UserId"), uid, 13, (inside(fe, l) ? "1;" : "0;") + fe.getInt("Lat") + ";"
                            + fe.getInt("Lng") + ";" + fe.getInt("Radius") + ";" + fe.getString("Address"));
            return 1;
        }
        case "GetUserLocation":
        case "GetUserLocations": {
            x = row(fid, uid);
            if (!fid.equals(uid) && (x == null || x.getInt("RightMask") == 0))
                return 3;
            List<JSONObject> history = list(locations, fid);
            if (svc.equals("GetUserLocation")) {
                if (history.isEmpty())
                    return 2;
                items.add(history.get(history.size() - 1));
                return 1;
            }
            long from = time("yyyy-M-d HH:mm:ss", p.optString("f"), 0, true);
            long to = time("yyyy-M-d HH:mm:ss", p.optString("t"), Long.MAX_VALUE, true);
            // newest first, as the track list expects; the bounds are the times of fixes the list holds
            for (int i = history.size() - 1; i >= 0; i--)
                if (history.get(i).getLong("CheckInTime") > from && history.get(i).getLong("CheckInTime") < to)
                    items.add(history.get(i));
            return 1;
        }
        case "AddAccurateAddress":
            x = byKey(list(locations, uid), "LocationId", p.optString("lid"));
            if (x == null)
                return 2;
            x.put("addrb", p.optString("addrb")).put("addrf", p.optString("addrf")).put("addrn", p.optString("addrn"));
            return 1;
        case "SendRequestToUser":
            msg(fid, uid, 1, p.optString("idc"));
            return 1;
        case "SendResponseToUser":
            place(msg(fid, uid, 6, p.optString("idc")), p);
            return 1;
        case "SendAlertToGroup": // the SOS group holds all of the sender's friends
            for (String to : friendsOf(uid)) {
                place(msg(to, uid, 2, p.optString("idc")), p);
                String email = users.get(to).optString("Email");
                if ("1".equals(p.optString("e")) && !email.isEmpty())
                    send(email, "alert", name(u) + ": " + p.optString("idc") + " " + p.optString("add"));
            }
            return 1;
        case "UploadAlertAudio": { // an audio-only alert fills the AudioId of the sender's last alert
            String id = id();
            files.put(id, body);
            for (String to : friendsOf(uid))
                msg(to, uid, 2, "").put("AudioId", id);
            return 1;
        }
        case "SendAlertHelp": // forwards the alert to every volunteer
            x = byKey(messages, "MessageId", p.optString("mid"));
            if (x == null)
                return 2;
            for (JSONObject v : users.values()) {
                String to = v.getString("UserId"), from = x.getString("FromUserId");
                if (v.optBoolean("IsVolunteer") && !to.equals(uid) && !to.equals(from)) {
                    JSONObject m = new JSONObject(x.toString()).put("MessageId", id()).put("MessageType", 15)
                            .put("ToUserOrGroupId", to).put("FromFriendlyName", name(users.get(from)))
                            .put("SendTime", now());
                    m.remove("_ack");
                    messages.add(m);
                }
            }
            return 1;
        case "GeocodeReverse": // no geocoder here: the address is the coordinates' text
            items.add(new JSONObject().put("Address",
                    String.format(Locale.US, "%.6f, %.6f", p.optInt("lat6") / 1E6, p.optInt("lng6") / 1E6)));
            return 1;
        case "Polling":
            for (JSONObject m : messages)
                if (items.size() < 20 && uid.equals(m.getString("ToUserOrGroupId")) && !m.optBoolean("_ack"))
                    items.add(pub(m));
            return 1;
        case "SendMessageResponse":
            for (int i = 0; i < arr.length(); i++) {
                x = byKey(messages, "MessageId", arr.getJSONObject(i).optString("mid"));
                if (x != null && uid.equals(x.getString("ToUserOrGroupId")))
                    x.put("_ack", true);
            }
            return 1;
        case "AddFence":
            fences.add(fence(new JSONObject().put("FenceId", id()).put("UserId", uid).put("FriendId", fid), p));
            return 1;
        case "ModifyFence":
            x = byKey(fences, "FenceId", fid);
            if (x == null)
                return 2;
            fence(x, p);
            return 1;
        case "DeleteFence":
            return fences.remove(byKey(fences, "FenceId", fid)) ? 1 : 2;
        case "GetFences":
            for (JSONObject fe : fences)
                if (fid.equals(fe.getString("FriendId")))
                    items.add(fe);
            return 1;
        case "GetUserSetting": {
            JSONObject s = settings(fid), o = new JSONObject();
            for (String k : p.optString("k").replace("'", "").split(","))
                if (s.has(k.trim()))
                    o.put(k.trim(), s.get(k.trim()));
            items.add(o);
            return 1;
        }
        case "SendCommand": {
            String c = p.optString("c");
            // The command is only recorded for commands() to return; no device ever receives it,
            // whereas the app's server passes commands on to the device.
            commands.add(new JSONObject().put("uid", uid).put("fid", fid).put("c", c));
            if (c.startsWith("set;")) {
                JSONObject set = new JSONObject(c.substring(4));
                for (Iterator<String> it = set.keys(); it.hasNext(); ) {
                    String k = it.next();
                    settings(fid).put(k, set.get(k));
                }
            } else if (c.startsWith("start;") && c.contains("trace") && f.optInt("PlatformTypeId") != 5) {
                // an app user gets the trace command as a command message
                msg(fid, uid, 11, new JSONObject(c.substring(6)).optInt("trace") == 1 ? "tracestart" : "traceend");
            }
            return 1;
        }
        case "GetStepData": {
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            day.setTimeZone(TimeZone.getTimeZone("UTC"));
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            c.setTimeInMillis(time("yyyy-MM-dd", p.optString("f"), now(), true));
            for (int i = 0; i < p.optInt("n"); i++, c.add(Calendar.DATE, 1)) {
                x = stepData(fid).get(day.format(c.getTime()));
                if (x != null)
                    items.add(x);
            }
            return 1;
        }
        case "SendEmail": // feedback and crash logs
            send(p.optString("to"), p.optString("t"), p.optString("c"));
            return 1;
        default:
            throw new IllegalArgumentException("unknown service " + svc);
        }
    }

    // ---- state helpers ----

    private JSONObject newUser(String name, String md5) throws JSONException {
        String id = id();
        JSONObject u = new JSONObject().put("UserId", id).put("UserName", name).put("Password", md5)
                .put("IsActive", false).put("PlatformTypeId", 1).put("CreatedTime", now()).put("_sos", id())
                .put("Birthday", "/Date(" + time("yyyy-MM-dd", "1900-01-01", 0, false) + "+0000)/") // none given
                .put("PortraitId", NO_AUDIO); // no portrait: the all-zero id, as for no audio
        users.put(id, u);
        return u;
    }

    private String autoName() {
        String name;
        do {
            name = "t" + digits(8);
        } while (find(name) != null);
        return name;
    }

    private JSONObject logon(JSONObject u) throws JSONException {
        u.put("SessionId", id());
        return userItem(u, u.getString("UserId"));
    }

    /** FSUser as the viewer sees it: RightMask of the viewer's row, position of the latest check-in. */
    private JSONObject userItem(JSONObject u, String viewer) throws JSONException {
        JSONObject o = pub(u);
        String id = u.getString("UserId");
        if (!id.equals(viewer)) {
            o.remove("Password");
            o.remove("SessionId");
        }
        JSONObject r = row(viewer, id);
        if (r != null)
            o.put("RightMask", r.getInt("RightMask"));
        List<JSONObject> history = list(locations, id);
        if (!history.isEmpty()) {
            JSONObject l = history.get(history.size() - 1);
            o.put("Latitude", l.getInt("LatGcj02") / 1E6).put("Longitude", l.getInt("LngGcj02") / 1E6);
        }
        return o;
    }

    /** Account names match with or without the "+<country code>" the client may put first. */
    private JSONObject find(String name) {
        for (JSONObject u : users.values())
            if (same(u.optString("UserName"), name) || same(u.optString("Mobile"), name)
                    || same(u.optString("Email"), name))
                return u;
        return null;
    }

    private static boolean same(String a, String b) {
        if (a.isEmpty() || b.isEmpty())
            return false;
        if (a.length() < b.length()) {
            String t = a;
            a = b;
            b = t;
        }
        return a.equalsIgnoreCase(b) || a.startsWith("+") && a.length() - b.length() <= 4 && a.endsWith(b);
    }

    private JSONObject byKey(String key, String value) {
        return byKey(new ArrayList<JSONObject>(users.values()), key, value);
    }

    private static JSONObject byKey(List<JSONObject> list, String key, String value) {
        for (JSONObject o : list)
            if (value.equals(o.optString(key)))
                return o;
        return null;
    }

    private static String name(JSONObject u) {
        return u.optString("NickName").isEmpty() ? u.optString("UserName") : u.optString("NickName");
    }

    /** The row of a's friendship to b: b sits in a's SOS group, RightMask = what a grants (1 share, 3 master). */
    private JSONObject row(String a, String b) throws JSONException {
        for (JSONObject r : friends)
            if (r.getString("UserId").equals(a) && r.getString("FriendUserId").equals(b))
                return r;
        return null;
    }

    private void befriend(String a, String b, int right) throws JSONException {
        friends.add(new JSONObject().put("GroupFriendId", id()).put("UserId", a).put("GroupId", users.get(a).get("_sos"))
                .put("FriendUserId", b).put("RightMask", right).put("ModifiedTime", now()));
        friends.add(new JSONObject().put("GroupFriendId", id()).put("UserId", b).put("GroupId", users.get(b).get("_sos"))
                .put("FriendUserId", a).put("RightMask", 1).put("ModifiedTime", now()));
    }

    private String master(String device) throws JSONException {
        for (JSONObject r : friends)
            if (r.getString("FriendUserId").equals(device) && r.getInt("RightMask") == 3)
                return r.getString("UserId");
        return null;
    }

    private List<String> friendsOf(String uid) throws JSONException {
        List<String> ids = new ArrayList<String>();
        for (JSONObject r : friends)
            if (r.getString("UserId").equals(uid))
                ids.add(r.getString("FriendUserId"));
        return ids;
    }

    /**
     * FSGroupFriend for uid. byFriend lists who has fid as a friend (a device's friends): row is then
     * (friend -> fid). Shared = the other direction grants a share.
     */
    private JSONObject friendItem(String uid, JSONObject r, boolean byFriend) throws JSONException {
        String friend = r.getString(byFriend ? "UserId" : "FriendUserId");
        JSONObject f = users.get(friend), back = row(r.getString("FriendUserId"), r.getString("UserId"));
        JSONObject o = new JSONObject().put("GroupFriendId", r.get("GroupFriendId")).put("UserId", uid)
                .put("GroupId", r.get("GroupId")).put("FriendUserId", friend)
                .put("FriendlyName", byFriend ? name(f) : r.optString("FriendlyName", name(f)))
                .put("RightMask", r.get("RightMask")).put("Shared", back != null && back.getInt("RightMask") != 0)
                .put("ModifiedTime", r.get("ModifiedTime"));
        for (String k : new String[] {"NickName", "Mobile", "PortraitId", "PlatformTypeId", "DeviceTypeId"})
            o.put(k, f.opt(k));
        return o;
    }

    /** A new FSMessage; FromFriendlyName is the receiver's name for the sender. */
    private JSONObject msg(String to, String from, int type, String content) throws JSONException {
        JSONObject f = users.get(from), r = row(to, from);
        JSONObject m = new JSONObject().put("MessageId", id()).put("MessageType", type).put("MessageContent", content)
                .put("FromUserId", from).put("FromFriendlyName", r == null ? name(f) : r.optString("FriendlyName", name(f)))
                .put("FromPortraitId", f.optString("PortraitId")).put("ToUserOrGroupId", to).put("SendTime", now())
                .put("AudioId", NO_AUDIO);
        messages.add(m);
        return m;
    }

    /**
     * Puts the request's lat/lng (degrees in datum mid: 0 WGS84, 1 GCJ02, 2 BD09) as E6 in all three
     * datums, with the address. WGS84 is taken as GCJ02 (their few hundred metres apart are ignored);
     * BD09 uses the client's own fixed offset.
     */
    private static JSONObject place(JSONObject o, JSONObject p) throws JSONException {
        double lat = p.optDouble("lat", 0), lng = p.optDouble("lng", 0);
        int mid = p.optInt("mid");
        if (mid == 2) {
            lat -= 0.006;
            lng -= 0.0065;
        }
        return o.put("LatWgs84", e6(lat)).put("LngWgs84", e6(lng)).put("LatGcj02", e6(lat)).put("LngGcj02", e6(lng))
                .put("LatBd09", e6(lat + 0.006)).put("LngBd09", e6(lng + 0.0065)).put("MapTypeId", mid)
                .put("Address", p.optString("add"));
    }

    private static int e6(double degrees) {
        return (int) Math.round(degrees * 1E6);
    }

    private static JSONObject fence(JSONObject o, JSONObject p) throws JSONException {
        return o.put("Name", p.optString("name")).put("MapTypeId", p.optInt("mid")).put("Lat", p.optInt("lat"))
                .put("Lng", p.optInt("lng")).put("Radius", p.optInt("rad")).put("Address", p.optString("add"))
                .put("FenceNo", p.optInt("fno")).put("Status", "1".equals(p.optString("sts")))
                .put("Direction", p.optInt("d"));
    }

    /** Whether the location's GCJ02 point lies within the fence radius (equirectangular metres). */
    private static boolean inside(JSONObject fe, JSONObject l) throws JSONException {
        double lat = fe.getInt("Lat") / 1E6, dy = l.getInt("LatGcj02") / 1E6 - lat;
        double dx = (l.getInt("LngGcj02") - fe.getInt("Lng")) / 1E6 * Math.cos(Math.toRadians(lat));
        return Math.hypot(dx, dy) * 111195 <= fe.getInt("Radius");
    }

    private JSONObject settings(String fid) {
        if (!settings.containsKey(fid))
            settings.put(fid, new JSONObject());
        return settings.get(fid);
    }

    private static List<JSONObject> list(Map<String, List<JSONObject>> map, String key) {
        if (!map.containsKey(key))
            map.put(key, new ArrayList<JSONObject>());
        return map.get(key);
    }

    private void sendCode(String account, String to) throws JSONException {
        String code = digits(5);
        codes.put(account, code);
        send(to, "code", code);
    }

    /**
     * Nothing is mailed or texted: the message is only added to sent for sentEmails() to return,
     * whereas the app's server delivers codes and passwords to the address or phone.
     */
    private void send(String to, String title, String content) throws JSONException {
        sent.add(new JSONObject().put("to", to).put("t", title).put("c", content));
    }

    private static JSONObject pub(JSONObject o) throws JSONException {
        JSONObject c = new JSONObject();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!k.startsWith("_"))
                c.put(k, o.get(k));
        }
        return c;
    }

    // ---- small utilities ----

    private String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++)
            sb.append(random.nextInt(10));
        return sb.toString();
    }

    private static String id() {
        return UUID.randomUUID().toString();
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
        return String.format("%032x", new BigInteger(1, d));
    }

    private static long time(String format, String s, long fallback, boolean utc) {
        SimpleDateFormat f = new SimpleDateFormat(format, Locale.US);
        if (utc)
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return f.parse(s).getTime();
        } catch (ParseException e) {
            return fallback;
        }
    }

    private static Map<String, String> query(String q) throws IOException {
        Map<String, String> m = new HashMap<String, String>();
        if (q != null)
            for (String kv : q.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0)
                    m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        return m;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toByteArray();
    }
}
