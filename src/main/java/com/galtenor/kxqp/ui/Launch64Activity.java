/*
 * Decides what happens when this activity opens. On Android 11 and later, if the obb folder cannot
 * be listed, it first asks for the install-unknown-apps permission, unless the user chose not to
 * be asked again. handleLaunch then checks whether the base package, this package's name without
 * ".b32", is installed. If it is installed, the launcher entry may be disabled and the base app is
 * started; if not, a dialog offers to open the market for it. keepAlive, set from
 * showDownloadDialog, tells the obb dialog's dismiss listener whether to leave the activity open,
 * and the download dialog's own dismissal finishes the activity 200 ms later through
 * finishHandler.
 */
package com.galtenor.kxqp.ui;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.mibelor.dialog.CommonDialog;
import com.mibelor.gspace.b32.R;
import com.galtenor.kxqp.dialog.AppMarketUtil;
import com.galtenor.kxqp.dialog.CustomNoticeDialogUtil;

import java.io.File;

public class Launch64Activity extends FragmentActivity {
    private Context activity;
    private boolean isInstalled;
    private boolean keepAlive;
    private CommonDialog obbDialog;

    /**
     * super is not called, so nothing is saved; after recreation the activity starts again from
     * onCreate without restored fragment state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    // region Activity onCreate
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("Launch64Activity", String.format("Launch64Activity/onCreate:thread(%s)",
                Thread.currentThread().getName()));
        activity = this;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The content is an empty FrameLayout; everything the user sees comes from dialogs.
        setContentView(new FrameLayout(activity));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {//Android 11
            boolean canReadObb = canReadObb();
            Log.d("Launch64Activity", String.format("Launch64Activity/onCreate:thread(%s) " +
                    "canReadObb(%s)", Thread.currentThread().getName(), canReadObb));
            if (!canReadObb) {
                LayoutInflater inflater = LayoutInflater.from(activity);
                View view = inflater.inflate(R.layout.common_checkbox_textview, null, false);
                final android.content.SharedPreferences spf=activity.getSharedPreferences("assistant_app_obb_permission_dialog", Context.MODE_PRIVATE);
                // The checkbox value is saved as soon as it changes, so ticking it and pressing
                // either button skips this prompt on later launches.
                boolean doNotShowAgain=spf.getBoolean("do_not_show_again",false);
                CheckBox checkBox = view.findViewById(R.id.checkbox);
                checkBox.setChecked(doNotShowAgain);
                checkBox.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(android.widget.CompoundButton compoundButton, boolean b) {
                        spf.edit().putBoolean("do_not_show_again",b).apply();
                    }
                });
                // With the box ticked earlier, the launch goes ahead even though the obb folder
                // still cannot be read.
                if (doNotShowAgain){
                    handleLaunch();
                }else {
                    CommonDialog dialog = new CommonDialog.Builder()
                            .setTitle("提示")
                            .setMessage("Android 11 系统安装Obb需要开启辅包的'安装未知应用'权限")
                            .setCustomView(view)
                            .setLeftButtonText("取消")
                            .setRightButtonText("去开启")
                            .setLeftButtonListener(new CommonDialog.ButtonListener() {
                                @Override
                                public void onClick(DialogFragment dialogFragment) {
                                    // Closes the dialog before launching; dismissing it also runs
                                    // the dismiss listener, which finishes the activity unless the
                                    // launch keeps it open for a prompt.
                                    dialogFragment.dismiss();
                                    handleLaunch();
                                }
                            }).setRightButtonListener(new CommonDialog.ButtonListener() {
                        @Override
                        public void onClick(DialogFragment dialogFragment) {
                            // Opens the system settings page for this package. The activity stays
                            // open, and onRestart checks access again when the user comes back.
                            Uri uri = Uri.parse("package:" + activity.getPackageName());
                            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Any dismissal finishes this activity, whichever button was used,
                            // unless the launch that followed keeps it open for its prompt.
                            if (!keepAlive) {
                                finish();
                            }
                        }
                    }).build();
                    dialog.show(getSupportFragmentManager(), "ObbPermissionDialog");
                    // Kept so that onRestart can close it once access is granted.
                    obbDialog = dialog;
                }
            } else {
                handleLaunch();
            }
        } else {
            handleLaunch();
        }
    }

    /**
     * Access counts as granted when the parent of this app's obb folder exists and lists at least
     * one entry; an empty or unreadable folder counts as no access.
     */
    private boolean canReadObb() {
        File dirObb = getObbDir();
        File dirObbParent = new File(dirObb.getParent());
        if (dirObbParent.exists()) {
            File[] files = dirObbParent.listFiles();
            if (files != null && files.length > 0) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            boolean canReadObb = canReadObb();
            Log.d("Launch64Activity", String.format("Launch64Activity/onRestart:thread(%s) " +
                    "canReadObb(%s)", Thread.currentThread().getName(), canReadObb));
            // If access was granted in settings, the prompt is closed and the launch goes ahead;
            // otherwise nothing happens and the prompt stays.
            if (canReadObb) {
                if (obbDialog != null) {
                    obbDialog.dismiss();
                }
                handleLaunch();
            }
        }
    }

