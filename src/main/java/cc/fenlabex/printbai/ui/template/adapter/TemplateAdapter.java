/*
 * Generic RecyclerView adapter that reports zero items, so a RecyclerView using it as is shows
 * nothing and has no reason to call its create or bind methods.
 */
package cc.fenlabex.printbai.ui.template.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class TemplateAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {
    @NonNull
    @Override
    public T onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull T holder, int position) {
    }

    @Override
    public int getItemCount() {
        return 0;
    }
}
