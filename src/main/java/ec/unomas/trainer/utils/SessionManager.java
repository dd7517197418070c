/*
 * Keeps the signed-in user's profile in one private SharedPreferences file, and gives the app a
 * login flag, text views of the stored values and a way back to LoginActivity. The constructor
 * opens the file and a single editor that every write method reuses. Each writer puts its keys and
 * ends with apply, so the in-memory values change at once and the disk write follows in the
 * background. createLoginSession stores the full record, updateSession and the single-field
 * setters refresh parts of it, and getUserDetails reads it back as strings. The login flag is
 * separate: isLoggedIn stays false until setLogin runs, and logoutUser wipes every key, the flag
 * included.
 */
package ec.unomas.trainer.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import ec.unomas.trainer.LoginActivity;
import ec.unomas.trainer.models.User;

import java.util.HashMap;

public class SessionManager {

    /**
     * Every SessionManager opens the file by this one name, whatever Context it is built on, so
     * all instances read and write the same stored values.
     */
    private static final String PREF_NAME = "ec.unomas.trainer";
    /**
     * Private and kept out of getUserDetails: setLogin is its only writer, isLoggedIn its only
     * reader, and the clear in logoutUser removes it.
     */
    private static final String IS_LOGIN = "IsLoggedIn";
    /**
     * These strings are both the preference keys and the keys of the map built by getUserDetails,
     * so callers look values up with the same constants.
     */
    public static final String KEY_ID = "_id";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_FIRST_NAME = "first_name";
    public static final String KEY_LAST_NAME = "last_name";
    public static final String KEY_GROUP_ID = "group_id";
    public static final String KEY_GROUP_NAME = "group_name";
    public static final String KEY_IS_STAFF = "is_staff";
    public static final String KEY_IS_SUPERUSER = "is_superuser";
    public static final String KEY_IS_ACTIVE = "is_active";
    public static final String KEY_LAST_LOGIN = "last_login";
    public static final String KEY_PHONE = "phone";
    public static final String KEY_CEDULA = "cedula";
    public static final String KEY_IDENTIFICATION_TYPE = "identification_type";
    public static final String KEY_IDENTIFICATION = "identification";
    public static final String KEY_AVATAR = "avatar";
    public static final String KEY_AUTH_TOKEN = "auth_token";
    public static final String KEY_DEVICE_ID = "device_id";
    public static final String KEY_COUNTRY_ID = "country_id";
    public static final String KEY_COUNTRY_CODE = "country_code";
    public static final String KEY_COUNTRY_NAME = "country_name";
    public static final String KEY_COUNTRY_ISO = "country_iso";
    public static final String KEY_COUNTRY_EXT = "country_ext";
    public static final String KEY_COUNTRY_PAYMENTEZ = "country_paymentez";
    public static final String KEY_PROVINCE_ID = "province_id";
    public static final String KEY_PROVINCE_NAME = "province_name";
    public static final String KEY_CITY_ID = "city_id";
    public static final String KEY_CITY_NAME = "city_name";
    public static final String KEY_PROFESSION_ID = "profession_id";
    public static final String KEY_PROFESSION_NAME = "profession_name";
    public static final String KEY_DATE_OF_BIRTH = "date_of_birth";
    public static final String KEY_EDAD = "edad";
    public static final String KEY_GENDER = "gender";
    public static final String KEY_ESTADO_CIVIL = "estado_civil";
    public static final String KEY_ABOUT_ME = "about_me";
    public static final String KEY_OCCUPATION = "occupation";
    public static final String KEY_WEBSITE = "website";
    public static final String KEY_FACEBOOK = "facebook";
    public static final String KEY_TWITTER = "twitter";
    public static final String KEY_LINKEDIN = "linkedin";
    public static final String KEY_YOUTUBE = "youtube";
    public static final String KEY_INSTAGRAM = "instagram";
    public static final String KEY_WHATSAPP = "whatsapp";
    public static final String KEY_TAGS = "tags";
    public static final String KEY_LANG = "lang";
    public static final String KEY_STYLE = "style";
    public static final String KEY_ADDRESS = "address";
    public static final String KEY_RETINA = "retina";
    public static final String KEY_LAT = "lat";
    public static final String KEY_LNG = "lng";
    public static final String KEY_MONEDA = "moneda";
    public static final String KEY_HASH = "hash";
    public static final String KEY_EHASH = "ehash";
    public static final String KEY_BHASH = "bhash";
    public static final String KEY_THASH = "thash";
    public static final String KEY_UHASH = "uhash";
    public static final String KEY_UPDATED = "updated";
    public static final String KEY_HAS_BIZ = "has_biz";
    public static final String KEY_HAS_DOMAIN = "has_domain";
    public static final String KEY_HAS_CAB = "has_cab";
    public static final String KEY_HAS_BIKE = "has_bike";
    public static final String KEY_IS_DELIVERY_GUY = "is_delivery_guy";
    public static final String KEY_HAS_RELATIONSHIP = "has_relationship";
    public static final String KEY_IS_AGENT = "is_agent";
    public static final String KEY_NOTIFY_CAJEROS = "notify_cajeros";
    public static final String KEY_NOTIFY_SPEAK = "notify_speak";

