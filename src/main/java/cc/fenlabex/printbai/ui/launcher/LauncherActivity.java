/*
 * Splash screen that gates the first launch on the user agreement. In onCreate, a stored
 * first-launch flag decides whether to show the agreement dialog or go straight to the splash
 * timer. The dialog's message has two tappable, underlined red phrases that open the policy
 * screen. Agreeing clears the flag and starts the timer, while declining closes this screen. The
 * timer plays three animated images and, after three seconds, opens the main screen with the
 * launching intent's action and data, and any task still pending is removed when the screen is
 * destroyed.
 */
package cc.fenlabex.printbai.ui.launcher;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import cc.fenlabex.printbai.R;
import cc.fenlabex.printbai.labelio.SharedPrefsUtils;
import cc.fenlabex.printbai.ui.home.MainActivity;
import cc.fenlabex.printbai.ui.privacypolicy.PrivacyPolicyActivity;
import cc.fenlabex.printbai.widget.ContentDialog;

import com.bumptech.glide.Glide;

import lib.ui.style.ActivityStyleHelper;

/**
 * @ClassName LauncherActivity
 * @Description 应用启动界面类，除用户第一次打开app时，其它都不需要用户做任何操作
 */
public class LauncherActivity extends AppCompatActivity {

    /**
     * 启动界面的handler对象
     */
    private Handler handler;

    /**
     * 应用的用户协议弹窗
     */
    private ContentDialog protocolDialog;

    /**
     * 启动界面上的顶部图标
     */
    private ImageView topImage;

    /**
     * 启动界面上的文字logo
     */
    private ImageView textImage;

    /**
     * 启动界面上的底部标志
     */
    private ImageView bottomImage;

    /**
     * Copies the action and data of the intent that launched this screen, so whatever the app was
     * opened with reaches MainActivity. finish() then drops the splash from the back stack, so
     * Back from the main screen does not return here. Posted by startSplashTimer and cancelled in
     * onDestroy.
     */
    private Runnable enterMainTask = () -> {

        Intent intent = new Intent(LauncherActivity.this, MainActivity.class);
        intent.setAction(getIntent().getAction());
        intent.setData(getIntent().getData());
        startActivity(intent);
        overridePendingTransition(R.anim.activity_anim_in, R.anim.activity_anim_out);
        finish();

    };

    /**
     * 给应用的用户协议对话框设置一些显示特效
     * @return 用于用户协议显示的字符序列对象
     */
    private SpannableString buildProtocolText(){
        SpannableString userProtocalMessage = new SpannableString(getString(R.string.str_user_protocal_message));
        String userProtocal = getString(R.string.str_user_protocal);

        //用户协议添加下划线
        UnderlineSpan span = new UnderlineSpan();
        // Each phrase's position comes from searching the localized message for the localized
        // phrase, so every translation of the message must contain that phrase text exactly. All
        // three spans share one range: a phrase of length 6 found at index 10 gets underline,
        // click and colour over characters 10 to 15, with end 16 exclusive.
        int start = userProtocalMessage.toString().indexOf(userProtocal);
        userProtocalMessage.setSpan(span, start, start + userProtocal.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        //用户协议添加点击事件
        userProtocalMessage.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                Intent intent = new Intent(LauncherActivity.this, PrivacyPolicyActivity.class);
                // PrivacyPolicyActivity only tests for "PRIVACY", so this value, like any other
                // value, shows the agreement page.
                intent.putExtra("type","USERPROTOCAL");
                startActivity(intent);
            }
        }, start, start + userProtocal.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        //用户协议加字体颜色
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.RED);
        userProtocalMessage.setSpan(colorSpan, start, start + userProtocal.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String privacyPolicy = getString(R.string.str_pricacy_policy);
        //隐私政策添加下划线
        UnderlineSpan privacySpan = new UnderlineSpan();
        int privacyStart = userProtocalMessage.toString().indexOf(privacyPolicy);
        userProtocalMessage.setSpan(privacySpan, privacyStart, privacyStart + privacyPolicy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        //隐私政策添加点击事件
        userProtocalMessage.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                Intent intent = new Intent(LauncherActivity.this, PrivacyPolicyActivity.class);
                intent.putExtra("type","PRIVACY");
                startActivity(intent);
            }
        }, privacyStart, privacyStart + privacyPolicy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        //隐私政策字体加颜色
        ForegroundColorSpan privacyColorSpan = new ForegroundColorSpan(Color.RED);
        userProtocalMessage.setSpan(privacyColorSpan, privacyStart, privacyStart + privacyPolicy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return userProtocalMessage;
    }

    /**
     * 设置启动界面的定时器，一定时间后进入app的主界面
     */
    private void startSplashTimer(){
        //加载启动界面的GIF动画
        Glide.with(this).load(R.drawable.gif_laucher_top).into(topImage);
        Glide.with(this).load(R.drawable.gif_laucher_text).into(textImage);
        Glide.with(this).load(R.drawable.gif_laucher_bottom).into(bottomImage);
        //设置的3秒后启动主界面
        handler = new Handler(getMainLooper());
        // The handler runs on the main looper, so enterMainTask runs on the UI thread. This same
        // Runnable instance is the one that onDestroy removes.
        handler.postDelayed(enterMainTask, 3000);
    }

    /**
     * 显示应用用户协议弹框
     */
    private void showUserProtocolDialog(){
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_user_protocal, null);
        //显示用户协议的弹框
        protocolDialog = new ContentDialog(this);
        //设置能显示的用户协议接线
        protocolDialog.setContentView(contentView);
        protocolDialog.show();

        TextView tvMessage =  contentView.findViewById(R.id.tv_message);
        tvMessage.setText(buildProtocolText());
        // LinkMovementMethod is what routes taps on the text to the ClickableSpan handlers.
        // Without it the two phrases would be coloured but not clickable.
        tvMessage.setMovementMethod(LinkMovementMethod.getInstance());

        //设置用户同意按钮
        TextView tvIAgree = contentView.findViewById(R.id.tv_i_agree);
        //设置用户不同意按钮
        TextView tvDonotUse = contentView.findViewById(R.id.tv_do_not_use);
        tvIAgree.setOnClickListener(v -> {
            // Storing false makes onCreate skip the dialog on later launches. The timer starts
            // only here, after consent.
            SharedPrefsUtils.put(this, "app_for_the_first_time", false);
            protocolDialog.dismiss();
            startSplashTimer();
        });

        // Declining stores nothing, so the dialog appears again on the next launch. No timer was
        // started, so handler stays null.
        tvDonotUse.setOnClickListener(v -> finish());
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it is in effect when the window and views are
        // created.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        ActivityStyleHelper.applyStyle(this);
        setContentView(R.layout.activity_launcher);

        topImage = findViewById(R.id.iv_laucher);
        textImage = findViewById(R.id.iv_laucher_text);
        bottomImage = findViewById(R.id.iv_laucher_bottom);

        //用户第一次启动app，需留意用户协议
        if ((boolean)SharedPrefsUtils.get(this, "app_for_the_first_time", true)) {
            // A missing flag defaults to true, so a fresh install takes this branch.
            showUserProtocolDialog();
        }else {
            //非第一次启动，直接开始启动timer，3秒钟后进入app的主界面
            startSplashTimer();
        }
    }

    @Override
    protected void onDestroy() {
        // 用户未同意协议就退出时，定时器尚未创建
        if (handler != null) {
            // Cancels a pending enterMainTask, so leaving during the three-second wait does not
            // open MainActivity afterwards.
            handler.removeCallbacks(enterMainTask);
        }
        super.onDestroy();
    }
}
