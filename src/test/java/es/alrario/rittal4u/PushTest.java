/*
 * Exercises push registration and push messages. Registration runs through
 * RegistrationIntentService, which the tests drive by hand: they drain the started services until
 * that service's intent appears, then run its handler. The registration tests check when the token
 * reaches registerToken: on Wi-Fi from MainActivity, not again once recorded as sent, again after
 * a token refresh, and on mobile data only when Wi-Fi-only is off. The message test posts a
 * notification from GcmService, opens it through MainActivity and checks the saveNotify report and
 * which page each push type opens.
 */
package es.alrario.rittal4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.iid.InstanceID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

import es.alrario.clases.main.ChildActivity;
import es.alrario.clases.utils.GcmService;
import es.alrario.clases.utils.MyInstanceIDListenerService;
import es.alrario.clases.utils.RegistrationIntentService;

/** Push registration and push messages. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent started(Class<?> c, boolean service) {
        // Each getNext call removes the intent it returns, so intents of other classes are
        // consumed on the way and a later call cannot see them.
        for (Intent i; (i = service ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) return i;
        // The queue ran empty without a match.
        return null;
    }

    private void register(Intent intent) {
        // handleIntent runs the service's handler on the test thread rather than on a worker
        // thread.
        Robolectric.buildIntentService(RegistrationIntentService.class, intent).create().handleIntent();
    }

    @Test
    public void mainRegistersUntilTheTokenIsSentAndTokenRefreshRegistersAgain() throws Exception {
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Wi-Fi is both registered and active, so sending does not depend on the data_wifi_only
        // setting.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, State.CONNECTED);
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        cm.setActiveNetworkInfo(wifi);
        Robolectric.buildActivity(MainActivity.class).setup();
        register(started(RegistrationIntentService.class, true));
        waitFor("registerToken", () -> server.calls("registerToken").size() == 1);
        // The expected token is fetched from InstanceID directly to compare with the one that was
        // sent.
        String token = InstanceID.getInstance(app).getToken("", "GCM", null);
        assertEquals(token, server.calls("registerToken").get(0).params.get("pushToken"));

        // A second MainActivity must not start the registration service again.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull("recorded as sent", started(RegistrationIntentService.class, true));

        // A token refresh starts RegistrationIntentService once more, and running it sends the
        // same token a second time.
        Robolectric.buildService(MyInstanceIDListenerService.class).create().startCommand(0, 1);
        register(started(RegistrationIntentService.class, true));
        waitFor("second registerToken", () -> server.calls("registerToken").size() == 2);
        assertEquals(token, server.calls("registerToken").get(1).params.get("pushToken"));
    }

    @Test
    public void onMobileDataTheTokenIsSentOnlyWhenWifiOnlyIsOff() throws Exception {
        register(new Intent(app, RegistrationIntentService.class)); // Robolectric's default: mobile data, no Wi-Fi
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("data_wifi_only", false).commit();
        // The first run, with Wi-Fi-only in its default state, must send nothing; this second run,
        // with the setting off, sends once.
        register(new Intent(app, RegistrationIntentService.class));
        waitFor("registerToken", () -> !server.calls("registerToken").isEmpty());
        // The short pause gives a late extra send time to appear before the count is checked to be
        // exactly 1.
        Thread.sleep(300);
        assertEquals(1, server.calls("registerToken").size());
    }

    /**
     * ID 42 and the title News are shared by every push here; only the type and the URL vary.
     */
    private static Bundle push(String type, String url) {
        Bundle data = new Bundle();
        data.putString("pushType", type);
        data.putString("ID", "42");
        data.putString("pushUrl", url);
        data.putString("pushTitle", "News");
        return data;
    }

    private void assertOpens(String url) {
        Intent page = started(ChildActivity.class, false);
        assertEquals(url, page.getStringExtra("url"));
        assertEquals("News", page.getStringExtra("title"));
    }

    @Test
    public void pushMessageNotifiesAndOpeningItReportsAndOpensThePage() throws Exception {
        // The push bundle goes in as the service intent's extras, and the notification is posted
        // within startCommand.
        Robolectric.buildService(GcmService.class, new Intent().putExtras(push("app", "app.webapp.example/news?id=3"))).create().startCommand(0, 1);
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        posted.get(0).contentIntent.send();
        // The notification's intent targets MainActivity, which is built from that very started
        // intent.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, started(MainActivity.class, false)).setup();
        waitFor("saveNotify", () -> !server.calls("saveNotify").isEmpty());
        assertEquals("app", server.calls("saveNotify").get(0).params.get("type"));
        assertEquals("42", server.calls("saveNotify").get(0).params.get("id"));
        assertOpens("http://app.webapp.example/news?id=3&app=1");

        // Later pushes reach the open screen (single top): other types are only reported.
        main.pause().newIntent(new Intent(app, MainActivity.class).putExtra("pushBundle", push("info", "app.webapp.example/i"))).resume();
        waitFor("second saveNotify", () -> server.calls("saveNotify").size() == 2);
        assertEquals("info", server.calls("saveNotify").get(1).params.get("type"));
        // An info push is reported through saveNotify but opens no page.
        assertNull(started(ChildActivity.class, false));
        main.pause().newIntent(new Intent(app, MainActivity.class).putExtra("pushBundle", push("eventAPP", "https://app.webapp.example/e"))).resume();
        // An eventAPP push opens its page: the https scheme is kept, and with no query yet app=1
        // is joined with ?.
        assertOpens("https://app.webapp.example/e?app=1");
    }
}
