/*
 * Shows the user's notifications in pages, on top of RecyclerFragment. onCreate reads the auth
 * token and the api_url host, and onViewCreated binds mItemList to the adapter.
 * ItemInteractionListener answers pull-to-refresh and the end of the list; both go through load.
 * load POSTs token, limit and skip to host + path(), turns the array named by path() into
 * Notification rows with fillList, and then tells the base class whether more pages remain. skip
 * is the shared paging cursor: refresh resets it to 0, and each good reply advances it by limit.
 */
package ec.unomas.trainer.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import ec.unomas.trainer.R;
import ec.unomas.trainer.adapter.RecyclerListAdapter;
import ec.unomas.trainer.models.Notification;
import ec.unomas.trainer.models.User;
import ec.unomas.trainer.utils.DragDistanceConverterEg;
import ec.unomas.trainer.utils.RecyclerFragment;
import ec.unomas.trainer.utils.SessionManager;
import ec.unomas.trainer.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's notifications, newest first, in pages of limit rows: pull to refresh, the end of the
 * list loads the next page. SolicitudesFragment lists the user's requests the same way.
 */
public class NotificationsFragment extends RecyclerFragment<Notification> {

    /**
     * Backing list, given to the adapter once; load changes it in place, so this same instance has
     * to stay in use.
     */
    private List<Notification> mItemList = new ArrayList<>();
    /**
     * Page size, sent as limit; a page with fewer rows than this ends the list.
     */
    private int limit = 20;
    /**
     * Offset of the next page. It advances by limit after each good reply, not by the rows
     * received: 0, then 20, then 40.
     */
    private int skip = 0;
    private String host;
    private String token;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        token = new SessionManager(getActivity().getApplicationContext()).getUserDetails().get("auth_token");
        host = getString(R.string.api_url);
    }

    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getOriginAdapter().setItemList(mItemList);
        getHeaderAdapter().notifyDataSetChanged();
        getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
        return new RecyclerListAdapter() {{ addViewType(Notification.class, ItemViewHolder::new); }};
    }

    @Override
    protected RecyclerFragment<Notification>.InteractionListener createInteraction() {
        return new ItemInteractionListener();
    }

    private class ItemInteractionListener extends RecyclerFragment<Notification>.InteractionListener {

        @Override
        public void requestRefresh() {
            // Reset before loading, so getParams sends skip=0 and the first page replaces the
            // list.
            skip = 0;
            load(true);
        }

        @Override
        public void requestMore() {
            load(false);
        }

        /** A refresh replaces the rows with the first page; a load of more appends the next. */
        private void load(boolean refresh) {
            StringRequest strReq = new StringRequest(Request.Method.POST, host + path(),
                    response -> {
                        try {
                            Map<String, String> map = Utils.flatten(new JSONObject(response));
                            if ("OK".equals(map.get("status"))) {
                                // After a refresh, skip goes from 0 to 20, the offset that the
                                // next load of more will request.
                                skip = skip + limit;
                                // The rows sit under the key equal to path(), here
                                // "notifications". flatten returns them as text, which is parsed
                                // again into an array.
                                List<Notification> resultList = fillList(new JSONArray(map.get(path())));
                                // Cleared only after the new page has arrived, so the old rows
                                // stay on screen while a refresh is pending.
                                if (refresh) {
                                    mItemList.clear();
                                }
                                mItemList.addAll(resultList);
                                getHeaderAdapter().notifyDataSetChanged();
                                // With limit 20, a page of 7 rows tells the base class the list is
                                // complete. A full page of 20 goes to the base requestMore
                                // instead, and an empty page on the next load then completes the
                                // list.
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
                            Toast.makeText(getActivity(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> ItemInteractionListener.super.requestFailure()) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", token);
                    params.put("limit", String.valueOf(limit));
                    params.put("skip", String.valueOf(skip));
                    return params;
                }
            };
            strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
            Utils.requestQueue(getContext()).add(strReq);
        }
    }

    /** The API path, which also names the answer's array. */
    protected String path() {
        return "notifications";
    }

    /**
     * Builds one Notification per entry, in array order. A missing text or created throws
     * JSONException, and the whole page fails. A sender is attached only when first_name is
     * present, and then last_name must be there too.
     */
    private List<Notification> fillList(JSONArray jsonArray) throws JSONException {
        List<Notification> resultList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject row = jsonArray.getJSONObject(i);
            Notification notification = new Notification();
            notification.setText(row.getString("text"));
            notification.setCreated(row.getString("created"));
            if (row.has("first_name")) {
                User from = new User();
                from.setFirstName(row.getString("first_name"));
                from.setLastName(row.getString("last_name"));
                notification.setUser(from);
            }
            resultList.add(notification);
        }
        return resultList;
    }

    class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Notification> {

        private final TextView name;
        private final TextView text;
        private final TextView created;

        ItemViewHolder(ViewGroup parent) {
            // Inflates with the activity, so rows can only be built while the fragment is
            // attached.
            super(LayoutInflater.from(getActivity()).inflate(R.layout.list_notifications, parent, false));
            name = itemView.findViewById(R.id.name);
            text = itemView.findViewById(R.id.text);
            created = itemView.findViewById(R.id.created);
        }

        @Override
        public void bind(Notification notification, int position) {
            // Only a request has a sender to show.
            name.setVisibility(notification.getUser() == null ? View.GONE : View.VISIBLE);
            if (notification.getUser() != null) {
                name.setText(notification.getUser().getFullname());
            }
            text.setText(notification.getText());
            // Shown as a relative time from Utils.timeAgo, not as the stored date text.
            created.setText(Utils.timeAgo(notification.getCreated()));
        }
    }
}
