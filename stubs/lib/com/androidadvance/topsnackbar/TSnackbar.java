// Small stand-in for the TSnackbar library (topsnackbar), which no registry serves: it hands on to material's Snackbar.
package com.androidadvance.topsnackbar;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

public final class TSnackbar {

    public static final int LENGTH_SHORT = Snackbar.LENGTH_SHORT;
    public static final int LENGTH_LONG = Snackbar.LENGTH_LONG;

    private final Snackbar snackbar;

    private TSnackbar(Snackbar snackbar) {
        this.snackbar = snackbar;
    }

    public static TSnackbar make(View view, CharSequence text, int duration) {
        return new TSnackbar(Snackbar.make(view, text, duration));
    }

    public TSnackbar setAction(CharSequence text, View.OnClickListener listener) {
        snackbar.setAction(text, listener);
        return this;
    }

    public TSnackbar setActionTextColor(int color) {
        snackbar.setActionTextColor(color);
        return this;
    }

    /**
     * The snackbar's layout; its message is the TextView with id snackbar_text.
     */
    public View getView() {
        return snackbar.getView();
    }

    public void show() {
        snackbar.show();
    }

    public void dismiss() {
        snackbar.dismiss();
    }
}
