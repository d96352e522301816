package com.Melberel.EnJet.View;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An EditText that keeps the cursor at the end of its text: when the text is set and when the
 * user taps into the field.
 */
public class EndCursorEditText extends AppCompatEditText {

    public EndCursorEditText(Context context) {
        super(context);
    }

    public EndCursorEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EndCursorEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        if (getText() != null) {
            setSelection(getText().length());
        }
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        if (getText() != null && selStart == selEnd && selStart != getText().length()) {
            setSelection(getText().length());
            return;
        }
        super.onSelectionChanged(selStart, selEnd);
    }
}
