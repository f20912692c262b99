package com.syvotro.lightpad.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This is where all of the Lightpad Discovery protocol and logic is implemented
 * including the sending and receiving of the UDP packets and the handling of
 * timeouts, the socket and thread used for these methods
 *
 * Call closeDiscovery() to close the discovery socket, call discoverLightpad(int lightpadId) to probe
 * the stored address of that particular lightpad, or call sendBroadcast() to send a universal broadcast
 */
class LightpadDiscovery {

    /**
     * This is the thread that owns the discovery socket, sends the probes and receives the replies
     */
    private class DiscoveryThread extends Thread {

        private DatagramSocket socket;
        private boolean closed = false;
        private CopyOnWriteArrayList<InetAddress> targets = new CopyOnWriteArrayList<>();

        private static final int DISCOVERY_TIMEOUT = 300;

        DiscoveryThread() {
            super("Discovery");
        }

        private void handlePacket(DatagramPacket packet) {
            String reply = new String(packet.getData(), 0, packet.getLength());
            Log.d("LightpadDiscovery", "Packet: " + reply);
            String[] parts = reply.split(" ");
            if (parts.length == 4 && parts[0].equals("PLUM")) {
                try {
                    Log.d("LightpadDiscovery", "Lightpad found: " + packet.getAddress());
                    LightpadDiscovery.this.onLightpadFound(parts[2], packet.getAddress(), Integer.parseInt(parts[3]));
                } catch (NumberFormatException e) {
                    Log.e("LightpadDiscovery", "Port has invalid format", e);
                }
            }
        }

        private void sendProbes() {
            if (socket == null || socket.isClosed()) {
                Log.e("LightpadDiscovery", "Socket is null or closed");
                return;
            }
            byte[] data = {0x50, 0x4c, 0x55, 0x4d};
            try {
                while (targets.size() > 0) {
                    InetAddress address = targets.remove(0);
                    if (address == null) {
                        continue;
                    }
                    Log.d("LightpadDiscovery", "Sending out datagram: " + address);
                    socket.send(new DatagramPacket(data, data.length, address, 43770));
                }
            } catch (IOException e) {
                Log.w("LightpadDiscovery", "IO exception during send", e);
            }
        }

        private synchronized void openSocket() {
            if (closed) {
                return;
            }
            try {
                socket = new DatagramSocket(null);
                socket.setReuseAddress(true);
                socket.setBroadcast(true);
                socket.bind(null);
                socket.setSoTimeout(DISCOVERY_TIMEOUT);
            } catch (IOException e) {
                Log.e("LightpadDiscovery", "IO Exception creating socket", e);
            }
        }

        /**
         * Closes the socket for the lightpad discovery thread
         */
        private synchronized void closeSocket() {
            if (socket != null) {
                socket.close();
                socket = null;
            }
        }

        /**
         * Called from other threads: closes the socket, so the thread's receive fails and the
         * thread ends, and keeps a socket from being opened later
         */
        synchronized void close() {
            closed = true;
            if (socket != null) {
                socket.close();
            }
        }

        /**
         * Queues a probe to the broadcast address of the current Wi-Fi network
         */
        void broadcast() {
            try {
                addTarget(broadcastAddress());
            } catch (IOException e) {
                Log.w("LightpadDiscovery", "IO exception for broadcast", e);
            }
        }

        /**
         * Add target for broadcast to be sent to in the discovery thread
         */
        void addTarget(InetAddress target) {
            targets.add(target);
        }

        @Override
        public void run() {
            byte[] buffer = new byte[1024];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

            openSocket();

            while (socket != null) {
                sendProbes();
                try {
                    socket.receive(packet);
                    handlePacket(packet);
                } catch (SocketTimeoutException e) {
                    // Receive expecting timeouts
                } catch (IOException e) {
                    Log.w("LightpadDiscovery", "Receiving IO Exception", e);
                    closeSocket();
                    return;
                }
            }
        }
    }

    private final DiscoveryThread discoveryThread = new DiscoveryThread();
    private final PlumProvider provider;
    private final SQLiteDatabase database;

    LightpadDiscovery(PlumProvider provider, SQLiteDatabase database) {
        this.provider = provider;
        this.database = database;
        discoveryThread.start();
        scanDatabase(null);
    }

    private void scanDatabase(String where) {
        // Probe the stored address of every matching lightpad the controller does not already know
        LightpadController controller = provider.getLightpadController();
        Cursor c = null;
        try {
            c = database.query("LIGHTPAD",
                    new String[]{"_ID", "ip_address"},
                    where, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                do {
                    if (controller.isConnected(c.getInt(0))) {
                        continue;
                    }
                    String ipAddress = c.getString(1);
                    if (ipAddress != null) {
                        try {
                            if (ipAddress.startsWith("/")) {
                                ipAddress = ipAddress.substring(1);
                            }
                            InetAddress addr = InetAddress.getByName(ipAddress);
                            Log.d("LightpadDiscovery", "Lightpad address suggested, sending broadcast (" + addr + ")");
                            LightpadDiscovery.this.discoveryThread.addTarget(addr);
                        } catch (UnknownHostException ex) {
                            Log.e("LightpadDiscovery", "Unknown host exception with address: " + ipAddress);
                        }
                    }
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private void onLightpadFound(String lpid, InetAddress address, int port) {
        Log.d("LightpadDiscovery", "Lightpad Found: " + address + ':' + port);
        provider.getLightpadController().onLightpadFound(lpid, address, port);
    }

    private InetAddress broadcastAddress() throws IOException {
        Context context = provider.getContext();
        if (context == null) {
            return null;
        }
        WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiMgr.getDhcpInfo();
        if (dhcpInfo == null || dhcpInfo.ipAddress == 0) {
            // Fall back to the 10.x.x.x network
            if (dhcpInfo == null) {
                dhcpInfo = new DhcpInfo();
            }
            dhcpInfo.ipAddress = 10;
            dhcpInfo.netmask = 255;
        }
        final int broadcast = (dhcpInfo.ipAddress & dhcpInfo.netmask) | ~dhcpInfo.netmask;
        byte[] quads = new byte[4];
        for (int index = 0; index < 4; index++) {
            quads[index] = (byte) (broadcast >> index * 8);
        }

        return InetAddress.getByAddress(quads);
    }

    void closeDiscovery() {
        discoveryThread.close();
    }

    void discoverLightpad(int lightpadId) {
        scanDatabase("_ID = " + lightpadId);
    }

    void sendBroadcast() {
        discoveryThread.broadcast();
    }
}
