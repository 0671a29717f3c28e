/*
 * Single-page form of the bookshelf pager that shows only the downloaded-books fragment, with one
 * array backing the count, the page and getFragments.
 */
package app.bookshelf.purchased.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.bookshelf.purchased.DownloadFragment;

import jp.co.brivalor.bookshelf.fragment.main.BookFragment;

public final class DownloadedPagerAdapter extends BookFragmentPagerAdapter {

    /**
     * Only position 0 exists, matching the one title case in getPageTitle.
     */
    public final BookFragment[] fragments = new BookFragment[]{

            new DownloadFragment()
    };

    public DownloadedPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {

            case 0:
                return "ダウンロード済";
            default:
                return null;
        }
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 throws ArrayIndexOutOfBoundsException.
        return fragments[position];
    }

    @Override
    public BookFragment[] getFragments() {
        return fragments;
    }
}
