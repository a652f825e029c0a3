/*
 * Handles the broadcasts behind notification buttons and taps, branching on the intent action and
 * taking the target address from the intent data. Confirm and reject each call that address with
 * an extra a=confirmar or a=recusar parameter in an AsyncTask and clear request notification 10.
 * Confirm also opens WebviewActivity on the confirmation address. The open and read actions only
 * launch the webview with the address, clearing notification 1 or 5 first.
 */
package br.com.caltafen.motorista;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class NotificationReceiver extends BroadcastReceiver {

    /**
     * These strings must match the actions set by senders; LocationService puts CONFIRMAR and
     * RECUSAR on its booking buttons.
     */
    public static final String LER_NOTIFICACOES = "br.com.caltafen.notification.action.LER_NOTIFICACOES";
    public static final String CONFIRMAR = "br.com.caltafen.notification.action.CONFIRMAR";
    public static final String RECUSAR = "br.com.caltafen.notification.action.RECUSAR";
    public static final String ABRIR = "br.com.caltafen.notification.action.ABRIR";
    /**
     * Reassigned on every broadcast and read later by the background tasks.
     */
    public NotificationManager nm;

    static final String TAG = "Receiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        nm =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String action = intent.getAction();
        // String.valueOf turns missing data into the text null rather than throwing.
        final String url = String.valueOf(intent.getData());

        if (action.equals(CONFIRMAR)) {
            // The task closes over url and nm, so the argument given to execute is not used.
            class WebServiceTask extends AsyncTask<String, Void, String> {
                @Override
                protected void onPreExecute() {
                    Log.i(TAG, "Aguarde...");
                }

                @Override
                protected String doInBackground(String... params) {
                    return Confirmar(url);
                }

                private String Confirmar(String url) {
                    String jsonString = null;
                    try {
                        // The action is joined with &, so the address already carries a query; for
                        // example ?id=7 becomes ?id=7&a=confirmar.
                        String confirmar_string = url + "&a=confirmar";
                        Log.i(TAG, confirmar_string);
                        HttpClient httpclient = new DefaultHttpClient();
                        HttpGet httpget = new HttpGet(confirmar_string);
                        HttpResponse response = httpclient.execute(httpget);
                        jsonString = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                        // Request notification 10 is cleared only after a reply body has been
                        // read; on IOException it stays.
                        nm.cancel(10);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e(TAG,"Erro = "+e);
                    }
                    return jsonString;
                }
            }
            WebServiceTask task = new WebServiceTask();
            task.execute(url);
            // Abrir webview
            Intent go_webview = new Intent(context, WebviewActivity.class);
            // The webview is sent to the same confirmation address, independently of the
            // background request.
            go_webview.putExtra("url", url+"&a=confirmar");
            // NEW_TASK is required when starting an activity from a receiver context; CLEAR_TOP
            // brings an existing webview in the task to the front and drops the activities above
            // it.
            go_webview.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(go_webview);
        }
        else if (action.equals(RECUSAR)) {
            Log.i(TAG, url);
            class WebServiceTask extends AsyncTask<String, Void, String> {
                @Override
                protected void onPreExecute() {
                    Log.i(TAG, "Aguarde...");
                }

                @Override
                protected String doInBackground(String... params) {
                    return Recusar(url);
                }

                private String Recusar(String url) {
                    String jsonString = null;
                    try {
                        String recusar_string = url + "&a=recusar";
                        Log.i(TAG, recusar_string);
                        HttpClient httpclient = new DefaultHttpClient();
                        HttpGet httpget = new HttpGet(recusar_string);
                        HttpResponse response = httpclient.execute(httpget);
                        jsonString = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e(TAG,"Erro = "+e);
                    }
                    return jsonString;
                }
            }
            WebServiceTask task = new WebServiceTask();
            task.execute(url);
            // Unlike confirm, the notification is cleared at once, before the reject request
            // finishes and even if it fails.
            nm.cancel(10);
        }
        else if (action.equals(ABRIR)) {
            Intent go_webview = new Intent(context.getApplicationContext(), WebviewActivity.class);
            go_webview.putExtra("url", url);
            // Clears the status notification before opening the webview on the given address.
            nm.cancel(1);
            go_webview.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(go_webview);
        }
        else if (action.equals(LER_NOTIFICACOES)) {
        	Intent go_webview = new Intent(context.getApplicationContext(), WebviewActivity.class);
            go_webview.putExtra("url", url);
            // Clears notification 5 before opening the webview on the given address.
            nm.cancel(5);
        	go_webview.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(go_webview);
        }else{
            // Any other action only shows a toast.
            Toast.makeText(context, "O quê você fez?", Toast.LENGTH_LONG).show();
        }
    }
}
