/*
 * Shows one static text screen: the about string is set into the screen_text view of a layout that
 * the how-to screens also use.
 */
package net.talrolor.panic.button.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.ads.protech.R;

/**
 * One screen of text: What Protech is.
 */
public class About extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ((TextView) findViewById(R.id.screen_text)).setText(R.string.about_text);
    }
}
