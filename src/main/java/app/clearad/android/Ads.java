package app.clearad.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

import app.clearad.android.core.Prefs;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

/**
 * Rewarded ad: watching one short ad grants 15 more minutes. The entitlement decides whether
 * the offer is allowed and applies the grant on completion.
 *
 * Consent is requested through UMP before the ads SDK is initialized; that needs an Activity.
 */
public final class Ads {
    private static RewardedAd ad;
    private static boolean loading;
    private static boolean started;

    private Ads() {
    }

    public static void init(final Activity act) {
        // Consent or SDK errors are swallowed so ad setup never breaks the calling Activity.
        try {
            final ConsentInformation ci = UserMessagingPlatform.getConsentInformation(act);
            ci.requestConsentInfoUpdate(act, new ConsentRequestParameters.Builder().build(),
                    () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(act, err -> {
                        // Ads start only if consent allows them, even when the form or the
                        // update reports an error.
                        if (ci.canRequestAds()) start(act);
                    }),
                    err -> {
                        if (ci.canRequestAds()) start(act);
                    });
        } catch (Throwable ignored) {
        }
    }

    private static void start(final Activity act) {
        // Both consent callbacks and repeated init() calls can reach here; the SDK is initialized
        // and the first load started only once.
        if (started) return;
        started = true;
        try {
            MobileAds.initialize(act, s -> load(act));
        } catch (Throwable ignored) {
        }
    }

    private static void load(final Activity act) {
        // At most one load runs at a time and at most one ad is cached.
        if (loading || ad != null) return;
        loading = true;
        RewardedAd.load(act, BuildConfig.REWARDED_UNIT_ID, new AdRequest.Builder().build(),
                new RewardedAdLoadCallback() {
                    @Override public void onAdLoaded(RewardedAd loaded) {
                        ad = loaded;
                        loading = false;
                    }

                    @Override public void onAdFailedToLoad(LoadAdError error) {
                        ad = null;
                        loading = false;
                    }
                });
    }

    public static boolean ready() {
        return ad != null;
    }

    /** Explain, then play if a rewarded ad is loaded and a watch is left today; otherwise
     *  show a toast.
     *
     *  <p>{@code onReward} runs when the reward is earned, whether or not the entitlement
     *  grant was applied.
     */
    public static void offer(final Activity act, final Runnable onReward) {
        // The daily limit is checked first, so a user at the limit never triggers a load.
        if (!Prefs.ent(act).canWatchAd(System.currentTimeMillis())) {
            Toast.makeText(act, "No more ads today. You can pick a plan instead.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (ad == null) {
            // Starting a load here lets a later tap find an ad ready.
            load(act);
            Toast.makeText(act, "No ad is ready. Check your internet and try again in a moment.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        new AlertDialog.Builder(act)
                .setTitle("Watch a short ad?")
                .setMessage("Watch one short ad to get 15 more minutes of protection.")
                .setPositiveButton("Watch ad", (d, w) -> show(act, onReward))
                .setNegativeButton("Not now", null)
                .show();
    }

    private static void show(final Activity act, final Runnable onReward) {
        // The ad is taken out of the shared slot before it plays, so a second tap or another offer
        // cannot show the same single-use ad. This also lets load() in the callbacks below fetch a
        // replacement, since load() skips when an ad is cached.
        final RewardedAd current = ad;
        if (current == null) return;
        ad = null;
        current.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override public void onAdDismissedFullScreenContent() {
                // Preload the next ad once this one closes.
                load(act);
            }

            @Override public void onAdFailedToShowFullScreenContent(AdError error) {
                load(act);
            }
        });
        current.show(act, reward -> {
            // Grant happens on the earned reward.
            if (Prefs.ent(act).rewardAdWatched(System.currentTimeMillis())) {
                Toast.makeText(act, "+15 minutes added", Toast.LENGTH_SHORT).show();
            }
            // Called regardless of whether the grant went through.
            if (onReward != null) onReward.run();
        });
    }
}
