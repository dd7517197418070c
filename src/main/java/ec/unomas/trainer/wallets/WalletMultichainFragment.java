/*
 * Shows the signed-in user's wallet balance in USD and lets them send money in three ways: to
 * another user found by phone or username, to an account named by an e-mail address, and, when the
 * stored country code is "EC", to one of their saved bank accounts. Each way is a chain of dialogs
 * that ends in a form-encoded Volley POST to a path under the api_url host, carrying the session
 * token. Every amount check compares against saldo, the figure last loaded by the loadAmount
 * runnable. After a successful send, the balance is reloaded one second later and the transactions
 * fragment on the shared application object is reloaded if it is registered. The dialogs are kept
 * in fields so that a response handler can close them, and it does so only on success.
 */
package ec.unomas.trainer.wallets;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

import ec.unomas.trainer.R;
import ec.unomas.trainer.TRAINER;
import ec.unomas.trainer.banks.AddBankAccountActivity;
import ec.unomas.trainer.models.Bank;
import ec.unomas.trainer.models.BankAccount;
import ec.unomas.trainer.models.Country;
import ec.unomas.trainer.models.Profile;
import ec.unomas.trainer.models.User;
import ec.unomas.trainer.utils.SessionManager;
import ec.unomas.trainer.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that owns the balance display and the whole send-money flow; its methods call each
 * other in a fixed dialog-to-request order, described on each method.
 */
public class WalletMultichainFragment extends Fragment {

    /**
     * Application object shared across screens; this fragment registers itself on it and reads the
     * transactions fragment from it to trigger reloads.
     */
    private TRAINER trainer;
    private FragmentActivity activity;
    private FragmentManager fm;
    /**
     * Replaced by each showProgress call; the response and error handlers of the request that
     * opened it dismiss whatever dialog this field holds at that moment.
     */
    private ProgressDialog progressDialog;
    SessionManager session;

    /**
     * Kept open after a search attempt because autoDismiss is off; searchPhoneNumber closes it
     * only when a user is found.
     */
    private MaterialDialog phoneSearchDialog;
    /**
     * Shared by the user-send and bank-transfer confirmations; whichever was built last is the one
     * the success handler dismisses.
     */
    private MaterialDialog confirmTransactionDialog;
    /**
     * Stays open while the send runs, so the user can correct fields if the server answers with an
     * error; sendTransfer2AirTm closes it on success.
     */
    private MaterialDialog airtmTransferDialog;

    /**
     * Shows the balance text, e.g. "12.50 USD"; tapping it triggers a reload.
     */
    private TextView amount_usd;
    /**
     * Last balance reported by the server, parsed from the "usd" field. It starts at 0.00, so the
     * bank option refuses to open until a load succeeds, and it keeps its previous value when a
     * load fails.
     */
    private Double saldo = 0.00;

    /**
     * Created with the no-argument constructor, so runnables posted to it run on the looper of the
     * thread that created the fragment.
     */
    private Handler handler = new Handler();

    /**
     * Base API address from resources; each endpoint is appended directly, so it must end with a
     * separator for URLs such as host + "wallet/amount".
     */
    private String host;
    /**
     * Base storage address used to build avatar and bank image URLs by appending "/avatars/" or
     * "/photos/" plus a file name.
     */
    private String storageUrl;

    // MODELS
    private User usuario = new User();

