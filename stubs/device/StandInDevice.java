// Plain stand-in device for local runs and tests: NOT a real device and not firmware. One instance is one
// switch, access point or router on an address in 127.0.0.0/8 or on another interface of its network namespace
// (e.g. one end of a veth pair, so that the program finds its MAC in the ARP table). It serves the HTTPS device API on port 4443
// (logins, sessions, device info from its identity and the state seeded at its path, a generic per-path store for everything else whose
// "rows" tables answer ?portid=N with that port's rows and whose port counters port_stats_reset zeroes, firmware
// upload/update/reboot), /rootDesc.xml, SSDP answers (unless --ssdp off), mDNS answers on its address's interface
// (queries parsed with jmdns) and, for switches, a telnet CLI on port 23 whose "copy tftp://..." fetches the image
// from a TFTP server on loopback or its own subnet. Only its identity and the state it is given or sent are ever reported back.
// Run: java -cp "target/lib/*" stubs/device/StandInDevice.java --ip 127.0.0.2 --kind switch --model M
//        --serial S --mac AA:BB:CC:DD:EE:FF --fw 1.0.0.1 [--avui V] [--password P] [--ssdp off] [--seed /api/v1/x='{json}']
package stubs;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import javax.jmdns.impl.DNSIncoming;
import javax.net.ssl.*;

public class StandInDevice {
    public static final int HTTPS_PORT = 4443, TELNET_PORT = 23, SSDP_PORT = 1900;
    private static final String SSDP_GROUP = "239.255.255.250", MDNS_GROUP = "224.0.0.251", MDNS_TYPE = "_https._tcp.local.";
    private static final int MDNS_PORT = 5353;
    private static final Pattern VERSION = Pattern.compile("(\\d+\\.\\d+\\.\\d+(?:\\.\\d+)?)");

    public final String ip, kind, model, serial, mac;
    private final InetAddress addr;
    private volatile String avui, password;              // password null = factory state (no admin password set)
    private volatile boolean onboarded, verbose, ssdpOn = true;
    private final String[] images = new String[3];       // firmware version held by image1 / image2
    private volatile int active = 1, next = 1;
    private volatile String running;                     // version running now; changes only on restart
    private volatile String uploadedVersion, fwStatus = "";
    private volatile int restoreId, restoreCode;
    private volatile String pendingRestore;
    private final Map<String, Object> store = new ConcurrentHashMap<>();          // path -> stored JSON object
    private final Map<String, Map<String, Object>> users = new ConcurrentHashMap<>(); // accounts besides admin
    private final Map<String, String> sessions = new ConcurrentHashMap<>();       // token -> user name
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private final SecureRandom random = new SecureRandom();
    private Path dir;
    private HttpsServer https;
    private ExecutorService httpPool;
    private ServerSocket telnet;
    private MulticastSocket ssdp;
    private MulticastSocket mdnsIn, mdnsOut;

    public StandInDevice(String ip, String kind, String model, String serial, String mac, String fw) throws IOException {
        this.addr = InetAddress.getByName(ip);
        if (!addr.isLoopbackAddress() && NetworkInterface.getByInetAddress(addr) == null)
            throw new IllegalArgumentException("address must be in 127.0.0.0/8 or on an interface here: " + ip);
        if (!List.of("switch", "ap", "router").contains(kind)) throw new IllegalArgumentException("kind: switch|ap|router");
        this.ip = ip; this.kind = kind; this.model = model; this.serial = serial; this.mac = mac.toUpperCase();
        images[1] = images[2] = running = fw;
        this.avui = fw;
        if (kind.equals("switch")) {   // factory state, until a seed replaces it: VLAN 1 is the management VLAN, no profiles
            store.put("/api/v1/vlan_list", map("switchConfigVlan", new ArrayList<>(List.of(map("vlanId", 1, "name", "default", "management", true)))));
            store.put("/api/v1/profile/list", map("profileList", new ArrayList<>()));
        }
    }

    public static StandInDevice start(String ip, String kind, String model, String serial, String mac, String fw) throws IOException {
        return new StandInDevice(ip, kind, model, serial, mac, fw).start();
    }

    /** On-device UI/agent version (defaults to the firmware version); set before start(). */
    public StandInDevice avui(String v) { avui = v; return this; }
    /** Admin password already set on the device (default: none, i.e. factory state). */
    public StandInDevice password(String p) { password = p; return this; }
    /** Whether it answers SSDP searches (default yes); off, the program can find it by mDNS alone. Set before start(). */
    public StandInDevice ssdp(boolean on) { ssdpOn = on; return this; }
    /** Gives the device stored state for a path, e.g. seed("/api/v1/vlan_list", "{\"switchConfigVlan\":[]}"). */
    public StandInDevice seed(String path, String json) { merge(storeAt(path), asMap(Json.parse(json))); return this; }

    public String firmware() { return running; }
    public String adminPassword() { return password; }
    public boolean isOnboarded() { return onboarded; }
    public String stored(String path) { return Json.write(store.get(path)); }
    public List<String> events() { synchronized (events) { return new ArrayList<>(events); } }

    public synchronized StandInDevice start() throws IOException {
        dir = Files.createTempDirectory("standin-" + ip + "-");
        try {
            startHttps();
            if (kind.equals("switch")) startTelnet();
        } catch (IOException e) {
            stop();
            throw e;
        }
        if (ssdpOn) startSsdp();
        startMdns();
        event("cold start, firmware " + firmware());
        return this;
    }

    public synchronized void stop() {
        if (https != null) https.stop(0);
        if (httpPool != null) httpPool.shutdownNow();
        closeQuietly(telnet);
        closeQuietly(ssdp);
        if (mdnsOut != null) { try { mdnsSend(0); } catch (IOException ignored) { } }   // goodbye
        closeQuietly(mdnsIn);
        closeQuietly(mdnsOut);
        timer.shutdownNow();
        if (dir != null) {
            try (var s = Files.list(dir)) { s.forEach(p -> p.toFile().delete()); } catch (IOException ignored) { }
            dir.toFile().delete();
        }
    }

