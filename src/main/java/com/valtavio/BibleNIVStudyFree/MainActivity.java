/*
 * Fills a plain ListView with the screen titles and starts the matching screen when a row is
 * tapped. SCREENS and TITLES are parallel arrays read at the same position.
 */
package com.valtavio.BibleNIVStudyFree;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the app's screens and opens the one tapped. Up from a screen comes back here
 * (R.array.activity_000_classes).
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Must keep the same order and length as TITLES, because the tapped row's position indexes
     * this array directly.
     */
    private static final Class<?>[] SCREENS = {
        Podcast37946.class,
        Podcast_1578523329_210517989f.class,
        Podcast_1592420934_3537b5e553.class,
        Facebook68964.class,
    };

    private static final int[] TITLES = {
        R.string.Podcast37946_activity_title,
        R.string.Podcast_1578523329_210517989f_activity_title,
        R.string.Podcast_1592420934_3537b5e553_activity_title,
        R.string.Facebook68964_activity_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The titles are resolved from resources on each onCreate, so a recreated activity picks
        // up the current strings.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        // simple_list_item_1 shows each title as a single text row, and the adapter position
        // equals the index into both arrays.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent(MainActivity.this, SCREENS[position]));
            }
        });
        setContentView(list);
    }
}
