/*
 * Runs a foreground VPN that routes only DNS_ADDR into a tunnel, answers blocked names with
 * NXDOMAIN and forwards other queries to an upstream resolver over protected sockets.
 * onStartCommand checks the entitlement and resets the counters. It then calls establish, which
 * builds the tunnel and starts the reader thread, and starts a once-a-second ticker that charges
 * used time and stops protection when the entitlement runs out. The reader parses each IPv4/UDP
 * packet and hands allowed queries to a six-thread pool; the reader and the pool share the tunnel
 * output under writeLock. Static fields expose running state, counters and recent blocked names to
 * the UI, and stopProtection is the teardown shared by the stop action, the timer, revoke and
 * destroy.
 */
package app.clearad.android.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import app.clearad.android.MainActivity;
import app.clearad.android.core.Blocklist;
import app.clearad.android.core.Entitlement;
import app.clearad.android.core.Prefs;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * ClearAd Shield: a VPN that intercepts DNS lookups to block ads.
 *
 * It creates a fake DNS server at 10.111.222.1 and routes ONLY that address
 * into the tunnel. So the only traffic we ever see is DNS, on demand, while
 * protection is on. Nothing else is intercepted.
 */
public class AdVpnService extends VpnService {

    /**
     * onStartCommand treats this action as a stop request, and the notification's Pause button
     * sends it.
     */
    public static final String ACTION_STOP = "app.clearad.android.STOP";

    static final String DNS_ADDR = "10.111.222.1";
    static final String TAG = "ClearAd";

    /**
     * running gates both the ticker and the DNS loop, and each loop exits on its next check once
     * it is false. tunnelUp is set only after establish gets a descriptor, so running can be true
     * while tunnelUp is false.
     */
    public static volatile boolean running = false;
    public static volatile boolean tunnelUp = false;
    /**
     * Both counters are reset at each start. total counts every parsed query, including ones whose
     * name could not be read.
     */
    public static final AtomicInteger total = new AtomicInteger();   // names looked up since start
    public static final AtomicInteger blocked = new AtomicInteger(); // of those, ads/trackers

    /** Fired on the main thread when state changes so the UI can refresh. */
    public static volatile Runnable listener;

    /**
     * Guarded by locking on the deque itself. It holds at most 40 distinct names, and a repeated
     * name moves to the front.
     */
    private static final Deque<String> recent = new ArrayDeque<>();   // newest first, capped

    /**
     * Returns a copy made under the lock, so callers can iterate while the DNS thread keeps
     * updating the deque.
     */
    public static List<String> recentBlocked() {
        synchronized (recent) {
            return new ArrayList<>(recent);
        }
    }

    /**
     * Reads the volatile listener once, so a concurrent clear cannot cause a null post.
     */
    private static void changed() {
        Runnable l = listener;
        if (l != null) new Handler(Looper.getMainLooper()).post(l);
    }

