/*
 * Holds a bank's id, code, name and image, all strings that stay null until their setters run.
 */
package ec.unomas.trainer.models;

public class Bank {

    private String id;
    private String code;
    private String name;
    private String image;

    public void setId(String id) {
        this.id = id;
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

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
