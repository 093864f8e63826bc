// Stand-in for Google Play services' MapFragment: not the real library; only the members this app calls.
// It shows a plain empty View in place of a map.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    public GoogleMap getMap() {
        if (map == null)
            map = new GoogleMap(getActivity().getApplicationContext());
        return map;
    }

    @Override
    public void onDestroyView() {
        if (map != null)
            map.stopMyLocation();
        super.onDestroyView();
    }
}
