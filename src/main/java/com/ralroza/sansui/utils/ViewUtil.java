/*
 * Styles a TextView and an EditText and wraps click listeners. setUserPrivacySpannableStr turns
 * two fixed character ranges of the user_privacy string into links that open configured URLs in a
 * viewer. onSingClickListener drops clicks that arrive within 500 ms of the last accepted one, and
 * editPwdCheck toggles password masking without losing the cursor.
 */
package com.ralroza.sansui.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralroza.sansui.R;

public class ViewUtil {

    /***
     * 用户协议隐私
     * @param TVNote
     */
    public static void setUserPrivacySpannableStr(Context context, TextView TVNote) {
        // The offsets below are hard-coded, so they must match the text of R.string.user_privacy
        // in every locale; ends are exclusive, so 6..12 covers the characters at indexes 6 through
        // 11.
        SpannableString ss = new SpannableString(context.getResources().getString(R.string.user_privacy));
        ss.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ((TextView) widget).setHighlightColor(context.getResources().getColor(R.color.transparent));
                Uri contentUrl = Uri.parse(context.getString(R.string.https_user_registration));
                Intent intent = new Intent(Intent.ACTION_VIEW, contentUrl);
                context.startActivity(intent);
            }
        }, 6, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // This span shares the range of the click span; its draw override paints the text blue2
        // and turns the underline off, so despite its type the link shows no underline.
        ss.setSpan(new UnderlineSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(context.getResources().getColor(R.color.blue2));
                ds.setUnderlineText(false);
            }
        }, 6, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ss.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ((TextView) widget).setHighlightColor(context.getResources().getColor(R.color.transparent));

                // The second range, 13..19, opens the privacy agreement URL in the same way.
                Uri contentUrl = Uri.parse(context.getString(R.string.https_privacy_agreement));
                Intent intent = new Intent(Intent.ACTION_VIEW, contentUrl);
                context.startActivity(intent);
            }
        }, 13, 19, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new UnderlineSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(context.getResources().getColor(R.color.blue2));
                ds.setUnderlineText(false);
            }
        }, 13, 19, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        TVNote.setText(ss);
        // Without LinkMovementMethod the TextView would not route taps to the ClickableSpans.
        TVNote.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /***
     * 密码是否显示
     * @param edit_password
     * @param isOpen
     */
    public static void editPwdCheck(EditText edit_password,boolean isOpen) {
        // Changing the input type can reset the cursor, so its position is saved here and restored
        // after the change.
        int lastIndex = edit_password.getSelectionStart();
        // VISIBLE_PASSWORD shows the text while PASSWORD masks it; both keep TYPE_CLASS_TEXT.
        edit_password.setInputType(InputType.TYPE_CLASS_TEXT | (isOpen ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
        edit_password.setSelection(lastIndex);
    }

    /**
     * Static and shared by every view wrapped through onSingClickListener, so an accepted click on
     * one view also blocks clicks on the others for 500 ms.
     */
    public static long tempTime = 0; // 记录上一次被点击的时间

    public static void onSingClickListener(View view, View.OnClickListener listener){ //防止疯狂点击
        view.setOnClickListener(v -> { // 给 view 设置单击事件
            long timeMillis = System.currentTimeMillis();
            // Example: an accepted click at 1000 ms and another at 1300 ms give 300, which is
            // dropped; tempTime stays 1000, so a click at 1600 ms gives 600 and runs. Dropped
            // clicks never push the window forward.
            long deltaTime = timeMillis - tempTime;
            if (deltaTime < 500) { // 点击间隔如果大于 500 执行事件
                return;
            }
            tempTime = timeMillis;
            listener.onClick(v);
        });
    }

}
