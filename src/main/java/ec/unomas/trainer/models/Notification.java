package ec.unomas.trainer.models;

/**
 * One notification for the user. created is a "yyyy-MM-dd HH:mm:ss" date.
 */
public class Notification {

    private String text;
    private String created;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }
}
