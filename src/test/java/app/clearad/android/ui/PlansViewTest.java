/*
 * Covers the Plans tab and activation codes: listing a plan and buying it through a chat link,
 * License.verify's checks of form, signature, device and issue time, and how Entitlement stacks
 * redeemed grants. Codes are made in the test with a freshly generated P-256 key pair. The helper
 * verify checks them against that key's public half, while the Activate button on screen refuses
 * them, as theAppRefusesEveryCodeUnderItsOwnKey shows.
 */
package app.clearad.android.ui;

import static app.clearad.android.Screens.launch;
import static app.clearad.android.Screens.tap;
import static app.clearad.android.Screens.texts;
import static app.clearad.android.Screens.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.widget.EditText;

import app.clearad.android.BuildConfig;
import app.clearad.android.Fresh;
import app.clearad.android.MainActivity;
import app.clearad.android.core.Entitlement;
import app.clearad.android.core.License;
import app.clearad.android.core.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PlansViewTest {
    private static final long DAY = Entitlement.DAY;
    private Application app;
    private String device;
    private KeyPair ours;
    private long now;

    @Before public void setUp() throws Exception {
        Fresh.process();
        app = RuntimeEnvironment.getApplication();
        // The device ID is read once and used both inside codes and in expected screen texts.
        device = Prefs.get(app).deviceId();
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        ours = g.generateKeyPair();
        now = System.currentTimeMillis();
    }

    /** A code as the seller makes it: CA1.payload.signature, both URL-safe base64. */
    private static String code(PrivateKey key, String device, long issuedAt, int days, String id) throws Exception {
        // Fields are joined by "|" in this order: prefix, device, plan, issue time in ms, days and
        // id; these same bytes are both signed and encoded.
        byte[] payload = ("CA1|" + device + "|MONTH|" + issuedAt + "|" + days + "|" + id).getBytes(StandardCharsets.UTF_8);
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(key);
        s.update(payload);
        // URL-safe base64 without padding keeps "+", "/" and "=" out of the code.
        Base64.Encoder b = Base64.getUrlEncoder().withoutPadding();
        return "CA1." + b.encodeToString(payload) + "." + b.encodeToString(s.sign());
    }

    private License.Result verify(String code) {
        return License.verify(code, device, now, ours.getPublic());
    }

    @Test public void plansAreListedAndBuyingSendsPlanAndDeviceOnWhatsApp() {
        MainActivity a = launch(2).get();
        // Tab 2 is the Plans screen; the expected strings rely on texts coming out one per line.
        assertTrue(texts(a).contains("Monthly  ·  PKR 399\n30 days, most popular\n"));
        assertTrue(texts(a).contains("Your device ID\n" + device + "\n"));
        tap(a, "Buy Monthly");
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertTrue(sent.getDataString().startsWith("https://wa.me/" + BuildConfig.WHATSAPP_NUMBER + "?text="));
        String text = sent.getData().getQueryParameter("text");
        // The message text is passed as the assertion message, so a failure shows what was sent.
        assertTrue(text, text.contains("Monthly plan (PKR 399)") && text.contains("My device ID: " + device));
    }

    @Test public void theAppRefusesEveryCodeUnderItsOwnKey() throws Exception {
        MainActivity a = launch(2).get();
        EditText field = (EditText) view(a, "Code");
        field.setText("hello");
        tap(a, "Activate");
        assertTrue(texts(a).contains("That is not a ClearAd code.\n"));

        app.getSystemService(ClipboardManager.class).setPrimaryClip(
                ClipData.newPlainText("code", code(ours.getPrivate(), device, now, 30, "7")));
        tap(a, "Paste");
        tap(a, "Activate");
        assertTrue(texts(a).contains("This code is not valid.\n"));
        // The refused code leaves the entitlement untouched, still NEW.
        assertEquals(Entitlement.State.NEW, Prefs.ent(a).state(now));
    }

    @Test public void codesAreCheckedForFormSignatureDeviceAndDate() throws Exception {
        // A wrong prefix, and a code with only two dot-separated parts, are both rejected as not a
        // code.
        assertEquals("That is not a ClearAd code.", verify("CA2.abc.def").error);
        assertEquals("That is not a ClearAd code.", verify("CA1.abc").error);
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        assertEquals("This code is not valid.", verify(code(g.generateKeyPair().getPrivate(), device, now, 30, "1")).error);
        String good = code(ours.getPrivate(), device, now, 30, "1");
        String[] parts = good.split("\\.");
        // Reusing the payload as the signature keeps the form valid but fails the signature check.
        assertEquals("This code is not valid.", verify(parts[0] + "." + parts[1] + "." + parts[1]).error);
        assertEquals("This code was made for a different phone.",
                verify(code(ours.getPrivate(), "AAAA-BBBB-CC", now, 30, "1")).error);
        // An issue time two days ahead is refused as a clock problem, while one just under a day
        // ahead passes below.
        assertEquals("Check your phone's date and time.",
                verify(code(ours.getPrivate(), device, now + 2 * DAY, 30, "1")).error);

        // A day of clock skew, a lower-case device and a code pasted across lines still pass.
        License.Result r = verify(code(ours.getPrivate(), device.toLowerCase(Locale.ROOT), now + DAY - 1000, 30, "1")
                .replaceAll("(.{20})", "$1\n "));
        // The error string is the assertion message, so a failure says why the code was refused.
        assertTrue(r.error, r.ok());
        assertEquals(30, r.grant.days);
        assertEquals("1", r.grant.id);
    }

    @Test public void aRedeemedCodeCountsOnceStacksAndShowsAsAPlan() throws Exception {
        Entitlement ent = Prefs.ent(app);
        assertTrue(ent.redeem(verify(code(ours.getPrivate(), device, now, 30, "123")).grant, now));
        // The same id redeemed again returns false; a new id with 7 days adds onto the 30, which
        // gives now plus 37 days.
        assertFalse(ent.redeem(verify(code(ours.getPrivate(), device, now, 30, "123")).grant, now));
        assertTrue(ent.redeem(verify(code(ours.getPrivate(), device, now, 7, "12")).grant, now));
        assertEquals(now + 37 * DAY, ent.paidUntil(now));
        assertEquals(Entitlement.State.PAID, ent.state(now));

        // The expected date is formatted as "d MMM yyyy" in the default locale, as the screens are
        // expected to show it.
        String until = new SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(new Date(now + 37 * DAY));
        MainActivity a = launch(0).get();
        // Tab 0 shows the plan banner with its end date and no ad offer.
        assertTrue(texts(a).contains("PLAN ACTIVE\n" + until + "\n"));
        assertTrue(texts(a).contains("No ads needed on your plan\nExtend my plan\n"));
        tap(a, "Plans");
        assertTrue(texts(a).contains("Your plan is active until " + until + "."));

        // After the plan the trial is on, so the state is FREE and not NEW.
        assertEquals(Entitlement.State.FREE, ent.state(now + 38 * DAY));
    }
}
