/*
 * Hosts a two-page swipeable pager: page 0 is a PlaybackFragment and page 1 is a
 * PlayingNowPlaylistFragment, and a FragmentStateAdapter tied to this fragment creates each page
 * when it is needed. onCreateView inflates the layout and keeps the root view, and onViewCreated
 * then searches that view for the pager, so the inflate must come first. A configuration change
 * detaches and re-attaches the fragment so that both callbacks run again.
 */
package com.quavavex.mediacenter;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import app.support.PlaybackFragment;

public class PlayingNowPagerFragment extends Fragment {

    private PlayingNowPagerAdapter pagerAdapter;
    private ViewPager2 viewPager;
    private View rootView;

    /**
     * Owned by this fragment, so the pages it creates are child fragments whose state the adapter
     * saves and restores.
     */
    private class PlayingNowPagerAdapter extends FragmentStateAdapter {
        public PlayingNowPagerAdapter(Fragment fa) {
            super(fa);
        }

        @Override
        public Fragment createFragment(int position) {
            if(position == 0)
                return new PlaybackFragment();
            else {
                return new PlayingNowPlaylistFragment();
            }
        }

        @Override
        public int getItemCount() {
            // Fixed at two pages, matching the two branches of createFragment; any position other
            // than 0 gets the playlist.
            return 2;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewPager = rootView.findViewById(R.id.playingnow_pager);

        pagerAdapter = new PlayingNowPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
    }

    // Re-runs this fragment through a fragment transaction
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        getParentFragmentManager().beginTransaction().detach(this).attach(this).commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.m_fragment_playingnow_pager, container, false);
        return rootView;
    }
}
