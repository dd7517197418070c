/*
 * Opens each drawer section of a signed-in MainActivity and exercises it: the avatar pick, crop
 * and upload through TempActivity, the change-password and feedback forms, and the notifications
 * and solicitudes lists. Sections are reached through open(), and results are checked against the
 * server's API, stubLog(), or the file served from the s3 URL. Robolectric does not run the picker
 * or uCrop, so the tests answer those requests with receiveResult. The password test changes
 * carla's password back in a finally block, so later sign-ins as carla still work.
 */
package ec.unomas.trainer.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.Picasso;
import com.yalantis.ucrop.UCrop;

import ec.unomas.trainer.AppTest;
import ec.unomas.trainer.MainActivity;
import ec.unomas.trainer.R;
import ec.unomas.trainer.utils.SessionManager;
import ec.unomas.trainer.utils.TempActivity;
import ec.unomas.trainer.utils.Utils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SectionsTest extends AppTest {

    /** A 1x1 PNG. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

    /** Taps a drawer item and returns the view of the section it opens. */
    private static View open(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // Without idling, the container could still hold the previous fragment when it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void profileAvatarIsPickedCroppedAndUploaded() throws Exception {
        // carla has no rank yet: the API answers it as JSON null.
        device("dev-carla-1");
        MainActivity main = signIn("carla", "carla1234");
        View profile = open(main, R.id.nav_profile);
        assertEquals("@carla", text(profile, R.id.username));
        // The write permission is granted before the tap, so TempActivity goes straight to the
        // picker instead of a permission request.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        profile.findViewById(R.id.avatar).performClick();
        // TempActivity is built from the intent that the avatar tap started.
        TempActivity temp = Robolectric.buildActivity(TempActivity.class, nextStarted(main)).setup().get();

        // The first request for a result is the GET_CONTENT picker. It is answered with the file
        // Uri of the PNG written to the cache directory.
        Intent pick = shadowOf(temp).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picked = new File(temp.getCacheDir(), "picked.png");
        Files.write(picked.toPath(), PNG);
        shadowOf(temp).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // uCrop writes its crop where the request says; a 1x1 image crops to itself.
        ShadowActivity.IntentForResult crop = shadowOf(temp).getNextStartedActivityForResult();
        // The next request is the uCrop crop, and its output Uri is where the result file must be.
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        Uri output = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        Files.write(new File(output.getPath()).toPath(), PNG);
        ImageView header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.avatar);
        ImageView own = profile.findViewById(R.id.avatar);
        // Emptied, so that only a reload after the upload fills them again.
        for (ImageView image : new ImageView[] {header, own}) {
            // Cancelling pending Picasso loads keeps an earlier load from refilling the views
            // after they are cleared.
            Picasso.get().cancelRequest(image);
            image.setImageDrawable(null);
        }
        // Answering the crop with its output Uri starts the upload, and TempActivity finishes when
        // it is done.
        shadowOf(temp).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        waitFor(temp::isFinishing);

        // The avatar name stored in the session after upload, appended to the s3 base URL under
        // /avatars/, must serve exactly the PNG bytes.
        String name = new SessionManager(main).getAvatar();
        HttpURLConnection served = (HttpURLConnection) new URL(main.getString(R.string.s3) + "/avatars/" + name).openConnection();
        assertEquals(200, served.getResponseCode());
        assertArrayEquals(PNG, served.getInputStream().readAllBytes());
        assertNotNull(header.getDrawable());
        assertNotNull(own.getDrawable());
    }

    @Test
    public void passwordIsCheckedThenChanged() throws Exception {
        device("dev-carla-1");
        MainActivity main = signIn("carla", "carla1234");
        View form = open(main, R.id.nav_change_password);
        EditText current = form.findViewById(R.id.password);
        EditText fresh = form.findViewById(R.id.new_password);
        EditText repeat = form.findViewById(R.id.repeat_password);
        View send = form.findViewById(R.id.send);

        // An empty submit must flag all three fields as required.
        send.performClick();
        String required = main.getString(R.string.error_field_required);
        for (EditText field : new EditText[] {current, fresh, repeat}) {
            assertEquals(required, field.getError());
        }
        // A correct current password, a short new one ("abc") and a mismatched repeat ("abd") show
        // both rules at once: no error on the current field, invalid on the new field, and a
        // mismatch on the repeat.
        current.setText("carla1234");
        fresh.setText("abc");
        repeat.setText("abd");
        send.performClick();
        assertNull(current.getError());
        assertEquals(main.getString(R.string.error_invalid_password), fresh.getError());
        assertEquals(main.getString(R.string.passwords_dont_match), repeat.getError());

        fresh.setText("carla5678");
        repeat.setText("carla5678");
        send.performClick();
        try {
            waitFor(() -> main.getString(R.string.password_changed).equals(ShadowToast.getTextOfLatestToast()));
            // After the change the old password no longer yields a token (token throws
            // JSONException), and the new one does.
            assertThrows(JSONException.class, () -> token("carla", "carla1234", "dev-carla-1"));
            assertNotNull(token("carla", "carla5678", "dev-carla-1"));
        } finally {
            try {
                // Changes the password back to carla1234. If the change never happened, token()
                // with carla5678 throws JSONException, which is ignored and leaves the password as
                // it was.
                api("users/password", "token", token("carla", "carla5678", "dev-carla-1"),
                        "password", "carla5678", "new_password", "carla1234");
            } catch (JSONException notChanged) {
            }
        }
    }

    @Test
    public void feedbackIsCheckedThenSent() throws Exception {
        MainActivity main = signIn("ana", "ana1234");
        View form = open(main, R.id.nav_feedback);
        EditText message = form.findViewById(R.id.message);

        form.findViewById(R.id.send).performClick();
        assertEquals(main.getString(R.string.error_field_required), message.getError());

        // The nanoTime suffix makes the message unique, so the stubLog check cannot match a
        // message sent earlier.
        String sent = "Me gusta la app " + System.nanoTime();
        message.setText(sent);
        form.findViewById(R.id.send).performClick();
        waitFor(() -> main.getString(R.string.thanks_for_feedback).equals(ShadowToast.getTextOfLatestToast()));
        // A successful send clears the message field.
        assertEquals("", message.getText().toString());
        assertTrue(stubLog().contains(sent));
    }

    @Test
    public void notificationsAreListed() throws Exception {
        MainActivity main = signIn("ana", "ana1234");
        assertRows(main, open(main, R.id.nav_notifications), "notifications");
    }

    @Test
    public void solicitudesAreTheFirstSection() throws Exception {
        MainActivity main = signIn("ana", "ana1234");
        // Solicitudes is already in the container after sign-in, so no drawer tap is needed.
        assertRows(main, main.getSupportFragmentManager().findFragmentById(R.id.container).getView(), "solicitudes");
    }

    /** Waits until the section's list shows the stand-in's first page, then checks every row. */
    private static void assertRows(MainActivity main, View section, String path) throws Exception {
        // Fetches the first page (limit 20, skip 0) with the user's token. The JSON array sits
        // under a key equal to the path.
        JSONArray rows = api(path, "token", new SessionManager(main).getUserDetails().get("auth_token"),
                "limit", "20", "skip", "0").getJSONArray(path);
        assertTrue(rows.length() > 0);
        // The list is taken as the section root's second child (index 1), so this depends on the
        // order of views in the layout.
        RecyclerView list = (RecyclerView) ((ViewGroup) section).getChildAt(1);
        // Waits until the list holds as many row views as the API returned.
        waitFor(() -> list.getChildCount() == rows.length());
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            View shown = list.getChildAt(i);
            assertEquals(row.getString("text"), text(shown, R.id.text));
            // The created time is compared through Utils.timeAgo, the same text the row shows.
            assertEquals(Utils.timeAgo(row.getString("created")), text(shown, R.id.created));
            // The name is checked only for rows that carry first_name.
            if (row.has("first_name")) {
                assertEquals(row.getString("first_name") + " " + row.getString("last_name"), text(shown, R.id.name));
            }
        }
    }
}
