/*
 * Prints the app's first screen as a user would see it. The launcher activity is found through the
 * package manager's launch intent, taken through its full start-up with Robolectric, and its
 * visible views are printed one per line. With the login property set, it fills the sign-in form
 * and waits through AppTest.nextStarted for the activity that sign-in starts. It then builds that
 * activity and prints it after two seconds of running the main looper.
 */
package ec.unomas.trainer;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric as its host (README: mvn -q test -Dtest=AppLauncher): with the
 * stand-ins from stubs/ running, it launches the activity that the manifest names as launcher
 * through the real application and prints what the screen shows. With -Dlogin=user:password it
 * then signs in there as a user would and prints the screen that opens.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher extends AppTest {

    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume, so its views exist before
        // printing.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Application: " + app.getClass().getName());
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        print(activity.getWindow().getDecorView(), "  ");

        if (System.getProperty("login") != null) {
            // The limit of 2 keeps any later colons in the password: "ana:a:b" gives "ana" and
            // "a:b"; a value with no colon leaves no second element to read.
            String[] credentials = System.getProperty("login").split(":", 2);
            ((EditText) activity.findViewById(R.id.username)).setText(credentials[0]);
            ((EditText) activity.findViewById(R.id.password)).setText(credentials[1]);
            activity.findViewById(R.id.sign_in_button).performClick();
            Intent next = nextStarted(activity);
            Activity opened = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            long shown = System.currentTimeMillis() + 2000;
            // waitFor keeps running the main looper during these two seconds, which lets answers
            // to the opened screen's requests reach its views.
            waitFor(() -> System.currentTimeMillis() > shown);
            System.out.println("Screen: " + opened.getClass().getSimpleName() + " \"" + opened.getTitle() + "\"");
            print(opened.getWindow().getDecorView(), "  ");
        }
    }

    private static void print(View view, String indent) {
        // A hidden view is skipped with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String hint = text.getHint() == null ? "" : " (" + text.getHint() + ")";
            // EditText extends TextView, so it is checked here first and labelled field.
            String kind = view instanceof EditText ? "field" : view.isClickable() ? "button" : "text";
            System.out.println(indent + kind + ": " + text.getText() + hint);
        } else if (view.isClickable()) {
            System.out.println(indent + "button: " + view.getClass().getSimpleName());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The indent is passed unchanged, so nested views print as a flat list.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
