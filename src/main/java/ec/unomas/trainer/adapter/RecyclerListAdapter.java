package ec.unomas.trainer.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter over a list of items of one or more classes. Each class is registered
 * with addViewType and a factory for its view holder; an item's class picks its view type.
 */
public class RecyclerListAdapter extends RecyclerView.Adapter<RecyclerListAdapter.ViewHolder<?>> {

    public interface ViewHolderFactory<T> {
        ViewHolder<T> create(ViewGroup parent);
    }

    private final List<Class<?>> types = new ArrayList<>();
    private final List<ViewHolderFactory<?>> factories = new ArrayList<>();
    private List<?> itemList = new ArrayList<>();

    public <T> void addViewType(Class<T> type, ViewHolderFactory<T> factory) {
        types.add(type);
        factories.add(factory);
    }

    /**
     * The adapter shows this list itself, not a copy: changes to it show after a
     * notifyDataSetChanged.
     */
    public void setItemList(List<?> itemList) {
        this.itemList = itemList;
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return types.indexOf(itemList.get(position).getClass());
    }

    @Override
    public ViewHolder<?> onCreateViewHolder(ViewGroup parent, int viewType) {
        return factories.get(viewType).create(parent);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(ViewHolder<?> holder, int position) {
        ((ViewHolder<Object>) holder).bind(itemList.get(position), position);
    }

    public abstract static class ViewHolder<T> extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void bind(T item, int position);
    }
}
