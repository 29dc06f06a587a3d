/*
 * Gives the player activity its non-game behaviour: a start count and a rate-us flag kept in the
 * app's default shared preferences, dialogs to rate the app or leave it, a view intent for the
 * more-games address, the banner height to reserve, and fullscreen ads. shouldShowRateUs reads the
 * count that initStat raises and turns false for good once showRateUsDialog stores its flag.
 * addAutoFire starts a self-repeating main-looper post that asks for one fullscreen ad per
 * interval, and onDestroy removes that post.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.secrethq.ads.commonAd.AdCodeTable;
import com.secrethq.ads.commonAd.FullscreenAds;
import com.secrethq.utils.PTConfig;

import org.cocos2dx.lib.html.R;

/**
 * Base of the player: start count, rate-us, exit and more-games behaviour, and the ads.
 */
public class Cocos2dxBaseActivity extends Activity {

    /** Time between two fullscreen ads once auto fire is on. */
    public static final long AUTO_FIRE_INTERVAL_MS = 3 * 60 * 1000;

    /** The rate-us dialog is asked from this start on. */
    private static final int RATE_US_FROM_START = 3;

    /**
     * Banner height in density-independent pixels; getBannerAdHeight turns it into pixels.
     */
    private static final int BANNER_AD_HEIGHT_DP = 50;

    /**
     * Preference key of the start count, raised by initStat and read by getAliveCount.
     */
    private static final String ALIVE_COUNT = "alive_count";
    /**
     * Preference key of the flag that keeps the rate-us dialog from being asked again.
     */
    private static final String RATE_US_SHOWN = "rate_us_shown";

    /**
     * Bound to the main looper, so each ad is asked on the UI thread whatever thread calls
     * addAutoFire.
     */
    private final Handler autoFireHandler = new Handler(Looper.getMainLooper());

    private final Runnable autoFire = new Runnable() {
        @Override
        public void run() {
            addFullscreenAd();
            // Reposting itself keeps one ad per interval going until onDestroy removes the
            // callback.
            autoFireHandler.postDelayed(this, AUTO_FIRE_INTERVAL_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // load acts only while the table is NOT_LOADED, so later starts leave a loading or loaded
        // table as it is.
        AdCodeTable.getInstance().load();
    }

    @Override
    protected void onDestroy() {
        // Removing the pending post ends the chain; otherwise ads would keep being asked for a
        // destroyed activity.
        autoFireHandler.removeCallbacks(autoFire);
        super.onDestroy();
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    protected void initStat() {
        // Read, add one, write back; on a first start the missing key reads as 0 and becomes 1.
        preferences().edit().putInt(ALIVE_COUNT, getAliveCount() + 1).apply();
    }

    protected int getAliveCount() {
        return preferences().getInt(ALIVE_COUNT, 0);
    }

    protected boolean shouldShowRateUs() {
        // With RATE_US_FROM_START at 3, counts 1 and 2 give false, and 3 or more give true until
        // the flag is set.
        return getAliveCount() >= RATE_US_FROM_START
                && !preferences().getBoolean(RATE_US_SHOWN, false);
    }

    protected void showRateUsDialog() {
        // The flag is stored before the dialog shows, so it is asked once whichever button is
        // pressed.
        preferences().edit().putBoolean(RATE_US_SHOWN, true).apply();
        new AlertDialog.Builder(this)
                .setMessage(R.string.rate_us_message)
                .setPositiveButton(R.string.rate_us_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the store listing for this app's own package.
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + getPackageName())));
                    }
                })
                .setNegativeButton(R.string.rate_us_no, null)
                .show();
    }

    protected void showExitDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.exit_message)
                .setPositiveButton(R.string.exit_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton(R.string.exit_no, null)
                .show();
    }

    protected void showMoreActivity() {
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(getString(R.string.more_games_url))));
    }

    protected int getScreenHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    protected int getBannerAdHeight() {
        // Under censor no banner space is reserved.
        if (PTConfig.isUnderCensor(this)) {
            return 0;
        }
        // For example, 50 dp at density 1.5 gives 75 px, and at density 1 gives 50 px.
        return Math.round(BANNER_AD_HEIGHT_DP * getResources().getDisplayMetrics().density);
    }

    protected void addFullscreenAd() {
        FullscreenAds.showFullscreenAd(this);
    }

    protected void addAutoFire() {
        // The first ad from this chain comes one interval after the call, not at once.
        autoFireHandler.postDelayed(autoFire, AUTO_FIRE_INTERVAL_MS);
    }
}
