package ec.unomas.trainer.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Patterns;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import ec.unomas.trainer.R;

import org.json.JSONException;
import org.json.JSONObject;

public final class Utils {

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    private static RequestQueue requestQueue;

    /**
     * True when there is an active network and it is connected.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Turns a "yyyy-MM-dd HH:mm:ss" date into a short Spanish text: "hace un momento" under a
     * minute, then "hace N min", "hace N h", "hace N d", and the date itself ("dd/MM/yyyy") after
     * 30 days. Text that does not parse is returned as it is.
     */
    public static String timeAgo(String date) {
        if (date == null) {
            return null;
        }
        Date then;
        try {
            then = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date);
        } catch (ParseException e) {
            return date;
        }
        long diff = System.currentTimeMillis() - then.getTime();
        if (diff < MINUTE) {
            return "hace un momento";
        } else if (diff < HOUR) {
            return "hace " + diff / MINUTE + " min";
        } else if (diff < DAY) {
            return "hace " + diff / HOUR + " h";
        } else if (diff < 30 * DAY) {
            return "hace " + diff / DAY + " d";
        }
        return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(then);
    }

    public static boolean isValidEmail(CharSequence email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** Every top-level value as its string form; nested objects and arrays become JSON text. */
    public static Map<String, String> flatten(JSONObject jsonObj) throws JSONException {
        Iterator<String> iter = jsonObj.keys();
        Map<String, String> jsonMap = new HashMap<>();
        while (iter.hasNext()) {
            String key = iter.next();
            jsonMap.put(key, jsonObj.getString(key));
        }
        return jsonMap;
    }

    /** The app's indeterminate progress dialog with the message, not yet shown. */
    public static ProgressDialog progressDialog(Context context, String message) {
        ProgressDialog progressDialog = new ProgressDialog(context, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    /** The app's one request queue; each queue keeps its own threads running, so none is made per request. */
    public static synchronized RequestQueue requestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }
}
