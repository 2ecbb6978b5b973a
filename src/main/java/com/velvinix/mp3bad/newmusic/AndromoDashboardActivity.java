/*
 * Home screen: a list of titles from R.array.dashboard_titles, where a tapped row opens the screen
 * whose class name sits at the same position in R.array.dashboard_classes. The two arrays must
 * line up index for index, and the classes array needs at least as many entries as the titles. The
 * options menu opens the about screen.
 */
package com.velvinix.mp3bad.newmusic;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The home screen: lists the app's screens and opens the one tapped. */
public class AndromoDashboardActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard);
        final String[] classes = getResources().getStringArray(R.array.dashboard_classes);
        ListView list = (ListView) findViewById(R.id.dashboard_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.dashboard_titles)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = classes[position];
                // Market283562 is run through its own runIntent rather than started by class name;
                // every other entry is started as an activity of this package.
                if (name.equals(Market283562.class.getName())) {
                    new Market283562().runIntent(AndromoDashboardActivity.this);
                } else {
                    startActivity(new Intent().setClassName(AndromoDashboardActivity.this, name));
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dashboard_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.about) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
