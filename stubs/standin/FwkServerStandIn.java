/*
 * STAND-IN for the app's own server (not the real service): a small HTTP server on loopback that
 * answers the user-portal requests (sup/device/*.json, UserPortalManager and StatsManager), the
 * storage-gateway requests (ssg/websvc/*, StorageGatewayManager) and the push registration
 * (smg/messaging/push/*, a delivery report answered with the afterData set for its message id) and
 * the analytics upload (upload: a HEAD probe, then a multipart POST of a zip of statistics logs,
 * RemoteLogUploader), in the formats that code parses. It keeps its own state from what it is
 * sent: the devices of each user (registered, enabled, names, reported device info), push
 * registrations, stats counts and the uploaded logs. No storage provider is listed (the app's override file lists the
 * folder plug-in); the folder storage's account info is answered. Nothing is checked but that a
 * user id is given. The app reaches it through a setting: the "fwkUrl" preference of slpf_pref_20
 * (or the global_url_fwk string), e.g. http://127.0.0.1:PORT.
 * It also stands in for the app's web host (the "baseUrl" preference, e.g. http://127.0.0.1:PORT/site): under
 * /site/ it serves the files of the folder given to serveFolder (a folder's index.html for the folder's path), so
 * the update description (web/version_slpf2.xml) and the notices (notice/version, notice) are the user's files.
 * Run alone: java -cp <classes> standin.FwkServerStandIn [port]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class FwkServerStandIn implements HttpHandler {

    /** One registered device of a user, as the portal lists it. */
    public static final class DeviceRecord {
        public String physicalAddress;
        public String encryptedAddress;
        public String name;
        public String typeCode = "PHONE DEVICE";
        public String modelId = "";
        public String uniqueId = "";
        public String parentDevice = "";
        public boolean enabled;
        public String registrationDate;
        public final Map<String, String> info = new LinkedHashMap<String, String>();
        public int seq;
    }

    private final HttpServer server;
    /** userId -> devices in registration order */
    private final Map<String, List<DeviceRecord>> devices = new ConcurrentHashMap<String, List<DeviceRecord>>();
    /** deviceId -> "pushType:registrationId" */
    public final Map<String, String> pushRegistrations = new ConcurrentHashMap<String, String>();
    /** messageId -> afterData (e.g. an Action to show) answered to the delivery report of that push */
    public final Map<String, String> afterData = new ConcurrentHashMap<String, String>();
    public final Map<String, Integer> statsCounts = new ConcurrentHashMap<String, Integer>();
    /** Each analytics upload: the zip's file name, then each log in it with its lines. */
    public final List<String> uploads = new java.util.concurrent.CopyOnWriteArrayList<String>();
    private int nextSeq = 1;
    /** The web host's files; null: none. */
    private volatile java.io.File webFolder;

    public FwkServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.createContext("/site/", this::site);
    }

    /** The web host (/site/) serves the files of this folder. */
    public void serveFolder(java.io.File folder) {
        webFolder = folder;
    }

    /** A GET of /site/PATH answers the folder's file PATH (a folder: its index.html), else 404. */
    private void site(HttpExchange exchange) throws IOException {
        java.io.File folder = webFolder;
        java.io.File file = folder == null ? null : new java.io.File(folder, exchange.getRequestURI().getPath().substring("/site/".length()));
        if (file != null && file.isDirectory()) {
            file = new java.io.File(file, "index.html");
        }
        if (!"GET".equals(exchange.getRequestMethod()) || file == null || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Base URL to put into the fwkUrl setting. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized List<DeviceRecord> getDevices(String userId) {
        List<DeviceRecord> list = devices.get(userId);
        return list == null ? new ArrayList<DeviceRecord>() : new ArrayList<DeviceRecord>(list);
    }

    /** Another device of the user registers itself (as it would from its own app); returns its record. */
    public synchronized DeviceRecord addDevice(String userId, String address, String name, String typeCode, boolean enabled) {
        answer("/sup/device/addospdevice.json", userId, "<devicePhysicalAddressText>" + address + "</devicePhysicalAddressText><deviceName>" + name
                + "</deviceName><deviceTypeCode>" + typeCode + "</deviceTypeCode>");
        DeviceRecord device = find(userId, address);
        device.enabled = enabled;
        return device;
    }

    /** Another device of the user deregisters the device of this address (as it would from its own app). */
    public synchronized void removeDevice(String userId, String address) {
        answer("/sup/device/deleteuserdevice.json", userId, "<devicePhysicalAddressText>" + address + "</devicePhysicalAddressText>");
    }

    public static void main(String[] args) throws IOException {
        FwkServerStandIn standIn = new FwkServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        standIn.start();
        System.out.println("fwkUrl=" + standIn.getBaseUrl());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("/upload")) {
            upload(exchange);
            return;
        }
        String body = read(exchange.getRequestBody());
        String userId = first(tag(body, "userID"), tag(body, "userId"), tag(body, "UserID"), exchange.getRequestHeaders().getFirst("x-osp-userId"));
        String response;
        if (userId == null || userId.isEmpty()) {
            response = error("SSF-1001", "user id missing");
        } else {
            synchronized (this) {
                response = answer(path, userId, body);
            }
        }
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", response.startsWith("<") ? "text/xml" : "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static final String SUCCESS = "{\"response\":{\"result\":\"success\"}}";

    private String answer(String path, String userId, String body) {
        String address = tag(body, "devicePhysicalAddressText");
        if (path.endsWith("/sup/device/getuserdevice.json")) {
            return deviceList(userId);
        } else if (path.endsWith("/sup/device/addospdevice.json") || path.endsWith("/sup/device/adduserdevice.json")) {
            DeviceRecord device = find(userId, address);
            if (device == null) {
                device = new DeviceRecord();
                device.physicalAddress = address;
                device.registrationDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.UK).format(new Date());
                device.seq = nextSeq++;
                List<DeviceRecord> list = devices.get(userId);
                if (list == null) {
                    list = new ArrayList<DeviceRecord>();
                    devices.put(userId, list);
                }
                list.add(device);
            }
            device.typeCode = first(tag(body, "deviceTypeCode"), device.typeCode);
            device.modelId = first(tag(body, "deviceModelID"), device.modelId);
            device.uniqueId = first(tag(body, "deviceUniqueID"), device.uniqueId);
            device.name = first(tag(body, "deviceName"), device.name);
            device.parentDevice = first(tag(body, "parentDevice"), device.parentDevice);
            device.enabled = device.enabled || path.endsWith("adduserdevice.json");
            return SUCCESS;
        } else if (path.endsWith("/sup/device/setdeviceenable.json")) {
            DeviceRecord device = find(userId, address);
            if (device == null) {
                return error("DES-1602", "device not registered");
            }
            device.enabled = "Y".equalsIgnoreCase(tag(body, "enableFlag"));
            device.encryptedAddress = first(tag(body, "encryptedPhysicalAddressText"), device.encryptedAddress);
            return SUCCESS;
        } else if (path.endsWith("/sup/device/deleteuserdevice.json")) {
            DeviceRecord device = find(userId, address);
            if (device == null) {
                return error("DES-1602", "device not registered");
            }
            devices.get(userId).remove(device);
            return SUCCESS;
        } else if (path.endsWith("/sup/device/updateuserdevicename.json")) {
            DeviceRecord device = find(userId, address);
            if (device == null) {
                return error("DES-1602", "device not registered");
            }
            device.name = unescape(tag(body, "deviceName"));
            return SUCCESS;
        } else if (path.endsWith("/sup/device/setdeviceinfo")) {
            DeviceRecord device = find(userId, first(tag(body, "dvcePhslAddrTxt"), tag(body, "devicePhysicalAddressText")));
            if (device == null) {
                return error("DES-1602", "device not registered");
            }
            Matcher m = Pattern.compile("<(\\w+)>([^<]*)</\\1>").matcher(body);
            while (m.find()) {
                if (!m.group(1).equals("userID") && !m.group(1).equals("dvcePhslAddrTxt")) {
                    device.info.put(m.group(1), m.group(2));
                }
            }
            return "{\"response\":{\"Result\":\"success\"}}";
        } else if (path.endsWith("/sup/device/getpeerinfo.json")) {
            DeviceRecord device = find(userId, address);
            return "{\"response\":{\"result\":\"" + (device != null && device.enabled ? "on" : "off") + "\"}}";
        } else if (path.endsWith("/sup/device/sendwakeuppush.json") || path.endsWith("/sup/device/sendpcwakeuppush.json")) {
            return SUCCESS;
        } else if (path.endsWith("/sup/device/getdeviceuser.json")) {
            return "{\"userInfoList\":[{\"userId\":\"" + json(userId) + "\",\"countryCode\":\"USA\",\"logFlag\":\"N\"}]}";
        } else if (path.endsWith("/sup/device/stats.json")) {
            String key = userId + ":" + tag(body, "type");
            statsCounts.put(key, statsCounts.containsKey(key) ? statsCounts.get(key) + 1 : 1);
            return SUCCESS;
        } else if (path.endsWith("/ssg/websvc/multisp/account/getSPList.json")) {
            return "{\"Response\":{\"CatalogHost\":\"\",\"ServicProvider\":[]}}";
        } else if (path.endsWith("/ssg/websvc/folderstorage/account/info/get.json")) {
            return "{\"Response\":{\"LoginUserName\":\"" + json(userId) + "\"}}";
        } else if (path.contains("/ssg/websvc/")) {
            return error("SSG-4004", "no such storage provider");
        } else if (path.endsWith("/smg/messaging/push/register")) {
            pushRegistrations.put(tag(body, "deviceId"), tag(body, "pushType") + ":" + tag(body, "registrationId"));
            return "<RegisterResponseVO><errorCode>BIZ-0010</errorCode><errorDescription>registered</errorDescription></RegisterResponseVO>";
        } else if (path.endsWith("/smg/messaging/push/deliveryreport")) {
            String after = afterData.get(first(tag(body, "messageId"), ""));
            return "<DeliveryReportResponseVO><errorCode>BIZ-0030</errorCode><errorDescription>reported</errorDescription>"
                    + (after == null ? "" : "<afterData>" + after + "</afterData>") + "</DeliveryReportResponseVO>";
        }
        return error("SSF-1404", "unknown request " + path);
    }

    /** The analytics upload: a HEAD is answered 200; a POST's zip (the multipart part "upload") is kept, answered with success. */
    private void upload(HttpExchange exchange) throws IOException {
        byte[] body = bytes(exchange.getRequestBody());
        byte[] response = null;
        Matcher m = Pattern.compile("name=\"upload\";\\s*filename=\"([^\"]+)\"\r\n\r\n").matcher(new String(body, StandardCharsets.ISO_8859_1));
        if ("POST".equals(exchange.getRequestMethod()) && m.find()) {
            StringBuilder upload = new StringBuilder(m.group(1));
            ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body, m.end(), body.length - m.end()));
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                upload.append(' ').append(entry.getName()).append(": ").append(new String(bytes(zip), StandardCharsets.UTF_8).trim().replace('\n', ','));
            }
            uploads.add(upload.toString());
            response = "{\"result\":\"success\"}".getBytes(StandardCharsets.UTF_8);
        } else if ("POST".equals(exchange.getRequestMethod())) {
            response = "{\"result\":\"fail\"}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(200, response == null ? -1 : response.length);
        if (response != null) {
            exchange.getResponseBody().write(response);
        }
        exchange.close();
    }

    private DeviceRecord find(String userId, String address) {
        List<DeviceRecord> list = devices.get(userId);
        if (list != null && address != null) {
            for (DeviceRecord device : list) {
                if (address.equals(device.physicalAddress) || address.equals(device.encryptedAddress)) {
                    return device;
                }
            }
        }
        return null;
    }

    /** A device is listed under the address it was enabled with (encrypted), else the one it was added with. */
    private String deviceList(String userId) {
        StringBuilder sb = new StringBuilder("{\"deviceInfoList\":{\"deviceInfo\":[");
        List<DeviceRecord> list = devices.get(userId);
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                DeviceRecord d = list.get(i);
                Map<String, String> fields = new LinkedHashMap<String, String>();
                fields.put("dvcePhslAddrTxt", first(d.encryptedAddress, d.physicalAddress));
                fields.put("dvceName", d.name);
                // the peer id the device logs in with: its encrypted address without colons, zero-padded to 36
                fields.put("peerId", d.encryptedAddress == null ? null : String.format("%-36s", d.encryptedAddress.replace(":", "")).replace(' ', '0'));
                fields.put("dvceModelId", d.modelId);
                fields.put("dvceTpCd", d.typeCode);
                fields.put("dvceUnqId", d.uniqueId);
                fields.put("parentDevice", d.parentDevice);
                fields.put("enableFlag", d.enabled ? "Y" : "N");
                fields.put("registrationDate", d.registrationDate);
                fields.put("deviceID", String.valueOf(d.seq));
                for (String key : new String[] { "BTAddress", "BLEAddress", "WiFiAddress", "WiFiDirectAddress", "serviceNoti" }) {
                    fields.put(key, d.info.get(key));
                }
                fields.put("softwareVersion", d.info.get("clientVersion"));
                sb.append(i == 0 ? "{" : ",{");
                boolean firstField = true;
                for (Map.Entry<String, String> e : fields.entrySet()) {
                    if (e.getValue() != null) {
                        sb.append(firstField ? "" : ",").append('"').append(e.getKey()).append("\":\"").append(json(e.getValue())).append('"');
                        firstField = false;
                    }
                }
                sb.append('}');
            }
        }
        return sb.append("]}}").toString();
    }

    private static String error(String code, String message) {
        return "<error><code>" + code + "</code><message>" + message + "</message></error>";
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private static String first(String... values) {
        for (String value : values) {
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return null;
    }

    private static String unescape(String xml) {
        return xml == null ? null : xml.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    private static String json(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String read(InputStream in) throws IOException {
        return new String(bytes(in), StandardCharsets.UTF_8);
    }

    private static byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
