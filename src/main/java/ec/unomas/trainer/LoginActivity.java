/*
 * Signs a user in against a remote API and stores the resulting session before opening the main
 * screen. onCreate wires the fields, the show-password toggle and the signup and forgot links, and
 * login() gates each attempt on connectivity, validate() and the enabled state of the button
 * before doLogin posts the credentials and device identifiers through Volley. The success callback
 * flattens each nested JSON object (user, profile, country, province, city, profession, group)
 * into string maps, builds the model objects and hands the User to SessionManager. It then routes
 * to MainActivity or NewDeviceActivity by the top-level is_active flag. Validation failures, a
 * non-OK status, parse errors and network errors all end in onLoginFailed, which re-enables the
 * button and dismisses the progress dialog.
 */
package ec.unomas.trainer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.jaredrummler.android.device.DeviceName;

import ec.unomas.trainer.models.City;
import ec.unomas.trainer.models.Country;
import ec.unomas.trainer.models.Group;
import ec.unomas.trainer.models.Profession;
import ec.unomas.trainer.models.Profile;
import ec.unomas.trainer.models.Province;
import ec.unomas.trainer.models.User;
import ec.unomas.trainer.utils.ContextWrapper;
import ec.unomas.trainer.utils.SessionManager;
import ec.unomas.trainer.utils.ShowMessage;
import ec.unomas.trainer.utils.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    /**
     * Request code that tags the signup launch so a result coming back from that activity can be
     * told apart.
     */
    private static final int REQUEST_SIGNUP = 0;
    private Button _loginButton;
    private EditText _usernameText;
    private EditText _passwordText;
    /**
     * Base API address from resources; doLogin appends "login" to it directly, so it has to carry
     * its own trailing separator.
     */
    private String host;
    SessionManager session;
    /**
     * Replaced by each showProgress call and dismissed by the response, error and failure paths.
     */
    private ProgressDialog progressDialog;
    /**
     * Created on the thread that builds the activity, and used only to defer finish() after a
     * successful login.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        _usernameText = findViewById(R.id.username);
        _passwordText = findViewById(R.id.password);
        _loginButton = findViewById(R.id.sign_in_button);
        final TextView linkSignup = findViewById(R.id.link_signup);
        final TextView linkForgot = findViewById(R.id.link_forgot);
        host = this.getString(R.string.api_url);

        // Session Manager
        session = new SessionManager(getApplicationContext());

        // Check if user is already logged in or not
        if (session.isLoggedIn()) {
            // User is already logged in. Take him to main activity
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
            // Removes this screen from the back stack so Back from MainActivity does not return to
            // the login form.
            finish();
        }

        // When the launching intent carries a username extra, the field is prefilled so only the
        // password remains to be typed.
        if (getIntent().hasExtra("username")) {
            _usernameText.setText(getIntent().getStringExtra("username"));
        }

        _passwordText.setOnEditorActionListener((v, actionId, event) -> {
            // IME_NULL is the action id sent for an Enter key press, so Enter submits; returning
            // true consumes it, while other action ids return false and keep their default
            // handling.
            if (actionId == EditorInfo.IME_NULL) {
                login();
                return true;
            }
            return false;
        });

        ImageView showPass = findViewById(R.id.show_pass);
        showPass.setOnClickListener(v -> {
            // getInstance returns a shared singleton, so this comparison tells the masked state
            // apart; HideReturnsTransformationMethod shows the characters in plain text.
            if (_passwordText.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
                _passwordText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                _passwordText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });

        _loginButton.setOnClickListener(v -> login());

        linkSignup.setOnClickListener(v -> {
            // Start the Signup activity
            Intent intent = new Intent(getApplicationContext(), SingupActivity.class);
            // Opened for a result, unlike the forgot-password screen, which is started with a
            // plain startActivity.
            startActivityForResult(intent, REQUEST_SIGNUP);
        });
        linkForgot.setOnClickListener(v -> {
            // Start the Forgot activity
            Intent intent = new Intent(getApplicationContext(), ForgotActivity.class);
            startActivity(intent);
        });

        // Keeps the soft keyboard closed when the screen opens until the user taps a field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so the session field is not set yet and a
        // separate SessionManager is built on the incoming context.
        final SessionManager session1 = new SessionManager(newBase);
        // The stored language code is matched against seven codes, and any other value falls back
        // to Spanish; for example "fr" gives Locale("fr") and "zh" gives Locale("es").
        Locale locale = session1.getLang().equals("pt") ? new Locale("pt")
                : session1.getLang().equals("en") ? new Locale("en")
                : session1.getLang().equals("de") ? new Locale("de")
                : session1.getLang().equals("fr") ? new Locale("fr")
                : session1.getLang().equals("it") ? new Locale("it")
                : session1.getLang().equals("ru") ? new Locale("ru")
                : session1.getLang().equals("jp") ? new Locale("jp")
                : new Locale("es");
        // The wrapped context becomes the activity's base, so resources loaded afterwards resolve
        // against the chosen locale.
        super.attachBaseContext(ContextWrapper.wrap(newBase, locale));
    }

    public void login() {
        // When offline only a message is shown; the button is left as it was because it has not
        // been disabled yet.
        if (Utils.isOnline(this)) {
            if (!validate()) {
                onLoginFailed();
                return;
            }

            // Acts as the guard against double submission: the first call disables the button, so
            // another tap or Enter is ignored until onLoginFailed or the success path enables it
            // again.
            if (_loginButton.isEnabled()) {
                _loginButton.setEnabled(false);
                // Both values are trimmed exactly as in validate, so what was checked is what gets
                // sent.
                doLogin(_usernameText.getText().toString().trim(), _passwordText.getText().toString().trim());
            }
        } else {
            ShowMessage.danger(getResources().getString(R.string.check_your_internet_connection), findViewById(android.R.id.content));
        }
    }

    public void showProgress(String message) {
        // Each call creates a fresh dialog; it cannot be cancelled by Back or by an outside touch,
        // so it stays up until code dismisses it, and any exception while building it is ignored.
        try {
            // Progress Dialog
            progressDialog = new ProgressDialog(LoginActivity.this, R.style.ProgressDialog);
            // A transparent window background leaves only what the ProgressDialog style draws.
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Shared end point of failed attempts: it makes the form usable again and closes any dialog
     * that is showing.
     */
    public void onLoginFailed() {
        try {
            _loginButton.setEnabled(true);
            // The null check covers a validation failure on the first attempt, before showProgress
            // has created any dialog.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean validate() {
        // Both fields are checked without returning early, so a single pass can flag errors on
        // both.
        boolean valid = true;

        String username = _usernameText.getText().toString().trim();
        String password = _passwordText.getText().toString().trim();

        // Errors from the previous attempt are cleared first, so a field the user has corrected no
        // longer shows a stale message.
        _usernameText.setError(null);
        _passwordText.setError(null);

        if (username.isEmpty()) {
            _usernameText.setError(getString(R.string.error_field_required));
            valid = false;
        } else {
            // The username is already trimmed, so only inner spaces fail here: " ana " passes as
            // "ana", while "ana maria" fails.
            if (username.trim().contains(" ")) {
                _usernameText.setError(getString(R.string.error_no_white_space));
                valid = false;
            }
        }

        if (password.isEmpty()) {
            _passwordText.setError(getString(R.string.error_field_required));
            valid = false;
        } else {
            // Length is counted after trimming, so "abc" and " abc " both fail and "abcd" passes.
            if (password.length() < 4) {
                _passwordText.setError(getString(R.string.error_invalid_password));
                valid = false;
            }
        }
        return valid;
    }

    private void doLogin(final String username, final String password) {
        // The dialog is shown before the request is queued, and the response callback dismisses it
        // first.
        showProgress(getResources().getString(R.string.authenticating));
        final String url = host + "login";
        Log.e("URL", url);
        RequestQueue requestQueue = Utils.requestQueue(this);
        // The response and error listeners run on the main thread, which allows them to touch
        // views and start activities directly.
        StringRequest signIn = new StringRequest(com.android.volley.Request.Method.POST, url,
                response -> {
                    try {
                        progressDialog.dismiss();
                        // Every level of the reply is flattened the same way: getString turns
                        // numbers into text and nested objects into their JSON text, which is why
                        // "user", "profile" and the rest are parsed again with new JSONObject.
                        JSONObject jsonRootObject = new JSONObject(response);
                        // Flatten each JSON object into a map of string values
                        Iterator<String> iter = jsonRootObject.keys();
                        Map<String, String> results = new HashMap<>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            String value = jsonRootObject.getString(key);
                            results.put(key, value);
                        }
                        // Only a status of "OK" goes on to build the user; any other status shows
                        // the server's "error" text and resets the form.
                        if (results.get("status").equals("OK")) {

                            JSONObject jsonUser = new JSONObject(results.get("user"));
                            Iterator<String> iterUser = jsonUser.keys();
                            Map<String, String> resultsUser = new HashMap<>();
                            while (iterUser.hasNext()) {
                                String key = iterUser.next();
                                String value = jsonUser.getString(key);
                                resultsUser.put(key, value);
                            }
                            // Locale.US keeps the digit parsing independent of the device locale;
                            // a last_login or date_joined in any other pattern throws
                            // ParseException, which is handled by the catch below.
                            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                            User user = new User();
                            user.setId(resultsUser.get("id"));
                            user.setUsername(resultsUser.get("username"));
                            user.setFirstName(resultsUser.get("first_name"));
                            user.setLastName(resultsUser.get("last_name"));
                            user.setEmail(resultsUser.get("email"));
                            // Flags are compared to the text "1", so "0", "true" or any other
                            // value becomes false.
                            user.setIsStaff(resultsUser.get("is_staff").equals("1"));
                            user.setIsSuperuser(resultsUser.get("is_superuser").equals("1"));
                            user.setIsActive(resultsUser.get("is_active").equals("1"));
                            user.setLastLogin(formatter.parse(resultsUser.get("last_login")));
                            user.setDateJoined(formatter.parse(resultsUser.get("date_joined")));
                            // The auth token is read from the top level of the reply, not from
                            // inside the user object.
                            user.setAuthToken(results.get("auth_token"));

                            // The profile sits inside the user object, and its country, province,
                            // city and profession sit one level deeper, each parsed with the same
                            // flatten step.
                            JSONObject jsonProfile = new JSONObject(resultsUser.get("profile"));
                            Iterator<String> iterProfile = jsonProfile.keys();
                            Map<String, String> resultsProfile = new HashMap<>();
                            while (iterProfile.hasNext()) {
                                String key = iterProfile.next();
                                String value = jsonProfile.getString(key);
                                resultsProfile.put(key, value);
                            }
                            Profile profile = new Profile();
                            profile.setId(resultsProfile.get("id"));
                            profile.setPhone(resultsProfile.get("phone"));
                            profile.setCedula(resultsProfile.get("cedula"));
                            profile.setAvatar(resultsProfile.get("avatar"));
                            profile.setAboutMe(resultsProfile.get("about_me"));
                            profile.setGender(resultsProfile.get("gender"));
                            profile.setEstadoCivil(resultsProfile.get("estado_civil"));
                            profile.setDateOfBirth(resultsProfile.get("date_of_birth"));
                            profile.setEdad(resultsProfile.get("edad"));
                            profile.setAddress(resultsProfile.get("address"));
                            profile.setWebsite(resultsProfile.get("website"));
                            profile.setFacebook(resultsProfile.get("facebook_profile_url"));
                            profile.setLinkedin(resultsProfile.get("linkedin"));
                            profile.setWhatsapp(resultsProfile.get("whatsapp"));
                            profile.setHash(resultsProfile.get("hash"));
                            profile.setBhash(resultsProfile.get("bhash"));
                            profile.setEhash(resultsProfile.get("ehash"));
                            profile.setThash(resultsProfile.get("thash"));
                            profile.setUhash(resultsProfile.get("uhash"));
                            profile.setMoneda(resultsProfile.get("moneda"));
                            profile.setLang(resultsProfile.get("lang"));
                            profile.setStyle(resultsProfile.get("style"));
                            profile.setHasBiz(resultsProfile.get("has_biz").equals("1"));
                            profile.setHasDomain(resultsProfile.get("has_domain").equals("1"));
                            profile.setHasCab(resultsProfile.get("has_cab").equals("1"));
                            profile.setHasBike(resultsProfile.get("has_bike").equals("1"));
                            profile.setDeliveryGuy(resultsProfile.get("is_delivery_guy").equals("1"));
                            profile.setHasRelationship(resultsProfile.get("has_relationship").equals("1"));
                            profile.setNotifyCajeros(resultsProfile.get("notify_cajeros").equals("1"));
                            profile.setNotifySpeak(resultsProfile.get("notify_speak").equals("1"));
                            // A user with no rank yet gets it as JSON null, kept as 0.
                            profile.setRank(jsonProfile.optDouble("rank", 0));

                            JSONObject jsonCountry = new JSONObject(resultsProfile.get("country"));
                            Iterator<String> iterCountry = jsonCountry.keys();
                            Map<String, String> resultsCountry = new HashMap<>();
                            while (iterCountry.hasNext()) {
                                String key = iterCountry.next();
                                String value = jsonCountry.getString(key);
                                resultsCountry.put(key, value);
                            }
                            Country country = new Country();
                            country.setId(resultsCountry.get("id"));
                            country.setCode(resultsCountry.get("code"));
                            country.setName(resultsCountry.get("name"));
                            country.setIso(resultsCountry.get("iso"));
                            country.setExt(resultsCountry.get("ext"));
                            // Like the flags above, paymentez counts as true only for the text
                            // "1".
                            country.setPaymentez(resultsCountry.get("paymentez").equals("1"));
                            profile.setCountry(country);

                            JSONObject jsonProvince = new JSONObject(resultsProfile.get("province"));
                            Iterator<String> iterProvince = jsonProvince.keys();
                            Map<String, String> resultsProvince = new HashMap<>();
                            while (iterProvince.hasNext()) {
                                String key = iterProvince.next();
                                String value = jsonProvince.getString(key);
                                resultsProvince.put(key, value);
                            }
                            Province province = new Province();
                            province.setId(resultsProvince.get("id"));
                            province.setName(resultsProvince.get("name"));
                            profile.setProvince(province);

                            JSONObject jsonCity = new JSONObject(resultsProfile.get("city"));
                            Iterator<String> iterCity = jsonCity.keys();
                            Map<String, String> resultsCity = new HashMap<>();
                            while (iterCity.hasNext()) {
                                String key = iterCity.next();
                                String value = jsonCity.getString(key);
                                resultsCity.put(key, value);
                            }
                            City city = new City();
                            city.setId(resultsCity.get("id"));
                            city.setName(resultsCity.get("name"));
                            profile.setCity(city);

                            JSONObject jsonProfession = new JSONObject(resultsProfile.get("profession"));
                            Iterator<String> iterProfession = jsonProfession.keys();
                            Map<String, String> resultsProfession = new HashMap<>();
                            while (iterProfession.hasNext()) {
                                String key = iterProfession.next();
                                String value = jsonProfession.getString(key);
                                resultsProfession.put(key, value);
                            }
                            Profession profession = new Profession();
                            profession.setId(resultsProfession.get("id"));
                            profession.setName(resultsProfession.get("name"));
                            profile.setProfession(profession);

                            // The group is nested in the user object, not in the profile, and is
                            // attached to the user instead of the profile.
                            JSONObject jsonGroup = new JSONObject(resultsUser.get("group"));
                            Iterator<String> iterGroup = jsonGroup.keys();
                            Map<String, String> resultsGroup = new HashMap<>();
                            while (iterGroup.hasNext()) {
                                String key = iterGroup.next();
                                String value = jsonGroup.getString(key);
                                resultsGroup.put(key, value);
                            }
                            Group group = new Group();
                            group.setId(resultsGroup.get("id"));
                            group.setName(resultsGroup.get("name"));

                            // is_agent and is_active come from the top level and use
                            // Boolean.parseBoolean, so only the text "true" (in any case) counts;
                            // a "1" here gives false, unlike the flags compared to "1" above.
                            profile.setIsAgent(Boolean.parseBoolean(results.get("is_agent")));

                            user.setProfile(profile);
                            user.setGroup(group);

                            Boolean active = Boolean.parseBoolean(results.get("is_active"));

                            // Creating user login session
                            session.createLoginSession(user);

                            // Change language according to the profile language
                            Configuration config = new Configuration();
                            // The process resources switch to the profile's language so the next
                            // screen opens in that language, whatever attachBaseContext chose from
                            // the earlier stored value.
                            config.locale = new Locale(user.getProfile().getLang());
                            getResources().updateConfiguration(config, null);

                            // Enabled again before navigating, so the form is usable if the user
                            // comes back to this screen before it finishes.
                            _loginButton.setEnabled(true);

                            if (active) {
                                // Starting MainActivity
                                session.setLogin();

                                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                startActivity(intent);
                            } else {
                                // Starting NewDeviceActivity
                                Intent intent = new Intent(getApplicationContext(), NewDeviceActivity.class);
                                startActivity(intent);
                            }

                            // finish is posted through the handler with a 300 ms delay instead of
                            // being called right away, after the next activity has already been
                            // started.
                            handler.postDelayed(() -> LoginActivity.this.finish(), 300);
                        } else {
                            ShowMessage.danger(results.get("error"), findViewById(android.R.id.content));
                            onLoginFailed();
                        }
                    } catch (JSONException | ParseException e) {
                        e.printStackTrace();
                        onLoginFailed();
                    }
                },
                error -> {
                    onErrorResponse(error);
                }) {

            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                // Fixed value sent with every request to identify this client app to the server.
                params.put("app", "+TRAINER");
                params.put("username", username);
                params.put("password", password);

                // ANDROID_ID and the model name from DeviceName give the server the device
                // identity that goes with these credentials.
                String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

                params.put("device_id", android_id);
                params.put("device_name", DeviceName.getDeviceName());
                params.put("platform", "Android");
                return params;
            }
        };
        // Zero retries means the login POST is sent exactly once, and any failure, a server that
        // doesn't answer within the default timeout too, goes straight to onErrorResponse.
        signIn.setRetryPolicy(new DefaultRetryPolicy(
                DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                0,
                0.0F));
        requestQueue.add(signIn);
    }

    private void onErrorResponse(VolleyError error) {
        // Volley errors skip the response callback, so the dialog is closed here; the error's
        // message is shown before onLoginFailed resets the button.
        progressDialog.dismiss();
        ShowMessage.danger(error.getMessage(), findViewById(android.R.id.content));
        onLoginFailed();
    }
}
