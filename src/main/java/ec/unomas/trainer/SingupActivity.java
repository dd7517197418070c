/*
 * signup checks for a connection, then runs validate, which marks every bad field in one pass.
 * When all fields pass and the button is enabled, it disables the button and doSignup posts the
 * six trimmed values. Both callbacks re-enable the button. A status of "OK" opens the login
 * screen, while any other status shows the server's error.
 */
package ec.unomas.trainer;

import android.app.ProgressDialog;
import android.content.Intent;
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
 * Sign-up form. It posts the new account to the API's signup endpoint and, on OK, opens
 * LoginActivity with the new username in the "username" extra, which LoginActivity prefills.
 */
public class SingupActivity extends AppCompatActivity {
    private Button _signupButton;
    private EditText _usernameText;
    private EditText _firstNameText;
    private EditText _lastNameText;
    private EditText _emailText;
    private EditText _phoneText;
    private EditText _passwordText;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_singup);

        _usernameText = findViewById(R.id.username);
        _firstNameText = findViewById(R.id.first_name);
        _lastNameText = findViewById(R.id.last_name);
        _emailText = findViewById(R.id.email);
        _phoneText = findViewById(R.id.phone);
        _passwordText = findViewById(R.id.password);
        _signupButton = findViewById(R.id.sign_up_button);
        _signupButton.setOnClickListener(v -> signup());
    }

    public void signup() {
        if (!Utils.isOnline(this)) {
            ShowMessage.danger(getString(R.string.check_your_internet_connection), findViewById(android.R.id.content));
        } else if (validate() && _signupButton.isEnabled()) {
            // The disabled button is the in-flight guard, as in LoginActivity.
            _signupButton.setEnabled(false);
            doSignup();
        }
    }

    /**
     * Every check and every posted value goes through this trim, so " bob " is treated as "bob".
     */
    private static String text(EditText field) {
        return field.getText().toString().trim();
    }

    /**
     * Every field is required; the username takes no spaces, the email must be valid and the
     * password at least 4 characters, as LoginActivity checks.
     */
    public boolean validate() {
        // Checks continue after a failure, so every bad field gets its error at once. valid stays
        // true only if no check fails.
        boolean valid = true;
        for (EditText field : new EditText[]{_usernameText, _firstNameText, _lastNameText, _emailText, _phoneText, _passwordText}) {
            // Clears the previous errors before this pass sets new ones.
            field.setError(null);
            if (text(field).isEmpty()) {
                field.setError(getString(R.string.error_field_required));
                valid = false;
            }
        }
        // A username made only of spaces trims to empty, so it gets the "required" error, not this
        // one.
        if (text(_usernameText).contains(" ")) {
            _usernameText.setError(getString(R.string.error_no_white_space));
            valid = false;
        }
        // The non-empty guard keeps the "required" message on an empty email instead of replacing
        // it.
        if (!text(_emailText).isEmpty() && !Utils.isValidEmail(text(_emailText))) {
            _emailText.setError(getString(R.string.error_invalid_email));
            valid = false;
        }
        // e.g. "abc" (3 characters) fails and "abcd" passes. An empty password keeps the
        // "required" message.
        if (!text(_passwordText).isEmpty() && text(_passwordText).length() < 4) {
            _passwordText.setError(getString(R.string.error_invalid_password));
            valid = false;
        }
        return valid;
    }

    private void doSignup() {
        try {
            // Any exception from making or showing the dialog is ignored, and the request is still
            // sent.
            progressDialog = Utils.progressDialog(this, getString(R.string.sending));
            progressDialog.show();
        } catch (Exception e) {
        }
        // The values are read here, on the main thread; Volley asks for them on its own thread.
        final Map<String, String> params = new HashMap<>();
        params.put("username", text(_usernameText));
        params.put("first_name", text(_firstNameText));
        params.put("last_name", text(_lastNameText));
        params.put("email", text(_emailText));
        params.put("phone", text(_phoneText));
        params.put("password", text(_passwordText));
        StringRequest request = new StringRequest(com.android.volley.Request.Method.POST, getString(R.string.api_url) + "signup",
                response -> {
                    progressDialog.dismiss();
                    _signupButton.setEnabled(true);
                    try {
                        Map<String, String> results = Utils.flatten(new JSONObject(response));
                        if (results.get("status").equals("OK")) {
                            // CLEAR_TOP closes the LoginActivity that opened this form, so the one
                            // started here, with the username, is the only login screen left.
                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // The username passed on is the one in the server's reply, not the
                            // form's text.
                            intent.putExtra("username", results.get("username"));
                            startActivity(intent);
                            finish();
                        } else {
                            ShowMessage.danger(results.get("error"), findViewById(android.R.id.content));
                        }
                    } catch (JSONException e) {
                        // A reply that is not JSON is only logged, and the button is already
                        // enabled again.
                        e.printStackTrace();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    _signupButton.setEnabled(true);
                    ShowMessage.danger(getString(R.string.error_conexion), findViewById(android.R.id.content));
                }) {

            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        // Zero retries, so the account is posted only once.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        Utils.requestQueue(this).add(request);
    }
}
