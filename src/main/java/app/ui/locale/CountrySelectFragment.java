/*
 * Shows a list of countries or languages and applies the entry the user taps. When the firstTime
 * argument is present, the expected_locale entry is preselected and centred. When it is true, a
 * tap at once resets the feed localization, stores the choice and asks for confirmation; otherwise
 * a tap first asks whether to reset feeds. Each tap logs the selection as a remote event, and a
 * confirming tap finishes the host activity with result code 10.
 */
package app.ui.locale;

import app.analytics.AppServices;

import app.config.AdsConfigManager;

import app.alsavio.FeedLocalizations;

import app.feeds2.LogUtil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import it.lannorio.newsengine.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CountrySelectFragment extends Fragment {

    private CountryAdapter adapter;
    /**
     * Copied from the firstTime argument and stays false without it; it picks which click path
     * runs.
     */
    private boolean firstLaunch = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_country_select, null);
        final ListView listView = (ListView) v.findViewById(R.id.countryListView);
        adapter = new CountryAdapter(getActivity());
        listView.setAdapter(adapter);

        final Context contextando = getActivity();
        final Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.containsKey("firstTime")) {
                firstLaunch = arguments.getBoolean("firstTime");
                if (arguments.containsKey("expected_locale")) {
                    final String expectedLocale = arguments.getString("expected_locale", null);
                    if (expectedLocale != null) {
                        Resources res = contextando.getResources();
                        // Drops the array's first entry so that indexes match list rows; the click
                        // handler adds it back as position+1.
                        List<String> values = new ArrayList<>(Arrays.asList(res.getStringArray(R.array.supportedLanguagesValues)));
                        values.remove(0);

                        for (int i = 0; i < values.size(); i++) {
                            String value = values.get(i);
                            if (expectedLocale.equals(value)) {
                                // setSelection scrolls there at once, while the posted runnable
                                // recentres after layout, when row heights are known. With 100px
                                // rows in a 500px list, n is 5, so selected row 7 becomes row 5 at
                                // the top, leaving two rows above it.
                                listView.setSelection(i);
                                final int selectedIndex = i;
                                // Center the selected entry once the list has been laid out
                                listView.post(new Runnable() {
                                    public void run() {
                                        int h = listView.getChildAt(0).getHeight();
                                        int n = listView.getHeight() / h;

                                        int selection = Math.max(selectedIndex - (n/2), 0);
                                        listView.setSelectionFromTop(selection, 0);
                                    }
                                });
                                // Marks the matching row in the adapter; invalidating the data
                                // makes the list redraw its rows with that mark.
                                adapter.setSelectedPosition(i);
                                adapter.notifyDataSetInvalidated();
                                break;
                            }
                        }
                    }
                }
            }

        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                JSONObject event = new JSONObject();
                // The adapter's label for the tapped row, used in the log line and in the
                // first-launch message.
                String countryCode = adapter.getItem((int) id).toString();
                String[] languages = null;
                try {
                    languages = getResources().getStringArray(R.array.supportedLanguagesValues);
                } catch (Resources.NotFoundException e) {
                    // languages stays null
                }

                // Position 0 maps to array entry 1, matching the first entry removed in
                // onCreateView.
                final String selectedLocale = (languages != null && languages.length  >= position) ? languages[position+1] : null;
                try {
                    event.put("firstTime", firstLaunch);
                    event.put("locale", selectedLocale);
                    if (arguments != null) {
                        if (arguments.containsKey("detected_locale")) {
                            event.put("detected_locale", arguments.getString("detected_locale"));
                        }
                    }
                    LogUtil.forceLogDebugTimed("LocaleDet", "Selected localization: " + selectedLocale + " " + countryCode);
                    AppServices.logRemoteEvent(getContext(), "lang_or_country_select", event);

                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }

                // On first launch the feeds are reset and the locale stored before the user
                // confirms. Change only logs the press and leaves the list open, so another tap
                // resets again.
                if(firstLaunch) {
                    
                    (new FeedLocalizations(contextando)).resetToDefaults((String) listView.getAdapter().getItem(position));

                    AppServices appServices = AppServices.getInstance(getContext());
                    appServices.setUserProperty(getContext(), "LocaleChosenByUser", selectedLocale);
                    AdsConfigManager.getInstance().getPreferences(getContext())
                            .edit().putString("LocaleChosen", selectedLocale).commit();

                    LogUtil.forceLogDebugTimed("LocaleDet", "LocaleChosenByUser : " + selectedLocale);

                    String alertMessage = getString(R.string.first_time_launch_forced_locale_selection_message, countryCode);
                    final Bundle extra = new Bundle();
                    extra.putString("locale", selectedLocale);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(alertMessage)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    extra.putString("Action", "OK");
                                    AppServices.getInstance(getContext()).logEvent(getContext(), "LocaleSelected", extra);
                                    // Result code 10 with no data; the chosen locale is already
                                    // stored in preferences above.
                                    getActivity().setResult(10);
                                    getActivity().finish();
                                }
                            }).setNegativeButton(R.string.first_time_launch_forced_locale_selection_change_selection, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            extra.putString("Action", "Change");
                            AppServices.getInstance(getContext()).logEvent(getContext(), "LocaleSelected", extra);
                        }
                    });
                    builder.create().show();

                } else {

                    // The title takes country or language wording from a resource flag, and the
                    // message names the tapped entry.
                    boolean bCountry = getResources().getBoolean(R.bool.countries_instead_of_languages);
                    int titleID = bCountry ? R.string.settings_reset_feeds_to_country_title : R.string.settings_reset_feeds_to_lang_title;

                    // Pressing no only dismisses the dialog; nothing is reset or stored.
                    new AlertDialog.Builder(contextando)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(titleID)
                            .setMessage(String.format(contextando.getResources().getString(R.string.settings_reset_feeds_to_country_message), (String) listView.getAdapter().getItem(position)))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialoginterface, int i) {
                                    (new FeedLocalizations(contextando)).resetToDefaults((String) listView.getAdapter().getItem(position));

                                    Intent data = new Intent();
                                    data.putExtra("Country", (String) listView.getAdapter().getItem(position));
                                    // finish only schedules closing, so the statements after it
                                    // still run and record the chosen locale.
                                    getActivity().setResult(10, data);
                                    getActivity().finish();

                                    AppServices appServices = AppServices.getInstance(getContext());
                                    appServices.setUserProperty(getContext(), "LocaleChosenByUser", selectedLocale);
                                    AdsConfigManager.getInstance().getPreferences(getContext())
                                            .edit().putString("LocaleChosen", selectedLocale).commit();

                                    LogUtil.forceLogDebugTimed("LocaleDet", "LocaleChosenByUser : " + selectedLocale);
                                }

                            })
                            .setNegativeButton(android.R.string.no, null).show();
                }
            }
        });

        return v;
    }
}
