/*
 * Builds a border chooser view: a tab list of three border categories beside a list of border
 * previews read from the app assets. Choosing a tab maps its position to a folder under border/
 * and rescans that folder on the disk IO executor, posting each parsed Border back to the main
 * thread for the list. Tapping a row commits the current tab, moves the check mark, decodes that
 * Border's images on the disk IO executor and hands the Border to the listener set through
 * setBorderSelectedListener. The fields pendingIndex, committedIndex and checkedIndex together
 * decide where the check mark shows.
 */
package cc.fenlabex.printbai.ui.home.border;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cc.fenlabex.printbai.R;
import cc.fenlabex.printbai.adapter.TextAdapter;
import cc.fenlabex.printbai.data.module.Border;
import cc.fenlabex.printbai.data.module.ConsumableTrees;
import cc.fenlabex.printbai.labelio.AppExecutors;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BorderPicker {

    private List<BorderItem> items = new ArrayList<>();
    /**
     * Row of the checked border within items; it only has meaning while the tab shown is
     * committedIndex.
     */
    private int checkedIndex;
    /**
     * Tab currently shown, 0 to 2; it changes on every tab switch, even when no border is chosen.
     */
    private int pendingIndex;
    /**
     * Tab whose list holds the chosen border; set from the starting name and again on each row
     * tap.
     */
    private int committedIndex;
    private Context context;
    /**
     * Asset folder the next scan reads; kept in step with pendingIndex through folderName.
     */
    private String folderPath = "border/01";
    private View rootView;
    private RecyclerView recyclerView;
    private BorderAdapter borderAdapter;
    private final RecyclerView tabRecyclerView;
    private AssetManager assetManager;
    private AppExecutors taskRunner;
    /**
     * Subfolder name of the chosen border, the part after the slash, such as foo for 03/foo; each
     * scan compares folder names with it to find checkedIndex.
     */
    private String selectedName;
    private OnBorderSelectedListener listener;
    private final List <ConsumableTrees> borderOptions;
    /**
     * Counts the scans started. A scan adds its rows only while it is still the latest one.
     */
    private int loadGeneration;

    public BorderPicker(Context context, String selectedBorderName) {
        this.context = context;
        this.rootView = LayoutInflater.from(context).inflate(R.layout.dialog_border, null, false);

        this.recyclerView = rootView.findViewById(R.id.recyclerView);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        this.borderAdapter = new BorderAdapter();
        this.recyclerView.setAdapter(borderAdapter);
        taskRunner = new AppExecutors();

        // Tab labels in order; positions 0, 1 and 2 map to border/01, border/02 and border/03
        // through folderName.
        borderOptions = new LinkedList<ConsumableTrees>(){

            {
                add(new ConsumableTrees(context.getString(R.string.str_simple_border)));
                add(new ConsumableTrees(context.getString(R.string.str_illustration_border)));
                add(new ConsumableTrees(context.getString(R.string.str_cute_border)));
            }
        };

        TextAdapter tabAdapter = new TextAdapter(context, borderOptions);
        tabAdapter.setSelectedTextSize(16);
        tabAdapter.setNormalTextSize(14);
        tabAdapter.setGravity(Gravity.CENTER);
        tabAdapter.setNormalColor(Color.parseColor("#808080"));
        tabAdapter.setSelectedColor(Color.parseColor("#ffc24d"));

        tabAdapter.setOnSelectedListener((group, position) -> {
            // Reselecting the tab already shown skips the rescan, so the list is not cleared and
            // reloaded for nothing.
            if (pendingIndex == position)
                return;
            pendingIndex = position;
            folderPath = folderName(position);
            loadBorders();
        });

        tabRecyclerView = this.rootView.findViewById(R.id.rv_size);
        tabRecyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        tabRecyclerView.setAdapter(tabAdapter);

        if (selectedBorderName != null && !selectedBorderName.isEmpty()) {
            // Expects folder/name: 03/foo gives committedIndex 2, folderPath border/03 and
            // selectedName foo. Any other shape keeps tab 0 with no selected name, and an unknown
            // folder part also falls back to tab 0.
            String[] split = selectedBorderName.split("/");
            if (split.length == 2) {
                committedIndex = indexOfFolder(split[0]);
                // The shown tab starts equal to the committed one so the check mark can appear on
                // the first load, and the tab listener's guard skips this position if
                // selectPosition reports it back.
                pendingIndex = committedIndex;
                selectedName = split[1];
                folderPath = folderName(pendingIndex);
            }
        }

        tabAdapter.selectPosition(committedIndex);

        // First scan of the starting folder; after this, scans start only from tab switches.
        loadBorders();
    }

    /**
     * Inverse of folderName for the three known folders: 02 gives 1, 03 gives 2, and anything
     * else, 01 included, gives 0.
     */
    private int indexOfFolder(String folderName) {
        switch (folderName) {
            case "02": return 1;
            case "03": return 2;
            default:   return 0;
        }
    }

    /**
     * Maps a tab position to its asset folder; any position other than 1 or 2 falls back to
     * border/01.
     */
    private String folderName(int index) {
        switch (index) {
            case 1: return "border/02";
            case 2: return "border/03";
            default:   return "border/01";
        }
    }

    /**
     * Lists the subfolders of folderPath on the disk IO executor and adds one item per .json file,
     * using that folder's border.png as the preview. Items are added on the main thread, and only
     * while no later scan has started. An IOException stops the scan, but items already added stay.
     */
    private void loadBorders() {
        // Cleared at once so the previous tab's rows vanish before the new scan's rows arrive.
        items.clear();
        borderAdapter.notifyDataSetChanged();
        // Copied so the background task keeps scanning the folder it began with, even if a tab
        // switch changes the field meanwhile.
        final String folderPath = this.folderPath;
        // Each scan takes a new number; rows from an older scan compare unequal in the main-thread
        // check below and are dropped.
        final int generation = ++loadGeneration;

        taskRunner.getDiskIO().execute(() -> {
            try {
                assetManager = context.getAssets();
                // Each entry is one border subfolder; its name is what selectedName is matched
                // against.
                String[] borderFolders = assetManager.list(folderPath);
                if (borderFolders != null) {
                    for (String folder: borderFolders) {
                        String[] jsonFiles = assetManager.list(folderPath + "/" + folder);
                        if (jsonFiles != null) {
                            for (String fileName : jsonFiles) {
                                // Only .json files become rows, so border.png and other files are
                                // skipped; a folder with several .json files yields one row each,
                                // all with the same preview.
                                if (fileName.endsWith(".json")) {
                                    InputStream is = assetManager.open(folderPath + "/" + folder + "/" + fileName);

                                    StringBuilder builder = new StringBuilder();
                                    byte[] buffer = new byte[4086];
                                    int read;
                                    while ((read = is.read(buffer, 0, buffer.length)) != -1) {
                                        builder.append(new String(buffer, 0, read, "utf8"));
                                    }
                                    is.close();
                                    // The parsed Border is the object the listener finally
                                    // receives when its row is tapped.
                                    Border border = new Gson().fromJson(builder.toString(), Border.class);
                                    BorderItem borderItem = new BorderItem();
                                    borderItem.setBorder(border);
                                    // If border.png is absent, open throws an IOException and the
                                    // whole scan stops at this folder.
                                    borderItem.setPreview(BitmapFactory.decodeStream(assetManager.open(folderPath + "/" + folder + "/border.png")));
                                    taskRunner.getMainThread().execute(() -> {
                                        // Compared on the main thread with the latest scan number,
                                        // so rows from a scan superseded by a tab switch are never
                                        // added.
                                        if (generation != loadGeneration)
                                            return;
                                        items.add(borderItem);
                                        Log.i("BorderComponent", "borderFolder - " + folder + "\tselected index name - " + selectedName);
                                        // The folder name, not the file name, is matched;
                                        // checkedIndex becomes the position of the row just added.
                                        if (folder.equals(selectedName)) {
                                            checkedIndex = items.size() - 1;
                                        }
                                        borderAdapter.notifyDataSetChanged();
                                    });
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    public View getView() {
        return rootView;
    }

    public void setBorderSelectedListener(@NonNull OnBorderSelectedListener listener) {
        borderAdapter.setListener(listener);
    }


    public interface OnBorderSelectedListener {
        void onBorderSelected(Border border);
    }

    /**
     * Binds items to rows and turns a tap into a committed choice, reading and writing the outer
     * picker's fields directly.
     */
    private class BorderAdapter extends RecyclerView.Adapter<BorderViewHolder> {

        private OnBorderSelectedListener listener;

        @NonNull
        @Override
        public BorderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new BorderViewHolder(LayoutInflater.from(context).inflate(R.layout.item_border, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull BorderViewHolder holder, int position) {
            holder.image.setImageBitmap(items.get(position).preview);
            // The mark shows only while the committed tab is on screen, so a checkedIndex left
            // from another tab never marks a row here.
            holder.checkedIcon.setVisibility(pendingIndex == committedIndex && position == checkedIndex ? View.VISIBLE : View.GONE);
            holder.itemView.setOnClickListener(v -> {
                // Tapping commits the tab being shown; checkedIndex takes the position this row
                // was bound at.
                committedIndex = pendingIndex;
                checkedIndex = position;
                Border border = items.get(position).getBorder();
                // getParent is split on the slash and its second part kept, e.g. 01/foo gives foo,
                // so a later rescan of this tab marks the same folder again.
                selectedName = border.getParent().split("/")[1];
                // Rebinds every row so the mark moves from the old row to the tapped one.
                notifyDataSetChanged();
                // The border is taken here, on the main thread, so a tab switch before the task
                // runs cannot change which border is decoded and delivered.
                if (listener != null)
                    taskRunner.getDiskIO().execute(() -> {
                        if (border != null) {
                            try {
                                // assetManager is already set here, since the scan assigns it
                                // before any row exists. Each image is decoded into its bean
                                // before delivery; an IOException stops decoding and leaves the
                                // remaining images unset, but the listener is still called.
                                for(Map.Entry<Integer, Border.ImagesBean> image : border.getImages().entrySet()) {
                                    String path = "border/" + border.getParent() + "/" + image.getValue().getImgUrl();
                                    image.getValue().setBitmap(BitmapFactory.decodeStream(assetManager.open(path)));
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // Runs on the disk IO executor thread, not the main thread, after the
                        // decoding above.
                        listener.onBorderSelected(border);
                    });
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Without a listener a tap still moves the check mark but delivers no border.
         */
        void setListener(OnBorderSelectedListener listener) {
            this.listener = listener;
        }
    }

    private class BorderViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private ImageView checkedIcon;

        BorderViewHolder(@NonNull View view) {
            super(view);
            // Rows show only the preview image; the title view of the item layout is hidden.
            view.findViewById(R.id.tv_title).setVisibility(View.GONE);
            image = view.findViewById(R.id.iv_icon);
            checkedIcon = view.findViewById(R.id.iv_checked);
        }
    }

    /**
     * One list row: the preview decoded from its folder's border.png and the parsed Border.
     */
    private class BorderItem {
        private Bitmap preview;
        private Border border;

        public Border getBorder() {
            return border;
        }

        public void setPreview(Bitmap preview) {
            this.preview = preview;
        }

        public void setBorder(Border border) {
            this.border = border;
        }
    }
}
