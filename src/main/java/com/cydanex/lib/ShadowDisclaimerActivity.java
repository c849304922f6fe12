/*
 * Puts the container's web view behind a privacy-disclaimer dialog and a storage-permission
 * request. onCreate runs initUI, which calls showDisclaimer unless the NO_SHOW_DISCLAIMER
 * meta-data is set, and then runs requestPermissions. The mIsShowDisclaimer flag set by
 * showDisclaimer decides which path opens the web view. While the dialog is up, only its accept
 * button finishes this activity and calls showWebView; otherwise the permission check or its
 * result callback does so once storage access is granted. Refusing the disclaimer finishes both
 * this and the container activity and ends the process, and so does confirming the dialog shown
 * after a denied permission.
 */
package com.cydanex.lib;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ShadowDisclaimerActivity extends Activity {

    /**
     * Matched in onRequestPermissionsResult so that results for any other request code are
     * ignored.
     */
    private static final int REQUEST_PERMISSION_CODE = 999;
    private static final String TAG = "*** ShadowDisclaimerActivity ***:";
    /**
     * Rebuilt on each requestPermissions call with the storage permissions not yet granted; only
     * its size is read, to decide whether to ask.
     */
    List<String> permissionList = new ArrayList<>();
    /**
     * True only while the disclaimer dialog is shown. It keeps the field default false when
     * showDisclaimer is skipped or decides not to show, and then the permission paths open the web
     * view instead of the accept button.
     */
    boolean mIsShowDisclaimer;
    /**
     * Assigned at the start of onCreate, before initUI builds the ClickableSpan that passes it to
     * ShadowNetwork.jump.
     */
    ShadowDisclaimerActivity shadowDisclaimerActivity;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        shadowDisclaimerActivity = this;
        // Must run before requestPermissions, because it sets mIsShowDisclaimer, which the
        // permission paths read when they decide whether to open the web view themselves.
        initUI();

        requestPermissions();

    }


    private void initUI() {

        // requestWindowFeature only takes effect before any content is set, so it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        RelativeLayout mContainerRelativeLayout = new RelativeLayout(this);
        mContainerRelativeLayout.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
        String NoShowDisclaimerKey = "NO_SHOW_DISCLAIMER";
        String NoShowDisclaimerValue = ShadowUtils.getMetaDataValueByKey(Shadow.sharedInstance().getContainerActivity(),NoShowDisclaimerKey);

        // Null, an empty string and the literal text "null" all count as unset, so the disclaimer
        // logic runs unless a real value is configured.
        if (NoShowDisclaimerValue == null || "".equals(NoShowDisclaimerValue) || "null".equals(NoShowDisclaimerValue)) {

            showDisclaimer();

        }
    }

    private void showDisclaimer() {
        PackageManager packageManager = getPackageManager();
        // The app label from the manifest is inserted three times into the message below.
        String appName = getApplicationInfo().loadLabel(packageManager).toString();

        String  disclaimerString = "欢迎使用 " + appName + "APP ！\n\n"
                + appName + "APP 非常重视用户隐私的保护，在您使用 " + appName + "APP 前，请您认真阅读《用户隐私声明》的全部内容。您同意并接受全部内容后可开始使用我们的服务。\n\n详情请查看完整版";

        String originalDisclaimerLinkString = "《用户隐私声明》";

        // The link text is appended after the message, so spans can be placed by plain lengths. If
        // the message were 100 chars, the black span covers 0 to 100 and the 8-char link covers
        // 100 to 108.
        SpannableString disclaimerSpannableString = new SpannableString(disclaimerString + originalDisclaimerLinkString);

        final int startColorIndex = 0;
        final int endColorIndex = disclaimerString.length();
        final int startLinkIndex = disclaimerString.length();
        final int endLinkIndex = (disclaimerString + originalDisclaimerLinkString).length();

        disclaimerSpannableString.setSpan(new ForegroundColorSpan(Color.BLACK), startColorIndex, endColorIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        disclaimerSpannableString.setSpan(new ForegroundColorSpan(Color.BLUE), startLinkIndex, endLinkIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        disclaimerSpannableString.setSpan(new UnderlineSpan(), startLinkIndex, endLinkIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ClickableSpan linkClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Tapping the link opens the bundled disclaimer.html asset through ShadowNetwork,
                // with this activity as the host.
                ShadowNetwork.sharedInstance().jump(shadowDisclaimerActivity, "file:///android_asset/disclaimer.html");
            }

        };
        disclaimerSpannableString.setSpan(linkClickableSpan, startLinkIndex, endLinkIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Any web URL that appears in the text also becomes a tappable link.
        Linkify.addLinks(disclaimerSpannableString, Linkify.WEB_URLS);

        TextView disclaimerTextView = new TextView(this);
        disclaimerTextView.setPadding(50,50,50,50);
        disclaimerTextView.setText(disclaimerSpannableString);
        disclaimerTextView.setTextSize(12);
        // LinkMovementMethod is what delivers taps to the ClickableSpan; without it the link is
        // drawn but does nothing.
        disclaimerTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // 未配置 NO_EVERY_TIME_SHOW_DISCLAIMER 时每次都显示，否则按 SharedPreferences 中的记录判断是否还需显示
        // sharedPreferences for read and write
        SharedPreferences sharedPreferences = getSharedPreferences("is_show_user_disclaimer_sp", Context.MODE_PRIVATE);

        String NoEveryTimeShowDisclaimerKey = "NO_EVERY_TIME_SHOW_DISCLAIMER";
        String NoEveryTimeShowDisclaimerValue = ShadowUtils.getMetaDataValueByKey(Shadow.sharedInstance().getContainerActivity(),NoEveryTimeShowDisclaimerKey);

        if (NoEveryTimeShowDisclaimerValue == null || "".equals(NoEveryTimeShowDisclaimerValue) || "null".equals(NoEveryTimeShowDisclaimerValue)) {
            //每次都显示
            mIsShowDisclaimer = true;

        }else{
        //是否还需显示判断
            mIsShowDisclaimer = sharedPreferences.getBoolean("is_show_user_disclaimer", true);
        }
        if (mIsShowDisclaimer) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Not cancelable, so the back key or an outside tap cannot dismiss it; the user must
            // pick one of the two buttons.
            builder.setCancelable(false);
            builder.setTitle("用户隐私声明");
            builder.setView(disclaimerTextView);
            builder.setNegativeButton("拒绝并退出", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    ShadowDisclaimerActivity.this.finish();
                    Shadow.sharedInstance().getContainerActivity().finish();
                    // Both activities are finished first, then the whole process is ended.
                    System.exit(0);


                }
            });
            builder.setPositiveButton("同意并继续", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    // Storing false makes later launches skip the dialog, but only when
                    // NO_EVERY_TIME_SHOW_DISCLAIMER is configured; otherwise this preference is
                    // never read. apply() writes in the background.
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("is_show_user_disclaimer", false);
                    editor.apply();
                    ShadowDisclaimerActivity.this.finish();
                    // With the dialog up, the permission paths skip opening the web view, so
                    // accepting is what opens it here.
                    Shadow.sharedInstance().showWebView(Shadow.sharedInstance().getContainerActivity());

                }
            });
            AlertDialog alertDialog = builder.create();

            // getButton returns the buttons only after the dialog is shown, so the styling below
            // follows show().
            alertDialog.show();
            // Reads AlertDialog's private mAlert and its mTitleView through reflection. Only the
            // two checked reflection exceptions are caught; on those the trace is printed and the
            // title keeps its default color.
            try {
                // 通过反射修改标题颜色
                Field f1 = AlertDialog.class.getDeclaredField("mAlert");
                f1.setAccessible(true);
                Object obj = f1.get(alertDialog);
                Field f2 = obj.getClass().getDeclaredField("mTitleView");
                f2.setAccessible(true);
                TextView textView = (TextView) f2.get(obj);
                textView.setTextColor(Color.BLACK);
            } catch (IllegalAccessException | NoSuchFieldException e) {
                e.printStackTrace();
            }

            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
        }

    }

    private void requestPermissions() {
        String[] permissionArray = { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };
        // Runtime permission checks exist only from API 23 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionList.clear();
            for (int i = 0; i < permissionArray.length; i++) {
                if (ActivityCompat.checkSelfPermission(getApplication(), permissionArray[i]) != PackageManager.PERMISSION_GRANTED) {
                    permissionList.add(permissionArray[i]);
                }
            }
            // All of permissionArray is requested, not only the missing entries; the answer comes
            // back through onRequestPermissionsResult with code 999.
            if (permissionList.size() > 0) {
                // 申请存储权限
                ActivityCompat.requestPermissions(this, permissionArray, REQUEST_PERMISSION_CODE);
            }
            else 
            {
                // Everything is already granted, so the web view opens here unless the disclaimer
                // dialog is up and its accept button will do it.
                if (!mIsShowDisclaimer) {
                    ShadowDisclaimerActivity.this.finish();
                    Shadow.sharedInstance().showWebView(Shadow.sharedInstance().getContainerActivity());
                }
            }
        }
        else if (!mIsShowDisclaimer) {
            // Below API 23 the permissions come with the install, so the gate opens the web view.
            ShadowDisclaimerActivity.this.finish();
            Shadow.sharedInstance().showWebView(Shadow.sharedInstance().getContainerActivity());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (REQUEST_PERMISSION_CODE == requestCode) {
            boolean isDeniedPermission = false;
            // Any single denied entry sets the flag. An empty grantResults array sets nothing and
            // so follows the granted path.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    isDeniedPermission = true;

                }
            }
            if (isDeniedPermission) {

                // Non-cancelable; its only button opens this app's details page in system settings
                // and then ends the process.
                new AlertDialog.Builder(this).setMessage("如要继续使用该应用，请到应用设置页面开启相应的权限。按 确认 按钮将退出应用并进入设置界面！")
                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The package: URI names which app the settings screen shows.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                        ShadowDisclaimerActivity.this.finish();
                        Shadow.sharedInstance().getContainerActivity().finish();
                        System.exit(0);
                    }
                }).setCancelable(false).create().show();
            }
            else
            {
                // Same rule as in requestPermissions: only open the web view when the disclaimer
                // dialog is not waiting for an answer.
                if (!mIsShowDisclaimer) {
                    ShadowDisclaimerActivity.this.finish();
                    Shadow.sharedInstance().showWebView(Shadow.sharedInstance().getContainerActivity());
                }
            }
        }

    }
}
