/*
 * Stand-in for the com.zhy base RecyclerView adapter library's ViewHolder (not served by any
 * registry): only the members this app calls.
 */
package com.zhy.adapter.recyclerview.base;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class ViewHolder extends RecyclerView.ViewHolder {
    public ViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    public ViewHolder setText(int viewId, String text) {
        TextView view = itemView.findViewById(viewId);
        view.setText(text);
        return this;
    }
}
