/*
 * Runs the label editor screen. Grid taps and EventBus messages add elements to labelView, while
 * consumableView shows the chosen paper with its size and direction. A save writes a preview PNG,
 * a .tmp file and a zip, then records the template through LabelDao. On start the last temporary
 * template is reloaded and its fonts are checked against FontDatabase, with an offer to download
 * missing ones before restoreLabel rebuilds the editor. Printing captures the editor as a bitmap
 * and sends PrintCommands over DeviceChannel from background threads, hopping between
 * AppExecutors' disk, network and main-thread executors.
 */
package cc.fenlabex.printbai.ui.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cc.fenlabex.library.widget.DownloadDialog;
import cc.fenlabex.library.widget.GuideView;
import cc.fenlabex.library.widget.LoadingDialog;
import cc.fenlabex.library.widget.guide.GuideBuilder;
import cc.fenlabex.printbai.R;
import cc.fenlabex.printbai.callback.ActionCallback;
import cc.fenlabex.printbai.adapter.GridAdapter;
import cc.fenlabex.printbai.adapter.ShapeAdapter;
import cc.fenlabex.printbai.data.FontDatabase;
import cc.fenlabex.printbai.data.LabelDatabase;
import cc.fenlabex.printbai.data.dao.FontDao;
import cc.fenlabex.printbai.data.dao.label.LabelDao;
import cc.fenlabex.printbai.data.module.Border;
import cc.fenlabex.printbai.data.module.ConsumableModule;
import cc.fenlabex.printbai.data.module.FontBean;
import cc.fenlabex.printbai.data.module.Label;
import cc.fenlabex.printbai.data.module.Menu;
import cc.fenlabex.printbai.data.module.Unit;
import cc.fenlabex.printbai.labelio.AppExecutors;
import cc.fenlabex.printbai.labelio.AppPaths;
import cc.fenlabex.printbai.labelio.LabelFileIO;
import cc.fenlabex.printbai.labelio.MessageUtils;
import cc.fenlabex.printbai.labelio.PermissionUtils;
import cc.fenlabex.printbai.labelio.SharedPrefsUtils;
import cc.fenlabex.printbai.labelio.ZipUtils;
import cc.fenlabex.printbai.labelio.DialogUtils;
import cc.fenlabex.printbai.guide.GestureLayer;
import cc.fenlabex.printbai.guide.LeftLayer;
import cc.fenlabex.printbai.guide.PaperLayer;
import cc.fenlabex.printbai.guide.RightLayer;
import cc.fenlabex.printbai.guide.TopLayer;
import cc.fenlabex.printbai.exception.AppException;
import cc.fenlabex.printbai.exception.MessageException;
import cc.fenlabex.printbai.ui.home.connect.ConnectActivity;
import cc.fenlabex.printbai.ui.home.consumable.ConsumablePicker;
import cc.fenlabex.printbai.ui.home.logo.LogoPickerDialog;
import cc.fenlabex.printbai.ui.home.text.view.DragTextView;
import cc.fenlabex.printbai.ui.home.border.BorderPicker;
import cc.fenlabex.printbai.ui.scancode.activity.CaptureActivity;
import cc.fenlabex.printbai.ui.setter.SettingActivity;
import cc.fenlabex.printbai.ui.template.TemplateActivity;
import cc.fenlabex.printbai.ui.view.LabelView;
import cc.fenlabex.printbai.ui.view.MImageView;
import cc.fenlabex.printbai.ui.view.PointLayout;
import cc.fenlabex.printbai.ui.view.SubMenuView;
import cc.fenlabex.printbai.widget.BaseDialog;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.download.net.DownloadManager;
import printsdk.core.common.channel.DeviceChannel;
import app.sdk.core.command.PrintCommands;
import app.util.common.DensityUtil;
import app.util.common.FileUtils;
import com.google.zxing.BarcodeFormat;

/**
 * 首页/主要功能页面
 * <p>
 * 标签打印、连接打印机、模板等功能
 */
public class MainFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {
    static final String TAG = MainFragment.class.getSimpleName();

    private View rootView;

    private LabelDao labelDao;
    private LabelView labelView;
    private ImageView topPreview;
    private ImageView bottomPreview;
    private RecyclerView menuList;
    MImageView consumableView;

    // 单选选项按钮
    private SubMenuView singleButton;
    // 多选按钮
    private SubMenuView multipleButton;
    // 对齐选项按钮：水平(左)、垂直(上)
    private SubMenuView leftButton;
    // 对齐选项按钮：水平(中)、垂直(中)
    private SubMenuView centerButton;
    // 对齐选项按钮：水平(右)、垂直(下)
    private SubMenuView rightButton;
    // 打印按钮
    private LinearLayout printButton;

    private LinearLayout landscapePanel;
    private LinearLayout portraitPanel;

    private ImageView editModeIcon;

    private String templateName;
    private String consumablePath;

    private Handler handler;
    private DownloadManager fontService;
    private PointLayout pointLayout;

    /**
     * Icons for the add-element grid. onCreateView pairs them by index with R.array.menus, so that
     * array needs at least eight entries. onItemClick assumes this same order, position 0 text
     * through 7 image. Adding or reordering an icon means changing both places together.
     */
    private int menuIcons[] = {R.mipmap.ic_text, R.mipmap.ic_qrcode, R.mipmap.ic_barcode, R.mipmap.ic_shape,
            R.mipmap.ic_logo, R.mipmap.ic_border, R.mipmap.ic_time, R.mipmap.ic_image};

    private GridAdapter gridAdapter;
    private List<Menu> menus;

    /**
     * Written through setLowEnd and read by sendBitmapToPrinter on a print thread, which is why it
     * is volatile. When true, gap paper uses the stored gap preference (default 10) instead of the
     * fixed gap of 2.
     */
    private volatile boolean lowEndPrinter;
    /**
     * Copies for the current print job. It is reloaded from the copy preference on each print tap
     * and counted down per page in page-by-page mode. Closing the loading dialog forces it to 0,
     * which stops printCopies from scheduling further pages.
     */
    private volatile int copies;
    /**
     * Page counter for the job in progress. sendPrint sets it to 1 and each page-by-page send adds
     * one. printCopies pauses before any page whose counter is a multiple of 20, and a single
     * multi-copy send resets it to 0.
     */
    private volatile int printedCount = 0;
    private boolean continuous;
    /**
     * labelWidth and labelLength hold the paper size, read from preferences (defaults 15 and 40)
     * or set through setLabelSize. Layout and print code multiply them into dp and printer units,
     * capping the width at 12. sendBitmapToPrinter also overwrites labelLength for continuous
     * paper.
     */
    private int labelWidth;
    private int labelLength;

    /**
     * photoUri keeps the last picked image, so a crop result that carries no data can fall back to
     * it. photoName is the timestamp file name chosen by createCropOutputUri and later resolved by
     * getTempPhotoFile.
     */
    private Uri photoUri;
    private String photoName;
    private LoadingDialog loadingDialog;

    /**
     * Replaced with a fresh instance on every sendBitmapToPrinter call, so commands from one page
     * do not carry into the next.
     */
    private PrintCommands printCommands = new PrintCommands();
    /**
     * Non-null only while the consumable picker is attached to the fragment's root view. showPopup
     * uses this to refuse a second popup, and the outside-touch handler sets it back to null.
     */
    ConsumablePicker menuPopup;
    /**
     * Created in onCreateView. It supplies the disk, network and main-thread executors that every
     * background load, save and print step in this class hops between.
     */
    AppExecutors executors;


    /**
     * Handles both steps of adding a photo. Request 1005 is the gallery pick, which starts a crop
     * activity writing to a new file. Request 1006 is the crop result, which adds that file as a
     * PICTURE element. onActivityResult has already filtered on the result code before calling
     * here.
     */
    private void handleImagePicked(int requestCode, int resultCode, Intent data) {
        Uri curUri = Objects.nonNull(data) ? data.getData() : null;
        if (Objects.isNull(curUri)) {
            // 选择图片的回传intent可能为空 取临时图片
            curUri = photoUri;
        }
        // With neither returned data nor an earlier photoUri there is nothing to add, so the
        // result is dropped.
        if (Objects.isNull(curUri)) {
            return;
        }
        switch (requestCode) {
            // photoUri is replaced by the picked URI, so a later crop result without data falls
            // back to this image.
            case 1005: {
                // 添加本地图片
                photoUri = curUri;
                Intent intent = new Intent("com.android.camera.action.CROP");
                intent.setDataAndType(curUri, "image/*");//设置Uri及类型
                intent.putExtra("crop", "true");
                intent.putExtra("return-data", false);
                // createCropOutputUri picks a new photoName here. The 1006 branch reads the
                // cropped image back from that same file through getTempPhotoFile.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, createCropOutputUri());
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                getContext().sendBroadcast(mediaScanIntent);
                //启动裁剪程序
                startActivityForResult(intent, 1006);
            }
            break;
            // Depends on a 1005 pick in this fragment instance, because that is where photoName is
            // set. The element is added from the file path, not from any URI in the returned
            // intent.
            case 1006: {
                // 接收裁剪后的图片
                labelView.addDefaultImage("PICTURE", getTempPhotoFile().getAbsolutePath());
            }
            break;
        }
    }

    /**
     * alignRight, alignLeft, alignCenter, zoomIn and zoomOut share one pattern. LabelView throws
     * AppException when no element is selected, and the fragment turns that into a snackbar asking
     * the user to select content.
     */
    private void alignRight() {
        try {
            labelView.alignSelectedEnd();
        } catch (AppException e) {
            MessageUtils.showSnackbar(labelView, getString(R.string.str_please_selected_content));
        }
    }

