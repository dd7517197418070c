package ec.unomas.trainer.models;

/**
 * One notification for the user. created is a "yyyy-MM-dd HH:mm:ss" date. A request (solicitud)
 * also holds who sent it, in user.
 */
public class Notification {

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
