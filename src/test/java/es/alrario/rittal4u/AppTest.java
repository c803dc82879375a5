package es.alrario.rittal4u;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import es.alrario.clases.main.Splash;
import es.alrario.stubs.server.WebServiceStub;

/** Starts the web service stand-in as the app's HTTP proxy for each test. */
public abstract class AppTest {
    protected WebServiceStub server;

    @Before
    public void startServer() throws Exception {
        server = WebServiceStub.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @After
    public void stopServer() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    /** Runs Splash as the phone's launcher does and returns the intent of the screen it opens. */
    protected static Intent launchSplash() {
        Robolectric.buildActivity(Splash.class).setup();
        Intent[] next = new Intent[1];
        waitFor("the screen Splash opens", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Calls the app's listener as the end of a pull gesture does (the spinner's animation never ends here). */
    protected static void callRefreshListener(SwipeRefreshLayout view) {
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(view, "mListener").onRefresh();
    }

    /** Runs the main looper until the condition holds; background tasks run on their own threads. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }
}
