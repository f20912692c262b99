// Stand-in for the cloud REST API (https://<cluster>.homeapi.example/v2/, integration-<cluster>, cluster.homeapi.example/prod/): accounts, tokens, houses, rooms, loads, lightpads, scenes and gestures, kept in memory.
package com.syvotro.lightpad.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the cloud endpoints the app calls on 127.0.0.1:443 with the key store target/standin.jks.
 * Every id is a new UUID; tokens are the ones clients register with addToken. The state lives in
 * JSON objects shaped as getWorld returns them: houses hold rooms and scenes, rooms hold loads,
 * loads hold lightpads. A level set for a load reaches the running LightpadDevices of its pads.
 */
public class CloudServer {

    /** A refused request: its HTTP status and the reason sent as the body. */
    private static class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String reason) {
            super(reason);
            this.status = status;
        }
    }

    private static class Account {
        final String email, name, cluster;
        String password, resetToken;
        final JSONArray houses = new JSONArray();

        Account(String email, String password, String name, String cluster) {
            this.email = email;
            this.password = password;
            this.name = name;
            this.cluster = cluster;
        }
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    /** The lightpads running on the LAN, which take the levels set for their loads. */
    final List<LightpadDevice> devices = new CopyOnWriteArrayList<>();
    private HttpsServer server;

    /** The TLS context of the stand-ins' HTTPS servers: the key pair of target/standin.jks. */
    public static SSLContext tls() throws Exception {
        char[] password = "standin".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream("target/standin.jks")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    public void start() throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Runs an endpoint as the account, as if another of its clients had sent it (for example
     * getWorld to read the state, or createHouse to change it). Returns the reply body.
     */
    public synchronized JSONObject as(String email, String endpoint, JSONObject request) throws JSONException {
        return new JSONObject(act(account(email), endpoint, request).toString());
    }

    /** The email of the account that holds the lightpad lpid, or null. */
    public synchronized String owner(String lpid) {
        for (Account account : accounts.values()) {
            if (find(account.houses, "lpid", lpid) != null) {
                return account.email;
            }
        }
        return null;
    }

    /** A running pad reports its new level: its own entry and its load's hold the level and power. */
    synchronized void report(String lpid, int level) throws JSONException {
        for (Account account : accounts.values()) {
            Object[] found = find(account.houses, "lpid", lpid);
            if (found != null) {
                ((JSONObject) found[0]).put("dim", level).put("power", LightpadDevice.power(level));
                ((JSONObject) found[2]).put("dim", level).put("power", LightpadDevice.power(level));
            }
        }
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        int status = 200;
        String reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                reply = serve(exchange.getRequestHeaders().getFirst("Host").replaceFirst(":.*", ""),
                        exchange.getRequestURI().getPath().replaceFirst(".*/", ""),
                        exchange.getRequestHeaders().getFirst("Authorization"),
                        body.isEmpty() ? new JSONObject() : new JSONObject(body)).toString();
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            reply = "{\"error\":" + JSONObject.quote(refusal.getMessage()) + "}";
        } catch (JSONException e) {
            status = 400;
            reply = "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        } catch (RuntimeException e) {
            status = 500;
            reply = "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Account account(String email) {
        Account account = accounts.get(email);
        if (account == null) {
            throw new Refusal(404, "No account for " + email);
        }
        return account;
    }

    /** email and password of a Basic header, or nothing. */
    private static String[] credentials(String auth) {
        try {
            return new String(Base64.getDecoder().decode(auth.split("^Basic ", 2)[1]), StandardCharsets.UTF_8).split(":", 2);
        } catch (RuntimeException e) {
            return new String[0];
        }
    }

    /** Endpoints reached before a token is registered, then the token check for the rest. */
    private JSONObject serve(String host, String endpoint, String auth, JSONObject in) throws JSONException {
        String cluster = host.replaceFirst("^integration-", "").replaceFirst("\\..*", "");
        switch (endpoint) {
            case "whichCluster":
                return new JSONObject().put("cluster", account(in.getString("email")).cluster);
            case "users": {
                String email = in.getString("email");
                if (accounts.containsKey(email)) {
                    throw new Refusal(409, "Account exists: " + email);
                }
                accounts.put(email, new Account(email, in.getString("password"), in.getString("name"), cluster));
                return new JSONObject().put("email", email);
            }
            case "requestPasswordReset": {
                Account account = account(in.getString("email"));
                account.resetToken = UUID.randomUUID().toString();
                return new JSONObject().put("tokenid", account.resetToken);
            }
            case "resetPassword": {
                // Sent while logged out: the reset token authorises it.
                String tokenId = in.getString("tokenid");
                for (Account account : accounts.values()) {
                    if (tokenId.equals(account.resetToken)) {
                        account.password = in.getString("password");
                        account.resetToken = null;
                        return new JSONObject();
                    }
                }
                throw new Refusal(403, "Unknown reset token");
            }
            case "addToken":
            case "authenticate": {
                String[] credentials = credentials(auth);
                Account account = credentials.length == 2 ? accounts.get(credentials[0]) : null;
                if (account == null || !account.password.equals(credentials[1])) {
                    throw new Refusal(401, "Wrong email or password");
                }
                if (endpoint.equals("addToken")) {
                    tokens.put(in.getString("token"), account);
                }
                return new JSONObject();
            }
        }
        Account account = auth == null || !auth.matches("(OAuth|Bearer) .*") ? null : tokens.get(auth.replaceFirst("\\S* ", ""));
        if (account == null || !account.cluster.equals(cluster)) {
            throw new Refusal(401, "Unknown token");
        }
        return act(account, endpoint, in);
    }

    /** The account's endpoints. Each reads its ids from the request and changes the account's world. */
    private JSONObject act(Account account, String endpoint, JSONObject in) throws JSONException {
        JSONObject reply = new JSONObject();
        switch (endpoint) {
            case "removeToken":
                if (tokens.get(in.getString("token")) == account) {
                    tokens.remove(in.getString("token"));
                }
                return reply;
            case "getWorld":
                return reply.put("username", account.email).put("houses", account.houses);
            case "createHouse": {
                String hid = UUID.randomUUID().toString();
                String token = UUID.randomUUID().toString().replace("-", "");
                account.houses.put(new JSONObject().put("hid", hid).put("house_name", in.getString("name"))
                        .put("location", in.opt("location")).put("house_access_token", token)
                        .put("rooms", new JSONArray()).put("scenes", new JSONArray()));
                return reply.put("hid", hid).put("house_access_token", token);
            }
            case "nameHouse":
                find(account, "hid", in).put("house_name", in.getString("name"));
                return reply;
            case "setLocation":
                find(account, "hid", in).put("location", in.getString("location"));
                return reply;
            case "createRoom": {
                String rid = UUID.randomUUID().toString();
                find(account, "hid", in).getJSONArray("rooms").put(new JSONObject().put("rid", rid)
                        .put("room_name", in.getString("name")).put("loads", new JSONArray()));
                return reply.put("rid", rid);
            }
            case "nameRoom":
                find(account, "rid", in).put("room_name", in.getString("name"));
                return reply;
            case "createLogicalLoad": {
                String llid = UUID.randomUUID().toString();
                find(account, "rid", in).getJSONArray("loads").put(new JSONObject().put("llid", llid)
                        .put("logical_load_name", in.getString("name")).put("dim", 0).put("power", 0)
                        .put("lightpads", new JSONArray()));
                return reply.put("llid", llid);
            }
            case "nameLogicalLoad":
                find(account, "llid", in).put("logical_load_name", in.getString("name"));
                return reply;
            case "associateLogicalLoadToRoom": {
                JSONArray loads = find(account, "rid", in).getJSONArray("loads");
                loads.put(remove(account, "llid", in));
                return reply;
            }
            case "setLogicalLoadLevel": {
                JSONObject load = find(account, "llid", in);
                load.put("dim", in.getInt("level"));
                for (JSONObject pad : pads(load)) {
                    pad.put("dim", in.getInt("level"));
                    for (LightpadDevice device : devices) {
                        if (device.lpid.equals(pad.getString("lpid"))) {
                            device.dim(in.getInt("level"));
                            report(device.lpid, in.getInt("level"));
                        }
                    }
                }
                return reply;
            }
            case "setLogicalLoadGlow":
            case "setLogicalLoadConfig":
            case "setLightpadGlow":
            case "setLightpadConfig": {
                boolean glow = endpoint.endsWith("Glow");
                JSONObject config = glow ? new JSONObject().put("glowIntensity", in.getDouble("glowIntensity"))
                        .put("glowColor", new JSONObject().put("red", in.getInt("red")).put("green", in.getInt("green"))
                        .put("blue", in.getInt("blue")).put("white", in.getInt("white"))) : in.getJSONObject("config");
                for (JSONObject pad : endpoint.startsWith("setLightpad") ? new JSONObject[] {find(account, "lpid", in)}
                        : pads(find(account, "llid", in))) {
                    merge(pad.getJSONObject("config"), config);
                }
                return reply;
            }
            case "createLightpad":
            case "provisionLightpad": {
                // A pad is created named under a load, or provisioned into a load by its own lpid.
                String lpid = in.optString("lpid", UUID.randomUUID().toString());
                Object[] found = find(account.houses, "lpid", lpid);
                if (found != null && endpoint.equals("createLightpad")) {
                    throw new Refusal(409, "Lightpad exists: " + lpid);
                }
                JSONObject load = find(account, "llid", in);
                JSONObject pad = found != null ? remove(account, "lpid", in) : new JSONObject().put("lpid", lpid)
                        .put("name", in.optString("name")).put("custom_gestures", 0).put("dim", load.getInt("dim"))
                        .put("power", 0).put("config", LightpadDevice.factoryConfig());
                load.getJSONArray("lightpads").put(pad.put("is_provisioned", String.valueOf(endpoint.startsWith("provision"))));
                return reply.put("lpid", lpid);
            }
            case "bindGesture": {
                JSONObject pad = find(account, "lpid", in);
                JSONArray llids = in.getJSONArray("llids");
                for (int i = 0; i < llids.length(); i++) {
                    find(account, "llid", new JSONObject().put("llid", llids.getString(i)));
                }
                if (!pad.has("gestures")) {
                    pad.put("gestures", new JSONObject());
                }
                pad.getJSONObject("gestures").put(in.getString("gesture"), llids);
                return reply.put("lpid", pad.put("custom_gestures", 1).getString("lpid"));
            }
            case "unbindGesture": {
                JSONObject pad = find(account, "lpid", in);
                JSONObject gestures = pad.optJSONObject("gestures");
                if (gestures == null || gestures.remove(in.getString("gesture")) == null) {
                    throw new Refusal(404, "No gesture " + in.getString("gesture"));
                }
                pad.put("custom_gestures", gestures.length() > 0 ? 1 : 0);
                return reply;
            }
            case "createScene":
            case "updateScene": {
                JSONArray settings = in.getJSONArray("settings");
                for (int i = 0; i < settings.length(); i++) {
                    find(account, "llid", settings.getJSONObject(i));
                }
                JSONObject scene = endpoint.equals("updateScene") ? find(account, "sid", in)
                        : new JSONObject().put("sid", UUID.randomUUID().toString());
                if (endpoint.equals("createScene")) {
                    find(account, "hid", in).getJSONArray("scenes").put(scene);
                }
                scene.put("scene_name", in.getString("name")).put("settings", settings);
                return reply.put("sid", scene.getString("sid"));
            }
            case "getScene":
                return find(account, "sid", in);
            case "triggerScene": {
                JSONArray settings = find(account, "sid", in).getJSONArray("settings");
                for (int i = 0; i < settings.length(); i++) {
                    act(account, "setLogicalLoadLevel", settings.getJSONObject(i));
                }
                return reply;
            }
            case "deleteHouse":
            case "deleteRoom":
            case "deleteLogicalLoad":
            case "deprovisionLightpad":
            case "deleteScene":
                remove(account, endpoint.equals("deleteHouse") ? "hid" : endpoint.equals("deleteRoom") ? "rid"
                        : endpoint.equals("deleteScene") ? "sid" : endpoint.endsWith("Load") ? "llid" : "lpid", in);
                return reply;
            default:
                throw new Refusal(404, "No endpoint " + endpoint);
        }
    }

    /** The object of the account whose key is the request's value of that key. */
    private JSONObject find(Account account, String key, JSONObject in) throws JSONException {
        Object[] found = find(account.houses, key, in.getString(key));
        if (found == null) {
            throw new Refusal(404, "Unknown " + key + " " + in.getString(key));
        }
        return (JSONObject) found[0];
    }

    /** Searches the list and the rooms, loads, lightpads and scenes under it: {object, its list, the list's owner}. */
    private static Object[] find(JSONArray list, String key, String value) {
        for (int i = 0; i < list.length(); i++) {
            JSONObject object = list.optJSONObject(i);
            if (value.equals(object.optString(key, null))) {
                return new Object[] {object, list};
            }
            for (String children : new String[] {"rooms", "loads", "lightpads", "scenes"}) {
                Object[] found = object.has(children) ? find(object.optJSONArray(children), key, value) : null;
                if (found != null) {
                    return found.length == 2 ? new Object[] {found[0], found[1], object} : found;
                }
            }
        }
        return null;
    }

    private JSONObject remove(Account account, String key, JSONObject in) throws JSONException {
        JSONObject object = find(account, key, in);
        JSONArray list = (JSONArray) find(account.houses, key, in.getString(key))[1];
        for (int i = 0; i < list.length(); i++) {
            if (list.opt(i) == object) {
                list.remove(i);
            }
        }
        return object;
    }

    private static JSONObject[] pads(JSONObject load) throws JSONException {
        JSONArray list = load.getJSONArray("lightpads");
        JSONObject[] pads = new JSONObject[list.length()];
        for (int i = 0; i < pads.length; i++) {
            pads[i] = list.getJSONObject(i);
        }
        return pads;
    }

    private static void merge(JSONObject into, JSONObject from) throws JSONException {
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (from.opt(key) instanceof JSONObject && into.opt(key) instanceof JSONObject) {
                merge(into.getJSONObject(key), from.getJSONObject(key));
            } else {
                into.put(key, from.get(key));
            }
        }
    }
}
