package ec.unomas.trainer.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Patterns;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class Utils {

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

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
}
