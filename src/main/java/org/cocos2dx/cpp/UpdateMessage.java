/*
 * Shows an update prompt, described by a BrateLioClass UpdatemessageItem, in a custom dialog that
 * cannot be cancelled. The update type decides what happens. "no" shows nothing. "yes" adds a
 * close button that dismisses the dialog. Any other value hides that button, leaving only OK,
 * whose click goes to the item.
 */
package org.cocos2dx.cpp;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratelio.android.core.BrateLioClass;

import pool.ball.pool.R;

public class UpdateMessage {
    public static void showUpdateMessage(final Context context, final BrateLioClass.UpdatemessageItem item) {
        if (item.getUpdateType().equals("no")) return;

        final Dialog dialog = new Dialog(context);
        View root = LayoutInflater.from(context).inflate(R.layout.updatemessage_dialog,null);
        TextView title = root.findViewById(R.id.updatemessage_title);
        TextView desc = root.findViewById(R.id.updatemessage_desc);
        Button ok = root.findViewById(R.id.updatemessage_btn_ok);
        ImageView close = root.findViewById(R.id.updatemessage_btn_close);
        title.setText(item.getTitle());
        desc.setText(item.getDesc());

        if (item.getUpdateType().equals("yes")) {
            close.setVisibility(View.VISIBLE);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        } else {
            close.setVisibility(View.GONE);
        }

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                item.clickUpdateButton(context);
            }
        });

        // This must run before setContentView, because requesting a window feature after content
        // has been added throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setCanceledOnTouchOutside(false);
        // With outside touches and the back key both unable to cancel, the dialog closes only
        // through the close button when it is shown, or through whatever the item does when OK is
        // clicked.
        dialog.setCancelable(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The search key is consumed here, while every other key is passed on to normal
                // handling.
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        dialog.setContentView(root);
        // The item is told about the display just before the dialog appears.
        item.showUpdateMessage(context);
        dialog.show();
    }
}
