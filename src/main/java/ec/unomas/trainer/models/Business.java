/*
 * Holds a business's id, name, logo and account, all strings that stay null until set; nothing
 * here turns logo into an address.
 */
package ec.unomas.trainer.models;

/**
 * The business on the other side of a wallet transaction.
 */
public class Business {

    private String id;
    private String name;
    private String logo;
    private String account;

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }
}
