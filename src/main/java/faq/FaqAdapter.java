/*
 * Binds each FaqItem's title into a row inflated from item_faq and passes row taps to one
 * registered listener. setItems swaps the list without notifying the RecyclerView, so whoever
 * calls it has to refresh the view afterwards.
 */
package faq;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvolor.helpchatter.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of FAQ titles. A tap reports the item's index in FaqManager's full list, which is what the
 * FAQ page looks items up by, also while a search shows only some of them.
 */
public class FaqAdapter extends RecyclerView.Adapter<FaqAdapter.Holder> {

    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    private final Context context;
    /**
     * Starts empty, so getItemCount is 0 before setItems runs. setItems keeps the caller's list
     * itself, so later changes to that list show through here.
     */
    private List<FaqItem> items = new ArrayList<>();
    private OnItemClickListener listener;

    public FaqAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<FaqItem> items) {
        this.items = items;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_faq, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        FaqItem item = items.get(position);
        holder.titleText.setText(item.getTitle());
        // The lambda captures the item rather than its position, and it reads the listener at tap
        // time. The index comes from indexOf when the row is tapped. FaqItem does not override
        // equals, so the match is by identity, and an item missing from FaqManager's list reports
        // -1.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(FaqManager.getInstance().items.indexOf(item));
            }
        });
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView titleText;

        Holder(View view) {
            super(view);
            titleText = view.findViewById(R.id.text_faq_title);
        }
    }
}
