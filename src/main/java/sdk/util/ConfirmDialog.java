/*
 * Builds a white, round-cornered dialog in code: a message above a right-aligned row holding a
 * Skip button and a Keep watching button. Each button's click goes to the Callback set through
 * setCallback, which is read at click time, so it may be set after construction; with none set,
 * clicks do nothing. The dialog cannot be cancelled by back or outside touch, and neither listener
 * dismisses it, so the callback has to close it.
 */
package sdk.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Asks whether to skip the reward video, which gives up the reward; confirm or go on watching. */
public class ConfirmDialog extends Dialog {

    public interface Callback {
        void onConfirm(View v);

        void onCancel(View v);
    }

    public Callback callback;
    public final TextView confirmButton;
    public final TextView cancelButton;

    public ConfirmDialog(Context context) {
        super(context);
        // Must come before setContentView, since Android refuses window features once content has
        // been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        int pad = DensityUtil.dp2px(context, 20);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(DensityUtil.dp2px(context, 8));
        root.setBackground(bg);
        TextView message = new TextView(context);
        message.setText("Skip the video? The reward is only given for watching it.");
        message.setTextColor(Color.BLACK);
        message.setTextSize(15);
        root.addView(message);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        buttons.setPadding(0, pad, 0, 0);
        root.addView(buttons);
        // Cancel is built first but confirm is added first, so with Gravity.END the row reads
        // Skip, then Keep watching, flush right.
        cancelButton = button(context, "Keep watching", 0xFF4090FF);
        confirmButton = button(context, "Skip", 0xFF888888);
        buttons.addView(confirmButton);
        buttons.addView(cancelButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onConfirm(v);
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onCancel(v);
                }
            }
        });
        setContentView(root);
    }

    /**
     * Pads 12dp on the sides and half that above and below; at density 2.0 that is 24px and 12px.
     */
    public static TextView button(Context context, String text, int color) {
        TextView button = new TextView(context);
        int pad = DensityUtil.dp2px(context, 12);
        button.setPadding(pad, pad / 2, pad, pad / 2);
        button.setText(text);
        button.setTextColor(color);
        button.setTextSize(15);
        return button;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }
}
