/*
 * A confirmation dialog with a title, a message and cancel/OK buttons, inflated from
 * dialog_make_sure with the loading_dialog style. The texts come either as strings or as string
 * resource ids, and the constructor used decides which fields onCreate reads. OK runs the optional
 * listener and then dismisses the dialog. Cancel, or a touch outside the dialog, only closes it.
 */
package com.ralroza.sansui.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.ralroza.sansui.R;

public class MakeSureDialog extends Dialog implements View.OnClickListener {

    private Activity context;
    /**
     * The public view fields are assigned in onCreate, so they stay null until the dialog is first
     * created.
     */
    public TextView tv_title;
    public TextView tv;
    public Button btn_a;
    public Button btn_b;
    /**
     * -1 means no resource id was given. The string constructor leaves it at -1, so onCreate falls
     * back to StrTitle.
     */
    private int title = -1;
    private int content = -1;
    private String StrTitle;
    private String Strcontent;

    private OnOKClickListener mOnOKClickListener;

    public MakeSureDialog(Activity context, String StrTitle, String Strcontent) {
        super(context, R.style.loading_dialog);
        this.context = context;
        this.StrTitle = StrTitle;
        this.Strcontent = Strcontent;
    }

    public MakeSureDialog(Activity context, int title, int content) {
        super(context, R.style.loading_dialog);
        this.context = context;
        this.title = title;
        this.content = content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutInflater().inflate(R.layout.dialog_make_sure, null), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Forces the window to the full screen width with a wrapped height.
        // onWindowAttributesChanged then applies the edited attributes.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        onWindowAttributesChanged(layoutParams);
        setCanceledOnTouchOutside(true);
        tv_title = findViewById(R.id.tv_title);
        tv = findViewById(R.id.tv);
        btn_a = findViewById(R.id.btn_cancel);
        btn_b = findViewById(R.id.btn_OK);
        // Example: new MakeSureDialog(a, R.string.x, R.string.y) sets title to a real id, so
        // setText(int) loads the resource. The string constructor keeps -1 and shows StrTitle
        // instead.
        if (title != -1) {
            tv_title.setText(title);
        } else {
            tv_title.setText(StrTitle);
        }

        if (content != -1) {
            tv.setText(content);
        } else {
            tv.setText(Strcontent);
        }


        btn_a.setOnClickListener(this);
        btn_b.setOnClickListener(this);
    }

    public void setOnOKClickListener(OnOKClickListener listener) {
        this.mOnOKClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Clicks from views with any other id are ignored.
        switch (v.getId()) {
            case R.id.btn_OK:
                // The listener runs before dismiss. With no listener set, OK just closes the
                // dialog.
                if (mOnOKClickListener != null) {
                    mOnOKClickListener.click();
                }
                dismiss();
                break;
            case R.id.btn_cancel:
                dismiss();
                break;
        }
    }

    public interface OnOKClickListener {
        void click();
    }
}