    /**
     * Inflates the layout, registers this fragment on the application object and fills usuario
     * from the saved session: id, auth token and a Country built from the stored id, code and ISO.
     * The code is later compared with "EC" to decide whether bank transfers are offered. The first
     * balance load is posted after 100 ms rather than run inline, so it runs after onCreateView
     * has returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_wallet_multichain, container, false);

        trainer = (TRAINER) getActivity().getApplication();
        trainer.walletMultichainFragment = this;

        activity = getActivity();
        fm = getChildFragmentManager();
        session = new SessionManager(activity.getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();

        // The auth token set here is sent as the "token" parameter of every request in this class.
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));

        Country country = new Country();
        country.setId(user.get("country_id"));
        country.setCode(user.get("country_code"));
        country.setIso(user.get("country_iso"));

        usuario.getProfile().setCountry(country);

        storageUrl = getString(R.string.s3);
        host = getString(R.string.api_url);

        amount_usd = view.findViewById(R.id.usd);
        // Posting the runnable instead of calling it keeps the network setup off the click
        // callback's own stack; each tap starts a fresh request.
        amount_usd.setOnClickListener(v -> handler.post(loadAmount));

        handler.postDelayed(loadAmount, 100);

        // Needed so onPrepareOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);

        return view;
    }

    /**
     * Only the send action is shown on this screen; the edit, mark-as-read and earnings items,
     * which come from the host's menu, are hidden.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_edit).setVisible(false);
        menu.findItem(R.id.action_mark_as_read).setVisible(false);
        menu.findItem(R.id.action_send).setVisible(true);
        menu.findItem(R.id.action_ganancias).setVisible(false);
    }

    /**
     * The send action opens the withdrawal choices. Every item, handled or not, is still passed to
     * the superclass and its result returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_send:
                showWithdrawalOptions();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    // SEND MONEY
    private void showWithdrawalOptions(){
        final ArrayList<CharSequence> options = new ArrayList<>();

        options.add(getResources().getString(R.string.transfer_user));
        options.add(getResources().getString(R.string.transfer_airtm));

        if(usuario.getProfile().getCountry().getCode().equals("EC")) {
            options.add(getResources().getString(R.string.bank_transfer));
        }

        new MaterialDialog.Builder(activity)
            .title(getResources().getString(R.string.transfer))
            .items(options)
            .itemsCallback((dialog, itemView, position, text) -> {
                // Dispatch compares the tapped text with the resource strings rather than the
                // position, so it stays correct whether the list has two or three entries.
                if (text.equals(getResources().getString(R.string.transfer_user)))
                    showEnviarMoney();
                else if (text.equals(getResources().getString(R.string.transfer_airtm)))
                    loadAirTmAccount();
                else if (text.equals(getResources().getString(R.string.bank_transfer)))
                    showTransfer2BankBox();
            })
            .negativeText(R.string.close)
            .show();
    }

    /**
     * Builds and shows a new non-cancelable, indeterminate progress dialog with a transparent
     * window background. A NullPointerException from any step is swallowed, which leaves the
     * dialog unshown, and the caller later dismisses whatever the field holds.
     */
    public void showProgress(String msg){
        try{
            // Overwrites any earlier dialog reference, so a dialog still showing from an earlier
            // call can no longer be dismissed through this field.
            progressDialog = new ProgressDialog(activity, R.style.ProgressDialog);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(msg);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }catch (NullPointerException ignored){ }
    }

    // RECARGAR SALDO
    private Runnable loadAmount = new Runnable(){

        // Fetches the balance: it first resets the label to "0.00 USD", then posts token and type
        // "user" to wallet/amount. On status "OK" it shows and stores the "usd" value; for example
        // {"status":"OK","usd":"12.5"} shows "12.5 USD" and sets saldo to 12.5. Any other status
        // shows the server's "error" text, and saldo is left unchanged.
        @Override
        public void run() {
            try {
                // Resetting first means a stale figure is not shown while the request is in flight
                // or after it fails, although saldo itself keeps its old value.
                amount_usd.setText("0.00 USD");

                String url = host + "wallet/amount";
                Log.e("URL", url);

                RequestQueue requestQueue = Utils.requestQueue(activity);

                StringRequest MyStringRequest = new StringRequest(Request.Method.POST, url, response -> {
                    try {
                        // Flattens the top-level JSON into strings with getString, which turns
                        // nested objects into their JSON text and numbers into text such as
                        // "12.5".
                        JSONObject jsonObj = new JSONObject(response);
                        Iterator<String> iter = jsonObj.keys();
                        Map<String, String> jsonMap = new HashMap<>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            jsonMap.put(key, jsonObj.getString(key));
                        }
                        if (jsonMap.get("status").equals("OK")) {
                            amount_usd.setText(jsonMap.get("usd") + " USD");
                            // Parsed from the same string that was displayed, so the label and
                            // saldo always match after a successful load.
                            saldo = Double.parseDouble(jsonMap.get("usd"));
                        } else {
                            Toast.makeText(activity.getApplicationContext(), jsonMap.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, error -> Toast.makeText(activity.getApplicationContext(), R.string.error_conexion, Toast.LENGTH_SHORT).show()){
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        params.put("token", usuario.getAuthToken());
                        params.put("type", "user");
                        return params;
                    }
                };

                // A zero timeout, zero retries and zero backoff multiplier, so Volley sends the
                // request once and never repeats it.
                MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
                requestQueue.add(MyStringRequest);

            } catch (Exception ignored) {}
        }
    };

    // ENVIAR DINERO A USUARIO
    private void showEnviarMoney(){
        phoneSearchDialog = new MaterialDialog.Builder(activity)
            .title(getResources().getString(R.string.transfer_saldo))
            .content(R.string.input_phone_or_username)
            .autoDismiss(false)
            .positiveText(R.string.search)
            .inputType(InputType.TYPE_CLASS_TEXT)
            .input(R.string.username, R.string.empty, (dialog, input) -> {
                if(!input.toString().isEmpty()){
                    searchPhoneNumber(input.toString().trim());
                }else
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.input_phone_or_username), Toast.LENGTH_SHORT).show();
            }).show();
    }

