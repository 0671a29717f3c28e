package app.rx.api;

import c.j_2;
import c.x.c.i_2;

import g.a.d;

import app.rx.callbacks.ApiBase;
import app.state.UserDataHolder;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import jp.co.brivalor.bookshelf.model.book.Books;
import jp.co.brivalor.bookshelf.model.user.UserData;

import l.a0;
import l.e0;

import p.b0;
import p.c0;
import p.e_2;
import p.h0.a.g_2;
import p.t;
import p.x;

public final class BookSearchApi extends ApiBase {

    public static final QueryBuilder apiService;

    // Builds the HTTP client (10 second timeouts) and the service proxy for the search endpoint.
    static {
        e0.a clientBuilder = new e0.a();
        TimeUnit unit = TimeUnit.SECONDS;
        clientBuilder.s = l.p0.c_2.b("timeout", 10L, unit);
        clientBuilder.t_2 = l.p0.c_2.b("timeout", 10L, unit);
        clientBuilder.u_2 = l.p0.c_2.b("timeout", 10L, unit);
        e0 client = new e0(clientBuilder);
        x platform = x.c;
        ArrayList converterFactories = new ArrayList<>();
        ArrayList callAdapterFactories = new ArrayList<>();
        a0.a urlBuilder = new a0.a();
        urlBuilder.d(null, "https://www.ebook-store.example");
        a0 baseUrl = urlBuilder.a();
        List<String> pathSegments = baseUrl.g;
        // A base URL ending in '/' has an empty last path segment; any other base makes this
        // static block throw, so loading the class fails.
        if (!"".equals(pathSegments.get(pathSegments.size() - 1))) {
            throw new IllegalArgumentException("baseUrl must end in /: " + baseUrl);
        }
        b.g.a.x.a moshiBuilder = new b.g.a.x.a();
        b.g.a.x moshi = new b.g.a.x(moshiBuilder);
        converterFactories.add(new p.i0.a.a(moshi, false, false, false));
        callAdapterFactories.add(new g_2(null, false));
        Executor callbackExecutor = platform.a();
        ArrayList adapterFactories = new ArrayList<>(callAdapterFactories);
        p.i_2 defaultAdapterFactory = new p.i_2(callbackExecutor);
        // Factories from callAdapterFactories come first, then the defaults; the extra default
        // entry is added only when platform.a is true.
        adapterFactories.addAll(platform.a
                ? Arrays.asList(new e_2.a[]{p.g_2.a, defaultAdapterFactory})
                : Collections.singletonList(defaultAdapterFactory));
        // Capacity is one per converter factory, plus one built-in, plus one more when platform.a
        // is true, e.g. 1 + 1 + 1 = 3.
        ArrayList converters = new ArrayList<>(converterFactories.size() + 1 + (platform.a ? 1 : 0));
        converters.add(new p.c_2());
        converters.addAll(converterFactories);
        converters.addAll(platform.a ? Collections.singletonList(t.a) : Collections.emptyList());
        c0 retrofit = new c0(client, baseUrl, Collections.unmodifiableList(converters),
                Collections.unmodifiableList(adapterFactories), callbackExecutor, false);
        if (!QueryBuilder.class.isInterface()) {
            throw new IllegalArgumentException("API declarations must be interfaces.");
        }
        // Breadth-first walk over QueryBuilder and all its superinterfaces; any of them declaring
        // type parameters aborts initialization, and the message also names QueryBuilder when the
        // offender is a superinterface.
        ArrayDeque deque = new ArrayDeque<>(1);
        deque.add(QueryBuilder.class);
        while (!deque.isEmpty()) {
            Class candidate = (Class) deque.removeFirst();
            if (candidate.getTypeParameters().length != 0) {
                StringBuilder builder = new StringBuilder("Type parameters are unsupported on ");
                builder.append(candidate.getName());
                if (candidate != QueryBuilder.class) {
                    builder.append(" which is an interface of ");
                    builder.append(QueryBuilder.class.getName());
                }
                throw new IllegalArgumentException(builder.toString());
            }
            Collections.addAll(deque, candidate.getInterfaces());
        }
        if (retrofit.f) {
            x currentPlatform = x.c;
            for (Method method : QueryBuilder.class.getDeclaredMethods()) {
                // Static methods are never passed on; default methods are skipped only when
                // platform.a is true.
                if (!(currentPlatform.a && method.isDefault()) && !Modifier.isStatic(method.getModifiers())) {
                    retrofit.b(method);
                }
            }
        }
        apiService = (QueryBuilder) Proxy.newProxyInstance(QueryBuilder.class.getClassLoader(),
                new Class[]{QueryBuilder.class}, new b0(retrofit, QueryBuilder.class));
    }

    /**
     * Static, so all callers share one slot: each new search disposes the previous subscription.
     */
    public static g.a.j.b_2 searchDisposable;

    public static final BookSearchApi INSTANCE = new BookSearchApi();

    /**
     * Starts a search and replaces any search still running from an earlier call.
     */
    public final void searchBooks(
            String sKeyword,
            String sortBy,
            String sortOrder,
            List<String> ids,
            g.a.l.b_2<? super Books> onNext,
            g.a.l.b_2<? super Throwable> onError
    ) {
        UserData userData = UserDataHolder.userData;
        // Token is null when no user data is held.
        String token = userData != null ? userData.token : null;
        i_2.c(token);
        Map opts = c.t.g_2
                .C(new j_2("key", "YOUR_API_KEY"),
                        new j_2("token", token),
                        new j_2("keyword", sKeyword),
                        new j_2("sort_by", sortBy),
                        new j_2("sort_order", sortOrder),
                        new j_2("book_ids", c.t.g_2.v(ids, ",", null, null, 0, null, null, 62)));
        subscribe(
            apiService.searchBooks(opts),
            onNext,
            onError
        );
    }

    // Cancels the previous search, then subscribes on the io scheduler and delivers on the main thread.
    public final <T> void subscribe(d<T> observable, g.a.l.b_2<? super T> onNext, g.a.l.b_2<? super Throwable> onError) {
        if (searchDisposable != null) searchDisposable.e();
        // Cleared before subscribing, so a failed subscribe leaves null rather than the already
        // disposed handle.
        searchDisposable = null;
        d<T> subscribedOn = observable.c(g.a.o.a.a_4);
        g.a.g_2 scheduler = g.a.i.a.a.a_4;
        Objects.requireNonNull(scheduler, "scheduler == null");
        int bufferSize = g.a.b_2.a;
        g.a.m.b.b_2.a(bufferSize, "bufferSize");
        g.a.l.a onComplete = g.a.m.b.a.a;
        g.a.l.b_2 onSubscribe = g.a.m.b.a.b;
        g.a.m.d.b_2 observer = new g.a.m.d.b_2<>(onNext, onError, onComplete, onSubscribe);
        try {
            if (scheduler instanceof g.a.m.g.j_2) {
                subscribedOn.a(observer);
            } else {
                g.a.g_2.b_2 worker = scheduler.a();
                subscribedOn.a(new g.a.m.e.b.c_2<>(observer, worker, false, bufferSize));
            }
        } catch (NullPointerException e) {
            throw e;
        } catch (Throwable e) {
            b.f.a.a.g(e);
            g.a.n.a.b(e);
            NullPointerException npe = new NullPointerException("Actually not, but can't throw other exceptions due to RS");
            npe.initCause(e);
            throw npe;
        }
        // Reached only when subscribing did not throw.
        searchDisposable = observer;
    }
}
