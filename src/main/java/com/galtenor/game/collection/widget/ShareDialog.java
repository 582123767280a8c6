package com.galtenor.game.collection.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.galtenor.game.collection.R;

/**
 * Shows what is shared (title and link) and hands it to the apps that can send text.
 */
public class ShareDialog extends Dialog {
    private final Activity activity;
    private final TextView titleView;
    private final TextView urlView;
    private ShareContent content;

    public static class ShareContent {
        public String url;
        public String imageUrl;
        public String title;
        public String description;
    }

    public ShareDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        setContentView(R.layout.collection_dialog_share);
        titleView = findViewById(R.id.tv_share_title);
        urlView = findViewById(R.id.tv_share_url);
        // Set once here. The listener reads content when clicked, so a later show(content) takes
        // effect without setting it again.
        findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_SUBJECT, content.title);
                send.putExtra(Intent.EXTRA_TEXT, content.title + "\n" + content.description + "\n" + content.url);
                // The chooser is titled with the shared title and asks the user each time.
                ShareDialog.this.activity.startActivity(Intent.createChooser(send, content.title));
                // Closes once the send is handed to the chosen app.
                dismiss();
            }
        });
    }

    /**
     * Keeps content for the share button, which reads it on click.
     */
    public void show(ShareContent content) {
        this.content = content;
        titleView.setText(content.title);
        urlView.setText(content.url);
        show();
    }
}
