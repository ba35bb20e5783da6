/*
 * Generic RecyclerView adapter that holds a list of items, inflates one layout per view type and
 * leaves filling each row to a subclass's convert. RecyclerView calls onCreateViewHolder, which
 * inflates getLayoutId(viewType) into a BaseViewHolder, and then onBindViewHolder, which hands the
 * holder, the item at that position and the position to convert. The holder caches the child views
 * it has looked up and forwards row clicks to onItemClick. The item list is the caller's own list
 * object, and addItems and clearItems change it in place.
 */
package deng.com.operation.ui.date;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter{//提供数据 并将数据和视图绑定
    protected boolean clickable = false;
    protected int selectedIndex = -1;
    protected Context context;
    protected List<T> items;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast always holds because createHolder is declared to return BaseViewHolder, and so
        // is any override of it.
        bindViewHolder((BaseViewHolder)viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public BaseRecyclerAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
    }
    public List<T> getItems() {
        return items;
    }
    public BaseViewHolder createHolder(final ViewGroup parent, int viewType) {
        // Passing attachToRoot false lets the parent's layout params apply while RecyclerView
        // attaches the row itself.
        View view = LayoutInflater.from(context).inflate(getLayoutId(viewType), parent, false);
        return new BaseViewHolder(view);
    }

    public void bindViewHolder(BaseViewHolder holder, int position) {

        convert(holder, items.get(position), position);//具体创建的时候来实现写上去的
    }

    @Override
    public int getItemCount() {
        return items.size();
    }



    public void addItems(List<T> items) {
        addItems(items, false);
    }

    /**
     * With clearOld true the old items are dropped before the new ones are appended.
     * notifyDataSetChanged rebinds every row instead of animating the inserts.
     */
    public void addItems(List<T> items, boolean clearOld) {
        if (clearOld) {
            this.items.clear();
        }
        this.items.addAll(items);
        this.notifyDataSetChanged();
    }

    public void clearItems() {
        this.items.clear();
        this.notifyDataSetChanged();
    }

    public abstract int getLayoutId(int viewType);

    protected abstract void convert(BaseViewHolder holder, T item, int position);

    protected void onItemClick(int position) {
    }

    public class BaseViewHolder extends RecyclerView.ViewHolder {
        private final SparseArray<View> views;
        public View itemView;
        public BaseViewHolder(View itemView) {
            super(itemView);
            this.views = new SparseArray<>();
            this.itemView = itemView;
            // As an inner class the holder can reach the adapter's onItemClick. getAdapterPosition
            // can be RecyclerView.NO_POSITION (-1) while the row is being removed.
            itemView.setOnClickListener(v -> onItemClick(getAdapterPosition()));
        }

        /**
         * 缓存查找过的控件
         */
        public <T extends View> T findView(int viewId) {
            // Each id is searched once per holder and then served from the cache. T here is the
            // method's own view type, and asking for the wrong type fails with ClassCastException
            // at the caller.
            View view = views.get(viewId);
            if (view == null) {
                view = itemView.findViewById(viewId);
                views.put(viewId, view);
            }
            return (T) view;
        }


        public void setText(int id, String text) {
            TextView textView = findView(id);
            textView.setText(text);
        }

        public void setOnClickListener(int viewId, View.OnClickListener listener) {
            findView(viewId).setOnClickListener(listener);
        }
        public void setImageResource(int viewId, int resourceId) {
            ImageView imageView = findView(viewId);
            imageView.setImageResource(resourceId);
        }

    }

}
