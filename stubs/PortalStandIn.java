/*
 * STAND-IN for the service portal's mobile REST routes (index.php?rest_route=/avj-mobile/v1/...),
 * which can't be reached from here. A small HTTPS server on localhost, JDK only, holding its state
 * in memory:
 *   devices/register           the portal page's part at sign-in: issues device credentials for a user
 *   devices/fcm-token          stores the device's FCM token
 *   devices/fcm-disable        turns push off for the device
 *   devices/native-unregister  unregisters the device; its credentials are refused from then on
 *   offline/upload             stores an uploaded file, answers its new attachment id
 *   offline/replay             stores a report once per requestKey, answers its id and target_url
 *   notifications/create       makes a notification for a user (the portal's events do this)
 *   notifications              the device user's notifications, for NotificationWorker's poll
 *   status                     the update offered: size, SHA-256, version code and name of the APK given
 *   /update.apk                that APK
 * Every device route checks X-AVJ-Device-UUID / X-AVJ-Device-Token and answers 401 for unknown or
 * unregistered devices. The certificate is made at start with the JDK's keytool.
 *
 * Run: java stubs/PortalStandIn.java PORT STATE_DIR [APK]
 * It writes STATE_DIR/portal.p12 (password "changeit"), which the app's JVM is given as trust store,
 * and prints "ready" once it listens.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers every request in one handler: the APK download is served outside the lock, and every
 * other request is routed by its decoded rest_route under a lock on the instance, so the maps and
 * the id counter change for one request at a time. Registration and notification creation need no
 * device headers, while each other route first checks the device's UUID and token. The HTTP status
 * is read off the answer text: 200 when it begins with ok true, 404 when it mentions not_found,
 * 401 otherwise, and 500 when an exception escapes. Notifications, uploads and reports take their
 * ids from the one shared counter, and a repeated requestKey answers the id stored the first time.
 */
public final class PortalStandIn {
    private static final char[] PASSWORD = "changeit".toCharArray();

    /** A registered installation; fcmToken is null while push is off. */
    private static final class Device {
        final long userId;
        String fcmToken;
        boolean registered = true;
        Device(long userId) { this.userId = userId; }
    }

    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, String> deviceTokens = new HashMap<>();
    private final Map<Long, byte[]> uploads = new HashMap<>();
    private final Map<String, Long> reportsByKey = new HashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<Long> notificationUsers = new ArrayList<>();
    private final String base;
    private final File apk;
    private long nextId = 1;

    private PortalStandIn(String base, File apk) {
        this.base = base;
        this.apk = apk;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        File state = new File(args[1]);
        File apk = args.length > 2 ? new File(args[2]) : null;
        state.mkdirs();
        File keystore = new File(state, "portal.p12");
        keystore.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "portal", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keystore.getPath(),
                "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) { keys.load(in, PASSWORD); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);

        PortalStandIn portal = new PortalStandIn("https://localhost:" + port + "/", apk);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", portal::handle);
        server.start();
        System.out.println("ready " + portal.base);
    }

