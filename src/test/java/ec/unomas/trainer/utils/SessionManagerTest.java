/*
 * Checks SessionManager against the Robolectric application. It covers what createLoginSession
 * stores and getUserDetails returns, how logoutUser clears the session and starts LoginActivity,
 * and which fields updateSession keeps. Each test builds a User with user(...), then reads the
 * result back only through SessionManager's public methods.
 */
package ec.unomas.trainer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import ec.unomas.trainer.LoginActivity;
import ec.unomas.trainer.models.City;
import ec.unomas.trainer.models.Country;
import ec.unomas.trainer.models.Profession;
import ec.unomas.trainer.models.Province;
import ec.unomas.trainer.models.User;

import java.util.Date;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own
     * SessionManager.
     */
    private final SessionManager session = new SessionManager(app);

    /** A user as LoginActivity builds it from the API's answer. */
    private static User user(String firstName, String token, String avatar) {
        // Only the fields set here carry values. Province, city and profession are empty objects.
        User user = new User();
        user.setId("1");
        user.setUsername("ana");
        user.setFirstName(firstName);
        user.setIsStaff(true);
        user.setLastLogin(new Date());
        user.setAuthToken(token);
        user.getProfile().setAvatar(avatar);
        user.getProfile().setLang("en");
        user.getProfile().setHasBiz(true);
        Country country = new Country();
        country.setCode("EC");
        user.getProfile().setCountry(country);
        user.getProfile().setProvince(new Province());
        user.getProfile().setCity(new City());
        user.getProfile().setProfession(new Profession());
        user.getGroup().setName("clientes");
        return user;
    }

    @Test
    public void createLoginSessionIsReadBackThroughGetUserDetails() {
        session.createLoginSession(user("Ana", "tok", "a.png"));

        HashMap<String, String> details = session.getUserDetails();
        assertEquals("ana", details.get(SessionManager.KEY_USERNAME));
        assertEquals("tok", details.get(SessionManager.KEY_AUTH_TOKEN));
        assertEquals("EC", details.get(SessionManager.KEY_COUNTRY_CODE));
        assertEquals("clientes", details.get(SessionManager.KEY_GROUP_NAME));
        // Booleans come back as the strings "true" and "false".
        assertEquals("true", details.get(SessionManager.KEY_IS_STAFF));
        assertEquals("true", details.get(SessionManager.KEY_HAS_BIZ));
        // Fields that user() never sets read back as "false" for notify-speak and "0.0" for
        // latitude.
        assertEquals("false", details.get(SessionManager.KEY_NOTIFY_SPEAK));
        assertEquals("0.0", details.get(SessionManager.KEY_LAT));
        assertEquals("en", session.getLang());
        // Only setLogin() signs the user in.
        assertFalse(session.isLoggedIn());
    }

    @Test
    public void logoutUserClearsTheSessionAndOpensLogin() {
        session.createLoginSession(user("Ana", "tok", "a.png"));
        // setLogin is called first, so the check below shows that logout turns isLoggedIn false.
        session.setLogin();

        session.logoutUser();

        assertFalse(session.isLoggedIn());
        // After logout the token key is gone (null), while getAvatar returns an empty string.
        assertNull(session.getUserDetails().get(SessionManager.KEY_AUTH_TOKEN));
        assertEquals("", session.getAvatar());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The intent flags must be exactly CLEAR_TOP | NEW_TASK; NEW_TASK is required when an
        // activity is started from the application context.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, next.getFlags());
    }

    @Test
    public void updateSessionKeepsTokenAndAvatar() {
        session.createLoginSession(user("Ana", "tok", "a.png"));

        // The update carries a different first name, token and avatar. Only the first name
        // changes; the stored token and avatar stay the same.
        session.updateSession(user("Anita", "other", "b.png"));

        HashMap<String, String> details = session.getUserDetails();
        assertEquals("Anita", details.get(SessionManager.KEY_FIRST_NAME));
        assertEquals("tok", details.get(SessionManager.KEY_AUTH_TOKEN));
        assertEquals("a.png", details.get(SessionManager.KEY_AVATAR));
    }
}
