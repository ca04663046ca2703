/*
 * Builds a tree of named nodes for layered selection of consumables, each with a show flag.
 * addSubTree stamps a child with depth one more than its parent and with the parent's id, so a
 * node should be attached to its own parent before its children are added; children added earlier
 * keep the depth computed at that time.
 */
package cc.fenlabex.printbai.data.module;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * <pre>
 *     desc   : 耗材层级选择树的实体
 * </pre>
 */

public class ConsumableTrees {
    private boolean isShow;
    private int id;
    private int depth;
    /**
     * -1 marks a node with no parent; addSubTree overwrites it with the parent's id.
     */
    private int parentId = -1;
    private List<ConsumableTrees> subTrees = new ArrayList<>();
    private String name;

    public ConsumableTrees(String name) {
        this.name = name;
        // An int hash of the name and the current thread's CPU time in milliseconds, so uniqueness
        // is not guaranteed.
        this.id = Objects.hash(name, SystemClock.currentThreadTimeMillis());
    }

    /**
     * Returns this parent, not the child, so chained calls keep adding siblings.
     */
    public ConsumableTrees addSubTree(@NonNull ConsumableTrees trees) {
        trees.depth = this.depth + 1;
        trees.parentId = id;
        subTrees.add(trees);
        return this;
    }

    public int getDepth() {
        return depth;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getParentId() {
        return parentId;
    }

    /**
     * Returns the live list; adding to it directly skips the depth and parentId stamping.
     */
    public List<ConsumableTrees> getSubTrees() {
        return subTrees;
    }

    public boolean isShow() {
        return isShow;
    }

    public ConsumableTrees setDepth(int depth) {
        this.depth = depth;
        return this;
    }

    public ConsumableTrees setName(String name) {
        this.name = name;
        return this;
    }

    public ConsumableTrees setParentId(int parentId) {
        this.parentId = parentId;
        return this;
    }

    public ConsumableTrees setShow(boolean show) {
        this.isShow = show;
        return this;
    }
}
