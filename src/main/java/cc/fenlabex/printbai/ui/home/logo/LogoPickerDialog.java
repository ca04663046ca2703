/*
 * Shows a dialog with a radio group of logo categories and a three-column grid of icons decoded
 * from the chosen category's asset folder, from "logo/02" to "logo/13". The constructor reads the
 * saved folder from shared preferences under "logo_index" and starts loadLogos. Each radio change
 * sets selectedLogo, reloads the grid and saves the folder again. loadLogos lists and decodes the
 * folder on the disk-IO executor, then swaps the result into the icons list that IconAdapter
 * shares, on the UI thread. Tapping an icon passes its asset path to the StringCallback set with
 * setListener and closes the dialog.
 */
package cc.fenlabex.printbai.ui.home.logo;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cc.fenlabex.printbai.R;
import cc.fenlabex.printbai.data.module.Icon;
import cc.fenlabex.printbai.labelio.AppExecutors;
import cc.fenlabex.printbai.labelio.SharedPrefsUtils;
import cc.fenlabex.printbai.ui.home.callback.StringCallback;
import cc.fenlabex.printbai.widget.BaseDialog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class LogoPickerDialog extends BaseDialog {
    private AssetManager assets;
    private IconAdapter adapter;

    /**
     * This is IconAdapter's backing list as well. loadLogos clears and refills it on the UI thread
     * rather than reassigning it, so the adapter's reference stays valid.
     */
    private List<Icon> icons = new ArrayList<>();
    private int index = 0;
    private Activity activity;

    /**
     * Lets only one background reload read the assets at a time.
     */
    private Object lock = new Object();
    private RecyclerView recyclerView;
    private AppExecutors executor;

    private StringCallback listener;
    /**
     * Holds the last listing of selectedLogo. loadLogos writes it under lock and loadIcon reads
     * it.
     */
    private String[] logoFiles;
    /**
     * The asset folder currently shown, such as "logo/05". It is "logo/02" when nothing has been
     * saved.
     */
    private String selectedLogo;

    /**
     * Order matters here: the layout must be set before initViews looks up its views, and
     * initViews must create the adapter before loadLogos's UI-thread step calls
     * notifyDataSetChanged on it.
     */
    public LogoPickerDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        setContentView(R.layout.activity_logo);
        executor = new AppExecutors();
        initViews();
        selectedLogo = (String) SharedPrefsUtils.get(getContext(), "logo_index", "logo/02");
        loadLogos();
    }

    /**
     * Opens one asset by its full path, such as "logo/05/" plus a listed name, and decodes it into
     * a bitmap. It appends an Icon carrying that path to the caller's list, and runs on the
     * disk-IO thread inside loadLogos's lock.
     */
    private void loadIcon(String file, List<Icon> loaded) {
        if (index >= logoFiles.length) {
            index = 0;
        }
        String fileName = logoFiles[index];
        if (!fileName.endsWith(".png")) return;

        InputStream stream = null;
        try {
            stream = assets.open(file);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Icon icon = new Icon();
        icon.setBitmap(BitmapFactory.decodeStream(stream));
        icon.setPath(file);
        loaded.add(icon);
    }

    /**
     * Does the inverse of the switch in initViews' checked-change listener and is used to check
     * the saved folder's button, so both must list the same folder-to-button pairs. Any unlisted
     * folder falls back to the currency button, matching the "logo/02" default.
     */
    private int logoToRadioId(String logo) {
        switch (logo) {
            case "logo/02":
                return R.id.rb_currency;
            case "logo/03":
                return R.id.rb_cartoon;
            case "logo/04":
                return R.id.rb_emoticon;
            case "logo/05":
                return R.id.rb_daily_life;
            case "logo/06":
                return R.id.rb_office_documents;
            case "logo/07":
                return R.id.rb_vehicle;
            case "logo/08":
                return R.id.rb_kitchen_food;
            case "logo/09":
                return R.id.rb_sports_life;
            case "logo/10":
                return R.id.rb_baby;
            case "logo/11":
                return R.id.rb_alphanumeric;
            case "logo/12":
                return R.id.rb_retail_business;
            case "logo/13":
                return R.id.rb_other;
        }
        return R.id.rb_currency;
    }

    /**
     * Each call queues a new task. The lock lets only one task run at a time, and every task
     * builds its own list, so the shared icons list is touched only on the UI thread.
     */
    private void loadLogos() {
        executor.getDiskIO().execute(() -> {
            synchronized (lock) {
                List<Icon> loaded = new ArrayList<>();
                try {
                    // assets and logoFiles are fields that loadIcon reads, so they are set here,
                    // inside the lock.
                    assets = getContext().getAssets();
                    logoFiles = assets.list(selectedLogo);
                    // A null listing adds no icons, and the grid is then cleared.
                    if (logoFiles != null)
                        for (String logoFile : logoFiles) {
                            loadIcon(selectedLogo + "/" + logoFile, loaded);
                        }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Sent even after an IOException, so a failed listing shows an empty grid. The
                // icons the grid reads are replaced on the UI thread.
                activity.runOnUiThread(() -> {
                    icons.clear();
                    icons.addAll(loaded);
                    adapter.notifyDataSetChanged();
                });
            }
        });
    }

    private void initViews() {
        RadioGroup radioGroup = findViewById(R.id.radio_group);
        recyclerView = findViewById(R.id.rv_icons);
        adapter = new IconAdapter(getContext(), icons);
        // Reads the dialog's icons list, which is the same list the adapter binds, so the position
        // picks the icon that was tapped. The dialog closes even when no listener is set.
        adapter.setItemClickListener((view, position) -> {
            if (listener != null)
                listener.onValue(icons.get(position).getPath());
            dismiss();
        });

        // Lays out three icons per row, scrolling vertically.
        LinearLayoutManager linearLayoutManager = new GridLayoutManager(getContext(), 3);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);

        String selected = (String) SharedPrefsUtils.get(getContext(), "logo_index", "logo/02");
        // The button is checked before the change listener is attached, so restoring the saved
        // choice neither reloads nor saves again.
        radioGroup.check(logoToRadioId(selected));

        // Maps the checked button to its asset folder, for example rb_vehicle to "logo/07". An
        // unknown id returns early and leaves the selection, the grid and the saved value
        // unchanged.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.rb_currency:
                    selectedLogo = "logo/02";
                    break;
                case R.id.rb_cartoon:
                    selectedLogo = "logo/03";
                    break;
                case R.id.rb_emoticon:
                    selectedLogo = "logo/04";
                    break;
                case R.id.rb_daily_life:
                    selectedLogo = "logo/05";
                    break;
                case R.id.rb_office_documents:
                    selectedLogo = "logo/06";
                    break;
                case R.id.rb_vehicle:
                    selectedLogo = "logo/07";
                    break;
                case R.id.rb_kitchen_food:
                    selectedLogo = "logo/08";
                    break;
                case R.id.rb_sports_life:
                    selectedLogo = "logo/09";
                    break;
                case R.id.rb_baby:
                    selectedLogo = "logo/10";
                    break;
                case R.id.rb_alphanumeric:
                    selectedLogo = "logo/11";
                    break;
                case R.id.rb_retail_business:
                    selectedLogo = "logo/12";
                    break;
                case R.id.rb_other:
                    selectedLogo = "logo/13";
                    break;
                default:
                    return;
            }

            // selectedLogo is already set above when the background task reads it. The choice is
            // then saved so the next dialog opens on it.
            loadLogos();
            SharedPrefsUtils.put(getContext(), "logo_index", selectedLogo);
        });
    }

    public void setListener(StringCallback listener) {
        this.listener = listener;
    }

    /**
     * Binds each Icon's bitmap into an rv_item cell and forwards taps with their position. It
     * holds the dialog's icons list rather than a copy, so a reload is shown with
     * notifyDataSetChanged alone.
     */
    private class IconAdapter extends RecyclerView.Adapter<IconAdapter.IconViewHolder> {
        private final LayoutInflater inflater;
        private List<Icon> icons;

        private OnItemClickListener listener;

        public IconAdapter(Context context, List<Icon> icons) {
            this.icons = icons;
            this.inflater = LayoutInflater.from(context);
        }

        public void setItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onBindViewHolder(IconViewHolder holder, int position) {
            holder.iconView.setImageBitmap(icons.get(position).getBitmap());
        }

        @Override
        public int getItemCount() {
            return icons.size();
        }

        @Override
        public IconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new IconViewHolder(inflater.inflate(R.layout.rv_item, parent, false));
        }

        class IconViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private ImageView iconView;

            IconViewHolder(View itemView) {
                super(itemView);
                iconView = itemView.findViewById(R.id.iv_icon);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The position is what initViews' listener uses to index icons.
                    listener.onItemClick(v, getAdapterPosition());
                }
            }
        }
    }

    /**
     * Receives the tapped view and its adapter position from IconViewHolder.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
