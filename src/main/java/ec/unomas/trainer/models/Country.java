/*
 * Holds a country's id, code, name, iso and ext strings plus the paymentez flag, each read and
 * written through its own accessor.
 */
package ec.unomas.trainer.models;

public class Country {

    private String id;
    private String code;
    private String name;
    private String iso;
    private String ext;
    /**
     * A primitive that defaults to false, so a Country built without setPaymentez(true) reads as
     * false.
     */
    private boolean paymentez;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIso() {
        return iso;
    }

    public void setIso(String iso) {
        this.iso = iso;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public boolean isPaymentez() {
        return paymentez;
    }

    public void setPaymentez(boolean paymentez) {
        this.paymentez = paymentez;
    }
}
