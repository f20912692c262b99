package com.syvotro.lightpad.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.DhcpInfo;
import android.util.Pair;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.syvotro.lightpad.TestSupport;
import com.syvotro.lightpad.stubs.CloudServer;
import com.syvotro.lightpad.stubs.LightpadDevice;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The provider with the cloud stand-in and one lightpad stand-in on 127.0.0.2. */
public class LightpadLanTest extends CloudCase {
    LightpadDevice pad;
    /**
     * Row ids from home(): {house, room, load, pad}.
     */
    int[] home;
    /**
     * Path of the pad row home() made, used for its address, port, connection and settings.
     */
    String padRow;

    @Before
    public void startPad() throws Exception {
        // DhcpInfo ints are little-endian: 0x0200007F is 127.0.0.2, and a /32 netmask makes the
        // discovery broadcast address the pad's own address.
        TestSupport.wifi(2);
        register();
        home = home();
        padRow = "pad/" + home[3];
        // Its lpid "pad-1" is the one home() gave the pad row, so discovery can fill that row.
        pad = new LightpadDevice("127.0.0.2", cloud, EMAIL, "pad-1");
        pad.start();
        assertEquals(0, refresh());
        // The wait ends only when the connection column reads 2, which discovery and the stream
        // must both reach first.
        await(() -> rows(padRow, "connection"), "2");
    }

    @After
    public void stopPad() throws Exception {
        pad.stop();
    }

    /**
     * A Callable is taken so lambdas that throw, such as JSON reads of the pad's state, can be
     * polled; 200 tries of 50 ms allow about 10 s.
     */
    static void await(Callable<String> actual, String expected) throws Exception {
        for (int i = 0; i < 200 && !expected.equals(actual.call()); i++) {
            Thread.sleep(50);
        }
        // The last assertEquals shows the final value if the wait ran out.
        assertEquals(expected, actual.call());
    }

    @Test
    public void discoveryFillsThePadsAddressOnRefreshAndAfterLogin() throws Exception {
        // Address and port came from discovery, with no address given when the row was made.
        assertEquals("127.0.0.2 8443", rows(padRow, "ip_address") + " " + rows(padRow, "port"));
        // The pad answers every refresh; its open stream is kept, not doubled.
        assertEquals(0, refresh());
        Thread.sleep(1000);
        assertEquals(1, pad.streamCount());
        restartProvider();
        // After the provider restart a bare login leads back to connection 2 with no refresh.
        assertEquals(0, call("login"));
        await(() -> rows(padRow, "connection"), "2");
    }

    @Test
    public void aLevelGoesToThePadAndItsStreamBringsBackLevelAndPower() throws Exception {
        assertEquals(0, update("load/" + home[2], "level", 255));
        await(() -> rows("load/" + home[2], "level"), "255");
        // Level 255 shows as power 60 on both the load and its pad.
        assertEquals("60 60", rows("load/" + home[2], "power") + " " + rows(padRow, "power"));
        assertEquals(255, pad.state().getInt("level"));
        // The level went over the LAN.
        assertTrue(pad.state().getString("log").contains("setLogicalLoadLevel 200"));
    }

    @Test
    public void glowBlinkAndConfigGoToThePad() throws Exception {
        assertEquals(0, call("glow-pad", "_ID", home[2], "red", 200, "green", 10, "blue", 0, "white", 0));
        // optString gives "" until the glow has a red value, so the wait keeps polling.
        await(() -> pad.state().getJSONObject("glow").optString("red"), "200");
        assertEquals(0, call("blink-pad", "_ID", home[3]));
        await(() -> pad.state().getJSONObject("glow").optString("white"), "255");

        // Built by hand, not with values(), so the boolean and ints keep their types instead of
        // becoming strings.
        ContentValues values = new ContentValues();
        values.put("dimEnabled", true);
        values.put("defaultLevel", 128);
        values.put("pirSensitivity", 2);
        assertEquals(1, resolver.update(uri(padRow), values, null, null));
        JSONObject config = pad.state().getJSONObject("config");
        assertEquals("true 128 2", config.getBoolean("dimEnabled") + " " + config.getInt("defaultLevel") + " " + config.getInt("pirSensitivity"));
        assertEquals("128", rows(padRow, "defaultLevel"));
    }

    @Test
    public void aPadWhoseStreamWasRefusedIsStreamedWhenFoundAgain() throws Exception {
        int other = insert("load/" + home[2] + "/pads", "lpid", "pad-2", "name", "By the window");
        TestSupport.wifi(4);
        // At first only a discovery reply comes from 127.0.0.4; nothing takes its stream.
        try (DatagramSocket discovery = new DatagramSocket(43770, InetAddress.getByName("127.0.0.4"))) {
            // The 10 s timeout makes receive fail instead of hanging if no probe comes.
            discovery.setSoTimeout(10000);
            assertEquals(0, refresh());
            // Only the probe's sender address is used; a probe longer than 16 bytes is cut short.
            DatagramPacket probe = new DatagramPacket(new byte[16], 16);
            discovery.receive(probe);
            byte[] reply = "PLUM lightpad pad-2 8443".getBytes();
            discovery.send(new DatagramPacket(reply, reply.length, probe.getSocketAddress()));
            // The reply alone fills the address, though no stream can be opened yet.
            await(() -> rows("pad/" + other, "ip_address"), "127.0.0.4");
        }
        Thread.sleep(500);
        LightpadDevice second = new LightpadDevice("127.0.0.4", cloud, EMAIL, "pad-2");
        second.start();
        try {
            assertEquals(0, refresh());
            await(() -> rows("pad/" + other, "connection"), "2");
        } finally {
            second.stop();
        }
    }

    @Test
    public void aPadThatDropsItsStreamGoesBackToConnectionOne() throws Exception {
        // Past its first event the stream's end reads as the end of the document.
        assertEquals(0, update("load/" + home[2], "level", 128));
        await(() -> rows("load/" + home[2], "level"), "128");
        pad.closeStreams();
        await(() -> rows(padRow, "connection"), "1");
    }

    @Test
    public void anErrorReplyWithoutABodyGivesItsStatus() throws Exception {
        // A pad that refuses with 403 and no body, on the stand-ins' key pair.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(CloudServer.tls()));
        // A length of -1 sends the 403 with no body.
        server.createContext("/", exchange -> { exchange.sendResponseHeaders(403, -1); exchange.close(); });
        server.start();
        try {
            // The PlumRequest is built with null and sent straight to the server's /v2/ URL.
            Pair<Integer, String> reply = new PlumRequest(null).sendLightpadRequest(PlumRequest.LightpadCommand.getLightpadMetrics,
                    new URL("https://127.0.0.1:" + server.getAddress().getPort() + "/v2/"), "token", new JSONObject());
            // The reply pairs status and body, and an empty body leaves "403 " with its trailing
            // space.
            assertEquals("403 ", reply.first + " " + reply.second);
        } finally {
            server.stop(0);
        }
    }
}
