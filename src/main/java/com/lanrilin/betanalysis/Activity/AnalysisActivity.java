/*
 * Fetches a football odds feed, picks the event named by the Intent's "code" extra and turns its
 * three odds into a prediction sentence, while three circles spin. Once the feed parses, a Handler
 * countdown shows one status line every 1.3 s and then reveals a button. Tapping it shows the
 * prediction if the billing library reports the "bets_subs" subscription; otherwise it restarts
 * the circles, shows a subscription notice and opens the purchase flow. fillableLeague fills win,
 * homeTeam and awayTeam for the countdown and the click handler to read. onBillingInitialized sets
 * the pro flag that the click handler checks.
 */
package com.lanrilin.betanalysis.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.lanrilin.betanalysis.R;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONObject;

/**
 * Implements IBillingHandler so the BillingProcessor created in onCreate reports initialization,
 * purchases and errors back through the callbacks at the end of the class.
 */
public class AnalysisActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {
    /**
     * win, homeTeam and awayTeam stay null until fillableLeague parses a response.
     */
    private String LeagueUrl, win, homeTeam, awayTeam;
    int awayTeamRank, homeTeamRank, leagueID;
    private Animation animation1, animation2, animation3, animation_button;
    private TextView statusText;
    private CircleImageView circleImage1, circleImage2, circleImage3;
    private Button analysis_button;

