package com.mibelor.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.mibelor.gspace.b32.R;

/**
 * A two-button dialog: title, message, an optional custom view, and a left and a right button.
 */
public class CommonDialog extends DialogFragment {

    public interface ButtonListener {
        void onClick(DialogFragment dialogFragment);
    }

    /**
     * Replaced by Builder.build(). A dialog created without the builder has every text, view and
     * listener null.
     */
    private Builder builder = new Builder();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No platform title bar; the layout has its own title view.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated against container without attaching it; the fragment attaches the root itself.
        View root = inflater.inflate(R.layout.common_dialog, container, false);
        ((TextView) root.findViewById(R.id.tv_title)).setText(builder.title);
        ((TextView) root.findViewById(R.id.tv_message)).setText(builder.message);
        // The custom view is added as it is, so it must not already have a parent.
        if (builder.customView != null) {
            ((FrameLayout) root.findViewById(R.id.fl_custom)).addView(builder.customView);
        }
        // A click never dismisses on its own; the button's listener decides whether to.
        bindButton(root.findViewById(R.id.btn_left), builder.leftButtonText, builder.leftButtonListener);
        bindButton(root.findViewById(R.id.btn_right), builder.rightButtonText, builder.rightButtonListener);
        return root;
    }

    private void bindButton(Button button, CharSequence text, final ButtonListener listener) {
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener gets the fragment, so it can dismiss it.
                listener.onClick(CommonDialog.this);
            }
        });
    }

    /**
     * As Dialog does, the dismiss listener is told after the current event, so a button that
     * dismisses first still finishes its own work before the listener runs.
     */
    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        // Read now, so the posted run uses the listener that was set at dismiss time.
        final DialogInterface.OnDismissListener listener = builder.onDismissListener;
        if (listener != null) {
            // Posted to the main looper, so it runs there whichever thread dismissed.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onDismiss(dialog);
                }
            });
        }
    }

    /**
     * Each setter returns this for chaining. The dialog keeps the builder itself, so setters
     * called after build() still change what onCreateView shows.
     */
    public static class Builder {
        private CharSequence title;
        private CharSequence message;
        private View customView;
        private CharSequence leftButtonText;
        private CharSequence rightButtonText;
        private ButtonListener leftButtonListener;
        private ButtonListener rightButtonListener;
        private DialogInterface.OnDismissListener onDismissListener;

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setCustomView(View customView) {
            this.customView = customView;
            return this;
        }

        public Builder setLeftButtonText(CharSequence text) {
            this.leftButtonText = text;
            return this;
        }

        public Builder setRightButtonText(CharSequence text) {
            this.rightButtonText = text;
            return this;
        }

        public Builder setLeftButtonListener(ButtonListener listener) {
            this.leftButtonListener = listener;
            return this;
        }

        public Builder setRightButtonListener(ButtonListener listener) {
            this.rightButtonListener = listener;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            this.onDismissListener = listener;
            return this;
        }

        /**
         * Each call makes a new dialog, and every dialog built shares this one builder.
         */
        public CommonDialog build() {
            CommonDialog dialog = new CommonDialog();
            dialog.builder = this;
            return dialog;
        }
    }
}
