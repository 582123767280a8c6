/*
 * Builds a themed notice dialog from layout, id, style, color and drawable resources looked up by
 * name. It fills the dialog with the given text and wires its optional checkbox and its two
 * buttons to the caller's listeners. The dialog is returned unshown; callers show it and dismiss
 * it from the click callbacks, which receive the dialog. Null is returned when the context is
 * null, the content is empty, the layout view can't be obtained, or the activity is finishing. The
 * short overload passes no checkbox and no check listener.
 */
package com.galtenor.kxqp.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 通知的对话框（自定义）
 */
public class CustomNoticeDialogUtil {

    /**
     * 获取通知对话框
     */
    public static Dialog createNoticeDialog(Context context, String content,
                                            boolean hideCancelBtn, String cancelText,
                                            String okText, final DialogClickListener
                                                clickListener, boolean isShowCheckbox,
                                            final CheckChangeListener listener) {
        if (context == null) {
            Log.d("CustomNoticeDialogUtil", "getNoticeDialog context is null");
            return null;
        }
        if (TextUtils.isEmpty(content)) {
            Log.d("CustomNoticeDialogUtil", "content is empty");
            return null;
        }
        // The layout view is obtained before the Dialog is constructed, so a missing layout
        // returns null without creating a dialog.
        View contentView = ResourceUtil.getLayoutView(context, "dialog_custom_ly");
        if (contentView == null) {
            return null;
        }
        int themeId = ResourceUtil.getStyleId(context, "pop_custom_dialog_theme");
        final Dialog dialog = new Dialog(context, themeId);

        // The context is cast to Activity here, so any other Context type throws
        // ClassCastException instead of returning null.
        if (((Activity) context).isFinishing()) {
            Log.d("CustomNoticeDialogUtil", "activity is finish");
            return null;
        }
        dialog.setContentView(contentView);
        // The checkbox row is shown only on request, with a custom button drawable and a change
        // listener; otherwise the row is set to GONE so the layout's default visibility does not
        // matter.
        if (isShowCheckbox) {
            LinearLayout showcheckbox = contentView.findViewById(ResourceUtil.getId(context,
                    "ll_checkbox"));
            if (showcheckbox != null) {
                showcheckbox.setVisibility(View.VISIBLE);
                CheckBox noToastCheckBox = contentView.findViewById(ResourceUtil.getId(context,
                        "cb_noToast"));
                // getIdentifier returns 0 when no drawable named checkbox_add exists in this
                // package.
                noToastCheckBox.setButtonDrawable(context.getResources().
                        getIdentifier("checkbox_add", "drawable", context.getPackageName()));
                noToastCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The check listener is optional; with null, toggling the box has no
                        // effect beyond its own state.
                        if (listener != null) {
                            listener.onNoToastChecked(isChecked);
                        }
                    }
                });
            }
        } else {
            LinearLayout showcheckbox = contentView.findViewById(ResourceUtil.getId(context,
                    "ll_checkbox"));
            if (showcheckbox != null) {
                showcheckbox.setVisibility(View.GONE);
            }
        }

        Window win = dialog.getWindow();
        // The window background color is resolved by name at run time rather than through a
        // compiled R reference.
        win.setBackgroundDrawableResource(context.getResources().
                getIdentifier("dialog_bg_color", "color", context.getPackageName()));
        WindowManager.LayoutParams lp = win.getAttributes();
        // Full screen width, height sized to the content, centered. This is applied after
        // setContentView so the window already exists.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        win.setAttributes(lp);

        //设置文案
        int fl = ResourceUtil.getId(context, "fl_content");
        // A resource id of 0 means the name was not found, so the text step is skipped and the
        // layout's own content stays.
        if (fl != 0) {
            FrameLayout content_fl = contentView.findViewById(fl);
            if (content_fl != null && !TextUtils.isEmpty(content)) {
                TextView contentText = new TextView(context);
                contentText.setText(content);
                contentText.setTextColor(ResourceUtil.getColor(context, "dialog_content_color"));
                contentText.setTextSize(16f);
                contentText.setLineSpacing(15, 1.0f);
                contentText.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout
                        .LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                contentText.setLayoutParams(textParams);
                RelativeLayout.LayoutParams wrapperParams = new RelativeLayout.LayoutParams(RelativeLayout
                        .LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                wrapperParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                // The TextView is wrapped in a RelativeLayout centered in its parent, so short
                // text sits in the middle of the frame.
                RelativeLayout contentWrapper = new RelativeLayout(context);
                contentWrapper.setLayoutParams(wrapperParams);
                contentWrapper.addView(contentText);
                // Existing children, such as placeholders from the layout, are removed so that
                // only the new text is shown.
                if (content_fl.getChildCount() > 0) {
                    content_fl.removeAllViews();
                }
                content_fl.addView(contentWrapper);
            }
        }

        //设置左右按钮
        int left = ResourceUtil.getId(context, "tv_left");
        TextView left_tv = null;
        if (left != 0) {
            left_tv = contentView.findViewById(left);
            // Hiding the left button only changes its visibility; its click listener is still
            // attached below.
            if (hideCancelBtn) {
                left_tv.setVisibility(View.GONE);
            } else {
                left_tv.setVisibility(View.VISIBLE);
            }
            // An empty cancelText or okText keeps the label defined in the layout.
            if (!TextUtils.isEmpty(cancelText)) {
                left_tv.setText(cancelText);
            }
        }
        if (left_tv != null) {
            left_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The callback receives the dialog so it can dismiss it; this class never
                    // dismisses the dialog itself.
                    clickListener.onLeftClick(dialog);
                }
            });
        }

        int right = ResourceUtil.getId(context, "tv_right");
        TextView right_tv = null;
        if (right != 0) {
            right_tv = contentView.findViewById(right);
            if (!TextUtils.isEmpty(okText)) {
                right_tv.setText(okText);
            }
        }
        if (right_tv != null) {
            right_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onRightClick(dialog);
                }
            });
        }
        return dialog;
    }

    /**
     * 获取通知对话框（不显示复选框）
     */
    public static Dialog createNoticeDialog(Context context, String content,
                                            boolean hideCancelBtn, String cancelText,
                                            String okText, final DialogClickListener clickListener) {
        // Delegates with isShowCheckbox false, which hides the checkbox row, and a null check
        // listener.
        return createNoticeDialog(context, content, hideCancelBtn, cancelText, okText,
                clickListener, false, null
        );
    }

    /**
     * Left maps to the cancel-side button (tv_left) and right to the confirm-side button
     * (tv_right); each call passes the dialog that was clicked.
     */
    public interface DialogClickListener {
        void onLeftClick(Dialog dialog);

        void onRightClick(Dialog dialog);
    }

    /**
     * Receives the checkbox's new state each time the user toggles it.
     */
    public interface CheckChangeListener {
        void onNoToastChecked(boolean isChecked);
    }
}
