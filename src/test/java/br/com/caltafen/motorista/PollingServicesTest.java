/*
 * Robolectric tests of the two polling services. NotificationService turns each portal message
 * into one notification keyed by the message id. UpdateService reports the account's position, or
 * shows a toast when offline. Both tests end by checking that destroying the service ends its
 * polling thread.
 */
package br.com.caltafen.motorista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import portal.Portal;

public class PollingServicesTest extends PortalTest {

    @Test
    public void portalMessagesBecomeNotificationsOnce() throws Exception {
        account("motorista@example.com");
        ServiceController<NotificationService> messages = Robolectric.buildService(NotificationService.class).create();
        NotificationService service = messages.get();
        // Message 21 becomes notification 21, and its tap opens WebviewActivity on the portal
        // page; the next message, whose URL is off the portal, opens with ACTION_VIEW instead.
        waitFor(() -> shadowOf(nm).getNotification(21) != null);
        Notification aviso = shadowOf(nm).getNotification(21);
        assertEquals("Aviso Motorista", aviso.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Nova tabela de tarifas", aviso.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        Intent own = shadowOf(aviso.contentIntent).getSavedIntent();
        assertEquals(WebviewActivity.class.getName(), own.getComponent().getClassName());
        assertEquals("http://portal.example/app/avisos.php?id=21", own.getStringExtra("url"));

        // update() is called directly to fetch the next message; the third call finds none left,
        // so the count stays at two.
        service.update();
        Intent other = shadowOf(shadowOf(nm).getNotification(22).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals("http://www.example.org/posto", other.getDataString());

        service.update();
        assertEquals(2, shadowOf(nm).size());
        assertStopsItsThread(messages, NotificationService.UpdateThread.class);
    }

    @Test
    public void heartbeatReportsThePhonesAccountAndPositionOrToastsOffline() throws Exception {
        account("livre@example.com");
        locate();
        // The heartbeat also gets a start command (flags 0, start id 1); the test then waits until
        // the portal has stored a latitude from it.
        ServiceController<UpdateService> heartbeat = Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
        waitFor(() -> Portal.driver("livre@example.com").has("lat"));
        assertEquals("-23.5", Portal.driver("livre@example.com").getString("lat"));
        assertEquals("-46.625", Portal.driver("livre@example.com").getString("lng"));

        // With the network gone, one more update must post a toast once the main looper runs; its
        // text is not checked.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        heartbeat.get().update();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowToast.getLatestToast());
        assertStopsItsThread(heartbeat, UpdateService.UpdateThread.class);
    }

    /** Destroying the service ends its polling thread at once, not after the thread's sleep. */
    static void assertStopsItsThread(ServiceController<?> service, Class<? extends Thread> type) throws InterruptedException {
        // Finds the polling thread by its class among all live threads before destroying the
        // service; the two-second join bounds the wait, so a thread still sleeping out its
        // interval fails the assertion.
        Thread polling = Thread.getAllStackTraces().keySet().stream().filter(type::isInstance).findFirst().get();
        service.destroy();
        polling.join(2000);
        assertFalse(polling.isAlive());
    }
}
