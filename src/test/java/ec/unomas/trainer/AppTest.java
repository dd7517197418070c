package ec.unomas.trainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.squareup.picasso.PicassoProvider;

import ec.unomas.trainer.utils.SessionManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared base of the Robolectric tests: starts the stand-in servers from stubs/ once (in their
 * own process, output in target/stub-api.log), gives the device an id as a phone has one, and
 * waits on the main looper while Volley talks to the stand-in.
 */
public abstract class AppTest {

    protected static final File LOG = new File("target/stub-api.log");

    @BeforeClass
    public static void startStandIn() throws Exception {
        if (listening()) {
            return;
        }
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process server = new ProcessBuilder("java", "-cp", classPath, "stubserver.ApiServer")
                .redirectErrorStream(true).redirectOutput(LOG).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 300 && !listening(); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean listening() {
        try (Socket s = new Socket("localhost", 8765); Socket t = new Socket("localhost", 8766)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Before
    public void setUpDevice() {
        device("dev-ana-1");
        // A device starts the providers that the merged manifest declares; Robolectric doesn't.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    protected static void device(String id) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    /** Runs the main looper, its clock keeping pace, until the condition holds (10 s at most). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The next activity that the app started, once it has started one. */
    protected static Intent nextStarted(Activity from) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** Types the credentials into the launcher and taps sign in, as a user does. */
    protected static LoginActivity typeLogin(String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
        return login;
    }

    /** Signs in through the launcher from a known device and opens the MainActivity it starts. */
    protected static MainActivity signIn(String username, String password) {
        Intent next = nextStarted(typeLogin(username, password));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Started once the API has registered the device and the session holds its id.
        String device = Settings.Secure.getString(main.getContentResolver(), Settings.Secure.ANDROID_ID);
        waitFor(() -> device.equals(new SessionManager(main).getUserDetails().get("device_id")));
        return main;
    }

    /** Posts straight to the stand-in, to read its state. */
    protected static JSONObject api(String path, String... keysAndValues) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
                    .append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8765/api/" + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** A fresh token for the user, from the stand-in's login. */
    protected static String token(String username, String password, String device) throws Exception {
        return api("login", "app", "+TRAINER", "username", username, "password", password, "device_id", device,
                "device_name", "test", "platform", "Android").getString("auth_token");
    }

    protected static String stubLog() throws Exception {
        return Files.readString(LOG.toPath());
    }
}
