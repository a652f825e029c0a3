/*
 * Robolectric tests of LoginActivity. A known account starts NotificationService and opens
 * WebviewActivity for request code 100. An unknown account toasts the portal's message and opens
 * sign-up in a browser. With no network the activity toasts and finishes, and the Back key is
 * swallowed with a toast and a vibration. When LocationService is already running, the portal
 * opens at once, and its OK result closes login and clears notification 1.
 */
package br.com.caltafen.motorista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends PortalTest {

    /**
     * Each portal opening from login is a startActivityForResult to WebviewActivity with request
     * code 100.
     */
    static void assertWebviewForResult(ShadowActivity.IntentForResult started) {
        assertEquals(WebviewActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(100, started.requestCode);
    }

    @Test
    public void knownAccountStartsNotificationsAndOpensPortal() throws Exception {
        account("motorista@example.com");
        Activity activity = Robolectric.setupActivity(LoginActivity.class);
        assertEquals("Conta Android\nmotorista@example.com",
                ((TextView) activity.findViewById(R.id.account)).getText().toString());
        // The portal's answer to the account check arrives asynchronously, so the test keeps
        // idling until the activity has started something for a result.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertWebviewForResult(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(NotificationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void unknownAccountShowsPortalMessageAndOpensSignUp() throws Exception {
        account("novo@example.com");
        Activity activity = Robolectric.setupActivity(LoginActivity.class);
        // The activity finishes once the portal answers that the account is unknown; the toast
        // repeats the portal's message, the browser gets the sign-up page with the account as a
        // query parameter, and no service starts.
        waitFor(activity::isFinishing);
        assertEquals("Conta novo@example.com não cadastrada", ShadowToast.getTextOfLatestToast());
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://driver-portal.example/cadastre-se?conta_android=novo%40example.com", browser.getDataString());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void withoutConnectionToastsAndFinishes() {
        // Without an active network, setup alone must toast sem_internet and finish, so the check
        // happens before setup returns and no waiting is needed.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity activity = Robolectric.setupActivity(LoginActivity.class);
        assertEquals(app.getString(R.string.sem_internet), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyIsSwallowedWithToastAndVibration() {
        account("livre@example.com");
        Activity activity = Robolectric.setupActivity(LoginActivity.class);
        // Both key down and key up are dispatched, as for a real press; the activity must show
        // back_press, vibrate for 50 ms and stay open.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(app.getString(R.string.back_press), ShadowToast.getTextOfLatestToast());
        assertEquals(50, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void onDutyOpensPortalAtOnceAndItsResultClosesLogin() throws Exception {
        // A running LocationService, faked through the activity manager, marks the driver as on
        // duty, so the portal is opened during setup before any portal answer.
        ActivityManager.RunningServiceInfo duty = new ActivityManager.RunningServiceInfo();
        duty.service = new ComponentName(app, LocationService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(duty));
        account("livre@example.com");
        Activity activity = Robolectric.setupActivity(LoginActivity.class);
        ShadowActivity shadow = shadowOf(activity);
        assertWebviewForResult(shadow.getNextStartedActivityForResult());

        // the login's own answer first, then the button
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        // Throws away the second opening, made once the started service shows the login answer has
        // been handled, so that the next one taken is the button's.
        shadow.getNextStartedActivityForResult();
        activity.findViewById(R.id.login).performClick();
        ShadowActivity.IntentForResult button = shadow.getNextStartedActivityForResult();
        assertWebviewForResult(button);

        // Notification 1 is posted beforehand so the test can see that an OK result from the
        // portal cancels it before login finishes.
        nm.notify(1, new Notification());
        shadow.receiveResult(button.intent, Activity.RESULT_OK, null);
        assertNull(shadowOf(nm).getNotification(1));
        assertTrue(activity.isFinishing());
    }
}
