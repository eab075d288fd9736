/*
 * Hosts a CountrySelectFragment under a toolbar and passes it the launching intent's extras
 * unchanged. A true "firstTime" extra marks first-time setup, which hides the Up arrow and makes
 * Back do nothing. Otherwise Up closes the activity with result code 4 and Back closes it
 * normally.
 */
package it.lannorio.Country;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.ui.locale.CountrySelectFragment;

import app.config.AdsConfigManager;

import it.lannorio.newsengine.R;

public class CountrySelectActivity extends AppCompatActivity {
    /**
     * Set once in onCreate from the "firstTime" extra and read by onBackPressed.
     */
    private boolean firstTimeSetup;

    public void onBackPressed() {
        // During first-time setup the Back press is swallowed. Otherwise the default handling
        // closes the activity without setting a result.
        if (!this.firstTimeSetup) {
            super.onBackPressed();
        }

    }

    protected void onCreate(Bundle savedInstanceState) {
        AdsConfigManager.getInstance().applyTheme(this, null);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.fragment_container);
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        Bundle extras = this.getIntent().getExtras();
        // A missing extras bundle, a missing key or a false value all count as not first-time.
        if (extras != null && extras.containsKey("firstTime") && extras.getBoolean("firstTime")) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            this.firstTimeSetup = true;
        } else {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.firstTimeSetup = false;
        }

        Fragment fragment = new CountrySelectFragment();
        // The fragment gets the same extras, including "firstTime"; when the intent has none, it
        // gets null arguments.
        fragment.setArguments(extras);
        this.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.country_select, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes with result code 4, unlike Back, which leaves the result unset.
            this.setResult(4);
            this.finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