    SharedPreferences pref;
    /**
     * One editor serves the whole life of this object. Puts from every method pile up on it until
     * the next apply, and that apply writes whatever is pending, including puts left by a method
     * that stopped partway.
     */
    SharedPreferences.Editor editor;
    /**
     * Used both to open the preferences and to start LoginActivity; it is held for as long as this
     * object lives.
     */
    Context _context;
    /**
     * Only this app can read the file.
     */
    int PRIVATE_MODE = Context.MODE_PRIVATE;

    public SessionManager(Context context) {

        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();

    }

    //Login
    public void createLoginSession(User user) {
        // Storing user data in pref
        editor.putString(KEY_ID, user.getId());
        // Per the SharedPreferences rules, putString with a null value removes the key, so a null
        // field makes the reader's default apply. For example, a null website later reads as null
        // in getUserDetails, and a null lang makes getLang return "es". The chained getters need
        // getProfile and its country, province, city and profession, plus getGroup, all non-null.
        // A NullPointerException partway leaves the earlier puts pending on the shared editor.
        editor.putString(KEY_USERNAME, user.getUsername());
        editor.putString(KEY_FIRST_NAME, user.getFirstName());
        editor.putString(KEY_LAST_NAME, user.getLastName());
        editor.putString(KEY_EMAIL, user.getEmail());
        editor.putBoolean(KEY_IS_STAFF, user.getIsStaff());
        editor.putBoolean(KEY_IS_SUPERUSER, user.getIsSuperuser());
        // is_agent is read from the profile, not from the user like the flags around it, yet
        // getUserDetails reports it next to them.
        editor.putBoolean(KEY_IS_AGENT, user.getProfile().isAgent());
        editor.putBoolean(KEY_IS_ACTIVE, user.getIsActive());
        // String.valueOf stores the text form. If getLastLogin returns a null reference, the
        // stored text is "null" rather than an absent key.
        editor.putString(KEY_LAST_LOGIN, String.valueOf(user.getLastLogin()));
        // Only this method writes the token, and only logoutUser removes it; updateSession leaves
        // it as stored.
        editor.putString(KEY_AUTH_TOKEN, user.getAuthToken());

        editor.putString(KEY_PHONE, user.getProfile().getPhone());
        editor.putString(KEY_CEDULA, user.getProfile().getCedula());
        // Afterwards only updateAvatarSession changes the avatar; updateSession does not write it.
        editor.putString(KEY_AVATAR, user.getProfile().getAvatar());

        editor.putString(KEY_COUNTRY_ID, user.getProfile().getCountry().getId());
        editor.putString(KEY_COUNTRY_CODE, user.getProfile().getCountry().getCode());
        editor.putString(KEY_COUNTRY_NAME, user.getProfile().getCountry().getName());
        editor.putString(KEY_COUNTRY_ISO, user.getProfile().getCountry().getIso());
        editor.putString(KEY_COUNTRY_EXT, user.getProfile().getCountry().getExt());
        editor.putBoolean(KEY_COUNTRY_PAYMENTEZ, user.getProfile().getCountry().isPaymentez());
        editor.putString(KEY_PROVINCE_ID, user.getProfile().getProvince().getId());
        editor.putString(KEY_PROVINCE_NAME, user.getProfile().getProvince().getName());
        editor.putString(KEY_CITY_ID, user.getProfile().getCity().getId());
        editor.putString(KEY_CITY_NAME, user.getProfile().getCity().getName());
        editor.putString(KEY_PROFESSION_ID, user.getProfile().getProfession().getId());
        editor.putString(KEY_PROFESSION_NAME, user.getProfile().getProfession().getName());

        editor.putString(KEY_ABOUT_ME, user.getProfile().getAboutMe());

        editor.putString(KEY_GENDER, user.getProfile().getGender());
        editor.putString(KEY_ESTADO_CIVIL, user.getProfile().getEstadoCivil());
        editor.putString(KEY_DATE_OF_BIRTH, user.getProfile().getDateOfBirth());
        editor.putString(KEY_EDAD, user.getProfile().getEdad());
        editor.putString(KEY_ADDRESS, user.getProfile().getAddress());
        editor.putString(KEY_WEBSITE, user.getProfile().getWebsite());
        editor.putString(KEY_FACEBOOK, user.getProfile().getFacebook());
        editor.putString(KEY_LINKEDIN, user.getProfile().getLinkedin());
        editor.putString(KEY_TWITTER, user.getProfile().getTwitter());
        editor.putString(KEY_YOUTUBE, user.getProfile().getYoutube());
        editor.putString(KEY_INSTAGRAM, user.getProfile().getInstagram());
        editor.putString(KEY_WHATSAPP, user.getProfile().getWhatsapp());

        editor.putString(KEY_HASH, user.getProfile().getHash());
        editor.putString(KEY_BHASH, user.getProfile().getBhash());
        editor.putString(KEY_EHASH, user.getProfile().getEhash());
        editor.putString(KEY_THASH, user.getProfile().getThash());
        editor.putString(KEY_UHASH, user.getProfile().getUhash());
        editor.putString(KEY_MONEDA, user.getProfile().getMoneda());
        // Going through the text form lets any numeric getter type reach putFloat. parseFloat
        // throws NumberFormatException when that text is not a number, such as "null". The value
        // keeps only float precision, so -78.46784123 is stored as about -78.46784.
        editor.putFloat(KEY_LAT, Float.parseFloat(String.valueOf(user.getProfile().getLat())));
        editor.putFloat(KEY_LNG, Float.parseFloat(String.valueOf(user.getProfile().getLng())));

        // updateDeviceID can later replace this value without a full login record.
        editor.putString(KEY_DEVICE_ID, user.getProfile().getDeviceId());

        editor.putString(KEY_LANG, user.getProfile().getLang());
        editor.putString(KEY_STYLE, user.getProfile().getStyle());

        editor.putBoolean(KEY_HAS_BIZ, user.getProfile().hasBiz());
        editor.putBoolean(KEY_HAS_DOMAIN, user.getProfile().hasDomain());
        editor.putBoolean(KEY_HAS_CAB, user.getProfile().hasCab());
        editor.putBoolean(KEY_HAS_BIKE, user.getProfile().hasBike());
        editor.putBoolean(KEY_IS_DELIVERY_GUY, user.getProfile().isDeliveryGuy());
        editor.putBoolean(KEY_HAS_RELATIONSHIP, user.getProfile().hasRelationship());

        editor.putBoolean(KEY_NOTIFY_CAJEROS, user.getProfile().isNotifyCajeros());
        editor.putBoolean(KEY_NOTIFY_SPEAK, user.getProfile().isNotifySpeak());

        // The group comes from the user rather than the profile. Nothing in this method writes
        // IS_LOGIN, so isLoggedIn stays false after it until setLogin is called.
        editor.putString(KEY_GROUP_ID, user.getGroup().getId());
        editor.putString(KEY_GROUP_NAME, user.getGroup().getName());

        // commit changes
        editor.apply();

    }

