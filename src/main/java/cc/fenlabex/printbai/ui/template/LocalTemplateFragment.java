/*
 * Lists the labels saved in the local database and lets the user either open one or select several
 * for deletion. Each time the fragment resumes, initData loads every label on the disk executor,
 * wraps each one in a LabelItem, and swaps the result into the shared labels list on the main
 * thread. A normal tap raises the label's use count, saves it, posts a Message on EventBus and
 * finishes the host activity. A long press turns on edit mode, where taps toggle
 * LabelItem.selected and the control bar can select all, cancel or delete. onCreateView must run
 * before initData, because loading uses the adapter and emptyView it creates.
 */
package cc.fenlabex.printbai.ui.template;

import android.annotation.SuppressLint;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.EventBus;

import cc.fenlabex.printbai.R;
import cc.fenlabex.printbai.data.LabelDatabase;
import cc.fenlabex.printbai.data.dao.label.LabelDao;
import cc.fenlabex.printbai.data.module.Label;
import cc.fenlabex.printbai.labelio.AppExecutors;
import cc.fenlabex.printbai.labelio.AppPaths;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalTemplateFragment extends Fragment {
    /**
     * Backing list read by the adapter. It is filled and emptied in place and never reassigned, so
     * the adapter always sees the same object.
     */
    private List<LabelItem> labels = new ArrayList<>();
    private AppExecutors appExecutors;
    private RecyclerView recyclerView;
    /**
     * Assigned only in initData, so the tap and delete handlers depend on onResume having run
     * first.
     */
    private LabelDao labelDao;

    private CardView controlCard;
    private LinearLayout emptyView, deleteButton, shareButton, checkAllButton, cancelButton;
    private TextView checkText;
    private ImageView checkAllIcon;
    private LabelAdapter adapter;
    /**
     * When true, rows show selection state and a tap toggles a row instead of opening its label.
     */
    private boolean editMode;
    /**
     * Changed only by the select-all button. It decides whether the next press selects every row
     * or clears them all.
     */
    private boolean allChecked;

    /**
     * Refreshes the whole adapter so every row rebinds under the new mode. When the mode is
     * switched off, that rebind clears each row's selected flag.
     */
    private void setEditMode(boolean on) {
        editMode = on;
        adapter.notifyDataSetChanged();
        controlCard.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        appExecutors = new AppExecutors();
        View view = inflater.inflate(R.layout.local_fragment, container, false);
        emptyView = view.findViewById(R.id.no_content);
        recyclerView = view.findViewById(R.id.rv_template);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()
                .getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        adapter = new LabelAdapter();
        recyclerView.setAdapter(adapter);
        // Runs on the disk executor. It adds one to the label's use count, for example 4 becomes
        // 5, and persists it before posting a Message with what set to 302 and the Label as obj.
        // It then finishes the host activity. The position is the one captured when the row was
        // bound.
        adapter.setOnItemClickListener((parent, view1, position, id) ->
                appExecutors.getDiskIO().execute(() -> {
                    LabelItem item = labels.get(position);
                    item.label.setCount(item.label.getCount() + 1);
                    labelDao.updateLabel(item.label);
                    Message msg = Message.obtain();
                    msg.what = 302;
                    msg.obj = item.label;
                    EventBus.getDefault().post(msg);
                    getActivity().finish();
                }));

        controlCard = view.findViewById(R.id.cv_control);
        deleteButton = view.findViewById(R.id.ll_delete);
        shareButton = view.findViewById(R.id.ll_shard);
        checkAllButton = view.findViewById(R.id.ll_check_all);
        cancelButton = view.findViewById(R.id.ll_cancel);
        checkAllIcon = view.findViewById(R.id.iv_check_all_icon);
        checkText = view.findViewById(R.id.tv_check);
        // Only selected items whose delete call reports at least one affected row go into the
        // removal list. A selected row whose delete affects nothing stays on screen.
        deleteButton.setOnClickListener(v -> appExecutors.getDiskIO().execute(() -> {
            List<LabelItem> delete = new ArrayList<>();
            for (LabelItem item : labels) {
                if (!item.selected) continue;
                if (labelDao.deleteLabelByName(item.label.getName()) > 0) {
                    delete.add(item);
                }
            }
            // Removal happens after the loop because removing inside a for-each over the same list
            // throws ConcurrentModificationException. It is posted to the main thread with the
            // adapter refresh, so the list never shrinks under a bind.
            appExecutors.getMainThread().execute(() -> {
                labels.removeAll(delete);
                // Once the last row is removed, the empty placeholder is shown. Deleting two of
                // three rows leaves one, so the placeholder stays hidden.
                if (labels.size() < 1) {
                    emptyView.setVisibility(View.VISIBLE);
                }
                adapter.notifyDataSetChanged();
            });
        }));

        shareButton.setOnClickListener(v -> Toast.makeText(getActivity(),
                getString(R.string.str_not_open), Toast.LENGTH_SHORT).show());

        // Works as a toggle. After selecting all, the icon and text change so the same button
        // offers to clear the selection on the next press.
        checkAllButton.setOnClickListener(v -> {
            if (allChecked) {
                for (LabelItem item : labels) {
                    if (item.selected) item.selected = false;
                }
                allChecked = false;
                checkAllIcon.setImageResource(R.mipmap.ic_checkbox);
                checkText.setText(getString(R.string.str_select_all));
            } else {
                for (LabelItem item : labels) {
                    if (!item.selected) item.selected = true;
                }
                allChecked = true;
                checkAllIcon.setImageResource(R.mipmap.ic_uncheck);
                checkText.setText(getString(R.string.str_cancel));
            }
            adapter.notifyDataSetChanged();
        });

        // Clears every selection and leaves edit mode. Outside edit mode it does nothing.
        cancelButton.setOnClickListener(v -> {
            if (editMode) {
                for (LabelItem item : labels) {
                    if (item.selected) item.selected = false;
                }
                setEditMode(false);
            }
        });

        return view;
    }

    /**
     * Gets the DAO from the database singleton on every call. If the DAO is null, it shows the
     * empty view right away without starting a background task.
     */
    private void initData() {
        Log.i(LocalTemplateFragment.class.getSimpleName(), "initData");
        labelDao = LabelDatabase.getInstance(getContext()).getLabelDao();
        if (labelDao != null) {
            appExecutors.getDiskIO().execute(() -> {
                // The task reads the field when it runs rather than a captured copy, so the null
                // check is repeated here.
                if (labelDao == null) {
                    return;
                }
                // The list is rebuilt from scratch on each load, and swapped in on the main thread
                // with the adapter refresh. A null or empty result leaves it empty.
                List<LabelItem> items = new ArrayList<>();
                List<Label> result = labelDao.getAllLabels();
                if (result != null && result.size() > 0) {
                    for (Label label : result) {
                        LabelItem item = new LabelItem();
                        item.label = label;
                        items.add(item);
                    }
                }
                appExecutors.getMainThread().execute(() -> {
                    labels.clear();
                    labels.addAll(items);
                    adapter.notifyDataSetChanged();
                });

                // Zero results show the placeholder. Otherwise the placeholder is hidden, unless
                // it is already GONE. The early return only ends this task, because the list swap
                // has already been posted.
                if (items.size() < 1) {
                    appExecutors.getMainThread().execute(() -> emptyView.setVisibility(View.VISIBLE));
                } else {
                    if (emptyView.getVisibility() == View.GONE) return;
                    appExecutors.getMainThread().execute(() -> emptyView.setVisibility(View.GONE));
                }
            });
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds each LabelItem to a row and routes taps either to the item click listener or to
     * selection toggling, depending on editMode.
     */
    private class LabelAdapter extends RecyclerView.Adapter<LabelViewHolder> {
        private AdapterView.OnItemClickListener itemClickListener;

        void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
            itemClickListener = listener;
        }

        @NonNull
        @Override
        public LabelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext().getApplicationContext())
                    .inflate(R.layout.item_template_local, parent, false);
            return new LabelViewHolder(view);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(@NonNull LabelViewHolder holder, int position) {
            LabelItem item = labels.get(position);
            Label label = item.label;
            // The preview image is looked up by the label's picture name inside the preview
            // directory. BitmapFactory.decodeFile returns null when it cannot decode the file,
            // which leaves the icon empty.
            String previewDirPath = AppPaths.SubDirs.getPreviewDir(getContext());
            String imagePath = previewDirPath + File.separator + label.getPicture();
            holder.iconView.setImageBitmap(BitmapFactory.decodeFile(imagePath));
            holder.nameText.setText(getString(R.string.str_label_name) + label.getName());
            // Continuous paper shows its own string. Otherwise width and height are joined with
            // "x", so 40 and 30 give "40x30".
            holder.sizeText.setText(getString(R.string.str_label_size)
                    + (label.isContinuity() ? getString(R.string.str_continuity_paper)
                    : (label.getWidth() + "x" + label.getHeight())));
            // Falls back to the creation date when the modification value is null or empty.
            holder.modificationText.setText(getString(R.string.str_modification_data)
                    + ((label.getModification() == null
                    || label.getModification().isEmpty()) ?
                    label.getCreateData() : label.getModification()));
            holder.countText.setText(getString(R.string.str_use_count) + label.getCount());

            // In edit mode, a selected row shows the checked drawable and an unselected row hides
            // it with INVISIBLE, which keeps its layout space. Outside edit mode every bound row
            // has its selection cleared.
            if (editMode) {
                holder.checkBox.setVisibility(View.VISIBLE);
                if (item.selected) {
                    holder.checkBox.setImageResource(R.mipmap.checkbox);
                } else {
                    holder.checkBox.setVisibility(View.INVISIBLE);
                }

            } else {
                item.selected = false;
                holder.checkBox.setVisibility(View.INVISIBLE);
            }
            // Outside edit mode, the tap is forwarded with a null parent, the bound position and
            // the view id. Inside edit mode, it flips this row's flag and refreshes all rows.
            holder.itemView.setOnClickListener(v -> {
                if (!editMode) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(null, v, position, v.getId());
                    }
                } else {
                    item.selected = !item.selected;
                    adapter.notifyDataSetChanged();
                }
            });
            // A long press enters edit mode with the pressed row already selected. Returning true
            // consumes the event, so no tap follows it.
            holder.itemView.setOnLongClickListener(v -> {
                if (!editMode) {
                    item.selected = true;
                    setEditMode(true);
                }
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return labels.size();
        }
    }

    /**
     * Looks up the row's views once per inflated row, so binding does not repeat findViewById
     * calls.
     */
    private class LabelViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView nameText;
        TextView sizeText;
        TextView modificationText;
        TextView countText;
        ImageView checkBox;

        public LabelViewHolder(@NonNull View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.iv_icon);
            nameText = itemView.findViewById(R.id.tv_name);
            TextView createText = itemView.findViewById(R.id.tv_time);
            modificationText = itemView.findViewById(R.id.tv_modification);
            checkBox = itemView.findViewById(R.id.iv_checkbox);
            sizeText = itemView.findViewById(R.id.tv_size);
            countText = itemView.findViewById(R.id.tv_count);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Clearing the static reference means the next getInstance call builds a new fragment instead
     * of returning a destroyed one.
     */
    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    private static LocalTemplateFragment instance;

    /**
     * Empties the list and drops view references when the view goes away. A recreated view starts
     * blank until onResume reloads the labels.
     */
    @Override
    public void onDestroyView() {
        labels.clear();
        controlCard = null;
        recyclerView = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The pager resumes only the page on screen, so this reloads from the database each time
        // the page becomes visible again.
        initData();
    }

    /**
     * Creates the fragment lazily and returns that same instance until onDestroy clears it.
     */
    public static LocalTemplateFragment getInstance() {
        if (instance == null) {
            instance = new LocalTemplateFragment();
        }
        return instance;
    }

    /**
     * Pairs a database Label with a selection flag that exists only on screen. This keeps
     * selection out of the object passed to the DAO.
     */
    private static class LabelItem {
        private Label label;
        private boolean selected;
    }

    @Override
    public void onPause() {
        super.onPause();
        System.out.println("onPause");
    }
}
