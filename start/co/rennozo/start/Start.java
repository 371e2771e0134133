/*
 * Runs the app's start once, outside a test suite. main starts ApiServer, points the app at it,
 * runs phone() through JUnit with Robolectric, and exits with 0 or 1. phone() starts the launcher
 * activity, waits for the screen it opens, builds that screen, and prints the visible texts of its
 * view tree.
 */
package co.rennozo.start;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.rennozo.RennoZoWelcomeActivity;
import co.rennozo.maintabs.ContactTabActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import webapi.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, with Robolectric as the phone: the web API replacement runs on 127.0.0.1, the
 * app is pointed at it by the rennozo.api.url setting, CatApplication is created and the launcher
 * activity started with nothing stored. The screen it opens is started in turn and its visible
 * texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) throws Exception {
        ApiServer server = new ApiServer(0);
        server.start();
        // The property is set before JUnit runs, so the app is created with the server's address
        // already in place.
        System.setProperty("rennozo.api.url", server.url());
        Result result = new JUnitCore().run(Start.class);
        // The server stops before failures are printed, and the exit code is 1 if any test failed.
        server.stop();
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void phone() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(RennoZoWelcomeActivity.class).setup();
        Intent next = waitForNextActivity(app);
        Activity shown = Robolectric.buildActivity(ContactTabActivity.class, next).setup().get();
        // Twenty rounds of a 50 ms sleep plus an idle, about one second, give the tabs' background
        // work time to post results to the main looper before the texts are read.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("RennoZoWelcomeActivity opened " + shown.getClass().getSimpleName() + ":");
        printTexts(shown.getWindow().getDecorView());
    }

    private static Intent waitForNextActivity(Application app) throws InterruptedException {
        // Polls every 20 ms for up to 30 s, idling the main looper each time so work posted from
        // other threads can start the next activity. It throws if nothing starts by the deadline.
        long deadline = System.currentTimeMillis() + 30_000;
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) == null) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("RennoZoWelcomeActivity opened no screen");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return next;
    }

    private static void printTexts(View view) {
        // Hidden views are skipped along with their children. Only non-empty TextView texts are
        // printed, indented two spaces, depth first in child order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
