/*
 * Shows the responder instructions as one static text screen, reusing the about layout with a
 * different string in screen_text.
 */
package net.talrolor.panic.button.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.ads.protech.R;

/**
 * One screen of text: How a responder uses the app.
 */
public class HowToUseResponder extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ((TextView) findViewById(R.id.screen_text)).setText(R.string.how_to_use_responder_text);
    }
}
