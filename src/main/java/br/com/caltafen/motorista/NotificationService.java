package br.com.caltafen.motorista;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends Service {
	
	public NotificationManager nm;
    private UpdateThread updatethread;
	public boolean running = false;
	private static String TAG = "NotificationService";
	private static Context context;
	public String conta_android,URL,app_name;
	
	public NotificationService()
	{
	    //Aqui ligue o service ao seu WebServices.
		URL = "http://portal.example/app";
	}
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		conta_android = Functions.getEmail(this);
		
		app_name = " "+getApplicationContext().getString(R.string.app_name);
		
		nm = (NotificationManager)getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
		
		updatethread = new UpdateThread();

		if(!running)
		{
			Log.i(TAG,"Iniciando service...");
			running = true;
			updatethread.start();
		}


	}
	
	public void update()
	{
		if(Functions.isConnected(this))
		{
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(URL+"/update.php?conta="+Uri.encode(conta_android));
		ResponseHandler<String> responseHandler=new BasicResponseHandler();
		try
		{
			String retorno = httpclient.execute(httpget, responseHandler);
	        if(!retorno.equalsIgnoreCase("")){
	        	 JSONObject json;
				try 
				{
					json = new JSONObject(retorno);
					
					String status = (String)json.get("status");
	     
		            String notification = (String)json.get("notification");
		        
		            if(!notification.equals("null"))
		            {
		            	
		            	String notification_title = (String)json.get("notification_title");
			            String notification_data = (String)json.get("notification_data");
			            String notification_url = (String)json.get("notification_url");
			            String notification_id = (String)json.get("notification_id");
			            
				            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
	
				            
				            builder.setSmallIcon(R.drawable.ic_sms_white_48dp);
				            
				            builder.setOngoing(false);
				           
				            builder.setAutoCancel(true);
				            
				            builder.setContentTitle(notification_title+app_name); 
				            builder.setContentText(notification_data);  
				        	
				        	builder.setColor(Color.rgb(213, 0, 0));
				        	NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
				        	bigStyle.setBigContentTitle(notification_title+app_name);
				        	bigStyle.bigText(notification_data);
				        	builder.setStyle(bigStyle);
				            builder.setPriority(Notification.PRIORITY_DEFAULT);
	
				            // Own links open in the in-app webview, others in the browser
				            if(isOwnLink(notification_url))
				            {
					            Intent go_webview = new Intent(getApplicationContext(), WebviewActivity.class);
					            go_webview.putExtra("url", notification_url);
					            go_webview.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					            go_webview.setAction(Intent.ACTION_MAIN);
					            PendingIntent intent = PendingIntent.getActivity(this, 0, go_webview, PendingIntent.FLAG_CANCEL_CURRENT);       
					            builder.setContentIntent(intent); 
				            }
				            else
				            {
				            	Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(notification_url));
				            	PendingIntent intent = PendingIntent.getActivity(this, 0, launchBrowser, PendingIntent.FLAG_CANCEL_CURRENT);       
				            	builder.setContentIntent(intent);
				            }
				            
				            Notification n = builder.build();
				            
				            n.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
				            n.defaults |= Notification.DEFAULT_ALL;
				            
				        	nm.notify(Integer.parseInt(notification_id), n);	
		            }
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
		} 
		catch (Exception e)
		{
		        e.printStackTrace();
		}
		}
		else
		{
		Log.i(TAG,"Desconectado...");
		}

	}

	
	private static boolean isOwnLink(String url)
	{
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		String host = uri.getHost();
		return scheme != null && host != null
				&& (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
				&& host.equalsIgnoreCase("portal.example");
	}

	class UpdateThread extends Thread {
		
		static final long DELAY = 30000; 

		public void run()
		{
			while(running)
			{
				try
				{
					update();
					Thread.sleep(DELAY);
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
	public void onDestroy()
	{
		super.onDestroy();
		running = false;
		updatethread.interrupt();
	}


	
}
