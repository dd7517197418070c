/*
 * Robolectric tests of the helpers in Utils and ContextWrapper. They cover turning a "yyyy-MM-dd
 * HH:mm:ss" timestamp into Spanish relative text, checking email addresses, reporting connectivity
 * from the shadowed ConnectivityManager's active network, and wrapping a Context in a chosen
 * locale.
 */
package ec.unomas.trainer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * The Robolectric application, used below to reach the ConnectivityManager and as the Context
     * to wrap.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Formats the moment millis before now in the pattern timeAgo parses. Locale.US keeps the
     * digits ASCII whatever the default locale is. For example, ago(10000) gives the time ten
     * seconds ago.
     */
    private static String ago(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() - millis));
    }

    @Test
    public void timeAgoStepsFromAMomentToTheDate() {
        assertEquals("hace un momento", Utils.timeAgo(ago(10 * 1000L)));
        // Each case adds 1000 ms so the elapsed time sits just past the unit boundary (5 min 1 s
        // gives "hace 5 min"). The 2020 date is older than days, so it comes back as dd/MM/yyyy. A
        // string that is not a date, such as "ayer", comes back unchanged.
        assertEquals("hace 5 min", Utils.timeAgo(ago(5 * 60 * 1000L + 1000)));
        assertEquals("hace 3 h", Utils.timeAgo(ago(3 * 3600 * 1000L + 1000)));
        assertEquals("hace 2 d", Utils.timeAgo(ago(2 * 86400 * 1000L + 1000)));
        assertEquals("15/01/2020", Utils.timeAgo("2020-01-15 10:30:00"));
        assertEquals("ayer", Utils.timeAgo("ayer"));
    }

    @Test
    public void isValidEmailNeedsAWholeAddress() {
        assertTrue(Utils.isValidEmail("ana@airtm.test"));
        assertFalse(Utils.isValidEmail("ana@"));
        assertFalse(Utils.isValidEmail("ana airtm.test"));
        // A null address gives false rather than throwing.
        assertFalse(Utils.isValidEmail(null));
    }

    @Test
    public void isOnlineIsFalseWithoutAConnectedNetwork() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With Robolectric's default active network, isOnline starts out true.
        assertTrue(Utils.isOnline(app));

        // First a network info in the DISCONNECTED state, then no active network at all; both must
        // make isOnline false.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(Utils.isOnline(app));

        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(Utils.isOnline(app));
    }

    @Test
    public void wrapGivesTheContextTheLocale() {
        // wrap also changes the JVM default locale, as the second assertion shows. The old default
        // is restored in finally so later tests keep their locale.
        Locale before = Locale.getDefault();
        try {
            Context wrapped = ContextWrapper.wrap(app, new Locale("pt"));
            assertEquals("pt", wrapped.getResources().getConfiguration().getLocales().get(0).getLanguage());
            assertEquals("pt", Locale.getDefault().getLanguage());
        } finally {
            Locale.setDefault(before);
        }
    }
}
