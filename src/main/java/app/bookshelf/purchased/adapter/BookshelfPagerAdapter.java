/*
 * Four-tab bookshelf pager: one fragment array, built once per adapter, supplies the page count,
 * each page and getFragments, while getPageTitle gives a fixed label for each index.
 */
package app.bookshelf.purchased.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.bookshelf.purchased.BookmarkFragment;
import app.bookshelf.purchased.CourseFragment;
import app.bookshelf.purchased.DownloadFragment;
import app.bookshelf.purchased.PurchasedBookFragment;

import jp.co.brivalor.bookshelf.fragment.main.BookFragment;

public final class BookshelfPagerAdapter extends BookFragmentPagerAdapter {

    /**
     * Array order fixes the page positions 0 to 3 and must stay aligned with the title cases in
     * getPageTitle; all four fragments are created with the adapter.
     */
    public final BookFragment[] fragments = new BookFragment[]{
            new PurchasedBookFragment(),
            new CourseFragment(),
            new DownloadFragment(),
            new BookmarkFragment()
    };

    public BookshelfPagerAdapter(FragmentManager fm) {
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
                return "単体";
            case 1:
                return "月額";
            case 2:
                return "ダウンロード済";
            case 3:
                return "ブックマーク";
            default:
                // Positions outside 0 to 3 get no title.
                return null;
        }
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the same fragment instance on every call; an index outside 0 to 3 throws
        // ArrayIndexOutOfBoundsException.
        return fragments[position];
    }

    @Override
    public BookFragment[] getFragments() {
        return fragments;
    }
}
