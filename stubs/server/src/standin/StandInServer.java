/*
 * Stand-in for the app's servers (app server, coin node core + api ports, exchange-rate feed),
 * written from the app's Java callers alone. State is
 * kept in memory and seeded from stubs/server/seed.json. Listens on 127.0.0.1 only.
 * System properties: standin.appPort (80), standin.corePort (7000), standin.apiPort (7001),
 * standin.key (the app's native key), standin.seed (stubs/server/seed.json).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StandInServer {

    private static StandInServer instance;
    private static final Map<String, String[]> SMS = new ConcurrentHashMap<>();   // phone -> {code, expiry}
    private static final Map<String, String> MAIL = new ConcurrentHashMap<>();    // email -> last mail text
    private static final long SMS_TTL = 3 * 60 * 1000L;
    private static final SecureRandom RND = new SecureRandom();
    private static final Pattern LANG = Pattern.compile("^/(kr|cn|en|jp|es)(/.*)$");

    private final String key = System.getProperty("standin.key", "Br1l3r0AppK3y16b");
    private final int appPort = Integer.getInteger("standin.appPort", 80);
    private final String base = "http://127.0.0.1" + (appPort == 80 ? "" : ":" + appPort);
    private final List<HttpServer> servers = new ArrayList<>();
    private final Ledger ledger = new Ledger();
    private final Map<String, Member> members = new LinkedHashMap<>();
    private final JSONArray nations;
    private final JSONArray board, delegates;
    private final JSONObject seed;
    private final List<JSONObject> donations = new ArrayList<>();
    private final Set<String> captchas = new HashSet<>();
    private final Map<String, Long> runtime = new HashMap<>();               // "id|device" -> seconds
    private final Map<String, byte[]> uploads = new HashMap<>();

    static final class Member {
        String id, pw, email, nation, phone, parent, encid, poi, device = "", img = "", rgst;
        int openInfo;
        boolean donated;
        final List<String> addresses = new ArrayList<>();
        String defaultAddress = "";
    }

    private StandInServer() throws Exception {
        seed = new JSONObject(new String(Files.readAllBytes(Paths.get(
                System.getProperty("standin.seed", "stubs/server/seed.json"))), StandardCharsets.UTF_8));
        nations = seed.getJSONArray("nations");
        board = seed.getJSONArray("board");
        delegates = seed.getJSONArray("delegates");
        JSONArray ms = seed.getJSONArray("members");
        for (int i = 0; i < ms.length(); i++) {
            JSONObject o = ms.getJSONObject(i);
            Member m = newMember(o.getString("mem_id"), o.getString("mem_password"), o.getString("mem_email"),
                    o.getString("mem_nation"), o.getString("mem_phone"), o.optString("mem_parentID", ""));
            m.openInfo = o.optInt("mem_openInfo", 0);
        }
        JSONArray as = seed.getJSONArray("accounts");
        for (int i = 0; i < as.length(); i++) {
            JSONObject o = as.getJSONObject(i);
            String owner = o.optString("owner", "");
            Ledger.Account a = ledger.add(o.getString("address"), o.getString("firstPassphrase"),
                    o.getString("secondPassphrase"), o.getLong("balance"));
            if (o.optBoolean("reserve")) ledger.reserve = a.address;
            if (members.containsKey(owner)) addAddress(members.get(owner), a.address);
        }
    }

    /** Starts the servers once; later calls return the running instance. */
    public static synchronized StandInServer start() {
        if (instance != null) return instance;
        try {
            StandInServer s = new StandInServer();
            s.listen(s.appPort, true);
            s.listen(Integer.getInteger("standin.corePort", 7000), false);
            s.listen(Integer.getInteger("standin.apiPort", 7001), false);
            instance = s;
            return s;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server failed to start", e);
        }
    }

    public static synchronized void stop() {
        if (instance == null) return;
        for (HttpServer h : instance.servers) h.stop(0);
        instance = null;
    }

    /** The last SMS code sent to this phone number, or null (what the user would read on the phone). */
    public static String lastSmsCode(String phone) {
        String[] c = SMS.get(phone);
        return c == null ? null : c[0];
    }

    /** The last mail text sent to this address (temporary password, mail code), or null. */
    public static String lastMail(String email) {
        return MAIL.get(email);
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in servers running on 127.0.0.1");
        Thread.currentThread().join();
    }

    private void listen(int port, boolean app) throws Exception {
        HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        h.createContext("/", ex -> serve(ex, app));
        h.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-" + port);
            t.setDaemon(true);
            return t;
        }));
        h.start();
        servers.add(h);
    }

    // ---- HTTP plumbing ----

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static Reply json(Object o) {
        return new Reply(200, "application/json; charset=UTF-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Reply encJson(JSONObject o) {
        return new Reply(200, "text/plain; charset=UTF-8", enc(o.toString()).getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject res(int result, String message) throws Exception {
        return new JSONObject().put("result", result).put("message", message);
    }

    private void serve(HttpExchange ex, boolean app) {
        Reply r;
        try (InputStream in = ex.getRequestBody()) {
            byte[] body = in.readAllBytes();
            Map<String, String> f = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), f);
            String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (ct.startsWith("multipart/form-data")) parseMultipart(body, ct, f, files);
            else parseForm(new String(body, StandardCharsets.UTF_8), f);
            String path = ex.getRequestURI().getRawPath();
            synchronized (this) {
                r = app ? appRoute(path, f, files) : nodeRoute(path, f);
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        if (r == null) r = new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        try (OutputStream out = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", r.type);
            ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
            out.write(r.body);
        } catch (Exception ignored) {
            // the client went away
        }
    }

    private static void parseForm(String s, Map<String, String> f) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (kv.isEmpty()) continue;
            f.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    /** Text parts go to f; file parts go to files under their part name, with "{name}.filename" in f. */
    private static void parseMultipart(byte[] body, String ct, Map<String, String> f, Map<String, byte[]> files) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
        if (!bm.find()) return;
        String all = new String(body, StandardCharsets.ISO_8859_1), delim = "--" + bm.group(1);
        int pos = all.indexOf(delim);
        while (pos >= 0) {
            int start = pos + delim.length();
            if (all.startsWith("--", start)) break;
            int next = all.indexOf(delim, start);
            if (next < 0) break;
            int hEnd = all.indexOf("\r\n\r\n", start);
            if (hEnd > 0 && hEnd < next) {
                String headers = all.substring(start, hEnd);
                int cEnd = all.lastIndexOf("\r\n", next) >= hEnd + 4 ? all.lastIndexOf("\r\n", next) : next;
                byte[] content = java.util.Arrays.copyOfRange(body, hEnd + 4, cEnd);
                Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                if (n.find()) {
                    if (fn.find()) {
                        files.put(n.group(1), content);
                        f.put(n.group(1) + ".filename", fn.group(1));
                    } else {
                        f.put(n.group(1), new String(content, StandardCharsets.UTF_8));
                    }
                }
            }
            pos = next;
        }
    }

    // ---- the app's field cipher: AES/CBC/PKCS5Padding, key = IV = key bytes, URL-safe Base64 ----

    String enc(String v) {
        if (v == null || v.isEmpty()) return "";
        try {
            return Base64.getUrlEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(v.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return "";
        }
    }

    String dec(String v) {
        if (v == null || v.trim().isEmpty()) return "";
        try {
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getUrlDecoder().decode(v.trim())), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private Cipher cipher(int mode) throws Exception {
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(k));
        return c;
    }

    /** The device id behind an encrypted mem_uuid (a value that does not decrypt is taken as is). */
    private String device(String uuidEnc) {
        String d = dec(uuidEnc);
        return d.isEmpty() ? (uuidEnc == null ? "" : uuidEnc) : d;
    }

    // ---- members ----

    private Member newMember(String id, String pw, String email, String nation, String phone, String parent) {
        Member m = new Member();
        m.id = id;
        m.pw = pw;
        m.email = email;
        m.nation = nation;
        m.phone = phone;
        m.parent = parent;
        m.encid = Ledger.hex(Ledger.sha256(key + "/" + id + "/" + RND.nextLong())).substring(0, 32);
        m.poi = "P" + nation;
        m.rgst = now();
        members.put(id, m);
        return m;
    }

    private Member byEnc(Map<String, String> f) {
        return members.get(dec(f.get("mem_id")));
    }

    private void addAddress(Member m, String address) {
        m.addresses.add(address);
        if (m.defaultAddress.isEmpty()) m.defaultAddress = address;
    }

    /** Default first, then the others in creation order. */
    private JSONArray addressList(Member m) throws Exception {
        JSONArray a = new JSONArray();
        a.put(new JSONObject().put("xsc_address", m.defaultAddress).put("xsc_isDefault", 1));
        for (String s : m.addresses)
            if (!s.equals(m.defaultAddress)) a.put(new JSONObject().put("xsc_address", s).put("xsc_isDefault", 0));
        return m.addresses.isEmpty() ? new JSONArray() : a;
    }

    private List<Member> children(String id) {
        List<Member> l = new ArrayList<>();
        for (Member m : members.values()) if (m.parent.equals(id)) l.add(m);
        return l;
    }

    private int[] descendants(String id) {              // {all, with an address}
        int[] n = {0, 0};
        for (Member c : children(id)) {
            int[] d = descendants(c.id);
            n[0] += 1 + d[0];
            n[1] += (c.addresses.isEmpty() ? 0 : 1) + d[1];
        }
        return n;
    }

    private String tier(int total) {
        return total >= 1000 ? "Cronus" : total >= 300 ? "Universe" : total >= 100 ? "Glaxy" : total >= 10 ? "Planet" : "Star";
    }

    private boolean nationKnown(String cd) throws Exception {
        for (int i = 0; i < nations.length(); i++) if (nations.getJSONObject(i).getString("cd_number").equals(cd)) return true;
        return false;
    }

    private Member findBy(String email, String nation, String phone) {
        for (Member m : members.values())
            if (m.email.equalsIgnoreCase(email) && m.nation.equals(nation) && m.phone.equals(phone)) return m;
        return null;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String code(int len, String chars) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < len; i++) b.append(chars.charAt(RND.nextInt(chars.length())));
        return b.toString();
    }

    private static void mail(String to, String text) {
        MAIL.put(to, text);
        System.out.println("[stand-in mail] to " + to + ": " + text);
    }

    private long units(String key) throws Exception {
        return new BigDecimal(seed.getJSONObject("rewards").getString(key)).movePointRight(8).longValue();
    }

    private long rewarded(Member m, String kind, boolean thisMonth) throws Exception {
        String month = new SimpleDateFormat("yyyyMM").format(new Date());
        long sum = 0;
        for (Ledger.Tx t : ledger.txs)
            if (t.type == Ledger.TYPE_REWARD && kind.equals(t.kind) && m.addresses.contains(t.recipientId)
                    && (!thisMonth || new SimpleDateFormat("yyyyMM").format(new Date(t.timestamp * 1000L)).equals(month)))
                sum += t.amount;
        return sum;
    }

    // ---- app server routes ----

    private Reply appRoute(String raw, Map<String, String> f, Map<String, byte[]> files) throws Exception {
        Matcher lm = LANG.matcher(raw);
        String p = lm.matches() ? lm.group(2) : raw;
        if (raw.startsWith("/statcro/runtime/") && raw.endsWith("/saveRuntime.do")) return saveRuntime(raw);
        if (uploads.containsKey(raw)) return new Reply(200, raw.endsWith(".png") ? "image/png" : "image/jpeg", uploads.get(raw));
        Member m = byEnc(f);
        JSONObject o;
        switch (p) {
            case "/app/init/getInitNation.do":
                return json(res(1, "").put("Country", nations));
            case "/brilero/prover_checkID.do": {
                String id = f.getOrDefault("mem_id", "");
                return json(res(members.containsKey(id) ? -1 : id.matches("[A-Za-z0-9]{4,20}") ? 0 : -2, ""));
            }
            case "/app/prover/referralInfo.do": {
                Member r = members.get(dec(f.get("refcode")));
                if (r == null) return encJson(res(0, "No member has this referral code."));
                Member top = r;
                while (members.containsKey(top.parent)) top = members.get(top.parent);
                return encJson(res(1, "").put("root_code", top.id).put("poi_cd", r.poi));
            }
            case "/app/prover/joinCaptcha.do": {
                String c = code(6, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789");
                captchas.add(c);
                return encJson(res(1, "").put("captcha", c));
            }
            case "/app/prover/proverJoinProcess.do":
                return encJson(join(f));
            case "/app/brilero/prover_LoginProcess.do": {
                Member l = members.get(dec(f.get("mem_id")));
                if (l == null || !l.pw.equals(dec(f.get("mem_password")))) return json(res(0, "ID or password is incorrect."));
                l.device = device(f.get("mem_uuid"));
                return json(res(1, "").put("mem_id", l.id).put("mem_encid", l.encid).put("poi_cd", l.poi).put("runTimeFlag", false));
            }
            case "/app/prover/proverFindID.do": {
                Member l = findBy(dec(f.get("mem_email")), dec(f.get("mem_nation")), dec(f.get("mem_phone")));
                return json(l == null ? res(0, "No member matches these details.") : res(1, "Your ID is " + l.id));
            }
            case "/app/prover/proverFindPass.do": {
                Member l = findBy(dec(f.get("mem_email")), dec(f.get("mem_nation")), dec(f.get("mem_phone")));
                if (l == null || !l.id.equals(dec(f.get("mem_id")))) return encJson(res(0, "No member matches these details."));
                l.pw = code(10, "abcdefghijkmnpqrstuvwxyz23456789");
                mail(l.email, "Your temporary password is " + l.pw);
                return encJson(res(1, "A temporary password was sent to " + l.email));
            }
            case "/app/brilero/proverReLoginProcess.do":
                if (m == null) return json(res(0, "Please log in again."));
                m.device = device(f.get("mem_uuid"));
                return json(res(1, ""));
            case "/app/prover/proverInfo.do":
            case "/app/prover/proverAddress2.do":
                if (m == null) return json(res(0, "No such member."));
                if (!m.device.equals(device(f.get("mem_uuid")))) return json(res(0, "Logged in on another device."));
                o = res(1, "").put("mem_address", addressList(m));
                if (p.endsWith("proverInfo.do")) {
                    int[] d = descendants(m.id);
                    o.put("mem_id", m.id).put("mem_tier", tier(d[0])).put("mem_totalCnt", d[0])
                            .put("mem_totalCnt2", children(m.id).size()).put("mem_profileImg", m.img)
                            .put("mem_email", m.email).put("mem_nation", m.nation).put("mem_phone", m.phone)
                            .put("refer_link", base + "/?refcode=" + m.id).put("mem_openInfo", m.openInfo);
                }
                return json(o);
            case "/app/prover/getMyRewardNew.do":
                return m == null ? json(res(0, "No such member.")) : json(myReward(m, device(f.get("mem_uuid"))));
            case "/app/prover/proverProfileUpload.do": {
                byte[] img = files.get("uploadFile");
                if (m == null) return json(res(0, "No such member."));
                if (img == null || img.length == 0) return json(res(0, "No image was sent."));
                String name = f.getOrDefault("uploadFile.filename", "").toLowerCase();
                String path = "/upload/profile/" + m.encid + "_" + (uploads.size() + 1) + (name.endsWith(".png") ? ".png" : ".jpg");
                uploads.put(path, img);
                m.img = base + path;
                return json(res(1, "").put("mem_profileImg", m.img));
            }
            case "/app/prover/defaultAddress.do":
                if (m == null || !m.addresses.contains(f.get("mem_address"))) return json(res(0, "Not one of your addresses."));
                m.defaultAddress = f.get("mem_address");
                return json(res(1, "The default address was changed."));
            case "/app/prover/proverConfigProfile.do":
                if (m == null) return encJson(res(0, "No such member."));
                m.openInfo = Ledger.num(f.get("mem_openInfo"), 0) == 1 ? 1 : 0;
                return encJson(res(1, m.openInfo == 1 ? "Your profile is open." : "Your profile is closed."));
            case "/app/prover/proverPhoneUpdate.do": {
                String n = dec(f.get("mem_nation")), ph = dec(f.get("mem_phone"));
                if (m == null) return json(res(0, "No such member."));
                if (!nationKnown(n) || !ph.matches("[0-9]{6,15}")) return json(res(0, "Check the nation and phone number."));
                m.nation = n;
                m.phone = ph;
                return json(res(1, "The phone number was changed."));
            }
            case "/app/prover/proverChangeMailAuth.do":
            case "/app/prover/proverEmailUpdate.do": {
                String e = dec(f.get("new_email"));
                boolean auth = p.endsWith("MailAuth.do");
                if (m == null) o = res(0, "No such member.");
                else if (!e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) o = res(0, "Check the email address.");
                else if (findEmail(e, m) != null) o = res(0, "This email address is already in use.");
                else if (auth) {
                    mail(e, "Your mail code is " + code(6, "0123456789"));
                    o = res(1, "A code was sent to " + e);
                } else {
                    m.email = e;
                    o = res(1, "The email address was changed.");
                }
                return auth ? encJson(o) : json(o);
            }
            case "/app/prover/proverUpdate.do": {
                String np = dec(f.get("new_password"));
                if (m == null || !m.pw.equals(dec(f.get("mem_password")))) return encJson(res(0, "The current password is incorrect."));
                if (np.length() < 4) return encJson(res(0, "The new password is too short."));
                m.pw = np;
                return encJson(res(1, "The password was changed."));
            }
            case "/app/auth/authPhoneSmsSend.do": {
                if (m == null) return encJson(res(0, "No such member."));
                String c = code(6, "0123456789");
                SMS.put(m.phone, new String[]{c, Long.toString(System.currentTimeMillis() + SMS_TTL)});
                System.out.println("[stand-in SMS] to +" + m.nation + " " + m.phone + ": code " + c);
                return encJson(res(1, "A code was sent to your phone."));
            }
            case "/app/auth/authPhoneSmsProcess.do":
            case "/app/prover/proverChangePasswordAuth.do": {
                boolean full = p.endsWith("SmsProcess.do");
                if (m == null) return encJson(res(0, "No such member."));
                if (full && (!m.nation.equals(dec(f.get("mem_nation"))) || !m.phone.equals(dec(f.get("mem_phone")))))
                    return encJson(res(0, "This is not the phone number on file."));
                String[] c = SMS.get(m.phone);
                if (c == null || Long.parseLong(c[1]) < System.currentTimeMillis()) return encJson(res(0, "The code has expired."));
                if (!c[0].equals(dec(f.get("authPhoneSmsCode")))) return encJson(res(0, "The code is incorrect."));
                SMS.remove(m.phone);
                return encJson(res(1, "Your phone was verified."));
            }
            case "/app/prover/proverLeave.do":
                if (m == null || !m.pw.equals(dec(f.get("mem_password")))) return encJson(res(0, "The password is incorrect."));
                if (!captchas.remove(dec(f.get("captcha")))) return encJson(res(0, "The captcha is invalid."));
                members.remove(m.id);
                return encJson(res(1, "Your membership has ended."));
            case "/app/prover/proverPoxListNew.do":
                return json(pox(f));
            case "/app/init/proverCount.do": {
                Set<String> c = new HashSet<>();
                for (Member x : members.values()) c.add(x.nation);
                return json(new JSONObject().put("result", members.size()).put("countrys", c.size()).put("message", ""));
            }
            case "/app/prover/donation_process.do":
                if (m == null) return json(res(0, "No such member."));
                if (m.donated) return json(res(-2, "You have already donated."));
                m.donated = true;       // an empty name donates under the member's ID, as the app's confirm dialog names it
                donations.add(0, new JSONObject().put("d_org", f.getOrDefault("d_org", "")).put("d_position", f.getOrDefault("d_position", ""))
                        .put("d_name", f.getOrDefault("d_name", "").trim().isEmpty() ? m.id : f.get("d_name")).put("d_msg", f.getOrDefault("d_msg", ""))
                        .put("d_isAgree", Ledger.num(f.get("d_isAgree"), 0)));
                return json(res(1, "Thank you."));
            case "/app/prover/donationList.do":
                return json(pageOf(donations, f, 20));
            case "/brilero/boardList.do": {
                List<JSONObject> l = new ArrayList<>();
                for (int i = board.length() - 1; i >= 0; i--) {
                    JSONObject b = board.getJSONObject(i);
                    if (b.getInt("mnu_uid") == Ledger.num(f.get("mnu_uid"), -1))
                        l.add(new JSONObject().put("bod_uid", b.getInt("bod_uid")).put("bod_title", b.getString("bod_title"))
                                .put("con_rgstDateTime", b.getString("con_rgstDateTime")));
                }
                return json(pageOf(l, f, 10));
            }
            case "/brilero/boardView.do":
                for (int i = 0; i < board.length(); i++) {
                    JSONObject b = board.getJSONObject(i);
                    if (b.getInt("bod_uid") != Ledger.num(f.get("bod_uid"), -1)) continue;
                    JSONArray fl = new JSONArray();
                    JSONArray bf = b.getJSONArray("files");
                    for (int j = 0; j < bf.length(); j++)
                        fl.put(new JSONObject().put("file_uid", bf.getJSONObject(j).getInt("file_uid"))
                                .put("file_srcFileName", bf.getJSONObject(j).getString("file_srcFileName")));
                    return json(res(1, "").put("bod_uid", b.getInt("bod_uid")).put("bod_title", b.getString("bod_title"))
                            .put("con_content", b.getString("con_content")).put("con_rgstDateTime", b.getString("con_rgstDateTime"))
                            .put("boardFile", fl));
                }
                return json(res(0, "No such post."));
            case "/board_fileView.do":
                for (int i = 0; i < board.length(); i++) {
                    JSONArray bf = board.getJSONObject(i).getJSONArray("files");
                    for (int j = 0; j < bf.length(); j++)
                        if (bf.getJSONObject(j).getInt("file_uid") == Ledger.num(f.get("file_uid"), -1))
                            return new Reply(200, "text/plain; charset=UTF-8", bf.getJSONObject(j).getString("content").getBytes(StandardCharsets.UTF_8));
                }
                return null;
            case "/rates/xscExchange":
                return json(rates());
            default:
                return null;
        }
    }

    private Member findEmail(String email, Member except) {
        for (Member x : members.values()) if (x != except && x.email.equalsIgnoreCase(email)) return x;
        return null;
    }

    private JSONObject join(Map<String, String> f) throws Exception {
        String id = dec(f.get("mem_id")), pw = dec(f.get("mem_password")), email = dec(f.get("mem_email"));
        String nation = dec(f.get("mem_nation")), phone = dec(f.get("mem_phone")), parent = dec(f.get("mem_parentID"));
        if (!captchas.remove(dec(f.get("captcha")))) return res(0, "The captcha is invalid.");
        if (!id.matches("[A-Za-z0-9]{4,20}")) return res(0, "The ID must be 4-20 letters or digits.");
        if (members.containsKey(id)) return res(0, "This ID is already in use.");
        if (pw.length() < 4) return res(0, "The password is too short.");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return res(0, "Check the email address.");
        if (findEmail(email, null) != null) return res(0, "This email address is already in use.");
        if (!nationKnown(nation) || !phone.matches("[0-9]{6,15}")) return res(0, "Check the nation and phone number.");
        if (!members.containsKey(parent)) return res(0, "The referral code is unknown.");
        newMember(id, pw, email, nation, phone, parent).device = device(f.get("mem_uuid"));
        return res(1, "Welcome, " + id + ".");
    }

    private JSONObject myReward(Member m, String dev) throws Exception {
        long login = runtime.getOrDefault(m.id + "|" + dev, 0L), all = 0;
        for (Map.Entry<String, Long> e : runtime.entrySet()) if (e.getKey().startsWith(m.id + "|")) all += e.getValue();
        int withAddress = 0;
        for (Member x : members.values()) if (!x.addresses.isEmpty()) withAddress++;
        return res(1, "").put("joinReward", rewarded(m, "join", false) / 1e8)
                .put("eventReward", rewarded(m, "referral", false) / 1e8)
                .put("monthReward", rewarded(m, "runtime", true) / 1e8)
                .put("loginTime", login).put("proverTime", all)
                .put("myRate", Math.min(100.0, login * 100.0 / 1080000))
                .put("proverRate", members.isEmpty() ? 0.0 : withAddress * 100.0 / members.size());
    }

    /** The run-time report: the path is /statcro/runtime/{mem_id_enc}/{uuid}/{seconds}/saveRuntime.do. */
    private Reply saveRuntime(String path) throws Exception {
        String[] s = path.substring("/statcro/runtime/".length()).split("/");
        if (s.length < 4) return json(res(0, "Bad path."));
        String enc = String.join("/", java.util.Arrays.copyOfRange(s, 0, s.length - 3));
        Member m = members.get(dec(URLDecoder.decode(enc, StandardCharsets.UTF_8)));
        long secs = Ledger.num(s[s.length - 2], -1);
        if (m == null || secs < 0) return json(res(0, "Unknown member or time."));
        runtime.merge(m.id + "|" + URLDecoder.decode(s[s.length - 3], StandardCharsets.UTF_8), secs, Long::sum);
        if (secs > 0 && !m.defaultAddress.isEmpty()) ledger.reward(m.defaultAddress, units("perHour") * secs / 3600, "runtime");
        return json(res(1, ""));
    }

    private JSONObject pox(Map<String, String> f) throws Exception {
        Member root = members.get(dec(f.get("root_id"))), node = members.get(dec(f.get("mem_id")));
        int level = Ledger.num(f.get("level"), 1);
        JSONObject o = new JSONObject().put("listCnt", 0).put("totalCnt", "0").put("validCnt", "0").put("childAddrCnt", "0");
        if (root == null || node == null) return o.put("result", 0).put("message", "No such member.").put("parentID", root == null ? "" : root.id);
        Member up = node;
        while (up != root && members.containsKey(up.parent)) up = members.get(up.parent);
        if (up != root) return o.put("result", 0).put("message", "This member is not in your tree.").put("parentID", root.id);
        JSONArray list = new JSONArray();
        int addrCnt = 0;
        for (Member c : children(node.id)) {
            addrCnt += c.addresses.size();
            JSONObject e = new JSONObject().put("mem_openInfo", c.openInfo).put("memid", c.id).put("mem_id", c.id)
                    .put("mem_totalCnt", descendants(c.id)[0]).put("mem_isAddress", c.addresses.size()).put("level", level + 1);
            if (c.openInfo == 1) e.put("mem_nation", c.nation).put("mem_phone", c.phone).put("mem_email", c.email)
                    .put("mem_rgstDateTime", c.rgst).put("xsc_addrCreateDate", c.addresses.isEmpty() ? ""
                            : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ledger.accounts.get(c.addresses.get(0)).created * 1000L)));
            list.put(e);
        }
        int[] d = descendants(node.id);
        return o.put("result", 1).put("message", "").put("listCnt", list.length()).put("proverList", list)
                .put("totalCnt", Integer.toString(d[0])).put("validCnt", Integer.toString(d[1]))
                .put("childAddrCnt", Integer.toString(addrCnt))
                .put("parentID", node == root ? root.id : node.parent).put("parentLevel", Math.max(1, level - 1));
    }

    private static JSONArray pageOf(List<JSONObject> all, Map<String, String> f, int defSize) throws Exception {
        int no = Math.max(1, Ledger.num(f.get("pageNo"), 1)), size = Math.max(1, Ledger.num(f.get("pageSize"), defSize));
        JSONArray a = new JSONArray();
        for (int i = (no - 1) * size; i < all.size() && i < no * size; i++) a.put(all.get(i));
        return a;
    }

    private JSONObject rates() throws Exception {
        JSONObject usd = seed.getJSONObject("pricesUsd");
        BigDecimal xsc = new BigDecimal(usd.getString("XSC")), krw = new BigDecimal(seed.getString("krwPerUsd"));
        JSONObject data = new JSONObject();
        for (String coin : new String[]{"BTC", "ETH", "USDT"})
            data.put("xsc" + coin.toLowerCase(), new JSONObject()
                    .put("price", xsc.divide(new BigDecimal(usd.getString(coin)), 8, RoundingMode.HALF_UP).toPlainString())
                    .put("us", xsc.setScale(4, RoundingMode.HALF_UP).toPlainString())
                    .put("krw", xsc.multiply(krw).setScale(2, RoundingMode.HALF_UP).toPlainString()));
        return new JSONObject().put("result", 1).put("resultData", data);
    }

    // ---- node routes (core and api ports share one ledger) ----

    private Reply nodeRoute(String path, Map<String, String> q) throws Exception {
        if (path.equals("/api/accounts")) return json(ledger.account(q.getOrDefault("address", "")));
        if (path.equals("/api/transactions")) return json(ledger.transactions(q));
        if (path.equals("/api/transfer")) return json(ledger.transfer(q));
        if (path.equals("/api/delegates")) return json(delegates(q));
        if (path.startsWith("/api/validAddress/")) {
            String a = URLDecoder.decode(path.substring(18), StandardCharsets.UTF_8);
            int code = !Ledger.wellFormed(a) ? 400 : ledger.accounts.containsKey(a) ? 200 : 404;
            return json(new JSONObject().put("code", code).put("context",
                    code == 200 ? "Valid address." : code == 400 ? "Not an address: " + a : "No such address: " + a));
        }
        if (path.startsWith("/api/createAccount/")) {
            Member m = null;
            for (Member x : members.values()) if (x.encid.equals(path.substring(19))) m = x;
            if (m == null) return json(new JSONObject().put("result", false).put("code", 404).put("context", "No such member."));
            boolean first = m.addresses.isEmpty();
            Ledger.Account a = ledger.create();
            addAddress(m, a.address);
            if (first) {
                ledger.reward(a.address, units("join"), "join");
                Member parent = members.get(m.parent);
                if (parent != null && !parent.defaultAddress.isEmpty()) ledger.reward(parent.defaultAddress, units("referral"), "referral");
            }
            return json(new JSONObject().put("result", true).put("code", 200).put("context", "Address created.")
                    .put("address", a.address).put("privateKey", a.privateKey)
                    .put("firstPassphrase", a.first).put("secondPassphrase", a.second));
        }
        return null;
    }

    /** The super node list, in the username order that the app asks for, paged. */
    private JSONObject delegates(Map<String, String> q) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < delegates.length(); i++) l.add(delegates.getJSONObject(i));
        l.sort((a, b) -> a.optString("username").compareToIgnoreCase(b.optString("username")));
        int off = Math.max(0, Ledger.num(q.get("offset"), 0)), lim = Ledger.num(q.get("limit"), 10);
        JSONArray data = new JSONArray();
        for (int i = off; i < l.size() && data.length() < lim; i++) data.put(l.get(i));
        return Ledger.page(data, off, lim, l.size());
    }
}
