/*
 * Shows one store's position on a Google map with a single titled marker. onCreate reads the Store
 * passed in the intent extra "store", wires the back button to finish, and asks the map fragment
 * for its map. Once the map arrives, setUpMap hides the zoom controls and addMarkersToMap places
 * the marker and centres the camera. Both the marker text and the activity locale depend on
 * whether Language.getLang() equals Global.LANG_EN. onResume reports a "Store Map" screen view to
 * the analytics tracker.
 */
package com.melvovia.app.store;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melvovia.app.Global;
import com.melvovia.app.MelvoviaApplication;
import com.melvovia.app.R;
import com.melvovia.app.include.Language;
import com.melvovia.app.session.Store;

import java.util.Locale;

public class MapActivity extends FragmentActivity {
    /**
     * Stays null until the map fragment delivers its map through the async callback.
     */
    private GoogleMap map;
    private Store store;
    private Tracker mTracker;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_page);

        MelvoviaApplication application = (MelvoviaApplication) getApplication();
        mTracker = application.getDefaultTracker();

        ImageButton btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new backButtonListener());

        // The store must be present, because addMarkersToMap reads its fields without a null
        // check.
        store = (Store) getIntent().getSerializableExtra("store");

        setUpMapIfNeeded();
    }

    /**
     * Uses zh-TW by default and en only when the language is Global.LANG_EN; the locale is applied
     * through Language.updateLocale only above API N_MR1, otherwise the base context is passed
     * through unchanged.
     */
    protected void attachBaseContext(Context base) {
        Locale locale = new Locale("zh", "TW");

        if (Language.getLang() == Global.LANG_EN) {
            locale = new Locale("en", "");
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            super.attachBaseContext(Language.updateLocale(base, locale));
        } else {
            super.attachBaseContext(base);
        }
    }

    protected void onResume() {
        super.onResume();

        // Sent on every resume, so returning to this screen counts as another view.
        mTracker.setScreenName("Store Map");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void setUpMapIfNeeded() {
        // On the first call map is null, so getMapAsync registers a callback that stores the map
        // and runs setUpMap itself; the check below then usually finds map still null and does
        // nothing.
        if (map == null) {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map = googleMap;
                    setUpMap();
                }
            });
        }
        if (map != null) {
            setUpMap();
        }
    }

    private void setUpMap() {
        map.getUiSettings().setZoomControlsEnabled(false);

        addMarkersToMap();
    }

    private void addMarkersToMap() {
        // Clearing first keeps repeated calls from stacking duplicate markers.
        map.clear();

        LatLng latLng = new LatLng(store.lenlng_lat, store.lenlng_lon);

        String location = store.location_ct;
        String address = store.address_ct;

        // The _ct fields are the default text, and the _en fields replace them only when the
        // language is Global.LANG_EN.
        if (Language.getLang() == Global.LANG_EN) {
            location = store.location_en;
            address = store.address_en;
        }

        map.addMarker(new MarkerOptions().position(latLng).title(location).snippet(address));

        // Centres on the store at zoom level 15, moving the camera at once rather than animating
        // it.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
    }

    private class backButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finish();
        }
    }

}
