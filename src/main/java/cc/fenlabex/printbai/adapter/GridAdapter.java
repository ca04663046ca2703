/*
 * Shows Menu items as icon-and-title cells inflated from the menu layout and reports taps to an
 * AdapterView.OnItemClickListener. The list is held by reference, so changes to it show only after
 * the caller notifies the adapter.
 */
package cc.fenlabex.printbai.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cc.fenlabex.printbai.R;
import cc.fenlabex.printbai.data.module.Menu;

import java.util.List;

public class GridAdapter extends RecyclerView.Adapter<GridAdapter.MenuViewHolder> {
    private Context context;
    private List<Menu> menus;
    private AdapterView.OnItemClickListener clickListener;
    private AdapterView.OnItemLongClickListener longClickListener;

    public GridAdapter(Context context, List<Menu> menus) {
        this.context = context;
        this.menus = menus;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull MenuViewHolder holder, int position) {
        holder.icon.setImageResource(menus.get(position).getRes());
        holder.title.setText(menus.get(position).getTitle());
        // The listener field is read at tap time, so one set after binding still receives taps;
        // position is the one captured at bind time.
        holder.itemView.setOnClickListener(v -> {
            if (clickListener != null) {
                // No AdapterView exists here, so parent is null and id is 0; listeners must rely
                // only on the view and position.
                clickListener.onItemClick(null, holder.itemView, position, 0);
            }
        });

        holder.itemView.setOnLongClickListener(v -> {
            if (longClickListener != null) {
                longClickListener.onItemLongClick(null, holder.itemView, position, 0);
            }

            // Returning true consumes the long press, so a click is not also delivered.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return menus.size();
    }

    @NonNull
    @Override
    public MenuViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false gives the cell the parent's layout params
        // without adding it; RecyclerView attaches it itself.
        View v = LayoutInflater.from(context).inflate(R.layout.menu, parent, false);
        return new MenuViewHolder(v);
    }

    class MenuViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private TextView title;

        MenuViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv_icon);
            title = itemView.findViewById(R.id.tv_title);
        }
    }

}
