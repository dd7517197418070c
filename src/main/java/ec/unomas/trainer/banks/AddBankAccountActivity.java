/*
 * onCreate reads the API host and the stored token, fills the type spinner and starts loadBanks.
 * loadBanks posts the token to banks and fills bankIds and bankNames side by side, so a bank
 * spinner position indexes both lists. addAccount checks the three text fields and disables save.
 * It then maps the spinner positions to a bank id and a TYPES value, and posts to
 * banks/accounts/add. An OK reply closes the screen, and any reply or failure re-enables save.
 */
package ec.unomas.trainer.banks;

import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.trainer.R;
import ec.unomas.trainer.utils.SessionManager;
import ec.unomas.trainer.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers a bank account for wallet transfers: the bank (from the API's list), account number,
 * type, beneficiary and identification. On OK it closes, and the wallet's account list shows the
 * new account the next time it opens.
 */
public class AddBankAccountActivity extends AppCompatActivity {

    /** Values the API takes for the type spinner's rows, in the same order. */
    private static final String[] TYPES = {"CORRIENTE", "AHORRO"};

    /**
     * bankIds and bankNames are parallel lists: row i of the bank spinner shows bankNames.get(i)
     * and sends bankIds.get(i).
     */
    private final ArrayList<String> bankIds = new ArrayList<>();
    private final ArrayList<String> bankNames = new ArrayList<>();
    private String host;
    private String token;

    private Spinner bank, type;
    private EditText account, beneficiario, identification;
    private Button save;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_bank_account);
        setTitle(R.string.bank_account);

        host = getString(R.string.api_url);
        token = new SessionManager(getApplicationContext()).getUserDetails().get("auth_token");

        bank = findViewById(R.id.bank);
        type = findViewById(R.id.type);
        account = findViewById(R.id.account);
        beneficiario = findViewById(R.id.beneficiario);
        identification = findViewById(R.id.identification);
        save = findViewById(R.id.save);

        // The row order must match TYPES: row 0 sends "CORRIENTE" and row 1 sends "AHORRO".
        type.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                new String[]{getString(R.string.cuenta_corriente), getString(R.string.cuenta_ahorros)}));

        // Save stays disabled until the banks have arrived.
        save.setOnClickListener(v -> addAccount());

        loadBanks();
    }

    private void loadBanks() {
        String url = host + "banks";
        Log.e("URL", url);

        RequestQueue requestQueue = Utils.requestQueue(this);

        StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
            try {
                Map<String, String> jsonMap = Utils.flatten(new JSONObject(response));
                if (jsonMap.get("status").equals("OK")) {
                    // The "banks" entry of the flattened map holds the array as JSON text, so it
                    // is parsed again here.
                    JSONArray banks = new JSONArray(jsonMap.get("banks"));
                    for (int i = 0; i < banks.length(); i++) {
                        bankIds.add(banks.getJSONObject(i).getString("id"));
                        bankNames.add(banks.getJSONObject(i).getString("name"));
                    }
                    bank.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, bankNames));
                    // save is enabled only when at least one bank arrived, so a bank id exists for
                    // the selected row.
                    save.setEnabled(!bankIds.isEmpty());
                } else {
                    Toast.makeText(getApplicationContext(), jsonMap.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                // A reply that is not JSON is reported as a connection error.
                Toast.makeText(getApplicationContext(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> Toast.makeText(getApplicationContext(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", token);
                return params;
            }
        };

        sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        requestQueue.add(sr);
    }

    /** Marks every empty field; sends only when none is. */
    private void addAccount() {
        // Every empty field is marked in one pass, not only the first one.
        boolean valid = true;
        for (EditText field : new EditText[]{account, beneficiario, identification}) {
            if (field.getText().toString().trim().isEmpty()) {
                field.setError(getString(R.string.error_field_required));
                valid = false;
            }
        }
        // On a failed check nothing is sent and save keeps its state.
        if (!valid) {
            return;
        }

        // Stays disabled until one of the callbacks runs, which blocks a second submission.
        save.setEnabled(false);

        // Read here on the main thread; Volley asks for the params on its own thread.
        final Map<String, String> params = new HashMap<>();
        params.put("token", token);
        // e.g. with the third bank selected, position 2 sends bankIds.get(2).
        params.put("bank_id", bankIds.get(bank.getSelectedItemPosition()));
        params.put("account", account.getText().toString().trim());
        // e.g. position 1 sends "AHORRO".
        params.put("type", TYPES[type.getSelectedItemPosition()]);
        params.put("beneficiario", beneficiario.getText().toString().trim());
        params.put("identification", identification.getText().toString().trim());

        String url = host + "banks/accounts/add";
        Log.e("URL", url);

        RequestQueue requestQueue = Utils.requestQueue(this);

        StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {
            // Re-enabled on any reply, including a non-OK status, so the user can correct the form
            // and send again.
            save.setEnabled(true);
            try {
                Map<String, String> jsonMap = Utils.flatten(new JSONObject(response));
                if (jsonMap.get("status").equals("OK")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.bank_account_added), Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), jsonMap.get("error"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            save.setEnabled(true);
            Toast.makeText(getApplicationContext(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {

            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };

        // Zero retries, so the account is posted once.
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        requestQueue.add(sr);
    }
}
