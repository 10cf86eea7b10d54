// Stand-in for the P2P tunnel library (com.peergine.tunnel.android.pgJniTunnel), with plain sockets and threads:
// ConnectAdd listens on the requested loopback address and relays every connection to the address the peer
// stands for, the system property "pgtunnel.peer.<peerId>" ("host:port") or else the requested target address.
// Errors: -1 for a call out of order or a bad address, -13 when the listen port is taken.
// Events to the callback: 1 when a peer's tunnel listens, 2 when it closes; the parameter is the peer id.
package com.peergine.tunnel.android;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class pgJniTunnel {
    private static final int ERR_STATE = -1;
    private static final int ERR_PORT_BUSY = -13;
    private static final Map<String, String> peerAuth = new ConcurrentHashMap<>();
    private static final Map<String, Tunnel> tunnels = new ConcurrentHashMap<>();
    private static volatile OnCallback callback;
    private static volatile boolean started;

    public interface OnCallback {
        void EventProc(int iEvent, String sParam);
    }

    public static class OutVersion {
        public String sVersion;
    }

    public static class OutClientAddr {
        public String sClientAddr;
    }

    public static class OutPeerInfo {
        public String sPeerID;
        public int iType;
        public String sAddrLocal;
        public String sAddrRemote;
        public String sTunnelLocal;
        public String sTunnelRemote;
        public String sPrivateRemote;
    }

    public static void CallbackSet(OnCallback cb) {
        callback = cb;
    }

    public static int Start(String sCfgFile, String sSysInfo) {
        started = new File(sCfgFile).isFile();
        return started ? 0 : ERR_STATE;
    }

    public static void Stop() {
        started = false;
        for (String peer : tunnels.keySet()) {
            close(peer);
        }
    }

    /** Type 0 logs in; there is no server to reach, so it succeeds once started. */
    public static int Control(int iType, String sParam) {
        return started && iType == 0 ? 0 : ERR_STATE;
    }

    public static int VersionGet(OutVersion out) {
        out.sVersion = "1.0-local";
        return 0;
    }

    public static int PeerAuthSet(String sPeerID, String sPassword) {
        if (sPeerID == null || sPeerID.isEmpty()) {
            return ERR_STATE;
        }
        peerAuth.put(sPeerID, sPassword == null ? "" : sPassword);
        return 0;
    }

    /** Listens on sClientAddr for the peer (one tunnel per peer) and reports the bound address in out. */
    public static int ConnectAdd(String sSession, String sPeerID, int iType, int iEncrypt, String sTargetAddr,
                                 String sClientAddr, OutClientAddr out) {
        if (!started || !peerAuth.containsKey(sPeerID)) {
            return ERR_STATE;
        }
        String target = System.getProperty("pgtunnel.peer." + sPeerID, sTargetAddr);
        close(sPeerID);
        ServerSocket server = null;
        try {
            server = new ServerSocket();
            server.bind(address(sClientAddr));
        } catch (BindException e) {
            closeQuietly(server);
            return ERR_PORT_BUSY;
        } catch (IOException | RuntimeException e) {
            closeQuietly(server);
            return ERR_STATE;
        }
        Tunnel tunnel = new Tunnel(sPeerID, server, target);
        tunnels.put(sPeerID, tunnel);
        tunnel.start();
        out.sClientAddr = tunnel.local;
        event(1, sPeerID);
        return 0;
    }

    /** The peer's tunnel: type 0 (on this machine), the local listen address and the relayed target. */
    public static int PeerInfoGet(String sPeerID, OutPeerInfo out) {
        Tunnel tunnel = sPeerID == null ? null : tunnels.get(sPeerID);
        if (tunnel == null) {
            return ERR_STATE;
        }
        out.sPeerID = sPeerID;
        out.iType = 0;
        out.sAddrLocal = tunnel.local;
        out.sTunnelLocal = tunnel.local;
        out.sAddrRemote = tunnel.target;
        out.sTunnelRemote = tunnel.target;
        out.sPrivateRemote = tunnel.target;
        return 0;
    }

    private static void close(String peer) {
        Tunnel tunnel = tunnels.remove(peer);
        if (tunnel != null) {
            closeQuietly(tunnel.server);
        }
    }

    private static void event(int iEvent, String sParam) {
        OnCallback cb = callback;
        if (cb != null) {
            cb.EventProc(iEvent, sParam);
        }
    }

    private static InetSocketAddress address(String hostPort) {
        int colon = hostPort.lastIndexOf(':');
        return new InetSocketAddress(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1)));
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
            // already closed
        }
    }

    /** Copies one direction; when both are done, or either fails, both sockets close. */
    private static void pump(final Socket from, final Socket to, final AtomicInteger open) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean clean = false;
                try {
                    InputStream in = from.getInputStream();
                    OutputStream out = to.getOutputStream();
                    byte[] buffer = new byte[16384];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                    to.shutdownOutput();
                    clean = true;
                } catch (IOException ignored) {
                    // the other side went away
                }
                if (!clean || open.decrementAndGet() == 0) {
                    closeQuietly(from);
                    closeQuietly(to);
                }
            }
        }, "pgtunnel-pump");
        thread.setDaemon(true);
        thread.start();
    }

    private static final class Tunnel extends Thread {
        final String peer;
        final ServerSocket server;
        final String target;
        final String local;

        Tunnel(String peer, ServerSocket server, String target) {
            super("pgtunnel-" + peer);
            setDaemon(true);
            this.peer = peer;
            this.server = server;
            this.target = target;
            this.local = server.getInetAddress().getHostAddress() + ":" + server.getLocalPort();
        }

        @Override
        public void run() {
            while (!server.isClosed()) {
                Socket client;
                try {
                    client = server.accept();
                } catch (IOException e) {
                    break;
                }
                try {
                    Socket upstream = new Socket();
                    upstream.connect(address(target), 10000);
                    AtomicInteger open = new AtomicInteger(2);
                    pump(client, upstream, open);
                    pump(upstream, client, open);
                } catch (IOException | RuntimeException e) {
                    closeQuietly(client);
                }
            }
            tunnels.remove(peer, this);
            event(2, peer);
        }
    }
}
