/*
 * Displays the pushed admin message from the starting intent's "message" extra; when the extra is
 * absent the text view gets null and shows nothing.
 */
package net.talrolor.panic.button.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.ads.protech.R;

/**
 * Shows the message of an admin or follow-me push.
 */
public class AdminNotification extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_notification);
        ((TextView) findViewById(R.id.admin_message)).setText(getIntent().getStringExtra("message"));
    }
}
