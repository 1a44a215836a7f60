/*
 * Shows a responder the user who pressed panic, taken from the starting intent's extras: name,
 * contact, latitude and longitude as text, and a picture from the userImage URL.
 */
package net.talrolor.panic.button.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.ads.protech.R;
import com.squareup.picasso.Picasso;

/**
 * Shows a responder the user who pressed panic: name, contact, position and picture.
 */
public class ResponderNotification extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_responder_notification);
        // A missing extra gives null, which leaves the matching text view empty.
        Intent intent = getIntent();
        ((TextView) findViewById(R.id.responder_user_name)).setText(intent.getStringExtra("userName"));
        ((TextView) findViewById(R.id.responder_user_contact)).setText(intent.getStringExtra("userContact"));
        ((TextView) findViewById(R.id.responder_latitude)).setText(intent.getStringExtra("latitude"));
        ((TextView) findViewById(R.id.responder_longitude)).setText(intent.getStringExtra("longitude"));

        ImageView userImage = (ImageView) findViewById(R.id.responder_user_image);
        String url = intent.getStringExtra("userImage");
        // A missing or empty URL shows the notavailable drawable directly; otherwise Picasso loads
        // the URL asynchronously and shows notavailable until the picture arrives.
        if (TextUtils.isEmpty(url)) {
            userImage.setImageResource(R.drawable.notavailable);
        } else {
            Picasso.with(this).load(url).placeholder(R.drawable.notavailable).into(userImage);
        }
    }
}
