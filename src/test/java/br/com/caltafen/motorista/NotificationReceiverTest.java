/*
 * Checks how NotificationReceiver handles an action intent that carries a page URI. ABRIR and
 * LER_NOTIFICACOES open WebviewActivity on that page and cancel notification 1 or 5 respectively,
 * while any other action only shows a toast.
 */
package br.com.caltafen.motorista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class NotificationReceiverTest extends PortalTest {

    static final String PAGE = "http://portal.example/app/avisos.php?id=21";

    void receive(String action) {
        new NotificationReceiver().onReceive(app, new Intent(action, Uri.parse(PAGE)));
    }

    void assertPortalOpenedOnThePage() {
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(PAGE, page.getStringExtra("url"));
    }

    @Test
    public void openActionsShowThePageAndClearTheirNotification() {
        // Both notifications are posted so that each action can be seen to cancel only its own id:
        // ABRIR leaves 5 in place.
        nm.notify(1, new Notification());
        nm.notify(5, new Notification());
        receive(NotificationReceiver.ABRIR);
        assertPortalOpenedOnThePage();
        assertNull(shadowOf(nm).getNotification(1));
        assertNotNull(shadowOf(nm).getNotification(5));

        receive(NotificationReceiver.LER_NOTIFICACOES);
        assertPortalOpenedOnThePage();
        assertNull(shadowOf(nm).getNotification(5));

        // An unknown action starts no activity.
        receive("br.com.caltafen.notification.action.OUTRA");
        assertEquals("O quê você fez?", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
