/*
 * Plain data holder for one account: identity, names, email, three boolean flags, login and join
 * dates, an auth token, and the nested Profile and Group. Every setter stores its argument as
 * given with no checks, and only getFullname computes anything.
 */
package ec.unomas.trainer.models;

import java.util.Date;

/**
 * The signed-in user or another user the app shows. A new User already holds an empty Profile and
 * Group, so callers can fill them in place.
 */
public class User {

    private String id;
    private String username;
    private String firstName;
    private String lastName;
    private String email;
    /**
     * The three flags start false, as Java gives unset boolean fields, until their setters run.
     */
    private boolean isStaff;
    private boolean isSuperuser;
    private boolean isActive;
    /**
     * Dates and strings start null until set.
     */
    private Date lastLogin;
    private Date dateJoined;
    private String authToken;
    private Profile profile = new Profile();
    private Group group = new Group();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * First and last name joined by a space.
     */
    public String getFullname() {
        // String concatenation prints a null name as the word null: first name Ana with no last
        // name gives "Ana null", and a new User gives "null null".
        return firstName + " " + lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean getIsStaff() {
        return isStaff;
    }

    public void setIsStaff(boolean isStaff) {
        this.isStaff = isStaff;
    }

    public boolean getIsSuperuser() {
        return isSuperuser;
    }

    public void setIsSuperuser(boolean isSuperuser) {
        this.isSuperuser = isSuperuser;
    }

    public boolean getIsActive() {
        return isActive;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    public Date getLastLogin() {
        return lastLogin;
    }

    public void setLastLogin(Date lastLogin) {
        this.lastLogin = lastLogin;
    }

    public void setDateJoined(Date dateJoined) {
        this.dateJoined = dateJoined;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public Profile getProfile() {
        return profile;
    }

    /**
     * Any value is accepted, including null, after which getProfile returns null instead of the
     * starting empty Profile; the same holds for setGroup.
     */
    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }
}
