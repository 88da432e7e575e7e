/*
 * Drives AdVpnService through a tunnel backed by a file. Shadows replace the VPN builder so that
 * establish opens a temp file and protect accepts every socket. Tests append hand-built IPv4/UDP
 * DNS queries to that file and read back whatever the service writes after them. AdVpnService's
 * static state (running, tunnelUp, blocked and total counts) is read directly, and tearDown clears
 * running and destroys the service.
 */
package app.clearad.android.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;

import app.clearad.android.Fresh;
import app.clearad.android.MainActivity;
import app.clearad.android.Screens;
import app.clearad.android.core.Blocklist;
import app.clearad.android.core.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Both shadows apply to every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AdVpnServiceTest.Tunnel.class, AdVpnServiceTest.Protect.class})
public class AdVpnServiceTest {

    /**
     * The system's side of the VPN, which this host lacks: the builder records the apps taken out,
     * and the tunnel it establishes is a file that the test writes packets into.
     */
    @Implements(VpnService.Builder.class)
    public static class Tunnel {
        /**
         * Replaced in setUp before each test; establish opens it read-write, so the service reads
         * queries from and writes replies to the same file the test appends to.
         */
        static File file;
        /**
         * Static, so setUp clears it; the order of adds is kept so a test can check it.
         */
        static final List<String> disallowed = new ArrayList<>();
        @RealObject VpnService.Builder builder;

        /**
         * These settings are accepted and dropped; returning the real builder keeps the service's
         * chained calls working.
         */
        @Implementation protected VpnService.Builder setSession(String session) { return builder; }
        @Implementation protected VpnService.Builder addAddress(String address, int prefix) { return builder; }
        @Implementation protected VpnService.Builder addDnsServer(String address) { return builder; }
        @Implementation protected VpnService.Builder addRoute(String address, int prefix) { return builder; }
        @Implementation protected VpnService.Builder setBlocking(boolean blocking) { return builder; }

        @Implementation protected VpnService.Builder addDisallowedApplication(String pkg) {
            disallowed.add(pkg);
            return builder;
        }

