/*
 * Image view showing a printer battery state: setElectricQuantity maps a level code to a mipmap
 * icon and resizes the view, larger for code -2.
 */
package cc.fenlabex.printbai.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import cc.fenlabex.printbai.R;

import app.util.common.DensityUtil;

@SuppressLint({"AppCompatCustomView"})
public class BatteryView extends ImageView {
    // When true, setElectricQuantity ignores every call, keeping the current level, size and icon;
    // nothing in this class changes it.
    private boolean locked;
    private int level;

    public BatteryView(Context context) {
        this(context, null);
    }

    public BatteryView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BatteryView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

    }

    public int getLevel() {
        return level;
    }

    /**
     * 设置电池视图为指定电量
     * @param level -1: 0电量
     *          0: 低
     *          1: 中
     *          2: 高
     *          3: 充电
     *          其他: 未连接
     */
    public void setElectricQuantity(int level) {
        if (!locked) {
            this.level = level;
            // Requires layout params to exist already, so the view must have been added to a
            // parent or given params before the first call.
            ViewGroup.LayoutParams params = getLayoutParams();
            // Code -2 gets a 33dp square and every other code 24dp; -2 has no case below, so it
            // shows the disconnect icon at the larger size.
            if (level == -2) {
                params.width = (int) DensityUtil.dpToPx(getContext(), 33);
                params.height = (int) DensityUtil.dpToPx(getContext(), 33);
            } else {
                params.width = (int) DensityUtil.dpToPx(getContext(), 24);
                params.height = (int) DensityUtil.dpToPx(getContext(), 24);
            }
            setLayoutParams(params);
            // The disconnect icon is the fallback for any code outside -1 to 3.
            int drawableId = R.mipmap.ic_printer_disconnect;
            switch (level) {
                case -1:
                    drawableId = R.mipmap.ic_electric_quantity_low_0;
                    break;
                case 0:
                    drawableId = R.mipmap.ic_electric_quantity_low;
                    break;
                case 1:
                    drawableId = R.mipmap.ic_electric_quantity_medium;
                    break;
                case 2:
                    drawableId = R.mipmap.ic_electric_quantity_high;
                    break;
                case 3:
                    drawableId = R.mipmap.ic_charge_electric_quantity_high;
                    break;
                default:
                    break;
            }
            setImageResource(drawableId);
        }
    }
}
