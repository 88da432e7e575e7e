/*
 * Checks an activation code made of three dot-separated parts: the literal CA1, a base64url
 * payload and a base64url signature. The SHA256withECDSA signature over the decoded payload bytes
 * is verified with the given key before the payload is parsed into six pipe-separated fields. The
 * device and issue-time fields are then checked. verify never throws and returns a Result holding
 * either a Grant, which Entitlement.redeem consumes, or a message meant for the user.
 */
package app.clearad.android.core;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/** Verifies CA1 codes offline against an EC public key. */
public final class License {
    private License() {
    }

    /**
     * Expects base64 of an X.509-encoded EC public key and throws if the text or key is malformed.
     */
    public static PublicKey key(String base64) throws Exception {
        return KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }

    public static final class Grant {
        public final String device;
        public final String plan;
        public final long issuedAt;
        public final int days;
        public final String id;

        Grant(String device, String plan, long issuedAt, int days, String id) {
            this.device = device;
            this.plan = plan;
            this.issuedAt = issuedAt;
            this.days = days;
            this.id = id;
        }
    }

    /**
     * As built by verify, exactly one of grant and error is non-null.
     */
    public static final class Result {
        public final Grant grant;
        public final String error;

        Result(Grant grant, String error) {
            this.grant = grant;
            this.error = error;
        }

        public boolean ok() {
            return grant != null;
        }
    }

    /** Verify one code. The message is the signed UTF-8 payload: CA1|DEVICE|PLAN|TS|DAYS|ID. */
    public static Result verify(String code, String thisDevice, long now, PublicKey publicKey) {
        try {
            // All whitespace is removed, so codes pasted with spaces or line breaks still parse.
            String[] parts = code.trim().replaceAll("\\s+", "").split("\\.");
            if (parts.length != 3 || !parts[0].equals("CA1"))
                return new Result(null, "That is not a ClearAd code.");
            // Characters outside the URL-safe alphabet throw, and the catch below reports that as
            // invalid.
            byte[] payload = Base64.getUrlDecoder().decode(parts[1]);
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initVerify(publicKey);
            signature.update(payload);
            // Fields are parsed only after the signature passes.
            if (!signature.verify(Base64.getUrlDecoder().decode(parts[2])))
                return new Result(null, "This code is not valid.");
            String[] fields = new String(payload, StandardCharsets.UTF_8).split("\\|");
            if (fields.length != 6 || !fields[0].equals("CA1"))
                return new Result(null, "This code is not valid.");
            // Compared without regard to case, against the id format built in Prefs.
            if (!fields[1].equalsIgnoreCase(thisDevice))
                return new Result(null, "This code was made for a different phone.");
            long issuedAt = Long.parseLong(fields[3]);
            // An issue time up to 24 h ahead of now is accepted. With now = 0, any timestamp up to
            // 86,400,000 passes.
            if (issuedAt > now + 24 * 60 * 60 * 1000L)
                return new Result(null, "Check your phone's date and time.");
            // Non-numeric timestamp or day fields throw NumberFormatException and end as "not
            // valid".
            return new Result(new Grant(fields[1], fields[2], issuedAt, Integer.parseInt(fields[4]), fields[5]), null);
        } catch (Exception e) {
            return new Result(null, "This code is not valid.");
        }
    }
}