        /**
         * Each establish call opens a new descriptor on the current temp file.
         */
        @Implementation protected ParcelFileDescriptor establish() throws Exception {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    /** The system keeps a protected socket out of the tunnel; here every socket is outside it already. */
    @Implements(VpnService.class)
    public static class Protect extends ShadowVpnService {
        @Implementation protected boolean protect(DatagramSocket socket) { return true; }
    }

    private Context app;
    private ServiceController<AdVpnService> service;
    // File length the test has already seen; reply returns only bytes past it.
    private long written;

    @Before public void setUp() throws Exception {
        Fresh.process();
        app = RuntimeEnvironment.getApplication();
        Tunnel.file = File.createTempFile("tun", ".bin");
        Tunnel.disallowed.clear();
        // With no prepare intent, VpnService.prepare returns null, which the platform treats as
        // consent already given.
        ShadowVpnService.setPrepareResult(null);
    }

    @After public void tearDown() {
        // running is static and outlives the service, so it is cleared even when no service was
        // started.
        AdVpnService.running = false;
        if (service != null) service.destroy();
    }

    private void start() {
        // One create and one start command must bring the tunnel up, or the test fails here.
        service = Robolectric.buildService(AdVpnService.class).create().startCommand(0, 1);
        assertTrue(AdVpnService.tunnelUp);
    }

    /** An IPv4/UDP DNS query for an A record, from 10.111.222.2:port to the tunnel's resolver. */
    static byte[] query(String name, int port) {
        ByteArrayOutputStream dns = new ByteArrayOutputStream();
        // DNS header: id 0x1234, which replies are checked for, then flags with recursion desired,
        // one question and zero other records.
        dns.writeBytes(new byte[]{0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        // Each label is written as a length byte followed by its ASCII bytes, so "x.example.org"
        // becomes 1 x 7 example 3 org.
        for (String label : name.split("\\.")) {
            dns.write(label.length());
            dns.writeBytes(label.getBytes(StandardCharsets.US_ASCII));
        }
        // A zero byte ends the name, followed by type A (1) and class IN (1).
        dns.writeBytes(new byte[]{0, 0, 1, 0, 1});
        byte[] body = dns.toByteArray();
        // 28 bytes are a 20-byte IPv4 header plus an 8-byte UDP header; the checksums are left
        // zero.
        byte[] p = new byte[28 + body.length];
        // Version 4 with a header of five 32-bit words.
        p[0] = 0x45;
        // Total length, high byte first.
        p[2] = (byte) (p.length >> 8);
        p[3] = (byte) p.length;
        // TTL 64, and protocol 17 for UDP.
        p[8] = 64;
        p[9] = 17;
        System.arraycopy(new byte[]{10, 111, (byte) 222, 2, 10, 111, (byte) 222, 1}, 0, p, 12, 8);
        p[20] = (byte) (port >> 8);
        p[21] = (byte) port;
        // Destination port 53; its high byte stays zero.
        p[23] = 53;
        // UDP length covers its own 8-byte header plus the DNS body.
        p[24] = (byte) ((8 + body.length) >> 8);
        p[25] = (byte) (8 + body.length);
        System.arraycopy(body, 0, p, 28, body.length);
        return p;
    }

    /** Writes a packet into the tunnel and returns the packet written back, or null after two seconds. */
    private byte[] send(byte[] packet) throws Exception {
        append(packet);
        return reply();
    }

    private void append(byte[] packet) throws Exception {
        // Append mode keeps earlier queries and replies in place, so the offsets in written stay
        // valid.
        try (FileOutputStream out = new FileOutputStream(Tunnel.file, true)) {
            out.write(packet);
        }
        written = Tunnel.file.length();
    }

    private byte[] reply() throws Exception {
        long end = System.currentTimeMillis() + 2000;
        while (Tunnel.file.length() == written && System.currentTimeMillis() < end) Thread.sleep(10);
        // The extra 50 ms lets a reply that is still being written land completely before the
        // read.
        Thread.sleep(50);
        if (Tunnel.file.length() == written) return null;
        try (RandomAccessFile f = new RandomAccessFile(Tunnel.file, "r")) {
            // The reply is every byte added since written; for example, a file of 150 bytes with
            // written at 100 yields 50 bytes.
            byte[] reply = new byte[(int) (f.length() - written)];
            f.seek(written);
            f.readFully(reply);
            // Moving written past this reply makes the next read start after it.
            written = f.length();
            return reply;
        }
    }

    @Test public void listedNamesAndTheirChildrenAreAnsweredNxdomainAtOnce() throws Exception {
        start();
        byte[] q = query("ads.doubleclick.net", 40000);
        byte[] reply = send(q);
        // Addressed back to the asker: from the resolver's address and port 53, to its port.
        assertArrayEquals(Arrays.copyOfRange(q, 16, 20), Arrays.copyOfRange(reply, 12, 16));
        assertArrayEquals(Arrays.copyOfRange(q, 12, 16), Arrays.copyOfRange(reply, 16, 20));
        assertEquals(53, Dns.u16(reply, 20));
        assertEquals(40000, Dns.u16(reply, 22));
        // The reply's 20-byte IP header is expected to give 0 from Dns.checksum.
        assertEquals(0, Dns.checksum(reply, 0, 20));
        // Same id and question, answer flag set, RCODE 3.
        assertEquals(0x1234, Dns.u16(reply, 28));
        assertEquals(0x83, reply[31] & 0xff);
        // From byte 40 onward (20 IP, 8 UDP and 12 DNS header bytes), the question comes back byte
        // for byte.
        assertArrayEquals(Arrays.copyOfRange(q, 40, q.length), Arrays.copyOfRange(reply, 40, reply.length));

        // The listed name itself is blocked, not only the names under it.
        assertEquals(0x83, send(query("doubleclick.net", 40001))[31] & 0xff);
        // Oldest first: the first blocked name leads.
        assertEquals(Arrays.asList("doubleclick.net", "ads.doubleclick.net"), AdVpnService.recentBlocked());
        // Both queries were blocked, so both counters stand at 2.
        assertEquals(2, AdVpnService.blocked.get());
        assertEquals(2, AdVpnService.total.get());

        // The notification's Pause action stops protection and keeps the session's count.
        service.withIntent(new Intent(app, AdVpnService.class).setAction(AdVpnService.ACTION_STOP)).startCommand(0, 2);
        assertFalse(AdVpnService.running);
        assertFalse(AdVpnService.tunnelUp);
        // The two blocks remain recorded in Prefs after the stop.
        assertEquals(2, Prefs.get(app).blockedTotal());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test public void recentlyBlockedNamesCanBeAllowedAndBlockedAgain() throws Exception {
        start();
        send(query("ads.doubleclick.net", 40004));
        // Tab 3 lists recently blocked names; the taps match content descriptions that put the
        // action before the name.
        MainActivity a = Screens.launch(3).get();
        Screens.tap(a, "Recently blocked. See what was blocked and allow a site");
        Screens.tap(a, "Allow ads.doubleclick.net");
        assertEquals(Collections.singleton("ads.doubleclick.net"), Prefs.get(app).allowed());
        assertFalse(Blocklist.get(app).isBlocked("ads.doubleclick.net"));
        assertTrue(Screens.texts(a).contains("ALLOWED BY YOU\nads.doubleclick.net\nBlock again\n"));
        Screens.tap(a, "Block again ads.doubleclick.net");
        assertTrue(Prefs.get(app).allowed().isEmpty());
        assertTrue(Blocklist.get(app).isBlocked("ads.doubleclick.net"));
        assertNotNull(Screens.view(a, "Allow ads.doubleclick.net"));
    }

    @Test public void theTunnelTakesOnlyDnsAndLeavesOutChosenApps() throws Exception {
        Prefs.get(app).setExempt(new HashSet<>(Arrays.asList("com.example.reader")));
        start();
        // The app's own package comes first, then each exempt package.
        assertEquals(Arrays.asList(app.getPackageName(), "com.example.reader"), Tunnel.disallowed);
        byte[] tcp = query("ads.doubleclick.net", 40003);
        // Protocol 6 (TCP) gets no reply.
        tcp[9] = 6;
        assertNull(send(tcp));
        byte[] otherPort = query("ads.doubleclick.net", 40003);
        // Destination port 54 gets no reply.
        otherPort[23] = 54;
        assertNull(send(otherPort));
        // Neither ignored packet was counted; only the proper query below raises total to 1.
        assertEquals(0, AdVpnService.total.get());
        assertNotNull(send(query("ads.doubleclick.net", 40003)));
        assertEquals(1, AdVpnService.total.get());
    }

    @Test public void runningOutOfTimeStopsProtectionAndSaysSo() throws Exception {
        start();
        // One millisecond of balance is enough to run out while protection runs.
        Prefs.get(app).put("balanceMs", 1);
        // The test polls for up to 60 rounds of 50 ms, three seconds in all, and idles the main
        // looper each round so work the service posts there can run.
        for (int i = 0; i < 60 && AdVpnService.running; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(AdVpnService.running);
        Notification paused = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2);
        assertEquals("Protection paused", paused.extras.getString(Notification.EXTRA_TITLE));

        // With no time left, a new start brings up no tunnel and leaves the foreground at once.
        ServiceController<AdVpnService> again = Robolectric.buildService(AdVpnService.class).create().startCommand(0, 1);
        assertFalse(AdVpnService.running);
        assertFalse(AdVpnService.tunnelUp);
        assertTrue(shadowOf(again.get()).isStoppedBySelf());
    }

    @Test public void otherNamesGoToTheUpstreamResolverAndTheAnswerComesBack() throws Exception {
        // Pointing upstream at loopback lets the test play the resolver on port 53.
        Prefs.get(app).putS("upstream", "127.0.0.1");
        // An allowed name is forwarded like any other name rather than answered as blocked.
        Prefs.get(app).setAllowed(new HashSet<>(Arrays.asList("ads.doubleclick.net")));
        try (DatagramSocket resolver = new DatagramSocket(53, InetAddress.getByName("127.0.0.1"))) {
            resolver.setSoTimeout(3000);
            start();
            for (String name : new String[]{"example.org", "ads.doubleclick.net"}) {
                byte[] q = query(name, 40002);
                append(q);
                DatagramPacket asked = new DatagramPacket(new byte[512], 512);
                resolver.receive(asked);
                // The resolver receives exactly the DNS body, the query without its 28 header
                // bytes.
                assertArrayEquals(Arrays.copyOfRange(q, 28, q.length),
                        Arrays.copyOf(asked.getData(), asked.getLength()));
                // The answer is the query plus four extra bytes, with the response bit set and the
                // last byte set to 7, so the reply must carry it through unchanged.
                byte[] answer = Arrays.copyOf(asked.getData(), asked.getLength() + 4);
                answer[2] |= (byte) 0x80;
                answer[answer.length - 1] = 7;
                resolver.send(new DatagramPacket(answer, answer.length, asked.getSocketAddress()));
                byte[] reply = reply();
                // The reply goes back to the asker's port 40002 with the answer intact after the
                // headers.
                assertEquals(40002, Dns.u16(reply, 22));
                assertArrayEquals(answer, Arrays.copyOfRange(reply, 28, reply.length));
            }
        }
        // Neither name was blocked, so nothing is counted or listed as recently blocked.
        assertEquals(0, AdVpnService.blocked.get());
        assertTrue(AdVpnService.recentBlocked().isEmpty());
    }
}
