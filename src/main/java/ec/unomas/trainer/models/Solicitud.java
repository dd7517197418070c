package ec.unomas.trainer.models;

/**
 * A request addressed to the user: who sent it (user), its text and its "yyyy-MM-dd HH:mm:ss"
 * date.
 */
public class Solicitud {

    private String text;
    private String created;
    private User user;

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

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
