/*
 * Builds a styled two-button dialog from the dialog_default layout. Builder setters only record
 * values, and the int overloads turn resource ids into strings at once through the builder's
 * context. Nothing touches a view until create, which inflates the layout, applies the stored text
 * and visibility flags, and wires both buttons. Each button click dismisses the dialog and then
 * passes the clicked View to the caller's listener. Every create call inflates a fresh layout, so
 * one builder can produce several independent dialogs.
 */
package com.ralroza.sansui.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralroza.sansui.R;

/**
 * Default dialog
 */
public class DefaultDialog extends Dialog {
    public DefaultDialog(Context context) {
        super(context);
    }

    public DefaultDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Collects settings and produces a DefaultDialog. A setter called twice keeps only its last
     * value, including when a String overload and a resource overload are mixed.
     */
    public static class Builder {
        private String message = null;
        private String title = null;
        private DialogInterface.OnCancelListener cancelListener;
        private View.OnClickListener onPositiveClickListener;
        private View.OnClickListener onNegativeClickListener;
        private Context context;

        /**
         * These defaults give a dialog that shows its title and message and both buttons, and that
         * stays open when the user touches outside it.
         */
        private boolean isShowMessage = true;
        private boolean isShowTitle = true;
        private boolean isCancelable = true;
        private boolean isCancelOutside = false;
        private boolean isPositive = true;

        /**
         * A null text leaves the caption defined in the layout untouched, because create only
         * calls setText when the text is non-null.
         */
        private String positiveStr = null;
        private String negativeStr = null;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Set the Dialog message
         */
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Set the Dialog message from resource
         */
        public Builder setMessage(int message) {
            // The id is resolved now, so a later change of locale or configuration does not change
            // the stored text.
            this.message = context.getString(message);
            return this;
        }

        /**
         * Set the Dialog title
         */
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * Set the Dialog title from resource
         */
        public Builder setTitle(int title) {
            this.title = context.getString(title);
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
         * If show title
         */
        public Builder setShowTitle(boolean showTitle) {
            this.isShowTitle = showTitle;
            return this;
        }

        /**
         * If negative button can show
         */
        public Builder setCancelable(boolean cancelable) {
            // Only the negative button's visibility is driven by this flag. The dialog's own
            // setCancelable is never called here, so the back key still cancels it.
            this.isCancelable = cancelable;
            return this;
        }

        /**
         * If positive button can show
         */
        public Builder setPositive(boolean positive) {
            this.isPositive = positive;
            return this;
        }

        /**
         * If can cancel when touch the dialog`s outside
         */
        public Builder setCancelOutside(boolean cancelOutside) {
            this.isCancelOutside = cancelOutside;
            return this;
        }

        /**
         * Set the Dialog cancel event
         */
        public Builder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
            this.cancelListener = onCancelListener;
            return this;
        }

        /**
         * Set the positive button Click event
         */
        public Builder setOnPositiveClickListener(View.OnClickListener onPositiveListener) {
            this.onPositiveClickListener = onPositiveListener;
            return this;
        }

        /**
         * Set positive Button text
         */
        public Builder setPositiveText(String positiveStr) {
            this.positiveStr = positiveStr;
            return this;
        }

        /**
         * Set positive Button text from resource
         */
        public Builder setPositiveText(int positiveStr) {
            this.positiveStr = context.getString(positiveStr);
            return this;
        }

        /**
         * Set negative Button text
         */
        public Builder setNegativeText(String negativeStr) {
            this.negativeStr = negativeStr;
            return this;
        }

        /**
         * Set negative Button text from resource
         */
        public Builder setNegativeText(int negativeStr) {
            this.negativeStr = context.getString(negativeStr);
            return this;
        }

        /**
         * Set the negative Button Click event
         */
        public Builder setNegativeListener(View.OnClickListener onNegativeClickListener) {
            this.onNegativeClickListener = onNegativeClickListener;
            return this;
        }

        /**
         * Generate the Dialog
         */
        public DefaultDialog create() {
            LayoutInflater mInflater = LayoutInflater.from(context);
            View layout = mInflater.inflate(R.layout.dialog_default, null);
            // The style resource R.style.Dialog is applied through the two-argument constructor.
            // It must be created before the click lambdas below, which capture it.
            final DefaultDialog dialog = new DefaultDialog(context, R.style.Dialog);
            TextView messageTV = layout.findViewById(R.id.tv_msg);
            TextView titleTV = layout.findViewById(R.id.tv_title);
            Button positBtn = layout.findViewById(R.id.positive_button);
            Button negativeBtn = layout.findViewById(R.id.negative_button);
            // set the content message
            if (isShowMessage) {
                messageTV.setText(message);
            } else {
                messageTV.setVisibility(View.GONE);
            }
            // set the title
            if (isShowTitle) {
                titleTV.setText(title);
            } else {
                titleTV.setVisibility(View.GONE);
            }
            // set POSITIVE Button text
            if (positiveStr != null) {
                positBtn.setText(positiveStr);
            }

            // set negative Button text
            if (negativeStr != null) {
                negativeBtn.setText(negativeStr);
            }

            // GONE, unlike INVISIBLE, frees the space. For example, setPositive(false) with
            // setCancelable(true) leaves only the negative button.
            positBtn.setVisibility(isPositive ? View.VISIBLE : View.GONE);
            negativeBtn.setVisibility(isCancelable ? View.VISIBLE : View.GONE);

            // The dismiss comes first, so the caller's listener runs with the dialog already
            // closing. The listener gets the button View, not the dialog.
            positBtn.setOnClickListener(v -> {
                dialog.dismiss();
                if (onPositiveClickListener != null) {
                    onPositiveClickListener.onClick(v);
                }

            });
            negativeBtn.setOnClickListener(v -> {
                dialog.dismiss();
                if (onNegativeClickListener != null) {
                    onNegativeClickListener.onClick(v);
                }
            });
            dialog.setContentView(layout);
            // This only takes effect if the dialog is cancelable, which it remains here by
            // default.
            dialog.setCanceledOnTouchOutside(isCancelOutside);

            // A null listener is never installed, so a cancel with no listener set simply closes
            // the dialog. A button click calls dismiss rather than cancel, so it never reaches
            // this listener.
            if (cancelListener != null) {
                dialog.setOnCancelListener(cancelListener);
            }

            return dialog;
        }
    }
}
