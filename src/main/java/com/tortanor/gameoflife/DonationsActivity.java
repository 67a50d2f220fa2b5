/*
 * Hosts DonationsFragment, passing it an argument Bundle that turns Google Play billing on with a
 * product catalog and its display values and turns PayPal off. The fragment sits in the layout's
 * container under the tag "donationsFragment", and every activity result is handed on to the
 * fragment found by that tag.
 */
package com.tortanor.gameoflife;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.life.DonationsFragment;

/**
 * Hosts the donations fragment, configured for Google Play in-app donations.
 */
public class DonationsActivity extends AppCompatActivity {

    // In-app product ids offered as donation levels
    public static final String[] GOOGLE_CATALOG = {"donation.gameoflife.1", "donation.gameoflife.2", "donation.gameoflife.3", "donation.gameoflife.5", "donation.gameoflife.8", "donation.gameoflife.10"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.donations_activity);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        

        // Each key names one argument the fragment reads from its arguments.
        Bundle mDonateBundle = new Bundle();

        // Debug
        mDonateBundle.putBoolean("debug", false);

        // Enabling Google Play billing
        mDonateBundle.putBoolean("googleEnabled", true);
        mDonateBundle.putString("googlePubkey", "YOUR_GOOGLE_PLAY_PUBLIC_KEY");

        // Google in-app product catalog and its display values
        mDonateBundle.putStringArray("googleCatalog", GOOGLE_CATALOG); // String[]
        // Display values sit under their own key, listed beside GOOGLE_CATALOG rather than merged
        // into it.
        String[] values = getResources().getStringArray(R.array.donation_google_catalog_values); // String[]
        mDonateBundle.putStringArray("googleCatalogValues", values);

        // Disabling PayPal
        mDonateBundle.putBoolean("paypalEnabled", false);
        mDonateBundle.putString("paypalUser", null);
        mDonateBundle.putString("paypalCurrencyCode", null);
        mDonateBundle.putString("mPaypalItemName", null);
    
        Fragment frag = new DonationsFragment();
        frag.setArguments(mDonateBundle);
        // Replace rather than add, so a recreated activity ends up with one fragment; the tag must
        // match the lookup in onActivityResult.
        ft.replace(R.id.donations_activity_container, frag, "donationsFragment");
        ft.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);
        Fragment f = getSupportFragmentManager().findFragmentByTag("donationsFragment");
        // With no fragment under the tag, the result is dropped after the activity's own handling.
        if (f != null) {
            f.onActivityResult(requestCode, resultCode, intent);
        }
    }

    
}
