/*
 * Hosts the signed-in trainer's home screen. onCreate copies the saved session into a User and
 * registers this install's push token with the REST API. It also builds a navigation drawer whose
 * items swap fragments into one container, and prepares speech that is streamed from a presigned
 * Amazon Polly URL through a MediaPlayer that replaces itself after each clip. Sign-out runs as a
 * chain of Volley POSTs: unregisterDevice, then logout when the status is OK, then exit, which
 * emits on the shared socket, clears the session and finishes after a short delay. The activity
 * stores itself on the application object and clears that reference in onDestroy only if it still
 * points here.
 */
package ec.unomas.trainer;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.polly.AmazonPollyPresigningClient;
import com.amazonaws.services.polly.model.OutputFormat;
import com.amazonaws.services.polly.model.SynthesizeSpeechPresignRequest;
import com.amazonaws.services.polly.model.Voice;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.picasso.Picasso;

import ec.unomas.trainer.fragments.ChangePasswordFragment;
import ec.unomas.trainer.fragments.FeedbackFragment;
import ec.unomas.trainer.fragments.NotificationsFragment;
import ec.unomas.trainer.fragments.ProfileFragment;
import ec.unomas.trainer.fragments.SolicitudesFragment;
import ec.unomas.trainer.fragments.WalletFragment;
import ec.unomas.trainer.models.Country;
import ec.unomas.trainer.models.User;
import ec.unomas.trainer.utils.SessionManager;
import ec.unomas.trainer.utils.ShowMessage;
import ec.unomas.trainer.utils.Utils;

