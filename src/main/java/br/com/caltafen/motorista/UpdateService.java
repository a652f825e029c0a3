package br.com.caltafen.motorista;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class UpdateService extends Service {
	
	
    private UpdateThread updatethread;
	public boolean running = false;
	private static String TAG = "NotificationService";
	public String conta_android,URL;
	public double longitude,latitude;
	
	public UpdateService()
	{
	    //Aqui ligue o service ao seu WebServices.
		URL = "http://portal.example/app";
	}
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		conta_android = Functions.getEmail(this);

		updatethread = new UpdateThread();
		
	}
	
	public void update()
	{
		if(Functions.isConnected(this))
		{
		Location location = ((LocationManager) getSystemService(LOCATION_SERVICE)).getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		if(location != null)
		{
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		}
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(URL+"/update.php?conta="+Uri.encode(conta_android)+"&lat="+String.valueOf(latitude)+"&lng="+String.valueOf(longitude));
		ResponseHandler<String> responseHandler=new BasicResponseHandler();
		try
		{
			String retorno = httpclient.execute(httpget, responseHandler);
	        if(!retorno.equalsIgnoreCase("")){
	        	Log.i(TAG,retorno);	
	        }
		} 
		catch (Exception e)
		{
		        e.printStackTrace();
		}
		}
		else
		{
			// Toasts need a looper thread, so post to the main thread
			new Handler(Looper.getMainLooper()).post(new Runnable() 
			{
			    public void run() {
			        Toast.makeText(UpdateService.this, "N\u00e3o foi poss\u00edvel Atualizar o Roda Certa.\nVerifique sua internet.", Toast.LENGTH_LONG).show();
			    }
			});
		Log.i(TAG,"Desconectado...");
		}

	}
	
	
	class UpdateThread extends Thread {
		
		static final long DELAY = 10000; 

		public void run()
		{
			while(running)
			{
				try
				{
					update();Thread.sleep(DELAY);
				}
				catch (InterruptedException e)
				{
					running = false;
					e.printStackTrace();
				}
			}
		
		
		}
	}


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
    public synchronized void onStart(Intent intent, int startId) {
            super.onStart(intent, startId);

            if(!running)
    		{
    			Log.i(TAG,"Iniciando service...");
    			running = true;
    			updatethread.start();
    		}
            
    }
	
	@Override
	public synchronized void onDestroy()
	{
			super.onDestroy();
			
			if(running)
			{
			
				Log.i(TAG,"Desligando service...");
				updatethread.interrupt();
			}
			running = false;
	}

	
}
