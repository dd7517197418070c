/*
 * Shows the signed-in user's wallet transactions as a paged list and lets the user open a QR code
 * of any transaction's hash. onCreate reads the auth token from the session and the API and image
 * base URLs from resources. The interaction listener then POSTs token, limit, skip and type to the
 * wallet/transactions endpoint. fillList turns each JSON row into a Transaction whose counterpart
 * is either a User or a Business. ItemViewHolder draws each row. The fragment and its listener
 * share mItemList and the skip offset: refresh replaces the list and load-more appends to it.
 */
package ec.unomas.trainer.wallets;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidmads.library.qrgenearator.QRGContents;
import androidmads.library.qrgenearator.QRGEncoder;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.zxing.WriterException;
import com.squareup.picasso.Picasso;

import ec.unomas.trainer.R;
import ec.unomas.trainer.TRAINER;
import ec.unomas.trainer.adapter.RecyclerListAdapter;
import ec.unomas.trainer.models.Business;
import ec.unomas.trainer.models.Profile;
import ec.unomas.trainer.models.Transaction;
import ec.unomas.trainer.models.User;
import ec.unomas.trainer.utils.DragDistanceConverterEg;
import ec.unomas.trainer.utils.RecyclerFragment;
import ec.unomas.trainer.utils.SessionManager;
import ec.unomas.trainer.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows are fetched in pages of limit items. skip counts the rows already loaded and moves forward
 * only after an OK response.
 */
public class TransactionsMultichainFragment extends RecyclerFragment<Transaction> {

    /**
     * Holds every loaded row. requestRefresh clears and refills it, and requestMore appends the
     * next page to it.
     */
    private List<Transaction> mItemList = new ArrayList<>();
    private TRAINER trainer;
    /**
     * Base URL for images: "/avatars/" or "/companies/" plus a file name is appended to it in
     * bind.
     */
    private String s3 = "";
    /**
     * Page size sent to the server. A page shorter than this is taken as the last one.
     */
    private int limit = 20;
    /**
     * Offset sent as "skip". Starting from 0, each successful page adds 20, so the second request
     * sends 20 and the third sends 40.
     */
    private int skip = 0;
    /**
     * Only used to carry the auth token into the request parameters.
     */
    private User usuario = new User();
    private String host;
    SessionManager session;
    private ProgressDialog progressDialog;
    private FragmentManager fm;

    public static TransactionsMultichainFragment newInstance() {
        return new TransactionsMultichainFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trainer = (TRAINER) getActivity().getApplication();
        // Registers this instance on the application object, so other code can reach it there, for
        // example to call reload.
        trainer.transactionsMultichainFragment = this;

        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();

        // The token is read only here. A token change in the session is not seen until the
        // fragment is created again.
        usuario.setAuthToken(user.get("auth_token"));

        s3 = getString(R.string.s3);
        host = getString(R.string.api_url);
    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        fm = getActivity().getSupportFragmentManager();
        // Hands mItemList to the adapter. The response handlers change this list and then call
        // notifyDataSetChanged on the header adapter to redraw.
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();

        // Swaps in a custom converter for how far the pull-to-refresh drag moves.
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        // An anonymous subclass whose instance initializer maps the Transaction class to
        // ItemViewHolder, so every row in this list is drawn by that holder.
        return new RecyclerListAdapter() {{ addViewType(Transaction.class, ItemViewHolder::new); }};
    }

    @Override
    protected RecyclerFragment<Transaction>.InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    /**
     * Resets the offset and starts a first-page load through a new listener instance, not the one
     * returned by createInteraction.
     */
    public void reload() {
        skip = 0;
        new ItemInteractionListener().requestRefresh();
    }

    private class ItemInteractionListener extends RecyclerFragment<Transaction>.InteractionListener {

