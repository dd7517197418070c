/*
 * Drives a signed-in MainActivity under Robolectric and checks its drawer header, the sections
 * each drawer item opens, logout, back-button handling, device registration and spoken text. Each
 * test signs in with the inherited signIn, acts on the navigation view, and compares the result
 * with a fresh server answer from api(...) or with lines recorded in stubLog(). Checks that depend
 * on later work poll with waitFor, and section() idles the main looper before it reads the
 * fragment container. Several tests call the server's logout with the app's token, so the app's
 * next request with that token is refused.
 */
package ec.unomas.trainer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.*;
import android.widget.*;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import com.afollestad.materialdialogs.MaterialDialog;
import com.amazonaws.internal.keyvaluestore.AWSKeyValueStore;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.iid.FirebaseInstanceId;
import ec.unomas.trainer.fragments.*;
import ec.unomas.trainer.utils.SessionManager;
import java.security.Key;
import java.security.Provider;
import java.security.Security;
import java.util.*;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.jcajce.provider.keystore.bc.BcKeyStoreSpi;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    @Test
    public void headerShowsUser() {
        MainActivity a = signIn("ana", "ana1234");
        View h = nav(a).getHeaderView(0);
        Map<String, String> u = new SessionManager(a).getUserDetails();
        // The header name is the session's first and last name joined by one space.
        assertEquals(u.get("first_name") + " " + u.get("last_name"), text(h, R.id.name));
        assertEquals("@ana", text(h, R.id.username));
        assertEquals("V. 1.0", text(h, R.id.version));
        ImageView avatar = h.findViewById(R.id.avatar);
        assertEquals("", u.get("avatar")); // ana (f): female default
        // Compares pixel data with sameAs against a freshly decoded avatar_female mipmap, because
        // the loaded drawable is a different object from the decoded resource; the test polls
        // until the load has produced a BitmapDrawable.
        waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable && BitmapFactory.decodeResource(
                a.getResources(), R.mipmap.avatar_female).sameAs(((BitmapDrawable) avatar.getDrawable()).getBitmap()));
    }

    @Test
    public void versionTapAsksServer() throws Exception {
        MainActivity a = signIn("ana", "ana1234");
        // Asks the server the same question first, so the expected dialog title follows the
        // server's current update flag: true expects need_update, false expects updated.
        boolean update = api("version", "token", token(a), "app", "+trainer").getBoolean("update");
        View version = nav(a).getHeaderView(0).findViewById(R.id.version);
        version.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(update ? R.string.need_update : R.string.updated),
                "" + ((MaterialDialog) d).getTitleView().getText());
        d.dismiss();
        api("logout", "user_id", "1", "token", token(a)); // refused: no dialog
        version.performClick();
        // There is nothing to wait for, so the test lets a fixed 1500 ms pass and then checks that
        // the latest dialog is still the one dismissed above, meaning no new dialog appeared.
        long end = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > end);
        assertSame(d, ShadowDialog.getLatestDialog());
    }

    @Test
    public void sectionsOpenUnderTitles() {
        MainActivity a = signIn("ana", "ana1234");
        // Right after sign-in, the container already holds SolicitudesFragment under the app_name
        // title.
        assertSection(a, SolicitudesFragment.class, R.string.app_name);
        // These three arrays are read together by index: tapping ids[i] must show kinds[i] under
        // titles[i], so they must keep the same length and order. The last entry returns to
        // solicitudes from another section.
        int[] ids = {R.id.nav_wallet, R.id.nav_notifications, R.id.nav_profile, R.id.nav_change_password, R.id.nav_feedback, R.id.nav_solicitudes};
        int[] titles = {R.string.monederos, R.string.notifications, R.string.profile, R.string.change_password, R.string.feedback, R.string.app_name};
        Class<?>[] kinds = {WalletFragment.class, NotificationsFragment.class, ProfileFragment.class,
                ChangePasswordFragment.class, FeedbackFragment.class, SolicitudesFragment.class};
        for (int i = 0; i < ids.length; i++) {
            tap(a, ids[i]);
            assertSection(a, kinds[i], titles[i]);
        }
    }

    @Test
    public void logoutOpensLogin() throws Exception {
        MainActivity a = signIn("ana", "ana1234");
        String t = token(a);
        // The pattern is a regular expression; \b keeps "unregister 1" from also counting a line
        // such as "unregister 12".
        int before = count("socket\\] unregister 1\\b");
        tap(a, R.id.nav_logout);
        loggedOut(a);
        waitFor(() -> count("socket\\] unregister 1\\b") > before);
        // After logout the old token t no longer works, so the server answers with status "ERROR".
        assertEquals("ERROR", api("version", "token", t, "app", "+trainer").getString("status"));
    }

    @Test
    public void unregisterRefusedStillLogsOut() throws Exception {
        MainActivity a = signIn("ana", "ana1234");
        // The server session ends before the tap, so the app's unregister call is refused; logout
        // must still finish and open the login screen.
        api("logout", "user_id", "1", "token", token(a));
        tap(a, R.id.nav_logout);
        loggedOut(a);
    }

    @Test
    public void logoutRefusedShowsError() throws Exception {
        MainActivity a = signIn("ana", "ana1234");
        int n = count("unregister -> OK");
        tap(a, R.id.nav_logout);
        // Polls for up to 1000 × 10 ms, about 10 s, until a new "unregister -> OK" line shows that
        // the unregister answer was logged.
        for (int i = 0; i < 1000 && count("unregister -> OK") == n; i++) { // answer queued
            Thread.sleep(10);
        }
        api("logout", "user_id", "1", "token", token(a)); // before the app's logout
        // Searches the whole visible view tree for the exact error text, and the local session
        // must stay signed in.
        waitFor(() -> shows(a.getWindow().getDecorView(), "Sesión inválida"));
        assertTrue(new SessionManager(a).isLoggedIn());
    }

    @Test
    public void registersDeviceOrLogsOutWhenExpired() throws Exception {
        MainActivity a = signIn("ana", "ana1234");
        // Sign-in must log the Firebase push token for ana's device and store dev-ana-1 as the
        // session's device_id.
        assertTrue(stubLog().contains("push token of ana on device dev-ana-1: " + FirebaseInstanceId.getInstance().getToken()));
        assertEquals("dev-ana-1", new SessionManager(a).getUserDetails().get("device_id"));
        // Keeps the intent that a second typed login starts. Once the server session ends, a
        // MainActivity built from that intent must log out on its own.
        Intent next = nextStarted(typeLogin("ana", "ana1234"));
        api("logout", "user_id", "1", "token", token(a)); // session ended on the server
        loggedOut(Robolectric.buildActivity(MainActivity.class, next).setup().get());
    }

    @Test
    public void backClosesDrawerThenGoesFirst() {
        MainActivity a = signIn("ana", "ana1234");
        tap(a, R.id.nav_wallet);
        DrawerLayout d = a.findViewById(R.id.drawer_layout);
        // false opens the drawer without animation, so it is open at once.
        d.openDrawer(GravityCompat.START, false);
        a.onBackPressed();
        // computeScroll is called on each poll to advance the drawer's closing scroll until it
        // reports closed.
        waitFor(() -> { d.computeScroll(); return !d.isDrawerOpen(GravityCompat.START); });
        // The first back press only closes the drawer and leaves the Wallet section in place.
        assertTrue(section(a) instanceof WalletFragment);
        a.onBackPressed();
        // From another section, back returns to solicitudes without finishing. A back press on
        // solicitudes finishes the activity.
        assertTrue(section(a) instanceof SolicitudesFragment && !a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void speakStreamsPollyVoice() {
        // Cognito credentials cached as the SDK does, its AndroidKeyStore key fixed
        Security.addProvider(new Provider("AndroidKeyStore", 1.0, "test") {{
            put("KeyStore.AndroidKeyStore", FixedKeys.class.getName());
        }});
        // Each cached credential key is prefixed with the identity_id string plus a dot.
        String ns = RuntimeEnvironment.getApplication().getString(R.string.identity_id) + ".";
        AWSKeyValueStore cache = new AWSKeyValueStore(RuntimeEnvironment.getApplication(), "com.amazonaws.android.auth", true);
        cache.put(ns + "identityId", "us-west-2:1");
        cache.put(ns + "accessKey", "ASIACACHEDKEY");
        cache.put(ns + "secretKey", "cachedSecret");
        cache.put(ns + "sessionToken", "cachedToken");
        // Expiry is one hour ahead (now + 3,600,000 ms), so the cached credentials count as valid.
        cache.put(ns + "expirationDate", String.valueOf(System.currentTimeMillis() + 3600000));
        // Every data source reports a 1000 ms duration and no preparation delay, so the player can
        // move on to STARTED.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));

        MainActivity a = signIn("ana", "ana1234");
        // Reads the activity's private mediaPlayer field by reflection to get its shadow.
        ShadowMediaPlayer player = Shadow.extract(ReflectionHelpers.getField(a, "mediaPlayer"));
        a.speak("Hola");
        waitFor(() -> player.getState() == ShadowMediaPlayer.State.STARTED);
        // The URL given to the player is read from the data source's private dataSource field.
        String url = ReflectionHelpers.getField(player.getDataSource(), "dataSource");
        assertTrue(url, url.startsWith("https://polly.") && url.contains("VoiceId=Penelope") && url.contains("Text=Hola"));
        // The request must be signed with the cached access key and session token.
        assertTrue(url, url.contains("X-Amz-Credential=ASIACACHEDKEY") && url.contains("X-Amz-Security-Token=cachedToken"));
        Security.removeProvider("AndroidKeyStore");
    }

    /**
     * Every alias is reported present and answers with a new 16-byte AES key holding the same
     * bytes each time, so stored values encrypt and decrypt with matching keys. The class is
     * public and static so the provider can create it from its class name.
     */
    public static class FixedKeys extends BcKeyStoreSpi.Std {
        public Key engineGetKey(String a, char[] p) { return new SecretKeySpec(new byte[16], "AES"); }
        public boolean engineContainsAlias(String a) { return true; }
    }

    private static NavigationView nav(MainActivity a) {
        return a.findViewById(R.id.nav_view);
    }

    private static String text(View v, int id) {
        return "" + ((TextView) v.findViewById(id)).getText();
    }

    private static String token(MainActivity a) {
        return new SessionManager(a).getUserDetails().get("auth_token");
    }

    private static void tap(MainActivity a, int id) {
        // Runs the menu item's action the same way a tap on the drawer item does.
        nav(a).getMenu().performIdentifierAction(id, 0);
    }

    private static Fragment section(MainActivity a) {
        // Idling the main looper first lets pending fragment transactions commit, so the container
        // holds the section just chosen.
        shadowOf(Looper.getMainLooper()).idle();
        return a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void assertSection(MainActivity a, Class<?> kind, int title) {
        assertEquals(kind, section(a).getClass());
        assertEquals(a.getString(title), "" + a.getSupportActionBar().getTitle());
    }

    private static void loggedOut(MainActivity a) {
        // getNextStartedActivity removes the intent it returns, so each call sees the next start
        // only once.
        waitFor(a::isFinishing);
        assertFalse(new SessionManager(a).isLoggedIn());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    private static boolean shows(View v, String text) {
        // Matches only a TextView that is shown and whose text equals the target exactly.
        boolean found = v instanceof TextView && v.isShown() && text.equals("" + ((TextView) v).getText());
        // Walks every child recursively with |=, so a match anywhere under v makes the result
        // true.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            found |= shows(((ViewGroup) v).getChildAt(i), text);
        }
        return found;
    }

    private static int count(String line) {
        try {
            // With limit -1, split keeps trailing empty pieces, so a match at the very end still
            // counts. The result is matches plus one: "x A y A" split on "A" gives 3 pieces.
            // Callers only compare counts, so the extra one cancels out.
            return stubLog().split(line, -1).length;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