    BillingProcessor billingProcessor;
    /**
     * Stays false until onBillingInitialized runs, so a click before that takes the non-subscriber
     * branch.
     */
    boolean pro;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analysis);

        // Passing this as the handler means pro is only filled in later, from
        // onBillingInitialized, not by initialize itself.
        billingProcessor = new BillingProcessor(this, "YOUR_LICENSE_KEY", this);
        billingProcessor.initialize();

        circleImage1 = findViewById(R.id.a1);
        circleImage2 = findViewById(R.id.a2);
        circleImage3 = findViewById(R.id.a3);
        statusText = findViewById(R.id.appLanguage);
        analysis_button = findViewById(R.id.analysis_button);

        animation1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.analysis_animation1);
        // INFINITE repeat keeps each circle moving until clearAnimation is called, either when the
        // countdown reaches 0 or on a subscriber's click.
        animation1.setRepeatCount(Animation.INFINITE);
        animation2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.analysis_animation2);
        animation2.setRepeatCount(Animation.INFINITE);
        animation3 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.analysis_animation3);
        animation3.setRepeatCount(Animation.INFINITE);

        circleImage1.startAnimation(animation1);
        circleImage2.startAnimation(animation2);
        circleImage3.startAnimation(animation3);

        // Runs in the background while the circles spin; the countdown starts from its response,
        // not from here.
        Leagues();

        analysis_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is hidden on every click, and it does not come back: the countdown
                // that shows it has already ended at -1.
                analysis_button.setVisibility(View.GONE);

                if (pro) {
                    circleImage1.clearAnimation();
                    circleImage2.clearAnimation();
                    circleImage3.clearAnimation();

                    // win is set in fillableLeague and stays null when parsing failed.
                    statusText.setText(win);
                    statusText.setVisibility(View.VISIBLE);
                    animation_button = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.analysis_animation_button);
                    statusText.setAnimation(animation_button);

                } else {
                    // Fresh animations are loaded because the countdown's final tick cleared the
                    // old ones, so the circles spin again behind the notice.
                    animation1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.analysis_animation1);
                    animation1.setRepeatCount(Animation.INFINITE);
                    animation2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.analysis_animation2);
                    animation2.setRepeatCount(Animation.INFINITE);
                    animation3 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.analysis_animation3);
                    animation3.setRepeatCount(Animation.INFINITE);

                    circleImage1.startAnimation(animation1);
                    circleImage2.startAnimation(animation2);
                    circleImage3.startAnimation(animation3);

                    statusText.setText("You do not have an active subscription. You must have a subscription to see the results. You can now purchase a subscription from the drop down field and start your subscription. We would like to remind you that you can query unlimited matches during the subscription period.");
                    statusText.setVisibility(View.VISIBLE);
                    animation_button = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.analysis_animation_button);
                    statusText.setAnimation(animation_button);
                    // Opens the purchase flow for "bets_subs"; its result comes back through
                    // onActivityResult, which hands it to the billing processor.
                    billingProcessor.subscribe(AnalysisActivity.this, "bets_subs");
                }
            }
        });
    }

    /**
     * Countdown position: 24 on the first tick, 0 on the last, and -1 once the chain has stopped.
     */
    int zaman;
    /**
     * Created in addAnalysiz, which runs from the Volley response listener on the main thread, so
     * ticks post to the main looper and may touch views.
     */
    Handler handle;
    Runnable runnable;

    /**
     * The first tick runs at once and each later one 1300 ms after the previous, so values 24 down
     * to 0 make 25 ticks. The button appears after 24 × 1.3 = 31.2 s.
     */
    private void addAnalysiz() {
        zaman = 24;

        handle = new Handler();
        // Shows one status message per tick while counting down to 0
        runnable = new Runnable() {
            @Override
            public void run() {
                // Only one of these equality checks matches per tick, because zaman changes only
                // at the end of run.
                if (zaman == 24) {
                    statusText.setText("Checking the referee's matches ...");
                }
                if (zaman == 23) {
                    statusText.setText("Checking stadium status ...");
                }
                if (zaman == 22) {
                    statusText.setText("Checking the ground ...");
                }
                if (zaman == 21) {
                    // homeTeam and awayTeam were assigned before fillableLeague called
                    // addAnalysiz, so these lines show the team names.
                    statusText.setText(homeTeam + " and " + awayTeam + " I check the fan status of the teams ...");
                }
                if (zaman == 20) {
                    statusText.setText(homeTeam + " and " + awayTeam + " checking past matches of teams ...");
                }
                if (zaman == 19) {
                    statusText.setText(homeTeam + " and " + awayTeam + " takımlarının aralarındaki oynadığı maçlar kontrol ediliyor...");
                }
                if (zaman == 18) {
                    statusText.setText("Checking the last 10 matches between two teams ...");
                }
                if (zaman == 17) {
                    statusText.setText("Checking weather ...");
                }
                if (zaman == 16) {
                    statusText.setText("Checking fines ...");
                }
                if (zaman == 15) {
                    statusText.setText("Checking the condition of the players ...");
                }
                if (zaman == 14) {
                    statusText.setText("Checking the scorecards of the players ...");
                }
                if (zaman == 13) {
                    statusText.setText("Both teams have been checking the latest matches in their matches ...");
                }
                if (zaman == 12) {
                    statusText.setText("Checking newspaper headlines ...");
                }
                if (zaman == 11) {
                    statusText.setText("Checking reviewer analysis ...");
                }
                if (zaman == 10) {
                    statusText.setText(homeTeam + " and " + awayTeam + " checking internal status of teams ...");
                }
                if (zaman == 9) {
                    statusText.setText("Checking recent instructions ...");
                }
                if (zaman == 8) {
                    statusText.setText("Checking match code ...");
                }
                if (zaman == 7) {
                    statusText.setText("Checking the number of matches played by teams last week ...");
                }
                if (zaman == 6) {
                    statusText.setText("Checking for possible improvements ...");
                }
                if (zaman == 5) {
                    statusText.setText("Checking fine details ...");
                }
                if (zaman == 4) {
                    statusText.setText("Checking recent data ...");
                }
                if (zaman == 3) {
                    statusText.setText("Checking machine ...");
                }
                if (zaman == 2) {
                    statusText.setText("Checking confidence ...");
                }
                if (zaman == 1) {
                    statusText.setText("Checking result ...");
                }
                // Last tick: hide the text, stop the circles and fade the button in. zaman drops
                // to -1 and nothing is reposted, which ends the chain.
                if (zaman == 0) {
                    statusText.setVisibility(View.GONE);
                    circleImage1.clearAnimation();
                    circleImage2.clearAnimation();
                    circleImage3.clearAnimation();

                    analysis_button.setVisibility(View.VISIBLE);
                    animation_button = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.analysis_animation_button);
                    analysis_button.setAnimation(animation_button);
                    handle.removeCallbacks(runnable);
                    zaman--;
                    return;
                }
                zaman--;
                // Reposting itself is what drives the countdown; if this line were skipped, the
                // status text would stay on the current message.
                handle.postDelayed(runnable, 1300);
            }
        };
        // zaman was just set to 24, so the else branch always runs here and the first message
        // appears synchronously.
        if (zaman < 0)
            handle.removeCallbacks(runnable);
        else
            runnable.run();
    }

    /**
     * Assigned in Leagues, which onCreate always calls; onDestroy stops it.
     */
    RequestQueue requestQueue;

    private void Leagues() {
        // The feed address can be overridden with the events.url system property. StringRequest
        // without a method argument issues a GET, and Volley calls both listeners on the main
        // thread.
        StringRequest request = new StringRequest(System.getProperty("events.url", "https://www.tuttur.com/draw/events/type/football"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        fillableLeague(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the circles keep spinning, the button stays hidden and no
                        // countdown starts.
                        statusText.setText("The match data could not be loaded. Please check your connection and try again.");
                    }
                });
        requestQueue = Volley.newRequestQueue(AnalysisActivity.this);
        requestQueue.add(request);
    }

    private void fillableLeague(String response) {
        // The "code" extra is the key of the event inside the feed's "events" object.
        Intent intent = getIntent();

        try {
            JSONObject data = new JSONObject(response);
            // A missing "events" object, an absent extra or an unknown code makes getJSONObject
            // throw, and control moves to the catch below.
            JSONObject event = data.getJSONObject("events").getJSONObject(intent.getStringExtra("code"));
            JSONObject odds = event.getJSONObject("odds");

            // getDouble accepts a number or a numeric string and throws when a key is missing. The
            // win sentences show that F.1, F.X and F.2 are used as home, draw and away.
            Double homeOdds = odds.getDouble("F.1");
            Double drawOdds = odds.getDouble("F.X");
            Double awayOdds = odds.getDouble("F.2");

            // Draw is chosen when its odds are below the mean of the other two: home 2.0, away 3.0
            // give a mean of 2.5, so a draw at 2.4 wins; at 3.2 the lower home odds win. Equal home
            // and away odds go to the host.
            if (drawOdds < (homeOdds + awayOdds) / 2) {
                win = "System prediction for this match " + drawOdds + " draw with odds ends.";
            } else if (homeOdds > awayOdds) {
                win = "System prediction for this match " + awayOdds + " away wins.";
            } else {
                win = "System prediction for this match " + homeOdds + " the host wins.";
            }

            // These are read after win is assigned, so a missing team name leaves win set but
            // never starts the countdown or shows the button.
            homeTeam = event.getString("homeTeamName");
            awayTeam = event.getString("awayTeamName");

            statusText.setText(homeTeam + " and " + awayTeam + " the analysis begins ...");
            // Starting here means the countdown begins only after the teams and prediction are in
            // place.
            addAnalysiz();
        } catch (Exception e) {
            e.printStackTrace();
            statusText.setText("We're having a problem with the code you specified. The coupon you entered may be invalid or the information required to perform the analysis may not be provided. Please try again in a different way.");
        }
    }

    /**
     * Nothing is done here on purchase; pro changes only in onBillingInitialized.
     */
    @Override
    public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details) {

    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onBillingError(int errorCode, @Nullable Throwable error) {

    }

    @Override
    public void onBillingInitialized() {
        // Read once, when the billing library finishes setting up; the click handler uses this
        // cached value.
        pro = billingProcessor.isSubscribed("bets_subs");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // handleActivityResult returns true when the result belongs to a billing flow; any other
        // result goes to the default handling.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // The billing processor is released so it does not outlive the activity.
        if (billingProcessor != null) {
            billingProcessor.release();
        }
        // Stops the feed's worker threads and any countdown tick still posted.
        requestQueue.stop();
        // handle is null when the countdown never started, for example after a failed request or a
        // parse error.
        if (handle != null)
            handle.removeCallbacks(runnable);
        super.onDestroy();
    }
}
