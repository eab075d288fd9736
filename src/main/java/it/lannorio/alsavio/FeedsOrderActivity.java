/*
 * Hosts one AlsaVioFragment in the fragment container. The adapter's order is saved from onPause
 * once the activity is finishing, whether it was closed by the up arrow or in any other way.
 */
package it.lannorio.alsavio;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.alsavio.AlsaVioFragment;
import app.config.AdsConfigManager;
import it.lannorio.newsengine.R;

/**
 * The feed order screen: the drag-sortable list of enabled feeds. The order is saved when the
 * screen closes.
 */
public class FeedsOrderActivity extends AppCompatActivity {
    private AlsaVioFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate, so the theme is already in place when the views are
        // inflated.
        AdsConfigManager.getInstance().applyTheme(this, null);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.settings_change_feed_order);
        // After a recreation the fragment manager has already restored the fragment, so a new one
        // is added only on first creation; otherwise two would be stacked.
        fragment = (AlsaVioFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment == null) {
            fragment = new AlsaVioFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // isFinishing skips the save when the screen is only going to the background, and a
        // missing or empty adapter is never saved.
        if (isFinishing() && fragment.getAdapter() != null && fragment.getAdapter().getCount() > 0) {
            fragment.getAdapter().saveFeedOrder();
        }
    }
}
