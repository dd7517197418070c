/*
 * onCreateView inflates the form, reads the stored token and wires the send view. A tap runs
 * validate; if it passes, changePassword shows a progress dialog and posts the token, the current
 * password and the new one to users/password. An OK reply clears all three fields. Any other
 * status shows the server's error, and a network failure shows a toast. Both callbacks dismiss the
 * dialog.
 */
package ec.unomas.trainer.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.trainer.R;
import ec.unomas.trainer.utils.SessionManager;
import ec.unomas.trainer.utils.ShowMessage;
import ec.unomas.trainer.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes the password: the current one, the new one and the new one repeated. The server checks
 * the current one.
 */
public class ChangePasswordFragment extends Fragment {

    private EditText _passwordText, _newPasswordText, _repeatPasswordText;
    private ProgressDialog progressDialog;
    private String token;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_password, container, false);

        // The token is read once, when the view is made, and used for every later request.
        token = new SessionManager(getActivity().getApplicationContext()).getUserDetails().get("auth_token");
        _passwordText = view.findViewById(R.id.password);
        _newPasswordText = view.findViewById(R.id.new_password);
        _repeatPasswordText = view.findViewById(R.id.repeat_password);
        view.findViewById(R.id.send).setOnClickListener(v -> {
            if (validate()) {
                // The same trimmed values that validate checked are sent.
                changePassword(_passwordText.getText().toString().trim(), _newPasswordText.getText().toString().trim());
            }
        });
        return view;
    }

    /**
     * Marks every field at once, as LoginActivity does. The new password follows login's rule
     * (at least 4 characters), so it can be used to sign in.
     */
    private boolean validate() {
        boolean valid = true;
        String password = _passwordText.getText().toString().trim();
        String newPassword = _newPasswordText.getText().toString().trim();
        String repeat = _repeatPasswordText.getText().toString().trim();

        // Clears the last errors first, so only this pass's problems show.
        _passwordText.setError(null);
        _newPasswordText.setError(null);
        _repeatPasswordText.setError(null);

        if (password.isEmpty()) {
            _passwordText.setError(getString(R.string.error_field_required));
            valid = false;
        }
        if (newPassword.isEmpty()) {
            _newPasswordText.setError(getString(R.string.error_field_required));
            valid = false;
        } else if (newPassword.length() < 4) {
            _newPasswordText.setError(getString(R.string.error_invalid_password));
            valid = false;
        }
        if (repeat.isEmpty()) {
            _repeatPasswordText.setError(getString(R.string.error_field_required));
            valid = false;
        } else if (!repeat.equals(newPassword)) {
            _repeatPasswordText.setError(getString(R.string.passwords_dont_match));
            valid = false;
        }
        return valid;
    }

    private void changePassword(String password, String newPassword) {
        showProgress(getString(R.string.sending));
        StringRequest strReq = new StringRequest(Request.Method.POST, getString(R.string.api_url) + "users/password",
                response -> {
                    progressDialog.dismiss();
                    try {
                        Map<String, String> map = Utils.flatten(new JSONObject(response));
                        // The constant comes first, so a reply without a status takes the error
                        // branch instead of throwing.
                        if ("OK".equals(map.get("status"))) {
                            // Emptying all three fields means another tap fails validation until
                            // new values are typed.
                            _passwordText.setText("");
                            _newPasswordText.setText("");
                            _repeatPasswordText.setText("");
                            Toast.makeText(getActivity(), getString(R.string.password_changed), Toast.LENGTH_SHORT).show();
                        } else {
                            ShowMessage.danger(map.get("error"), getActivity().findViewById(android.R.id.content));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    Toast.makeText(getActivity(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", token);
                params.put("password", password);
                params.put("new_password", newPassword);
                return params;
            }
        };
        // Zero retries, so the password change is posted once.
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        Utils.requestQueue(getActivity()).add(strReq);
    }

    private void showProgress(String message) {
        progressDialog = Utils.progressDialog(getActivity(), message);
        progressDialog.show();
    }
}
