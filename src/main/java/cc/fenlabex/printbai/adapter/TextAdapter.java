/*
 * Shows a two-level tree of ConsumableTrees as one flat list with expandable groups and one
 * highlighted child. Top-level rows have parent id -1; expanding one inserts its sub-trees into
 * items right after it, and collapseAll removes every shown child row again. Row positions
 * therefore shift, and selectedPosition is adjusted at each step. The selection is a group index
 * (selectedParent) plus an absolute row (selectedPosition), reported to OnSelectedListener as
 * group and child offset. The caller's list is changed in place.
 */
package cc.fenlabex.printbai.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cc.fenlabex.library.widget.GuideView;
import cc.fenlabex.printbai.R;
import cc.fenlabex.printbai.data.module.ConsumableTrees;

import java.util.ArrayList;
import java.util.List;

public class TextAdapter extends RecyclerView.Adapter<TextAdapter.TextViewHolder> {
    private Context context;
    private List<ConsumableTrees> items;
    private OnSelectedListener listener;
    /**
     * parentPosition is the first top-level row clicked and is never reset; expandOffset is the
     * child offset used on a group click; selectedParent -1 means no group.
     */
    private int parentPosition = -1, selectedPosition, expandOffset = 0, selectedParent = -1;
    private int normalColor, selectedColor, gravity;
    private int normalTextSize = 14, selectedTextSize = 16;

