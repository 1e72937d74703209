package com.gardatro.sgbuses.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.gardatro.sgbuses.R;

/**
 * An EditText with a clear button at its end while it holds text. Clearing empties the text and
 * tells the SearchCallback.
 */
public class ClearableEditText extends AppCompatEditText {

    public interface SearchCallback {
        void clearList();
    }

    private SearchCallback searchCallback;
    private Drawable clearDrawable;

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        clearDrawable = ContextCompat.getDrawable(context, R.drawable.clear);
        // setCompoundDrawables draws with the drawable's own bounds, so without these it has no
        // size and never shows.
        clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
    }

    public void setSearchCallback(SearchCallback searchCallback) {
        this.searchCallback = searchCallback;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // runs from the constructor too, before the drawable is loaded
        setCompoundDrawables(null, null, text.length() > 0 ? clearDrawable : null, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Index 2 is the end drawable, set only while there is text. A tap counts when it lifts
        // within the icon's width of the right padding edge: width 400, padding 16 and icon 48
        // give x >= 336.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() >= getWidth() - getPaddingRight() - clearDrawable.getIntrinsicWidth()) {
            // Emptying the text makes onTextChanged remove the icon.
            setText("");
            if (searchCallback != null) {
                searchCallback.clearList();
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