    // ---------------------------------------------------------------- HTTPS
    private void startHttps() throws IOException {
        Path ks = dir.resolve("device.p12");
        char[] pass = "standin".toCharArray();
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "device", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=" + ip, "-ext", "SAN=IP:" + ip, "-keystore", ks.toString(), "-storetype", "PKCS12",
                "-storepass", "standin", "-keypass", "standin").redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        try { if (p.waitFor() != 0) throw new IOException("keytool failed: " + out); }
        catch (InterruptedException e) { throw new IOException(e); }
        try (InputStream in = Files.newInputStream(ks)) {
            KeyStore k = KeyStore.getInstance("PKCS12");
            k.load(in, pass);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(k, pass);
            SSLContext ctx = SSLContext.getInstance("TLSv1.2");
            ctx.init(kmf.getKeyManagers(), null, null);
            https = HttpsServer.create(new InetSocketAddress(addr, HTTPS_PORT), 64);
            https.setHttpsConfigurator(new HttpsConfigurator(ctx) {
                @Override public void configure(HttpsParameters hp) {
                    SSLParameters sp = ctx.getDefaultSSLParameters();
                    sp.setProtocols(new String[]{"TLSv1.2"});
                    hp.setSSLParameters(sp);
                }
            });
        } catch (IOException e) { throw e; } catch (Exception e) { throw new IOException(e); }
        https.createContext("/", this::handle);
        https.setExecutor(httpPool = Executors.newCachedThreadPool());
        https.start();
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath().trim(), query = ex.getRequestURI().getRawQuery();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.equals("/rootDesc.xml")) { send(ex, 200, "text/xml", rootDesc()); return; }
            boolean v2 = path.startsWith("/api/v2/");
            if (!v2 && !path.startsWith("/api/v1/")) { send(ex, 404, "text/plain", "not found\n"); return; }
            String name = path.substring(8), env = v2 && !kind.equals("switch") ? "response" : "resp";
            Headers h = ex.getRequestHeaders();
            String token = h.getFirst("session") != null ? h.getFirst("session") : h.getFirst("Security");
            boolean open = List.of("login", "user_password", "getDeviceStatus", "changePassword").contains(name);
            if (!open && (token == null || !sessions.containsKey(token))) {
                if (kind.equals("switch")) send(ex, 403, "application/json", Json.write(reply(env, -1, "invalid session")));
                else send(ex, 200, "application/json", Json.write(reply(env, -9, "invalid session")));
                return;
            }
            Object r;
            try {
                r = api(v2, name, path, ex.getRequestMethod(), query, body, h.getFirst("Content-Type"), token, env);
            } catch (RuntimeException e) {
                r = reply(env, -1, "bad request: " + e.getMessage());
            }
            String file = r instanceof String && v2 && !kind.equals("switch") ? attachment(name) : null;
            if (file != null) ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file + "\"");
            if (r instanceof String) send(ex, 200, "text/plain", (String) r);
            else send(ex, 200, "application/json", Json.write(r));
        }
    }

    private Object api(boolean v2, String name, String path, String method, String query, byte[] body, String ctype,
                       String token, String env) {
        String text = new String(body, StandardCharsets.UTF_8);
        boolean multipart = ctype != null && ctype.startsWith("multipart/");
        Map<String, Object> in = multipart || text.isBlank() ? new LinkedHashMap<>() : asMap(Json.parse(text));
        Map<String, Object> r = reply(env, 0, "success");
        switch (name) {
            case "login": return login(v2, in, env);
            case "logout": sessions.remove(token); return r;
            case "session": case "checkSession": return r;
            case "user_password": case "changePassword": return changePassword(asMap(in.get("user")), token, env);
            case "device_info": r.put("deviceInfo", deviceInfoV1()); merge(r, asMap(store.get(path))); return r;
            case "deviceInfo": r.putAll(deviceInfoV2()); merge(r, asMap(store.get(path))); return r;
            case "getDeviceStatus":
                if (v2) r.put("getDeviceStatus", onboarded ? "1" : "0");
                else r.put("deviceStatus", map("mode", onboarded ? "day1" : "day0"));
                return r;
            case "engageOnboard":
                onboarded = !"no".equalsIgnoreCase(String.valueOf(in.get("engageOnboard")));
                break;
            case "factoryDefault":
                password = null; onboarded = false; store.clear(); users.clear(); sessions.clear();
                event("factory default"); reboot(1); return r;
            case "device_power": case "reboot": {
                Map<String, Object> pw = asMap(in.get("power"));
                if (!v2 && !"reboot".equals(pw.get("type"))) break;
                reboot(pw.get("delay") instanceof Number ? ((Number) pw.get("delay")).intValue() : 1);
                return r;
            }
            case "imageInfo":
                r.put("imageInfo", map("image1", images[1], "image2", images[2], "activeImage", "image" + active,
                        "nextActiveImage", "image" + next));
                return r;
            case "device_fw_upload": case "firmwareUpgrade": return upload(v2, name, body, ctype, r, env);
            case "device_fw_update": {
                Map<String, Object> u = asMap(in.get("deviceFirmwareUpdate"));
                int label = u.get("imageLabel") instanceof Number ? ((Number) u.get("imageLabel")).intValue() : 1;
                if (uploadedVersion == null || (label != 1 && label != 2)) { fwStatus = "fail"; return reply(env, -1, "no image uploaded"); }
                images[label] = uploadedVersion; next = label; uploadedVersion = null; fwStatus = "success";
                event("image" + label + " updated to " + images[label]);
                if (Boolean.TRUE.equals(u.get("rebootNow"))) reboot(1);
                return r;
            }
            case "device_fw_update_status": r.put("fwUpgradeStatus", map("status", fwStatus)); return r;
            case "device_fw_partion": r.put("current", map("active", map("partition", active - 1))); return r;
            case "device_fw_activate": {
                Object img = asMap(in.get("activate")).get("image");
                if (!(img instanceof Number) || ((Number) img).intValue() < 1 || ((Number) img).intValue() > 2) return reply(env, -1, "bad image");
                next = ((Number) img).intValue(); return r;
            }
            case "localUpgrade":
                next = 3 - active; event("switching to image" + next); reboot(3); return r;
            case "device_config": case "backupConfig":
                if (method.equals("GET") || v2) return Json.write(new TreeMap<>(store)) + "\n";
                break;
            case "restore_config_upload": case "restoreConfig": {
                String cfg = new String(part(body, ctype), StandardCharsets.UTF_8);
                if (name.equals("restoreConfig")) return applyConfig(cfg) ? r : reply(env, -1, "invalid configuration");
                pendingRestore = cfg; return r;
            }
            case "restore_config": {
                int id = ++restoreId, delay = asMap(in.get("restoreConfig")).get("delayTime") instanceof Number
                        ? ((Number) asMap(in.get("restoreConfig")).get("delayTime")).intValue() : 0;
                restoreCode = 1;
                String cfg = pendingRestore;
                timer.schedule(() -> { if (restoreId == id) restoreCode = cfg != null && applyConfig(cfg) ? 3 : 2; },
                        Math.max(delay, 0), TimeUnit.SECONDS);
                r.put("restoreConfig", map("restoreId", id));
                return r;
            }
            case "restore_config_status": r.put("restoreConfigStatus", map("restoreId", restoreId, "restoreCode", restoreCode)); return r;
            case "tech_support": case "techSupport":
                return "model " + model + "\nserial " + serial + "\nmac " + mac + "\nfirmware " + firmware()
                        + "\nimage1 " + images[1] + "\nimage2 " + images[2] + "\nconfig " + Json.write(new TreeMap<>(store))
                        + "\n" + String.join("", events());
            case "downloadLog": case "getDeviceLog": return String.join("", events());
            case "bufferedLog": {
                List<String> all = events();
                Collections.reverse(all);
                int n = query != null && query.matches(".*numOfEntries=\\d+.*")
                        ? Integer.parseInt(query.replaceAll(".*numOfEntries=(\\d+).*", "$1")) : all.size();
                return String.join("", all.subList(0, Math.min(n, all.size())));
            }
            case "clearBufferedLog": case "clearLog": events.clear(); event("log cleared"); return r;
            case "port_stats_reset": {   // counters of every port, or of {"resetPort":{"portid":N}}, back to 0
                Object only = asMap(in.get("resetPort")).get("portid");
                Object rows = asMap(storeAt("/api/v1/port_statistics").get("portStatistics")).get("rows");
                for (Object row : rows instanceof List ? (List<?>) rows : List.of())
                    if (only == null || String.valueOf(only).equals(String.valueOf(asMap(row).get("port"))))
                        asMap(row).replaceAll((k, v) -> v instanceof Number && !k.equals("port") && !k.equals("unit") ? 0 : v);
                break;
            }
            case "getUserAccount": return getUserAccount(query, r, env);
            case "addUserAccount": case "editUserAccount": {
                Map<String, Object> u = asMap(in.get(name));
                String n = String.valueOf(u.get("userName"));
                if (n.equals("admin") || (name.startsWith("add") && users.containsKey(n))) return reply(env, -300, "user exists");
                if (name.startsWith("edit") && !users.containsKey(n)) return reply(env, kind.equals("switch") ? -204 : -21, "no such user");
                users.put(n, map("userName", n, "userType", u.get("userType"), "password", u.get("password")));
                return r;
            }
            case "editUserPassword": {
                Map<String, Object> u = asMap(in.get(name));
                Map<String, Object> acc = users.get(String.valueOf(u.get("userName")));
                if (acc == null) return reply(env, kind.equals("switch") ? -204 : -21, "no such user");
                if (u.containsKey("originalPassword") && !Objects.equals(u.get("originalPassword"), acc.get("password")))
                    return reply(env, -26, "wrong password");
                acc.put("password", u.get("password"));
                return r;
            }
            case "deleteUserAccount": {
                String n = String.valueOf(asMap(in.get(name)).get("userName"));
                if (users.remove(n) == null) return reply(env, kind.equals("switch") ? -204 : -21, "no such user");
                sessions.values().removeIf(n::equals);
                return r;
            }
            default:
        }
        // generic store: POST/PUT merge into the path's object, GET returns it, DELETE drops it
        if (method.equals("DELETE")) { store.remove(path); return r; }
        Map<String, Object> st = storeAt(path);
        if (!method.equals("GET")) merge(st, in);
        r.putAll(st);
        String port = query == null ? "" : query.replaceAll("^(?:.*&)?portid=(\\d+)(?:&.*)?$|^.*$", "$1");
        if (!port.isEmpty()) r.replaceAll((k, v) -> onePort(v, port));
        return r;
    }

    /** File name an access point or router gives a download (a switch answers these as plain text). */
    private String attachment(String name) {
        String base = model + "-" + serial;
        switch (name) {
            case "backupConfig": return base + (kind.equals("ap") ? "-config.tar" : "-config.tar.gz");
            case "techSupport": return base + "-logs.tar.gz";
            case "downloadLog": return kind.equals("ap") ? base + "_Logs" : base + "-log.tar.gz";
            default: return null;
        }
    }

    /** A "rows" table narrowed to the rows of one port (a ?portid=N query); anything else as it is. */
    private static Object onePort(Object v, String port) {
        if (!(asMap(v).get("rows") instanceof List)) return v;
        Map<String, Object> m = new LinkedHashMap<>(asMap(v));
        m.put("rows", ((List<?>) m.get("rows")).stream().filter(x -> port.equals(String.valueOf(asMap(x).get("port")))).toList());
        return m;
    }

    private Map<String, Object> login(boolean v2, Map<String, Object> in, String env) {
        Map<String, Object> u = asMap(in.get("user"));
        String name = String.valueOf(u.get("name")), pw = String.valueOf(u.get("password"));
        boolean hashed = v2 && kind.equals("ap");   // access points get an encoded password: not checked here
        if (name.equals("admin")) {
            if (password == null && !v2) return reply(env, 12002, "password must be set");
            if (password != null && !hashed && !password.equals(pw)) return reply(env, -26, "wrong user name or password");
        } else {
            Map<String, Object> acc = users.get(name);
            if (acc == null || (!hashed && !pw.equals(acc.get("password")))) return reply(env, -26, "wrong user name or password");
        }
        String token = hex(16);
        sessions.put(token, name);
        event("user " + name + " logged in");
        Map<String, Object> r = reply(env, 0, "success");
        r.put("user", v2 && !kind.equals("switch") ? map("name", name, "security_token", token) : map("name", name, "session", token));
        return r;
    }

    private Map<String, Object> changePassword(Map<String, Object> u, String token, String env) {
        String name = String.valueOf(u.getOrDefault("name", "admin"));
        Object pw = u.get("password"), orig = u.get("originalPassword");
        boolean authed = token != null && "admin".equals(sessions.get(token));
        if (name.equals("admin")) {
            boolean ok = password == null || authed || kind.equals("ap") || kind.equals("router") || Objects.equals(orig, password);
            if (!ok || pw == null) return reply(env, -26, "wrong password");
            password = String.valueOf(pw);
        } else {
            Map<String, Object> acc = users.get(name);
            if (acc == null) return reply(env, kind.equals("switch") ? -204 : -21, "no such user");
            if (!authed && !Objects.equals(orig, acc.get("password"))) return reply(env, -26, "wrong password");
            acc.put("password", pw);
        }
        event("password of " + name + " changed");
        return reply(env, 0, "success");
    }

    private Map<String, Object> getUserAccount(String query, Map<String, Object> r, String env) {
        String who = query == null ? "all" : query.replaceAll(".*userName=([^&]*).*", "$1");
        List<Object> all = new ArrayList<>(List.of(map("userName", "admin", "userType", "admin")));
        users.values().forEach(a -> all.add(map("userName", a.get("userName"), "userType", a.get("userType"))));
        if (who.equals("all")) { r.put("userAccount", all); return r; }
        for (Object a : all) if (who.equals(asMap(a).get("userName"))) { r.put("userAccount", a); return r; }
        return reply(env, kind.equals("switch") ? -204 : -21, "no such user");
    }

    private Map<String, Object> upload(boolean v2, String name, byte[] body, String ctype, Map<String, Object> r, String env) {
        byte[] img = part(body, ctype);
        String v = versionOf(partFileName(body), img);
        if (v == null) { fwStatus = "fail"; return reply(env, -1, "invalid firmware image"); }
        try { Files.write(dir.resolve("upload-" + v + ".img"), img); } catch (IOException e) { return reply(env, -1, e.getMessage()); }
        event("firmware " + v + " uploaded (" + img.length + " bytes)");
        if (!v2) { uploadedVersion = v; fwStatus = "uploading"; return r; }
        int other = 3 - active;                     // v2 devices install into the other image and restart
        images[other] = v; next = other;
        reboot(5);
        return r;
    }

    private boolean applyConfig(String cfg) {
        try {
            Map<String, Object> m = asMap(Json.parse(cfg));
            store.clear();
            m.forEach((k, v) -> store.put(k, asMap(v)));
            event("configuration restored");
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private void reboot(int delaySeconds) {
        timer.schedule(() -> {
            active = next;
            running = images[active];
            sessions.clear();
            if (fwStatus.equals("success")) fwStatus = "";
            event("restart, running image" + active + " firmware " + firmware());
        }, Math.max(delaySeconds, 0), TimeUnit.SECONDS);
    }

    private Map<String, Object> deviceInfoV1() {
        Map<String, Object> d = map("unit", 1, "management", true, "active", true, "model", model, "fwVer", firmware(),
                "bootVer", firmware(), "sn", serial);
        return map("name", name(), "mac", mac, "avuiVer", avui, "packageVersion", avui, "units", 1, "details", List.of(d));
    }

    private Map<String, Object> deviceInfoV2() {
        return map("deviceInfo", map("sysName", name(), "productId", model, "sysSerialNum", serial, "sysFWVersion", firmware(),
                        "sysAltFWVersion", images[3 - active], "sysMacAddr", mac, "sysMgmtIPAddr", ip, "avuiVer", avui),
                "deviceSpecificInfo", map("system", map("monitor", map("productId", model))));
    }

    private String name() {
        Object v1 = asMap(asMap(store.get("/api/v1/device_name")).get("deviceName")).get("name");
        Object v2 = asMap(store.get("/api/v2/deviceName")).get("deviceName");
        Object n = kind.equals("switch") ? v1 : v2;
        return n instanceof String ? (String) n : model;
    }

    private String rootDesc() {
        String udn = "uuid:standin-" + serial + "-" + mac.replace(":", "").toLowerCase();
        return "<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
                + "<specVersion><major>1</major><minor>0</minor></specVersion>\n<device>\n"
                + "<friendlyName>" + xml(name()) + "</friendlyName>\n<modelNumber>" + xml(model) + "</modelNumber>\n"
                + "<serialNumber>" + xml(serial) + "</serialNumber>\n<firmwareVersion>" + firmware() + "</firmwareVersion>\n"
                + "<packageVersion>" + avui + "</packageVersion>\n<avuiVersion>" + avui + "</avuiVersion>\n"
                + "<mac>" + mac + "</mac>\n<stacking>1</stacking>\n<stackMemberNumber>1</stackMemberNumber>\n"
                + "<presentationURL>https://" + ip + ":" + HTTPS_PORT + "/</presentationURL>\n<UDN>" + udn + "</UDN>\n"
                + "</device>\n</root>\n";
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] b = (text.isEmpty() ? "\n" : text).getBytes(StandardCharsets.UTF_8);  // never 0: that would mean chunked
        ex.getResponseHeaders().set("Content-Type", type + ";charset=UTF-8");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
    }

    private static Map<String, Object> reply(String env, int code, String msg) {
        return map(env, map("status", code == 0 ? "success" : "fail", "respCode", code, "respMsg", msg));
    }

    // ---------------------------------------------------------------- telnet CLI (switches)
    private void startTelnet() throws IOException {
        telnet = new ServerSocket(TELNET_PORT, 16, addr);
        daemon("telnet-" + ip, () -> {
            while (!telnet.isClosed()) {
                try { Socket so = telnet.accept(); daemon("telnet-session", () -> cli(so)); } catch (IOException e) { return; }
            }
        });
    }

    private void cli(Socket so) {
        try (so; Tel t = new Tel(so)) {
            while (true) {
                t.out("\r\nUser:");
                String user = t.line(0, true);
                if (user == null) return;
                t.out("Password:");
                String pw = t.line(64, false);
                if (pw == null) return;
                t.out("\r\n");
                if (user.equals("admin") && password == null && pw.isEmpty()) {
                    t.out("New password:");
                    String p1 = t.line(64, false);
                    t.out("\r\nRe-enter new password:");
                    String p2 = t.line(64, false);
                    if (p1 == null || p2 == null) return;
                    if (!p1.isEmpty() && p1.equals(p2)) {
                        password = p1;
                        event("password of admin set on the console");
                        t.out("\r\nPassword Changed!\r\nLog in again using the new password.\r\n");
                    } else t.out("\r\nPasswords do not match.\r\n");
                    continue;
                }
                Map<String, Object> acc = users.get(user);
                boolean ok = user.equals("admin") ? password != null && password.equals(pw) : acc != null && pw.equals(acc.get("password"));
                if (!ok) { t.out("Login failed\r\n"); continue; }
                event("console login " + user);
                if (!shell(t)) return;
            }
        } catch (IOException ignored) {
        }
    }

    private boolean shell(Tel t) throws IOException {
        boolean priv = false;
        while (true) {
            t.out("\r\n(" + model + ")" + (priv ? "#" : ">"));
            String c = t.line(0, true);
            if (c == null) return false;
            c = c.trim().replaceAll("\\s+", " ");
            Matcher copy = Pattern.compile("copy tftp://([^/ ]+)/(\\S+) (image[12])").matcher(c);
            if (c.isEmpty()) continue;
            if (c.equals("en") || c.equals("enable")) priv = true;
            else if (c.equals("exit") || c.equals("quit") || c.equals("logout")) { if (!priv) return true; priv = false; }
            else if (c.equals("show version"))
                t.out("\r\nSwitch: 1\r\n\r\nMachine Model.................................. " + model
                        + "\r\nSerial Number.................................. " + serial
                        + "\r\nSoftware Version............................... " + firmware() + "\r\n");
            else if (c.equals("show bootvar"))
                t.out("\r\n Images currently available on Flash\r\n\r\n" + "-".repeat(68) + "\r\n unit      image1      image2"
                        + "     current-active        next-active\r\n" + "-".repeat(68) + "\r\n\r\n    1     " + images[1]
                        + "    " + images[2] + "        image" + active + "              image" + next + "\r\n");
            else if (priv && copy.matches()) tftpCopy(t, copy.group(1), copy.group(2), Integer.parseInt(copy.group(3).substring(5)));
            else if (priv && c.matches("boot system image[12]")) next = c.charAt(c.length() - 1) - '0';
            else if (priv && c.startsWith("write memory")) t.out("\r\nConfiguration Saved!\r\n");
            else if (priv && c.equals("debug console") || priv && c.startsWith("shexec ")) t.out("\r\n");
            else if (priv && c.equals("reload")) {
                t.out("\r\nAre you sure you would like to reset the system? (y/n) ");
                int a = t.ch();
                t.out((a < 0 ? "" : String.valueOf((char) a)) + "\r\n");
                if (a == 'y' || a == 'Y') {
                    t.out("\r\nSystem will now restart!\r\n");
                    sleep(1500);
                    reboot(0);
                    return false;
                }
            } else t.out("\r\n% Invalid input detected at '^' marker.\r\n");
        }
    }

    private void tftpCopy(Tel t, String host, String file, int image) throws IOException {
        t.out("\r\nMode........................................... TFTP\r\nSet Server IP.................................. "
                + host + "\r\nPath........................................... ./\r\nFilename....................................... "
                + file + "\r\nData Type...................................... Code\r\nDestination Filename........................... image"
                + image + "\r\n\r\nManagement access will be blocked for the duration of the transfer\r\n"
                + "Are you sure you want to start? (y/n) ");
        int a = t.ch();
        t.out((a < 0 ? "" : String.valueOf((char) a)) + "\r\n");
        if (a != 'y' && a != 'Y') return;
        t.out("\r\nTFTP Code transfer starting...\r\n");
        try {
            byte[] img = tftpGet(host, file);
            String v = versionOf(file, img);
            if (v == null) throw new IOException("no version in image");
            Files.write(dir.resolve("image" + image + ".img"), img);
            images[image] = v;
            event("image" + image + " written by TFTP: " + v + " (" + img.length + " bytes)");
            t.out("\r\nFile contents are valid. Copying file to flash...\r\n\r\nFile transfer operation completed successfully.\r\n");
        } catch (IOException e) {
            event("TFTP transfer failed: " + e.getMessage());
            t.out("\r\nFile transfer failed! " + e.getMessage() + "\r\n");
        }
    }

    /** Minimal TFTP read request (RFC 1350, octet mode; follows a blksize OACK if the server sends one). */
    private byte[] tftpGet(String host, String file) throws IOException {
        InetAddress server = InetAddress.getByName(host);
        if (!near(server)) throw new IOException("TFTP server outside loopback and this device's subnet refused");
        try (DatagramSocket s = new DatagramSocket(0, addr)) {
            s.setSoTimeout(3000);
            ByteArrayOutputStream rrq = new ByteArrayOutputStream(), data = new ByteArrayOutputStream();
            rrq.write(new byte[]{0, 1});
            rrq.write((file + "\0octet\0").getBytes(StandardCharsets.US_ASCII));
            DatagramPacket last = new DatagramPacket(rrq.toByteArray(), rrq.size(), server, 69);
            byte[] buf = new byte[65536 + 4];
            int expect = 1, tries = 0, blksize = 512;
            s.send(last);
            while (true) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try { s.receive(p); } catch (SocketTimeoutException e) { if (++tries > 5) throw e; s.send(last); continue; }
                if (!p.getAddress().equals(server)) continue;
                int op = ((buf[0] & 255) << 8) | (buf[1] & 255), blk = ((buf[2] & 255) << 8) | (buf[3] & 255);
                if (op == 5) throw new IOException("TFTP error " + blk + ": " + new String(buf, 4, Math.max(0, p.getLength() - 5)));
                if (op == 6) {
                    String[] o = new String(buf, 2, p.getLength() - 2, StandardCharsets.US_ASCII).split("\0");
                    for (int i = 0; i + 1 < o.length; i += 2) if (o[i].equalsIgnoreCase("blksize")) blksize = Integer.parseInt(o[i + 1].trim());
                    s.send(last = new DatagramPacket(new byte[]{0, 4, 0, 0}, 4, p.getAddress(), p.getPort()));
                    continue;
                }
                if (op != 3) continue;
                if (blk == (expect & 0xffff)) { data.write(buf, 4, p.getLength() - 4); expect++; tries = 0; }
                s.send(last = new DatagramPacket(new byte[]{0, 4, buf[2], buf[3]}, 4, p.getAddress(), p.getPort()));
                if (blk == ((expect - 1) & 0xffff) && p.getLength() - 4 < blksize) return data.toByteArray();
            }
        }
    }

    /** Telnet line reader/writer: drops IAC negotiation, ends lines on CR or LF, echoes what it reads. */
    private static final class Tel implements Closeable {
        private final InputStream in;
        private final OutputStream out;
        private boolean afterCr;

        Tel(Socket so) throws IOException { in = new BufferedInputStream(so.getInputStream()); out = so.getOutputStream(); }

        void out(String s) throws IOException { out.write(s.getBytes(StandardCharsets.ISO_8859_1)); out.flush(); }

        int raw() throws IOException {
            while (true) {
                int b = in.read();
                if (b == 255) {
                    int cmd = in.read();
                    if (cmd >= 251 && cmd <= 254) in.read();
                    else if (cmd == 250) { while (true) { int x = in.read(); if (x < 0) return -1; if (x == 255 && in.read() == 240) break; } }
                    else if (cmd == 255) return 255;
                    else if (cmd < 0) return -1;
                    continue;
                }
                if (afterCr && (b == '\n' || b == 0)) { afterCr = false; continue; }
                afterCr = b == '\r';
                return b;
            }
        }

        /** A line; a line of exactly max characters (max > 0) is complete without a line end. */
        String line(int max, boolean echo) throws IOException {
            StringBuilder sb = new StringBuilder();
            while (true) {
                int b = raw();
                if (b < 0) return null;
                if (b == '\r' || b == '\n') break;
                if (b == 8 || b == 127) { if (sb.length() > 0) sb.setLength(sb.length() - 1); continue; }
                sb.append((char) b);
                if (max > 0 && sb.length() == max) break;
            }
            if (echo) out(sb + "\r\n");
            return sb.toString();
        }

        int ch() throws IOException {
            while (true) { int b = raw(); if (b != '\r' && b != '\n' && b != 0) return b; }
        }

        @Override public void close() throws IOException { out.close(); }
    }

    // ---------------------------------------------------------------- discovery
    private void startSsdp() {
        try {
            ssdp = new MulticastSocket(SSDP_PORT);
            ssdp.joinGroup(new InetSocketAddress(SSDP_GROUP, SSDP_PORT), deviceInterface());
        } catch (IOException e) {
            System.err.println("[" + ip + "] SSDP responder not started: " + e);
            return;
        }
        daemon("ssdp-" + ip, () -> {
            byte[] buf = new byte[2048];
            try (DatagramSocket reply = new DatagramSocket(0, addr)) {
                while (!ssdp.isClosed()) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    ssdp.receive(p);
                    String req = new String(buf, 0, p.getLength(), StandardCharsets.US_ASCII);
                    Matcher st = Pattern.compile("(?im)^ST:\\s*(\\S+)\\s*$").matcher(req);
                    if (!req.startsWith("M-SEARCH") || !st.find() || !near(p.getAddress())) continue;
                    String t = st.group(1);
                    if (!t.equals("ssdp:all") && !t.equals("upnp:rootdevice") && !t.startsWith("urn:")) continue;
                    String udn = "uuid:standin-" + serial + "-" + mac.replace(":", "").toLowerCase();
                    byte[] r = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: https://" + ip + ":"
                            + HTTPS_PORT + "/rootDesc.xml\r\nSERVER: Linux/5 UPnP/1.0 stand-in/1.0\r\nST: " + t + "\r\nUSN: "
                            + udn + "::" + t + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                    reply.send(new DatagramPacket(r, r.length, p.getAddress(), p.getPort()));
                }
            } catch (IOException ignored) {
            }
        });
    }

    /** mDNS responder kept on the interface of the device's address (jmdns' own JmDNS would pick the default route for
     *  addresses other than 127.0.0.1): announces PTR/SRV/TXT/A for "MODEL.IP" and answers queries for them. */
    private void startMdns() {
        try {
            NetworkInterface lo = deviceInterface();
            InetSocketAddress group = new InetSocketAddress(MDNS_GROUP, MDNS_PORT);
            mdnsIn = new MulticastSocket(MDNS_PORT);
            mdnsIn.joinGroup(group, lo);
            mdnsOut = new MulticastSocket(new InetSocketAddress(addr, MDNS_PORT));
            mdnsOut.setNetworkInterface(lo);
            mdnsOut.setTimeToLive(255);
            daemon("mdns-" + ip, () -> {
                byte[] buf = new byte[9000];
                try {
                    for (int i = 0; i < 2; i++) { mdnsSend(4500); Thread.sleep(1000); }
                    while (!mdnsIn.isClosed()) {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        mdnsIn.receive(p);
                        try {
                            DNSIncoming q = new DNSIncoming(p);
                            if (q.isQuery() && q.getQuestions().stream().anyMatch(x -> mdnsNames().contains(x.getName().toLowerCase())))
                                mdnsSend(4500);
                        } catch (IOException | RuntimeException ignored) { }
                    }
                } catch (IOException | InterruptedException ignored) { }
            });
        } catch (IOException e) {
            System.err.println("[" + ip + "] mDNS responder not started: " + e);
        }
    }

    private List<String> mdnsNames() {
        String inst = (model + "." + ip + "." + MDNS_TYPE).toLowerCase();
        return List.of(MDNS_TYPE, "_http._tcp.local.", inst, ip.replace('.', '-') + ".local.");
    }

    private void mdnsSend(int ttl) throws IOException {
        String host = ip.replace('.', '-') + ".local.", inst = model + "." + ip;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeShort(0); o.writeShort(0x8400); o.writeShort(0); o.writeShort(4); o.writeShort(0); o.writeShort(0);
        ByteArrayOutputStream rd = new ByteArrayOutputStream();
        dnsName(new DataOutputStream(rd), inst, MDNS_TYPE);
        rr(o, null, MDNS_TYPE, 12, 1, ttl, rd.toByteArray());
        rd.reset();
        DataOutputStream r = new DataOutputStream(rd);
        r.writeShort(0); r.writeShort(0); r.writeShort(HTTPS_PORT);
        dnsName(r, null, host);
        rr(o, inst, MDNS_TYPE, 33, 0x8001, ttl, rd.toByteArray());
        rd.reset();
        for (String t : List.of("model=" + model, "serial=" + serial, "mac=" + mac)) { rd.write(t.length()); rd.write(t.getBytes(StandardCharsets.UTF_8)); }
        rr(o, inst, MDNS_TYPE, 16, 0x8001, ttl, rd.toByteArray());
        rr(o, null, host, 1, 0x8001, ttl, addr.getAddress());
        mdnsOut.send(new DatagramPacket(b.toByteArray(), b.size(), InetAddress.getByName(MDNS_GROUP), MDNS_PORT));
    }

    private static void dnsName(DataOutputStream o, String first, String rest) throws IOException {
        List<String> labels = new ArrayList<>();
        if (first != null) labels.add(first);                 // the instance name is one label, dots included
        for (String x : rest.split("\\.")) if (!x.isEmpty()) labels.add(x);
        for (String x : labels) { byte[] l = x.getBytes(StandardCharsets.UTF_8); o.writeByte(l.length); o.write(l); }
        o.writeByte(0);
    }

    private static void rr(DataOutputStream o, String first, String rest, int type, int cls, int ttl, byte[] rdata) throws IOException {
        dnsName(o, first, rest);
        o.writeShort(type); o.writeShort(cls); o.writeInt(ttl); o.writeShort(rdata.length); o.write(rdata);
    }

    /** The interface that holds the address; for 127.0.0.0/8 addresses not set on one, the loopback interface. */
    private NetworkInterface deviceInterface() throws IOException {
        NetworkInterface n = NetworkInterface.getByInetAddress(addr);
        if (n != null) return n;
        for (NetworkInterface i : Collections.list(NetworkInterface.getNetworkInterfaces())) if (i.isLoopback()) return i;
        throw new IOException("no loopback interface");
    }

    /** A loopback address, or one on the subnet of the device's own address: the only hosts it answers or fetches from. */
    private boolean near(InetAddress a) throws IOException {
        if (a.isLoopbackAddress()) return true;
        for (InterfaceAddress i : deviceInterface().getInterfaceAddresses()) {
            int bits = i.getNetworkPrefixLength();
            int differ = java.nio.ByteBuffer.wrap(a.getAddress()).getInt() ^ java.nio.ByteBuffer.wrap(addr.getAddress()).getInt();
            if (i.getAddress().equals(addr) && a instanceof Inet4Address && (bits == 0 || differ >>> (32 - bits) == 0)) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- helpers
    private Map<String, Object> storeAt(String path) {
        return asMap(store.computeIfAbsent(path, k -> new LinkedHashMap<String, Object>()));
    }

    /** Deep merge; "" values are query placeholders and never overwrite or add anything. */
    @SuppressWarnings("unchecked")
    private static synchronized void merge(Map<String, Object> dst, Map<String, Object> src) {
        src.forEach((k, v) -> {
            if ("".equals(v)) return;
            if (!(v instanceof Map)) { dst.put(k, v); return; }
            Map<String, Object> sub = dst.get(k) instanceof Map ? (Map<String, Object>) dst.get(k) : new LinkedHashMap<>();
            merge(sub, (Map<String, Object>) v);
            if (!sub.isEmpty() || ((Map<?, ?>) v).isEmpty()) dst.put(k, sub);
        });
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Multipart body: content of the first part, between the delimiter lines "--" + the declared boundary (none found: empty). */
    private static byte[] part(byte[] body, String ctype) {
        if (ctype == null || !ctype.startsWith("multipart/")) return body;
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(ctype);
        String s = "\r\n" + new String(body, StandardCharsets.ISO_8859_1), delim = "\r\n--" + (b.find() ? b.group(1).trim() : "");
        int first = s.indexOf(delim + "\r\n"), start = first < 0 ? -1 : s.indexOf("\r\n\r\n", first + 2), end = s.indexOf(delim, start + 4);
        return start < 0 || end < 0 ? new byte[0] : Arrays.copyOfRange(body, start + 2, end - 2);
    }

    private static String partFileName(byte[] body) {
        Matcher m = Pattern.compile("filename=\"*([^\"\r\n]*)").matcher(new String(body, 0, Math.min(body.length, 1024), StandardCharsets.ISO_8859_1));
        return m.find() ? m.group(1) : "";
    }

    /** Version of an image: from its file name, else the first version-like text in its first MiB. */
    private static String versionOf(String fileName, byte[] img) {
        Matcher m = VERSION.matcher(fileName == null ? "" : fileName);
        if (m.find()) return m.group(1);
        m = VERSION.matcher(new String(img, 0, Math.min(img.length, 1 << 20), StandardCharsets.ISO_8859_1));
        return m.find() ? m.group(1) : null;
    }

    private void event(String text) {
        String line = String.format(Locale.ENGLISH, "<14> %s %s-1 STANDIN[device]: %%%% %s\r\n",
                new SimpleDateFormat("MMM d HH:mm:ss", Locale.ENGLISH).format(new Date()), ip, text);
        events.add(line);
        if (verbose) System.out.print("[" + ip + "] " + text + "\n");
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String xml(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    private static void daemon(String name, Runnable r) { Thread t = new Thread(r, name); t.setDaemon(true); t.start(); }

    private static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } }

    private static void closeQuietly(Closeable c) { try { if (c != null) c.close(); } catch (IOException ignored) { } }

    /** Minimal JSON: objects (LinkedHashMap), arrays (ArrayList), strings, numbers (Long/Double), booleans, null. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String s) {
            Json j = new Json(s);
            Object v = j.value();
            j.ws();
            if (j.i != s.length()) throw new IllegalArgumentException("trailing text at " + j.i);
            return v;
        }

        private Object value() {
            ws();
            if (i >= s.length()) throw new IllegalArgumentException("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++; ws();
                if (s.charAt(i) == '}') { i++; return m; }
                do { ws(); String k = string(); ws(); expect(':'); m.put(k, value()); ws(); } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') throw new IllegalArgumentException("expected } at " + (i - 1));
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++; ws();
                if (s.charAt(i) == ']') { i++; return l; }
                do { l.add(value()); ws(); } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') throw new IllegalArgumentException("expected ] at " + (i - 1));
                return l;
            }
            if (c == '"') return string();
            for (String w : new String[]{"true", "false", "null"})
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(st, i);
            if (n.isEmpty()) throw new IllegalArgumentException("unexpected '" + c + "' at " + st);
            try { return Long.parseLong(n); } catch (NumberFormatException e) { return Double.parseDouble(n); }
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
        }

        private void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) throw new IllegalArgumentException("expected " + c + " at " + i);
            i++;
        }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        static String write(Object o) {
            if (o == null) return "null";
            if (o instanceof Map) {
                StringJoiner j = new StringJoiner(",", "{", "}");
                ((Map<?, ?>) o).forEach((k, v) -> j.add(write(String.valueOf(k)) + ":" + write(v)));
                return j.toString();
            }
            if (o instanceof Collection) {
                StringJoiner j = new StringJoiner(",", "[", "]");
                ((Collection<?>) o).forEach(v -> j.add(write(v)));
                return j.toString();
            }
            if (o instanceof Number || o instanceof Boolean) return o.toString();
            StringBuilder b = new StringBuilder("\"");
            for (char c : o.toString().toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            return b.append('"').toString();
        }
    }

    // ---------------------------------------------------------------- command line
    public static void main(String[] args) throws Exception {
        Map<String, String> a = new HashMap<>();
        List<String[]> seeds = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--seed")) seeds.add(args[i + 1].split("=", 2));
            else a.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        for (String k : List.of("ip", "kind", "model", "serial", "mac", "fw"))
            if (!a.containsKey(k)) {
                System.err.println("usage: StandInDevice --ip 127.0.0.X --kind switch|ap|router --model M --serial S --mac MAC --fw V"
                        + " [--avui V] [--password P] [--ssdp off] [--seed /api/vN/path='{json}']...");
                System.exit(2);
            }
        StandInDevice d = new StandInDevice(a.get("ip"), a.get("kind"), a.get("model"), a.get("serial"), a.get("mac"), a.get("fw"));
        if (a.containsKey("avui")) d.avui(a.get("avui"));
        if (a.containsKey("password")) d.password(a.get("password"));
        d.ssdp(!"off".equals(a.get("ssdp")));
        for (String[] s : seeds) d.seed(s[0], s[1]);
        d.verbose = true;
        d.start();
        Runtime.getRuntime().addShutdownHook(new Thread(d::stop));
        System.out.println("stand-in " + d.kind + " " + d.model + " (" + d.serial + ") at https://" + d.ip + ":" + HTTPS_PORT
                + (d.kind.equals("switch") ? ", telnet " + d.ip + ":" + TELNET_PORT : "") + "; Ctrl-C stops it");
        Thread.currentThread().join();
    }
}
