/*
 * End-to-end Robolectric tests of the wallet screen, used as the account "ana". openWallet signs
 * in, opens the Wallet drawer item and waits for the first page and the balance. It sets main,
 * list and token, which sendBy, recycler and row rely on, so each test calls it first. Sends go
 * through chains of MaterialDialogs (option list, search, amount, password); latest() follows each
 * new dialog. Balances are read directly through api() before and after each action and compared
 * with BigDecimal arithmetic. Replies arrive asynchronously, so every screen check waits through
 * waitFor.
 */
package ec.unomas.trainer.wallets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.NetworkDispatcher;
import com.google.android.material.navigation.NavigationView;

import ec.unomas.trainer.AppTest;
import ec.unomas.trainer.MainActivity;
import ec.unomas.trainer.R;
import ec.unomas.trainer.TRAINER;
import ec.unomas.trainer.banks.AddBankAccountActivity;
import ec.unomas.trainer.models.BankAccount;
import ec.unomas.trainer.utils.SessionManager;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The wallet section as ana uses it, against the stand-in; balances read before and after. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest extends AppTest {

    /**
     * These three fields are null until openWallet runs.
     */
    private MainActivity main;
    private TransactionsMultichainFragment list;
    private String token;

    /** Signs ana in, opens the drawer's Wallet item and waits for the balance and the first page. */
    private TextView openWallet() throws Exception {
        main = signIn("ana", "ana1234");
        // The auth token saved by SessionManager; direct api() calls pass it as "token" so they
        // read the same account the screen shows.
        token = new SessionManager(main).getUserDetails().get("auth_token");
        // Calls the activity's drawer handler directly with the menu item instead of opening the
        // drawer.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_wallet));
        TRAINER app = (TRAINER) main.getApplication();
        // The fragment is reached through a field on the application object. Waiting for 20 items
        // means the first page has arrived.
        waitFor(() -> app.transactionsMultichainFragment != null && app.transactionsMultichainFragment.getOriginAdapter() != null
                && app.transactionsMultichainFragment.getOriginAdapter().getItemCount() == 20);
        list = app.transactionsMultichainFragment;
        TextView usd = main.findViewById(R.id.usd);
        // The expected text is the API balance plus " USD" (for example "12.50 USD"). Seeing it
        // shows that the screen's balance request has finished.
        String shown = usd(token) + " USD";
        waitFor(() -> usd.getText().toString().equals(shown));
        return usd;
    }

    private static BigDecimal usd(String token) throws Exception {
        // BigDecimal.equals also compares scale, so the later assertEquals calls need the API's
        // "usd" value and the computed sums to carry the same decimals (10.00 minus 1.25 gives
        // 8.75).
        return new BigDecimal(api("wallet/amount", "token", token, "type", "user").getString("usd"));
    }

    /** The next MaterialDialog on screen after the given one. */
    private static MaterialDialog latest(Dialog previous) {
        // getLatestDialog only tracks the last dialog, so this waits for one that is new and
        // showing. Passing null accepts any showing MaterialDialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog() != previous
                && ShadowDialog.getLatestDialog().isShowing());
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the toolbar's send action, then the option with that label; returns the dialog it opens. */
    private MaterialDialog sendBy(int option) {
        // Remembered so latest() waits for the options dialog that the menu action opens, not one
        // from an earlier step.
        Dialog before = ShadowDialog.getLatestDialog();
        shadowOf(main).clickMenuItem(R.id.action_send);
        MaterialDialog options = latest(before);
        RecyclerView rows = options.getRecyclerView();
        // Rows are bound after the dialog shows; waiting until every item has a row lets the label
        // search see all of them.
        waitFor(() -> rows.getChildCount() == options.getItems().size());
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Matches the localized label from resources, so the order of the options does not
            // matter; each matching row is clicked.
            if (((TextView) rows.getChildAt(i).findViewById(R.id.md_title)).getText().toString().equals(main.getString(option))) {
                rows.getChildAt(i).performClick();
            }
        }
        // The chosen option opens its own dialog, which must differ from the options dialog.
        return latest(options);
    }

    /**
     * Returns the field so tests can later read the error the app sets on it.
     */
    private static EditText field(Dialog d, int id, String text) {
        EditText field = d.findViewById(id);
        field.setText(text);
        return field;
    }

    /**
     * Only taps the positive button; the app's handler decides whether the dialog closes, so tests
     * check isShowing afterwards.
     */
    private static void ok(MaterialDialog d) {
        d.getActionButton(DialogAction.POSITIVE).performClick();
    }

    /**
     * Scans the refresh layout's children from index 0 until it meets the RecyclerView, because
     * the layout holds other children too.
     */
    private RecyclerView recycler() {
        ViewGroup layout = list.getRecyclerRefreshLayout();
        for (int i = 0; ; i++) {
            if (layout.getChildAt(i) instanceof RecyclerView) {
                return (RecyclerView) layout.getChildAt(i);
            }
        }
    }

    /** The row at position, scrolled into view. */
    private View row(int position) {
        RecyclerView rv = recycler();
        // A view holder for an off-screen position is null until layout runs after the scroll,
        // hence the wait.
        rv.scrollToPosition(position);
        waitFor(() -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void balanceShownAndTapReloads() throws Exception {
        TextView usd = openWallet();
        // The send is made through the API, not the UI, so the screen keeps the old balance until
        // the tap on the amount reloads it.
        api("wallet/send", "token", token, "to", "2", "amount", "0.50", "moneda", "USD", "password", "ana1234", "type", "user");
        String now = usd(token) + " USD";
        usd.performClick();
        waitFor(() -> usd.getText().toString().equals(now));
    }

    @Test
    public void sendToUserMovesBothBalancesAndReloadsTransactions() throws Exception {
        TextView usd = openWallet();
        // token(...) comes from AppTest and gives bruno's auth token, used only to read his
        // balance.
        String bruno = token("bruno", "bruno1234", "dev-bruno-1");
        BigDecimal ana0 = usd(token), bruno0 = usd(bruno), sent = new BigDecimal("1.25");
        // The user send goes through a search dialog for the username, then an amount dialog
        // showing the user found, then a password dialog that makes the request.
        MaterialDialog search = sendBy(R.string.transfer_user);
        search.getInputEditText().setText("bruno");
        ok(search);
        MaterialDialog amount = latest(search);
        assertEquals("bruno", text(amount.getCustomView(), R.id.phone));
        field(amount, R.id.amount, "1.25");
        ok(amount);
        MaterialDialog password = latest(amount);
        field(password, R.id.password, "ana1234");
        ok(password);
        // The password dialog closes once the send is done. After that, ana's balance must be 1.25
        // lower and bruno's 1.25 higher.
        waitFor(() -> !password.isShowing());
        assertEquals(ana0.subtract(sent), usd(token));
        assertEquals(bruno0.add(sent), usd(bruno));
        waitFor(() -> usd.getText().toString().equals(ana0.subtract(sent) + " USD"));
        // The reloaded list has the newest transaction at position 0, shown as a debit with a
        // minus sign.
        waitFor(() -> text(row(0), R.id.value).equals("-1.25 USD"));
    }

    @Test
    public void airtmSendWithSavedEmail() throws Exception {
        openWallet();
        // The email saved on ana's AirTM account, which the AirTM dialog must show prefilled.
        String saved = api("wallet/airtm/account", "token", token, "type", "user").getString("email");
        BigDecimal before = usd(token);
        MaterialDialog airtm = sendBy(R.string.transfer_airtm);
        assertEquals(saved, text(airtm.getCustomView(), R.id.email));
        field(airtm, R.id.amount, "3");
        field(airtm, R.id.password, "ana1234");
        ok(airtm);
        waitFor(() -> !airtm.isShowing());
        assertEquals(before.subtract(new BigDecimal("3")), usd(token));
    }

    @Test
    public void bankTransferAndAddAccount() throws Exception {
        openWallet();
        // The first 20 of ana's accounts; the bank dialog's list must hold the same count.
        JSONArray accounts = api("banks/accounts", "token", token, "type", "user", "limit", "20", "skip", "0").getJSONArray("bank_accounts");
        MaterialDialog banks = sendBy(R.string.bank_transfer);
        ListView rows = (ListView) banks.findViewById(R.id.list_bank_accounts);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == accounts.length());
        // The positive button of the bank list dialog starts AddBankAccountActivity, which is
        // checked from the started intent's component.
        ok(banks);
        Intent add = nextStarted(main);
        assertEquals(AddBankAccountActivity.class.getName(), add.getComponent().getClassName());

        // Building the activity from the captured intent gives it the same extras the app sent.
        AddBankAccountActivity form = Robolectric.buildActivity(AddBankAccountActivity.class, add).setup().get();
        View save = form.findViewById(R.id.save);
        // Save stays disabled until the form is ready, so the test waits before the first tap.
        waitFor(save::isEnabled);
        // Saving with the account field empty must set an error on that field.
        save.performClick();
        assertNotNull(((EditText) form.findViewById(R.id.account)).getError());
        // The current time in milliseconds makes the account number unique per run, so the new row
        // can be found afterwards. Below, bank spinner position 2 must be saved as bank id "3" and
        // type position 1 as "AHORRO".
        String number = String.valueOf(System.currentTimeMillis());
        ((Spinner) form.findViewById(R.id.bank)).setSelection(2);
        ((EditText) form.findViewById(R.id.account)).setText(number);
        ((Spinner) form.findViewById(R.id.type)).setSelection(1);
        ((EditText) form.findViewById(R.id.beneficiario)).setText("Ana Torres");
        ((EditText) form.findViewById(R.id.identification)).setText("1712345678");
        save.performClick();
        // The activity finishes only after a successful save.
        waitFor(form::isFinishing);
        JSONArray after = api("banks/accounts", "token", token, "type", "user", "limit", "20", "skip", "0").getJSONArray("bank_accounts");
        assertEquals(accounts.length() + 1, after.length());
        JSONObject added = null;
        for (int k = 0; k < after.length(); k++) {
            // Keeps the last row whose account equals the new number.
            added = after.getJSONObject(k).getString("account").equals(number) ? after.getJSONObject(k) : added;
        }
        assertEquals("AHORRO", added.getString("type"));
        assertEquals("3", added.getJSONObject("bank").getString("id"));

        // The next time the list holds the new account; a transfer to it.
        BigDecimal before = usd(token);
        MaterialDialog again = sendBy(R.string.bank_transfer);
        ListView rows2 = (ListView) again.findViewById(R.id.list_bank_accounts);
        // The wait also covers child views, because the click below needs a laid-out row.
        waitFor(() -> rows2.getAdapter() != null && rows2.getAdapter().getCount() == after.length() && rows2.getChildCount() > 0);
        int i = 0;
        // Finds the adapter index of the new account.
        while (!((BankAccount) rows2.getAdapter().getItem(i)).getAccount().equals(number)) {
            i++;
        }
        // getChildAt counts visible rows only, so the first visible position is subtracted: item 5
        // with first visible 2 is child 3.
        rows2.getChildAt(i - rows2.getFirstVisiblePosition()).findViewById(R.id.item).performClick();
        MaterialDialog amount = latest(again);
        // "." alone must be rejected as an invalid amount while the dialog stays open.
        EditText value = field(amount, R.id.amount, ".");
        ok(amount);
        assertEquals(main.getString(R.string.error_invalid_amount), value.getError().toString());
        value.setText("4");
        ok(amount);
        MaterialDialog password = latest(amount);
        field(password, R.id.password, "ana1234");
        ok(password);
        waitFor(() -> !password.isShowing());
        assertEquals(before.subtract(new BigDecimal("4")), usd(token));
    }

    @Test
    public void transactionsPagesPullAndQrCode() throws Exception {
        openWallet();
        int total = api("wallet/transactions", "token", token, "limit", "100", "skip", "0", "type", "user").getJSONArray("transactions").length();
        // Between 21 and 39 transactions makes the second page short (1 to 19 rows).
        assertTrue(total > 20 && total < 40);
        // 20 rows plus a footer that stands for pages still to come.
        assertEquals(21, list.getHeaderAdapter().getItemCount());
        // Scrolling to the footer at position 20 loads the next page.
        row(20);
        waitFor(() -> list.getOriginAdapter().getItemCount() == total);

        // A short page ends paging: no footer, and the end of the list asks for nothing more.
        assertEquals(total, list.getHeaderAdapter().getItemCount());
        row(total - 1);
        // split length is one more than the number of logged transactions requests. Reaching the
        // end adds none, and the pull adds exactly one, which brings the list back to the first
        // 20.
        int asked = stubLog().split("wallet/transactions -> ").length;
        // Back to the top, because the refresh layout only takes over a drag when the list cannot
        // scroll up.
        row(0);
        pull(list.getRecyclerRefreshLayout());
        waitFor(() -> list.getOriginAdapter().getItemCount() == 20);
        assertEquals(asked + 1, stubLog().split("wallet/transactions -> ").length);

        int i = 0;
        // Finds the first row whose source is BITCOIN; tapping it opens a dialog with a QR image
        // and a button for the block explorer.
        while (!text(row(i), R.id.source).equals("BITCOIN")) {
            i++;
        }
        row(i).findViewById(R.id.item).performClick();
        MaterialDialog qr = latest(null);
        assertNotNull(((ImageView) qr.findViewById(R.id.qr_code)).getDrawable());
        assertEquals(main.getString(R.string.ver_en_btc_explorer), qr.getActionButton(DialogAction.POSITIVE).getText().toString());
        ok(qr);
        // The positive button starts a view intent for the transaction's page on the explorer.
        assertTrue(nextStarted(main).getDataString().startsWith("https://explorer.btc.com/btc/transaction/"));

        // However many requests the pages and pulls made, one queue's four network threads serve them.
        assertEquals(4, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count());
    }

    /** A finger dragging the list down by 400 px and letting go. */
    private static void pull(View layout) {
        // All events share one time as down and event time. At x 50, y goes from 10 to 410, a 400
        // px drag well past the layout's 64 dp refresh distance at ordinary densities.
        long t = SystemClock.uptimeMillis();
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_MOVE, 410}, {MotionEvent.ACTION_UP, 410}}) {
            MotionEvent e = MotionEvent.obtain(t, t, step[0], 50, step[1], 0);
            layout.dispatchTouchEvent(e);
            // Returns the event to Android's pool once dispatched.
            e.recycle();
        }
    }

    @Test
    public void refusedSends() throws Exception {
        openWallet();
        BigDecimal before = usd(token);
        MaterialDialog search = sendBy(R.string.transfer_user);
        search.getInputEditText().setText("bruno");
        ok(search);
        MaterialDialog amount = latest(search);
        // The amount dialog is tried in turn: empty gives the required error; "." gives the
        // invalid error; balance plus one gives a no-funds toast with the dialog still open; 1
        // moves on to the password dialog.
        EditText value = field(amount, R.id.amount, "");
        ok(amount);
        assertEquals(main.getString(R.string.error_field_required), value.getError().toString());
        value.setText(".");
        ok(amount);
        assertEquals(main.getString(R.string.error_invalid_amount), value.getError().toString());
        value.setText(before.add(BigDecimal.ONE).toPlainString());
        ok(amount);
        assertEquals(main.getString(R.string.no_fund_to_send), ShadowToast.getTextOfLatestToast());
        assertTrue(amount.isShowing());
        value.setText("1");
        ok(amount);
        MaterialDialog password = latest(amount);
        // OK with no password gives a toast and keeps the dialog open; the negative button then
        // leaves without sending.
        ok(password);
        assertEquals(main.getString(R.string.input_password), ShadowToast.getTextOfLatestToast());
        assertTrue(password.isShowing());
        password.getActionButton(DialogAction.NEGATIVE).performClick();

        MaterialDialog airtm = sendBy(R.string.transfer_airtm);
        field(airtm, R.id.password, "ana1234");
        EditText airtmAmount = field(airtm, R.id.amount, ".");
        // With the amount "." the amount error comes first; with a valid amount, the email "ana@"
        // is refused and the dialog stays.
        ok(airtm);
        assertEquals(main.getString(R.string.error_invalid_amount), airtmAmount.getError().toString());
        EditText email = field(airtm, R.id.email, "ana@");
        airtmAmount.setText("1");
        ok(airtm);
        assertEquals(main.getString(R.string.error_invalid_email), email.getError().toString());
        assertTrue(airtm.isShowing());
        // The unchanged balance shows that none of the refused attempts took money.
        assertEquals(before, usd(token));
    }
}
