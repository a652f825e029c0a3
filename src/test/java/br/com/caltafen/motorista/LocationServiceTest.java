/*
 * Robolectric tests of LocationService, the on-duty service. Before each test, both location
 * permissions are granted and GPS is enabled. Each test puts a driver on duty through onDuty, then
 * checks the status notification (id 1), the booking notification (id 10), the position stored by
 * the portal, the switch between GPS and network providers, and cleanup on destroy. The @After
 * method destroys a service still running, so one test's service does not outlive it.
 */
package br.com.caltafen.motorista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.PowerManager;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import portal.Portal;

public class LocationServiceTest extends PortalTest {

    /**
     * Booking page the portal returns for this account's booking id 7, with the account
     * URL-encoded; accepting must append a=confirmar to it.
     */
    static final String BOOKING_URL = "http://driver-portal.example/app/booking.php?conta=motorista%40example.com&id=7";

    LocationManager lm;
    ServiceController<LocationService> duty;

    @Before
    public void grantLocation() {
        // Superclass @Before methods run first, so the portal data and app are already set up
        // here; with GPS enabled, the service picks the GPS provider by default.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void offDuty() {
        // Reads the service's running flag, so a test that already destroyed the service does not
        // destroy it twice.
        if (duty != null && duty.get().running) {
            duty.destroy();
        }
    }

    /** The driver with this account goes on duty, at a known position or none. */
    LocationService onDuty(String account, boolean located) {
        account(account);
        if (located) {
            locate();
        }
        // create() runs onCreate only, with no start command; the controller is kept in duty so
        // offDuty can destroy it.
        duty = Robolectric.buildService(LocationService.class).create();
        return duty.get();
    }

    /**
     * Text of the notification posted under this id, or null when none is showing.
     */
    String text(int id) {
        Notification n = shadowOf(nm).getNotification(id);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void reportsThePositionAndShowsTheStatusUntilOffDuty() throws Exception {
        // A stale booking notification posted beforehand; going on duty as a driver with no
        // booking must cancel it.
        nm.notify(10, new Notification());
        onDuty("livre@example.com", true);
        waitFor(() -> shadowOf(nm).getNotification(10) == null);
        assertEquals("Ocupado", text(1));
        // The portal stores the lat and lng query parameters as strings, so the position from
        // locate() comes back as -23.5 and -46.625.
        assertEquals("-23.5", Portal.driver("livre@example.com").getString("lat"));
        assertEquals("-46.625", Portal.driver("livre@example.com").getString("lng"));

        // A file put in the cache after going on duty: destroying the service must empty the
        // cache, remove the status notification and unregister every location listener.
        File page = new File(app.getCacheDir(), "page");
        assertTrue(page.createNewFile());
        duty.destroy();
        assertNull(shadowOf(nm).getNotification(1));
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        assertFalse(page.exists());
    }

    @Test
    public void withoutGpsOrPositionAsksToCheckTheGps() throws Exception {
        // With GPS disabled at creation, the service falls back to the network provider, and with
        // no known position the status asks the driver to check the GPS.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        LocationService service = onDuty("livre@example.com", false);
        assertEquals(LocationManager.NETWORK_PROVIDER, service.locationProvider);
        waitFor(() -> text(1) != null);
        assertEquals("Verifique o GPS", text(1));
    }

    @Test
    public void followsTheGpsBeingSwitchedOffAndOn() {
        LocationService service = onDuty("livre@example.com", false);
        assertEquals(LocationManager.GPS_PROVIDER, service.locationProvider);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Idling the main looper delivers the provider change to the service, which switches
        // provider and shows a toast; turning GPS back on switches it back.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LocationManager.NETWORK_PROVIDER, service.locationProvider);
        assertEquals("GPS desligado", ShadowToast.getTextOfLatestToast());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LocationManager.GPS_PROVIDER, service.locationProvider);
        assertEquals("GPS ligado", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bookingAfterLostConnectionIsAcceptedFromItsNotification() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // The original network info is kept so the connection can be restored later; with no
        // active network, the status asks the driver to check the connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        LocationService service = onDuty("motorista@example.com", true);
        waitFor(() -> text(1) != null);
        assertEquals("Verifique a conexão", text(1));

        shadowOf(cm).setActiveNetworkInfo(network);
        // update_location is called directly rather than waiting for the service's own cycle; once
        // connected, the portal reports the pending booking, shown as notification 10 with
        // Dispensar and Aceitar actions and the booking page as its tap target.
        service.update_location();
        Notification booking = shadowOf(nm).getNotification(10);
        assertEquals("Dispensar", booking.actions[0].title);
        assertEquals("Aceitar", booking.actions[1].title);
        assertEquals("Passageira: Ana\nRua das Flores, 120", booking.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(BOOKING_URL, shadowOf(booking.contentIntent).getSavedIntent().getStringExtra("url"));

        // The Aceitar action's intent goes through NotificationReceiver, which opens the booking
        // page with a=confirmar; the portal then sets status 3 and drops the booking, and
        // notification 10 goes away.
        new NotificationReceiver().onReceive(app, shadowOf(booking.actions[1].actionIntent).getSavedIntent());
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(BOOKING_URL + "&a=confirmar", page.getStringExtra("url"));
        waitFor(() -> shadowOf(nm).getNotification(10) == null);
        assertEquals("3", Portal.driver("motorista@example.com").getString("status"));

        // The next report, with status 3 and no booking, shows Em serviço and posts no new booking
        // notification.
        service.update_location();
        assertEquals("Em serviço", text(1));
        assertNull(shadowOf(nm).getNotification(10));
    }

    @Test
    public void bookingDismissedFromItsNotificationIsRefused() throws Exception {
        onDuty("motorista@example.com", true);
        waitFor(() -> shadowOf(nm).getNotification(10) != null);
        assertEquals("Online", text(1));
        // The arrival of a booking wakes the screen through a wake lock held for
        // LocationThread.DELAY; idling one millisecond past that must release it.
        PowerManager.WakeLock screenOn = ShadowPowerManager.getLatestWakeLock();
        assertTrue(screenOn.isHeld());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LocationService.LocationThread.DELAY + 1));
        assertFalse(screenOn.isHeld());
        Notification booking = shadowOf(nm).getNotification(10);
        // The first action, Dispensar, refuses the booking: its notification is cleared at once,
        // the portal drops the booking and the status stays 1.
        new NotificationReceiver().onReceive(app, shadowOf(booking.actions[0].actionIntent).getSavedIntent());
        assertNull(shadowOf(nm).getNotification(10));
        waitFor(() -> !Portal.driver("motorista@example.com").has("booking"));
        assertEquals("1", Portal.driver("motorista@example.com").getString("status"));
    }
}
