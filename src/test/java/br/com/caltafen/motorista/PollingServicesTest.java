package br.com.caltafen.motorista;

import static org.junit.Assert.assertEquals;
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
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        waitFor(() -> shadowOf(nm).getNotification(21) != null);
        Notification aviso = shadowOf(nm).getNotification(21);
        assertEquals("Aviso Motorista", aviso.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Nova tabela de tarifas", aviso.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        Intent own = shadowOf(aviso.contentIntent).getSavedIntent();
        assertEquals(WebviewActivity.class.getName(), own.getComponent().getClassName());
        assertEquals("http://portal.example/app/avisos.php?id=21", own.getStringExtra("url"));

        service.update();
        Intent other = shadowOf(shadowOf(nm).getNotification(22).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals("http://www.example.org/posto", other.getDataString());

        service.update();
        service.running = false;
        assertEquals(2, shadowOf(nm).size());
    }

    @Test
    public void heartbeatReportsThePhonesAccountOrToastsOffline() throws Exception {
        account("livre@example.com");
        ServiceController<UpdateService> heartbeat = Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
        waitFor(() -> Portal.driver("livre@example.com").has("lat"));

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        heartbeat.get().update();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowToast.getLatestToast());
        heartbeat.destroy();
    }
}
