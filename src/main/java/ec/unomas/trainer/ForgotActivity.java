/*
 * send checks for a connection and a non-empty username, then disables the button and hands the
 * trimmed username to doForgot, which posts it. Both the response and the error callback dismiss
 * the progress dialog and re-enable the button. So a disabled button means a request is still in
 * flight, and taps in that state send nothing.
 */
package ec.unomas.trainer;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.trainer.utils.ShowMessage;
import ec.unomas.trainer.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the API's forgot endpoint to reset the password of a username or email and shows its
 * answer: the message on OK, the error otherwise.
 */
public class ForgotActivity extends AppCompatActivity {
    /**
     * The button's enabled state serves as the in-flight guard.
     */
    private Button _sendButton;
    private EditText _usernameText;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot);

        _usernameText = findViewById(R.id.username);
        _sendButton = findViewById(R.id.send_button);
        _sendButton.setOnClickListener(v -> send());
    }

    public void send() {
        final String username = _usernameText.getText().toString().trim();
        // Clears the last error first, so only the current problem is marked.
        _usernameText.setError(null);
        if (!Utils.isOnline(this)) {
            ShowMessage.danger(getString(R.string.check_your_internet_connection), findViewById(android.R.id.content));
        } else if (username.isEmpty()) {
            _usernameText.setError(getString(R.string.error_field_required));
        } else if (_sendButton.isEnabled()) {
            _sendButton.setEnabled(false);
            doForgot(username);
        }
    }

    private void doForgot(final String username) {
        try {
            // Any exception from making or showing the dialog is ignored, and the request is still
            // sent.
            progressDialog = Utils.progressDialog(this, getString(R.string.sending));
            progressDialog.show();
        } catch (Exception e) {
        }
        StringRequest request = new StringRequest(com.android.volley.Request.Method.POST, getString(R.string.api_url) + "forgot",
                response -> {
                    progressDialog.dismiss();
                    _sendButton.setEnabled(true);
                    try {
                        Map<String, String> results = Utils.flatten(new JSONObject(response));
                        // flatten turns the reply into a string map. A status of "OK" shows its
                        // "message" entry, and any other status shows its "error" entry.
                        if (results.get("status").equals("OK")) {
                            ShowMessage.info(results.get("message"), findViewById(android.R.id.content));
                        } else {
                            ShowMessage.danger(results.get("error"), findViewById(android.R.id.content));
                        }
                    } catch (JSONException e) {
                        // A reply that is not JSON is only logged, and no message is shown.
                        e.printStackTrace();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    _sendButton.setEnabled(true);
                    ShowMessage.danger(getString(R.string.error_conexion), findViewById(android.R.id.content));
                }) {

            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("username", username);
                return params;
            }
        };
        // Zero retries, so the POST is sent once and never repeated by Volley.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        Utils.requestQueue(this).add(request);
    }
}
