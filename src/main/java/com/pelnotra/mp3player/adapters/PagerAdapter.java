package com.pelnotra.mp3player.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.pelnotra.mp3player.activities.AlbumsFragment;
import com.pelnotra.mp3player.activities.ArtistsFragment;
import com.pelnotra.mp3player.activities.FoldersFragment;
import com.pelnotra.mp3player.activities.GenresFragment;
import com.pelnotra.mp3player.activities.Mp3PlayerFragment;
import com.pelnotra.mp3player.activities.PlaylistsFragment;

/**
 * The six tab pages in tab order: Songs, Playlists, Artists, Albums, Genres, Folders. The pages
 * keep their fragments while the activity lives (only their views go off screen), because
 * Mp3PlayerFragment stops the music service when it is destroyed.
 */
public class PagerAdapter extends FragmentPagerAdapter {
    private int numTabs;
    private SparseArray<Fragment> fragments = new SparseArray<>();

    public PagerAdapter(FragmentManager fm, int numTabs) {
        super(fm);
        this.numTabs = numTabs;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new Mp3PlayerFragment();
            case 1:
                return new PlaylistsFragment();
            case 2:
                return new ArtistsFragment();
            case 3:
                return new AlbumsFragment();
            case 4:
                return new GenresFragment();
            default:
                return new FoldersFragment();
        }
    }

    @Override
    public int getCount() {
        return numTabs;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * The live fragment at this position, or null when the pager has not created it or has
     * taken its view off screen.
     */
    public Fragment getCurrentFragment(int position) {
        return fragments.get(position);
    }
}
