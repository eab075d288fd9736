/*
 * Hosts the feed order list: onCreateView inflates the layout, finds its DragSortListView and
 * creates an AlsaVioAdapter from the hosting activity. It registers that adapter as the list's
 * adapter and as its drop and remove listener. getAdapter returns null until onCreateView has run.
 */
package app.alsavio;

import app.feeds2.LogUtil;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import it.lannorio.newsengine.DragSortListView;
import it.lannorio.newsengine.R;

public class AlsaVioFragment extends Fragment {

    private AlsaVioAdapter adapter;

    public AlsaVioAdapter getAdapter() {
        return adapter;
    }

    public AlsaVioFragment(){
    }
    
    DragSortListView listView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.logDebugTimed("preferences", "FeedsSettingsFragment onCreateView");
        View view = inflater.inflate(R.layout.alsavio, container, false);
        listView = (DragSortListView) view.findViewById(R.id.dslv);

        listView.setCacheColorHint(Color.WHITE);
        adapter = new AlsaVioAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setDropListener(adapter);
        listView.setRemoveListener(adapter);

        return view;
    }

}