    /**
     * Sizes the paper view from labelWidth and labelLength at 14 dp per unit, capping the width at
     * 12 units and taking one unit off the length. Example: width 15 and length 40 in direction 0
     * give 12 × 14 = 168 dp wide and 39 × 14 = 546 dp high; any other direction swaps the two.
     * Does nothing while labelView is null, that is, before onCreateView binds it or after
     * onDestroyView clears it.
     */
    private void applyLayoutSize() {
        if (labelView != null) {
            ViewGroup.LayoutParams layoutParams = consumableView.getLayoutParams();
            int direction = consumableView.getPaperDirection();
            int w, h;
            if (direction == 0) {
                // 横向
                w = (int) DensityUtil.dpToPx(Objects.requireNonNull(getContext()), (labelWidth > 12 ? 12 : labelWidth) * 14);
                h = (int) DensityUtil.dpToPx(Objects.requireNonNull(getContext()), (labelLength - 1) * 14);
            } else {
                h = (int) DensityUtil.dpToPx(Objects.requireNonNull(getContext()), (labelWidth > 12 ? 12 : labelWidth) * 14);
                w = (int) DensityUtil.dpToPx(Objects.requireNonNull(getContext()), (labelLength - 1) * 14);
            }
            layoutParams.width = w;
            layoutParams.height = h;
            consumableView.setLayoutParams(layoutParams);
            // The preview panels depend on where the resized paper ends up. Their update is
            // therefore queued for the layout pass that setLayoutParams triggers.
            updatePreviewLayout(consumableView.getPaperDirection());
        }
    }

    /**
     * Returns placeholder digits for a new barcode by symbology. EAN13 gets 12 digits, UPCA 11 and
     * ITF 13. Every other type, including the EAN8 default that onItemClick passes, gets a 7-digit
     * string.
     */
    private String barcodeSample(String barcodeType) {
        String source;
        switch (barcodeType) {
            case "EAN13":
                source = "123456789000";
                break;
            case "UPCA":
                source = "12345678900";
                break;
            case "ITF":
                source = "1234567890000";
                break;
            default:
                source = "1234567";
                break;
        }
        return source;
    }

    /**
     * Wires click handling for the print, setting and template buttons and the edit toolbar, then
     * fetches labelDao. It needs gridAdapter from onCreateView. It must run before
     * loadTemplateAndMigrate, because restoring a label uses editModeIcon, leftButton and
     * rightButton, which are assigned here.
     */
    private void bindViews() {
        gridAdapter.setOnItemClickListener(this);
        editModeIcon = rootView.findViewById(R.id.cv_change_edit_mode);

        printButton = rootView.findViewById(R.id.ll_print);
        printButton.setOnClickListener(this);
        rootView.findViewById(R.id.ll_setting).setOnClickListener(this);
        rootView.findViewById(R.id.ll_template).setOnClickListener(this);
        pointLayout = rootView.findViewById(R.id.pl_point);
        singleButton = rootView.findViewById(R.id.smv_single);
        // Single-select is the starting mode. The smv_single and smv_multiple click handlers keep
        // the two buttons mutually exclusive.
        singleButton.setChecked(true);
        multipleButton = rootView.findViewById(R.id.smv_multiple);

        rootView.findViewById(R.id.smv_clear).setOnClickListener(this);
        rootView.findViewById(R.id.smv_multiple).setOnClickListener(this);
        rootView.findViewById(R.id.smv_single).setOnClickListener(this);
        rootView.findViewById(R.id.smv_copy).setOnClickListener(this);
        rootView.findViewById(R.id.smv_restore).setOnClickListener(this);
        rootView.findViewById(R.id.smv_revoke).setOnClickListener(this);
        rootView.findViewById(R.id.smv_new_temp).setOnClickListener(this);
        rootView.findViewById(R.id.smv_delete).setOnClickListener(this);
        leftButton = rootView.findViewById(R.id.smv_left);
        leftButton.setOnClickListener(this);

        centerButton = rootView.findViewById(R.id.smv_center);
        centerButton.setOnClickListener(this);

        rightButton = rootView.findViewById(R.id.smv_right);
        rightButton.setOnClickListener(this);
        rootView.findViewById(R.id.smv_narrow).setOnClickListener(this);
        rootView.findViewById(R.id.smv_enlarge).setOnClickListener(this);
        rootView.findViewById(R.id.smv_save).setOnClickListener(this);

        editModeIcon.setOnClickListener(this);

        // labelDao stays null until this line runs, and savePrefs skips writing while it is null.
        // A fragment stopped before initAll, for example while permissions are pending, therefore
        // leaves the stored size untouched.
        labelDao = LabelDatabase.getInstance(getContext()).getLabelDao();
    }

    /**
     * Snapshots the editor into a Label and writes it to temporary_template.tmp in the template
     * directory, the same file loadTemplateAndMigrate reads back on the next start. A null label
     * means nothing is written. MessageException and IOException are only logged, so callers get
     * no failure signal.
     */
    private void saveTemporaryTemplate() {
        try {
            Label label = labelView.buildLabel(templateName, labelWidth, labelLength,
                    consumablePath, continuous);
            if (Objects.nonNull(label)) {
                LabelFileIO.saveLabel(label, FileUtils.getTemplateFile(Objects.requireNonNull(getContext())) + File.separator + "temporary_template.tmp");
            }
        } catch (MessageException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses photoName from the last crop request.
     */
    private File getTempPhotoFile() {
        // Resolves the most recent crop output, so photoName must already have been set by
        // createCropOutputUri. The crop directory is created again if it was removed in between.
        File cropfile = new File(AppPaths.cropDir);
        if (!cropfile.exists()) {
            cropfile.mkdirs();
        }
        return new File(cropfile, photoName);
    }

    private Uri createCropOutputUri() {
        // 裁剪
        File cropfile = new File(AppPaths.cropDir);
        if (!cropfile.exists()) {
            cropfile.mkdirs();
        }
        // The file is named after the current time in milliseconds, so each crop gets a new file
        // in the crop directory and earlier crops are not overwritten.
        photoName = String.valueOf(System.currentTimeMillis());
        return Uri.fromFile(new File(cropfile, photoName));
    }

    /**
     * pasteSelection returns false when nothing is selected. That case shows the same prompt the
     * align and zoom actions use.
     */
    private void copySelected() {
        if (!labelView.pasteSelection()) {
            MessageUtils.showSnackbar(labelView, getString(R.string.str_please_selected_content));
        }
    }

    /**
     * Creates the template and preview directories that every save path writes into. mkdirs
     * results are only logged, so a failure shows up later as an IOException in the save code.
     */
    private void createRootDirs() {
        Log.i(TAG, "create root dir");
        File templatePath = new File(AppPaths.SubDirs.getTemplateDir(getContext()));
        if (!templatePath.exists()) {
            boolean result = templatePath.mkdirs();
            Log.i(TAG, "isSuccess - " + result);
        }
        File previewPath = new File(AppPaths.SubDirs.getPreviewDir(getContext()));
        if (!previewPath.exists()) {
            boolean result = previewPath.mkdirs();
            Log.i(TAG, "isSuccess - " + result);
        }
    }

    private void confirmClear() {
        // The cancel button has an empty handler, so the dialog just closes. Only the clear button
        // empties the editor.
        new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.str_tip)).setMessage(getString(R.string.str_is_clear_content))
                .setNegativeButton(getString(R.string.str_cancel), (dialog, which) -> {
                })
                .setPositiveButton(getString(R.string.str_clear), (dialog, which) -> labelView.clearAll()).show();
    }

