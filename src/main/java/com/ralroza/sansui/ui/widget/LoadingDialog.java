package com.ralroza.sansui.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ralroza.sansui.R;

/**
 * Loading dialog: a progress view with an optional message.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Collects settings, then applies them in create(). Defaults: no message, cancelable by back,
     * not cancelled by a touch outside.
     */
    public static class Builder {
        private final Context context;
        private String message;
        private boolean isShowMessage = false;
        private boolean isCancelable = true;
        private boolean isCancelOutside = false;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Set the message, shown when setShowMessage(true)
         */
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * If show message
         */
        public Builder setShowMessage(boolean showMessage) {
            this.isShowMessage = showMessage;
            return this;
        }

        /**
         * If the back key cancels the dialog
         */
        public Builder setCancelable(boolean cancelable) {
            this.isCancelable = cancelable;
            return this;
        }

        /**
         * If a touch outside cancels the dialog
         */
        public Builder setCancelOutside(boolean cancelOutside) {
            this.isCancelOutside = cancelOutside;
            return this;
        }

        /**
         * Generate the Dialog
         */
        public LoadingDialog create() {
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
            LoadingDialog dialog = new LoadingDialog(context, R.style.LoadingDialogStyle);
            TextView tipTextView = view.findViewById(R.id.tipTextView);
            if (isShowMessage) {
                tipTextView.setText(message);
                tipTextView.setVisibility(View.VISIBLE);
            } else {
                tipTextView.setVisibility(View.GONE);
            }
            dialog.setContentView(view);
            // setCanceledOnTouchOutside(true) also makes the dialog cancelable, so it goes first.
            dialog.setCanceledOnTouchOutside(isCancelOutside);
            dialog.setCancelable(isCancelable);
            return dialog;
        }
    }
}
