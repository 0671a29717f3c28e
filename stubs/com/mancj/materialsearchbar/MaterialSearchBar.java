// Stand-in for com.mancj:material-search-bar's MaterialSearchBar (not served here): a RelativeLayout
// holding a one-line search field and a close button, with the listener and text the main screen uses.
package com.mancj.materialsearchbar;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

public class MaterialSearchBar extends RelativeLayout {

    /** Told when the search is opened or closed, and when a search is confirmed. */
    public interface OnSearchActionListener {
        void onSearchStateChanged(boolean enabled);

        void onSearchConfirmed(CharSequence text);

        /**
         * Nothing in this stub calls onButtonClicked, while the library calls it for its
         * navigation, speech and back buttons.
         */
        void onButtonClicked(int buttonCode);
    }

    private final EditText searchEdit;
    private OnSearchActionListener listener;

    public MaterialSearchBar(Context context) {
        this(context, null);
    }

    public MaterialSearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        ImageButton closeButton = new ImageButton(context);
        closeButton.setId(View.generateViewId());
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        LayoutParams closeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        closeParams.addRule(ALIGN_PARENT_END);
        closeParams.addRule(CENTER_VERTICAL);
        addView(closeButton, closeParams);

        searchEdit = new EditText(context);
        searchEdit.setSingleLine(true);
        searchEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        LayoutParams editParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        editParams.addRule(START_OF, closeButton.getId());
        editParams.addRule(CENTER_VERTICAL);
        addView(searchEdit, editParams);

        // Focusing the field opens the search; the close button closes it.
        searchEdit.setOnFocusChangeListener((v, hasFocus) -> {
            // Every gain of focus reports the search as opened, even when it is already open; the
            // library reports this when its enableSearch runs.
            if (hasFocus && listener != null) listener.onSearchStateChanged(true);
        });
        closeButton.setOnClickListener(v -> disableSearch());
        searchEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
            if (listener != null) listener.onSearchConfirmed(searchEdit.getText());
            return true;
        });
    }

    public void setOnSearchActionListener(OnSearchActionListener listener) {
        this.listener = listener;
    }

    /** Closes the search: drops the focus and tells the listener. */
    public void disableSearch() {
        searchEdit.clearFocus();
        if (listener != null) listener.onSearchStateChanged(false);
    }

    public String getText() {
        return searchEdit.getText().toString();
    }

    public void setText(String text) {
        searchEdit.setText(text);
    }
}
