/*
 * Holds one wallet movement: id, hash, type, signed value, moneda, source and creation time, plus
 * the counterpart as either a User or a Business. Each field is set and read separately.
 */
package ec.unomas.trainer.models;

/**
 * One wallet movement. type "user" carries the other person in user; any other type carries the
 * business in business. value holds its sign ("+5.00", "-5.00") and created is a
 * "yyyy-MM-dd HH:mm:ss" date.
 */
public class Transaction {

    private String id;
    private String hash;
    private String type;
    /**
     * Stored exactly as set, sign included; nothing here parses it, so any sum needs a conversion
     * first.
     */
    private String value;
    private String moneda;
    private String source;
    private String created;
    /**
     * Going by the type, only one of user and business is filled; the other stays null, so check
     * type before reading either.
     */
    private User user;
    private Business business;

    public void setId(String id) {
        this.id = id;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getMoneda() {
        return moneda;
    }

    public void setMoneda(String moneda) {
        this.moneda = moneda;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Business getBusiness() {
        return business;
    }

    public void setBusiness(Business business) {
        this.business = business;
    }
}