    /**
     * Unlike the align and zoom actions, a missing selection here is only logged, and the user
     * sees no message.
     */
    private void deleteSelected() {
        try {
            labelView.deleteSelected();
        } catch (AppException e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads one font archive, then blocks the calling thread on countDownLatch until
     * onComplete or onFailure counts it down, so it must run off the main thread. The dialog is
     * the shared download dialog, updated through the main-thread executor as progress arrives.
     */
    void downloadFont(DownloadDialog dialog, CountDownLatch countDownLatch, FontBean fontBean) throws InterruptedException {
        // The font URL goes through a fixed string replacement before the request. The archive is
        // saved in the app's font directory under the font's own name.
        fontService.downloadFile(fontBean.getTotalFontUrl().replace("203.0.113.10", "www.label-vendor.example"),
                AppPaths.getFilesDirPath(getContext()) + AppPaths.fontDir,
                fontBean.getFontName(),
                new DownloadManager.DownloadListener() {
                    @Override
                    public void onComplete() {
                        File totalFontFile = new File(AppPaths.getFilesDirPath(getContext()) + AppPaths.fontDir, fontBean.getFontName());
                        // The archive is unpacked into the font directory and then deleted. Each
                        // extracted .png becomes the font's preview image and any other entry
                        // becomes its font file, so with several non-png entries the last one
                        // listed wins.
                        List<File> fileList = ZipUtils.extractToDir(totalFontFile.getAbsolutePath(), AppPaths.getFilesDirPath(getContext()) + AppPaths.fontDir);
                        if (totalFontFile.exists()) {
                            totalFontFile.delete();
                        }
                        Log.e(TAG, "name >>> " + fontBean.getFontName());
                        for (File file : fileList) {
                            if (file.getName().contains(".png")) {
                                Log.e(TAG, "path >>> " + file.getAbsolutePath());
                                fontBean.setFontImg(file.getAbsolutePath());
                            } else {
                                Log.e(TAG, "path >>> " + file.getAbsolutePath());
                                fontBean.setFontPath(file.getAbsolutePath());
                            }
                        }
                        // The insert result is only logged. A database failure is caught, so the
                        // latch below is still counted down and the waiting thread is released.
                        try {
                            long result = FontDatabase.getInstance(getContext())
                                    .getFontDao()
                                    .insertFont(fontBean);
                            Log.e(TAG, "result >>> " + result);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Counted down after the insert, so the thread waiting in downloadFont
                        // resumes with the font already recorded, when the insert succeeded.
                        countDownLatch.countDown();
                        Log.e(TAG, "countDownLatch size >>> " + countDownLatch.getCount());
                    }

                    // A failed download still counts the latch down. The waiting thread is
                    // released and this font is left out of the database.
                    @Override
                    public void onFailure(Exception e) {
                        e.printStackTrace();
                        countDownLatch.countDown();
                        Log.e(TAG, "countDownLatch size >>> " + countDownLatch.getCount());
                    }

                    @Override
                    public void onStart(long totalSize) {
                        // The dialog's maximum and progress are set on the main thread.
                        executors.getMainThread().execute(() -> dialog.setMax((int) totalSize));
                    }

                    @Override
                    public void onProgress(int progress) {
                        executors.getMainThread().execute(() -> dialog.setProgressPercent(progress));
                    }

                    @Override
                    public void onRejected(int code) {
                        Toast.makeText(getContext(), getString(R.string.str_max_downloads_task), Toast.LENGTH_SHORT).show();
                    }
                });
        // Returns once the latch reaches zero. If the caller created it with a count above one,
        // this wait lasts until other count-downs on the same latch bring it there.
        countDownLatch.await();
    }

    /**
     * 加载临时模板，并把旧目录中的预览和模板文件迁移到新目录
     */
    private void loadTemplateAndMigrate() {
        // Runs in two parts. On the disk thread it loads temporary_template.tmp and hands it to
        // checkLabelFonts on the main thread, then copies preview and template files once from the
        // old base directory into the new ones, guarded by the app_file_is_move flag. Back on the
        // calling thread it reapplies the saved consumable path right away, without waiting for
        // the disk work.
        executors.getDiskIO().execute(() -> {
            try {
                Label temp = LabelFileIO.loadLabel(FileUtils.getTemplateFile(Objects.requireNonNull(getContext()))
                        + File.separator + "temporary_template.tmp");
                // checkLabelFonts touches views and shows dialogs, so it is posted to the main
                // thread. An exception while loading skips both this and the migration below,
                // because they share one try block.
                executors.getMainThread().execute(() -> {
                    if (Objects.nonNull(temp)) {
                        checkLabelFonts(temp);
                    }
                });
                // The flag is set after both copy loops finish, whether or not each copy
                // succeeded. Once a run completes, the migration is not attempted again.
                if (!(Boolean) SharedPrefsUtils.get(getContext(), "app_file_is_move", false)) {
                    // 预览的数据
                    File previewDir = new File(AppPaths.baseDir + File.separator + "preview");
                    Log.i(TAG, "path >>> " + previewDir.getAbsolutePath());
                    if (previewDir.exists()) {
                        File[] previewList = previewDir.listFiles();
                        for (File preview : previewList) {
                            boolean result = FileUtils.copyFile(preview, new File(AppPaths.SubDirs.getPreviewDir(getContext()) + File.separator + preview.getName()));
                            if (result) {
                                Log.i(TAG, "移动成功");
                            }
                        }
                    }
                    // 模板的数据
                    File templateDir = new File(AppPaths.baseDir + File.separator + "template");
                    Log.i(TAG, "path >>> " + templateDir.getAbsolutePath());
                    if (templateDir.exists()) {
                        File[] templateList = templateDir.listFiles();
                        for (File template : templateList) {
                            boolean result = FileUtils.copyFile(template, new File(AppPaths.SubDirs.getTemplateDir(getContext()) + File.separator + template.getName()));
                            if (result) {
                                Log.i(TAG, "移动成功");
                            }
                        }
                    }
                    // 文件已移动
                    SharedPrefsUtils.put(getContext(), "app_file_is_move", true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Runs right after the disk task is queued, so the previously chosen paper appears first.
        // If the temporary label is restored later, restoreLabel replaces it with the label's own
        // consumable.
        consumablePath = (String) SharedPrefsUtils.get(getContext(), "consumable_path", "");
        if (Objects.nonNull(consumablePath) && !consumablePath.isEmpty()) {
            //加载上次保存的信息到标签
            setConsumable(consumablePath);
        }
    }

    /**
     * Returns the first font whose name occurs anywhere inside str, or null when none does.
     * Because this is a substring test, list order decides between overlapping names. Example: for
     * str "Digital.ttf", a font named "Digital" matches.
     */
    FontBean matchFont(String str, List<FontBean> fontList) {
        for (FontBean font : fontList) {
            if (str.contains(font.getFontName())) {
                return font;
            }
        }
        return null;
    }

    /**
     * Switches the edit orientation. Flag 0 shows the horizontal icon and relabels the outer align
     * buttons top and bottom; any other value shows the vertical icon with left and right. The
     * preview update is queued first, but it only runs on the next layout, after setPaperDirection
     * has applied the new direction.
     */
    void applyPaperDirection(int horizontalFlag) {
        updatePreviewLayout(horizontalFlag);
        consumableView.setPaperDirection(horizontalFlag);
        if (horizontalFlag == 0) {
            editModeIcon.setImageResource(R.mipmap.ic_horizontal);
            leftButton.setText(getString(R.string.str_gravity_top));
            rightButton.setText(getString(R.string.str_gravity_bottom));
        } else {
            editModeIcon.setImageResource(R.mipmap.ic_vertical);
            leftButton.setText(getString(R.string.str_gravity_left));
            rightButton.setText(getString(R.string.str_gravity_right));
        }
    }

    /**
     * Centers the selection, with the same no-selection prompt as alignRight.
     */
    private void alignCenter() {
        try {
            labelView.centerSelected();
        } catch (AppException e) {
            MessageUtils.showSnackbar(labelView, getString(R.string.str_please_selected_content));
        }
    }

    /**
     * Order matters. The directories exist before any save, bindViews assigns the views and
     * labelDao that restoring a template needs, and only then is the temporary template loaded.
     */
    private void initAll() {
        createRootDirs();
        bindViews();
        loadTemplateAndMigrate();
    }

    /**
     * Shows the consumable picker as an overlay added directly to the fragment's root view, at
     * most one at a time. Choosing a size updates the paper size and background. While both prompt
     * preferences are still true, the change-size guide is anchored to the size list once the list
     * is laid out. A touch outside the picker's bounds removes it.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void showPopup() {
        if (Objects.nonNull(menuPopup)) {
            return;
        }
        menuPopup = new ConsumablePicker(getActivity(), consumablePath, continuous ? getString(R.string.str_continuity_paper) : labelWidth + " x " + labelLength);
        // setLabelSize runs before setConsumable, so the consumable bitmap is applied with the new
        // continuity flag.
        menuPopup.setSelectionListener((path, position, scaleOffsetPx, width, height, isContinuous) -> {
            this.setLabelSize(width, height, isContinuous);
            this.setConsumable(path);

            // While the guide still has further steps queued, fitting is skipped. Otherwise
            // scaleToFit runs 50 ms later through the main-looper handler.
            if (!GuideView.getInstance(getActivity()).hasNext()) {
                handler.postDelayed(() -> consumableView.scaleToFit(), 50);
            }
        });
        // The guide is tied to the size list's first global layout, and the listener removes
        // itself, so it fires at most once per popup. The change-size preference is cleared when
        // that guide is dismissed.
        if ((Boolean) SharedPrefsUtils.get(getActivity(), "app_is_show_prompt_key", true)
                && (Boolean) SharedPrefsUtils.get(getActivity(), "app_show_change_size_user_guide_key", true)) {
            View sizeList = menuPopup.getSizeList();
            sizeList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    sizeList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    showChangeSizeGuide(sizeList);
                }
            });
        }
        // 临时添加到根视图
        ((ViewGroup) getView()).addView(menuPopup.getRootView());

        // 让自己视图之外的点击事件移除自己
        // 定义有效区域
        int coords[] = new int[2];
        RectF area = new RectF();
        // The picker's screen rectangle is captured once, right after the picker is added. The
        // touch listener below compares raw touch coordinates against this fixed rectangle.
        menuPopup.getRootView().getLocationOnScreen(coords);
        area.set(coords[0], coords[1],
                coords[0] + menuPopup.getRootView().getMeasuredWidth(),
                coords[1] + menuPopup.getRootView().getMeasuredHeight());
        menuPopup.getRootView().setClickable(true);
        menuPopup.getRootView().setFocusable(true);
        // 点击区域外业务
        menuPopup.getRootView().setOnTouchListener((displayLayout, event) -> {
            // 如果为按下且有效区域为非点击区域
            if (event.getAction() == MotionEvent.ACTION_DOWN && !area.contains(event.getRawX(), event.getRawY())) {
                // 从原有根视图移除
                ((ViewGroup) getView()).removeView(menuPopup.getRootView());
                // 置空销毁实例
                menuPopup = null;
                // Returning true consumes the down event, so the tap that closes the picker goes
                // no further as a touch on the picker's root.
                return true;
            }
            return false;
        });
    }

    /**
     * Opens the border picker on the family of the current border, or on an empty path when none
     * is set. A selection replaces the editor's border directly.
     */
    private void showBorderDialog() {
        Dialog dialog = new BaseDialog(getActivity());
        String parentPath = Objects.nonNull(labelView.getBorder()) ? labelView.getBorder().getParent() : "";
        BorderPicker borderPicker = new BorderPicker(getContext(), parentPath);
        borderPicker.setBorderSelectedListener(border -> labelView.setBorder(border));
        dialog.setContentView(borderPicker.getView());
        dialog.show();
    }

    // 外形选择
    private void showShapeDialog() {
        // Bottom sheet with three shape choices. R.array.shapes needs at least three titles, and
        // the click position picks line, rectangle or circle in the order of the local menuIcons.
        BottomSheetDialog dialog = new BottomSheetDialog(Objects.requireNonNull(getContext()));
        dialog.setContentView(R.layout.dialog_image);
        RecyclerView menuList = dialog.findViewById(R.id.rv_menus);
        menuList.setLayoutManager(new GridLayoutManager(getContext(), 5));
        List<Menu> menus = new ArrayList<>();
        int menuIcons[] = {R.mipmap.ic_line, R.mipmap.ic_rectangle, R.mipmap.ic_round};
        String menuTitles[] = getResources().getStringArray(R.array.shapes);
        for (int i = 0; i < menuIcons.length; i++) {
            Menu menu = new Menu();
            menu.setRes(menuIcons[i]);
            menu.setTitle(menuTitles[i]);
            menus.add(menu);
        }
        ShapeAdapter gridAdapter = new ShapeAdapter(getContext(), menus);
        menuList.setAdapter(gridAdapter);
        gridAdapter.setOnItemClickListener((adapterView, view, position, id) -> {
            switch (position) {
                case 0:
                    labelView.addDefaultLine();
                    break;
                case 1:
                    // 矩形
                    labelView.addDefaultRectangle();
                    break;
                case 2:
                    // 圆形
                    labelView.addDefaultCircle();
                    break;
            }
        });
        dialog.show();
    }

    /**
     * Loads a border family from assets on the disk thread. Each .json file under border/<dirName>
     * is parsed into a Border, its image entries are decoded from the files named by imgUrl in the
     * same folder, and the result is set on the editor on the main thread. With several .json
     * files each is applied in turn, so the last one processed stays. A null or empty dirName does
     * nothing, and IOException is only logged.
     */
    private void loadBorder(String dirName) {
        // 边框
        executors.getDiskIO().execute(() -> {
            try {
                AssetManager assetManager = getContext().getAssets();
                if (Objects.isNull(dirName) || dirName.isEmpty()) {
                    return;
                }
                String bindDirPath = "border/" + dirName;
                String[] nameList = assetManager.list(bindDirPath);
                if (Objects.nonNull(nameList)) {
                    for (String fileName : nameList) {
                        if (fileName.endsWith(".json")) {
                            InputStream inputStream = assetManager.open(bindDirPath + "/" + fileName);
                            byte[] bytes = new byte[4086];
                            int length;
                            StringBuilder stringBuilder = new StringBuilder();
                            while ((length = inputStream.read(bytes, 0, bytes.length)) != -1) {
                                stringBuilder.append(new String(bytes, 0, length, "utf8"));
                            }
                            inputStream.close();
                            Border border = new Gson().fromJson(stringBuilder.toString(), Border.class);
                            // Bitmaps are decoded here on the disk thread, so the Border handed to
                            // setBorder already carries every image.
                            Iterator<Map.Entry<Integer, Border.ImagesBean>> iterator = border.getImages().entrySet().iterator();
                            while (iterator.hasNext()) {
                                Map.Entry<Integer, Border.ImagesBean> data = iterator.next();
                                String picPath = bindDirPath + "/" + data.getValue().getImgUrl();
                                data.getValue().setBitmap(BitmapFactory.decodeStream(assetManager.open(picPath)));
                            }
                            // setBorder changes views, so it is posted to the main thread once per
                            // parsed file.
                            executors.getMainThread().execute(() -> labelView.setBorder(border));
                        }
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        });
    }

    /**
     * Aligns the selection to the start edge, with the same no-selection prompt as alignRight.
     */
    private void alignLeft() {
        try {
            labelView.alignSelectedStart();
        } catch (AppException e) {
            MessageUtils.showSnackbar(labelView, getString(R.string.str_please_selected_content));
        }
    }

    /**
     * Asks for a template name, pre-filled with the current one. An empty entry just closes the
     * dialog without saving. Otherwise templateName is updated and saveLabel runs on the disk
     * thread with runnable, which may be null.
     */
    private void promptFileName(ActionCallback runnable) {
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_file, null);
        EditText editText = contentView.findViewById(R.id.et_content);
        editText.setText(templateName);
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.str_edit_file_name)).setView(contentView).create();
        dialog.show();
        dialog.findViewById(R.id.tv_sure).setOnClickListener(v -> {
            String input = editText.getText().toString();
            if (!input.isEmpty()) {
                templateName = input;
                executors.getDiskIO().execute(() -> {
                    saveLabel(runnable);
                });
            }
            dialog.dismiss();
        });
    }

    /**
     * Captures the paper view on the main thread after clearing the selection. It then writes the
     * capture as a PNG named fileName in the preview directory on the disk thread, and finally
     * calls runnable on that disk thread. If writing fails the IOException is only logged and
     * runnable is not called. PNG output ignores the quality value 90.
     */
    private void saveBitmapFile(final String fileName, ActionCallback runnable) {
        executors.getMainThread().execute(() -> {
            // The selection is cleared on the main thread before getBitmap, so the preview is
            // captured with nothing selected.
            labelView.clearSelection();
            Bitmap previewBitmap = consumableView.getBitmap();
            executors.getDiskIO().execute(() -> {
                try {
                    // 生成预览文件
                    File previewFile = new File(AppPaths.SubDirs.getPreviewDir(getContext()) + File.separator + fileName);
                    if (!previewFile.exists()) {
                        previewFile.createNewFile();
                    }
                    FileOutputStream out = new FileOutputStream(previewFile);
                    previewBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);

                    // 回调
                    runnable.run();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            });
        });

    }

    /**
     * Runs on the disk thread from promptFileName. A template with the same name is looked up
     * first. If one exists, the user chooses on the UI thread between renaming, which reopens the
     * name prompt, and overwriting, which saves over that record on the disk thread. A lookup
     * error is logged and treated as no match.
     */
    private void saveLabel(ActionCallback runnable) {
        Label temp = null;
        try {
            temp = labelDao.getLabelByName(templateName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        final Label temporary = temp;
        if (temporary != null) {
            getActivity().runOnUiThread(() -> {
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.str_tip)
                        .setMessage(getString(R.string.str_save_temp_cover_message))
                        .setNegativeButton(getString(R.string.str_rename), (dialog, which) -> {
                            // Rename reopens the name prompt with no callback; the runnable given
                            // to this save is not passed on.
                            saveLabelNoCallback();
                            dialog.dismiss();
                        })
                        .setPositiveButton(getString(R.string.str_cover), (dialog, which) -> {
                            executors.getDiskIO().execute(() -> {
                                saveLabelInternal(temporary, runnable);
                            });
                        }).create().show();
            });
        } else {
            saveLabelInternal(temporary, runnable);
        }
    }

    /**
     * With an existing Label it overwrites that record; with null it builds and inserts a new one.
     * Either way the preview PNG is written first. Once it is on disk, the .tmp is saved and
     * zipped with the preview into <name>.zip in the template directory before the database write.
     * The caller's runnable runs from the finally block on the calling thread once the save has
     * been scheduled, including after the early return and after MessageException.
     */
    private void saveLabelInternal(Label temporary, ActionCallback runnable) {
        AtomicLong result = new AtomicLong();
        try {
            if (Objects.nonNull(temporary)) {
                List<Unit> units = new ArrayList<>();
                labelView.collectUnits(units);
                Log.e(TAG, "units >>> " + units.toString());
                // An editor with no units is not saved over an existing template; the snackbar
                // asks for content instead.
                if (units.size() == 0) {
                    MessageUtils.showSnackbar(getView(), getString(R.string.str_please_edited_content));
                    return;
                }
                // The preview keeps the existing record's picture name, so the new capture
                // replaces the old preview file. The record's fields are updated only after that
                // write.
                saveBitmapFile(temporary.getPicture(), () -> {
                    try {
                        // 覆盖保存至历史
                        temporary.setWidth(labelWidth);
                        temporary.setHeight(labelLength);
                        temporary.setConsumable(consumablePath);
                        temporary.clearUnits();
                        temporary.setUnits(units);
                        temporary.setBorderPath(Objects.nonNull(labelView.getBorder()) ? labelView.getBorder().getParent() : "");
                        temporary.setContinuity(consumableView.isContinuity());
                        temporary.setPaperDirection(consumableView.getPaperDirection());
                        Log.e(TAG, "label - " + temporary.toString());
                        LabelFileIO.saveLabel(temporary, AppPaths.SubDirs.getTemplateDir(getContext()) + File.separator + temporary.getName() + ".tmp");
                        String zipFileName = temporary.getName() + ".zip";
                        ZipUtils.compressFiles(AppPaths.SubDirs.getTemplateDir(getContext()), zipFileName,
                                new File(AppPaths.SubDirs.getPreviewDir(getContext()) + File.separator + temporary.getPicture()),
                                new File(AppPaths.SubDirs.getTemplateDir(getContext()) + File.separator + temporary.getName() + ".tmp"));
                        temporary.setTmpPath(AppPaths.SubDirs.getTemplateDir(getContext()) + File.separator + temporary.getName() + ".tmp");
                        // updateLabel returns a count. Only a positive result shows the success
                        // snackbar, and zero gives no message.
                        result.set(labelDao.updateLabel(temporary));
                        if (result.get() > 0) {
                            MessageUtils.showSnackbar(getActivity().getWindow().getDecorView(), getString(R.string.str_save_success));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        MessageUtils.showSnackbar(getActivity().getWindow().getDecorView(), getString(R.string.str_save_fail));
                    }
                });
            } else {
                // buildLabel can throw MessageException, which the outer catch reports as a save
                // failure before any file is written.
                Label label = labelView.buildLabel(templateName, labelWidth, labelLength, consumablePath, continuous);

                saveBitmapFile(label.getPicture(), () -> {
                    try {
                        // 新增保存至历史
                        String tmpPath = AppPaths.SubDirs.getTemplateDir(getContext()) + File.separator + label.getName() + ".tmp";
                        LabelFileIO.saveLabel(label, tmpPath);
                        ZipUtils.compressFiles(AppPaths.SubDirs.getTemplateDir(getContext()), label.getName() + ".zip",
                                new File(AppPaths.SubDirs.getPreviewDir(getContext()) + File.separator + label.getPicture()),
                                new File(AppPaths.SubDirs.getTemplateDir(getContext()) + File.separator + label.getName() + ".tmp"));
                        if (label.getUnits().size() == 0) {
                            MessageUtils.showSnackbar(getView(), getString(R.string.str_please_edited_content));
                            return;
                        }
                        label.setConsumable(consumablePath);
                        label.setTmpPath(tmpPath);
                        Log.e(TAG, "label - " + label.toString());
                        // Only a positive insert result shows the success snackbar.
                        result.set(labelDao.insertLabel(label));
                        if (result.get() > 0) {
                            MessageUtils.showSnackbar(getActivity().getWindow().getDecorView(), getString(R.string.str_save_success));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        MessageUtils.showSnackbar(getActivity().getWindow().getDecorView(), getString(R.string.str_save_fail));
                    }
                });

            }
            Log.i(TAG, "result - " + result);
        } catch (MessageException ex) {
            ex.printStackTrace();
            MessageUtils.showSnackbar(getActivity().getWindow().getDecorView(), getString(R.string.str_save_fail));

        } finally {
            if (Objects.nonNull(runnable)) {
                runnable.run();
            }
        }
    }

    /**
     * Plain save entry point: the name prompt with no follow-up action.
     */
    private void saveLabelNoCallback() {
        promptFileName(null);
    }

    /**
     * Stores the current size, template name and consumable path, which onCreateView and
     * loadTemplateAndMigrate read back on the next launch. Skipped until both templateName and
     * labelDao are set.
     */
    private void savePrefs() {
        if (Objects.isNull(templateName) || Objects.isNull(labelDao)) {
            return;
        }
        SharedPrefsUtils.put(Objects.requireNonNull(getContext()), "label_width", labelWidth);
        SharedPrefsUtils.put(Objects.requireNonNull(getContext()), "label_length", labelLength);
        SharedPrefsUtils.put(Objects.requireNonNull(getContext()), "template_name", templateName);
        SharedPrefsUtils.put(Objects.requireNonNull(getContext()), "consumable_path", consumablePath);
    }

    /**
     * Prints the current label when the printer channel reports connected; otherwise it opens
     * ConnectActivity. A second tap is ignored while a running job's loading dialog is showing.
     * The job runs on the network executor, which blocks on a latch until printCopies reports
     * every page done, then dismisses the dialog on the main thread.
     */
    private void sendPrint() {
        if (Objects.nonNull(DeviceChannel.getInstance()) && DeviceChannel.getInstance().isConnected()) {
            if (Objects.nonNull(loadingDialog) && loadingDialog.isShowing())
                return;
            loadingDialog = new LoadingDialog(getActivity());
            loadingDialog.setMessage("Sending...");
            loadingDialog.show();
            // Closing the dialog zeroes copies, so the page-by-page loop in printCopies stops
            // scheduling pages after the one in progress.
            loadingDialog.setCloseListener(v -> {
                copies = 0;
            });
            labelView.clearSelection();
            executors.getNetworkIO().execute(() -> {
                try {
                    // Any DragTextView that is Excel-driven or a serial number switches to
                    // page-by-page printing, so each page is captured and sent on its own. One
                    // such child is enough, so the scan stops at the first.
                    boolean isExcel = false;
                    for (int i = 0; i < labelView.getChildCount(); i++) {
                        View childAt = labelView.getChildAt(i);
                        if (childAt instanceof DragTextView) {
                            DragTextView dragTextView = (DragTextView) childAt;
                            if (!dragTextView.isExcel() && !dragTextView.isSerialNumber()) {
                                continue;
                            }
                            isExcel = true;
                            break;
                        }
                    }
                    // 支持Excel导表
                    if (isExcel) {
                        // Page-by-page mode takes one latch count per copy. Example: copies 3
                        // gives a latch of 3, and printCopies sends three single-copy pages,
                        // counting down once after each.
                        CountDownLatch countDownLatch = new CountDownLatch(copies);
                        printedCount = 1;
                        printCopies(countDownLatch, true);
                        countDownLatch.await();
                    } else {
                        // Otherwise one bitmap is sent with the copy count inside the command, so
                        // a single count-down ends the wait.
                        CountDownLatch countDownLatch = new CountDownLatch(1);
                        printedCount = 1;
                        printCopies(countDownLatch, false);
                        countDownLatch.await();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    Log.e(TAG, "打印结束");
                    // The dismiss is posted to the main thread because this finally block runs on
                    // the network executor.
                    if (Objects.nonNull(loadingDialog) && loadingDialog.isShowing()) {
                        executors.getMainThread().execute(() -> loadingDialog.dismiss());
                    }
                }
            });
        } else {
            startActivity(new Intent(getContext(), ConnectActivity.class));
        }
    }

    /**
     * 生成打印指令并发送到打印机
     */
    public synchronized void sendBitmapToPrinter(Bitmap labelBitmap, int printedCount, boolean pageByPage) {
        // Builds one print job from labelBitmap and writes it to the channel. The method is
        // synchronized, so the page threads started by printCopies do not interleave their command
        // building or writes. Size, gap, density and offset come from the fields and preferences
        // at call time.
        printCommands = new PrintCommands();
        printCommands.append("SHIFT 0\r\n");
        printCommands.reset();
        if (consumableView.isContinuity()) {
            // On continuous paper the print length follows the bitmap's aspect ratio, scaled to a
            // width of 96 and then divided by 8. Example: a 480 × 1600 bitmap gives 1600 × 96 /
            // 480 = 320 and labelLength 40. This overwrites the labelLength field, which later
            // layout and save code also read.
            int height = labelBitmap.getHeight() * 96 / labelBitmap.getWidth();
            labelLength = height / 8;
            Log.i(TAG, "height - " + height + "\tbitmap height - " + labelBitmap.getHeight() + "\t" +
                    "bitmap width - " + labelBitmap.getWidth() + "\tlength - " + labelLength);
            printCommands.setSize(12, labelLength);
            printCommands.setGap(0);
        } else {
            printCommands.setSize(12, labelLength);
            // On gap paper the low-end setting uses the stored gap preference (default 10); other
            // printers get a fixed gap of 2.
            if (lowEndPrinter) {
                Log.e(TAG, "該打印機為低配版打印機 GAP >>> " + SharedPrefsUtils.get(getContext(), "gap", 10));
                printCommands.setGap((Integer) SharedPrefsUtils.get(getContext(), "gap", 10));
            } else {
                printCommands.setGap(2);
            }
        }
        // The density preference is an index into PrintCommands.Density (default 2), so a stored
        // value outside that enum's range throws here.
        printCommands.setDensity(PrintCommands.Density.values()[(int) SharedPrefsUtils.get(getContext(), "density", 2)]);
        printCommands.setDirection(PrintCommands.Direction.FORWARD, PrintCommands.Mode.NORMAL);
        // horizontal_offset is a float preference. It is multiplied by 8 and passed as the second
        // drawBitmap coordinate.
        float offset = (float) SharedPrefsUtils.get(getContext(), "horizontal_offset", 0f);
        // Widths under 12 are centered within a width of 96: width 8 gives x = (96 − 64) / 2 = 16
        // and a drawn width of 64, while 12 or more starts at 0 with width 96. Height is
        // labelLength × 8 when continuous is set and (labelLength − 1) × 8 otherwise; for example,
        // length 40 on gap paper gives 312.
        printCommands.drawBitmap(
                labelWidth >= 12 ? 0 : (96 - labelWidth * 8) / 2,
                (int) (offset * 8),
                (labelWidth >= 12 ? 12 : labelWidth) * 8,
                (continuous ? labelLength : labelLength - 1) * 8,
                labelBitmap);
        // A page-by-page job prints one copy per send, because printCopies repeats the send
        // itself. Otherwise the command carries the full copy count.
        if (pageByPage) {
            printCommands.setCopies(1);
        } else {
            printCommands.setCopies(copies);
        }
        // A write that fails (no channel, or the link dropped) is caught and this page is not sent.
        try {
            DeviceChannel.getInstance().write(printCommands.build());
        } catch (NullPointerException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues a one-shot update of the preview panels for the paper view's next layout, and only
     * when both portraitPanel and landscapePanel are set. Direction 0 shows the landscape panel.
     * Any other value shows the portrait panel and sizes both previews from the space left below
     * the paper view.
     */
    private void updatePreviewLayout(int direction) {
        if (Objects.nonNull(portraitPanel) && Objects.nonNull(landscapePanel)) {
            consumableView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    consumableView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (direction == 0) {
                        portraitPanel.setVisibility(View.GONE);
                        landscapePanel.setVisibility(View.VISIBLE);
                    } else {
                        portraitPanel.setVisibility(View.VISIBLE);
                        landscapePanel.setVisibility(View.GONE);
                        // 按耗材视图下方剩余高度调整预览区，最高120dp，不足20dp时隐藏
                        int height = (int) (((ViewGroup) consumableView.getParent()).getMeasuredHeight()
                                - (consumableView.getY() + consumableView.getMeasuredHeight()));
                        System.out.println("height .... " + height + "\t min height .... "
                                + DensityUtil.dpToPx(getContext(), 20));
                        // The free space is the parent's height minus the paper view's bottom
                        // edge, capped at 120 dp; under 20 dp the portrait panel is hidden again.
                        // Example: 200 dp free is cut to 120 dp, while 15 dp free hides the panel,
                        // though both previews still get that 15 dp height.
                        if (height >= DensityUtil.dpToPx(getContext(), 120)) {
                            height = (int) DensityUtil.dpToPx(getContext(), 120);
                        } else if (height < DensityUtil.dpToPx(getContext(), 20)) {
                            portraitPanel.setVisibility(View.GONE);
                        }
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
                        topPreview.setLayoutParams(params);
                        bottomPreview.setLayoutParams(params);
                    }
                    Log.e(TAG, "top >>> " + consumableView.getTop() + "\t y >>> " + consumableView.getY());
                }
            });
        }
    }

    /**
     * Enlarges the selection, with the same no-selection prompt as alignRight.
     */
    private void zoomIn() {
        try {
            labelView.enlargeSelected();
        } catch (AppException e) {
            MessageUtils.showSnackbar(labelView, getString(R.string.str_please_selected_content));
        }
    }

    /**
     * Shrinks the selection, with the same no-selection prompt as alignRight.
     */
    private void zoomOut() {
        try {
            labelView.shrinkSelected();
        } catch (AppException e) {
            MessageUtils.showSnackbar(labelView, getString(R.string.str_please_selected_content));
        }
    }

    /**
     * Rebuilds the editor from a saved Label in a fixed order: name, border (loaded
     * asynchronously), elements, size and continuity, direction, then consumable. The consumable
     * comes after setLabelSize, so its bitmap is applied with the label's continuity.
     */
    private void restoreLabel(Label label) {
        templateName = label.getName();
        // A stored direction of 16 is treated as 0; any other stored value is passed through
        // unchanged.
        int entryPaperDirection = label.getPaperDirection() == 16 ? 0 : label.getPaperDirection();
        if (Objects.nonNull(label.getBorderPath()) && !label.getBorderPath().isEmpty()) {
            loadBorder(label.getBorderPath());
        }
        labelView.setLabel(label);
        setLabelSize(label.getWidth(), label.getHeight(), label.isContinuity());
        applyPaperDirection(entryPaperDirection);
        setConsumable(label.getConsumable());
    }

    /**
     * Updates size and continuity only while consumableView exists, then resizes the paper view.
     * The EventBus message with what 303 is posted in every case, carrying continuity in obj,
     * width in arg1 and the labelLength field in arg2. action in this class has no case for 303,
     * so only other subscribers react to it.
     */
    public void setLabelSize(int width, int length, boolean isContinuous) {
        if (Objects.nonNull(consumableView)) {
            labelWidth = width;
            labelLength = length;
            Log.e(TAG, "width - " + labelWidth + "\tlength - " + labelLength);
            continuous = isContinuous;
            consumableView.setContinuity(continuous);
            applyLayoutSize();
        }
        Message message = Message.obtain();
        message.what = 303;
        message.obj = isContinuous;
        message.arg1 = width;
        message.arg2 = labelLength;
        EventBus.getDefault().post(message);
    }

    /**
     * 逐张打印标签
     *
     * @param countDownLatch 打印完成计数
     * @param pageByPage     是否逐张打印（Excel导表、序列号）
     */
    private void printCopies(CountDownLatch countDownLatch, boolean pageByPage) {
        // Sends one page and, in page-by-page mode, chains the next one. Each round hops to the
        // main thread to capture the editor's bitmap, then starts a new thread for the printer
        // write, so the editor is captured again for every page.
        Log.e(TAG, "copies - " + copies);
        // Sleeps 1.5 s on the calling thread before every 20th page. The counter starts at 1, so
        // the first pause comes before page 20, then page 40, and so on.
        if (printedCount % 20 == 0) {
            SystemClock.sleep(1500);
        }
        executors.getMainThread().execute(() -> {
            // The capture happens before finishTextEditing, on the main thread where the view may
            // be read.
            Bitmap labelBitmap = labelView.getBitmap();
            labelView.finishTextEditing();
            new Thread(() -> {
                sendBitmapToPrinter(labelBitmap, printedCount, pageByPage);
                // Each page lowers copies and schedules the next one until copies reaches 0. Every
                // call counts the latch down once, which is why sendPrint sizes the latch to
                // copies in this mode; when closing the dialog stops the pages early, the last one
                // also counts down the pages left unprinted.
                if (pageByPage) {
                    printedCount++;
                    copies--;
                    if (copies > 0) {
                        printCopies(countDownLatch, pageByPage);
                    } else {
                        while (countDownLatch.getCount() > 1) {
                            countDownLatch.countDown();
                        }
                    }
                } else {
                    // A single multi-copy send ends the job, so the counter is reset for the next
                    // one.
                    printedCount = 0;
                }

                countDownLatch.countDown();
            }).start();
        });
    }

    /**
     * A null or empty path clears the paper background at once and leaves consumablePath as it
     * was. Otherwise, on the disk thread, the path is stored, the asset at that path is decoded
     * and then applied on the main thread with the continuity flag current at that point. A
     * missing asset is only logged.
     */
    public void setConsumable(String path) {
        if (Objects.isNull(path) || path.isEmpty()) {
            consumableView.setBackground(null);
            return;
        }
        executors.getDiskIO().execute(() -> {
            try {
                consumablePath = path;
                Log.i(TAG, "consumable path - " + consumablePath);
                InputStream is = Objects.requireNonNull(getActivity()).getAssets().open(path);
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                is.close();
                // Decoding stays on the disk thread; only the view update is posted to the main
                // thread.
                executors.getMainThread().execute(() -> {
                    consumableView.setBitmapContinuous(bitmap, continuous);
                });

            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Read by sendBitmapToPrinter on a print thread to choose the gap for gap paper.
     */
    public void setLowEnd(boolean isLowEnd) {
        lowEndPrinter = isLowEnd;
    }

    /**
     * Shows the download dialog, then requests the font list on the network executor. The response
     * goes to a FontDownloadCallback holding this fragment, the missing fonts keyed by name, the
     * dialog and the callback.
     */
    public void fetchFontList(HashMap<String, Unit> unDownloadFonts, ActionCallback callback) {
        DownloadDialog dialog = new DownloadDialog(getContext());
        dialog.show();
        executors.getNetworkIO().execute(() -> {
            // 加载字体库
            fontService.post("https://www.label-vendor.example/api/font/list?userName=user@mail.example", new
                    FontDownloadCallback(this, unDownloadFonts, dialog, callback));
        });

    }

    /**
     * Main-thread EventBus handler for the Message codes this screen reacts to. 304 opens the
     * consumable picker, 10001 starts the guide chain, 306 launches the scanner for request 1004,
     * 300 runs keydown, 301 resizes the label and 302 runs the font check on a label. Other codes
     * are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void action(Message msg) {
        switch (msg.what) {
            case 304:
                // 更改耗材尺寸
                showPopup();
                break;
            case 10001:
                // 指引用户仿真编辑区
                showEditGuide();
                break;
            case 306:
                // 扫描功能
                startActivityForResult(new Intent(getActivity(), CaptureActivity.class), 1004);
                break;
            case 300:
                keydown(msg.arg1);
                break;
            // Missing bundle keys fall back to the current width, length and continuity, so a
            // sender can change just one of them.
            case 301: {
                Bundle bundle = msg.getData();
                int width = bundle.getInt("label_width", labelWidth);
                int length = bundle.getInt("label_length", labelLength);
                boolean isContinuous = bundle.getBoolean("paper_type", continuous);
                this.setLabelSize(width, length, isContinuous);
                break;
            }
            case 302: {
                Label label = (Label) msg.obj;
                checkLabelFonts(label);
                break;
            }
        }
    }

    /**
     * Sticky subscription, so the most recent sticky Message is delivered on registration, even if
     * it was posted before this fragment existed. Only what 3000 with a non-null Boolean obj is
     * handled, and only once pointLayout is bound.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void appVersionNotify(Message message) {
        if (message.what == 3000 && Objects.nonNull(message.obj)) {
            if (Objects.nonNull(pointLayout)) {
                pointLayout.setShowPoint((Boolean) message.obj);
            }
        }
    }

    /**
     * Also reached through action for code 300. With elements on the editor it asks whether to
     * save before the activity closes; an empty editor closes the activity immediately.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void keydown(Integer i) {
        if (labelView.getChildCount() > 0) {
            View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_prompt, null, false);
            TextView cancelBtn = contentView.findViewById(R.id.btn_cancel);
            TextView saveBtn = contentView.findViewById(R.id.btn_save);
            TextView notSaveBtn = contentView.findViewById(R.id.btn_notsave);
            Dialog dialog = DialogUtils.buildDialog(getActivity(), "", "", "", "",
                    contentView, null, null, null);
            cancelBtn.setOnClickListener((v) -> {
                dialog.dismiss();
            });
            // Save writes the temporary template on the disk thread, and the activity is finished
            // from the finally block even when saving fails.
            saveBtn.setOnClickListener((v) -> {
                executors.getDiskIO().execute(() -> {
                    try {
                        saveTemporaryTemplate();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        dialog.dismiss();
                        getActivity().finish();
                    }
                });
            });
            // Not saving skips the temporary template and closes the activity straight away.
            notSaveBtn.setOnClickListener((v) -> {
                dialog.dismiss();
                getActivity().finish();
            });
            dialog.show();
        } else {
            getActivity().finish();
        }
    }

    /**
     * Results other than RESULT_OK are ignored before any request code is examined. The handled
     * requests are 1001 (logo id), 1004 (scanned paper code), and 1005 and 1006 (photo pick and
     * crop).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 1001:
                // 添加logo
                if (data == null) {
                    return;
                }
                // A logo result adds a RESIMAGE asset image, the same call the logo picker dialog
                // in onItemClick makes; an empty or missing imageId adds nothing.
                String resId = data.getStringExtra("imageId");
                if (resId != null && resId.length() > 0) {
                    labelView.addDefaultAssetImage("RESIMAGE", resId);
                }
                break;
            case 1004:
                // 扫描结果
                Bundle bundle = data.getExtras();
                // The scan result carries the code string and a BarcodeFormat ordinal. An empty
                // code shows a scan-failure toast and stops here.
                String paperCode = bundle.getString("result");
                int scanType = bundle.getInt("type");
                BarcodeFormat kind = BarcodeFormat.values()[scanType];
                Log.e(TAG, "type >>> " + scanType);
                if (paperCode == null || paperCode.isEmpty()) {
                    MessageUtils.showToast(getContext(), "扫描失败");
                    return;
                }
                // Looks the code up in the bundled ConsumableModule.json on the disk thread. Dots
                // are stripped from each paper_code before comparing, so a stored 12.34 matches a
                // scanned 1234. The first match sets size and consumable on the main thread.
                executors.getDiskIO().execute(() -> {
                    try {
                        AssetManager assetManager = getContext().getAssets();
                        InputStream is = assetManager.open("ConsumableModule.json");
                        byte[] bytes = new byte[4086];
                        int length;
                        StringBuilder stringBuilder = new StringBuilder();
                        while ((length = is.read(bytes, 0, bytes.length)) != -1) {
                            stringBuilder.append(new String(bytes, 0, length, "utf8"));
                        }
                        is.close();
                        List<ConsumableModule> consumableModules = new Gson().fromJson(stringBuilder.toString(),
                                new TypeToken<List<ConsumableModule>>() {
                                }.getType());
                        for (ConsumableModule module : consumableModules) {
                            if (module.getPaper_code().replace(".", "").equals(paperCode)) {
                                executors.getMainThread().execute(() -> {
                                    Log.e(TAG, "consumable path >>> " + module.getConsumable());
                                    // Width and length are parsed from strings. The paper counts
                                    // as continuous unless paper_str is exactly 间隙纸. setLabelSize
                                    // comes first, so setConsumable uses the new continuity.
                                    setLabelSize(Integer.parseInt(module.getWidth()), Integer.parseInt(module.getLength()), !module.getPaper_str().equals("间隙纸"));
                                    setConsumable(module.getConsumable());
                                });
                                // Leaving the task after the first match means the
                                // unsupported-label toast below appears only when no module
                                // matched.
                                return;
                            }
                        }
                        // Toasts need the main thread; this runs on the disk thread.
                        executors.getMainThread().execute(() -> MessageUtils.showToast(getContext(), "不支持该标签"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                break;
            case 1005:
            case 1006:
                //添加图片
                handleImagePicked(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cv_change_edit_mode:
                // 切换横纵向
                int changeFlag;
                // The direction only toggles between 0 and 1; any nonzero direction switches to 0.
                if (consumableView.getPaperDirection() == 0) {
                    changeFlag = 1;
                } else {
                    changeFlag = 0;
                }
                applyPaperDirection(changeFlag);
                break;
            case R.id.ll_print: {
                // 打印按钮
                copies = (int) SharedPrefsUtils.get(getContext(), "copy", 1);
                // copies is reloaded from the copy preference (default 1) on each tap, before
                // sendPrint decides whether to print or open the connection screen.
                sendPrint();
            }
            break;
            case R.id.ll_setting: {
                // 跳转设置
                Intent intent = new Intent(getContext(), SettingActivity.class);
                startActivity(intent);
            }
            break;
            case R.id.ll_template: {
                // 跳转模板
                Intent intent = new Intent(getContext(), TemplateActivity.class);
                startActivity(intent);
            }
            break;
            case R.id.smv_multiple:
                // 多选
                singleButton.setChecked(false);
                // The other mode button is unchecked first, and the editor's selection mode
                // changes only when the tapped button reports checked.
                if (multipleButton.isChecked()) {
                    labelView.setSelects(true);
                }
                break;
            case R.id.smv_single:
                // 单选
                multipleButton.setChecked(false);
                if (singleButton.isChecked()) {
                    labelView.setSelects(false);
                }
                break;
            case R.id.smv_clear:
                confirmClear();
                break;
            case R.id.smv_copy:
                copySelected();
                break;
            case R.id.smv_delete:
                deleteSelected();
                break;
            case R.id.smv_left:
                // 对齐(左、上)
                alignLeft();
                break;
            case R.id.smv_center:
                // 对齐(中)
                alignCenter();
                break;
            case R.id.smv_right:
                // 对齐(右、下)
                alignRight();
                break;
            case R.id.smv_enlarge:
                // 放大
                zoomIn();
                break;
            case R.id.smv_narrow:
                // 缩小
                zoomOut();
                break;
            case R.id.smv_new_temp:
                // New template: the negative button clears immediately. The positive one opens the
                // name prompt and clears the editor on the UI thread through the save callback.
                new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.str_tip)).setMessage(getString(R.string.str_new_message))
                        .setNegativeButton(getString(R.string.str_new), (dialog, which) -> {
                            labelView.clearAll();
                        })
                        .setPositiveButton(getString(R.string.str_goto_save), (dialog, which) -> {
                            promptFileName(() -> {
                                getActivity().runOnUiThread(() -> {
                                    labelView.clearAll();
                                });
                            });
                        }).create().show();
                break;
            case R.id.smv_save:
                saveLabelNoCallback();
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // fontService is created before any view exists, so fetchFontList and downloadFont can use
        // it. Registering here lets posted and sticky Messages reach the subscriber methods below.
        fontService = new DownloadManager();
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Builds the add-element grid and reads the saved size before any other setup. Width 15,
        // length 40 and paper_type 0 (not continuous) are the defaults.
        rootView = inflater.inflate(R.layout.main_fragment, container, false);
        menuList = rootView.findViewById(R.id.rv_menus);
        consumableView = rootView.findViewById(R.id.miv_consumable);
        labelView = rootView.findViewById(R.id.layout_main);

        handler = new Handler(Looper.getMainLooper());

        String[] menuTitles = getResources().getStringArray(R.array.menus);
        menus = new ArrayList<>();
        for (int i = 0; i < menuIcons.length; i++) {
            Menu menu = new Menu();
            menu.setRes(menuIcons[i]);
            menu.setTitle(menuTitles[i]);
            menus.add(menu);
        }
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 4, RecyclerView.VERTICAL, false);
        menuList.setLayoutManager(gridLayoutManager);
        gridAdapter = new GridAdapter(getContext(), menus);
        menuList.setAdapter(gridAdapter);

        executors = new AppExecutors();
        labelWidth = (int) SharedPrefsUtils.get(getContext(), "label_width", 15);
        labelLength = (int) SharedPrefsUtils.get(getContext(), "label_length", 40);
        // paper_type is stored as an int, and only 1 means continuous paper.
        continuous = (int) SharedPrefsUtils.get(getContext(), "paper_type", 0) == 1;

        // applyLayoutSize sizes the paper view with the loaded values, then setLabelSize applies
        // them again and posts the size message.
        applyLayoutSize();
        setLabelSize(labelWidth, labelLength, continuous);

        // From Android M on, initAll waits until the listed permissions are granted, continuing in
        // onRequestPermissionsResult with request 101. Earlier versions initialize straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> deniedPermissions = PermissionUtils.getDeniedPermissions(getActivity(), new String[]{"android:write_external_storage", "android:camera"});
            if (deniedPermissions.size() > 0) {
                requestPermissions(deniedPermissions.toArray(new String[0]), 101);
            } else {
                initAll();
            }
        } else {
            initAll();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Log.e(TAG, "onDestroyView()");
        // Unregisters from EventBus and cancels pending font downloads before the two view
        // references are cleared.
        EventBus.getDefault().unregister(this);
        if (Objects.nonNull(fontService)) {
            fontService.cancelAll();
        }
        labelView = null;
        consumableView = null;
        super.onDestroyView();
    }

    /**
     * Grid positions follow menuIcons: text, QR code, barcode, shape, logo, border, time, image.
     * Text, QR code, barcode and time are added directly with default content; the others open a
     * picker first.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        switch (position) {
            case 0:
                // 文本
                labelView.addDefaultText(getString(R.string.str_double_click_to_edit_text));
                break;
            case 1:
                // 二维码
                labelView.addDefaultQrCode("Hello");
                break;
            // The barcode type comes from barcode_type_key (default EAN8) and only decides the
            // sample digits, through barcodeSample.
            case 2:
                // 条形码
                labelView.addDefaultBarcode(barcodeSample((String) SharedPrefsUtils.get(getContext(), "barcode_type_key", "EAN8")));
                break;
            case 3:
                // 外形
                showShapeDialog();
                break;
            // The logo dialog calls back with an asset id, and an empty id adds nothing.
            case 4:
                // logo
                LogoPickerDialog picturePickerDialog = new LogoPickerDialog(getActivity());
                picturePickerDialog.setListener(resId -> {
                    if (resId != null && resId.length() > 0) {
                        labelView.addDefaultAssetImage("RESIMAGE", resId);
                    }
                });
                picturePickerDialog.show();
                break;
            case 5:
                // 边框
                showBorderDialog();
                break;
            case 6:
                // 时间
                labelView.addCurrentTime();
                break;
            case 7:
                // 图片
                Intent intent = new Intent(Intent.ACTION_PICK);
                // The gallery result comes back as request 1005 and continues in
                // handleImagePicked.
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(intent, 1005);
                break;
        }
    }

    /**
     * Only request 101 is handled. If any permission is denied, a warning dialog is shown, and
     * confirming it finishes the activity after a 3 s sleep on the network executor, keeping the
     * wait off the main thread. A full grant runs initAll.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (101 == requestCode) {
            if (!PermissionUtils.allGranted(grantResults)) {
                DialogUtils.showPermissionWarning(
                        getActivity(),
                        getString(R.string.str_bluetooth_discovery_peripherals),
                        1,
                        (dialog, which) -> {
                            Toast.makeText(getActivity(), getString(R.string.str_missing_storage_rights), Toast.LENGTH_SHORT).show();
                            executors.getNetworkIO().execute(() -> {
                                SystemClock.sleep(3000);
                                Objects.requireNonNull(getActivity()).finish();
                            });
                        });
            } else {
                initAll();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Objects.nonNull(pointLayout)) {
            // The update dot shows when a new app version is flagged, or when the printer is
            // connected and new firmware is flagged. pointLayout is null until initAll has run, so
            // nothing happens before that.
            if ((boolean) SharedPrefsUtils.get(getContext(), "app_new_version_key", false) ||
                    (DeviceChannel.getInstance().isConnected() && (boolean) SharedPrefsUtils.get(getContext(), "firmware_new_version_key", false))) {
                pointLayout.setShowPoint(true);
            } else {
                pointLayout.setShowPoint(false);
            }

        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        Log.e(TAG, "onSaveInstanceState()");
        // 保存当前未保存的对象到缓存文件
        saveTemporaryTemplate();
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        // Preferences are written on every stop, not only when the activity finishes.
        savePrefs();
        super.onStop();
    }

    /**
     * Guide pointing at the continuity option. It adds a text layer to the target's left, shifted
     * 10 dp further left, and the continuity paper picture scaled to fill the screen width left
     * over. Example: a 1080 px screen, a 300 px target and 10 dp at 30 px give 1080 − 300 − 60 =
     * 720 px, so a 360 px wide picture is scaled by 2.
     */
    void showContinuityGuide(View view, GuideBuilder.GuideListener dismissListener) {
        GuideBuilder builder = new GuideBuilder();
        builder.setTarget(view);
        builder.setRadius(150);
        builder.setPadding(20);
        builder.setHoleShape(0);
        builder.setListener(dismissListener);
        LeftLayer textLayer = new LeftLayer(getString(R.string.str_click_this_setter_continuity), 3, 32);
        textLayer.setOffsetX((int) -DensityUtil.dpToPx(getContext(), 10));
        builder.addItem(textLayer);

        Bitmap gapPaperBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_continuity);
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        int w = metrics.widthPixels - view.getMeasuredWidth() - (int) (DensityUtil.dpToPx(getContext(),
                10) * 2);
        float scale = (float) w / gapPaperBitmap.getWidth();
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);

        Bitmap bitmapResult = Bitmap.createBitmap(gapPaperBitmap, 0, 0, gapPaperBitmap.getWidth(), gapPaperBitmap.getHeight(), matrix, true);

        // The paper layer carries the scaled picture and is raised by 20 dp.
        PaperLayer paperLayer = new PaperLayer(getString(R.string.str_continuity), bitmapResult, 3, 48);
        paperLayer.setOffsetY((int) -DensityUtil.dpToPx(getContext(), 20));
        builder.addItem(paperLayer);
        builder.build().show(getActivity());
    }

    /**
     * 展示缝隙提示
     */
    void showGapGuide(Rect target, Bitmap gapBitmap, GuideBuilder.GuideListener dismissListener) {
        // Same guide style as showContinuityGuide, but aimed at a screen Rect rather than a view.
        // The text layer is shifted 10 dp right, and the supplied gap picture is raised 40 dp.
        GuideBuilder builder = new GuideBuilder();
        builder.setTarget(target);
        builder.setRadius(150);
        builder.setPadding(20);
        builder.setHoleShape(0);
        builder.setListener(dismissListener);
        LeftLayer textLayer = new LeftLayer(getString(R.string.str_click_this_setter_gap), 3, 32);
        textLayer.setOffsetX((int) DensityUtil.dpToPx(getContext(), 10));
        builder.addItem(textLayer);
        PaperLayer paperLayer = new PaperLayer(getString(R.string.str_gap), gapBitmap, 3, 16);
        paperLayer.setOffsetY((int) -DensityUtil.dpToPx(getContext(), 40));
        builder.addItem(paperLayer);
        builder.build().show(getActivity());
    }

    /**
     * 展示编辑区提示
     */
    private void showEditGuide() {
        // First step of the guide chain started by message 10001. It highlights the edit area,
        // then showSizeGuide, then showMainGuide, each dismissal opening the next.
        GuideBuilder builder = new GuideBuilder();
        builder.setTarget(labelView);
        builder.setRadius(150);
        builder.setPadding(20);
        builder.setHoleShape(0);
        builder.setListener(new GuideBuilder.GuideListener() {
            @Override
            public void onShown() {
            }

            @Override
            public void onDismiss() {
                // 接着提示缩放手势
                showSizeGuide();
            }
        });
        RightLayer textLayer = new RightLayer(getString(R.string.str_this_show_edit_contents), 32);
        builder.addItem(textLayer);
        builder.build().show(getActivity());
    }

    /**
     * 提示点击打印按钮
     */
    private void showMainGuide() {
        // Last step of the chain, highlighting the print button; dismissing it clears
        // app_show_main_user_guide_key.
        GuideBuilder builder = new GuideBuilder();
        builder.setTarget(printButton);
        builder.setRadius(150);
        builder.setPadding(20);
        builder.setHoleShape(1);
        builder.setOffset(10);
        builder.setListener(new GuideBuilder.GuideListener() {
            @Override
            public void onShown() {

            }

            @Override
            public void onDismiss() {
                SharedPrefsUtils.put(getContext(), "app_show_main_user_guide_key", false);
            }
        });
        TopLayer textLayer = new TopLayer(getString(R.string.str_click_this_print_content), 2, 32);
        builder.addItem(textLayer);
        builder.build().show(getActivity());

    }

    /**
     * 提示选择耗材尺寸
     */
    private void showChangeSizeGuide(View view) {
        // Shown over the consumable size list from showPopup. Dismissing it clears
        // app_show_change_size_user_guide_key.
        GuideBuilder builder = new GuideBuilder();
        builder.setTarget(view);
        builder.setRadius(150);
        builder.setPadding(20);
        builder.setHoleShape(0);
        builder.setListener(new GuideBuilder.GuideListener() {
            @Override
            public void onShown() {
            }

            @Override
            public void onDismiss() {
                SharedPrefsUtils.put(getContext(), "app_show_change_size_user_guide_key", false);
                // The continuity guide, then the gap guide, follow on the list's next layout.
                view.getViewTreeObserver().addOnGlobalLayoutListener(new GapLayoutListener(MainFragment.this));
                // Requesting a layout makes sure another layout pass happens, so the listener just
                // added gets its callback.
                view.requestLayout();
            }
        });
        TopLayer textLayer = new TopLayer(getString(R.string.str_click_this_select_bg), 2, 32);
        builder.addItem(textLayer);
        builder.build().show(getActivity());
    }

    /**
     * 提示对缩放做手势
     */
    private void showSizeGuide() {
        // Second step of the chain. It places a right-side text layer and a scale gesture picture,
        // raised 5 dp, over the edit area; dismissal moves on to showMainGuide.
        GuideBuilder builder = new GuideBuilder();
        builder.setTarget(labelView);
        builder.setRadius(150);
        builder.setPadding(20);
        builder.setHoleShape(0);
        builder.setListener(new GuideBuilder.GuideListener() {
            @Override
            public void onShown() {
            }

            @Override
            public void onDismiss() {
                showMainGuide();
            }
        });
        // 手势图右
        RightLayer textLayer = new RightLayer(getString(R.string.str_gesture_scale_label_show), 32);
        builder.addItem(textLayer);
        // 放大图标
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_scale);
        GestureLayer gestureLayer = new GestureLayer("",
                bitmap,
                2,
                32);

        gestureLayer.setOffsetY((int) -DensityUtil.dpToPx(getContext(), 5));
        builder.addItem(gestureLayer);
        builder.build().show(getActivity());
    }

    /**
     * 对比保存的文本是否能在本地字体找到，找不到则提示使用默认字体或下载
     */
    public void checkLabelFonts(Label label) {
        // Clears the editor right away. On the disk thread it then collects the TEXT and TIME
        // units whose font is neither built in nor in FontDatabase, keyed by font name. Back on
        // the main thread it either restores the label directly or asks whether to use the default
        // font or download the missing ones, restoring afterwards either way. A null label is only
        // logged, and a label with a null unit list leaves the editor cleared.
        if (Objects.nonNull(label)) {
            labelView.clearAll();
            if (Objects.nonNull(label.getUnits())) {
                executors.getDiskIO().execute(() -> {
                    // 记录未添加字体的元素位置、字体
                    FontDao fontDao = FontDatabase.getInstance(getContext()).getFontDao();
                    HashMap<String, Unit> unDownloadFonts = new HashMap<>();
                    for (Unit unit : label.getUnits()) {
                        // Only TEXT and TIME units are checked; every other unit type is skipped.
                        if (!unit.getName().equals("TEXT") && !unit.getName().equals("TIME")) {
                            continue;
                        }
                        // The font name is everything before the first dot, so "Digital.ttf" gives
                        // "Digital", and a name with no dot is used whole.
                        String name = unit.getFont().split("\\.")[0];
                        // Names containing any of the listed built-in names are not looked up, so
                        // only other fonts reach the database query.
                        if (Objects.nonNull(name) && !name.isEmpty()
                                && !name.contains("思源黑体")
                                && !name.contains("默认字体")
                                && !name.contains("伯乐俏皮体")
                                && !name.contains("伯乐学渣体")
                                && !name.contains("伯乐童年体")
                                && !name.contains("傲娇体")
                                && !name.contains("Digital")
                                && Objects.isNull(fontDao.getFontByName(name))) {
                            Log.i(TAG, "name >>> " + name);
                            // Keyed by font name, so several units using the same missing font
                            // leave one entry, holding the last such unit.
                            unDownloadFonts.put(name, unit);
                        }
                    }
                    executors.getMainThread().execute(() -> {
                        Log.i(TAG, "unDownloadFonts size >>> " + unDownloadFonts.size());
                        // 进行下载
                        if (unDownloadFonts.size() > 0) {
                            // 提示未找到字体是否使用默认或下载
                            new AlertDialog.Builder(getContext())
                                    .setTitle(getString(R.string.str_font_no_found))
                                    .setMessage(getString(R.string.str_font_no_found_message))
                                    .setPositiveButton(getString(R.string.str_font_default), ((dialog, which) -> {
                                        // Default: each collected unit gets the default font name
                                        // before the label is restored with it.
                                        for (Unit item : unDownloadFonts.values()) {
                                            item.setFont(getString(R.string.str_font_default));
                                        }
                                        restoreLabel(label);
                                    }))
                                    .setNegativeButton(getString(R.string.str_download), (((dialog, which) -> {
                                        // Download: restoreLabel is passed as fetchFontList's
                                        // callback.
                                        fetchFontList(unDownloadFonts, () -> restoreLabel(label));
                                    })))
                                    .show();
                        } else {
                            // With no missing fonts the label is restored at once, without a
                            // dialog.
                            restoreLabel(label);
                        }
                    });
                });
            }
        } else {
            Log.e(TAG, "标签为null");
        }
    }
}