import io.socket.client.Socket;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Region for the Cognito credentials that sign the Polly speech requests built in speak.
     */
    private static final Regions MY_REGION = Regions.US_WEST_2;
    /**
     * Application object cast in onCreate; it supplies the shared socket and holds a back
     * reference to the current MainActivity.
     */
    private TRAINER root;
    private Socket mSocket;
    SessionManager session;
    private Handler handler = new Handler();
    /**
     * Filled from the session in onCreate and then read by the request parameters, the avatar
     * choice and the voice choice, so onCreate must fill it before any of those run.
     */
    private User usuario = new User();
    /**
     * Created by initPollyClient; speak dereferences it, so speech only works after onCreate has
     * run initPollyClient.
     */
    private AmazonPollyPresigningClient client;
    /**
     * Swapped for a fresh instance after each clip and when busy at the start of speak; whichever
     * instance is current is released in onDestroy.
     */
    private MediaPlayer mediaPlayer;
    private Voice voice;
    private FragmentManager fm;
    /**
     * host is concatenated with endpoint names and no separator, as in host + "logout", so the
     * resource value must already end with one.
     */
    private String host, s3 = "";
    private NavigationView navigationView;
    private CircularImageView avatar;
    /**
     * Shared by showProgress, onErrorResponse, logout's response handler and exit; each
     * showProgress call stores a newly built dialog here.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The cast only succeeds if the manifest declares the TRAINER application class.
        root = (TRAINER) getApplication();
        root.mainActivity = this;
        AWSMobileClient.getInstance().initialize(this).execute();


        mSocket = root.getSocket();
        // The socket lives on the application object, so a recreated activity reuses an open
        // connection and only connects when it is closed.
        if (!mSocket.connected()) { mSocket.connect(); }

        fm = getSupportFragmentManager();
        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);

        session = new SessionManager(getApplicationContext());

        // With no session, control goes to LoginActivity and this activity is finished.
        if (!session.isLoggedIn()) {
            startActivity(new Intent(MainActivity.this, LoginActivity.class));
            finish();
        }

        // get user data from session
        HashMap<String, String> user = session.getUserDetails();
        // Each value comes from the map SessionManager returns, so these keys must match the ones
        // it stores; a missing key leaves that field null.
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
        usuario.setUsername(user.get("username"));
        usuario.setFirstName(user.get("first_name"));
        usuario.setLastName(user.get("last_name"));
        usuario.setEmail(user.get("email"));
        usuario.getGroup().setId(user.get("group_id"));
        usuario.getGroup().setName(user.get("group_name"));
        usuario.getProfile().setPhone(user.get("phone"));
        usuario.getProfile().setDeviceId(user.get("device_id"));
        usuario.getProfile().setGender(user.get("gender"));
        usuario.getProfile().setLang(user.get("lang"));

        // The country is built as its own object from two session entries and then attached to the
        // profile.
        Country country = new Country();
        country.setId(user.get("country_id"));
        country.setName(user.get("country_name"));

        usuario.getProfile().setCountry(country);

        // This install's push token goes to the API for the signed-in user.
        if (session.isLoggedIn()) {
            // getToken can return null before Firebase has issued a token; that value is still
            // sent as the firebase_token parameter.
            registerDevice(FirebaseInstanceId.getInstance().getToken());
        }

        // Navigation Drawer
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // On API 19 and lower the drawer's layout margins are reset to zero.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) navigationView.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            navigationView.setLayoutParams(params);
        }

        // The drawer header is index 0, and it holds the version label, the avatar, the full name
        // and the username.
        View headerView = navigationView.getHeaderView(0);
        TextView version = headerView.findViewById(R.id.version);
        try {
            // The label reads "V. " plus versionName. Tapping it asks the API whether an update
            // exists. If the package lookup fails, the label is hidden and gets no click handler.
            version.setText("V. "+getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            version.setOnClickListener(v -> loadCurrentVersion());
        } catch (PackageManager.NameNotFoundException e) {
            version.setVisibility(View.GONE);
            e.printStackTrace();
        }
        avatar = headerView.findViewById(R.id.avatar);
        updateAvatar();
        ((TextView)headerView.findViewById(R.id.name)).setText(usuario.getFullname());
        ((TextView)headerView.findViewById(R.id.username)).setText("@"+usuario.getUsername());

        // Select first menu item by default and show Fragment accordingly.
        MenuItem menuItem = navigationView.getMenu().getItem(0);
        // The first item is always marked checked, but its fragment is loaded only on a fresh
        // start: after recreation the FragmentManager restores the fragment that was showing, and
        // loading again would replace it with the first screen.
        menuItem.setChecked(true);
        if (savedInstanceState == null) {
            onNavigationItemSelected(menuItem);
        }

        // The voice depends on usuario's language, so these calls must come after the session copy
        // above; the Polly client and the player must exist before any speak call.
        initPollyClient();
        setupNewMediaPlayer();
        setupVoice();
        showDefaultToolbar();

        // A launch that carries a data URI reads its host and path; any other launch goes to the
        // notification handler.
        if(getIntent().getData() != null) {
            String url = getIntent().getData().getHost();
            String path = getIntent().getData().getPath();

            if (url.equals("app.example")) {

            } else {
                if(path.contains("invite")) {

                }
            }
        } else {
            handleFirebaseNotificationIntent(getIntent());
        }
    }

    @Override
    public void onBackPressed() {

        // Back first closes an open drawer. Otherwise it returns to the first drawer item, and
        // only from that item does it leave the activity. Example: Wallet shown, drawer closed:
        // the first press goes to the first item, and a second press exits.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (!navigationView.getMenu().getItem(0).isChecked()) {
                MenuItem menuItem = navigationView.getMenu().getItem(0);
                menuItem.setChecked(true);
                onNavigationItemSelected(menuItem);
                return;
            }
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // These four main_menu actions are hidden every time the menu is prepared, so the activity
        // itself never shows them.
        menu.findItem(R.id.action_edit).setVisible(false);
        menu.findItem(R.id.action_mark_as_read).setVisible(false);
        menu.findItem(R.id.action_send).setVisible(false);
        menu.findItem(R.id.action_ganancias).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Maps a drawer item to a fragment and an action bar title. The first branch keeps the
        // app-name title and leaves the logo flags and checked state untouched. Logout only shows
        // a toast and starts the unregister chain, so no fragment is set and the container keeps
        // its content. The drawer is always closed and true is always returned.
        ActionBar actionBar = getSupportActionBar();
        Fragment fragment = null;
        int id = item.getItemId();
        String title = getResources().getString(R.string.app_name);

        if (id == R.id.nav_solicitudes) {
            fragment = new SolicitudesFragment();
        } else if (id == R.id.nav_wallet) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            title = getResources().getString(R.string.monederos);
            item.setChecked(true);
            fragment = new WalletFragment();
        } else if (id == R.id.nav_notifications) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            title = getResources().getString(R.string.notifications);
            item.setChecked(true);
            fragment = new NotificationsFragment();
        } else if (id == R.id.nav_profile) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            title = getResources().getString(R.string.profile);
            item.setChecked(true);
            fragment = new ProfileFragment();
        } else if (id == R.id.nav_change_password) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            title = getResources().getString(R.string.change_password);
            item.setChecked(true);
            fragment = new ChangePasswordFragment();
        } else if(id == R.id.nav_feedback) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            title = getResources().getString(R.string.feedback);
            item.setChecked(true);
            fragment = new FeedbackFragment();
        } else if (id == R.id.nav_logout) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.logging_out), Toast.LENGTH_SHORT).show();
            unregisterDevice();
        }

        // update actionbar title
        actionBar.setTitle(title);

        // replace keeps a single fragment in the container, and no back stack entry is added, so
        // back navigation relies on onBackPressed above.
        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.container, fragment)
                    .commit();
        }

        // Close the navigation drawer
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // showDefaultToolbar sets the menu icon as the up indicator, so the home button toggles
        // the drawer open or closed.
        if (item.getItemId() == android.R.id.home) {
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                drawer.openDrawer(GravityCompat.START);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void handleFirebaseNotificationIntent(Intent intent) {
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
     public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases whichever player is current when the activity is destroyed.
        mediaPlayer.release();
        // A newer instance may already have stored itself in onCreate, so the reference is cleared
        // only while it still points to this one.
        if (root.mainActivity == this) {
            root.mainActivity = null;
        }
    }

    private void loadCurrentVersion() {
        // POSTs the auth token and an app tag, flattens the JSON reply into a string map, then
        // shows an update dialog with a store link when status is "OK" and update is "true". For
        // any other update value it shows an up-to-date dialog. A non-OK status shows nothing, and
        // a network failure shows a toast.
        String url =  host + "version";

        RequestQueue queue = Utils.requestQueue(this);
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url,
                response -> {
                    try {
                        JSONObject obj = new JSONObject(response);
                        // transform result to hashmap
                        Iterator<String> iter = obj.keys();
                        Map<String, String> map = new HashMap<>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            // getString turns every value into text, so a JSON true becomes "true"
                            // for the parse below; the map is flat, so nested objects come through
                            // as their JSON text.
                            String value = obj.getString(key);
                            map.put(key, value);
                        }
                        String status = map.get("status");
                        if (status.equals("OK")) {
                            // parseBoolean is true only for "true" in any case; a missing key
                            // gives null, which parses as false and leads to the up-to-date
                            // dialog.
                            if (Boolean.parseBoolean(map.get("update"))) {
                                new MaterialDialog.Builder(MainActivity.this)
                                        .title(getResources().getString(R.string.need_update))
                                        .content(getResources().getString(R.string.confirm_update))
                                        .positiveText(R.string.go_to_play_store)
                                        .onPositive(
                                                (dialog, action) -> {
                                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=ec.unomas.trainer"));
                                                    startActivity(intent);
                                                })
                                        .negativeText(R.string.close)
                                        .show();
                            } else {
                                new MaterialDialog.Builder(MainActivity.this)
                                        .title(getResources().getString(R.string.updated))
                                        .content(getResources().getString(R.string.using_current_version))
                                        .negativeText(R.string.close)
                                        .show();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> Toast.makeText(getApplicationContext(), R.string.error_conexion, Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", usuario.getAuthToken());
                params.put("app", "+trainer");
                return params;
            }
        };
        // Zero retries and no backoff, so a failed request reaches the error listener once.
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add(strReq);
    }

    public void updateAvatar() {
        // Picks a fallback drawable by gender. Any value other than "m" selects the female image,
        // and a null gender throws inside the try, which leaves the male image. With an empty
        // stored avatar name the fallback is shown directly; otherwise the image at the s3 path
        // plus "/avatars/" plus the name is loaded, with the fallback used on error.
        String s3URL = getString(R.string.s3);
        int drawable = R.mipmap.avatar_male;
        try {
            if (!usuario.getProfile().getGender().equals("m")) {
                drawable = R.mipmap.avatar_female;
            }
        } catch(Exception e) {}

        if (session.getAvatar().equals("")) {
            Picasso.get()
                    .load(drawable)
                    .placeholder(R.drawable.baseline_timelapse_black_48)
                    .into(avatar);

        } else {
            Picasso.get()
                    .load(s3URL+"/avatars/"+session.getAvatar())
                    .placeholder(R.drawable.baseline_timelapse_black_48)
                    .error(drawable)
                    .into(avatar);
        }
    }

    private void initPollyClient() {
        // Credentials come from the Cognito identity pool named in resources, in MY_REGION, and
        // the provider caches them on the device.
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                getApplicationContext(),
                getResources().getString(R.string.identity_id),
                MY_REGION
        );
        client = new AmazonPollyPresigningClient(credentialsProvider);
    }

    private void setupNewMediaPlayer() {
        // Each player starts itself once prepared, and on completion it releases itself and
        // installs a new idle one for the next speak call. The error listener returns false, which
        // makes MediaPlayer call the completion listener, so a failed clip also leads to a
        // replacement.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(mp -> {
            mp.release();
            setupNewMediaPlayer();
        });
        mediaPlayer.setOnPreparedListener(mp -> mp.start());
        mediaPlayer.setOnErrorListener((mp, what, extra) -> false);
    }

    private void setupVoice() {
        // Maps the profile language code to a voice id and locale, and unknown codes take the
        // default case. getLang must not be null, because a switch on a null String throws
        // NullPointerException.
        voice = new Voice();

        switch (usuario.getProfile().getLang()) {
            case "es":
                voice.setId("Penelope");
                voice.setLanguageCode("es-US");
                break;
            case "en":
                voice.setId("Salli");
                voice.setLanguageCode("en-US");
                break;
            case "de":
                voice.setId("Vicki");
                voice.setLanguageCode("de-DE");
                break;
            case "fr":
                voice.setId("Chantal");
                voice.setLanguageCode("fr-CA");
                break;
            case "it":
                voice.setId("Carla");
                voice.setLanguageCode("it-IT");
                break;
            case "pt":
                voice.setId("Vitoria");
                voice.setLanguageCode("pt-BR");
                break;
            default:
                voice.setId("Penelope");
                voice.setLanguageCode("pt-BR");
                break;
        }

        // The display name comes from resources; speak only reads the id.
        voice.setName(getResources().getString(R.string.bot_name));
    }

    public void showDefaultToolbar() {
        // Puts back the title, the menu-icon up indicator and the app-name title; onCreate applies
        // it once the other setup steps are done.
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowTitleEnabled(true);
        ab.setDisplayShowCustomEnabled(false);
        ab.setHomeAsUpIndicator( R.drawable.baseline_menu_white_24);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayUseLogoEnabled(false);
        ab.setTitle(getResources().getString(R.string.app_name));
    }

    // Pop-up ProgressBar
    public void showProgress(String message) {
        // Each call builds a new indeterminate dialog that the user cannot cancel, so code must
        // dismiss it: onErrorResponse, logout's response and exit all do. Any exception while
        // building or showing is swallowed, leaving no dialog on screen.
        try {
            progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (Exception e) {}
    }

    private void onErrorResponse(VolleyError error) {
        // Dismisses the shared dialog only when it exists and is showing, then toasts the Volley
        // error's message.
        if (progressDialog != null)  {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }
        Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
    }

    public void speak(String sentence) {
        // Runs on a new thread because the Cognito provider may have to fetch credentials over the
        // network before it can sign the URL. A player that is still playing is left to finish
        // while a new one takes over the field. Any failure, such as an invalid player state or
        // missing credentials, is only printed.
        new Thread(() -> {
            try {
                SynthesizeSpeechPresignRequest synthesizeSpeechPresignRequest =
                        new SynthesizeSpeechPresignRequest()
                                // Set text to synthesize
                                .withText(sentence)
                                // Set voice for the user's language
                                .withVoiceId(voice.getId())
                                // Set format to MP3
                                .withOutputFormat(OutputFormat.Mp3);

                // Get the presigned URL for synthesized speech audio stream
                URL presignedSynthesizeSpeechUrl =
                        client.getPresignedSynthesizeSpeechUrl(synthesizeSpeechPresignRequest);

                // Use a fresh media player if the current one is still playing
                if (mediaPlayer.isPlaying()) {
                    setupNewMediaPlayer();
                }

                // Set media player's data source to previously obtained URL
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // setDataSource needs an idle player; the ones created by setupNewMediaPlayer
                // start idle, and prepareAsync then leads to the prepared listener, which starts
                // playback.
                mediaPlayer.setDataSource(presignedSynthesizeSpeechUrl.toString());

                // Start streaming the content
                mediaPlayer.prepareAsync();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    private void registerDevice(String firebase_token) {
        // device unique id
        final String device_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String url =  host + "devices/register";
        Log.e("URL", url);

        RequestQueue queue = Utils.requestQueue(this);
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url,
                response -> {
                    try {
                        JSONObject obj = new JSONObject(response);
                        // transform result to hashmap
                        Iterator<String> iter = obj.keys();
                        Map<String, String> map = new HashMap<>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            String value = obj.getString(key);
                            map.put(key, value);
                        }
                        String status = map.get("status");
                        if (status.equals("OK")) {
                            session.updateDeviceID(device_id);
                        } else if (status.equals("expired")) {
                            showProgress(getResources().getString(R.string.session_expired));
                            unregisterDevice();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    onErrorResponse(error);
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", usuario.getId());
                params.put("token", usuario.getAuthToken());
                params.put("phone", usuario.getProfile().getPhone());
                params.put("platform", "Android");
                try {
                    // If the package lookup fails, the version parameter is left out of the
                    // request.
                    params.put("version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                params.put("device_id", device_id);
                params.put("firebase_token", firebase_token);
                return params;
            }
        };
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add(strReq);
    }

    private void unregisterDevice() {
        // POSTs the user id, token, ANDROID_ID and platform. "OK" continues to the server logout.
        // Any other status calls exit directly, which clears the local session without the logout
        // request. It uses the default timeout and makes no retries.
        String url =  host + "devices/unregister";
        Log.e("URL", url);

        RequestQueue queue = Utils.requestQueue(this);
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url,
                response -> {
                    try {
                        JSONObject obj = new JSONObject(response);
                        // transform result to hashmap
                        Iterator<String> iter = obj.keys();
                        Map<String, String> map = new HashMap<>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            String value = obj.getString(key);
                            map.put(key, value);
                        }
                        String status = map.get("status");
                        if (status.equals("OK")) {
                            logout();
                        } else {
                            exit();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    onErrorResponse(error);
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", usuario.getId());
                params.put("token", usuario.getAuthToken());
                params.put("device_id", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                params.put("platform", "Android");
                return params;
            }
        };
        strReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));
        queue.add(strReq);
    }

    private void logout() {
        // Shows the progress dialog before the request. The response handler dismisses it first;
        // "OK" then calls exit, and any other status shows the reply's error field through
        // ShowMessage.danger on the content view. Network errors go to onErrorResponse, which also
        // dismisses the dialog.
        showProgress(getResources().getString(R.string.logging_out));
        String url =  host + "logout";
        Log.e("URL", url);

        RequestQueue queue = Utils.requestQueue(this);
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url,
                response -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject obj = new JSONObject(response);
                        // transform result to hashmap
                        Iterator<String> iter = obj.keys();
                        Map<String, String> map = new HashMap<>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            String value = obj.getString(key);
                            map.put(key, value);
                        }
                        String status = map.get("status");
                        if (status.equals("OK")) {
                            exit();
                        } else {
                            ShowMessage.danger(map.get("error"), findViewById(android.R.id.content));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    onErrorResponse(error);
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", usuario.getId());
                params.put("token", usuario.getAuthToken());
                return params;
            }
        };
        strReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0F));
        queue.add(strReq);
    }
    public void exit() {
        // The dialog may already be gone when exit runs from logout, so it is dismissed only while
        // showing. The user id is emitted as "unregister" over the shared socket before the
        // session is cleared, because the id comes from usuario and not from the session. The
        // handler was created on the main thread, so finish runs there 500 ms later.
        if (progressDialog != null)  {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }
        mSocket.emit("unregister", usuario.getId());
        session.logoutUser();
        handler.postDelayed(() -> finish(), 500);
    }

}
