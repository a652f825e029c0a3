/*
 * Static helpers over an Android Context: whether the active network is connected, the name of the
 * first Google account, and recursive emptying of the app's cache directory.
 */
package br.com.caltafen.motorista;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

public class Functions {

    // Ha uma rede conectada?
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // Conta Google do aparelho, pela qual o portal conhece o motorista
    public static String getEmail(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        // Gives null when the phone has no Google account; with several, the first one returned is
        // used.
        return accounts.length > 0 ? accounts[0].name : null;
    }

    // Esvazia a pasta de cache do app
    public static void trimCache(Context context) {
        empty(context.getCacheDir());
    }

    private static void empty(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Each child is emptied before its own delete, since File.delete fails on a non-empty
            // directory; listFiles gives null for a plain file, which ends the recursion. The
            // cache folder itself is kept.
            empty(file);
            file.delete();
        }
    }
}
