package ec.unomas.trainer.utils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dinuscxj.refresh.RecyclerRefreshLayout;

import ec.unomas.trainer.adapter.RecyclerListAdapter;

/**
 * A list in pages inside a pull-to-refresh layout. The subclass gives the layout manager, the
 * adapter and an InteractionListener that fetches pages. The first refresh runs when the view is
 * created; pulling down refreshes; reaching the end of the list asks for the next page once,
 * while the last answer said more may follow.
 */
public abstract class RecyclerFragment<T> extends Fragment {

    private static final int FOOTER = -1;

    private RecyclerRefreshLayout mRecyclerRefreshLayout;
    private RecyclerListAdapter mOriginAdapter;
    private HeaderAdapter mHeaderAdapter;
    private InteractionListener mInteractionListener;
    /** A page request is out. */
    private boolean mLoading;
    /** The last page was full, so the end of the list asks for the next one. */
    private boolean mHasMore;

    protected abstract RecyclerView.LayoutManager onCreateLayoutManager();

    public abstract RecyclerListAdapter createAdapter();

    protected abstract InteractionListener createInteraction();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mOriginAdapter = createAdapter();
        mHeaderAdapter = new HeaderAdapter();

        RecyclerView recyclerView = new RecyclerView(getActivity());
        recyclerView.setLayoutManager(onCreateLayoutManager());
        recyclerView.setAdapter(mHeaderAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // Also called with 0, 0 after a layout that changes the visible rows, so a short
                // list that shows its end asks for more too.
                if (!view.canScrollVertically(1) && mHasMore && !mLoading) {
                    mLoading = true;
                    mInteractionListener.requestMore();
                }
            }
        });

        mRecyclerRefreshLayout = new RecyclerRefreshLayout(getActivity());
        mRecyclerRefreshLayout.addView(recyclerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mRecyclerRefreshLayout.setOnRefreshListener(this::refresh);
        return mRecyclerRefreshLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mInteractionListener = createInteraction();
        mRecyclerRefreshLayout.setRefreshing(true);
        refresh();
    }

    private void refresh() {
        mLoading = true;
        mHasMore = false;
        mInteractionListener.requestRefresh();
    }

    public RecyclerListAdapter getOriginAdapter() {
        return mOriginAdapter;
    }

    /** The adapter the list shows: the origin adapter's rows, then a spinner row while more may follow. */
    public RecyclerView.Adapter<RecyclerView.ViewHolder> getHeaderAdapter() {
        return mHeaderAdapter;
    }

    public RecyclerRefreshLayout getRecyclerRefreshLayout() {
        return mRecyclerRefreshLayout;
    }

    /**
     * Fetches pages. The subclass fetches in requestRefresh and requestMore; when a page comes
     * back it calls this class's requestMore (a full page: the end of the list asks for the
     * next), requestComplete (the last page) or requestFailure. These three end the loading state
     * and never fetch.
     */
    public abstract class InteractionListener {

        public abstract void requestRefresh();

        public void requestMore() {
            finish(true);
        }

        public void requestComplete() {
            finish(false);
        }

        public void requestFailure() {
            finish(mHasMore);
        }

        private void finish(boolean hasMore) {
            mLoading = false;
            mHasMore = hasMore;
            if (mRecyclerRefreshLayout != null) {
                mRecyclerRefreshLayout.setRefreshing(false);
            }
            mHeaderAdapter.notifyDataSetChanged();
        }
    }

    private class HeaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return mOriginAdapter.getItemCount() + (mHasMore ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position) {
            return position < mOriginAdapter.getItemCount() ? mOriginAdapter.getItemViewType(position) : FOOTER;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == FOOTER) {
                return new RecyclerView.ViewHolder(new ProgressBar(parent.getContext())) { };
            }
            return mOriginAdapter.onCreateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (position < mOriginAdapter.getItemCount()) {
                mOriginAdapter.onBindViewHolder((RecyclerListAdapter.ViewHolder<?>) holder, position);
            }
        }
    }
}