    public void updateSession(User user) {

        // Refreshes only the editable profile fields. Keys not put here keep their stored values:
        // id, token, staff, superuser and agent flags, avatar, hashes, moneda, location, device
        // id, lang, style and group. The same non-null needs for the profile and its country,
        // province, city and profession apply as in createLoginSession.
        editor.putString(KEY_USERNAME, user.getUsername());
        editor.putString(KEY_FIRST_NAME, user.getFirstName());
        editor.putString(KEY_LAST_NAME, user.getLastName());
        editor.putString(KEY_EMAIL, user.getEmail());

        editor.putString(KEY_PHONE, user.getProfile().getPhone());
        editor.putString(KEY_CEDULA, user.getProfile().getCedula());

        editor.putString(KEY_COUNTRY_ID, user.getProfile().getCountry().getId());
        editor.putString(KEY_COUNTRY_CODE, user.getProfile().getCountry().getCode());
        editor.putString(KEY_COUNTRY_NAME, user.getProfile().getCountry().getName());
        editor.putString(KEY_COUNTRY_ISO, user.getProfile().getCountry().getIso());
        editor.putString(KEY_COUNTRY_EXT, user.getProfile().getCountry().getExt());
        editor.putBoolean(KEY_COUNTRY_PAYMENTEZ, user.getProfile().getCountry().isPaymentez());

        editor.putString(KEY_PROVINCE_ID, user.getProfile().getProvince().getId());
        editor.putString(KEY_PROVINCE_NAME, user.getProfile().getProvince().getName());
        editor.putString(KEY_CITY_ID, user.getProfile().getCity().getId());
        editor.putString(KEY_CITY_NAME, user.getProfile().getCity().getName());

        editor.putString(KEY_PROFESSION_ID, user.getProfile().getProfession().getId());
        editor.putString(KEY_PROFESSION_NAME, user.getProfile().getProfession().getName());

        editor.putString(KEY_ABOUT_ME, user.getProfile().getAboutMe());
        editor.putString(KEY_ESTADO_CIVIL, user.getProfile().getEstadoCivil());
        editor.putString(KEY_GENDER, user.getProfile().getGender());
        editor.putString(KEY_DATE_OF_BIRTH, user.getProfile().getDateOfBirth());
        editor.putString(KEY_EDAD, user.getProfile().getEdad());
        editor.putString(KEY_ADDRESS, user.getProfile().getAddress());
        editor.putString(KEY_WEBSITE, user.getProfile().getWebsite());
        editor.putString(KEY_FACEBOOK, user.getProfile().getFacebook());
        editor.putString(KEY_LINKEDIN, user.getProfile().getLinkedin());
        editor.putString(KEY_TWITTER, user.getProfile().getTwitter());
        editor.putString(KEY_YOUTUBE, user.getProfile().getYoutube());
        editor.putString(KEY_INSTAGRAM, user.getProfile().getInstagram());
        editor.putString(KEY_WHATSAPP, user.getProfile().getWhatsapp());
        // has_relationship is the only profile flag refreshed here; the business, delivery and
        // notify flags stay as last stored.
        editor.putBoolean(KEY_HAS_RELATIONSHIP, user.getProfile().hasRelationship());

        // commit changes
        editor.apply();

    }


