// Stand-in for a lightpad on the house's Wi-Fi: UDP discovery (43770), its local HTTPS API (8443) and its live stream (2708), on one loopback address.
package com.syvotro.lightpad.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One lightpad that exists on the cloud stand-in: its lpid, its load's llid, its level and power
 * and its house's access token are read from the account's world. The HTTPS API serves the
 * commands the app sends and refuses a wrong X-Plum-House-Access-Token; every request it serves
 * goes into its log. A level change is told to every open live stream. While it runs, the cloud's
 * level commands for its load reach it, and it reports its own level changes to the cloud.
 */
public class LightpadDevice {
    public static final int HTTPS_PORT = 8443;

    private final InetAddress address;
    final String lpid;
    private final CloudServer cloud;
    private final String email;
    private String llid, tokenHash;
    private volatile int level, power;
    private final JSONObject config;
    private final JSONObject glow = new JSONObject();
    private final StringBuilder log = new StringBuilder();
    private final List<Socket> streams = new CopyOnWriteArrayList<>();
    private DatagramSocket discovery;
    private ServerSocket streamServer;
    private HttpsServer server;

    /**
     * The pad lpid of the account email on the cloud, answering on address (e.g. "127.0.0.2"). A pad
     * set up over BLE is on the cloud only once provisioned: it reads the cloud again at its first
     * HTTPS request. With no email the pad belongs to whichever account it is provisioned into.
     */
    public LightpadDevice(String address, CloudServer cloud, String email, String lpid) throws Exception {
        this.address = InetAddress.getByName(address);
        this.lpid = lpid;
        this.cloud = cloud;
        this.email = email;
        config = factoryConfig();
        if (email != null) {
            readCloud();
        }
    }

    private void readCloud() throws Exception {
        JSONArray houses = cloud.as(email != null ? email : cloud.owner(lpid), "getWorld", new JSONObject()).getJSONArray("houses");
        for (int h = 0; h < houses.length(); h++) {
            JSONArray rooms = houses.getJSONObject(h).getJSONArray("rooms");
            for (int r = 0; r < rooms.length(); r++) {
                JSONArray loads = rooms.getJSONObject(r).getJSONArray("loads");
                for (int l = 0; l < loads.length(); l++) {
                    JSONArray pads = loads.getJSONObject(l).getJSONArray("lightpads");
                    for (int p = 0; p < pads.length(); p++) {
                        if (pads.getJSONObject(p).getString("lpid").equals(lpid)) {
                            llid = loads.getJSONObject(l).getString("llid");
                            level = pads.getJSONObject(p).getInt("dim");
                            power = pads.getJSONObject(p).getInt("power");
                            StringBuilder hex = new StringBuilder();
                            for (byte b : MessageDigest.getInstance("SHA-256").digest(houses.getJSONObject(h)
                                    .getString("house_access_token").getBytes(StandardCharsets.UTF_8))) {
                                hex.append(String.format("%02x", b & 0xFF));
                            }
                            tokenHash = hex.toString();
                        }
                    }
                }
            }
        }
    }

    /** The config of a new lightpad: every key the app reads, at its factory value. */
    static JSONObject factoryConfig() throws JSONException {
        return new JSONObject().put("dimEnabled", false).put("defaultLevel", 255).put("fadeOnTime", 127)
                .put("fadeOffTime", 127).put("slowFadeTime", 255).put("minimumLevel", 51).put("glowEnabled", true)
                .put("glowIntensity", 1.0).put("glowTimeout", 5).put("pirSensitivity", 350).put("touchRate", 0.5)
                .put("glowColor", new JSONObject().put("red", 0).put("green", 0).put("blue", 0).put("white", 255));
    }

