/*
 * Runs as an unbound Android service that tracks the device position and, every fifteen seconds,
 * reports it to a web endpoint, then mirrors the server's reply in notifications. onCreate picks
 * GPS or network as provider, registers for location updates and starts LocationThread, whose loop
 * calls update_location for as long as the shared running flag stays true. update_location reads
 * the provider's last known fix and sends it with the account name. It then posts a status
 * notification under id 1 and, when the reply carries a booking, a request notification under id
 * 10 whose accept and dismiss buttons are broadcasts handled by NotificationReceiver. onDestroy
 * clears running and interrupts the thread so the loop ends.
 */
package br.com.caltafen.motorista;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class LocationService extends Service implements LocationListener {
    public final String TAG = "LocationService";
    /**
     * Shared between the main thread and LocationThread: set true just before the thread starts,
     * the loop repeats while it is true, and both onDestroy and an interrupt set it false.
     */
    public boolean running = false;
    /**
     * Written both by onLocationChanged and by update_location; only the values read in
     * update_location are sent to the server.
     */
    public double latitude, longitude;
    public Location location;
    public String conta_android, app_name;
    /**
     * Base address; update_location appends /update.location.php and the query string to it.
     */
    public String URL = "http://driver-portal.example/app";
    /**
     * Posts and cancels id 1 (status) and id 10 (booking request) from this service.
     */
    public NotificationManager nm;
    
    /**
     * Together with the one-second interval below, this is the minimum spacing handed to
     * requestLocationUpdates for callbacks to onLocationChanged.
     */
    private static final long MINIMUM_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 metros
    private static final long MINIMUM_TIME_BETWEEN_UPDATES = 1000; // 1 segundo
    protected LocationManager locationManager;
    public LocationThread locationThread;
    /**
     * Provider name read by every getLastKnownLocation call; the provider callbacks switch it
     * between GPS and network, but the update registration made in onCreate keeps the provider
     * chosen there.
     */
    public String locationProvider;
	
	@Override
	public void onCreate() {
		super.onCreate();
        // Account name sent as the conta query parameter in each update request.
        conta_android = Functions.getEmail(this);
        app_name = getApplicationContext().getString(R.string.app_name);
        nm =  (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
			
		locationThread = new LocationThread();
		
		locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
		
		// GPS is used when it is enabled, otherwise the network provider; this choice is made
		// once, at creation.
		if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
			locationProvider = LocationManager.NETWORK_PROVIDER;
			Log.i(TAG,"Network provider");
        }else{
        	locationProvider = LocationManager.GPS_PROVIDER;
        	Log.i(TAG,"GPS provider");                	
        }
		
		// Updates are delivered to this service's listener methods, while the polling thread reads
		// the last known location on its own.
		locationManager.requestLocationUpdates(locationProvider, 
					MINIMUM_TIME_BETWEEN_UPDATES, 
					MINIMUM_DISTANCE_CHANGE_FOR_UPDATES, this);
		
		// running is still false on a fresh instance, so this branch starts the polling thread;
		// starting the same Thread object twice would throw IllegalThreadStateException.
		if(!running) {
			Log.i(TAG, "Iniciando service...");
			running = true;
			locationThread.start();
		}		
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound; it is only started.
		return null;
	}
	
	@Override
	public void onLocationChanged(Location location) {
		
		// The fix passed in is not used; the coordinates come from the provider's last known
		// location instead.
		Location l = locationManager.getLastKnownLocation(locationProvider);
		
		latitude = l.getLatitude();
		longitude = l.getLongitude();
	}
	
	@Override
	public void onProviderDisabled(String provider) {
		// Whichever provider is disabled, later reads fall back to the network provider.
		locationProvider = LocationManager.NETWORK_PROVIDER;
		Toast.makeText(getApplicationContext(), "GPS desligado", Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void onProviderEnabled(String provider) {
		// Any provider becoming enabled switches later reads back to GPS.
		locationProvider = LocationManager.GPS_PROVIDER;
		Toast.makeText(getApplicationContext(), "GPS ligado", Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
	@Override
	public void onDestroy() {
		// Cancelling id 1 removes the ongoing status notification; the interrupt wakes the thread
		// from its sleep so the loop can end.
		if(running) {
			nm.cancel(1);
	        Log.i(TAG, "Desligando service...");
	        locationThread.interrupt();
		}
		running = false;
        // Removes this listener so no more location callbacks reach the service after destruction.
        locationManager.removeUpdates(this);
		super.onDestroy();
        try {
			// Any exception from trimming the cache is only printed, so destruction still
			// completes.
			Functions.trimCache(getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
    
    /**
     * Called from LocationThread, so it runs off the main thread and may block on the network. Its
     * three branches (no connection, no fix, server reply) each end by posting id 1 when they
     * complete, so the latest outcome replaces the previous status.
     */
    public void update_location() {
    	location = locationManager.getLastKnownLocation(locationProvider);
		if(Functions.isConnected(LocationService.this)) {
		    if(location != null) {    	
		    	latitude = location.getLatitude();
		    	longitude = location.getLongitude();
		    	HttpClient httpclient = new DefaultHttpClient();
		        // Example: account user@host at -23.5, -46.6 sends
		        // ?conta=user%40host&lat=-23.5&lng=-46.6; only the account is URL-encoded.
		        HttpGet httpget = new HttpGet(URL+"/update.location.php?conta="+Uri.encode(conta_android)+"&lat="+String.valueOf(latitude)+"&lng="+String.valueOf(longitude));
		        ResponseHandler<String> handler = new BasicResponseHandler();
				try {
					NotificationCompat.Builder builder = new NotificationCompat.Builder(LocationService.this);
					// BasicResponseHandler returns the body as a string and throws for error HTTP
					// statuses; the catch below only prints that, so the previous notifications
					// stay as they were.
					String retorno = httpclient.execute(httpget, handler);
					Log.i(TAG,retorno);
					JSONObject jsonObject = new JSONObject(retorno);
					// Both status and booking must be present as strings; otherwise the lookup or
					// the cast throws and nothing is posted in this cycle.
					String status = (String) jsonObject.get("status");
					
					String bookings = (String) jsonObject.get("booking");
					
				    // Status 1, 2 and 3 select the online, busy and in-service looks; any other
				    // value is shown as offline.
				    if(status.contentEquals("1")) {
				    	//Online
				    	builder.setColor(Color.rgb(85, 139, 47));
				    	builder.setContentTitle(app_name);
				    	builder.setContentText("Online");
				    	builder.setSmallIcon(R.drawable.ic_phonelink_ring_white_48dp);
					}else if(status.contentEquals("2")) {
						//Ocupado
						builder.setColor(Color.rgb(213, 0, 0));
				    	builder.setContentTitle(app_name);
				    	builder.setContentText("Ocupado");
				    	builder.setSmallIcon(R.drawable.ic_phonelink_erase_white_48dp);
					}else if(status.contentEquals("3")) {
						//Em servico
						builder.setColor(Color.rgb(2, 119, 189));
				    	builder.setContentTitle(app_name);
				    	builder.setContentText("Em serviço");
				    	builder.setSmallIcon(R.drawable.ic_directions_car_white_48dp);
					}else{
						//Offline
						builder.setColor(Color.rgb(200, 200, 200));
				    	builder.setContentTitle(app_name);
				    	builder.setContentText("Desligado");
				    	builder.setSmallIcon(R.drawable.ic_warning_white_48dp);
					}
					
					// Ongoing and not auto-cancelled, so the user cannot swipe the status away;
					// only cancel(1) removes it.
					builder.setOngoing(true);
				    builder.setAutoCancel(false);
				    builder.setPriority(Notification.PRIORITY_HIGH);
				    Intent abrir_app = new Intent(getApplicationContext(), WebviewActivity.class);
				    abrir_app.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    abrir_app.setAction(Intent.ACTION_MAIN);
			        // FLAG_CANCEL_CURRENT drops the pending intent created in an earlier cycle
			        // before this one is made.
			        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, abrir_app, PendingIntent.FLAG_CANCEL_CURRENT);
				    builder.setContentIntent(pIntent);
				    Notification notify = builder.build();
				    nm.notify(1, notify);


					// Any booking value other than the literal text null produces a request
					// notification, which also needs booking_title, booking_details and
					// booking_url in the reply; otherwise id 10 is cleared.
					if(!bookings.equals("null")) {
						// Dados da solicitacao
						String booking_title = (String) jsonObject.get("booking_title");
						String booking_details = (String) jsonObject.get("booking_details");
						String booking_url = (String) jsonObject.get("booking_url");

						NotificationCompat.Builder booking_builder = new NotificationCompat.Builder(LocationService.this);
						booking_builder.setSmallIcon(R.drawable.ic_query_builder_white_48dp);
						booking_builder.setOngoing(true);
						booking_builder.setAutoCancel(true);
						booking_builder.setContentTitle("Recebendo solicitação...");
						booking_builder.setContentText(booking_details);
						booking_builder.setColor(Color.rgb(85, 139, 47));
						// Texto grande
						NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
						bigTextStyle.setBigContentTitle(booking_title).bigText(booking_details);
						booking_builder.setStyle(bigTextStyle);
						booking_builder.setPriority(Notification.PRIORITY_MAX);
						// Alarme
						Uri alarmSound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getApplicationContext().getPackageName() + "/" + R.raw.chegada);
						// Vibraçao
						long[] pattern = {500,500,500,500,500,500,500,500,500};
						booking_builder.setVibrate(pattern);
						booking_builder.setSound(alarmSound);
						// Confirmar
						Intent confirmIntent = new Intent(LocationService.this, NotificationReceiver.class);
						confirmIntent.setAction(NotificationReceiver.CONFIRMAR);
						confirmIntent.setData(Uri.parse(booking_url));
						// Both broadcasts use request code 0 but differ in action, so Android
						// keeps them as separate pending intents; the booking URL travels as the
						// intent data.
						PendingIntent confirm_pending_intent = PendingIntent.getBroadcast(LocationService.this, 0, confirmIntent, 0);
						// Recusar
						Intent recusarIntent = new Intent(LocationService.this, NotificationReceiver.class);
						recusarIntent.setAction(NotificationReceiver.RECUSAR);
						recusarIntent.setData(Uri.parse(booking_url));
						PendingIntent recusar_pending_intent = PendingIntent.getBroadcast(LocationService.this, 0, recusarIntent, 0);

						// Adiciona acoes aos botoes de confirmar e recusar
						booking_builder.addAction(R.drawable.ic_clear_white_24dp, "Dispensar", recusar_pending_intent);
						booking_builder.addAction(R.drawable.ic_thumb_up_white_24dp, "Aceitar", confirm_pending_intent);
						//Abrir Webview
						Intent go_webview = new Intent(LocationService.this, WebviewActivity.class);
						go_webview.putExtra("url",booking_url);
						// FLAG_UPDATE_CURRENT refreshes the url extra on an existing pending
						// intent, so a tap opens the newest booking.
						PendingIntent pending_intent = PendingIntent.getActivity(LocationService.this, 0, go_webview, PendingIntent.FLAG_UPDATE_CURRENT);
						booking_builder.setContentIntent(pending_intent);
						// Turns the screen on and holds it for the fifteen-second polling delay,
						// after which the lock is released by its timeout.
						PowerManager.WakeLock screenOn = ((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,"example");
						screenOn.acquire(LocationThread.DELAY);
						Notification n = booking_builder.build();
						// The fixed id 10 means each cycle that has a booking replaces and
						// re-posts the same request notification.
						nm.notify(10, n);
					}else{
						nm.cancel(10);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
		    }else{
		    	// Reached when the provider has no last known fix; DEFAULT_ALL adds the default
		    	// sound, vibration and lights to the "check the GPS" status.
		    	Log.i(TAG,"Que location?");
	    		NotificationCompat.Builder builder = new NotificationCompat.Builder(LocationService.this);
	    		builder.setContentTitle(app_name);
	    		builder.setContentText("Verifique o GPS");
	    		builder.setSmallIcon(R.drawable.ic_gps_off_white_24dp);
	    		builder.setColor(Color.rgb(255,152,0));
	    		builder.setOngoing(true);
	    		builder.setAutoCancel(false);
	    		builder.setPriority(Notification.PRIORITY_HIGH);
	    		Intent abrir_app = new Intent(getApplicationContext(), WebviewActivity.class);
	    		abrir_app.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		abrir_app.setAction(Intent.ACTION_MAIN);
	    		PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, abrir_app, PendingIntent.FLAG_CANCEL_CURRENT);
	    		builder.setContentIntent(pIntent);
	    		Notification notify = builder.build();
	    		notify.defaults |= Notification.DEFAULT_ALL;
			    nm.notify(1, notify);
		    }
		}else{
    		// No connection, so no request is sent; FLAG_ONLY_ALERT_ONCE keeps the default alert
    		// from sounding again while id 1 is already showing.
    		NotificationCompat.Builder builder = new NotificationCompat.Builder(LocationService.this);
    		builder.setContentTitle(app_name);
    		builder.setContentText("Verifique a conexão");
    		builder.setSmallIcon(R.drawable.ic_cloud_off_white_24dp);
    		builder.setColor(Color.rgb(213,0,0));
    		builder.setOngoing(true);
    		builder.setAutoCancel(false);
    		builder.setPriority(Notification.PRIORITY_HIGH);
    		Intent abrir_app = new Intent(getApplicationContext(), WebviewActivity.class);
    		PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, abrir_app, 0);
    		builder.setContentIntent(pIntent);
    		Notification notify = builder.build();
    		notify.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
    		notify.defaults |= Notification.DEFAULT_ALL;
		    nm.notify(1, notify);
		}  	
    }
    
    /**
     * Polling loop owned by the service; it reads the outer running flag on each pass.
     */
    class LocationThread extends Thread {
    	
    	/**
    	 * Also used as the wake lock timeout for booking alerts.
    	 */
    	static final long DELAY = 15 * 1000; // 15 segundos

		@Override
		public void run() {
			while (running) {
				// executa operacao repetidamente
				try {
					update_location();
					// The sleep is where onDestroy's interrupt lands; the catch clears running so
					// the loop exits, and running is already false from onDestroy.
					Thread.sleep(DELAY);
				} catch (InterruptedException e) {
					// avisa que a thread foi interrompida
					running = false;
					e.printStackTrace();
				}
			}
		}
    }
    

}