    //Device ID
    public void updateDeviceID(String deviceID) {
        // Replaces only the device id; the rest of the session stays as it is.
        editor.putString(KEY_DEVICE_ID, deviceID);
        // commit changes
        editor.apply();
    }

    /**
     * Does nothing when the flag is set. Otherwise it starts LoginActivity but does not finish the
     * caller itself. NEW_TASK is required when _context is not an Activity, for example an
     * application context, or startActivity throws. CLEAR_TOP removes activities above an existing
     * LoginActivity in the task.
     */
    public void checkLogin() {
        // Check login status
        if (!this.isLoggedIn()) {

            // user is not logged in redirect him to Login Activity
            Intent i = new Intent(_context, LoginActivity.class);

            // Closing all the Activities
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Add new Flag to start new Activity
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Staring Login Activity
            _context.startActivity(i);
        }
    }

    /**
     * Builds a new map on every call, so editing it never changes the stored values. Flags and
     * coordinates become text: an absent flag reads "false", except notify_speak, and absent lat
     * or lng read "0.0". Absent string keys map to null, except lang, which gives "", and style,
     * which gives "NORMAL". The login flag is not included; use isLoggedIn for it.
     */
    public HashMap<String, String> getUserDetails() {

        HashMap<String, String> user = new HashMap<>();
        user.put(KEY_ID, pref.getString(KEY_ID, null));
        user.put(KEY_USERNAME, pref.getString(KEY_USERNAME, null));
        user.put(KEY_FIRST_NAME, pref.getString(KEY_FIRST_NAME, null));
        user.put(KEY_LAST_NAME, pref.getString(KEY_LAST_NAME, null));
        user.put(KEY_EMAIL, pref.getString(KEY_EMAIL, null));
        user.put(KEY_IS_STAFF, String.valueOf(pref.getBoolean(KEY_IS_STAFF, false)));
        user.put(KEY_IS_SUPERUSER, String.valueOf(pref.getBoolean(KEY_IS_SUPERUSER, false)));
        user.put(KEY_IS_ACTIVE, String.valueOf(pref.getBoolean(KEY_IS_ACTIVE, false)));

        user.put(KEY_GROUP_ID, pref.getString(KEY_GROUP_ID, null));
        user.put(KEY_GROUP_NAME, pref.getString(KEY_GROUP_NAME, null));

        user.put(KEY_PHONE, pref.getString(KEY_PHONE, null));
        user.put(KEY_CEDULA, pref.getString(KEY_CEDULA, null));
        user.put(KEY_AVATAR, pref.getString(KEY_AVATAR, null));

        user.put(KEY_COUNTRY_ID, pref.getString(KEY_COUNTRY_ID, null));
        user.put(KEY_COUNTRY_CODE, pref.getString(KEY_COUNTRY_CODE, null));
        user.put(KEY_COUNTRY_NAME, pref.getString(KEY_COUNTRY_NAME, null));
        user.put(KEY_COUNTRY_ISO, pref.getString(KEY_COUNTRY_ISO, null));
        user.put(KEY_COUNTRY_EXT, pref.getString(KEY_COUNTRY_EXT, null));
        user.put(KEY_COUNTRY_PAYMENTEZ, String.valueOf(pref.getBoolean(KEY_COUNTRY_PAYMENTEZ, false)));

        user.put(KEY_PROVINCE_ID, pref.getString(KEY_PROVINCE_ID, null));
        user.put(KEY_PROVINCE_NAME, pref.getString(KEY_PROVINCE_NAME, null));
        user.put(KEY_CITY_ID, pref.getString(KEY_CITY_ID, null));
        user.put(KEY_CITY_NAME, pref.getString(KEY_CITY_NAME, null));

        user.put(KEY_PROFESSION_ID, pref.getString(KEY_PROFESSION_ID, null));
        user.put(KEY_PROFESSION_NAME, pref.getString(KEY_PROFESSION_NAME, null));

        user.put(KEY_ABOUT_ME, pref.getString(KEY_ABOUT_ME, null));

        user.put(KEY_GENDER, pref.getString(KEY_GENDER, null));
        user.put(KEY_ESTADO_CIVIL, pref.getString(KEY_ESTADO_CIVIL, null));
        user.put(KEY_DATE_OF_BIRTH, pref.getString(KEY_DATE_OF_BIRTH, null));
        user.put(KEY_EDAD, pref.getString(KEY_EDAD, null));
        user.put(KEY_ADDRESS, pref.getString(KEY_ADDRESS, null));
        user.put(KEY_OCCUPATION, pref.getString(KEY_OCCUPATION, null));
        user.put(KEY_WEBSITE, pref.getString(KEY_WEBSITE, null));
        user.put(KEY_FACEBOOK, pref.getString(KEY_FACEBOOK, null));
        user.put(KEY_LINKEDIN, pref.getString(KEY_LINKEDIN, null));
        user.put(KEY_TWITTER, pref.getString(KEY_TWITTER, null));
        user.put(KEY_YOUTUBE, pref.getString(KEY_YOUTUBE, null));
        user.put(KEY_INSTAGRAM, pref.getString(KEY_INSTAGRAM, null));
        user.put(KEY_WHATSAPP, pref.getString(KEY_WHATSAPP, null));

        user.put(KEY_HASH, pref.getString(KEY_HASH, null));
        user.put(KEY_BHASH, pref.getString(KEY_BHASH, null));
        user.put(KEY_EHASH, pref.getString(KEY_EHASH, null));
        user.put(KEY_THASH, pref.getString(KEY_THASH, null));
        user.put(KEY_UHASH, pref.getString(KEY_UHASH, null));

        user.put(KEY_TAGS, pref.getString(KEY_TAGS, null));

        user.put(KEY_LAT, String.valueOf(pref.getFloat(KEY_LAT, 0)));
        user.put(KEY_LNG, String.valueOf(pref.getFloat(KEY_LNG, 0)));

        user.put(KEY_RETINA, pref.getString(KEY_RETINA, null));
        user.put(KEY_LAST_LOGIN, pref.getString(KEY_LAST_LOGIN, null));
        user.put(KEY_AUTH_TOKEN, pref.getString(KEY_AUTH_TOKEN, null));
        user.put(KEY_DEVICE_ID, pref.getString(KEY_DEVICE_ID, null));

        user.put(KEY_HAS_BIZ, String.valueOf(pref.getBoolean(KEY_HAS_BIZ, false)));
        user.put(KEY_HAS_DOMAIN, String.valueOf(pref.getBoolean(KEY_HAS_DOMAIN, false)));
        user.put(KEY_HAS_CAB, String.valueOf(pref.getBoolean(KEY_HAS_CAB, false)));
        user.put(KEY_HAS_BIKE, String.valueOf(pref.getBoolean(KEY_HAS_BIKE, false)));
        user.put(KEY_IS_DELIVERY_GUY, String.valueOf(pref.getBoolean(KEY_IS_DELIVERY_GUY, false)));
        user.put(KEY_HAS_RELATIONSHIP, String.valueOf(pref.getBoolean(KEY_HAS_RELATIONSHIP, false)));

        user.put(KEY_IS_AGENT, String.valueOf(pref.getBoolean(KEY_IS_AGENT, false)));
        user.put(KEY_NOTIFY_CAJEROS, String.valueOf(pref.getBoolean(KEY_NOTIFY_CAJEROS, false)));
        // The only flag that defaults to true, so a user with no stored value counts as having
        // this option on.
        user.put(KEY_NOTIFY_SPEAK, String.valueOf(pref.getBoolean(KEY_NOTIFY_SPEAK, true)));
        // An absent language maps to "" here, while getLang returns "es" for the same case.
        user.put(KEY_LANG, pref.getString(KEY_LANG, ""));
        user.put(KEY_STYLE, pref.getString(KEY_STYLE, "NORMAL"));
        user.put(KEY_IDENTIFICATION_TYPE, pref.getString(KEY_IDENTIFICATION_TYPE, null));
        user.put(KEY_IDENTIFICATION, pref.getString(KEY_IDENTIFICATION, null));

        return user;
    }

