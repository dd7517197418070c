/*
 * Runs the avatar change from pick to upload. The hosting activity is set first, then
 * sendToExternalApp asks for an image, and the pick result is passed in with setUri.
 * startCropActivity crops it square, and handleCropResult reads the cropped file, encodes it as
 * Base64 and posts it with the session token. Every outcome ends in done, which closes the
 * progress dialog, shows a toast and finishes the activity. setExt must run before cropping,
 * because the same ext names the cropped file and is sent to the server.
 */
package ec.unomas.trainer.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.yalantis.ucrop.UCrop;

import ec.unomas.trainer.R;
import ec.unomas.trainer.TRAINER;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Picks an image, crops it square with uCrop and uploads it as the user's avatar. TempActivity
 * drives it; onAvatarChanged runs after a successful upload.
 */
public class PickerManager {

    public static final int REQUEST_PICK = 200;

    /**
     * Set through setActivity; sendToExternalApp, handleCropResult, upload and done read it, so it
     * must be set before any of them.
     */
    private Activity activity;
    private final Runnable onAvatarChanged;
    private Uri uri;
    private Uri imageFile;
    private String ext = "jpg";
    private ProgressDialog progressDialog;

    public PickerManager(Runnable onAvatarChanged) {
        this.onAvatarChanged = onAvatarChanged;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Asks the system for an image, with imageFile as its output: a picker that answers without
     * data has written the image there.
     */
    public void sendToExternalApp() {
        // The current time in milliseconds in the name gives each pick its own file in the cache
        // directory.
        imageFile = Uri.fromFile(new File(activity.getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg"));
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageFile);
        activity.startActivityForResult(intent, REQUEST_PICK);
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public Uri getImageFile() {
        return imageFile;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    /** The crop's result comes back to the activity as request UCrop.REQUEST_CROP (69). */
    public void startCropActivity(Activity activity) {
        Uri destination = Uri.fromFile(new File(activity.getCacheDir(), "avatar_" + System.currentTimeMillis() + "." + ext));
        UCrop.of(uri, destination).withAspectRatio(1, 1).start(activity);
    }

    public void handleCropResult(Intent data) {
        Uri output = UCrop.getOutput(data);
        // The crop destination is a file uri, so its path opens the file directly.
        try (InputStream in = new FileInputStream(output.getPath())) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies in 8192-byte chunks until read returns -1: a 20000-byte image takes reads of
            // 8192, 8192 and 3616 bytes.
            for (int read; (read = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, read);
            }
            // NO_WRAP keeps the Base64 text on one line, as one form value.
            upload(Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
        } catch (Exception e) {
            e.printStackTrace();
            // A failure to read also ends the activity, with the connection error message.
            done(activity.getString(R.string.error_conexion));
        }
    }

    private void upload(String image) {
        SessionManager session = new SessionManager(activity.getApplicationContext());
        showProgress(activity.getString(R.string.sending));
        StringRequest strReq = new StringRequest(Request.Method.POST, activity.getString(R.string.api_url) + "users/avatar",
                response -> {
                    try {
                        Map<String, String> map = Utils.flatten(new JSONObject(response));
                        // Any status other than OK shows the server's error text and stops before
                        // the session changes.
                        if (!"OK".equals(map.get("status"))) {
                            done(map.get("error"));
                            return;
                        }
                        // The session is updated before the main screen refreshes and before the
                        // callback runs.
                        session.updateAvatarSession(map.get("avatar"));
                        TRAINER app = (TRAINER) activity.getApplication();
                        if (app.mainActivity != null) {
                            app.mainActivity.updateAvatar();
                        }
                        if (onAvatarChanged != null) {
                            onAvatarChanged.run();
                        }
                        done(activity.getString(R.string.updated));
                    } catch (Exception e) {
                        e.printStackTrace();
                        done(activity.getString(R.string.error_conexion));
                    }
                },
                error -> done(activity.getString(R.string.error_conexion))) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Read when Volley builds the body, from the session at that moment.
                params.put("token", session.getUserDetails().get(SessionManager.KEY_AUTH_TOKEN));
                params.put("image", image);
                params.put("ext", ext);
                return params;
            }
        };
        // Sent once: a retry would store the same image twice.
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        Utils.requestQueue(activity).add(strReq);
    }

    /** Shows the outcome and ends TempActivity, whatever happened. */
    private void done(String message) {
        // progressDialog stays null or hidden when showProgress failed, so it is dismissed only
        // when showing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        activity.finish();
    }

    private void showProgress(String message) {
        try {
            progressDialog = Utils.progressDialog(activity, message);
            progressDialog.show();
        } catch (Exception e) {}
    }
}