        @Override
        public void requestRefresh() {

            // Reset before the request is built so that getParams sends skip=0 and the response
            // replaces the list from the start.
            skip = 0;

            // Every refresh goes through the app's one request queue.
            RequestQueue queue = Utils.requestQueue(getContext());
            final String url = host+"wallet/transactions";

            Log.e("URL", url);

            // prepare the Request
            StringRequest strReq = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            try {
                                JSONObject jsonRootObject = new JSONObject(response);

                                // Flattens the top-level object into a string map. getString turns
                                // non-string values into text, so the "transactions" array arrives
                                // as JSON text and is parsed again below.
                                Iterator<String> iter = jsonRootObject.keys();
                                Map<String, String> map = new HashMap<>();
                                while (iter.hasNext()) {
                                    String k = iter.next();
                                    String v = jsonRootObject.getString(k);
                                    map.put(k, v);
                                }

                                String status = map.get("status");

                                // Only a status of exactly "OK" counts as success. Any other value
                                // shows the server's "error" text.
                                if (status.equals("OK")) {

                                    // Moves the offset forward by a full page even when fewer rows
                                    // came back.
                                    skip = skip + limit;

                                    JSONArray jsonArray = new JSONArray(map.get("transactions"));

                                    List<Transaction> resultList = fillList(jsonArray);

                                    // Refresh replaces the whole list, so rows from earlier pages
                                    // are dropped before the first page is added.
                                    mItemList.clear();
                                    mItemList.addAll(resultList);
                                    getHeaderAdapter().notifyDataSetChanged();

                                    // A short page means there is no more data. For example, 12
                                    // rows with limit 20 leads to requestComplete, while exactly
                                    // 20 rows leads to requestMore.
                                    if (resultList.size() < limit) {
                                        // Qualified super calls run the base class versions, not
                                        // this listener's overrides, so they only report the state
                                        // and do not start another request.
                                        ItemInteractionListener.super.requestComplete();
                                    } else {
                                        ItemInteractionListener.super.requestMore();
                                    }

                                } else {
                                    ItemInteractionListener.super.requestFailure();
                                    // Shows the server-supplied "error" text from the response
                                    // map.
                                    Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                // Reached when the body is not valid JSON or a field is missing.
                                // It reports failure and shows the generic connection error text.
                                ItemInteractionListener.super.requestFailure();

                                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                            }
                        }
                    },

                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Transport errors only report failure to the base class. No toast is
                            // shown here.
                            ItemInteractionListener.super.requestFailure();
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();

                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    params.put("type", "user");

