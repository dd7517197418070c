/*
 * Holds the user's profile as received. It keeps contact and identity strings, social fields, five
 * hash strings, preferences, coordinates and rank, and role flags. It also refers to a Country,
 * Province, City and Profession. Each field is private and reached through a getter, a setter or
 * both, and no method here checks, converts or derives a value. Strings and objects start null,
 * the numbers 0.0 and the flags false until a setter runs.
 */
package ec.unomas.trainer.models;

/**
 * The user's profile. lat and lng start at 0, so they always print as numbers.
 */
public class Profile {

    private String id;
    private String phone;
    private String cedula;
    private String avatar;
    /**
     * Free text, held as set, with no length limit here.
     */
    private String aboutMe;
    /**
     * A string, not an enum, so any code set here is kept as it is.
     */
    private String gender;
    private String estadoCivil;
    /**
     * Kept as text; nothing here parses it or checks it against edad.
     */
    private String dateOfBirth;
    private String edad;
    private String address;
    /**
     * The social fields take any text, with no check that it is a link or a handle.
     */
    private String website;
    private String facebook;
    private String linkedin;
    private String whatsapp;
    private String twitter;
    private String youtube;
    private String instagram;
    /**
     * Five separate hash strings (hash, bhash, ehash, thash and uhash), each with its own getter
     * and setter; nothing here links one to another.
     */
    private String hash;
    private String bhash;
    private String ehash;
    private String thash;
    private String uhash;
    private String moneda;
    /**
     * lang and style are plain strings, so any value set passes through unchecked.
     */
    private String lang;
    private String style;
    /**
     * A plain string set from outside; nothing here creates or checks it.
     */
    private String deviceId;
    /**
     * Because an unset value and a real 0.0 look the same, a reader can't tell a missing position
     * from coordinates 0, 0.
     */
    private double lat;
    private double lng;
    /**
     * A double that defaults to 0.0 and is written through setRank.
     */
    private double rank;
    /**
     * Flags are primitives that default to false. Each is read through a method shaped like its
     * field, such as isAgent() or hasBiz(), not through a get prefix.
     */
    private boolean isAgent;
    private boolean hasBiz;
    private boolean hasDomain;
    private boolean hasCab;
    private boolean hasBike;
    private boolean isDeliveryGuy;
    private boolean hasRelationship;
    private boolean notifyCajeros;
    private boolean notifySpeak;
    /**
     * Related records are held by reference: getCountry hands back the same Country object that
     * setCountry stored, so edits to it show through this profile. The same holds for province,
     * city and profession.
     */
    private Country country;
    private Province province;
    private City city;
    private Profession profession;

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Getters return the stored value directly, with no fallback when a field is unset, so a
     * caller can get null.
     */
    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCedula() {
        return cedula;
    }

    public void setCedula(String cedula) {
        this.cedula = cedula;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getAboutMe() {
        return aboutMe;
    }

    public void setAboutMe(String aboutMe) {
        this.aboutMe = aboutMe;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getEstadoCivil() {
        return estadoCivil;
    }

    public void setEstadoCivil(String estadoCivil) {
        this.estadoCivil = estadoCivil;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getEdad() {
        return edad;
    }

    public void setEdad(String edad) {
        this.edad = edad;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getFacebook() {
        return facebook;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    public String getLinkedin() {
        return linkedin;
    }

    public void setLinkedin(String linkedin) {
        this.linkedin = linkedin;
    }

    public String getWhatsapp() {
        return whatsapp;
    }

    public void setWhatsapp(String whatsapp) {
        this.whatsapp = whatsapp;
    }

    public String getTwitter() {
        return twitter;
    }

    public String getYoutube() {
        return youtube;
    }

    public String getInstagram() {
        return instagram;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getBhash() {
        return bhash;
    }

    public void setBhash(String bhash) {
        this.bhash = bhash;
    }

    public String getEhash() {
        return ehash;
    }

    public void setEhash(String ehash) {
        this.ehash = ehash;
    }

    public String getThash() {
        return thash;
    }

    public void setThash(String thash) {
        this.thash = thash;
    }

    public String getUhash() {
        return uhash;
    }

    public void setUhash(String uhash) {
        this.uhash = uhash;
    }

    public String getMoneda() {
        return moneda;
    }

    public void setMoneda(String moneda) {
        this.moneda = moneda;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public void setRank(double rank) {
        this.rank = rank;
    }

    public boolean isAgent() {
        return isAgent;
    }

    /**
     * Named setIsAgent, while the delivery flag's setter is setDeliveryGuy, so callers need these
     * exact names.
     */
    public void setIsAgent(boolean isAgent) {
        this.isAgent = isAgent;
    }

    public boolean hasBiz() {
        return hasBiz;
    }

    public void setHasBiz(boolean hasBiz) {
        this.hasBiz = hasBiz;
    }

    public boolean hasDomain() {
        return hasDomain;
    }

    public void setHasDomain(boolean hasDomain) {
        this.hasDomain = hasDomain;
    }

    public boolean hasCab() {
        return hasCab;
    }

    public void setHasCab(boolean hasCab) {
        this.hasCab = hasCab;
    }

    public boolean hasBike() {
        return hasBike;
    }

    public void setHasBike(boolean hasBike) {
        this.hasBike = hasBike;
    }

    public boolean isDeliveryGuy() {
        return isDeliveryGuy;
    }

    public void setDeliveryGuy(boolean isDeliveryGuy) {
        this.isDeliveryGuy = isDeliveryGuy;
    }

    public boolean hasRelationship() {
        return hasRelationship;
    }

    public void setHasRelationship(boolean hasRelationship) {
        this.hasRelationship = hasRelationship;
    }

    /**
     * Read through isNotifyCajeros and isNotifySpeak, with the is prefix that the has flags don't
     * use.
     */
    public boolean isNotifyCajeros() {
        return notifyCajeros;
    }

    public void setNotifyCajeros(boolean notifyCajeros) {
        this.notifyCajeros = notifyCajeros;
    }

    public boolean isNotifySpeak() {
        return notifySpeak;
    }

    public void setNotifySpeak(boolean notifySpeak) {
        this.notifySpeak = notifySpeak;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public Province getProvince() {
        return province;
    }

    public void setProvince(Province province) {
        this.province = province;
    }

    public City getCity() {
        return city;
    }

    public void setCity(City city) {
        this.city = city;
    }

    public Profession getProfession() {
        return profession;
    }

    public void setProfession(Profession profession) {
        this.profession = profession;
    }
}
