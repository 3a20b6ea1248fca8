package com.ralroza.sansui.ui.widget.Toast;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ralroza.sansui.R;

/**
 * Toasts drawn with the app's own toast_layout.
 */
public class Toasty {

    /**
     * A short toast with only the text, the icon hidden. The caller shows it.
     */
    public static Toast normal(Context context, CharSequence message) {
        View view = LayoutInflater.from(context).inflate(R.layout.toast_layout, null);
        TextView toastText = view.findViewById(R.id.toast_text);
        toastText.setText(message);
        view.findViewById(R.id.toast_icon).setVisibility(View.GONE);
        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(view);
        return toast;
    }
}