                    return params;
                }
            };

            // Zero retries with no backoff, so a failed request reaches the error listener after
            // one attempt.
            strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));

            // add it to the RequestQueue
            queue.add(strReq);
        }

        @Override
        public void requestMore() {

            // Unlike refresh, this keeps the current skip, so the server returns the page after
            // the rows already shown.
            RequestQueue queue = Utils.requestQueue(getContext());
            final String url = host+"wallet/transactions";

            // prepare the Request
            StringRequest strReq = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            try {
                                JSONObject jsonRootObject = new JSONObject(response);

                                Iterator<String> iter = jsonRootObject.keys();
                                Map<String, String> map = new HashMap<>();
                                while (iter.hasNext()) {
                                    String k = iter.next();
                                    String v = jsonRootObject.getString(k);
                                    map.put(k, v);
                                }

                                String status = map.get("status");

                                if (status.equals("OK")) {

                                    skip = skip + limit;

                                    JSONArray jsonArray = new JSONArray(map.get("transactions"));

                                    List<Transaction> resultList = fillList(jsonArray);

                                    // Appends the new page after the rows that are already loaded.
                                    mItemList.addAll(resultList);
                                    getHeaderAdapter().notifyDataSetChanged();

                                    if (resultList.size() < limit) {
                                        ItemInteractionListener.super.requestComplete();
                                    } else {
                                        ItemInteractionListener.super.requestMore();
                                    }

                                } else {
                                    ItemInteractionListener.super.requestFailure();
                                    Toast.makeText(getActivity(), map.get("error"), Toast.LENGTH_SHORT).show();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                ItemInteractionListener.super.requestFailure();
                                Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                            }
                        }
                    },

                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ItemInteractionListener.super.requestFailure();
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();

                    params.put("token", usuario.getAuthToken());
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    params.put("type", "user");

                    return params;
                }
            };

            strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));

            // add it to the RequestQueue
            queue.add(strReq);

        }

    }

    /**
     * Builds one Transaction per array element. If a JSONException occurs, the loop stops and the
     * rows parsed so far are returned, so the result can be short or empty instead of an error.
     */
    private List<Transaction> fillList(JSONArray jsonArray) {
        List<Transaction> resultList = new ArrayList<>();

        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonRootObject = jsonArray.getJSONObject(i);

                Iterator<String> iter = jsonRootObject.keys();
                Map<String, String> map = new HashMap<>();
                while (iter.hasNext()) {
                    String k = iter.next();
                    // Each value is stored as text, so numbers and nulls also become strings
                    // before they are set on the model.
                    String v = jsonRootObject.getString(k);
                    map.put(k, v);
                }

                Transaction transaction = new Transaction();
                transaction.setId(map.get("id"));
                transaction.setHash(map.get("hash"));
                transaction.setType(map.get("type"));
                transaction.setValue(map.get("value"));
                transaction.setMoneda(map.get("moneda"));
                transaction.setSource(map.get("source"));
                transaction.setCreated(map.get("created"));

                // Rows whose type is "user" get a User with a Profile. Every other type is treated
                // as a business and reads biz_id, name, logo and account instead.
                if (transaction.getType().equals("user")) {
                    User from = new User();
                    from.setId(map.get("user_id"));
                    from.setFirstName(map.get("first_name"));
                    from.setLastName(map.get("last_name"));

                    Profile profile = new Profile();
                    profile.setAvatar(map.get("avatar"));
                    profile.setGender(map.get("gender"));

                    from.setProfile(profile);
                    transaction.setUser(from);
                } else {
                    Business business = new Business();
                    business.setId(map.get("biz_id"));
                    business.setName(map.get("name"));
                    business.setLogo(map.get("logo"));
                    business.setAccount(map.get("account"));

                    transaction.setBusiness(business);
                }

                resultList.add(transaction);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resultList;
    }

    public void showProgress(String message) {
        // Builds an indeterminate, non-cancelable dialog with a transparent window background. It
        // stays up until code dismisses it through the progressDialog field.
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Transaction> {

        /**
         * Caches the row's child views once per holder, so bind does not search the layout again.
         */
        private final ViewHolder holder = new ViewHolder();

        class ViewHolder {
            RelativeLayout item;
            TextView name;
            TextView value;
            ImageView image;
            TextView source;
            TextView created;
        }

        ItemViewHolder(ViewGroup parent) {
            // Inflates with attachToRoot false because RecyclerView attaches the row view itself.
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_transactions, parent, false));

                holder.item = itemView.findViewById(R.id.item);
                holder.name = itemView.findViewById(R.id.name);
                holder.value = itemView.findViewById(R.id.value);
                holder.image = itemView.findViewById(R.id.image);
                holder.source = itemView.findViewById(R.id.source);
                holder.created = itemView.findViewById(R.id.created);
        }

        @Override
        public void bind(final Transaction transaction, int position) {

            String name = "";

            // The type chosen in fillList decides which counterpart exists: getUser is used only
            // for "user" rows and getBusiness only for the rest.
            if (transaction.getType().equals("user")) {

                name = transaction.getUser().getFullname();

                // An empty avatar name falls back to a bundled picture chosen by gender: "m" gets
                // the male avatar and any other value gets the female one.
                if (!transaction.getUser().getProfile().getAvatar().equals("")) {
                    String avatar = s3 + "/avatars/" + transaction.getUser().getProfile().getAvatar();

                    Picasso.get()
                            .load(avatar)
                            .placeholder(R.drawable.baseline_timelapse_white_48)
                            .error(R.drawable.baseline_person_white_48)
                            .config(Bitmap.Config.RGB_565)
                            .fit()
                            .centerCrop()
                            .into(holder.image);
                } else {
                    if (transaction.getUser().getProfile().getGender().equals("m")) {
                        Picasso.get()
                                .load(R.mipmap.avatar_male)
                                .into(holder.image);
                    } else {
                        Picasso.get()
                                .load(R.mipmap.avatar_female)
                                .into(holder.image);
                    }
                }

                // User id "0" has no public profile to open
                if (transaction.getUser().getId().equals("0")) {
                    // The empty listener replaces any click handler left from an earlier bind of
                    // this recycled holder, so tapping the image does nothing.
                    holder.image.setOnClickListener(view ->  {

                    });
                } else {
                    // Opens the counterpart user's page in an external browser through an
                    // ACTION_VIEW intent built from the user id.
                    holder.image.setOnClickListener(view ->  {
                        String url = "https://wallet.example/user/" + transaction.getUser().getId();
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    });
                }

            } else {

                name = transaction.getBusiness().getName();

                // The logo is loaded with no empty check. The error drawable shows if the load
                // fails.
                String logo = s3 + "/companies/" + transaction.getBusiness().getLogo();

                Picasso.get()
                        .load(logo)
                        .placeholder(R.drawable.baseline_timelapse_white_48)
                        .error(R.drawable.baseline_person_white_48)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.image);

                // The business account is lower-cased to form the host name of the page opened in
                // the browser.
                holder.image.setOnClickListener(view ->  {
                    String url = "https://" + transaction.getBusiness().getAccount().toLowerCase() + ".wallet.example";
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                });

            }

            holder.name.setText(name);

            // White is set on every bind because the Western Union and BANCO cases change the text
            // color, and a recycled holder would otherwise keep it.
            holder.source.setTextColor(getResources().getColor(R.color.white));

            // The raw source text is shown unless a case below swaps it for a localized label.
            // "+BINGO" and "+RULETA" keep their raw text and only change the background.
            String source = transaction.getSource();

            if (transaction.getSource().equals("+BINGO")) {
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_danger));
            } else if (transaction.getSource().equals("+RULETA")) {
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_dark_red));
            } else if (transaction.getSource().equals("trans")) {
                source = getResources().getString(R.string.transferencia);
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_success));
            } else if (transaction.getSource().equals("bitcoin")) {
                source = getResources().getString(R.string.bitcoin).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_warning));
            } else if (transaction.getSource().equals("ethereum")) {
                source = getResources().getString(R.string.ethereum).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_primary));
            } else if (transaction.getSource().equals("TRON")) {
                source = getResources().getString(R.string.tron).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_dark_red));
            } else if (transaction.getSource().equals("PayPal")) {
                source = getResources().getString(R.string.paypal).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_blue));
            } else if (transaction.getSource().equals("Western Union")) {
                source = getResources().getString(R.string.western_union).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_western));
                holder.source.setTextColor(getResources().getColor(R.color.yellow));
            } else if (transaction.getSource().equals("card")) {
                source = getResources().getString(R.string.card).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_dark_red));
            } else if (transaction.getSource().equals("BANCO")) {
                source = getResources().getString(R.string.bank_account).toUpperCase();
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_bone));
                holder.source.setTextColor(getResources().getColor(R.color.black));
            } else {
                // Any unrecognized source keeps its raw text on the info background.
                holder.source.setBackground(getResources().getDrawable(R.drawable.label_info));
            }

            holder.source.setText(source);

            // Converts the created value to relative text through Utils.timeAgo.
            holder.created.setText(Utils.timeAgo(transaction.getCreated()));

            holder.value.setText(transaction.getValue() + " " + transaction.getMoneda());

            // The sign is read from the text. For example, "+5.00" is shown in the money color,
            // and "-5.00" or an unsigned "5.00" is shown in red.
            if (transaction.getValue().contains("+")) {
                holder.value.setTextColor(getResources().getColor(R.color.money));
            } else {
                holder.value.setTextColor(getResources().getColor(R.color.red));
            }

            // Tapping anywhere on the row opens the QR dialog for this transaction.
            holder.item.setOnClickListener(view -> {
                showQRCodeBox(transaction);
            });
        }

    }

    /**
     * Builds a dialog with the content_qr_code layout. Bitcoin, Ethereum and Tron sources get a
     * positive button that opens the hash on the matching block explorer, and other sources only
     * get a close button. The QR image is then filled in.
     */
    private void showQRCodeBox(Transaction transaction) {
        Context context = getActivity();

        MaterialDialog qrCodeDialog = null;

        // Sources are compared in lower case here, so the "TRON" label set in bind matches "tron".
        if (transaction.getSource().toLowerCase().equals("bitcoin")) {
            qrCodeDialog = new MaterialDialog.Builder(getActivity())
                    .title(R.string.transaction_qr)
                    .customView(R.layout.content_qr_code, true)
                    .negativeText(R.string.close)
                    .positiveText(getResources().getString(R.string.ver_en_btc_explorer))
                    .onPositive((dialog, which) -> {
                        String urlString = "https://explorer.btc.com/btc/transaction/" + transaction.getHash();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(urlString));
                        startActivity(intent);
                    })
                    .build();
        } else if (transaction.getSource().toLowerCase().equals("ethereum")) {
            qrCodeDialog = new MaterialDialog.Builder(getActivity())
                    .title(R.string.transaction_qr)
                    .customView(R.layout.content_qr_code, true)
                    .negativeText(R.string.close)
                    .positiveText(getResources().getString(R.string.ver_en_etherscan))
                    .onPositive((dialog, which) -> {
                        String urlString = "https://etherscan.io/tx/" + transaction.getHash();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(urlString));
                        startActivity(intent);
                    })
                    .build();
        } else if (transaction.getSource().toLowerCase().equals("tron")) {
            qrCodeDialog = new MaterialDialog.Builder(getActivity())
                    .title(R.string.transaction_qr)
                    .customView(R.layout.content_qr_code, true)
                    .negativeText(R.string.close)
                    .positiveText(getResources().getString(R.string.ver_en_tronscan))
                    .onPositive((dialog, which) -> {
                        String urlString = "https://tronscan.org/#/transaction/" + transaction.getHash();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(urlString));
                        startActivity(intent);
                    })
                    .build();
        } else {
            // Without a known chain there is no explorer to link, so only the close button is
            // offered.
            qrCodeDialog = new MaterialDialog.Builder(getActivity())
                    .title(R.string.transaction_qr)
                    .customView(R.layout.content_qr_code, true)
                    .negativeText(R.string.close)
                    .build();
        }

        // The custom views can be found right after build() because the dialog inflates its custom
        // layout while it is built.
        ImageView ivCode    = (ImageView) qrCodeDialog.findViewById(R.id.qr_code);

        TextView nota    = (TextView) qrCodeDialog.findViewById(R.id.nota);
        // The note and hash text views in the shared layout are hidden, so only the QR image
        // shows.
        nota.setVisibility(View.GONE);

        TextView hash    = (TextView) qrCodeDialog.findViewById(R.id.hash);
        hash.setVisibility(View.GONE);

        // QR code size: three quarters of the smaller screen side
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int width = point.x;
        int height = point.y;
        int smallerDimension = width < height ? width : height;
        // Multiplying before dividing keeps integer precision. A 1080x1920 screen gives 1080 * 3 /
        // 4 = 810 pixels.
        smallerDimension = smallerDimension * 3 / 4;

        // The QR code encodes the transaction hash as plain text.
        QRGEncoder qrgEncoder = new QRGEncoder(transaction.getHash(), null, QRGContents.Type.TEXT, smallerDimension);

        try {
            // Getting QR-Code as Bitmap
            Bitmap bitmap = qrgEncoder.encodeAsBitmap();
            // Setting Bitmap to ImageView
            ivCode.setImageBitmap(bitmap);
        } catch (WriterException e) {
            // If encoding fails, the error is only logged and the dialog still opens without an
            // image.
            Log.v("WriterException", e.toString());
        }

        // The dialog is shown only after the QR bitmap has been set, whether or not encoding
        // succeeded.
        qrCodeDialog.show();
    }
}
