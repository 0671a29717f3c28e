package app.bribemex;

public interface ResultCallback {
    void onResult(MemoState state);
}
