/*
 * A MaterialEditText that inserts separators as the user types, so digits entered in order take a
 * date-time form like dd/mm/yyyy hh:mm:ss.
 */
package io.norvito.aadhaar.ui.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import com.rengwuxian.materialedittext.MaterialEditText;

public class AadharDateTimeView extends MaterialEditText {
    private int mCount;

    public AadharDateTimeView(Context context) {
        this(context, null);
    }

    public AadharDateTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AadharDateTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        this.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of characters just inserted. It is 0 when text is only
                // deleted, which stops separators from being re-added while the user erases.
                mCount = count;
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mCount != 0) {
                    // Checks the new total length: a slash goes after 2 and 5 characters, a space
                    // after 10, and a colon after 13 and 16. The append re-enters this listener
                    // with one more character, a length not in the list, so it stops there. Pasted
                    // text that jumps past these lengths gets no separators.
                    switch (s.length()) {
                        case 2:
                        case 5:
                            append("/");
                            break;
                        case 13:
                        case 16:
                            append(":");
                            break;
                        case 10:
                            append(" ");
                            break;
                    }
                }
            }
        });
    }
}
