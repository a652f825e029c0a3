/*
 * Checks that WebviewActivity loads the url extra when one is given and its built-in portal
 * address otherwise, and that setup starts LocationService and sets RESULT_OK.
 */
package br.com.caltafen.motorista;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WebviewActivityTest extends PortalTest {

    @Test
    public void showsTheGivenPageOrThePortalAndGoesOnDuty() {
        Intent booking = new Intent(app, WebviewActivity.class).putExtra("url", "http://driver-portal.example/app/booking.php?id=7");
        // setup() runs create, start and resume; the WebView shadow records the last URL loaded,
        // and the started service is read from the application.
        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, booking).setup().get();
        assertEquals("http://driver-portal.example/app/booking.php?id=7", shadowOf(page.webView).getLastLoadedUrl());
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());

        WebviewActivity portal = Robolectric.setupActivity(WebviewActivity.class);
        assertEquals("http://driver-portal.example/app", shadowOf(portal.webView).getLastLoadedUrl());
    }
}
