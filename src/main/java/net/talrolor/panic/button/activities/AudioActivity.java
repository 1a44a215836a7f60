/*
 * Lists the regular files of the app's folder on external storage, newest first, and plays a
 * tapped one. The files list and the adapter's name list are filled in the same loop, so a list
 * position indexes both. Only one MediaPlayer is kept, in mediaPlayer, and it is released before
 * the next play and on destroy.
 */
package net.talrolor.panic.button.activities;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.ads.protech.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Lists the recordings in Protech/ on external storage, newest first; a tap plays one.
 */
public class AudioActivity extends AppCompatActivity {

    private static final String TAG = AudioActivity.class.getSimpleName();
    /**
     * Parallel to the names shown in the list: index i here is the file behind row i.
     */
    private ArrayList<File> files = new ArrayList<>();
    private MediaPlayer mediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio);

        // listFiles returns null when the folder is missing or unreadable, which leaves the list
        // empty.
        File[] list = new File(Environment.getExternalStorageDirectory() + "/Protech/").listFiles();
        ArrayList<String> names = new ArrayList<>();
        if (list != null) {
            Arrays.sort(list, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    // The arguments are reversed so a larger lastModified sorts first: a file
                    // modified at 2000 ms comes before one at 1000 ms.
                    return Long.compare(b.lastModified(), a.lastModified());
                }
            });
            for (File file : list) {
                // Directories are skipped, so they appear in neither list.
                if (file.isFile()) {
                    files.add(file);
                    names.add(file.getName());
                }
            }
        }

        ListView audioListView = (ListView) findViewById(R.id.audio_list);
        audioListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        audioListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                play(files.get(position));
            }
        });
    }

    private void play(File file) {
        // Frees the previous player first, so tapping a second file stops the first.
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(file.getAbsolutePath());
            // prepare is synchronous; a failure reported as IOException lands in the catch, which
            // releases the half-made player.
            mediaPlayer.prepare();
            mediaPlayer.start();
            Toast.makeText(this, "Playing " + file.getName(), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Log.e(TAG, "play: " + file, e);
            Toast.makeText(this, "Unable to play " + file.getName(), Toast.LENGTH_SHORT).show();
            releasePlayer();
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    protected void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }
}
