/*
 * Entry screen that checks whether the device's account is registered with the web service before
 * handing over to WebviewActivity. If LocationService is already running it opens the webview at
 * once, but it still goes on with the check below. When online, it shows the account and, after a
 * one-second delay on a worker thread, runs WebServiceTask, which fetches the auth reply in the
 * background and acts on it on the main thread. Every webview launch uses request code 100, and a
 * RESULT_OK return for that code clears notification 1 and closes this screen.
 */
package br.com.caltafen.motorista;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

    public static final String TAG = "Easy Driver";

    public final String URL = "http://driver-portal.example/app";
    public ProgressBar pb_progressBar;
    public TextView account;
    public JSONObject jsonObject;
    public String android_account;
    public NotificationManager nm;
    /**
     * Set only when the auth reply reports SUCCESS.
     */
    public Intent notification_service;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The webview opens first, yet onCreate continues, so the layout and the auth check also
        // run.
        if(isMyServiceRunning(LocationService.class)) {
            Intent go_webview = new Intent(getApplicationContext(), WebviewActivity.class);
            startActivityForResult(go_webview, 100);
        }

        // When offline, the screen closes right away after a toast and no request is made.
        if(Functions.isConnected(this)) {
            setContentView(R.layout.activity_login);
            pb_progressBar = (ProgressBar) findViewById(R.id.progressBar);
            account = (TextView) findViewById(R.id.account);
            android_account = Functions.getEmail(this);
            nm = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
            account.setText(String.format("Conta Android\n%1$s", android_account));
            // Waits one second off the main thread before starting the auth request with the
            // account name.
            Runnable sleep = new Runnable() {
                @Override
                public void run() {
                    SystemClock.sleep(1000);
                    WebServiceTask task = new WebServiceTask();
                    task.execute(android_account);
                }
            };
            Thread t = new Thread(sleep);
            t.start();
        }else{
            Toast.makeText(this, getString(R.string.sem_internet), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Scans the running services that ActivityManager reports and matches them by fully qualified
     * class name; returns false when none matches.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from a webview launched here clears status notification 1 and
        // closes the login screen; other results leave it open.
        if(requestCode == 100 && resultCode == RESULT_OK) {
            nm.cancel(1);
            finish();
        }
    }

    /**
     * Opens the webview with code 100, so its result is handled the same way as the automatic
     * launches.
     */
    public void fazer_login(View view) {
        Intent go_webview = new Intent(getApplicationContext(), WebviewActivity.class);
        startActivityForResult(go_webview, 100);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and only shows a toast and a 50 ms vibration, so this screen cannot be
        // left with back; other keys keep their default handling.
        if(keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        Toast.makeText(this, getString(R.string.back_press), Toast.LENGTH_SHORT).show();
        ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
        return true;
    }

    private class WebServiceTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            Log.i(TAG, "Aguarde...");
        }

        @Override
        protected String doInBackground(String... params) {
            // Reads the field rather than params; both hold the same account, since execute is
            // given android_account.
            return VerificarCadastro(android_account);
        }

        /**
         * Returns the reply body decoded as UTF-8, or null when the request throws an IOException,
         * which onPostExecute treats as no server response.
         */
        private String VerificarCadastro(String android_account) {
            String jsonString = null;
            try {
                // Example: account user@host gives /auth?conta=user%40host after the base address.
                String login_string = URL + "/" + "auth?conta=" + Uri.encode(android_account);
                Log.i(TAG, login_string);
                HttpClient httpclient = new DefaultHttpClient();
                HttpGet httpget = new HttpGet(login_string);
                HttpResponse response = httpclient.execute(httpget);
                jsonString = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                Log.i(TAG, jsonString);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG,"Erro = "+e);
            }
            return jsonString;
        }

        @Override
        protected void onPostExecute(String result) {
            // Sem resposta do servidor
            if(result == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.sem_internet), Toast.LENGTH_LONG).show();
                return;
            }
            try{
                // The reply must contain status and code strings; a missing key raises
                // JSONException, which is only printed and leaves the screen as it is.
                JSONObject jsonObject = new JSONObject(result);
                String status = (String) jsonObject.get("status");
                String code = (String) jsonObject.get("code");
                // SUCCESS starts NotificationService and opens the webview. ERROR shows the
                // server's message, opens the sign-up page in a browser when code is 404, and
                // closes this screen. Any other status does nothing.
                if(status.equals("SUCCESS")) {
                    Intent go_webview = new Intent(getApplicationContext(), WebviewActivity.class);
                    notification_service = new Intent(getApplicationContext(), NotificationService.class);
                    startService(notification_service);
                    startActivityForResult(go_webview, 100);
                }else if(status.equals("ERROR")){
                    String message = (String) jsonObject.get("message");
                    Toast.makeText(getApplicationContext(),message, Toast.LENGTH_LONG).show();
                    if(code.equals("404")) {
                        Intent launchBrowser = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://driver-portal.example/cadastre-se?conta_android="+Uri.encode(android_account)));
                        startActivity(launchBrowser);
                    }
                    finish();
                }
            }catch(JSONException e){
                e.printStackTrace();
            }
        }
    }
}
