/*
 * Tests the sign-in flows through the real activities against the API server that AppTest starts.
 * Each test clicks through the screens, waits for the next started activity or the snackbar text,
 * and then checks the stored session or asks the server directly. Routing depends on the device
 * id: dev-ana-1, set before each test, leads ana to MainActivity, while a fresh dev-test id leads
 * to NewDeviceActivity.
 */
package ec.unomas.trainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import ec.unomas.trainer.utils.SessionManager;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTest {

    /**
     * A new SessionManager on the application for each check.
     */
    private static SessionManager session() {
        return new SessionManager(RuntimeEnvironment.getApplication());
    }

    private static EditText field(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /** The text of the snackbar that ShowMessage put under the activity's content view. */
    private static String snackbar(Activity activity) {
        // Searching under the content view finds the snackbar the activity showed; waitFor fails
        // the test if it does not appear within 10 seconds.
        View content = activity.findViewById(android.R.id.content);
        waitFor(() -> content.findViewById(R.id.snackbar_text) != null);
        return ((TextView) content.findViewById(R.id.snackbar_text)).getText().toString();
    }

    /** The next activity that from started, checked to be of the given type. */
    private static Intent started(Activity from, Class<? extends Activity> type) {
        Intent intent = nextStarted(from);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Checks the started intent's type, then builds that activity through its full start-up.
     */
    private static <T extends Activity> T open(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, started(from, type)).setup().get();
    }

    /** Signs ana in from a device the stand-in has not seen and opens the NewDeviceActivity. */
    private static NewDeviceActivity newDevice(String id) {
        // Replaces the device id from setUpDevice before sign-in runs.
        device(id);
        return open(typeLogin("ana", "ana1234"), NewDeviceActivity.class);
    }

    @Test
    public void signInStoresTheUserAndRoutesByDevice() {
        // The nanoTime suffix makes an id the server has not seen; the username is stored but the
        // session is not logged in until activation.
        newDevice("dev-test-" + System.nanoTime());
        assertEquals("ana", session().getUserDetails().get(SessionManager.KEY_USERNAME));
        assertFalse(session().isLoggedIn());

        // Back on the known device, the same credentials go straight to MainActivity and log the
        // session in.
        device("dev-ana-1");
        started(typeLogin("ana", "ana1234"), MainActivity.class);
        assertTrue(session().isLoggedIn());
    }

    @Test
    public void newDeviceActivatesWithTheIssuedCode() throws Exception {
        String id = "dev-test-" + System.nanoTime();
        NewDeviceActivity activity = newDevice(id);
        // The server writes the issued code to its log; the group captures its digits.
        Pattern line = Pattern.compile("activation code for ana on device " + id + ": (\\d+)");
        waitFor(() -> {
            try {
                return line.matcher(stubLog()).find();
            } catch (Exception e) {
                return false;
            }
        });
        // The log is read again because the matcher from the wait is not kept; find is known to
        // succeed now.
        Matcher code = line.matcher(stubLog());
        code.find();

        // Prefixing x makes a wrong code, e.g. 4821 becomes x4821, which must be refused without
        // logging in.
        field(activity, R.id.code).setText("x" + code.group(1));
        activity.findViewById(R.id.activate_button).performClick();
        assertEquals("Código incorrecto", snackbar(activity));
        assertFalse(session().isLoggedIn());

        field(activity, R.id.code).setText(code.group(1));
        activity.findViewById(R.id.activate_button).performClick();
        started(activity, MainActivity.class);
        assertTrue(session().isLoggedIn());
    }

    @Test
    public void storedSessionGoesStraightToMain() {
        // A stored logged-in session, with no request made, makes LoginActivity forward to
        // MainActivity and finish itself.
        session().setLogin();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        started(login, MainActivity.class);
        assertTrue(login.isFinishing());
    }

    @Test
    public void sessionLanguageSetsTheLocale() {
        // A stored language of pt must become the first locale of the activity's resources.
        session().updateLang("pt");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("pt", login.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void eyeShowsAndHidesThePassword() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View eye = login.findViewById(R.id.show_pass);
        // The first tap shows the password and the second hides it again.
        eye.performClick();
        assertTrue(field(login, R.id.password).getTransformationMethod() instanceof HideReturnsTransformationMethod);
        eye.performClick();
        assertTrue(field(login, R.id.password).getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void signUpPrefillsTheNewUsername() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.link_signup).performClick();
        SingupActivity signup = open(login, SingupActivity.class);
        // The nanoTime suffix makes a username that is new on each run.
        String username = "u" + System.nanoTime();
        field(signup, R.id.username).setText(username);
        field(signup, R.id.first_name).setText("Dora");
        field(signup, R.id.last_name).setText("Paz");
        field(signup, R.id.email).setText(username + "@mail.test");
        field(signup, R.id.phone).setText("0990000000");
        field(signup, R.id.password).setText("dora1234");
        signup.findViewById(R.id.sign_up_button).performClick();

        // Sign-up ends by reopening LoginActivity with the new username filled in.
        LoginActivity next = open(signup, LoginActivity.class);
        assertEquals(username, field(next, R.id.username).getText().toString());
        // A direct login to the server confirms the account was created with this password.
        assertEquals("OK", api("login", "app", "+TRAINER", "username", username, "password", "dora1234",
                "device_id", "dev-test", "device_name", "test", "platform", "Android").getString("status"));
    }

    @Test
    public void forgotShowsTheAnswer() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.link_forgot).performClick();
        ForgotActivity forgot = open(login, ForgotActivity.class);
        field(forgot, R.id.username).setText("ana");
        forgot.findViewById(R.id.send_button).performClick();
        // Only the start is compared, since the address follows it.
        assertTrue(snackbar(forgot).startsWith("Te enviamos un correo a "));
    }

    @Test
    public void validateMarksTheFields() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText username = field(login, R.id.username);
        EditText password = field(login, R.id.password);
        // Both empty fields fail and each gets the required-field error.
        assertFalse(login.validate());
        assertEquals(login.getString(R.string.error_field_required), username.getError().toString());
        assertEquals(login.getString(R.string.error_field_required), password.getError().toString());

        // A space inside the username and this padded password each get their own error.
        username.setText("an a");
        password.setText(" ab1 ");
        assertFalse(login.validate());
        assertEquals(login.getString(R.string.error_no_white_space), username.getError().toString());
        assertEquals(login.getString(R.string.error_invalid_password), password.getError().toString());

        username.setText("ana");
        password.setText("ana1234");
        // Valid input passes and clears both errors.
        assertTrue(login.validate());
        assertNull(username.getError());
        assertNull(password.getError());
    }

    @Test
    public void failedSignInShowsWhy() {
        LoginActivity wrong = typeLogin("ana", "wrong-password");
        assertEquals("Usuario o contraseña incorrectos", snackbar(wrong));
        assertTrue(wrong.findViewById(R.id.sign_in_button).isEnabled());

        // A disconnected active network makes sign-in show the connection message instead.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        LoginActivity offline = typeLogin("ana", "ana1234");
        assertEquals(offline.getString(R.string.check_your_internet_connection), snackbar(offline));
    }

    @Test
    public void serverThatNeverAnswersEndsTheSignIn() throws Exception {
        // Port 0 binds a free port; nothing reads or answers on it, so the request can only end by
        // giving up.
        try (ServerSocket silent = new ServerSocket(0)) {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            // Reflection points the activity's private host field at the silent port.
            ReflectionHelpers.setField(login, "host", "http://localhost:" + silent.getLocalPort() + "/api/");
            field(login, R.id.username).setText("ana");
            field(login, R.id.password).setText("ana1234");
            View signIn = login.findViewById(R.id.sign_in_button);
            signIn.performClick();
            // The button is disabled while sign-in is pending and must be enabled again within
            // waitFor's 10 seconds.
            assertFalse(signIn.isEnabled());
            waitFor(signIn::isEnabled);
        }
    }
}