    /**
     * Changes only lang. updateSession does not write it, so the value survives that call, but
     * logoutUser clears it.
     */
    public void updateLang(String lang) {
        editor.putString(KEY_LANG, lang);
        // commit changes
        editor.apply();
    }

    public String getLang() {
        // Falls back to "es" whenever lang is absent. That includes the time after logoutUser
        // until createLoginSession stores a non-null lang or updateLang runs.
        return pref.getString(KEY_LANG, "es");
    }

    //Login Status
    public void setLogin() {
        // The only writer of IS_LOGIN; after this, isLoggedIn returns true until logoutUser clears
        // the file.
        editor.putBoolean(IS_LOGIN, true);
        // commit changes
        editor.apply();
    }

    //Logout
    public void logoutUser() {
        // Clearing all data from Shared Preferences
        editor.clear();
        // Per the SharedPreferences rules, clear runs before any puts in the same edit, so every
        // stored key is removed, IS_LOGIN and lang included. The login screen then opens with the
        // same flags as in checkLogin.
        editor.apply();

        // After logout redirect user to Login Activity
        Intent i = new Intent(_context, LoginActivity.class);

        // Closing all the Activities
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Add new Flag to start new Activity
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Staring Login Activity
        _context.startActivity(i);

    }

    /**
     * Replaces only the avatar; getAvatar reads it back with "" as fallback.
     */
    public void updateAvatarSession(String avatar) {
        editor.putString(KEY_AVATAR, avatar);
        // commit changes
        editor.apply();
    }

    /**
     * Overwrites only the stored id, without needing a User object as createLoginSession does.
     */
    public void setId(String _id) {
        editor.putString(KEY_ID, _id);
        editor.apply();
    }

    public String getAvatar() {
        // Returns "" rather than null when no avatar is stored, while getUserDetails gives null
        // for the same key.
        return pref.getString(KEY_AVATAR, "");
    }

    public boolean isLoggedIn() {
        // False when the file holds no flag, which is the case after createLoginSession alone and
        // after logoutUser.
        return pref.getBoolean(IS_LOGIN, false);
    }

    public void updateUhash(String uhash) {

        // Replaces only uhash; updateSession does not touch it, so this method and
        // createLoginSession are its writers.
        editor.putString(KEY_UHASH, uhash);
        // commit changes
        editor.apply();
    }

}
