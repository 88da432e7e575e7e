package app.clearad.android.vpn;

import java.util.Locale;

/** Minimal DNS parsing and packet building. */
public final class Dns {
    private Dns() {}

    public static int u16(byte[] b, int p) { return ((b[p] & 0xff) << 8) | (b[p + 1] & 0xff); }

    /** Extract the question name (lowercased, no trailing dot), or null. */
    public static String qname(byte[] dns) {
        StringBuilder sb = new StringBuilder();
        // 12 skips the fixed DNS header. Bytes are taken as single chars, and an empty name yields
        // "" rather than null.
        int p = 12;
        while (p < dns.length) {
            int len = dns[p] & 0xff;
            if (len == 0) break;
            if ((len & 0xc0) != 0) return null; // compression: not expected in a query
            p++;
            if (p + len > dns.length) return null;
            if (sb.length() > 0) sb.append('.');
            for (int i = 0; i < len; i++) sb.append((char) dns[p + i]);
            p += len;
        }
        return sb.toString().toLowerCase(Locale.ROOT);
    }

    /** A minimal NXDOMAIN reply built from the query bytes. */
    public static byte[] nxdomain(byte[] q) {
        int p = 12;
        while (p < q.length && (q[p] & 0xff) != 0) p += (q[p] & 0xff) + 1;
        // Only the header and first question are kept, and anything after them is dropped.
        int end = Math.min(p + 5, q.length); // 0 + QTYPE + QCLASS
        byte[] r = new byte[end];
        System.arraycopy(q, 0, r, 0, end);
        // 0x80 marks a response and only the RD bit is copied, so opcode, AA and TC are zeroed.
        r[2] = (byte) (0x80 | (q[2] & 0x01)); // QR=1, RD from query
        // 0x80 is RA and the low nibble 3 is RCODE NXDOMAIN.
        r[3] = (byte) 0x83;                   // RA, NXDOMAIN
        r[11] = 0;                            // ARCOUNT
        r[10] = 0;
        r[9] = 0;                             // NSCOUNT
        r[8] = 0;
        r[7] = 0;                             // ANCOUNT
        r[6] = 0;
        return r;
    }

    public static int checksum(byte[] b, int off, int len) {
        int sum = 0;
        // One's-complement sum of 16-bit words, with carries folded back into 16 bits.
        for (int i = 0; i < len; i += 2) sum += u16(b, off + i);
        while ((sum >> 16) != 0) sum = (sum & 0xffff) + (sum >> 16);
        return ~sum & 0xffff;
    }

    /** Wrap a DNS reply as an IPv4/UDP packet aimed back at the client. */
    public static byte[] wrap(byte[] query, int ihl, byte[] dnsResp) {
        // The reply always uses a 20-byte IPv4 header. A 33-byte DNS reply gives 61.
        int total = 20 + 8 + dnsResp.length;
        byte[] p = new byte[total];
        p[0] = 0x45;
        p[2] = (byte) (total >> 8);
        p[3] = (byte) total;
        p[6] = 0x40;                  // don't fragment
        p[8] = 64;                    // ttl
        p[9] = 17;                    // udp
        System.arraycopy(query, 16, p, 12, 4); // src = original destination
        System.arraycopy(query, 12, p, 16, 4); // dst = client source
        // Computed while bytes 10–11 are still zero, as the checksum requires.
        int ck = checksum(p, 0, 20);
        p[10] = (byte) (ck >> 8);
        p[11] = (byte) ck;
        // 53 fits in the low byte, so the high byte stays zero.
        p[21] = 53;                   // udp src = port 53
        p[22] = query[ihl];           // udp dst = original src port
        p[23] = query[ihl + 1];
        int ulen = 8 + dnsResp.length;
        p[24] = (byte) (ulen >> 8);
        p[25] = (byte) ulen;
        // udp checksum left zero (optional over IPv4)
        System.arraycopy(dnsResp, 0, p, 28, dnsResp.length);
        return p;
    }
}
