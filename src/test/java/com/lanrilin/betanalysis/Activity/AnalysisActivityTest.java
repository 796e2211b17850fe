/*
 * Robolectric tests for AnalysisActivity that run it against a local HTTP feed serving the fixed
 * EVENTS JSON. The class-level server and the "events.url" system property are shared by every
 * test. Each test launches the activity with a "code" extra and pumps the main looper until the
 * first status text appears. It then advances simulated time in 1300 ms steps and checks the
 * status text, the animations on the three circles and the visibility of the analysis button.
 */
package com.lanrilin.betanalysis.Activity;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lanrilin.betanalysis.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import odds.OddsFeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnalysisActivityTest {
    /**
     * Each key is a code passed as the "code" extra; the three odds sets give three different
     * expected predictions: draw, host and away.
     */
    private static final String EVENTS = "{\"events\": {"
            + "\"draw\": {\"homeTeamName\": \"Lions\", \"awayTeamName\": \"Eagles\", \"odds\": {\"F.1\": 2.0, \"F.X\": 2.4, \"F.2\": 3.0}},"
            + "\"host\": {\"homeTeamName\": \"Wolves\", \"awayTeamName\": \"Bears\", \"odds\": {\"F.1\": 1.5, \"F.X\": 3.8, \"F.2\": 4.2}},"
            + "\"away\": {\"homeTeamName\": \"Foxes\", \"awayTeamName\": \"Hawks\", \"odds\": {\"F.1\": 4.0, \"F.X\": 3.6, \"F.2\": 1.8}}}}";
    /**
     * Compared with startsWith, so any text after this sentence is ignored.
     */
    private static final String ERROR = "We're having a problem with the code you specified.";
    private static HttpServer feed;

    @BeforeClass
    public static void startFeed() throws Exception {
        // Port 0 lets the server pick a free port, which is why the URL below reads the port back
        // from getAddress().
        feed = OddsFeed.start(EVENTS, 0);
        // Every test reaches the feed through this property; the stub serves the same JSON on any
        // path under "/".
        System.setProperty("events.url", "http://127.0.0.1:" + feed.getAddress().getPort() + "/draw/events/type/football");
    }

    @AfterClass
    public static void stopFeed() {
        feed.stop(0);
    }

    /** Starts the screen as Android does and waits until the feed's answer has been handled. */
    private static AnalysisActivity start(String code) throws InterruptedException {
        Intent intent = new Intent();
        // A null code leaves the extra out entirely, which is how the missing-code case is
        // produced.
        if (code != null) intent.putExtra("code", code);
        AnalysisActivity activity = Robolectric.buildActivity(AnalysisActivity.class, intent).setup().get();
        // Waits at most 200 × 50 ms, about 10 s of real time. Each pass sleeps and then runs
        // whatever is queued on the main looper, and stops as soon as any status text is shown; if
        // none ever appears, the caller's assertions fail.
        for (int i = 0; i < 200 && text(activity).getText().length() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    private static TextView text(AnalysisActivity activity) {
        return activity.findViewById(R.id.appLanguage);
    }

    private static void tick(int count) {
        // Advances Robolectric's main-looper clock without real waiting; tick(24) moves it 24 ×
        // 1300 = 31200 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300L * count));
    }

    /**
     * A circle counts as spinning exactly when it has an animation attached.
     */
    private static void assertCircles(AnalysisActivity activity, boolean spinning) {
        for (int id : new int[]{R.id.a1, R.id.a2, R.id.a3}) {
            assertEquals(spinning, activity.findViewById(id).getAnimation() != null);
        }
    }

    @Test
    public void countdownNamesBothTeamsThenShowsTheButton() throws Exception {
        AnalysisActivity activity = start("draw");
        assertCircles(activity, true);

        List<String> lines = new ArrayList<>();
        // Records the text before each step, so a message shown for only part of the 31.2 s
        // countdown is still caught.
        for (int i = 0; i < 24; i++) {
            lines.add(text(activity).getText().toString());
            tick(1);
        }
        assertTrue(lines.contains("Lions and Eagles checking internal status of teams ..."));
        // Once the countdown ends, the text is hidden, the circles stop and the button appears.
        assertEquals(View.GONE, text(activity).getVisibility());
        assertCircles(activity, false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.analysis_button).getVisibility());
    }

    @Test
    public void subscriberSeesThePredictionOfTheOdds() throws Exception {
        String[][] cases = {
                {"draw", "System prediction for this match 2.4 draw with odds ends."},
                {"host", "System prediction for this match 1.5 the host wins."},
                {"away", "System prediction for this match 1.8 away wins."}};
        for (String[] c : cases) {
            // Each case gets a fresh activity, so no state carries over between codes.
            AnalysisActivity activity = start(c[0]);
            // Sets the field directly to act as a subscriber before the countdown finishes.
            activity.pro = true;
            tick(24);
            activity.findViewById(R.id.analysis_button).performClick();
            assertEquals(c[1], text(activity).getText().toString());
            assertEquals(View.VISIBLE, text(activity).getVisibility());
        }
    }

    @Test
    public void clickWithoutSubscriptionShowsTheMessageAndSpinsAgain() throws Exception {
        AnalysisActivity activity = start("host");
        tick(24);
        View button = activity.findViewById(R.id.analysis_button);
        button.performClick();
        // Without pro, a click shows the subscription message, restarts the circles and hides the
        // button.
        assertTrue(text(activity).getText().toString().startsWith("You do not have an active subscription."));
        assertCircles(activity, true);
        assertEquals(View.GONE, button.getVisibility());
    }

    @Test
    public void unknownOrMissingCodeShowsTheError() throws Exception {
        // "9999" is not a key in EVENTS; null sends no extra at all.
        for (String code : new String[]{"9999", null}) {
            AnalysisActivity activity = start(code);
            tick(24);
            assertTrue(text(activity).getText().toString().startsWith(ERROR));
            assertEquals(View.GONE, activity.findViewById(R.id.analysis_button).getVisibility());
        }
    }

    @Test
    public void unreachableFeedShowsTheError() throws Exception {
        String url = System.getProperty("events.url");
        // Starting and stopping a server yields a port that was just freed, so the request finds
        // no server there.
        HttpServer gone = OddsFeed.start(EVENTS, 0);
        gone.stop(0);
        System.setProperty("events.url", "http://127.0.0.1:" + gone.getAddress().getPort() + "/");
        try {
            AnalysisActivity activity = start("draw");
            // No tick is needed, because start() already waited for the first text.
            assertTrue(text(activity).getText().toString().startsWith("The match data could not be loaded."));
            assertEquals(View.GONE, activity.findViewById(R.id.analysis_button).getVisibility());
        } finally {
            // Restores the shared feed URL so tests that run afterwards, in whatever order JUnit
            // picks, still reach the feed.
            System.setProperty("events.url", url);
        }
    }
}
