/*
 * Abstract pager adapter over a FragmentManager that adds getFragments, which lets callers reach
 * the page fragments when a subclass supplies them.
 */
package app.bookshelf.purchased.adapter;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import jp.co.brivalor.bookshelf.fragment.main.BookFragment;

abstract public class BookFragmentPagerAdapter extends FragmentPagerAdapter {

    public BookFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    // subclasses return their own fragments
    public BookFragment[] getFragments() {
        // Throwing null raises a NullPointerException, so calling this on a subclass that does not
        // override it fails.
        throw null;
    }
}