    private ParcelFileDescriptor tun;
    private Thread dnsLoop;
    private ExecutorService pool;
    private Thread ticker;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * This default is replaced by the "upstream" preference in onStartCommand.
     */
    private String upstream = "1.1.1.1";
    /**
     * Serializes tunnel writes from the DNS thread and the pool workers so that whole packets
     * never interleave.
     */
    private final Object writeLock = new Object();
    private Blocklist list;
    private Entitlement ent;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopProtection("stopped");
            return START_NOT_STICKY;
        }
        // A repeated start while running keeps the existing tunnel and threads.
        if (running) return START_STICKY;

        ent = Prefs.ent(this);
        list = Blocklist.get(this);
        upstream = Prefs.get(this).getS("upstream", upstream);
        createChannels();
        // Goes foreground with id 1 before the entitlement check. The ticker refreshes the same
        // id, and stopForeground removes it.
        startForeground(1, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);

        if (!ent.active(System.currentTimeMillis())) {
            // Nothing left today: never bring up a tunnel the user cannot see protecting them.
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        // The trial only begins once the entitlement is known to be active; a new trial's balance
        // replaces the notification's empty one at once.
        if (ent.startTrialIfNew(System.currentTimeMillis()))
            startForeground(1, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);

        // The counters are reset only after the entitlement and trial steps have passed.
        running = true;
        total.set(0);
        blocked.set(0);
        // establish may leave tun null, either without permission or after a failure, but the
        // ticker below starts either way.
        establish();
        ticker = new Thread(this::tick, "clearad-timer");
        ticker.start();
        changed();
        return START_STICKY;
    }

    private void establish() {
        // prepare returns a non-null Intent while user consent is still needed. A service cannot
        // show that dialog, so the method returns with tun still null.
        if (prepare(this) != null) {
            // No permission yet (user has not approved the dialog). Stay in
            // "browser only" mode instead of crash-looping.
            Log.i(TAG, "no VPN permission: browser-only mode");
            return;
        }
        try {
            // A single /32 interface address and a single /32 route mean the tunnel only sees
            // traffic sent to DNS_ADDR. Blocking mode makes the reads in dnsLoop wait for packets.
            Builder b = new Builder()
                    .setSession("ClearAd")
                    .addAddress("10.111.222.2", 32)
                    .addDnsServer(DNS_ADDR)
                    .addRoute(DNS_ADDR, 32)
                    .setBlocking(true);
            // Keep our own traffic out of the tunnel.
            try { b.addDisallowedApplication(getPackageName()); } catch (PackageManager.NameNotFoundException ignored) {}
            // Every app the user taps "off" in the exempted list is taken out of
            // the tunnel at the OS level.
            for (String pkg : Prefs.get(this).exempt()) {
                // Packages that are not installed throw NameNotFoundException and are skipped.
                try { b.addDisallowedApplication(pkg); } catch (PackageManager.NameNotFoundException ignored) {}
            }
            tun = b.establish();
        } catch (Exception e) {
            Log.e(TAG, "establish failed", e);
        }
        // Without a descriptor no pool or reader thread is created, and tunnelUp stays false.
        if (tun == null) return;
        tunnelUp = true;

        // At most six upstream lookups run at once, and further queries queue behind them.
        pool = Executors.newFixedThreadPool(6);
        dnsLoop = new Thread(this::dnsLoop, "clearad-dns");
        dnsLoop.start();
    }

    private void tick() {
        long last = System.currentTimeMillis();
        int n = 0;
        while (running) {
            try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
            long now = System.currentTimeMillis();
            // If a sleep ends 40 s late, only 5000 ms is charged. A clock moved backwards gives a
            // negative difference, which is clamped to 0.
            long elapsed = Math.max(0, Math.min(now - last, 5000)); // ignore big gaps (process suspension)
            last = now;
            ent.use(elapsed, now);
            if (!ent.active(now)) {
                // Teardown is posted to the main thread, and the ticker returns at once so it
                // cannot post a second stop.
                main.post(() -> stopProtection("Out of time"));
                return;
            }
            n++;
            // Every 15th tick reposts notification 1 so the minutes shown stay current, while the
            // UI listener fires on every tick.
            if (n % 15 == 0) getSystemService(NotificationManager.class).notify(1, notification());
            changed();
        }
    }

    private void stopProtection(String reason) {
        // When already stopped the method only ends the service, so a later call such as onDestroy
        // after onRevoke does not store the blocked count twice.
        if (!running && tun == null) { stopSelf(); return; }
        running = false;
        tunnelUp = false;
        // Closing the descriptor makes the pending read in dnsLoop fail and end that thread.
        // shutdownNow drops queued forwards, and any later execute call is rejected.
        try { if (tun != null) tun.close(); } catch (IOException ignored) {}
        tun = null;
        if (pool != null) pool.shutdownNow();
        // Adds this session's blocked count to the stored total.
        Prefs.get(this).addBlocked(blocked.get());
        stopForeground(STOP_FOREGROUND_REMOVE);
        // Only the ticker passes this reason. The alert uses id 2 on the "alerts" channel, so it
        // stays after notification 1 is removed.
        if ("Out of time".equals(reason)) {
            Notification n = new Notification.Builder(this, "alerts")
                    .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
                    .setContentTitle("Protection paused")
                    .setContentText("Today's free time is used up. Watch an ad, pick a plan, or come back after midnight.")
                    .setContentIntent(open())
                    .setAutoCancel(true)
                    .build();
            getSystemService(NotificationManager.class).notify(2, n);
        }
        changed();
        stopSelf();
    }

    private PendingIntent open() {
        // Request code 0 keeps this PendingIntent apart from the stop action's service
        // PendingIntent, which uses code 1.
        return PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
    }

    private void createChannels() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Both channels must exist before the notifications that name them are posted.
        nm.createNotificationChannel(new NotificationChannel(
                "protection", "Protection status", NotificationManager.IMPORTANCE_LOW));
        nm.createNotificationChannel(new NotificationChannel(
                "alerts", "Time alerts", NotificationManager.IMPORTANCE_DEFAULT));
    }

    private Notification notification() {
        long now = System.currentTimeMillis();
        // Loads the entitlement if it has not been set yet.
        if (ent == null) ent = Prefs.ent(this);
        long until = ent.paidUntil(now);
        // Paid time shows an end date. Otherwise the balance is divided by Entitlement.MINUTE with
        // integer division, so partial minutes are dropped.
        String text = until > 0
                ? "Protected until " + new SimpleDateFormat("d MMM", Locale.getDefault()).format(new Date(until))
                : (ent.balanceMs(now) / Entitlement.MINUTE) + " min left today";
        PendingIntent stop = PendingIntent.getService(this, 1,
                new Intent(this, AdVpnService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, "protection")
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle("ClearAd protection is on")
                .setContentText(text)
                .setOngoing(true)
                .setContentIntent(open())
                .addAction(new Notification.Action.Builder(null, "Pause", stop).build())
                .build();
    }

    // ---- DNS loop: read a packet, block fast-path or forward upstream --------

    private void dnsLoop() {
        // Both streams wrap the tunnel's descriptor. They are not closed here, because tun.close
        // releases it.
        FileInputStream in = new FileInputStream(tun.getFileDescriptor());
        FileOutputStream out = new FileOutputStream(tun.getFileDescriptor());
        byte[] buf = new byte[32767];
        try {
            while (running) {
                int len = in.read(buf);
                if (len <= 0) continue;
                // The packet is copied because buf is reused by the next read while a pool worker
                // may still hold the packet.
                byte[] pkt = new byte[len];
                System.arraycopy(buf, 0, pkt, 0, len);
                handle(pkt, out);
            }
        } catch (IOException e) {
            if (running) Log.w(TAG, "loop ended: " + e.getMessage());
        }
    }

    private void handle(byte[] pkt, FileOutputStream out) {
        // Requires a 20-byte IPv4 header plus an 8-byte UDP header, version 4 and protocol 17. Any
        // other packet is dropped silently.
        if (pkt.length < 28 || (pkt[0] >> 4) != 4 || (pkt[9] & 0xff) != 17) return;
        // The header length is counted in 4-byte words. For example, first byte 0x45 gives 5*4 =
        // 20, so UDP starts at offset 20 and DNS at 28.
        int ihl = (pkt[0] & 0x0f) * 4;
        if (pkt.length < ihl + 8) return;
        // The 16 bits at ihl+2 are the UDP destination port.
        if (Dns.u16(pkt, ihl + 2) != 53) return; // only DNS
        // The UDP length minus its 8-byte header, clipped to the bytes actually read. For example,
        // a UDP length of 40 gives a 32-byte DNS message, and anything under 12 cannot hold a DNS
        // header.
        int udpLen = Dns.u16(pkt, ihl + 4) - 8;
        udpLen = Math.min(udpLen, pkt.length - (ihl + 8));
        if (udpLen < 12) return;
        byte[] query = new byte[udpLen];
        System.arraycopy(pkt, ihl + 8, query, 0, udpLen);

        String name = Dns.qname(query);
        // Counted before the block check, so a query with a null name adds to total but never to
        // blocked.
        total.incrementAndGet();
        if (name != null && list.isBlocked(name)) {
            blocked.incrementAndGet();
            synchronized (recent) {
                recent.remove(name);
                recent.addFirst(name);
                while (recent.size() > 40) recent.removeLast();
            }
            // Answered on this thread from the query bytes alone, with no upstream traffic.
            write(Dns.wrap(pkt, ihl, Dns.nxdomain(query)), out);
            return;
        }
        // A query read just before a stop shut the pool is dropped.
        try { pool.execute(() -> forward(pkt, ihl, query, out)); } catch (RejectedExecutionException ignored) {}
    }

    private void forward(byte[] pkt, int ihl, byte[] query, FileOutputStream out) {
        try (DatagramSocket s = new DatagramSocket()) {
            protect(s); // critical: keeps these packets OUT of the tunnel
            // An upstream reply that never arrives ends after 3 s with a timeout, which is logged,
            // and the client gets no answer.
            s.setSoTimeout(3000);
            s.connect(InetAddress.getByName(upstream), 53);
            s.send(new DatagramPacket(query, query.length));
            // Bytes of a reply beyond 4096 are dropped by the receive.
            byte[] resp = new byte[4096];
            DatagramPacket rp = new DatagramPacket(resp, resp.length);
            s.receive(rp);
            byte[] body = new byte[rp.getLength()];
            System.arraycopy(resp, 0, body, 0, body.length);
            // wrap reuses the query packet's addresses and source port, so the reply appears to
            // come from DNS_ADDR port 53.
            write(Dns.wrap(pkt, ihl, body), out);
        } catch (IOException e) {
            Log.w(TAG, "forward failed: " + e.getMessage());
        }
    }

    private void write(byte[] packet, FileOutputStream out) {
        try {
            // Each packet goes to the tunnel in a single write while the lock is held.
            synchronized (writeLock) { out.write(packet); }
        } catch (IOException e) {
            Log.w(TAG, "write failed: " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        // Destroyed without a stop request: close the tunnel and keep the session's count too.
        stopProtection("stopped");
        running = false;
        tunnelUp = false;
        if (pool != null) pool.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onRevoke() {
        // VPN permission revoked: stop cleanly.
        stopProtection("stopped");
    }
}
