package app.rx.api;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

import io.reactivex.Observable;

import app.rx.callbacks.ApiBase;
import app.state.UserDataHolder;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jp.co.brivalor.bookshelf.model.book.Books;
import jp.co.brivalor.bookshelf.model.plan.Plans;
import jp.co.brivalor.bookshelf.model.user.User;
import jp.co.brivalor.bookshelf.model.user.UserData;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.moshi.MoshiConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public final class BookSearchApi extends ApiBase {

    public static final BookService apiService;

    // Builds the HTTP client (10 second timeouts) and the service proxy for the search endpoint.
    static {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        clientBuilder.connectTimeout(10L, unit);
        clientBuilder.readTimeout(10L, unit);
        clientBuilder.writeTimeout(10L, unit);
        OkHttpClient client = clientBuilder.build();
        com.squareup.moshi.Moshi.Builder moshiBuilder = new com.squareup.moshi.Moshi.Builder();
        com.squareup.moshi.Moshi moshi = moshiBuilder.build();
        // baseUrl requires a base URL ending in '/' (a bare host counts as ending in '/'); any other
        // base makes this static block throw, so loading the class fails.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://www.ebook-store.example")
                .client(client)
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        apiService = retrofit.create(BookService.class);
    }

    /**
     * Static, so all callers share one slot: each new search disposes the previous subscription.
     */
    public static Disposable searchDisposable;

    public static final BookSearchApi INSTANCE = new BookSearchApi();

    /**
     * Starts a search and replaces any search still running from an earlier call.
     */
    public static void searchBooks(
            String keyword,
            String sortBy,
            String sortOrder,
            List<String> ids,
            Consumer<? super Books> onNext,
            Consumer<? super Throwable> onError
    ) {
        UserData userData = UserDataHolder.userData;
        // Token is null when no user data is held.
        String token = userData != null ? userData.token : null;
        Intrinsics.checkNotNull(token);
        Map opts = kotlin.collections.MapsKt
                .mapOf(new Pair("key", "YOUR_API_KEY"),
                        new Pair("token", token),
                        new Pair("keyword", keyword),
                        new Pair("sort_by", sortBy),
                        new Pair("sort_order", sortOrder),
                        new Pair("book_ids", String.join(",", ids)));
        subscribe(
            apiService.searchBooksByIds(opts),
            onNext,
            onError
        );
    }

    // Cancels the previous search, then subscribes on the io scheduler and delivers on the main thread.
    public static <T> Disposable subscribe(Observable<T> observable, Consumer<? super T> onNext, Consumer<? super Throwable> onError) {
        if (searchDisposable != null) searchDisposable.dispose();
        // Cleared before subscribing, so a failed subscribe leaves null rather than the already
        // disposed handle.
        searchDisposable = null;
        // Stored only when subscribing did not throw.
        searchDisposable = observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(onNext, onError);
        return searchDisposable;
    }

    /**
     * Retrofit service of the book API (paths relative to the base URL above). Every call is a GET;
     * the map parameters become query parameters.
     */
    public interface BookService {
        // Books by id (book_ids, comma-joined).
        @GET("api/books/search")
        Observable<Books> searchBooksByIds(@QueryMap Map<String, String> opts);

        // Books of one course (month_id), paged.
        @GET("api/books/search")
        Observable<Books> searchCourseBooks(@QueryMap Map<String, String> params);

        // Purchased books, paged.
        @GET("api/books/search")
        Observable<Books> searchPurchasedBooks(@QueryMap Map<String, String> params);

        // Login by email and SHA-256 password.
        @GET("api/login")
        Observable<User> login(@Query("key") String key, @Query("email") String email, @Query("password") String password);

        // User looked up by the sign-in provider's sub.
        @GET("api/user")
        Observable<User> fetchUser(@Query("key") String key, @Query("guid") String guid);

        @GET("api/plans")
        Observable<Plans> getPlans(@QueryMap Map<String, String> params);

        // Logout; the answer is ignored.
        @GET("api/logout")
        Observable<Object> logout(@QueryMap Map<String, Object> params);
    }
}
