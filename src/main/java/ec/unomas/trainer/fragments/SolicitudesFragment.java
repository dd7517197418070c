package ec.unomas.trainer.fragments;

/**
 * The requests addressed to the user (who sent each, its text, how long ago), newest first, paged
 * as the notifications are.
 */
public class SolicitudesFragment extends NotificationsFragment {

    @Override
    protected String path() {
        return "solicitudes";
    }
}
