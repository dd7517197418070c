/*
 * Lets the user type a message and posts it, with the session's auth token, to the API's feedback
 * path. onCreateView reads the token once and wires the send button. A tap checks the trimmed text
 * and calls sendFeedback, which opens a progress dialog and queues one POST. Either callback
 * closes the dialog. Status OK clears the field and shows a thank-you toast, any other status
 * shows the server's error, and a network failure shows a connection toast.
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

/** Sends the user's message to the team. */
public class FeedbackFragment extends Fragment {

    private EditText _messageText;
    private ProgressDialog progressDialog;
    /**
     * auth_token, read from the session when the view is built; if the session lacks it, the map
     * lookup gives null and that is what gets posted.
     */
    private String token;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feedback, container, false);

        token = new SessionManager(getActivity().getApplicationContext()).getUserDetails().get("auth_token");
        _messageText = view.findViewById(R.id.message);
        view.findViewById(R.id.send).setOnClickListener(v -> {
            // Trimming makes a message of only spaces, such as "   ", count as empty, so it is
            // rejected before any request is made.
            String message = _messageText.getText().toString().trim();
            _messageText.setError(null);
            if (message.isEmpty()) {
                _messageText.setError(getString(R.string.error_field_required));
            } else {
                sendFeedback(message);
            }
        });
        return view;
    }

    private void sendFeedback(String message) {
        showProgress(getString(R.string.sending));
        // The URL is api_url with "feedback" appended directly, so api_url has to end with the
        // path separator.
        StringRequest strReq = new StringRequest(Request.Method.POST, getString(R.string.api_url) + "feedback",
                response -> {
                    progressDialog.dismiss();
                    try {
                        // flatten turns the JSON reply into a string map; only status and error
                        // are read from it.
                        Map<String, String> map = Utils.flatten(new JSONObject(response));
                        if ("OK".equals(map.get("status"))) {
                            // Cleared only on success, so a rejected message stays in the field to
                            // send again.
                            _messageText.setText("");
                            Toast.makeText(getActivity(), getString(R.string.thanks_for_feedback), Toast.LENGTH_SHORT).show();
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
                params.put("message", message);
                return params;
            }
        };
        // Sent once, so one tap never stores the message twice.
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        Utils.requestQueue(getActivity()).add(strReq);
    }

    private void showProgress(String message) {
        progressDialog = Utils.progressDialog(getActivity(), message);
        progressDialog.show();
    }
}
