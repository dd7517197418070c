/*
 * activate checks for a connection and a non-empty code, then disables the button and calls
 * doActivate. doActivate posts the stored token, this device's ANDROID_ID and the code to
 * devices/activate. Either callback re-enables the button. A status of "OK" sets the session's
 * login flag and replaces this screen with MainActivity, while any other status shows the server's
 * error.
 */
package ec.unomas.trainer;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.trainer.utils.SessionManager;
import ec.unomas.trainer.utils.ShowMessage;
import ec.unomas.trainer.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opened by LoginActivity after a sign-in from a device the API does not know yet: the session
 * holds the user and token but not the login flag. The user types the code the API issued for
 * this device; on OK the device is active, so the login flag is set and MainActivity opens.
 */
public class NewDeviceActivity extends AppCompatActivity {
    private Button _activateButton;
    private EditText _codeText;
    /**
     * Supplies the token before the request and receives the login flag after an OK.
     */
    SessionManager session;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_device);

        session = new SessionManager(getApplicationContext());
        _codeText = findViewById(R.id.code);
        _activateButton = findViewById(R.id.activate_button);
        _activateButton.setOnClickListener(v -> activate());
    }

    public void activate() {
        final String code = _codeText.getText().toString().trim();
        _codeText.setError(null);
        if (!Utils.isOnline(this)) {
            ShowMessage.danger(getString(R.string.check_your_internet_connection), findViewById(android.R.id.content));
        } else if (code.isEmpty()) {
            _codeText.setError(getString(R.string.error_field_required));
        } else if (_activateButton.isEnabled()) {
            _activateButton.setEnabled(false);
            doActivate(code);
        }
    }

    private void doActivate(final String code) {
        try {
            progressDialog = Utils.progressDialog(this, getString(R.string.sending));
            progressDialog.show();
        } catch (Exception e) {
        }
        // The token is read once, before sending, and captured for getParams.
        final String token = session.getUserDetails().get(SessionManager.KEY_AUTH_TOKEN);
        StringRequest request = new StringRequest(com.android.volley.Request.Method.POST, getString(R.string.api_url) + "devices/activate",
                response -> {
                    progressDialog.dismiss();
                    _activateButton.setEnabled(true);
                    try {
                        Map<String, String> results = Utils.flatten(new JSONObject(response));
                        if (results.get("status").equals("OK")) {
                            // The same path LoginActivity takes for an active device.
                            session.setLogin();
                            startActivity(new Intent(getApplicationContext(), MainActivity.class));
                            // finish removes this screen, so Back from MainActivity does not come
                            // back to the code form.
                            finish();
                        } else {
                            ShowMessage.danger(results.get("error"), findViewById(android.R.id.content));
                        }
                    } catch (JSONException e) {
                        // A reply that is not JSON is only logged, and the button stays enabled
                        // for another try.
                        e.printStackTrace();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    _activateButton.setEnabled(true);
                    ShowMessage.danger(getString(R.string.error_conexion), findViewById(android.R.id.content));
                }) {

            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("token", token);
                // Settings.Secure.ANDROID_ID is the per-device string that tells the server which
                // device the code activates.
                params.put("device_id", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                params.put("code", code);
                return params;
            }
        };
        // Zero retries, so the activation POST is sent only once.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        Utils.requestQueue(this).add(request);
    }
}
