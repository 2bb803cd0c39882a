package ralrelia;

import android.app.Activity;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (not part of the test suite): the app from the manifest's launcher on a prepared phone,
 * with the stand-in back office running. It prints each screen that the app reaches, until the app
 * waits for the user.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Rule
    public final PhoneRule phone = new PhoneRule();

    @Test
    public void start() {
        Activity screen = Phone.launch();
        while (screen != null) {
            System.out.println("== " + screen.getClass().getSimpleName() + ": " + Phone.texts(screen));
            screen = null;
            long end = System.currentTimeMillis() + 5000;
            while (screen == null && System.currentTimeMillis() < end) {
                Phone.tick();
                Intent next = shadowOf(Phone.app()).getNextStartedActivity();
                if (next != null) {
                    screen = Phone.start(next);
                }
                sleep();
            }
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
