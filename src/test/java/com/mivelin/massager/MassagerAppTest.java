/*
 * Robolectric tests drive the app from its manifest launcher into MainActivity and check, through
 * shadows, the vibrator pattern and amplitudes, card highlighting, the foreground service
 * notification, the rating dialog and store links, the interstitial ad and the share and rate
 * buttons. Each test gets its activity from launch(), which also checks that the launcher finishes
 * and hands over to MainActivity. Helpers press the power image with raw touch events and count
 * dialogs relative to an earlier total, because shown dialogs stay recorded for the rest of a
 * test.
 */
package com.mivelin.massager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;

import com.xw.repo.BubbleSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MassagerAppTest {
    /**
     * The application Robolectric builds from the manifest; its shadow queues every started
     * activity and service, and the tests take them off that queue in order.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the manifest's launcher activity, as the device would, and the activity that it opens. */
    private MainActivity launch() throws Exception {
        // Resolved from the manifest's launcher entry instead of naming the splash class, so a
        // change of launcher is followed without editing this helper.
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs the lifecycle up to resume, and the launcher must have called finish by
        // then.
        Activity splash = Robolectric.buildActivity(launcher, start).setup().get();
        assertTrue(splash.isFinishing());
        // getNextStartedActivity removes the oldest recorded start, so the splash's intent is
        // consumed here and later calls in a test see only activities started afterwards.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // MainActivity is built from the exact intent the splash sent, so anything it carries
        // reaches the activity as it would on a device.
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    private static ShadowVibrator vibrator(Context context) {
        // The shadow records the last vibrate call's pattern and repeat index and whether it is
        // still running.
        return shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE));
    }

    private static AppCompatImageView touchPower(MainActivity main) {
        AppCompatImageView play = main.findViewById(R.id.iv_play);
        // A down followed by an up makes one press; callers that press four or five times count on
        // each call being exactly one action.
        play.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        play.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        return play;
    }

    private static void clickButton(MainActivity main, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Matches views of the activity window whose text contains the given text, ignoring case,
        // so dialogs in their own windows are not searched; exactly one match keeps the click
        // unambiguous.
        main.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        found.get(0).performClick();
    }

    private static AlertDialog fifthActionDialog(MainActivity main) {
        // Dialogs from earlier steps of the same test stay in ShadowDialog's list, so the counts
        // are compared with the size taken here, not with zero.
        int shown = ShadowDialog.getShownDialogs().size();
        for (int i = 0; i < 4; i++) {
            touchPower(main);
        }
        // Four presses must show no dialog and the fifth exactly one.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        touchPower(main);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // android.R.id.message is the AlertDialog's message view, so the dialog is identified by
        // showing the app's rate string.
        assertEquals(main.getString(R.string.rate), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    @Test
    public void launcherOpensMainActivityWithSixteenCardsAndStartsTheService() throws Exception {
        MainActivity main = launch();
        for (int n = 1; n <= 16; n++) {
            // findViewWithTag gives null for a missing tag and null is never an instance of
            // CardView, so a missing card fails the assertion below instead of throwing.
            View card = main.getWindow().getDecorView().findViewWithTag("p" + n);
            assertTrue(card instanceof CardView);
            assertEquals(View.VISIBLE, card.getVisibility());
        }
        // The service intent is expected to be queued by MainActivity's setup, before any user
        // action.
        assertEquals(ForegroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void serviceRunsInForegroundWithItsNotification() throws Exception {
        MainActivity main = launch();
        // Robolectric does not run a started service by itself, so the queued intent is used to
        // build it and deliver one start command with flags 0 and start id 1.
        ForegroundService service = Robolectric.buildService(ForegroundService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        // getNotificationChannel gives null unless a channel with CHANNEL_ID has been created.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(ForegroundService.CHANNEL_ID));
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Massager", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(main.getResources().getColor(R.color.colorAccent), notification.color);
        assertEquals(R.layout.custom_notification_small, notification.contentView.getLayoutId());
        // The PendingIntent's shadow exposes the intent it wraps, which must lead back to
        // MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void powerButtonStartsThenStopsTheSelectedPattern() throws Exception {
        MainActivity main = launch();
        ShadowVibrator vibrator = vibrator(main);
        AppCompatImageView play = touchPower(main);
        assertTrue(vibrator.isVibrating());
        // The pattern selected by default: 500 ms at amplitude 255 between zero-length steps at
        // amplitude 0, with repeat index 0 so it loops from its start until cancelled.
        assertArrayEquals(new long[]{0, 500, 0}, vibrator.getPattern());
        assertArrayEquals(new int[]{0, 255, 0}, main.vibrationAmplitude);
        assertEquals(0, vibrator.getRepeat());
        // getCreatedFromResId tells which drawable resource the image shows, so the pressed and
        // idle power icons can be told apart.
        assertEquals(R.drawable.power_presssed, shadowOf(play.getDrawable()).getCreatedFromResId());
        touchPower(main);
        assertFalse(vibrator.isVibrating());
        assertEquals(R.drawable.power, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void eachCardSelectsItselfAndVibratesItsOwnPattern() throws Exception {
        MainActivity main = launch();
        ShadowVibrator vibrator = vibrator(main);
        int selection = main.getResources().getColor(R.color.selectionColor);
        List<String> waveforms = new ArrayList<>();
        for (int n = 1; n <= 16; n++) {
            View card = main.getWindow().getDecorView().findViewWithTag("p" + n);
            // A click both selects the card and starts its pattern, so the vibrator is checked
            // after every click.
            card.performClick();
            assertTrue(vibrator.isVibrating());
            // Timings and amplitudes are joined into one string per card so the set below can
            // count distinct waveforms.
            waveforms.add(Arrays.toString(vibrator.getPattern()) + Arrays.toString(main.vibrationAmplitude));
            // Only the clicked card may carry selectionColor; a highlight left on the previous
            // card would fail here.
            for (CardView other : main.list) {
                assertEquals(other == card ? selection : Color.TRANSPARENT, other.getCardBackgroundColor().getDefaultColor());
            }
        }
        // Sixteen distinct strings mean no two cards share both timings and amplitudes.
        assertEquals(16, new HashSet<>(waveforms).size());
        // Index 4 is card p5: 200 ms at amplitude 120, then 100 ms at 0; the slider test starts
        // from these values.
        assertEquals("[0, 200, 100][0, 120, 0]", waveforms.get(4));
    }

    @Test
    public void sliderRestartsThePatternWithNewPauseAndStrengthWithoutCountingAnAction() throws Exception {
        MainActivity main = launch();
        ShadowVibrator vibrator = vibrator(main);
        main.getWindow().getDecorView().findViewWithTag("p5").performClick();
        BubbleSeekBar seekBar = main.findViewById(R.id.seekbar);
        assertEquals(50, seekBar.getProgress());
        int counter = main.counter;
        // The programmatic setProgress reaches the app through the bar's onProgressChanged with
        // fromUser false; from 50 to 80, p5's pause must go from 100 to 105 ms and its amplitude
        // from 120 to 150, without adding to counter.
        seekBar.setProgress(80);
        assertArrayEquals(new long[]{0, 200, 105}, vibrator.getPattern());
        assertArrayEquals(new int[]{0, 150, 0}, main.vibrationAmplitude);
        assertEquals(counter, main.counter);

        View p11 = main.getWindow().getDecorView().findViewWithTag("p11");
        // p11's pattern is checked through its tenth amplitude, index 9, at full strength 255.
        p11.performClick();
        assertTrue(vibrator.isVibrating());
        assertEquals(255, main.vibrationAmplitude[9]);
        // If card clicks are counted like power presses, p5 and three p11 clicks make four, so
        // either slider move below would be the fifth and open the rating dialog had it counted.
        p11.performClick();
        p11.performClick();
        int dialogs = ShadowDialog.getShownDialogs().size();
        seekBar.setProgress(90);
        seekBar.setProgress(95);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // This press stops the running p11 pattern; the slider move after it must not restart the
        // vibration, yet delay_val still changes, to 405 at progress 20.
        touchPower(main);
        seekBar.setProgress(20);
        assertFalse(vibrator.isVibrating());
        assertEquals(405, main.delay_val);
    }

    @Test
    public void fifthActionAsksForRatingYesOpensTheStoreOrItsWebPageNoCloses() throws Exception {
        AlertDialog dialog = fifthActionDialog(launch());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The dialog is dismissed through a message posted to the main looper, so the looper is
        // idled before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());

        dialog = fifthActionDialog(launch());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // With activity checks off, the market: intent counts as started although nothing handles
        // it.
        assertEquals(Uri.parse("market://details?id=com.mivelin.massager"), shadowOf(app).getNextStartedActivity().getData());

        // From here startActivity throws for an intent no activity resolves, so the market: link
        // fails and the app is expected to fall back to the web page.
        shadowOf(app).checkActivities(true);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        // A made-up activity that takes http VIEW intents is registered so that the web fallback
        // resolves.
        ComponentName browser = new ComponentName("browser", "browser.Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        fifthActionDialog(launch()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=com.mivelin.massager"), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void interstitialShowsOnEveryFifthActionWhenReady() throws Exception {
        MainActivity main = launch();
        // launch() makes the stub ad ready through the splash's loadAd, and the first press must
        // use it up by showing it.
        assertTrue(SplashActivity.interstitialAd.isReady());
        touchPower(main);
        assertFalse(SplashActivity.interstitialAd.isReady());
        // After reloading, presses two to five must leave the ad unused and the sixth must show
        // it.
        SplashActivity.interstitialAd.loadAd();
        for (int i = 0; i < 4; i++) {
            touchPower(main);
        }
        assertTrue(SplashActivity.interstitialAd.isReady());
        touchPower(main);
        assertFalse(SplashActivity.interstitialAd.isReady());
    }

    @Test
    public void shareButtonOffersTheStoreLinkViaAChooser() throws Exception {
        clickButton(launch(), "Share");
        // The chooser is checked first, then the ACTION_SEND intent it wraps in EXTRA_INTENT.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Massager", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // contains() allows other text around the store link in the shared message.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=com.mivelin.massager"));
    }

    @Test
    public void rateButtonLaunchesReviewOnlyWithThePlayStore() throws Exception {
        MainActivity main = launch();
        clickButton(main, "Rate");
        // Without the Play Store package the stub's review request fails, and a failure toast is
        // expected.
        assertEquals("Failed! Try again later", ShadowToast.getTextOfLatestToast());

        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        // Once the Play Store package is installed the stub grants the flow and completes it at
        // once, so the toast count must stay at the one from the first click.
        shadowOf(app.getPackageManager()).installPackage(store);
        clickButton(main, "Rate");
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