    /**
     * Looks up the recipient by posting the typed text as "phone" to wallet/phone/search. On "OK"
     * it rebuilds a User from the nested "user" object, closes the search dialog and opens the
     * amount dialog. Otherwise it shows the server error and leaves the search dialog open for
     * another try.
     */
    private void searchPhoneNumber(final String username){

        showProgress(getResources().getString(R.string.searching));

        String url = host + "wallet/phone/search";
        Log.e("URL", url);

        RequestQueue requestQueue = Utils.requestQueue(activity);

        StringRequest MyStringRequest = new StringRequest(Request.Method.POST, url, response -> {
            // Dismissed before parsing, so the spinner closes on every response, including a
            // malformed one.
            progressDialog.dismiss();
            try {
                JSONObject jsonObj = new JSONObject(response);
                Iterator<String> iter = jsonObj.keys();
                Map<String, String> jsonMap = new HashMap<>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    jsonMap.put(key, jsonObj.getString(key));
                }
                if (jsonMap.get("status").equals("OK")) {

                    // The "user" value was flattened to JSON text above, so it is parsed again
                    // here to reach its fields.
                    JSONObject jsonUser = new JSONObject(jsonMap.get("user"));
                    Iterator<String> iterUser = jsonUser.keys();
                    Map<String, String> jsonMapUser = new HashMap<>();
                    while (iterUser.hasNext()) {
                        String key = iterUser.next();
                        jsonMapUser.put(key, jsonUser.getString(key));
                    }

                    User u = new User();
                    u.setId(jsonMapUser.get("id"));
                    u.setFirstName(jsonMapUser.get("first_name"));
                    u.setLastName(jsonMapUser.get("last_name"));

                    Profile p = new Profile();
                    p.setAvatar(jsonMapUser.get("avatar"));
                    p.setGender(jsonMapUser.get("gender"));
                    // The phone shown later is the text the user typed, which may be a username,
                    // not a value from the server.
                    p.setPhone(username);

                    Country c = new Country();
                    // Only the country id is known for the recipient; code and ISO stay unset on
                    // this Country.
                    c.setId(jsonMapUser.get("country_id"));

                    p.setCountry(c);
                    u.setProfile(p);

                    phoneSearchDialog.dismiss();
                    showTransfer2UserBox(u);

                } else {
                    Toast.makeText(activity.getApplicationContext(), jsonMap.get("error"), Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }

        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }){

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("phone", username);
                return params;
            }
        };

        // Default Volley timeout with zero retries: a search is sent once and fails after the
        // default wait.
        MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));
        requestQueue.add(MyStringRequest);

    }

    /**
     * Second step of a user send. It shows the recipient's avatar, name and typed phone, plus an
     * amount field with the currency label fixed to "USD". On confirm it validates the amount
     * against saldo and opens the password dialog. The dialog is built first and shown last so its
     * custom views can be filled in before display.
     */
    private void showTransfer2UserBox(final User user){
        MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.transfer_saldo_to))
                .customView(R.layout.content_transfer_amount_to_user, true)
                .autoDismiss(false)
                .positiveText(R.string.transfer)
                .onPositive((dialog1, which) -> {

                    EditText amount = (EditText) dialog1.findViewById(R.id.amount);
                    TextView moneda = (TextView) dialog1.findViewById(R.id.moneda);
                    String money = moneda.getText().toString().trim();
                    // An empty (after trim) amount marks the field and keeps the dialog open.
                    if(amount.getText().toString().trim().isEmpty()){
                        amount.setError(getString(R.string.error_field_required));
                        return;
                    }
                    double enviar;
                    try {
                        // Non-numeric input such as "1,5" throws and is reported on the field;
                        // "10" parses to 10.0.
                        enviar = Double.parseDouble(amount.getText().toString().trim());
                    } catch (NumberFormatException e) {
                        amount.setError(getString(R.string.error_invalid_amount));
                        return;
                    }

                    // Checked against the balance last loaded: with saldo 10.0, an entry of 10
                    // passes and 10.01 shows the no-funds toast while the dialog stays open.
                    if(saldo >= enviar) {

                        // The currency label's text, set to "USD" below, is passed on as the
                        // currency parameter of the send.
                        confirmUserTransaction(user, enviar, money);

                        dialog1.dismiss();

                    }else{
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.no_fund_to_send), Toast.LENGTH_SHORT).show();
                    }

                })
                .negativeText(R.string.cancel)
                .onNegative((dialog1, which) -> dialog1.dismiss()).build();

        ImageView avatar = (ImageView) dialog.findViewById(R.id.avatar);
        TextView name = (TextView) dialog.findViewById(R.id.name);
        TextView moneda = (TextView) dialog.findViewById(R.id.moneda);
        TextView phone = (TextView) dialog.findViewById(R.id.phone);

        // A non-empty avatar name loads from storageUrl/avatars/ with the placeholder shown while
        // loading and on error; otherwise a default image is chosen by gender, "m" for male and
        // any other value for female.
        if (!user.getProfile().getAvatar().equals("")) {
            Picasso.get().load(storageUrl + "/avatars/" + user.getProfile().getAvatar()).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(avatar);
        } else{
            if(user.getProfile().getGender().equals("m")){
                Picasso.get().load(R.mipmap.avatar_male).into(avatar);
            }else{
                Picasso.get().load(R.mipmap.avatar_female).into(avatar);
            }
        }

        name.setText(user.getFullname());
        phone.setText(user.getProfile().getPhone());
        moneda.setText("USD");
        dialog.show();
    }

    /**
     * Final step of a user send: asks for the account password in a dialog that cannot be
     * cancelled by back or outside taps and stays open until sendMoney2User succeeds. An empty
     * password only shows a toast. The eye icon toggles between masked and plain text.
     */
    private void confirmUserTransaction(final User user, final double enviar, final String moneda){

        confirmTransactionDialog = new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.confirm_transaction))
                .customView(R.layout.content_password, false)
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.confirm)
                .onPositive((dialog, which) -> {
                    EditText enter_password = (EditText) dialog.findViewById(R.id.password);

                    if(!enter_password.getText().toString().trim().isEmpty()){
                        sendMoney2User(user, enviar, moneda, enter_password.getText().toString().trim());
                    }else
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.input_password), Toast.LENGTH_SHORT).show();
                })
                .negativeText(R.string.cancel)
                .onNegative((dialog, which) -> dialog.dismiss()).build();

        EditText enter_password = (EditText) confirmTransactionDialog.findViewById(R.id.password);
        ImageView show_pass = (ImageView) confirmTransactionDialog.findViewById(R.id.show_pass);

        show_pass.setOnClickListener(v -> {
            // The masked state is recognised by comparing against the shared
            // PasswordTransformationMethod instance; any other method counts as visible and is
            // switched back to masked.
            if(enter_password.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())){
                enter_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }else{
                enter_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });

        confirmTransactionDialog.show();

    }

    /**
     * Posts the transfer to wallet/send with token, recipient id, amount, currency, password and
     * type "user". On "OK" it schedules a balance reload one second later, reloads the
     * transactions list if that fragment is registered, and closes the password dialog. Otherwise
     * it shows the server error and keeps the password dialog open so the user can retry.
     */
    private void sendMoney2User(final User user, final double enviar, final String moneda, final String password){

        showProgress(getResources().getString(R.string.sending));

        String url = host + "wallet/send";
        Log.e("URL", url);

        RequestQueue requestQueue = Utils.requestQueue(activity);

        StringRequest MyStringRequest = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject jsonObj = new JSONObject(response);
                Iterator<String> iter = jsonObj.keys();
                Map<String, String> jsonMap = new HashMap<>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    jsonMap.put(key, jsonObj.getString(key));
                }
                if (jsonMap.get("status").equals("OK")) {

                    // The one-second delay runs loadAmount later on the handler rather than
                    // inline.
                    handler.postDelayed(loadAmount, 1000);

                    // The transactions fragment is held on the application object and may be
                    // absent, so it is reloaded only when set.
                    if(trainer.transactionsMultichainFragment != null)
                        trainer.transactionsMultichainFragment.reload();

                    confirmTransactionDialog.dismiss();
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();

                } else {
                    Toast.makeText(activity.getApplicationContext(), jsonMap.get("error"), Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }

        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }){

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("to", user.getId());
                // String.valueOf on a double sends, for example, 10 as "10.0".
                params.put("amount", String.valueOf(enviar));
                params.put("moneda", moneda);
                params.put("password", password);
                params.put("type", "user");
                return params;
            }
        };

        // Zero retries so the send request is issued exactly once by Volley.
        MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        requestQueue.add(MyStringRequest);

    }

    // TRANSFERENCIA A AIRTM
    private void loadAirTmAccount(){

        String url = host + "wallet/airtm/account";
        Log.e("URL", url);

        RequestQueue requestQueue = Utils.requestQueue(activity);

        StringRequest MyStringRequest = new StringRequest(Request.Method.POST, url, response -> {
            try {

                JSONObject jsonObj = new JSONObject(response);
                Iterator<String> iter = jsonObj.keys();
                Map<String, String> jsonMap = new HashMap<>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    jsonMap.put(key, jsonObj.getString(key));
                }
                if (jsonMap.get("status").equals("OK")) {
                    showTransfer2AirTm(jsonMap.get("email"));
                } else {
                    showTransfer2AirTm("");
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()){

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("type", "user");
                return params;
            }
        };

        MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        requestQueue.add(MyStringRequest);

    }

    /**
     * Builds the e-mail transfer form with e-mail, amount and password fields, and keeps it open
     * (autoDismiss off) until sendTransfer2AirTm succeeds. Validation runs in this order: e-mail
     * required, e-mail format, amount required, amount numeric, password required, then enough
     * balance. Each failure marks only the first failing field and stops.
     */
    private void showTransfer2AirTm(String email){

        airtmTransferDialog = new MaterialDialog.Builder(activity)
                .title(R.string.transfer_airtm)
                .customView(R.layout.content_airtm_transfer, true)
                .autoDismiss(false)
                .negativeText(R.string.close)
                .onNegative((dialog, which) -> dialog.dismiss())
                .positiveText(R.string.send)
                .onPositive((dialog, which) -> {
                    EditText AirTmEmail = (EditText) dialog.findViewById(R.id.email);
                    EditText AirTmAmount = (EditText) dialog.findViewById(R.id.amount);
                    EditText AirTmPassword = (EditText) dialog.findViewById(R.id.password);

                    // The e-mail and password are read without trimming, unlike the amount, which
                    // is trimmed before parsing.
                    String airtm_email = AirTmEmail.getText().toString();
                    String password = AirTmPassword.getText().toString();
                    double saldo2transfer;

                    if(airtm_email.isEmpty()){
                        AirTmEmail.setError(getString(R.string.error_field_required));
                    }else if(!Utils.isValidEmail(airtm_email)){
                        AirTmEmail.setError(getString(R.string.error_invalid_email));
                    }else if(AirTmAmount.getText().toString().isEmpty()){
                        AirTmAmount.setError(getString(R.string.error_field_required));
                    }else{

                        try {
                            saldo2transfer = Double.parseDouble(AirTmAmount.getText().toString().trim());
                        } catch (NumberFormatException e) {
                            AirTmAmount.setError(getString(R.string.error_invalid_amount));
                            return;
                        }

                        if(password.isEmpty()){
                            AirTmPassword.setError(getString(R.string.error_field_required));
                        }else if(saldo >= saldo2transfer){
                            sendTransfer2AirTm(airtm_email, saldo2transfer, password);
                        }else{
                            AirTmAmount.setError(getString(R.string.no_fund_to_send));
                        }

                    }

                }).build();

        ((EditText) airtmTransferDialog.findViewById(R.id.email)).setText(email);

        // The prefilled e-mail is set after build and before show, since the custom view exists
        // once the dialog is built.
        final EditText password = (EditText) airtmTransferDialog.findViewById(R.id.password);
        ImageView showPass = (ImageView) airtmTransferDialog.findViewById(R.id.show_pass);

        showPass.setOnClickListener(v -> {
            if(password.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())){
                password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }else{
                password.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });

        airtmTransferDialog.show();
    }

    /**
     * Posts the e-mail transfer to wallet/airtm/transfer with token, type "user", e-mail, amount
     * and password. Success handling mirrors sendMoney2User but closes the transfer form instead
     * of a password dialog. On an error status the form stays open with its entered values.
     */
    private void sendTransfer2AirTm(final String email, final Double amount, final String password){

        showProgress(getResources().getString(R.string.sending));

        String url = host + "wallet/airtm/transfer";
        Log.e("URL", url);

        RequestQueue requestQueue = Utils.requestQueue(activity);

        StringRequest MyStringRequest = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject jsonObj = new JSONObject(response);
                Iterator<String> iter = jsonObj.keys();
                Map<String, String> jsonMap = new HashMap<>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    jsonMap.put(key, jsonObj.getString(key));
                }
                if (jsonMap.get("status").equals("OK")) {

                    handler.postDelayed(loadAmount, 1000);

                    if(trainer.transactionsMultichainFragment != null)
                        trainer.transactionsMultichainFragment.reload();

                    airtmTransferDialog.dismiss();
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();

                } else {
                    Toast.makeText(activity.getApplicationContext(), jsonMap.get("error"), Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }

        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }){

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("type", "user");
                params.put("email", email);
                // String.valueOf on the boxed Double gives the same text as its toString, e.g.
                // "7.0".
                params.put("amount", String.valueOf(amount));
                params.put("password", password);
                return params;
            }
        };

        MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        requestQueue.add(MyStringRequest);
    }

    // TRANSFERIR A OTRA CUENTA EN ECUADOR
    private MaterialDialog transfer2BankDialog;
    /**
     * Adapter for the list of the user's saved bank accounts, replaced each time a fresh list
     * arrives.
     */
    private BankAccountsList2TransferAdapter adapterBankTransfer;
    /**
     * Entry point of a bank transfer, offered only for "EC" users. It refuses with a toast unless
     * saldo is above zero, then shows the account-list dialog at once and fills its list when the
     * request to banks/accounts returns. Tapping an account moves on to the amount dialog; the
     * positive button opens the screen for adding an account.
     */
    private void showTransfer2BankBox(){

        if(saldo > 0){

            // autoDismiss is left at its default here, so the add button also closes this dialog
            // as it starts the new screen.
            transfer2BankDialog = new MaterialDialog.Builder(activity)
                    .title(R.string.select_a_bank_account)
                    .customView(R.layout.content_bank_accounts, true)
                    .positiveText(R.string.add)
                    .onPositive((dialog, which) -> startActivity(new Intent(activity.getApplicationContext(), AddBankAccountActivity.class)))
                    .negativeText(R.string.close)
                    .build();

            // Looked up before the request so the response handler can attach the adapter to this
            // dialog's list.
            final ListView listBankAccounts = (ListView) transfer2BankDialog.findViewById(R.id.list_bank_accounts);

            RequestQueue requestQueue = Utils.requestQueue(activity);

            String url = host + "banks/accounts";

            StringRequest sr = new StringRequest(Request.Method.POST, url, response -> {

                try {
                    JSONObject jsonObj = new JSONObject(response);
                    Iterator<String> iter = jsonObj.keys();
                    Map<String, String> jsonMap = new HashMap<String, String>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        jsonMap.put(key, jsonObj.getString(key));
                    }

                    if (jsonMap.get("status").equals("OK")) {

                        ArrayList<BankAccount> lista = new ArrayList<>();

                        // The account array was flattened to text above, so it is parsed again;
                        // each account's nested "bank" object is likewise parsed once more below.
                        JSONArray jsonArray = new JSONArray(jsonMap.get("bank_accounts"));
                        for(int count = 0; count < jsonArray.length(); count++){

                            JSONObject jsonAccount = jsonArray.getJSONObject(count);
                            Iterator<String> iterAccount = jsonAccount.keys();
                            Map<String, String> jsonMapAccount = new HashMap<>();
                            while (iterAccount.hasNext()) {
                                String key = iterAccount.next();
                                jsonMapAccount.put(key, jsonAccount.getString(key));
                            }

                            BankAccount a = new BankAccount();
                            a.setId(jsonMapAccount.get("id"));

                            Bank b = new Bank();
                            JSONObject jsonBank = new JSONObject(jsonMapAccount.get("bank"));
                            Iterator<String> iterBank = jsonBank.keys();
                            Map<String, String> jsonMapBank = new HashMap<>();
                            while (iterBank.hasNext()) {
                                String key = iterBank.next();
                                jsonMapBank.put(key, jsonBank.getString(key));
                            }

                            b.setId(jsonMapBank.get("id"));
                            b.setCode(jsonMapBank.get("code"));
                            b.setName(jsonMapBank.get("name"));
                            b.setImage(jsonMapBank.get("image"));

                            a.setBank(b);

                            a.setAccount(jsonMapAccount.get("account"));
                            a.setType(jsonMapAccount.get("type"));
                            a.setBeneficiario(jsonMapAccount.get("beneficiario"));
                            a.setIdentification(jsonMapAccount.get("identification"));

                            lista.add(a);

                        }

                        // An empty list only adds a toast; the empty adapter is still attached, so
                        // the dialog shows no rows.
                        if(lista.size() == 0)
                            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.no_bank_accounts_registered), Toast.LENGTH_SHORT).show();

                        adapterBankTransfer = new BankAccountsList2TransferAdapter(activity.getApplicationContext(), lista);
                        listBankAccounts.setAdapter(adapterBankTransfer);

                    } else {
                        Toast.makeText(activity.getApplicationContext(), jsonMap.get("error"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }

            }, error -> Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show()){

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", usuario.getAuthToken());
                    params.put("type", "user");
                    // Asks for the first 20 accounts starting at offset 0; the code makes no
                    // request for later pages.
                    params.put("limit", "20");
                    params.put("skip", "0");
                    return params;
                }
            };

            sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
            requestQueue.add(sr);

            transfer2BankDialog.show();

        } else
            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.no_fund_to_send), Toast.LENGTH_SHORT).show();

    }

    /**
     * List adapter that binds each BankAccount to a row showing its bank image and name, type and
     * number, beneficiary and ID. Clicking a row starts the amount step for that account.
     * Positions index straight into listData, and the item id is the position.
     */
    private class BankAccountsList2TransferAdapter extends BaseAdapter {
        private ArrayList<BankAccount> listData;
        private LayoutInflater layoutInflater;

        private BankAccountsList2TransferAdapter(Context aContext, ArrayList<BankAccount> listData) {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(aContext);
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the recycled row's ViewHolder when present. Because holder.bank is overwritten on
         * every bind, a click always refers to the account now shown in that row, not the one the
         * row was first created for.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                // Inflated with a null parent, so the row's root layout parameters from the XML
                // are not applied against the list.
                convertView = layoutInflater.inflate(R.layout.list_bank_accounts, null);
                holder = new ViewHolder();
                holder.item = convertView.findViewById(R.id.item);
                holder.image = convertView.findViewById(R.id.image);
                holder.name = convertView.findViewById(R.id.name);
                holder.account = convertView.findViewById(R.id.account);
                holder.beneficiario = convertView.findViewById(R.id.beneficiario);
                holder.identification = convertView.findViewById(R.id.identification);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.bank = listData.get(position);

            // A non-empty image name loads from storageUrl/photos/; an empty one shows the
            // placeholder directly.
            if (!listData.get(position).getBank().getImage().equals("")) {
                Picasso.get().load(storageUrl + "/photos/" + listData.get(position).getBank().getImage()).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(holder.image);
            } else {
                Picasso.get().load(R.drawable.placeholder).into(holder.image);
            }

            holder.name.setText(listData.get(position).getBank().getName());

            // Type label mapping: "CORRIENTE" gives the checking-account label, "AHORRO" the
            // savings label, and any other value falls back to the e-mail label. For example,
            // AHORRO with account 123 shows the savings label uppercased followed by ": 123".
            String type = getResources().getString(R.string.email);
            if(listData.get(position).getType().equals("CORRIENTE"))
                type = getResources().getString(R.string.cuenta_corriente);
            else if(listData.get(position).getType().equals("AHORRO"))
                type = getResources().getString(R.string.cuenta_ahorros);

            holder.account.setText(type.toUpperCase() + ": " + listData.get(position).getAccount());

            holder.beneficiario.setText(getResources().getString(R.string.beneficiario).toUpperCase() + ": " + listData.get(position).getBeneficiario());

            holder.identification.setText("ID: " + listData.get(position).getIdentification());

            // The holder is stored on the clickable item so the listener reads the account bound
            // at click time through the view's tag.
            holder.item.setTag(holder);
            holder.item.setOnClickListener(v -> {
                showAddMoney2TransferBox(((ViewHolder) v.getTag()).bank);
                // The list dialog is closed after the amount dialog has been opened.
                transfer2BankDialog.dismiss();
            });

            return convertView;
        }

        /**
         * Caches row views and the bound account to avoid repeated findViewById calls on recycled
         * rows.
         */
        class ViewHolder{
            BankAccount bank;
            RelativeLayout item;
            ImageView image;
            TextView name;
            TextView account;
            TextView beneficiario;
            TextView identification;
        }
    }

    /**
     * Asks for the amount to send to the chosen bank account and keeps the dialog open on any
     * validation failure. An empty field is marked as required, non-numeric text as invalid, and
     * an amount above saldo shows the insufficient-funds toast. A valid amount opens the password
     * confirmation and closes this dialog.
     */
    private void showAddMoney2TransferBox(final BankAccount bank){

        new MaterialDialog.Builder(activity)
                .title(R.string.cantidad)
                .customView(R.layout.content_bank_transfer, true)
                .autoDismiss(false)
                .negativeText(R.string.close)
                .onNegative((dialog, which) -> dialog.dismiss())
                .positiveText(R.string.send)
                .onPositive((dialog, which) -> {
                    EditText amount = (EditText) dialog.findViewById(R.id.amount);

                    double cantidad;
                    if(amount.getText().toString().isEmpty()){
                        amount.setError(getString(R.string.error_field_required));
                    }else{
                        try {
                            // Unlike the other amount fields, this text is not trimmed before
                            // parsing, so leading or trailing spaces lead to the invalid-amount
                            // error.
                            cantidad = Double.parseDouble(amount.getText().toString());
                        } catch (NumberFormatException e) {
                            amount.setError(getString(R.string.error_invalid_amount));
                            return;
                        }

                        // For example, with saldo 20.0 an amount of 20 passes and 20.5 is refused.
                        if(saldo >= cantidad){

                            confirmTransaction2Bank(bank, cantidad);

                            dialog.dismiss();
                        }else{
                            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.insufficient_funds_for_transaction), Toast.LENGTH_SHORT).show();
                        }
                    }

                }).show();
    }

    /**
     * Password confirmation for a bank transfer, built like the one in confirmUserTransaction and
     * stored in the same field. The title includes the amount, for example 25.0 shows as "... 25.0
     * USD". A non-empty trimmed password starts transferMoney, and the dialog stays open until
     * that request succeeds.
     */
    private void confirmTransaction2Bank(final BankAccount bankAccount, final Double amount){

        confirmTransactionDialog = new MaterialDialog.Builder(activity)
                .title(getResources().getString(R.string.confirm_transaction_by) + " " + amount + " USD")
                .customView(R.layout.content_password, false)
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.confirm)
                .onPositive((dialog, which) -> {
                    EditText enter_password = (EditText) dialog.findViewById(R.id.password);

                    if(!enter_password.getText().toString().trim().isEmpty()){
                        transferMoney(bankAccount, amount, enter_password.getText().toString().trim());
                    }else
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.input_password), Toast.LENGTH_SHORT).show();
                })
                .negativeText(R.string.cancel)
                .onNegative((dialog, which) -> dialog.dismiss()).build();

        EditText enter_password = (EditText) confirmTransactionDialog.findViewById(R.id.password);
        ImageView show_pass = (ImageView) confirmTransactionDialog.findViewById(R.id.show_pass);

        show_pass.setOnClickListener(v -> {
            if(enter_password.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())){
                enter_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }else{
                enter_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });

        confirmTransactionDialog.show();

    }

    /**
     * Posts the bank transfer to wallet/transfer with token, type "user", bank_account_id, amount
     * and password. On "OK" it schedules a balance reload, refreshes the transactions list when
     * registered and closes the confirmation dialog. An error status shows the server text and
     * leaves the dialog open for another password attempt.
     */
    private void transferMoney(final BankAccount bankAccount, final Double amount, final String password){

        showProgress(getResources().getString(R.string.sending));

        String url = host + "wallet/transfer";
        Log.e("URL", url);

        RequestQueue requestQueue = Utils.requestQueue(activity);

        StringRequest MyStringRequest = new StringRequest(Request.Method.POST, url, response -> {
            progressDialog.dismiss();
            try {
                JSONObject jsonObj = new JSONObject(response);
                Iterator<String> iter = jsonObj.keys();
                Map<String, String> jsonMap = new HashMap<>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    jsonMap.put(key, jsonObj.getString(key));
                }
                if (jsonMap.get("status").equals("OK")) {

                    handler.postDelayed(loadAmount, 1000);

                    if(trainer.transactionsMultichainFragment != null)
                        trainer.transactionsMultichainFragment.reload();

                    confirmTransactionDialog.dismiss();
                    Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();

                } else {
                    Toast.makeText(activity.getApplicationContext(), jsonMap.get("error"), Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }

        }, error -> {
            progressDialog.dismiss();
            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }){

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("type", "user");
                params.put("bank_account_id", bankAccount.getId());
                // Double.toString sends the amount in Java's decimal form, e.g. 25 as "25.0".
                params.put("amount", amount.toString());
                params.put("password", password);
                return params;
            }
        };

        // Zero timeout, retries and backoff multiplier, as for the other sends, so the transfer
        // request is queued once.
        MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        requestQueue.add(MyStringRequest);

    }

}