    public TextAdapter(Context context, List<ConsumableTrees> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Counts the top-level rows before the row whose id equals this row's parent id. Example: with
     * rows A (id 5), A's child, B (id 7), B's child, the last row gives 1. A parent id of 0 or no
     * matching row gives -1.
     */
    private int getGroupIndex(ConsumableTrees trees) {
        int count = 0;
        if (trees.getParentId() != 0) {
            for (ConsumableTrees group : items) {
                if (group.getId() == trees.getParentId()) {
                    return count;
                }

                if (group.getParentId() == -1) {
                    ++count;
                }
            }
        }

        return -1;
    }

    /**
     * Collapsing moves a selection below this group's children up by the child count. Expanding
     * moves a later selection down only when no group is selected. Example: group at row 1 with 3
     * children and selection at row 6 gives row 3 after collapse.
     */
    private void toggleItem(int parentPosition) {
        if (items == null || parentPosition >= items.size()) {
            return;
        }

        ConsumableTrees trees = items.get(parentPosition);
        if (trees.isShow()) {
            if (selectedPosition > parentPosition + trees.getSubTrees().size()) {
                selectedPosition -= trees.getSubTrees().size();
            }

            // collapseAll closes every group, not only this one, and clears the flag on top-level
            // rows too.
            collapseAll();
            trees.setShow(false);
        } else {
            if (trees.getSubTrees().size() > 0) {
                trees.setShow(true);
                int i = 1;
                for (ConsumableTrees subTree : trees.getSubTrees()) {
                    subTree.setShow(true);
                    // Children go in at parentPosition+1, +2, ... in sub-tree order.
                    items.add(parentPosition + i, subTree);
                    ++i;
                }
            }

            if (selectedParent == -1 && selectedPosition > parentPosition) {
                selectedPosition += trees.getSubTrees().size();
            }
        }

        notifyDataSetChanged();
    }

    private void collapseAll() {
        List<ConsumableTrees> subList = new ArrayList();
        for (ConsumableTrees trees : items) {
            if (trees.isShow()) {
                trees.setShow(false);
                if (trees.getParentId() != -1) {
                    subList.add(trees);
                }
            }
        }

        items.removeAll(subList);
        notifyDataSetChanged();
    }

    public void toggleDefault() {
        // Toggles row 1, not row 0; with fewer than two rows the bounds check makes it do nothing.
        toggleItem(1);
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    /**
     * Only stores the group and the offset used by the next group click; nothing is expanded or
     * rebound.
     */
    public void setSelection(int position, int selectedPosition) {
        this.selectedParent = position;
        this.expandOffset = selectedPosition;
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull TextViewHolder holder, int position) {
        ConsumableTrees trees = items.get(position);

        int groupIndex = getGroupIndex(trees);
        if (trees.getSubTrees().size() > 0) {
            holder.arrow.setVisibility(View.VISIBLE);
            if (trees.isShow()) {
                holder.arrow.setRotation(0);
            } else {
                holder.arrow.setRotation(270);
            }
        } else {
            holder.arrow.setVisibility(View.GONE);
        }

        holder.title.setText(trees.getName());
        // Only leaf rows can be highlighted, and only when both the group index and the absolute
        // row match the selection.
        if (trees.getSubTrees().size() == 0 && selectedParent == groupIndex
                && position == selectedPosition) {
            // A selected color of -1 skips restyling.
            if (selectedColor != -1) {
                holder.title.setTextColor(selectedColor);
                holder.title.setTextSize(selectedTextSize);
            }
        } else {
            holder.title.setTextColor(normalColor);
            holder.title.setTextSize(normalTextSize);
        }

        holder.itemView.setOnClickListener(v -> {
            // Any top-level click toggles its group; clicking row 0 first closes all groups, so
            // toggleItem(0) then reopens row 0 because its flag was cleared.
            if (trees.getParentId() == -1) {
                if (position == 0) {
                    collapseAll();
                }

                toggleItem(position);
            }

            if (trees.getParentId() == -1 && trees.getSubTrees().size() > 0) {
                // 一级
                // 第一次进入时第二级默认选中第一项
                if (!GuideView.getInstance(context).hasNext()) {
                    if (items.get(position).getSubTrees().size() > 0) {
                        // Example: a first click on row 2 with expandOffset 0 sets parentPosition
                        // 2 and offset 1, then selects row 3 and reports (2, 1); later clicks on
                        // other groups still report group row 2.
                        if (parentPosition == -1) {
                            parentPosition = position;
                        }

                        if (expandOffset == 0) {
                            expandOffset = 1;
                        }

                        selectedParent = parentPosition;
                        selectedPosition = parentPosition + expandOffset;
                        if (listener != null) {
                            listener.onSelected(parentPosition, selectedPosition - parentPosition);
                        }
                    }
                }
            } else {
                // 二级
                selectedParent = groupIndex;
                selectedPosition = position;
                // A child counts from its parent's row, the nearest top-level row above it. That
                // row lies past the group index when an earlier group is expanded.
                int parentRow = position;
                // Example: rows A, A's child, B, B's child with both open; clicking row 3 gives
                // group 1, walks up to row 2 and reports (1, 1).
                while (groupIndex != -1 && items.get(parentRow).getParentId() != -1) {
                    parentRow--;
                }
                if (listener != null) {
                    listener.onSelected(groupIndex, groupIndex != -1 ?position - parentRow : position);
                }
            }

            // Rebinds every row so the previously highlighted one loses its style.
            notifyDataSetChanged();
        });

        // 编辑图标
        holder.editIcon.setVisibility(View.GONE);
    }

    public void setNormalTextSize(int normalSize) {
        this.normalTextSize = normalSize;
    }

    public void setSelectedTextSize(int selectedTextSize) {
        this.selectedTextSize = selectedTextSize;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public TextViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_text, parent, false);
        return new TextViewHolder(v);
    }

    public void setNormalColor(int color) {
        this.normalColor = color;
    }

    /**
     * The first argument is used both as the row to expand and as the group index for
     * highlighting; these agree while no earlier group is open. Example: (2, 1) selects row 3 and
     * opens row 2, whose first child lands there. If row 2 is already open, the toggle closes it
     * instead.
     */
    public void selectParentAndChild(int parentPosition, int position) {
        this.selectedParent = parentPosition;
        if (selectedParent > -1) {
            this.selectedPosition = selectedParent + position;
            toggleItem(selectedParent);
        } else {
            this.selectedPosition = position;
        }
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
    }

    /**
     * Selects the row and toggles it; for a top-level row this opens or closes its group.
     */
    public void selectPosition(int position) {
        this.selectedPosition = position;
        toggleItem(selectedPosition);
    }

    public interface OnSelectedListener {
        void onSelected(int parentPosition, int childPosition);
    }

    class TextViewHolder extends RecyclerView.ViewHolder {
        private ImageView editIcon, arrow;
        private TextView title;

        TextViewHolder(@NonNull View itemView) {
            super(itemView);
            arrow = itemView.findViewById(R.id.iv_icon);
            title = itemView.findViewById(R.id.tv_title);
            editIcon = itemView.findViewById(R.id.iv_edit);

            // gravity is read when the holder is created, so setGravity affects only holders made
            // afterwards.
            title.setGravity(gravity);
            title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            title.setSingleLine(true);
            // Marquee scrolling runs only while the view is selected; a repeat limit of -1 makes
            // it loop indefinitely.
            title.setSelected(true);
            title.setFocusable(true);
            title.setFocusableInTouchMode(true);
            title.setMarqueeRepeatLimit(-1);
        }
    }
}
