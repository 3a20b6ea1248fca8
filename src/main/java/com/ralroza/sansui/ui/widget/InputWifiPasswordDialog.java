/*
 * Builds a dialog that asks for a WIFI password and, when the network is not already known, for
 * its SSID. create uses the setHasSSid flag to choose between showing the preset SSID as read-only
 * text and showing an editable SSID field. On a confirm click the entered values go into the
 * static fields password and ssid before the caller's positive listener runs, so that listener
 * reads its results from those shared fields. Neither button dismisses the dialog; each listener
 * receives the dialog and decides.
 */
package com.ralroza.sansui.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralroza.sansui.R;

/**
 * Input WIFI dialog
 */
public class InputWifiPasswordDialog extends Dialog {
    /**
     * Static, so every instance shares one value and the most recent confirm click overwrites what
     * an earlier dialog stored.
     */
    public static String password;
    public static String ssid;

    public InputWifiPasswordDialog(Context context) {
        super(context);
    }

    public InputWifiPasswordDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder {
        private Context context;
        private EditText mSSIDEditText;
        private EditText mPasswordEditText;
        private DialogInterface.OnClickListener mPositiveButtonClickListener;
        private DialogInterface.OnClickListener mNegativeButtonClickListener;
        private TextView mSSIDView;
        private String mSsid;
        /**
         * A boxed flag that create unboxes. If setHasSSid was never called it is null, and create
         * throws a NullPointerException.
         */
        private Boolean mHasSSid;
        /**
         * Static, so every builder shares one toast slot. ToastMessage can then cancel a toast
         * raised by any dialog.
         */
        private static Toast mToast;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Set positive button click listener
         */
        public Builder setPositiveButtonClickListener(DialogInterface.OnClickListener listener) {
            this.mPositiveButtonClickListener = listener;
            return this;
        }

        /**
         * Set negative onclick listener
         */
        public Builder setNegativeButtonClickListener(DialogInterface.OnClickListener listener) {
            this.mNegativeButtonClickListener = listener;
            return this;
        }

        /**
         * Set if the WIFI SSID is already known
         */
        public Builder setHasSSid(Boolean hasSSid) {
            this.mHasSSid = hasSSid;
            return this;
        }

        /**
         * Set WifI SSID
         */
        public Builder setSSID(String SSID) {
            this.mSsid = SSID;
            return this;
        }

        /**
         * Generate the dialog
         */
        public InputWifiPasswordDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final InputWifiPasswordDialog dialog = new InputWifiPasswordDialog(context, R.style.Dialog);
            View layout = inflater.inflate(R.layout.dialog_input_wifi, null);
            mSSIDView = layout.findViewById(R.id.wifi_ssid_tv);
            mSSIDEditText = layout.findViewById(R.id.wifi_ssid_et);
            mPasswordEditText = layout.findViewById(R.id.wifi_password_et);
            // true shows mSsid as plain text and hides the edit field, so the SSID cannot be
            // changed. false hides the text view so the user must type an SSID.
            if (mHasSSid) {
                mSSIDView.setText(mSsid);
                mSSIDView.setVisibility(View.VISIBLE);
                mSSIDEditText.setVisibility(View.GONE);
            } else {
                mSSIDView.setVisibility(View.GONE);
                mSSIDEditText.setVisibility(View.VISIBLE);
            }
            dialog.addContentView(layout, new
                    ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // set the confirm button
            if (mPositiveButtonClickListener != null) {
                // The handler is attached only when a positive listener was set. Without one, the
                // confirm button keeps whatever behaviour the layout gives it.
                layout.findViewById(R.id.positive_button).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The password is stored before any check, so it is written even
                                // when an empty SSID stops the click below. An empty password is
                                // accepted.
                                password = mPasswordEditText.getText().toString();
                                if (mHasSSid) {
                                    ssid = mSsid;

                                } else {
                                    ssid = mSSIDEditText.getText().toString();
                                    // An empty typed SSID shows a centred toast and returns early.
                                    // The dialog stays open and the caller's listener is not
                                    // called.
                                    if(ssid.equals("")){
                                        ToastMessage("请输入WIFI名称");
                                        return;
                                    }
                                }
                                mPositiveButtonClickListener
                                        .onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                            }
                        });
            }

            // set the cancel button
            if (mNegativeButtonClickListener != null) {
                layout.findViewById(R.id.negative_button).setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View v) {

                                mNegativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                            }
                        });
            }
            // Touching outside or pressing back cancels the dialog, whatever the SSID mode.
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
            dialog.setContentView(layout);
            return dialog;
        }

        /**
         * Cancels any toast still on screen before showing the new one, so repeated empty
         * submissions replace the message instead of queueing it.
         */
        private void ToastMessage(String msg) {
            if (mToast != null) {
                mToast.cancel();
            }
            mToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
            mToast.setGravity(Gravity.CENTER, 0, 0);
            mToast.show();
        }
    }
}
