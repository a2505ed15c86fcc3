/*
 * Sets tv_activity_details as the content view; TvBrowseFragment opens it with the chosen CardItem
 * under "Item".
 */
package com.quavavex.mediacenter;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public class TvDetailsActivity extends FragmentActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_activity_details);
    }
}
