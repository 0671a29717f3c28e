/*
 * Follows one book's download and mirrors it on the shelf. Each progress report updates the book's
 * list and grid cells, found through BinContentCache by content id, with a percentage and a full
 * or dimmed thumbnail. Failed reports are counted on the activity instead; past a limit, the book
 * is recorded as failed and its download is cancelled. When the download finishes, the progress
 * views are hidden; on one outcome the download mark also appears and the selected tab's callback
 * is told. Any matching cancel is then reported, and the next download starts.
 */
package app.bookshelf.ui;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

import app.bribemex.BookDownloader;
import app.bribemex.DownloadStatus;
import app.state.BinContentCache;
import app.state.UserDataHolder;
import app.bookshelf.purchased.adapter.BookGridAdapter;
import app.bookshelf.purchased.adapter.BookListAdapter;

import jp.co.brivalor.bookshelf.R;
import jp.co.brivalor.bookshelf.activity.main.MainActivity;
import jp.co.brivalor.bookshelf.model.book.Books;
import jp.co.brivalor.bookshelf.model.user.UserData;

public final class DownloadStatusCallback implements BookDownloader.DownloadListener {
    /**
     * Activity whose download state, failure count, cancel marker and current book this callback
     * reads and resets.
     */
    public final MainActivity activity;
    /**
     * Added to failedBooks when failures pass the limit, and its id is handed to the tab callback
     * on success.
     */
    public final Books.Book book;
    /**
     * Content id used for cache lookups, for cancelling, for the destination path and for the
     * cancel check.
     */
    public final String cid;
    /**
     * Read only for its contentDir when the destination path is built.
     */
    public final MainActivity mainActivity;

    public DownloadStatusCallback(MainActivity activity, Books.Book book, String bookId, MainActivity mainActivity) {
        this.activity = activity;
        this.book = book;
        this.cid = bookId;
        this.mainActivity = mainActivity;
    }

    @Override
    public void onProgress(final BookDownloader.BookResult result) {
        Intrinsics.checkNotNullParameter(result, "result");
        // Failed reports never touch the cells; only non-failed reports move the progress bars.
        if (result.status==DownloadStatus.Failed) {
            // failureCount lives on the activity, so it is shared by all downloads. Any non-failed
            // report for any book resets it.
            int failures = activity.failureCount;
            // gives up once more than 30 failures were reported
            if (failures > 30) {
                // Starting from 0, the first 31 consecutive failures raise the count to 31, and
                // the 32nd takes this branch. The count is not raised further, so each later
                // failure also comes here until a non-failed report resets it.
                activity.failedBooks.add(book);
                BookDownloader.cancel(cid);
            } else {
                activity.failureCount = failures+1;
            }
        } else  {
            activity.failureCount = 0;
            BinContentCache.BinContentData data = BinContentCache.contents.get(cid);
            boolean readable = result.readable;
            float progress = result.getProgress();

            // Records which book is downloading and whether it can be read yet; onDownloadFinished
            // resets this to an empty id and false.
            activity.downloadState.cid = cid;
            activity.downloadState.readable = readable;

            // Without a cache entry there is no cell to update, and procRate is not stored either.
            if (data != null) {
                // A book that is not yet readable shows its thumbnail at 60% opacity.
                final float alpha = readable ? 1.0f : 0.6f;
                ImageView imageView;
                // Kept on the cache entry as a percentage; for example, progress 0.25 stores 25.0.
                data.procRate = progress * 100;
                BookListAdapter.BookViewHolder bookViewHolder = data.listCell;
                // A cached holder may now show another book, so it is updated only when its bookId
                // equals cid; a null holder compares as null and is skipped.
                if (Intrinsics.areEqual(bookViewHolder != null ? bookViewHolder.getBookId() : null, cid)) {
                    if (bookViewHolder != null) {
                        ProgressBar progressBar = bookViewHolder.progressBar;
                        if (progressBar != null) {
                            // The cast truncates, so a progress of 0.257 sets the bar to 25.
                            progressBar.setProgress((int) (result.getProgress() * 100));
                        }
                    }
                    if (bookViewHolder != null && (imageView = bookViewHolder.thumbImage) != null) {
                        imageView.setAlpha(alpha);
                    }
                }

                // The grid cell gets the same check and updates as the list cell, and both may be
                // updated for one report.
                BookGridAdapter.ViewHolder gridViewHolder = data.gridCell;
                if (Intrinsics.areEqual(gridViewHolder != null ? gridViewHolder.getBookId() : null, cid)) {
                    if (gridViewHolder != null) {
                        ProgressBar progressBar = gridViewHolder.progressBar;
                        if (progressBar != null) {
                            progressBar.setProgress((int) (result.getProgress() * 100));
                        }
                    }
                    if (gridViewHolder != null && (imageView = gridViewHolder.thumbnailView) != null) {
                        imageView.setAlpha(alpha);
                    }
                }
            }
        }
    }

