/*
 * Holds one bank account: its id, the Bank it belongs to, the account text, type, beneficiario and
 * identification, each with a getter and a setter.
 */
package ec.unomas.trainer.models;

/**
 * A bank account the user registered for wallet transfers. type is "CORRIENTE" or "AHORRO".
 */
public class BankAccount {

    private String id;
    /**
     * Held by reference: getBank returns the same Bank object that was set, not a copy.
     */
    private Bank bank;
    /**
     * Stored as text, so any leading zeros in it are kept exactly as given.
     */
    private String account;
    private String type;
    private String beneficiario;
    private String identification;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Bank getBank() {
        return bank;
    }

    public void setBank(Bank bank) {
        this.bank = bank;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBeneficiario() {
        return beneficiario;
    }

    public void setBeneficiario(String beneficiario) {
        this.beneficiario = beneficiario;
    }

    public String getIdentification() {
        return identification;
    }

    public void setIdentification(String identification) {
        this.identification = identification;
    }
}
