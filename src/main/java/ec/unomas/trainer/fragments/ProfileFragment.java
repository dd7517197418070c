/*
 * Fills the profile screen from the user details stored in the session and shows the avatar.
 * onCreateView reads the details once into user and sets the text fields from them. A tap on the
 * avatar stores in GlobalHolder a PickerManager built around loadAvatar, then opens TempActivity.
 * loadAvatar chooses between the avatar name stored in the session and a default image picked by
 * gender.
 */
package ec.unomas.trainer.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import ec.unomas.trainer.R;
import ec.unomas.trainer.utils.GlobalHolder;
import ec.unomas.trainer.utils.PickerManager;
import ec.unomas.trainer.utils.SessionManager;
import ec.unomas.trainer.utils.TempActivity;

import java.util.HashMap;

/**
 * The signed-in user's details from the session and the avatar. Tapping the avatar picks, crops
 * and uploads a new one through TempActivity.
 */
public class ProfileFragment extends Fragment {

    private SessionManager session;
    /**
     * Read once per view. The text fields keep these values until the view is rebuilt, while the
     * avatar name is read from session on each loadAvatar.
     */
    private HashMap<String, String> user;
    private ImageView avatar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        session = new SessionManager(getActivity().getApplicationContext());
        user = session.getUserDetails();

        ((TextView) view.findViewById(R.id.name)).setText(user.get("first_name") + " " + user.get("last_name"));
        ((TextView) view.findViewById(R.id.username)).setText("@" + user.get("username"));
        ((TextView) view.findViewById(R.id.email)).setText(user.get("email"));
        ((TextView) view.findViewById(R.id.phone)).setText(user.get("phone"));
        ((TextView) view.findViewById(R.id.country)).setText(user.get("country_name"));
        ((TextView) view.findViewById(R.id.city)).setText(user.get("city_name"));

        avatar = view.findViewById(R.id.avatar);
        avatar.setOnClickListener(v -> {
            GlobalHolder.getInstance().setPickerManager(new PickerManager(this::loadAvatar));
            startActivity(new Intent(getActivity(), TempActivity.class));
        });
        loadAvatar();

        return view;
    }

    /** As MainActivity.updateAvatar(): the stored avatar from s3, else the gender's default. */
    private void loadAvatar() {
        // As a callback kept in GlobalHolder, this can run after the fragment has left its
        // activity; getString would then throw, so it returns early.
        if (!isAdded()) {
            return;
        }
        String gender = user.get("gender");
        // Any gender other than "m" gets the female default, and a null one gets the male default:
        // "f" gives avatar_female, null gives avatar_male.
        int drawable = gender != null && !gender.equals("m") ? R.mipmap.avatar_female : R.mipmap.avatar_male;
        if (session.getAvatar().equals("")) {
            Picasso.get().load(drawable).placeholder(R.drawable.baseline_timelapse_black_48).into(avatar);
        } else {
            // Loads s3 + "/avatars/" + the stored name; if that load fails, the gender default is
            // shown instead.
            Picasso.get()
                    .load(getString(R.string.s3) + "/avatars/" + session.getAvatar())
                    .placeholder(R.drawable.baseline_timelapse_black_48)
                    .error(drawable)
                    .into(avatar);
        }
    }
}
