/*
 * Shows an expandable list of countries under a toolbar and filters it from the action-bar search
 * field. onCreate builds the CountryListAdapter and binds it to the list. onCreateOptionsMenu then
 * hooks the search view to that same adapter, so filtering needs onCreate to have set the adapter
 * field first.
 */
package it.lannorio.Country;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import app.config.AdsConfigManager;
import locale.CountryListAdapter;

import it.lannorio.newsengine.R;

public class CountryFeedListActivity extends AppCompatActivity {
    /**
     * Created in onCreate and shared with the search listener, which calls filter on it.
     */
    CountryListAdapter adapter;
    boolean searchActive = false;

    protected void onCreate(Bundle savedInstanceState) {
        AdsConfigManager.getInstance().applyTheme(this, null);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_country_feed_list);
        Toolbar toolbar = (Toolbar)this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        ExpandableListView lv = (ExpandableListView)this.findViewById(R.id.lvExp);
        this.adapter = new CountryListAdapter(this);
        lv.setAdapter(this.adapter);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.country_feed_list, menu);
        MenuItem item = menu.findItem(R.id.searchView);
        // The search item and its action view are each checked for null, so a menu without them
        // still inflates and simply offers no filtering.
        if(item != null) {
            SearchView searchView = (SearchView)MenuItemCompat.getActionView(item);
            if(searchView != null) {
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    // Filtering runs only when a query is submitted, not while it is typed.
                    public boolean onQueryTextSubmit(String query) {
                        CountryFeedListActivity.this.adapter.filter(query);
                        return true;
                    }

                    public boolean onQueryTextChange(String newText) {
                        // Returning false leaves typing to the search view's default handling, so
                        // the list keeps its last filter until the next submit.
                        return false;
                    }
                });
            }
        }

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
