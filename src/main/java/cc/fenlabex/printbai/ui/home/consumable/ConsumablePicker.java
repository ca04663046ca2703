/*
 * Builds a picker view for label consumables with two lists. The size list shows a fixed two-level
 * tree: continuity paper, and gap paper with five sizes plus a custom entry. The item list is
 * filled from a language-specific JSON asset. The constructor selects the starting size by name,
 * which starts loadItems. Later size taps go through setupSizeClickListener, which also calls
 * loadItems, and the custom entry opens a width and length dialog. Loading parses the asset once
 * on the disk executor, caches it in consumable and posts items to the main thread. Choosing an
 * item, or confirming custom dimensions, is reported to the SelectionListener, so choices made
 * before setSelectionListener are not reported.
 */
package cc.fenlabex.printbai.ui.home.consumable;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cc.fenlabex.library.widget.GuideView;
import cc.fenlabex.printbai.R;
import cc.fenlabex.printbai.adapter.TextAdapter;
import cc.fenlabex.printbai.data.module.Consumable;
import cc.fenlabex.printbai.data.module.ConsumableTrees;
import cc.fenlabex.printbai.labelio.AppExecutors;
import cc.fenlabex.printbai.labelio.MessageUtils;
import cc.fenlabex.printbai.labelio.SharedPrefsUtils;
import cc.fenlabex.printbai.labelio.TextLimitWatcher;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class ConsumablePicker {

    private RecyclerView mainList;
    private final RecyclerView sizeList;

    /**
     * Rows for the item list. They are cleared when each load starts and appended only by the
     * tasks that loadItems posts to the main thread.
     */
    private List<ConsumableItem> previewItems = new ArrayList<>();
    private ItemAdapter itemAdapter;
    /**
     * Asset path of the consumable already in use. It is compared with assetFolder + "/" + each
     * item's image URL to find which row starts out chosen.
     */
    private String imgUrl;
    private View rootView;
    private Activity activity;
    /**
     * Parsed asset, read by the first loadItems and reused by every later load, so the language
     * file is chosen only once per picker.
     */
    private Consumable consumable;
    private AssetManager assets;
    private String assetFolder = "consumables";
    private AppExecutors taskRunner;
    private final TextAdapter sizeAdapter;
    /**
     * A size is addressed by a parent index and a flat index. Continuity paper is parent -1, index
     * 0, and gap paper's children are parent 1, indexes 1 to 6, with 6 being the custom entry. The
     * flat index also indexes consumable.getLabel() in the click handlers. selectedSizeIndex and
     * selectedItemIndex keep the last chosen size and item, while currentSizeIndex and
     * selectedParentIndex follow the size being shown.
     */
    private int selectedParentIndex = 0, selectedSizeIndex = 0, selectedItemIndex = 0, currentSizeIndex = 0;
    private final LinearLayoutManager sizeLayoutManager;
    private List<ConsumableTrees> treeRoots;
    /**
     * Counts the loads started. A load adds its items only while it is still the latest one.
     */
    private int loadGeneration;

    public ConsumablePicker(Activity activity, String imgUrl, String size) {
        this.activity = activity;
        this.imgUrl = imgUrl;
        rootView = LayoutInflater.from(activity)
                .inflate(R.layout.dialog_consumables, null, false);
        mainList = rootView.findViewById(R.id.recyclerView);
        mainList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        itemAdapter = new ItemAdapter();
        mainList.setAdapter(itemAdapter);
        sizeList = rootView.findViewById(R.id.rv_size);
        // The children sit at sub-tree positions 0 to 5, which become flat indexes 1 to 6. The
        // checks against index 6 rely on the custom entry staying last.
        ConsumableTrees paperTree = new ConsumableTrees(activity.getString(R.string.str_gap_paper))
                .addSubTree(new ConsumableTrees("15 x 30"))
                .addSubTree(new ConsumableTrees("15 x 40"))
                .addSubTree(new ConsumableTrees("15 x 50"))
                .addSubTree(new ConsumableTrees("12 x 30"))
                .addSubTree(new ConsumableTrees("14 x 30"))
                .addSubTree(new ConsumableTrees(activity.getString(R.string.str_custom_paper)));
        // Continuity paper is root 0 and gap paper is root 1, which matches the parent index 1
        // used for custom paper and the currentSizeIndex != 0 test for continuity paper.
        treeRoots = new LinkedList<ConsumableTrees>() {
            {
                add(new ConsumableTrees(activity.getString(R.string.str_continuity_paper)));
                add(paperTree);
            }
        };
        sizeAdapter = new TextAdapter(activity, treeRoots);
        sizeAdapter.setGravity(Gravity.CENTER);
        sizeAdapter.setNormalColor(Color.parseColor("#808080"));
        sizeAdapter.setSelectedColor(Color.parseColor("#ffc24d"));
        sizeAdapter.setNormalTextSize(14);
        sizeAdapter.setSelectedTextSize(16);
        sizeList.setAdapter(sizeAdapter);
        sizeLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        sizeList.setLayoutManager(sizeLayoutManager);
        taskRunner = new AppExecutors();
        setupSizeClickListener();
        // Runs last because it needs both adapters in place and starts the first load.
        selectSize(size);
    }

    /**
     * Depth-first search by exact name. A match in the list being searched gives parent -1, and on
     * the way back each enclosing level overwrites the parent with its own index. In this tree "15
     * x 40" therefore yields parent 1, index 1. When no name matches, the result is null.
     */
    private TreePosition findPath(List<ConsumableTrees> trees, String keyword) {
        int index = 0;
        for (ConsumableTrees tree : trees) {
            if (tree.getName().equals(keyword)) return new TreePosition(-1, index, tree.getDepth());
            else if (tree.getSubTrees().size() > 0) {
                TreePosition path = findPath(tree.getSubTrees(), keyword);
                if (path != null) return path.setParentIndex(index);
            }
            index++;
        }
        return null;
    }

    // Child indices are shifted by one relative to the sub tree list
    private String getNameAt(List<ConsumableTrees> trees, int parentIndex, int index) {
        // Turns a parent and flat index back into a name. For parent 1, index 2 it recurses into
        // gap paper's children with index 1 and returns "15 x 40". An index outside the list gives
        // the empty string.
        int count = 0;
        for (ConsumableTrees treeRoot : trees) {
            if (parentIndex == -1 && index == count) return treeRoot.getName();
            else if (parentIndex != -1 && count == parentIndex)
                return getNameAt(treeRoot.getSubTrees(), -1, index - 1);
            ++count;
        }
        return "";
    }

    private void selectSize(String size) {
        TreePosition path = findPath(treeRoots, size);
        if (path != null) {
            selectedParentIndex = path.getParentIndex();
            // A child found at sub-tree position p becomes flat index p + 1. For example, "15 x
            // 40" at position 1 becomes 2, and continuity paper, found as root 0, keeps index 0.
            currentSizeIndex = selectedParentIndex == -1 ? path.getIndex() : path.getIndex() + 1;
            selectedSizeIndex = currentSizeIndex;
        } else if (path == null && !size.equals(treeRoots.get(0).getName())) {
            // Unknown size: fall back to the custom paper entry
            selectedParentIndex = 1;
            currentSizeIndex = 6;
            selectedSizeIndex = currentSizeIndex;
        }
        if (selectedParentIndex < -1) selectedParentIndex = -1;
        if (selectedSizeIndex < 0) selectedSizeIndex = 0;
        Log.i("BorderComponent", "size - " + size + "\tselectSize - " + selectedSizeIndex + "\tcurrentSize >>> " + currentSizeIndex + "\tparentIndex >>> " + selectedParentIndex);
        // selectParentAndChild marks the size in the adapter. setSelection is called only for an
        // entry under a parent, since continuity paper has no child row.
        sizeAdapter.selectParentAndChild(selectedParentIndex, currentSizeIndex);
        if (selectedParentIndex != -1) sizeAdapter.setSelection(selectedParentIndex, currentSizeIndex);
        // loadItems reads currentSizeIndex and selectedParentIndex, so it has to come after the
        // assignments above.
        loadItems();
    }

    /**
     * Empties the list at once, then reads the asset on the disk executor and posts each item to
     * the main thread, which adds it and refreshes unless a later load has started.
     */
    private void loadItems() {
        previewItems.clear();
        itemAdapter.notifyDataSetChanged();
        recycleBitmaps();
        // Each call takes a new number. Posted tasks compare it with loadGeneration, so items from
        // an earlier load that arrive late are dropped instead of being mixed into the new list.
        final int generation = ++loadGeneration;
        taskRunner.getDiskIO().execute(() -> {
            try {
                int i = 0;
                assets = activity.getAssets();
                // The JSON is read and parsed only on the first load. Later loads only filter the
                // cached object again for the size on show.
                if (consumable == null) {
                    InputStream input = assets.open(assetFolder + "/" + getConsumableFileName());
                    // available() only sizes the read buffer; the loop keeps reading chunks until
                    // read returns -1.
                    int size = input.available();
                    byte[] buffer = new byte[size];
                    StringBuilder builder = new StringBuilder();
                    while (true) {
                        int count = input.read(buffer, 0, buffer.length);
                        if (count == -1) break;
                        builder.append(new String(buffer, 0, count, StandardCharsets.UTF_8));
                    }
                    input.close();
                    consumable = new Gson().fromJson(builder.toString(), Consumable.class);
                }
                Log.e("BorderComponent", "consumable " + imgUrl);
                for (Consumable.LabelBean labelBean : consumable.getLabel()) {
                    // Name of the size on show, for example "15 x 40" for parent 1, index 2. It is
                    // matched with contains, and because of the break below only the first label
                    // whose size text includes it is used.
                    String currentSize = getNameAt(treeRoots, selectedParentIndex, currentSizeIndex);
                    if (labelBean.getSize().contains(currentSize)) {
                        Log.e("BorderComponent", "bean - " + labelBean.toString());
                        for (Consumable.LabelBean.ConsumablesBean consumablesBean : labelBean.getConsumables()) {
                            final ConsumableItem item = new ConsumableItem();
                            // An entry without a color gets a preview bitmap decoded from the
                            // asset folder. An entry with a color keeps the color string, which
                            // onBindViewHolder parses.
                            if (consumablesBean.getColor() == null || consumablesBean.getColor().isEmpty()) {
                                System.out.println("perview name >>> " + consumablesBean.getPreview());
                                InputStream fileInput = assets.open(assetFolder + "/" + consumablesBean.getPreview());
                                item.preview = BitmapFactory.decodeStream(fileInput);
                                fileInput.close();
                            } else {
                                item.color = consumablesBean.getColor();
                            }
                            item.name = consumablesBean.getName();
                            // i counts the entries of the matched label, so index is the row each
                            // item is expected to take in previewItems.
                            final int index = i;
                            taskRunner.getMainThread().execute(() -> {
                                if (generation != loadGeneration) return;
                                previewItems.add(item);
                                // The chosen row is restored only when the size shown is the last
                                // chosen size and this entry's asset path equals imgUrl.
                                if (selectedSizeIndex == currentSizeIndex && imgUrl.equals(assetFolder + "/" + consumablesBean.getImgUrl())) selectedItemIndex = index;
                                Log.e("BorderComponent", "size >>> " + previewItems.size());
                                itemAdapter.notifyDataSetChanged();
                            });
                            i++;
                        }
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * The saved "language" preference wins. Without it, the default locale, such as "fr_FR" or
     * "zh_TW", picks the file as BaseAppActivity picks the app's language from it, so the file's
     * size names match the size list's strings. An empty locale gives the zh_rCN file. Saved
     * languages that match nothing also give zh_rCN, while locales that match nothing give en.
     * "TW" is tested before the CN group.
     */
    private String getConsumableFileName() {
        String language = (String) SharedPrefsUtils.get(activity, "language", "");
        if (language == null || language.isEmpty()) {
            String countryCode = Locale.getDefault().toString();
            Log.e("BorderComponent", "language >>> " + countryCode + "\t" + Locale.getDefault().getDisplayCountry());
            if (countryCode != null && !countryCode.isEmpty()) {
                // Locale.toString joins language and country, so the country counts too. "en_CN"
                // contains "CN" and gives zh_rCN. The tests are case-sensitive, so "en_PT" does
                // not match "pt" and falls through to en.
                if (countryCode.contains("TW")) {
                    return "zh_rTW_consumable.json";
                } else if (countryCode.contains("ZH") || countryCode.contains("zh") || countryCode.contains("cn") || countryCode.contains("CN")) {
                    return "zh_rCN_consumable.json";
                } else if (countryCode.contains("fr")) {
                    return "fr_consumable.json";
                } else if (countryCode.contains("es")) {
                    return "es_consumable.json";
                } else if (countryCode.contains("ru")) {
                    return "ru_consumable.json";
                } else if (countryCode.contains("ko")) {
                    return "ko_consumable.json";
                } else if (countryCode.contains("ja")) {
                    return "ja_consumable.json";
                } else if (countryCode.contains("pt")) {
                    return "pt_consumable.json";
                } else {
                    return "en_consumable.json";
                }
            }
            return "zh_rCN_consumable.json";
        } else {
            // zh_rTW is tested by exact match and the rest by substring, with "en" tested first.
            if (language.equals("zh_rTW")) {
                return "zh_rTW_consumable.json";
            } else if (language.contains("en")) {
                return "en_consumable.json";
            } else if (language.contains("fr")) {
                return "fr_consumable.json";
            } else if (language.contains("es")) {
                return "es_consumable.json";
            } else if (language.contains("ru")) {
                return "ru_consumable.json";
            } else if (language.contains("ko")) {
                return "ko_consumable.json";
            } else if (language.contains("ja")) {
                return "ja_consumable.json";
            } else if (language.contains("pt")) {
                return "pt_consumable.json";
            } else {
                return "zh_rCN_consumable.json";
            }
        }
    }

    private void setupSizeClickListener() {
        // Receives the parent index and flat index of the tapped size, in the same numbering as
        // selectedParentIndex and currentSizeIndex.
        sizeAdapter.setOnSelectedListener((parentIndex, index) -> {
            // Advances the guide overlay by one step while it is showing and has more steps.
            if (!GuideView.getInstance(activity).isHidden() && GuideView.getInstance(activity).hasNext()) {
                GuideView.getInstance(activity).showNext();
            }
            // Tapping the size already shown does nothing. The custom dialog therefore opens only
            // when the custom entry becomes newly selected, and never from the constructor.
            if (selectedParentIndex != parentIndex || currentSizeIndex != index) {
                currentSizeIndex = index;
                selectedParentIndex = parentIndex;
                loadItems();
                // Custom paper entry: ask for width and length
                if (parentIndex == 1 && currentSizeIndex == 6) {
                    View contentView = LayoutInflater.from(activity)
                            .inflate(R.layout.dialog_size_custom, null, false);
                    TextView tvSure = contentView.findViewById(R.id.tv_sure);
                    EditText etWidth = contentView.findViewById(R.id.et_width);
                    // The fields start from the last confirmed custom size, or 15 by 26 when
                    // nothing has been saved.
                    etWidth.setText(String.valueOf(SharedPrefsUtils.get(activity, "custom_size_width", 15)));
                    EditText etLength = contentView.findViewById(R.id.et_length);
                    etLength.setText(String.valueOf(SharedPrefsUtils.get(activity, "custom_size_length", 26)));
                    // Width is bounded to 9–15. The editable listener warns when the text is empty
                    // or longer than two digits.
                    TextLimitWatcher widthWatcher = new TextLimitWatcher(9, 15);
                    widthWatcher.setEditableListener(s -> {
                        if (s.toString().length() > 2 || s.toString().length() < 1)
                            MessageUtils.showToast(activity, activity.getString(R.string.str_custom_size_width_range));
                    });
                    // When the value is above the maximum, the field is reset to the size the
                    // watcher supplies.
                    widthWatcher.setRangeListener((size, less) -> {
                        if (!less) {
                            MessageUtils.showToast(activity, activity.getString(R.string.str_custom_size_width_range));
                            etWidth.setText(size);
                        }
                    });
                    etWidth.addTextChangedListener(widthWatcher);
                    // Length is bounded to 15–300, and the editable listener allows up to three
                    // digits.
                    TextLimitWatcher lengthWatcher = new TextLimitWatcher(15, 300);
                    lengthWatcher.setEditableListener(s -> {
                        if (s.toString().length() > 3 || s.toString().length() < 1)
                            MessageUtils.showToast(activity, activity.getString(R.string.str_custom_size_length_range));
                    });
                    lengthWatcher.setRangeListener((size, less) -> {
                        if (!less) {
                            MessageUtils.showToast(activity, activity.getString(R.string.str_custom_size_length_range));
                            etLength.setText(size);
                        }
                    });
                    etLength.addTextChangedListener(lengthWatcher);
                    AlertDialog sizeDialog = new AlertDialog.Builder(activity)
                            .setTitle(activity.getString(R.string.str_custom_size_title))
                            .setView(contentView).create();
                    sizeDialog.show();
                    tvSure.setOnClickListener(view -> {
                        // An empty field reads as 0, which is out of range and shows its hint.
                        String widthText = etWidth.getText().toString().trim(), lengthText = etLength.getText().toString().trim();
                        int width = widthText.isEmpty() ? 0 : Integer.parseInt(widthText);
                        int length = lengthText.isEmpty() ? 0 : Integer.parseInt(lengthText);
                        // For example, a width of 8 or 16 shows the width hint and keeps the
                        // dialog open, while width 12 with length 40 passes both checks.
                        if (width < 9 || width > 15) {
                            MessageUtils.showToast(activity, activity.getString(R.string.str_custom_size_width_range));
                            return;
                        }
                        if (length < 15 || length > 300) {
                            MessageUtils.showToast(activity, activity.getString(R.string.str_custom_size_length_range));
                            return;
                        }
                        // Reports only if custom paper is still shown and a listener is set. The
                        // report uses label 6 and the last chosen item index, with the typed
                        // dimensions in place of the label's.
                        if (currentSizeIndex == 6 && selectedParentIndex != -1 && itemAdapter.listener != null) {
                            Consumable.LabelBean labelBean = consumable.getLabel().get(currentSizeIndex);
                            Log.e("BorderComponent", "labelBean size - > " + labelBean.getSize() + "\tisContinuity - " + labelBean.isContinuity());
                            itemAdapter.listener.onSelected(assetFolder + "/" + labelBean.getConsumables().get(selectedItemIndex).getImgUrl(), currentSizeIndex, selectedItemIndex, width, length, labelBean.isContinuity());
                        }
                        // The dimensions are saved even without a listener, because item taps on
                        // custom paper later read them back.
                        SharedPrefsUtils.put(activity, "custom_size_width", width);
                        SharedPrefsUtils.put(activity, "custom_size_length", length);
                        sizeDialog.dismiss();
                    });
                }
            }
        });
    }

    public RecyclerView getMainList() {
        return mainList;
    }

    public void setSelectionListener(@NonNull SelectionListener listener) {
        itemAdapter.setListener(listener);
    }

    /**
     * Binds previewItems to rows, each showing either a preview bitmap or a solid color swatch,
     * plus a name.
     */
    private class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {

        private SelectionListener listener;

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            return new ItemViewHolder(LayoutInflater
                    .from(activity).inflate(R.layout.item_consumable, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder viewHolder, int position) {
            if (previewItems.get(position).color == null || previewItems.get(position).color.isEmpty()) {
                viewHolder.icon.setImageBitmap(previewItems.get(position).preview);
            } else {
                Log.i("BorderComponent", "color - " + previewItems.get(position).color);
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
                viewHolder.icon.setImageDrawable(new ColorDrawable(Color.parseColor(previewItems.get(position).color)));
            }
            viewHolder.title.setText(previewItems.get(position).name);
            // The two halves differ only in the parent test. Together they hide the title whenever
            // the size shown is the last chosen size and this row is the chosen item.
            if ((selectedParentIndex != -1 && selectedSizeIndex == currentSizeIndex && position == selectedItemIndex) || (selectedParentIndex == -1 && selectedSizeIndex == currentSizeIndex && position == selectedItemIndex)) {
                viewHolder.title.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.title.setVisibility(View.VISIBLE);
            }
            viewHolder.itemView.setOnClickListener(view -> {
                // Continuity paper, index 0, has no child row to select in the size list.
                if (currentSizeIndex != 0) {
                    sizeAdapter.setSelection(selectedParentIndex, currentSizeIndex);
                }
                // Tapping an item commits the size shown as the chosen size.
                selectedSizeIndex = currentSizeIndex;
                Log.e("BorderComponent", "current size - " + currentSizeIndex);
                selectedItemIndex = position;
                if (listener != null) {
                    if (GuideView.getInstance(activity).hasNext()) GuideView.getInstance(activity).hide();
                    // The flat size index picks the label directly, and position picks the entry
                    // within that label.
                    Consumable.LabelBean labelBean = consumable.getLabel().get(currentSizeIndex);
                    int width = labelBean.getWidth(), length = labelBean.getLength();
                    // Custom paper reports the saved custom dimensions instead of the label's.
                    if (currentSizeIndex == 6 && selectedParentIndex != -1) {
                        width = (int) SharedPrefsUtils.get(activity, "custom_size_width", 15);
                        length = (int) SharedPrefsUtils.get(activity, "custom_size_length", 26);
                    } else {
                        Log.e("BorderComponent", "labelBean size - > " + labelBean.getSize() + "\tisContinuity - " + labelBean.isContinuity());
                    }
                    listener.onSelected(assetFolder + "/" + labelBean.getConsumables().get(position).getImgUrl(), currentSizeIndex, selectedItemIndex, width, length, labelBean.isContinuity());
                }
                // Rebinds every row so the hidden title moves to the new choice.
                notifyDataSetChanged();
            });
        }

        void setListener(SelectionListener listener) {
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            return previewItems.size();
        }

    }

    /**
     * Recycles every preview bitmap that is still alive. A row still bound to one of them must not
     * be drawn afterwards.
     */
    public void recycleBitmaps() {
        if (previewItems.size() > 0) {
            for (ConsumableItem consumableItem : previewItems) {
                if (consumableItem.preview != null && !consumableItem.preview.isRecycled()) consumableItem.preview.recycle();
            }
        }
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private ImageView icon;

        ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_title);
            icon = itemView.findViewById(R.id.iv_icon);
        }
    }

    public RecyclerView getSizeList() {
        return sizeList;
    }

    public View getRootView() {
        return rootView;
    }

    public TextAdapter getSizeAdapter() {
        return sizeAdapter;
    }

    /**
     * One row of the item list. loadItems sets either preview or color, depending on whether the
     * asset entry has a color.
     */
    private final class ConsumableItem {

        private Bitmap preview;
        private String color, name;

    }

    /**
     * url is the item's image path under assetFolder, size is the flat size index and oldPosition
     * is the chosen row. width and length are the label's dimensions or the custom ones.
     */
    public interface SelectionListener {
        void onSelected(String url, int size, int oldPosition, int width, int length, boolean isContinuity);
    }

}