    public void start() throws Exception {
        server = HttpsServer.create(new InetSocketAddress(address, HTTPS_PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(CloudServer.tls()));
        server.createContext("/v2/", this::handle);
        server.start();

        discovery = new DatagramSocket(43770, address);
        streamServer = new ServerSocket(2708, 5, address);
        new Thread(this::answerProbes, "LightpadDevice-discovery").start();
        new Thread(this::acceptStreams, "LightpadDevice-stream").start();
        cloud.devices.add(this);
    }

    public void stop() throws IOException {
        cloud.devices.remove(this);
        server.stop(0);
        discovery.close();
        streamServer.close();
        closeStreams();
    }

    /** Drops every live stream, as a pad that leaves the network. */
    public void closeStreams() throws IOException {
        for (Socket stream : streams) {
            stream.close();
        }
        streams.clear();
    }

    public int streamCount() {
        return streams.size();
    }

    /** lpid, llid, level, power, config, the last glow and the log, as the pad holds them. */
    public synchronized JSONObject state() throws JSONException {
        return new JSONObject().put("lpid", lpid).put("llid", llid).put("level", level).put("power", power)
                .put("config", new JSONObject(config.toString())).put("glow", new JSONObject(glow.toString()))
                .put("log", log.toString());
    }

    /** A touch on the pad itself sets its level; its own link to the cloud reports it. */
    public void touch(int newLevel) throws JSONException {
        dim(newLevel);
        cloud.report(lpid, newLevel);
    }

    /** The level the cloud or a touch sets: the power follows and the streams are told. */
    void dim(int newLevel) throws JSONException {
        level = newLevel;
        power = power(level);
        tell(new JSONObject().put("type", "dimmerchange").put("level", level));
    }

    /** A 60 W lamp on a 0-255 dimmer. */
    static int power(int level) {
        return level * 60 / 255;
    }

    private void answerProbes() {
        byte[] buffer = new byte[64];
        while (!discovery.isClosed()) {
            try {
                DatagramPacket probe = new DatagramPacket(buffer, buffer.length);
                discovery.receive(probe);
                if (new String(probe.getData(), 0, probe.getLength(), StandardCharsets.US_ASCII).equals("PLUM")) {
                    byte[] reply = ("PLUM lightpad " + lpid + " " + HTTPS_PORT).getBytes(StandardCharsets.US_ASCII);
                    discovery.send(new DatagramPacket(reply, reply.length, probe.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void acceptStreams() {
        while (!streamServer.isClosed()) {
            try {
                streams.add(streamServer.accept());
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    /** Each event object is followed by a JSON string token, which the app's reader takes as its end. */
    private void tell(JSONObject event) {
        byte[] bytes = (event + "\"\\n\"").getBytes(StandardCharsets.UTF_8);
        // The cloud's commands and the pad's own requests write from different threads.
        synchronized (streams) {
            for (Socket stream : streams) {
                try {
                    stream.getOutputStream().write(bytes);
                    stream.getOutputStream().flush();
                } catch (IOException e) {
                    streams.remove(stream);
                }
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (llid == null) {
                readCloud();
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        String command = exchange.getRequestURI().getPath().substring("/v2/".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String reply;
        synchronized (this) {
            try {
                JSONObject in = body.isEmpty() ? new JSONObject() : new JSONObject(body);
                if (!tokenHash.equals(exchange.getRequestHeaders().getFirst("X-Plum-House-Access-Token"))) {
                    status = 403;
                    reply = "{\"error\":\"Wrong house access token\"}";
                } else if (!in.optString("lpid", lpid).equals(lpid) || !in.optString("llid", llid).equals(llid)) {
                    status = 404;
                    reply = "{\"error\":\"Not this lightpad\"}";
                } else {
                    reply = serve(command, in);
                }
                if (reply == null) {
                    status = 404;
                    reply = "{\"error\":\"No command " + command + "\"}";
                }
            } catch (JSONException e) {
                status = 400;
                reply = "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
            }
            log.append(command).append(' ').append(status).append(' ').append(body).append('\n');
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String serve(String command, JSONObject in) throws JSONException {
        switch (command) {
            case "getLightpadMetrics":
                return new JSONObject().put("lpid", lpid).put("level", level).put("power", power).toString();
            case "setLogicalLoadLevel":
                touch(in.getInt("level"));
                return "{}";
            case "setLogicalLoadGlow":
            case "setLightpadGlow":
                for (String key : new String[] {"glowIntensity", "red", "green", "blue", "white", "timeout", "fade"}) {
                    glow.put(key, in.get(key));
                }
                return "{}";
            case "setLogicalLoadConfig":
            case "setLightpadConfig":
                JSONObject changes = in.getJSONObject("config");
                for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    config.put(key, changes.get(key));
                }
                // The pad's own link to the cloud gives it the new config, which the app's next sync reads.
                cloud.as(email != null ? email : cloud.owner(lpid), command, new JSONObject(in.toString()).put("llid", llid).put("lpid", lpid));
                tell(new JSONObject().put("type", "configchange"));
                return "{}";
            case "getLightpadLogsGzipped":
                return log.toString();
            default:
                return null;
        }
    }
}