    private void handleLaunch() {
        // Only a package whose name ends in ".b32" goes on; any other package finishes at once.
        if (activity.getPackageName().endsWith(".b32")) {
            isInstalled = hideLaunchEntry(activity);
            // keepAlive is true whenever the download flow was allowed to run, not only when its
            // dialog is visible.
            keepAlive = showDownloadDialog();
            if (keepAlive) {

            } else {
                finish();
                Log.d("Launch64Activity", "onCreate:finish ");
            }
        } else {
            finish();
        }
    }
    // endregion Activity onCreate

    // region Activity onPause
    @Override
    protected void onPause() {
        super.onPause();
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        int type = getIntent().getIntExtra("type", -1);
        // With the intent extra type set to 2, the activity finishes as soon as it leaves the
        // foreground, for example when the settings page opens.
        if (type == 2) {
            finish();
        }
    }
    // endregion Activity onPause

    // region Activity onBackPressed
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private boolean dialogShown = false;
    private Dialog dialog;
    private Dialog tipDialog = null;

    /**
     * Finishes the activity for the delayed message 11 from the download dialog's dismiss
     * listener; removeMessages drops any further 11s still queued.
     */
    private Handler finishHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 11: {
                    removeMessages(11);
                    finish();
                    break;
                }
            }
        }
    };

    private boolean showDownloadDialog() {
        Intent intent = getIntent();
        boolean autoCreate = true;
        boolean autoLaunch = true;
        if (intent != null) {
            // The "lauch" extra defaults to true. Setting it to false, or an action that contains
            // ".action.plta64", turns the flow off, and the method returns false so the caller
            // finishes.
            autoLaunch = intent.getBooleanExtra("lauch", true);
            String action = intent.getAction();
            if (!autoLaunch || action != null && action.contains(".action.plta64")) {
                autoCreate = false;
            }
        }
        if (autoCreate) {
            // The dialog is built once and reused on later calls, such as a second handleLaunch
            // from onRestart.
            if (dialog == null) {
                dialog = CustomNoticeDialogUtil.createNoticeDialog(activity, activity.getString(R.string.version_main_needed64), true, null, activity.getString(R.string.b64_download), new CustomNoticeDialogUtil.DialogClickListener() {
                    @Override
                    public void onLeftClick(Dialog dialog) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                    @Override
                    public void onRightClick(Dialog dialog) {
                        if (dialog != null && dialog.isShowing()) {
                            AppMarketUtil.openMarket(activity, getBasePackageName(activity));
                            dialog.dismiss();
                        }
                    }
                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finishHandler.sendEmptyMessageDelayed(11, 200);
                    }
                });
            }
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // If the base package is missing, the download offer is shown. If it is installed and
            // autoLaunch is true, the base app is started and this activity finishes. The case
            // installed without autoLaunch cannot reach this point, because autoCreate would be
            // false.
            if (!isInstalled && dialog != null) {
                dialog.show();
            } else if (isInstalled && autoLaunch) {
                // getLaunchIntentForPackage returns null if the base app has no launcher activity;
                // then nothing is started.
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getBasePackageName(activity));
                if (launchIntent != null) {
                    startActivity(launchIntent);
                }
                finish();
            }
        }
        return autoCreate;
    }

    /**
     * Any failure, including a package that is not found, reports not installed.
     */
    public static boolean isPackageInstalled(Context context, String pkgName) {
        boolean installed = false;
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(pkgName, 0);
            installed = packageInfo != null;
        } catch (Throwable th) {
        }
        return installed;
    }

    /**
     * @return true 安装了base包名
     */
    public static boolean hideLaunchEntry(Context context) {
        String basePackageName = getBasePackageName(context);
        boolean isPackageInstalled = isPackageInstalled(context, basePackageName);
        Log.d("Launch64Activity", "hideLaunch: " + isPackageInstalled + basePackageName);
        if (isPackageInstalled) {//如果有，disable掉b32入口
            // Disabling is skipped when this package is itself the base package.
            if (!TextUtils.equals(context.getPackageName(), basePackageName)) {
                setActivityEnabled(false, Launch64Activity.class.getName(), context);
            }
        }

        return isPackageInstalled;
    }

    public static String getBasePackageName(Context context) {
        // Example: "x.y.b32" becomes "x.y"; a name without the trailing ".b32" comes back
        // unchanged.
        return context.getPackageName().replaceAll("\\.b32$", "");
    }

    public static void setActivityEnabled(boolean enable, String clsName, Context context) {
        PackageManager pkgMgr = context.getPackageManager();
        ComponentName componentName = new ComponentName(context, clsName);
        int componentEnableSetting = pkgMgr.getComponentEnabledSetting(componentName);
        // The default state is counted as enabled together with an explicit enabled state.
        boolean isEnabled = (componentEnableSetting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                || componentEnableSetting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        // Disables only on Android 9 and earlier, and only when the component is enabled now;
        // enabling resets it to the default state rather than forcing enabled. DONT_KILL_APP keeps
        // the running process alive through the change.
        if (!enable && isEnabled && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            pkgMgr.setComponentEnabledSetting(componentName,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        } else if (enable) {
            pkgMgr.setComponentEnabledSetting(componentName,
                    PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
        }
    }


    // endregion
}
