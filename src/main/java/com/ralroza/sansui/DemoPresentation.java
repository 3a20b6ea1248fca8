/*
 * Presentation that shows a text label on a secondary display, prefixed with the screen index
 * given to the constructor. onCreate shows a zero counter, and setTextShow later replaces the text
 * after the same prefix.
 */
package com.ralroza.sansui;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.widget.TextView;

import java.text.DecimalFormat;

public class DemoPresentation extends Presentation {
    private Context mContext;
    private int mCount = 0;
    public static final String TAG = "DemoPresentation";

    public DemoPresentation(Context context, Display display, int count) {
        super(context, display);
        mContext = context;
        mCount = count;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_present);
        TextView tv = findViewById(R.id.present_text);
        // Pads to two digits, so 0 is shown as "00" and 7 would be "07".
        DecimalFormat df = new DecimalFormat("00");
        tv.setText("副屏["+mCount+"] " + df.format(0));
    }

    public void setTextShow(String s){
        TextView tv = findViewById(R.id.present_text);
        tv.setText("副屏["+mCount+"] " + s);
    }
}
