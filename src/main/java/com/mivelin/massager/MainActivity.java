/*
 * Main screen of a vibration app: sixteen cards each select a looping vibration pattern, a power
 * button starts and stops it, and a seek bar sets the pause length and strength. A card click
 * highlights that card, stores its tag, counts the interaction, then runPattern rebuilds the
 * duration and amplitude arrays from the current seek bar values and either restarts the vibrator
 * or turns it on through actionPlay. The state shared by all handlers is tag, delay_val, sk_value,
 * isVibrating and the two waveform arrays. plusCounter counts interactions to decide when an
 * interstitial ad or the rating dialog appears. onCreate also starts ForegroundService before
 * wiring the views.
 */
package com.mivelin.massager;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;
import com.xw.repo.BubbleSeekBar;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    AppCompatImageView btnPlay;
    /**
     * Number of counted interactions (card clicks and power toggles), read by plusCounter.
     */
    int counter;
    RelativeLayout powerLayout;
    BubbleSeekBar seekBar;
    Vibrator vibrator;
    /**
     * Holds the cards cv_p1 to cv_p16 in order; the click handler finds the clicked card by
     * comparing view ids.
     */
    List<CardView> list = new ArrayList<>();
    /**
     * Tag of the selected card, "p1" to "p16". runPattern uses it to choose a pattern, and the
     * seek bar reuses it to rebuild that pattern.
     */
    String tag = "p1";
    /**
     * Waveform timing in milliseconds, starting with an off period and then alternating on and
     * off. It must stay the same length as vibrationAmplitude, because createWaveform rejects
     * arrays of different lengths.
     */
    long[] vibrationDuration = {0, 500, 0};
    /**
     * One amplitude per segment of vibrationDuration, 0 to 255, or -1 for the device default. The
     * pre-API-26 path ignores it.
     */
    int[] vibrationAmplitude = {0, 255, 0};
    boolean isVibrating = false;
    /**
     * Pause in milliseconds between pulses. It stays 100 until the seek bar first reports
     * progress.
     */
    int delay_val = 100;
    /**
     * Last seek bar progress; it is added to the base levels below to give pulse strength.
     */
    int sk_value = 50;
    /**
     * Base strength levels added to sk_value; min_lvl is also used alone for the faintest pulses.
     */
    int max_lvl = 155;
    int mid_lvl = 70;
    int min_lvl = 1;

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getWindow().setNavigationBarColor(getResources().getColor(R.color.colorAccent));
        setContentView(R.layout.activity_main);
        startService();
        this.powerLayout = findViewById(R.id.power_layout);
        this.btnPlay = findViewById(R.id.iv_play);
        this.seekBar = findViewById(R.id.seekbar);
        this.vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        this.list.add((CardView) findViewById(R.id.cv_p1));
        this.list.add((CardView) findViewById(R.id.cv_p2));
        this.list.add((CardView) findViewById(R.id.cv_p3));
        this.list.add((CardView) findViewById(R.id.cv_p4));
        this.list.add((CardView) findViewById(R.id.cv_p5));
        this.list.add((CardView) findViewById(R.id.cv_p6));
        this.list.add((CardView) findViewById(R.id.cv_p7));
        this.list.add((CardView) findViewById(R.id.cv_p8));
        this.list.add((CardView) findViewById(R.id.cv_p9));
        this.list.add((CardView) findViewById(R.id.cv_p10));
        this.list.add((CardView) findViewById(R.id.cv_p11));
        this.list.add((CardView) findViewById(R.id.cv_p12));
        this.list.add((CardView) findViewById(R.id.cv_p13));
        this.list.add((CardView) findViewById(R.id.cv_p14));
        this.list.add((CardView) findViewById(R.id.cv_p15));
        this.list.add((CardView) findViewById(R.id.cv_p16));
        // Each card gets its own listener, but every listener runs the same search, so the
        // behaviour does not depend on which card it was attached to.
        for (int i = 0; i < this.list.size(); i++) {
            this.list.get(i).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Walks every card so that exactly one stays highlighted: the clicked card
                    // gets the selection colour and all others become transparent.
                    for (int i = 0; i < MainActivity.this.list.size(); i++) {
                        if (view.getId() == MainActivity.this.list.get(i).getId()) {
                            MainActivity.this.list.get(i).setCardBackgroundColor(MainActivity.this.getResources().getColor(R.color.selectionColor));
                            // Each card needs a tag set in the layout; a null tag would throw here
                            // on toString.
                            MainActivity.this.tag = MainActivity.this.list.get(i).getTag().toString();
                            // Counted before runPattern. When nothing is vibrating, runPattern
                            // calls actionPlay, which counts again, so that click adds two to
                            // counter.
                            MainActivity.this.plusCounter();
                            MainActivity.this.runPattern(MainActivity.this.tag);
                        } else {
                            MainActivity.this.list.get(i).setCardBackgroundColor(MainActivity.this.getResources().getColor(android.R.color.transparent));
                        }
                    }
                }
            });
        }
        // A touch listener is used instead of a click listener so the press can be shown: 5 px of
        // padding while the finger is down, then the toggle on release. Returning true consumes
        // the whole gesture so that ACTION_UP is delivered.
        this.btnPlay.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    MainActivity.this.powerLayout.setPadding(5, 5, 5, 5);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    MainActivity.this.powerLayout.setPadding(0, 0, 0, 0);
                    MainActivity.this.actionPlay();
                }
                return true;
            }
        });
        this.seekBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                // Higher progress shortens the pause between pulses
                MainActivity.this.delay_val = (101 - progress) * 5;
                // Example: progress 50 gives delay_val (101-50)*5 = 255 ms and a strong pulse of
                // 50+155 = 205. Progress 100 gives a 5 ms pause and a pulse of 255.
                MainActivity.this.sk_value = progress;
                // While stopped, the arrays keep the values from the last runPattern call.
                // Pressing power then plays them unchanged until a card is chosen again.
                if (MainActivity.this.isVibrating) {
                    MainActivity.this.runPattern(MainActivity.this.tag);
                }
            }

            public void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {
            }

            public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
            }
        });
    }

    public void startService() {
        Intent intent = new Intent(this, ForegroundService.class);
        intent.putExtra("inputExtra", "Foreground Service Example in Android");
        // ContextCompat uses startForegroundService on API 26 and later and a plain startService
        // below.
        ContextCompat.startForegroundService(this, intent);
    }

    public void stopService() {
        stopService(new Intent(this, ForegroundService.class));
    }

    /**
     * Uses the ad object stored statically on SplashActivity. Any exception from the readiness
     * check or from showing the ad is printed and ignored, so an ad problem does not interrupt the
     * vibration flow.
     */
    private void ShowApplovinInterstitialAd() {
        try {
            if (SplashActivity.interstitialAd.isReady()) {
                SplashActivity.interstitialAd.showAd();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the same API 26 choice as ContextCompat.startForegroundService, spelled out by hand.
     */
    private void startMyService(Context context, Class<?> cls) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, new Intent(context, cls));
        } else {
            context.startService(new Intent(context, cls));
        }
    }

    /**
     * Compares class names against the running-service list. On API 26 and later that list holds
     * only the caller's own services.
     */
    private boolean isMyServiceRunning(Context context, Class<?> cls) {
        for (ActivityManager.RunningServiceInfo info : ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) {
            if (cls.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * counter starts at 0, so the ad is attempted on calls 1, 6, 11 and so on (counter 0, 5, 10),
     * and the rating dialog appears only on the fifth call (counter 4). The increment comes after
     * both checks.
     */
    public void plusCounter() {
        if (this.counter % 5 == 0) {
            ShowApplovinInterstitialAd();
        }
        if (this.counter == 4) {
            rateme();
        }
        this.counter++;
    }

    /**
     * Toggles the vibration and swaps the power icon. isVibrating is updated only after the start
     * or stop call, and every toggle counts toward plusCounter.
     */
    public void actionPlay() {
        if (this.isVibrating) {
            this.btnPlay.setImageResource(R.drawable.power);
            stopVibrating();
            this.isVibrating = false;
        } else {
            this.btnPlay.setImageResource(R.drawable.power_presssed);
            startVibrating();
            this.isVibrating = true;
        }
        plusCounter();
    }

    public void rate() {
        try {
            // Tries the store app's market URI first and falls back to the web page when no
            // activity can handle it.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException unused) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    /**
     * Yes opens the store listing with the same market-then-web fallback, and No just closes the
     * dialog. A failure to build or show the dialog is printed and ignored.
     */
    private void rateme() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.rate));
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    try {
                        MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + MainActivity.this.getPackageName())));
                    } catch (ActivityNotFoundException unused) {
                        MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + MainActivity.this.getPackageName())));
                    }
                    dialogInterface.cancel();
                }
            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
            builder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startVibrating() {
        try {
            // Cancelling first makes the new waveform replace the running one instead of competing
            // with it.
            this.vibrator.cancel();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Repeat index 0 loops the whole array from its first entry until cancel is
                // called. The older overload below uses only the timings, at the default strength.
                this.vibrator.vibrate(VibrationEffect.createWaveform(this.vibrationDuration, this.vibrationAmplitude, 0));
            } else {
                this.vibrator.vibrate(this.vibrationDuration, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopVibrating() {
        this.vibrator.cancel();
    }

    /**
     * Shares a plain-text link to the app's store listing through the system chooser.
     */
    public void shareApp(View view) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        StringBuilder sb = new StringBuilder();
        sb.append("Take a look at this nice app\n\n");
        sb.append("https://play.google.com/store/apps/details?id=" + "com.mivelin.massager" + "\n\n");
        intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
        startActivity(Intent.createChooser(intent, "Share via"));
    }

    /**
     * Starts the Play in-app review flow. If the request fails, a toast is shown; the result of
     * launching the flow is ignored.
     */
    public void rating(View view) {
        try {
            final ReviewManager manager = ReviewManagerFactory.create(this);
            manager.requestReviewFlow().addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                public void onComplete(Task<ReviewInfo> task) {
                    if (task.isSuccessful()) {
                        manager.launchReviewFlow(MainActivity.this, task.getResult()).addOnCompleteListener(new OnCompleteListener<Void>() {
                            public void onComplete(Task<Void> task) {
                            }
                        });
                    } else {
                        Toast.makeText(MainActivity.this, "Failed! Try again later", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a card tag into a looping pattern. The tag is first mapped to an index from 0 to 15,
     * and then both waveform arrays are rebuilt from the current delay_val and sk_value. The new
     * pattern is started, or the vibrator is restarted if it is already running.
     */
    private void runPattern(String str) {
        char patternIndex;
        try {
            // Map the card tag to a pattern index
            switch (str.hashCode()) {
                case 3521:
                    if (str.equals("p1")) {
                        patternIndex = 0;
                        break;
                    }
                    // A string with the same hash but different text gets 65535, which matches no
                    // pattern below.
                    patternIndex = 65535;
                    break;
                case 3522:
                    if (str.equals("p2")) {
                        patternIndex = 1;
                        break;
                    }
                    patternIndex = 65535;
                    break;
                case 3523:
                    if (str.equals("p3")) {
                        patternIndex = 2;
                        break;
                    }
                    patternIndex = 65535;
                    break;
                case 3524:
                    if (str.equals("p4")) {
                        patternIndex = 3;
                        break;
                    }
                    patternIndex = 65535;
                    break;
                case 3525:
                    if (str.equals("p5")) {
                        patternIndex = 4;
                        break;
                    }
                    patternIndex = 65535;
                    break;
                case 3526:
                    if (str.equals("p6")) {
                        patternIndex = 5;
                        break;
                    }
                    patternIndex = 65535;
                    break;
                case 3527:
                    if (str.equals("p7")) {
                        patternIndex = 6;
                        break;
                    }
                    patternIndex = 65535;
                    break;
                case 3528:
                    if (str.equals("p8")) {
                        patternIndex = 7;
                        break;
                    }
                    patternIndex = 65535;
                    break;
                case 3529:
                    if (str.equals("p9")) {
                        patternIndex = 8;
                        break;
                    }
                    patternIndex = 65535;
                    break;
                case 109199:
                    if (str.equals("p10")) {
                        patternIndex = 9;
                        break;
                    }
                    patternIndex = 65535;
                    break;
                case 109200:
                    if (str.equals("p11")) {
                        patternIndex = 10;
                        break;
                    }
                    patternIndex = 65535;
                    break;
                case 109201:
                    if (str.equals("p12")) {
                        patternIndex = 11;
                        break;
                    }
                    patternIndex = 65535;
                    break;
                case 109202:
                    if (str.equals("p13")) {
                        patternIndex = 12;
                        break;
                    }
                    patternIndex = 65535;
                    break;
                case 109203:
                    if (str.equals("p14")) {
                        patternIndex = 13;
                        break;
                    }
                    patternIndex = 65535;
                    break;
                case 109204:
                    if (str.equals("p15")) {
                        patternIndex = 14;
                        break;
                    }
                    patternIndex = 65535;
                    break;
                case 109205:
                    if (str.equals("p16")) {
                        patternIndex = 15;
                        break;
                    }
                    patternIndex = 65535;
                    break;
                default:
                    patternIndex = 65535;
                    break;
            }
            // An unknown tag (65535) matches no case, so the arrays keep the previous pattern, and
            // the step below plays that pattern again.
            switch (patternIndex) {
                case 0:
                    this.vibrationDuration = new long[]{0, 500, 0};
                    this.vibrationAmplitude = new int[]{0, 255, 0};
                    break;
                case 1:
                    // Four default-strength pulses followed by three long strong ones. At progress
                    // 50, each pause is 255 ms and the strong amplitude is 205.
                    this.vibrationDuration = new long[]{0, 200, this.delay_val, 200, this.delay_val, 200, this.delay_val, 200, this.delay_val, 1000, this.delay_val, 1000, this.delay_val, 1000, this.delay_val};
                    this.vibrationAmplitude = new int[]{0, -1, 0, -1, 0, -1, 0, -1, 0, this.sk_value + this.max_lvl, 0, this.sk_value + this.max_lvl, 0, this.sk_value + this.max_lvl, 0};
                    break;
                case 2:
                    // The pause here is five times delay_val: 1275 ms at progress 50.
                    this.vibrationDuration = new long[]{0, 1000, this.delay_val * 5};
                    this.vibrationAmplitude = new int[]{0, 255, 0};
                    break;
                case 3:
                    // Fixed timings with 20 ms gaps, independent of the seek bar.
                    this.vibrationDuration = new long[]{0, 150, 20, 150, 20};
                    this.vibrationAmplitude = new int[]{255, 255, 0, 255, 0};
                    break;
                case 4:
                    this.vibrationDuration = new long[]{0, 200, this.delay_val};
                    this.vibrationAmplitude = new int[]{0, this.sk_value + this.mid_lvl, 0};
                    break;
                case 5:
                    this.vibrationDuration = new long[]{0, 400, this.delay_val};
                    this.vibrationAmplitude = new int[]{0, this.sk_value + this.mid_lvl, 0};
                    break;
                case 6:
                    this.vibrationDuration = new long[]{0, 200, this.delay_val, 200, this.delay_val, 200, this.delay_val, 200, this.delay_val, 1000, this.delay_val, 1000, this.delay_val};
                    this.vibrationAmplitude = new int[]{0, this.min_lvl, 0, this.min_lvl, 0, this.min_lvl, 0, this.min_lvl, 0, this.sk_value + this.max_lvl, 0, this.sk_value + this.max_lvl, 0};
                    break;
                case 7:
                    this.vibrationDuration = new long[]{0, 200, this.delay_val, 200, this.delay_val, 200, this.delay_val, 500, this.delay_val, 500, this.delay_val, 500, this.delay_val, 1000, this.delay_val, 500, this.delay_val, 500, this.delay_val, 500, this.delay_val};
                    this.vibrationAmplitude = new int[]{0, this.min_lvl, 0, this.min_lvl, 0, this.min_lvl, 0, this.sk_value, 0, this.sk_value, 0, this.sk_value, 0, this.sk_value + this.max_lvl, 0, this.sk_value, 0, this.sk_value, 0, this.sk_value, 0};
                    break;
                case 8:
                    this.vibrationDuration = new long[]{0, 100, 50, 100, 50, 200, 50, 500, 50, 100, 20};
                    this.vibrationAmplitude = new int[]{0, 255, 0, 255, 0, 255, 0, 255, 0, 255, 0};
                    break;
                case 9:
                    this.vibrationDuration = new long[]{0, 100, this.delay_val, 100, this.delay_val, 100, this.delay_val};
                    // Three rising pulses: min_lvl, then sk_value+1, then sk_value+155. At
                    // progress 50 these are 1, 51 and 205.
                    this.vibrationAmplitude = new int[]{0, this.min_lvl, 0, this.sk_value + this.min_lvl, 0, this.sk_value + this.max_lvl, 0};
                    break;
                case 10:
                    this.vibrationDuration = new long[]{0, 1000, this.delay_val, 1000, this.delay_val, 1000, this.delay_val, 1000, this.delay_val, 1000, this.delay_val, 1000, this.delay_val, 1000, this.delay_val};
                    // Math.min keeps the largest entries within 255. At progress 50, sk_value+180
                    // = 230 passes unchanged; at progress 100 it would be 280 and is cut to 255.
                    this.vibrationAmplitude = new int[]{0, this.sk_value + this.max_lvl, 0, this.sk_value + this.min_lvl, 0, this.sk_value + 100, 0, this.sk_value + 130, 0, Math.min(this.sk_value + 180, 255), 0, this.sk_value + 130, 0, Math.min(this.sk_value + 180, 255), 0};
                    break;
                case 11:
                    this.vibrationDuration = new long[]{0, 2000, this.delay_val, 500, this.delay_val, 500, this.delay_val, 500, this.delay_val};
                    this.vibrationAmplitude = new int[]{0, this.sk_value + this.max_lvl, 0, this.sk_value, 0, this.sk_value, 0, this.sk_value, 0};
                    break;
                case 12:
                    this.vibrationDuration = new long[]{0, 500, this.delay_val, 500, this.delay_val, 500, this.delay_val, 500, this.delay_val, 1000, this.delay_val, 1000, this.delay_val, 1000, this.delay_val};
                    this.vibrationAmplitude = new int[]{0, this.sk_value, 0, this.sk_value, 0, this.sk_value, 0, this.sk_value, 0, this.sk_value + this.max_lvl, 0, this.sk_value + this.max_lvl, 0, this.sk_value + this.max_lvl, 0};
                    break;
                case 13:
                    this.vibrationDuration = new long[]{0, 500, this.delay_val, 500, this.delay_val, 500, this.delay_val, 500, this.delay_val, 1000, this.delay_val, 1000, this.delay_val, 1000, this.delay_val, 2000, this.delay_val};
                    this.vibrationAmplitude = new int[]{0, this.sk_value, 0, this.sk_value, 0, this.sk_value, 0, this.sk_value, 0, this.sk_value + this.mid_lvl, 0, this.sk_value + this.mid_lvl, 0, this.sk_value + this.mid_lvl, 0, this.sk_value + this.max_lvl, 0};
                    break;
                case 14:
                    this.vibrationDuration = new long[]{0, 500, this.delay_val, 500, this.delay_val, 500, this.delay_val, 500, this.delay_val, 500, this.delay_val, 500, this.delay_val, 2000, this.delay_val};
                    this.vibrationAmplitude = new int[]{0, this.sk_value, 0, this.sk_value, 0, this.sk_value, 0, this.sk_value, 0, this.sk_value, 0, this.sk_value, 0, this.sk_value + this.max_lvl, 0};
                    break;
                case 15:
                    this.vibrationDuration = new long[]{0, 500, this.delay_val, 500, this.delay_val, 1000, this.delay_val, 500, this.delay_val, 500, this.delay_val, 2000, this.delay_val, 500, this.delay_val, 500, this.delay_val, 3000, this.delay_val};
                    this.vibrationAmplitude = new int[]{0, this.sk_value, 0, this.sk_value, 0, this.sk_value + this.mid_lvl, 0, this.sk_value, 0, this.sk_value, 0, this.sk_value + this.mid_lvl, 0, this.sk_value, 0, this.sk_value, 0, this.sk_value + this.mid_lvl, 0};
                    break;
            }
            // If the vibrator is already running, it restarts with the new arrays. Otherwise
            // actionPlay turns it on, switches the icon and counts one more interaction.
            if (this.isVibrating) {
                startVibrating();
            } else {
                actionPlay();
            }
        } catch (Exception e) {
            // Any exception while building or starting the pattern is printed and ignored, leaving
            // the earlier state in place.
            e.printStackTrace();
        }
    }
}
