/*
 * Adds only the two-argument constructor the preference XML inflater calls; otherwise it behaves
 * as a plain Preference.
 */
package it.lannorio.customprefs;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

/**
 * The settings entry for the chosen language or country.
 */
public class CountryPreference extends Preference {
    public CountryPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