    private void handle(HttpExchange exchange) {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String query = exchange.getRequestURI().getRawQuery();
            String route = query == null ? "" : java.net.URLDecoder.decode(query, StandardCharsets.UTF_8)
                    .replaceFirst("^rest_route=/avj-mobile/v1/", "").replaceFirst("&.*$", "");
            if ("/update.apk".equals(exchange.getRequestURI().getPath()) && apk != null) {
                send(exchange, 200, Files.readAllBytes(apk.toPath()), "application/vnd.android.package-archive");
                return;
            }
            synchronized (this) {
                String answer = answer(route, exchange, body);
                int status = answer.startsWith("{\"ok\":true") ? 200 : answer.contains("not_found") ? 404 : 401;
                send(exchange, status, answer.getBytes(StandardCharsets.UTF_8), "application/json");
            }
        } catch (Exception error) {
            error.printStackTrace();
            try { send(exchange, 500, "{\"ok\":false}".getBytes(StandardCharsets.UTF_8), "application/json"); }
            catch (Exception ignored) { }
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + exchange.getResponseCode());
    }

    private String answer(String route, HttpExchange exchange, byte[] body) throws Exception {
        String text = new String(body, StandardCharsets.UTF_8);
        switch (route) {
            case "status": return status();
            case "devices/register": {
                String uuid = UUID.randomUUID().toString();
                String token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
                devices.put(uuid, new Device(Long.parseLong(value(text, "user_id"))));
                deviceTokens.put(uuid, token);
                return "{\"ok\":true,\"device_uuid\":\"" + uuid + "\",\"device_token\":\"" + token + "\"}";
            }
            case "notifications/create": {
                long id = nextId++;
                notificationUsers.add(Long.parseLong(value(text, "user_id")));
                notifications.add("{\"id\":" + id + ",\"event_key\":\"portal\",\"title\":" + quote(value(text, "title"))
                        + ",\"message\":" + quote(value(text, "message")) + ",\"target_url\":" + quote(value(text, "target_url"))
                        + ",\"object_type\":\"\",\"object_id\":0}");
                return "{\"ok\":true,\"id\":" + id + "}";
            }
            default: break;
        }
        String uuid = exchange.getRequestHeaders().getFirst("X-AVJ-Device-UUID");
        Device device = devices.get(uuid);
        if (device == null || !device.registered
                || !deviceTokens.get(uuid).equals(exchange.getRequestHeaders().getFirst("X-AVJ-Device-Token"))) {
            return "{\"ok\":false,\"message\":\"unknown device\"}";
        }
        switch (route) {
            case "devices/fcm-token": device.fcmToken = value(text, "fcm_token"); return "{\"ok\":true}";
            case "devices/fcm-disable": device.fcmToken = null; return "{\"ok\":true}";
            case "devices/native-unregister": device.registered = false; return "{\"ok\":true}";
            case "notifications": {
                List<String> mine = new ArrayList<>();
                for (int i = 0; i < notifications.size(); i++) {
                    if (notificationUsers.get(i) == device.userId) mine.add(notifications.get(i));
                }
                return "{\"ok\":true,\"notifications\":[" + String.join(",", mine) + "]}";
            }
            case "offline/upload": {
                long id = nextId++;
                uploads.put(id, filePart(body, exchange.getRequestHeaders().getFirst("Content-Type")));
                System.out.println("attachment " + id + " stored: " + uploads.get(id).length + " bytes");
                return "{\"ok\":true,\"id\":" + id + "}";
            }
            case "offline/replay": {
                Long id = reportsByKey.get(value(text, "requestKey"));
                if (id == null) {
                    reportsByKey.put(value(text, "requestKey"), id = nextId++);
                    System.out.println("report " + id + " stored for user " + device.userId + ": " + text);
                }
                return "{\"ok\":true,\"id\":" + id + ",\"target_url\":\"" + base + "?view=report&id=" + id + "\"}";
            }
            default: return "{\"ok\":false,\"code\":\"not_found\"}";
        }
    }

    /** The announced update, read from the APK itself. */
    private String status() throws Exception {
        if (apk == null) return "{\"ok\":true,\"app\":{\"latest_version_code\":0}}";
        byte[] bytes = Files.readAllBytes(apk.toPath());
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) sha.append(String.format("%02x", b & 0xff));
        String[] version = manifestVersion(apk);
        return "{\"ok\":true,\"app\":{\"latest_version_code\":" + version[0] + ",\"latest_version\":" + quote(version[1])
                + ",\"minimum_version_code\":0,\"force_update\":false,\"download_url\":\"" + base + "update.apk\""
                + ",\"sha256\":\"" + sha + "\",\"file_size\":" + bytes.length + ",\"release_notes\":\"\"}}";
    }

    /**
     * versionCode and versionName from the APK's binary AndroidManifest.xml: its string pool, then
     * the attributes of the first element.
     */
    private static String[] manifestVersion(File apk) throws Exception {
        ByteBuffer xml;
        try (ZipFile zip = new ZipFile(apk)) {
            xml = ByteBuffer.wrap(zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes())
                    .order(ByteOrder.LITTLE_ENDIAN);
        }
        List<String> strings = new ArrayList<>();
        String[] version = {"0", ""};
        for (int chunk = xml.getShort(2); chunk < xml.limit(); chunk += xml.getInt(chunk + 4)) {
            int type = xml.getShort(chunk);
            if (type == 0x0001) {
                int count = xml.getInt(chunk + 8);
                boolean utf8 = (xml.getInt(chunk + 16) & 0x100) != 0;
                int data = chunk + xml.getInt(chunk + 20);
                for (int i = 0; i < count; i++) {
                    int at = data + xml.getInt(chunk + xml.getShort(chunk + 2) + i * 4);
                    if (utf8) {
                        at += (xml.get(at) & 0x80) != 0 ? 2 : 1;
                        int length = xml.get(at) & 0x7f;
                        if ((xml.get(at) & 0x80) != 0) length = (length << 8) | (xml.get(++at) & 0xff);
                        strings.add(new String(xml.array(), at + 1, length, StandardCharsets.UTF_8));
                    } else {
                        strings.add(new String(xml.array(), at + 2, (xml.getShort(at) & 0x7fff) * 2, StandardCharsets.UTF_16LE));
                    }
                }
            } else if (type == 0x0102) {
                int attributes = chunk + 16 + xml.getShort(chunk + 16 + 8);
                for (int i = 0; i < xml.getShort(chunk + 16 + 12); i++) {
                    int attribute = attributes + i * 20;
                    String name = strings.get(xml.getInt(attribute + 4));
                    int raw = xml.getInt(attribute + 8);
                    int value = xml.getInt(attribute + 16);
                    if ("versionCode".equals(name)) version[0] = Integer.toString(value);
                    if ("versionName".equals(name)) version[1] = strings.get(raw >= 0 ? raw : value);
                }
                return version;
            }
        }
        return version;
    }

    /** The bytes of the multipart part named "file". */
    private static byte[] filePart(byte[] body, String contentType) {
        String boundary = "--" + contentType.replaceFirst(".*boundary=", "");
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        int header = raw.indexOf("name=\"file\"");
        int start = raw.indexOf("\r\n\r\n", header) + 4;
        return raw.substring(start, raw.indexOf("\r\n" + boundary, start)).getBytes(StandardCharsets.ISO_8859_1);
    }

    /** A top-level string or number member of a flat JSON object, "" when absent. */
    private static String value(String json, String name) {
        Matcher match = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|-?\\d+)").matcher(json);
        if (!match.find()) return "";
        return match.group(2) != null ? match.group(2).replace("\\/", "/").replace("\\\"", "\"") : match.group(1);
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
