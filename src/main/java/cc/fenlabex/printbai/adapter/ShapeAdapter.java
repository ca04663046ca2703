/*
 * Shows Menu items as icon-and-title cells from the dialog_shape_menu layout and sends taps to an
 * AdapterView.OnItemClickListener. The list is held by reference, so the caller must notify the
 * adapter after changing it.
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

public class ShapeAdapter extends RecyclerView.Adapter<ShapeAdapter.ShapeViewHolder> {
    private Context context;
    private List<Menu> menus;
    private AdapterView.OnItemClickListener clickListener;
    private AdapterView.OnItemLongClickListener longClickListener;

    public ShapeAdapter(Context context, List<Menu> menus) {
        this.context = context;
        this.menus = menus;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull ShapeViewHolder holder, int position) {
        holder.icon.setImageResource(menus.get(position).getRes());
        holder.title.setText(menus.get(position).getTitle());
        // New anonymous listeners are set on every bind, replacing the ones a recycled view
        // carried; position is fixed at bind time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // Parent is null and id 0 since no AdapterView is involved.
                    clickListener.onItemClick(null, holder.itemView, position, 0);
                }
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (longClickListener != null) {
                    longClickListener.onItemLongClick(null, holder.itemView, position, 0);
                }

                // Consuming the long press keeps it from also firing the click.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return menus.size();
    }

    @NonNull
    @Override
    public ShapeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent supplies layout params; RecyclerView adds the view itself, hence attachToRoot
        // false.
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_shape_menu, parent, false);
        return new ShapeViewHolder(v);
    }

    class ShapeViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private TextView title;

        /**
         * Both views are looked up once per holder so binding needs no searches.
         */
        ShapeViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv_icon);
            title = itemView.findViewById(R.id.tv_title);
        }
    }

}
