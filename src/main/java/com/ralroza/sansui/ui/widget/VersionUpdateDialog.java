/*
 * Builds an update prompt dialog from the dialog_version_info layout, filling in a version name, a
 * package size and an optional message. Builder setters only store values; create inflates the
 * layout, sets the texts and decides whether the negative button shows. Each button click is
 * forwarded to the caller's DialogInterface listener along with the dialog and the matching
 * BUTTON_ constant. Neither click dismisses the dialog, so closing it is left to those listeners.
 */
package com.ralroza.sansui.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralroza.sansui.R;

public class VersionUpdateDialog extends Dialog {
    public VersionUpdateDialog(Context context) {
        super(context);
    }

    public VersionUpdateDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder {
        private Context context;
        private String versionName;
        private String packageSize;
        private String message;
        private android.content.DialogInterface.OnClickListener positiveButtonClickListener;
        private android.content.DialogInterface.OnClickListener negativeButtonClickListener;
        /**
         * A boxed flag that create unboxes. If setCanceledOnTouchOutside was never called it is
         * null, and create throws a NullPointerException.
         */
        private Boolean canceled;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Set message.
         */
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }


        /**
         * Set version name
         */
        public Builder setVersionName(String versionName) {
            this.versionName = versionName;
            return this;
        }

        /**
         * Set package size
         */
        public Builder setPackageSize(String packageSize) {
            this.packageSize = packageSize;
            return this;
        }

        /**
         * Set positive button listener
         */
        public Builder setPositiveButtonClickListener(android.content.DialogInterface.OnClickListener listener) {
            this.positiveButtonClickListener = listener;
            return this;
        }

        /**
         * Set negative onclick listener
         */
        public Builder setNegativeButtonClickListener(android.content.DialogInterface.OnClickListener listener) {
            this.negativeButtonClickListener = listener;
            return this;
        }

        /**
         * The stored flag only controls the negative button in create: true hides it, false shows
         * it. The dialog's own touch-outside setting is not changed.
         */
        public Builder setCanceledOnTouchOutside(Boolean canceled) {
            this.canceled = canceled;
            return this;
        }

        /**
         * Generate dialog
         */
        public VersionUpdateDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final VersionUpdateDialog dialog = new VersionUpdateDialog(context, R.style.Dialog);
            View layout = inflater.inflate(R.layout.dialog_version_info, null);
            TextView tv_versionName = layout.findViewById(R.id.tv_version_name);
            TextView tv_version_size = layout.findViewById(R.id.tv_version_size);
            Button negativeButton = layout.findViewById(R.id.negative_button);

            tv_versionName.setText(versionName);
            // The size follows a colon, so "12MB" shows as ":12MB". String concatenation turns a
            // null size into ":null".
            tv_version_size.setText(":" + packageSize);

            // When the flag hides the negative button, GONE also frees its space, leaving the
            // positive button as the only action.
            if (canceled) {
                negativeButton.setVisibility(View.GONE);
            } else {
                negativeButton.setVisibility(View.VISIBLE);
            }

            // The negative button is looked up again below by id. The positive button is found
            // under R.id.positiveButton, a different id style from negative_button.
            dialog.addContentView(layout, new
                    ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // set the confirm button
            if (positiveButtonClickListener != null) {
                (layout.findViewById(R.id.positiveButton)).setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                positiveButtonClickListener.onClick(dialog,
                                        DialogInterface.BUTTON_POSITIVE);
                            }
                        });
            }
            // set the update later button
            if (negativeButtonClickListener != null) {
                // Without a negative listener the button may still be visible, but no handler is
                // attached here, so clicking it does nothing from this code.
                layout.findViewById(R.id.negative_button).setOnClickListener(
                        new View.OnClickListener() {

                            public void onClick(View v) {

                                negativeButtonClickListener.onClick(dialog,
                                        DialogInterface.BUTTON_NEGATIVE);
                            }
                        });
            }
            // set the content message
            if (message != null) {
                ((TextView) layout.findViewById(R.id.tv_message))
                        .setText(message);
            }

            // The back key cancels the dialog. No cancel listener is installed, so such a cancel
            // does not reach either button listener.
            dialog.setCancelable(true);

            dialog.setContentView(layout);
            return dialog;
        }
    }
}
