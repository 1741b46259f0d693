/*
 * Stand-in for the management server, which cannot be had here. It serves the calls the SDK makes
 * (../shared/SERVER.md), on 127.0.0.1, with its state held in memory and built from what it is
 * sent; plus the few operator calls a console would make (queue a command or an MDM action, end a
 * Follow Me session, list the requests received).
 *
 * Alone: ManagementServer <port> CODE=tenantHandle:tenantId ... [--app-version=1.0]
 */
package com.tormetia.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ManagementServer {

    /** What the server knows of one device, by its UDID. */
    static class DeviceState {
        String tenantHandle = "";
        String tenantId = "";
        boolean registered;
        JsonObject record;
        String token;
        final JsonArray alerts = new JsonArray();
        final JsonArray tags = new JsonArray();
        JsonElement status;
        String metaData;
        String settings;
        String schema;
        final Deque<JsonObject> commands = new ArrayDeque<>();
        final Deque<JsonObject> actions = new ArrayDeque<>();
        final List<JsonObject> acknowledgements = new ArrayList<>();
        final List<JsonObject> networkReports = new ArrayList<>();
        final List<JsonObject> complianceReports = new ArrayList<>();
        final Map<String, byte[]> uploads = new LinkedHashMap<>();
        final List<JsonObject> uploadReports = new ArrayList<>();
        String location;
    }

    /** An upload URL handed out: who may put to it, and whether it was used. */
    static class Upload {
        final String udid;
        final String fileName;
        final String auth = UUID.randomUUID().toString();
        boolean used;

        Upload(String udid, String fileName) {
            this.udid = udid;
            this.fileName = fileName;
        }
    }

    /** A Follow Me session as the server sees it. */
    static class Session {
        boolean ended;
        String endStatus;
        final List<String> snapshots = new ArrayList<>();
    }

    private static class Reply {
        final int status;
        final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final Map<String, String[]> invites = new HashMap<>();
    private final String currentAppVersion;
    private final JsonArray complianceItems = new JsonArray();
    final Map<String, DeviceState> devices = new HashMap<>();
    final Map<String, Upload> uploads = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    private final JsonArray requests = new JsonArray();

    /**
     * @param invites invite code to {tenantHandle, tenantId}
     */
    public ManagementServer(int port, Map<String, String[]> invites, String currentAppVersion) throws IOException {
        this.invites.putAll(invites);
        this.currentAppVersion = currentAppVersion;
        complianceItems.add(testCase("1", "Device is not rooted", "rooted", "false"));
        complianceItems.add(testCase("2", "USB debugging is off", "usbDebuggingEnabled", "false"));
        complianceItems.add(testCase("3", "App is the current security version", "app_version", "true"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::exchange);
        server.start();
    }

    private static JsonObject testCase(String id, String title, String key, String expected) {
        JsonObject testCase = new JsonObject();
        testCase.addProperty("id", id);
        testCase.addProperty("title", title);
        testCase.addProperty("key", key);
        testCase.addProperty("expected", expected);
        return testCase;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        Map<String, String[]> codes = new HashMap<>();
        String appVersion = "1.0";
        for (int i = 1; i < args.length; i++) {
            if (args[i].startsWith("--app-version=")) {
                appVersion = args[i].substring("--app-version=".length());
            } else {
                String[] codeAndTenant = args[i].split("=", 2);
                codes.put(codeAndTenant[0], codeAndTenant[1].split(":", 2));
            }
        }
        ManagementServer server = new ManagementServer(Integer.parseInt(args[0]), codes, appVersion);
        System.out.println("management server stand-in on " + server.url() + " accepting " + codes.keySet());
    }

    private void exchange(HttpExchange exchange) throws IOException {
        byte[] bodyBytes = exchange.getRequestBody().readAllBytes();
        String body = new String(bodyBytes, StandardCharsets.UTF_8);
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        Reply reply;
        synchronized (this) {
            if (!path.startsWith("/standin/")) {
                record(exchange, method, path, body);
            }
            try {
                reply = route(exchange, method, path, query, body, bodyBytes);
            } catch (RuntimeException e) {
                reply = error(400, "bad request: " + e);
            }
        }
        byte[] out = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private void record(HttpExchange exchange, String method, String path, String body) {
        JsonObject request = new JsonObject();
        request.addProperty("method", method);
        request.addProperty("path", path);
        request.addProperty("query", exchange.getRequestURI().getRawQuery());
        JsonObject headers = new JsonObject();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            headers.addProperty(header.getKey(), String.join(",", header.getValue()));
        }
        request.add("headers", headers);
        request.addProperty("body", body);
        requests.add(request);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private DeviceState device(String udid) {
        return devices.computeIfAbsent(udid, id -> new DeviceState());
    }

    private static Reply ok(JsonElement json) {
        return new Reply(200, json.toString());
    }

    private static Reply status(String status) {
        JsonObject json = new JsonObject();
        json.addProperty("status", status);
        return ok(json);
    }

    private static Reply error(int code, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("error", message);
        return new Reply(code, json.toString());
    }

    private static JsonObject object(String body) {
        return JsonParser.parseString(body).getAsJsonObject();
    }

    private Reply route(HttpExchange exchange, String method, String path, Map<String, String> query,
                        String body, byte[] bodyBytes) {
        String key = method + " " + path;
        switch (key) {
            case "GET /appregistration": return tenantOfInvite(query);
            case "PUT /appregistration": return register(query, body);
            case "DELETE /appregistration": return unregister(query);
            case "PUT /androidenroll": return checkIn(body);
            case "PUT /androidmanage": return manage(body);
            case "POST /apps/alerts": return alerts(query, body);
            case "POST /apps/addTags": return tags(query, body);
            case "PUT /apps/stats": return stats(query, body);
            case "GET /v2/apps/settings": return pullSettings(query);
            case "POST /v2/apps/settings": return pushSettings(query, body);
            case "GET /apps/heartbeat": return nextCommand(device(query.get("UDID")));
            case "POST /apps/heartbeat": return acknowledge(query, body);
            case "PUT /apps/devicelocation": return location(query, body);
            case "GET /apps/requestLogUploadURLS":
            case "GET /apps/requestScreenshotUploadURLS": return uploadUrl(exchange, query);
            case "POST /apps/reportAppLogsStatus":
            case "POST /apps/reportAppScreenshotsStatus": return uploadReport(query, body);
            case "GET /osVulnerabilities": return vulnerabilities(query);
            case "GET /rest/v1/complianceitems": return ok(complianceItems);
            case "GET /static": return new Reply(200, "blip!");
            case "GET /standin/requests": return ok(requests);
            default: break;
        }
        if (method.equals("PUT") && path.startsWith("/upload/")) {
            return upload(exchange, path.substring("/upload/".length()), bodyBytes);
        }
        if (path.startsWith("/standin/")) {
            return operator(method, path.split("/"), body);
        }
        if (path.startsWith("/rest/v1/")) {
            return rest(method, path.split("/"), body);
        }
        return error(404, "no such call: " + key);
    }

    private Reply tenantOfInvite(Map<String, String> query) {
        String[] tenant = invites.get(query.get("shortCode"));
        if (tenant == null) {
            return error(404, "unknown invite code");
        }
        JsonObject invite = new JsonObject();
        invite.addProperty("id", query.get("shortCode"));
        invite.addProperty("tenantid", tenant[1]);
        invite.addProperty("tenantHandle", tenant[0]);
        invite.addProperty("tenantcompanyname", tenant[0]);
        invite.addProperty("firstname", "");
        invite.addProperty("lastname", "");
        invite.addProperty("invitedbyname", "");
        JsonObject json = new JsonObject();
        json.add("EnrollDeviceInvite", invite);
        return ok(json);
    }

    private Reply register(Map<String, String> query, String body) {
        String handle;
        String tenantId;
        if (query.containsKey("tenantid")) {
            tenantId = query.get("tenantid");
            handle = null;
            for (String[] tenant : invites.values()) {
                if (tenant[1].equals(tenantId)) {
                    handle = tenant[0];
                }
            }
            if (handle == null) {
                return error(404, "unknown tenant id");
            }
        } else {
            String[] tenant = invites.get(query.get("shortCode"));
            if (tenant == null || !tenant[0].equals(query.get("tenant"))) {
                return error(404, "invite code does not belong to that tenant");
            }
            handle = tenant[0];
            tenantId = tenant[1];
        }
        DeviceState device = device(query.get("UDID"));
        device.tenantHandle = handle;
        device.tenantId = tenantId;
        device.registered = true;
        device.record = object(body).getAsJsonObject("Device");
        JsonObject payload = new JsonObject();
        if (query.containsKey("tenantid")) {
            payload.addProperty("tenantHandle", handle);
        }
        JsonObject json = new JsonObject();
        json.addProperty("status", "registered");
        json.add("payload", payload);
        return ok(json);
    }

    private Reply unregister(Map<String, String> query) {
        DeviceState device = device(query.get("UDID"));
        device.registered = false;
        device.record = null;
        device.tenantHandle = "";
        device.tenantId = "";
        return status("unregistered");
    }

    private Reply checkIn(String body) {
        DeviceState device = device(object(body).get("UDID").getAsString());
        if (!device.registered) {
            return ok(errorJson("device is not enrolled"));
        }
        device.token = UUID.randomUUID().toString();
        JsonObject json = new JsonObject();
        json.addProperty("token", device.token);
        return ok(json);
    }

    private static JsonObject errorJson(String message) {
        JsonObject json = new JsonObject();
        json.addProperty("error", message);
        return json;
    }

    private Reply manage(String body) {
        JsonObject message = object(body);
        DeviceState device = device(message.get("UDID").getAsString());
        device.acknowledgements.add(message);
        return ok(device.actions.isEmpty() ? new JsonObject() : device.actions.poll());
    }

    private Reply alerts(Map<String, String> query, String body) {
        DeviceState device = device(query.get("UDID"));
        JsonObject message = object(body);
        boolean clear = message.has("action") && message.get("action").getAsString().equals("clear");
        for (JsonElement alert : message.getAsJsonArray("alerts")) {
            String id = alert.getAsJsonObject().get("alertid").getAsString();
            for (int i = device.alerts.size() - 1; i >= 0; i--) {
                if (device.alerts.get(i).getAsJsonObject().get("alertid").getAsString().equals(id)) {
                    device.alerts.remove(i);
                }
            }
            if (!clear) {
                device.alerts.add(alert);
            }
        }
        return status("updated");
    }

    private Reply tags(Map<String, String> query, String body) {
        device(query.get("UDID")).tags.addAll(object(body).getAsJsonArray("tags"));
        return status("updated");
    }

    private Reply stats(Map<String, String> query, String body) {
        DeviceState device = device(query.get("UDID"));
        JsonObject json = object(body);
        if (json.has("aemMetaData")) {
            device.metaData = json.get("aemMetaData").getAsString();
        } else {
            device.status = json;
        }
        return status("updated");
    }

    private Reply pullSettings(Map<String, String> query) {
        DeviceState device = device(query.get("UDID"));
        if (device.settings == null) {
            return error(404, "no settings stored for this device");
        }
        JsonObject appSettings = new JsonObject();
        appSettings.addProperty("settings", device.settings);
        JsonObject json = new JsonObject();
        json.add("AppSettings", appSettings);
        return ok(json);
    }

    private Reply pushSettings(Map<String, String> query, String body) {
        DeviceState device = device(query.get("UDID"));
        JsonObject json = object(body);
        device.settings = json.get("settings").getAsString();
        if (json.has("schema")) {
            device.schema = json.get("schema").getAsString();
        }
        return status("updated");
    }

    private Reply nextCommand(DeviceState device) {
        return ok(device.commands.isEmpty() ? new JsonObject() : device.commands.poll());
    }

    private Reply acknowledge(Map<String, String> query, String body) {
        DeviceState device = device(query.get("UDID"));
        device.acknowledgements.add(object(body));
        return nextCommand(device);
    }

    private Reply location(Map<String, String> query, String body) {
        device(query.get("UDID")).location = object(body).get("location").getAsString();
        return status("updated");
    }

    private Reply uploadUrl(HttpExchange exchange, Map<String, String> query) {
        String id = UUID.randomUUID().toString();
        Upload upload = new Upload(query.get("UDID"), query.get("filename"));
        uploads.put(id, upload);
        JsonObject entry = new JsonObject();
        entry.addProperty("url", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/upload/" + id);
        entry.addProperty("auth", upload.auth);
        JsonArray uploadData = new JsonArray();
        uploadData.add(entry);
        JsonObject json = new JsonObject();
        json.addProperty("status", "ok");
        json.add("uploadData", uploadData);
        return ok(json);
    }

    private Reply upload(HttpExchange exchange, String id, byte[] bytes) {
        Upload upload = uploads.get(id);
        if (upload == null || upload.used) {
            return error(404, "no such upload");
        }
        if (!upload.auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            return error(401, "bad authorization");
        }
        upload.used = true;
        device(upload.udid).uploads.put(upload.fileName, bytes);
        return new Reply(200, "");
    }

    private Reply uploadReport(Map<String, String> query, String body) {
        DeviceState device = device(query.get("UDID"));
        for (JsonElement file : object(body).getAsJsonArray("files")) {
            device.uploadReports.add(file.getAsJsonObject());
        }
        return status("updated");
    }

    private Reply vulnerabilities(Map<String, String> query) {
        JsonObject json = new JsonObject();
        json.addProperty("isCurrentSecurityAppVersion", currentAppVersion.equals(query.get("appVersion")));
        return ok(json);
    }

    /**
     * /rest/v1/tenants/{tid}/tenantapps/{aid}/devices/{did}/..., /rest/v1/tenantapps/{aid}/compliancereports
     */
    private Reply rest(String method, String[] parts, String body) {
        if (parts.length == 6 && parts[3].equals("tenantapps") && parts[5].equals("compliancereports")
                && method.equals("POST")) {
            return complianceReport(device("anonymous"), body);
        }
        if (parts.length < 10 || !parts[7].equals("devices")) {
            return error(404, "no such resource");
        }
        DeviceState device = device(parts[8]);
        String resource = parts[9];
        if (resource.equals("compliancereports") && method.equals("POST")) {
            return complianceReport(device, body);
        }
        if (resource.equals("networkreports") && method.equals("POST")) {
            device.networkReports.add(object(body));
            return ok(new JsonObject());
        }
        if (resource.equals("networkreports") && method.equals("GET")) {
            return ok(networkReports(device));
        }
        if (resource.equals("followme") && parts.length == 11 && method.equals("POST")) {
            Session session = sessions.computeIfAbsent(parts[10], id -> new Session());
            if (session.ended) {
                return error(403, "session ended");
            }
            session.snapshots.add(body);
            return ok(new JsonObject());
        }
        if (resource.equals("followme") && parts.length == 12 && method.equals("PUT")) {
            Session session = sessions.computeIfAbsent(parts[10], id -> new Session());
            session.ended = true;
            session.endStatus = parts[11];
            return ok(new JsonObject());
        }
        return error(404, "no such resource");
    }

    private Reply complianceReport(DeviceState device, String body) {
        JsonObject report = object(body);
        device.complianceReports.add(report);
        JsonArray failed = new JsonArray();
        for (JsonElement result : report.getAsJsonArray("results")) {
            if (!result.getAsJsonObject().get("passed").getAsBoolean()) {
                failed.add(result.getAsJsonObject().get("id"));
            }
        }
        JsonObject json = new JsonObject();
        json.addProperty("compliant", failed.size() == 0);
        json.add("failedTests", failed);
        return ok(json);
    }

    /** Each stored report with its checks at the top level, beside its timestamp and type. */
    private JsonArray networkReports(DeviceState device) {
        JsonArray reports = new JsonArray();
        for (JsonObject stored : device.networkReports) {
            JsonObject report = stored.getAsJsonObject("checks").deepCopy();
            report.add("timestamp", stored.get("timestamp"));
            report.add("type", stored.get("type"));
            reports.add(report);
        }
        return reports;
    }

    /** /standin/devices/{udid}/commands|actions, /standin/followme/{sessionId}/end */
    private Reply operator(String method, String[] parts, String body) {
        if (method.equals("POST") && parts.length == 5 && parts[2].equals("devices")) {
            JsonObject queued = object(body);
            DeviceState device = device(parts[3]);
            if (parts[4].equals("commands")) {
                queued.addProperty("commandUUID", UUID.randomUUID().toString());
                device.commands.add(queued);
                return ok(queued);
            }
            if (parts[4].equals("actions")) {
                queued.addProperty("CommandUUID", UUID.randomUUID().toString());
                device.actions.add(queued);
                return ok(queued);
            }
        }
        if (method.equals("POST") && parts.length == 5 && parts[2].equals("followme") && parts[4].equals("end")) {
            sessions.computeIfAbsent(parts[3], id -> new Session()).ended = true;
            return ok(new JsonObject());
        }
        return error(404, "no such operator call");
    }
}