    @Override
    public void onDownloadFinished(final BookDownloader.BookResult result) {
        Intrinsics.checkNotNullParameter(result, "result");
        UserData userData = UserDataHolder.userData;
        // Without a logged-in token, this returns before anything is reset, so currentBook stays
        // set and downloadNext is not called.
        if ((userData != null ? userData.token : null) == null) {
            return;
        }

        // Cleared for every finished download that passes the token check, whatever its outcome.
        activity.downloadState.cid = "";
        activity.downloadState.readable = false;

        BinContentCache.BinContentData contentData = BinContentCache.contents.get(cid);

        DownloadStatus downloadStatus = result.status;
        // every outcome but ordinal 2 only hides the progress views
        if (downloadStatus == null || downloadStatus.ordinal() != 2) {
            // A null status also lands here: the cells only lose their progress and cancel views,
            // no download mark appears and no tab callback runs.
            ImageButton imageButton;
            ProgressBar progressBar;

            if (contentData != null) {
                {
                    BookListAdapter.BookViewHolder bookViewHolder = contentData
                        .listCell;
                    if (Intrinsics.areEqual(bookViewHolder != null ? bookViewHolder.getBookId() : null, cid)) {
                        if (bookViewHolder != null) {
                            progressBar = bookViewHolder.progressBar;
                            if (progressBar != null) {
                                progressBar.setVisibility(View.INVISIBLE);
                            }
                        }
                        if (bookViewHolder != null) {
                            imageButton = bookViewHolder.cancelButton;
                            if (imageButton != null) {
                                imageButton.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }
                {
                    BookGridAdapter.ViewHolder gridViewHolder = contentData
                        .gridCell;
                    if (Intrinsics.areEqual(gridViewHolder != null ? gridViewHolder.getBookId() : null, cid)) {
                        if (gridViewHolder != null) {
                            progressBar = gridViewHolder.progressBar;
                            if (progressBar != null) {
                                progressBar.setVisibility(View.INVISIBLE);
                            }
                        }
                        if (gridViewHolder != null) {
                            imageButton = gridViewHolder.cancelButton;
                            if (imageButton != null) {
                                imageButton.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }
            }
        } else {
            // On ordinal 2, any cell still holding this cid shows its download mark in addition to
            // hiding the cancel and progress views.
            if (contentData != null) {
                BookListAdapter.BookViewHolder bookViewHolder = contentData
                    .listCell;
                if (Intrinsics.areEqual(bookViewHolder != null ? bookViewHolder.getBookId() : null, cid)) {
                    if (bookViewHolder != null) {
                        ImageButton cancelButton = bookViewHolder.cancelButton;
                        if (cancelButton != null) {
                            cancelButton.setVisibility(View.INVISIBLE);
                        }
                    }
                    if (bookViewHolder != null) {
                        ProgressBar progressBar = bookViewHolder.progressBar;
                        if (progressBar != null) {
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    }
                    if (bookViewHolder != null) {
                        ImageView downloadMark = bookViewHolder.downloadMarkImage;
                        if (downloadMark != null) {
                            downloadMark.setVisibility(View.VISIBLE);
                        }
                    }
                }

                BookGridAdapter.ViewHolder gridViewHolder = contentData.gridCell;
                if (Intrinsics.areEqual(gridViewHolder != null ? gridViewHolder.getBookId() : null, cid)) {
                    if (gridViewHolder != null) {
                        ImageButton cancelButton = gridViewHolder.cancelButton;
                        if (cancelButton != null) {
                            cancelButton.setVisibility(View.INVISIBLE);
                        }
                    }
                    if (gridViewHolder != null) {
                        ProgressBar progressBar = gridViewHolder.progressBar;
                        if (progressBar != null) {
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    }
                    if (gridViewHolder != null) {
                        ImageView downloadMark = gridViewHolder.downloadMarkView;
                        if (downloadMark != null) {
                            downloadMark.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            String contentPath = result.path;
            MainActivity pathActivity = this.mainActivity;
            // On this branch the result must carry a path; a null path throws here, before the tab
            // callback runs.
            Intrinsics.checkNotNullExpressionValue(contentPath, "contentPath");
            // For example, a contentDir of "/files/c" and a cid of "42" give "/files/c/42".
            String destPath = pathActivity.contentDir + '/' + this.cid;

            {
                // The shelf as it is now: an activity recreated since the start has its own tabs' callbacks.
                MainActivity host = MainActivity.Companion.getInstance();

                ArrayList<DownloadCallback> callbacks = host.callbacks;
                TabLayout tabLayout = host.findViewById(R.id.tabs);
                Intrinsics.checkNotNullExpressionValue(tabLayout, "tabs");
                // Callbacks are indexed by tab position, so the list needs an entry at the
                // selected position or get throws; only that tab is told.
                DownloadCallback tabCallback = callbacks.get(tabLayout.getSelectedTabPosition());
                Intrinsics.checkNotNullExpressionValue(tabCallback, "callbacks[tabs.selectedTabPosition]");
                // The success report passes book.id, while the stop report below passes cid.
                tabCallback.onDownloadSucceeded(book.id);

            }
        }

        // Runs for any outcome when cancelledBookId matches cid; clearing it first means each
        // match is reported as stopped only once.
        if (Intrinsics.areEqual(activity.cancelledBookId, cid)) {
            activity.cancelledBookId = null;
            MainActivity host = MainActivity.Companion.getInstance();
            ArrayList<DownloadCallback> callbacks = host.callbacks;
            TabLayout tabLayout = host.findViewById(R.id.tabs);
            Intrinsics.checkNotNullExpressionValue(tabLayout, "tabs");
            DownloadCallback tabCallback = callbacks.get(tabLayout.getSelectedTabPosition());
            Intrinsics.checkNotNullExpressionValue(tabCallback, "callbacks[tabs.selectedTabPosition]");
            tabCallback.onDownloadStopped(cid);

        }

        // currentBook is cleared before downloadNext so the next book is free to start.
        activity.currentBook = null;

        // Every finish that gets past the token check ends here, so a failed or stopped book still
        // lets the next download start.
        BookshelfActions.downloadNext(activity);
    }
}
