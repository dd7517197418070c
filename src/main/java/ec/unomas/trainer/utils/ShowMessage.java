/*
 * Shows a long-duration TSnackbar attached to the content container found from the given view, in
 * one of four colour schemes. Each method builds, styles and shows its own snackbar, and only
 * binfo adds a button that closes it early.
 */
package ec.unomas.trainer.utils;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.androidadvance.topsnackbar.TSnackbar;

import ec.unomas.trainer.R;

public final class ShowMessage {

    /**
     * findViewById searches only the given view and its descendants, so the android.R.id.content
     * container must lie at or below the view passed in.
     */
    public static void binfo(String message, View view){
        final TSnackbar snackbar = TSnackbar.make(view.findViewById(android.R.id.content),
                message,
                TSnackbar.LENGTH_LONG);
        snackbar.setAction("Cerrar", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The snackbar is declared final so this anonymous listener can capture and
                // dismiss it.
                snackbar.dismiss();
            }
        });
        snackbar.setActionTextColor(Color.WHITE);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(Color.parseColor("#222222"));
        // The message TextView is found by the library's snackbar_text id so it can be recoloured
        // white against the dark background.
        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }


    /**
     * Same look as binfo but with no action button, so the message only leaves after the long
     * duration.
     */
    public static void info(String message, View view){
        final TSnackbar snackbar = TSnackbar.make(view.findViewById(android.R.id.content),
                message,
                TSnackbar.LENGTH_LONG);
        snackbar.setActionTextColor(Color.WHITE);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(Color.parseColor("#222222"));
        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    public static void warning(String message, View view){
        final TSnackbar snackbar = TSnackbar.make(view.findViewById(android.R.id.content),
                message,
                TSnackbar.LENGTH_LONG);
        snackbar.setActionTextColor(Color.WHITE);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(Color.parseColor("#C8C217"));
        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
        // The yellow background takes black text instead of white, the only scheme here that does
        // so.
        textView.setTextColor(Color.BLACK);
        snackbar.show();
    }

    public static void danger(String message, View view){
        final TSnackbar snackbar = TSnackbar.make(view.findViewById(android.R.id.content),
                message,
                TSnackbar.LENGTH_LONG);
        snackbar.setActionTextColor(Color.WHITE);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(Color.parseColor("#A20C0C"));
        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

}
