/*
 * An editable number field that inserts slashes while the user types, in one of two groupings
 * chosen by setForEid. Callers set the mode before typing starts, and the default is the UID
 * grouping.
 */
package io.norvito.aadhaar.ui.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import com.rengwuxian.materialedittext.MaterialEditText;

public class AadharEidUidView extends MaterialEditText {
    private boolean mIsEnrolmentView;
    private int mCount;

    public AadharEidUidView(Context context) {
        this(context, null);
    }

    public AadharEidUidView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AadharEidUidView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setForEid(boolean isEnrolmentView) {
        // true selects the enrolment grouping in markEidDelims; false selects the grouping in
        // markUidDelims.
        mIsEnrolmentView = isEnrolmentView;
    }

    private void init() {
        this.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Stores how many characters the change inserted. It is zero on a pure deletion,
                // so afterTextChanged adds nothing while the user erases.
                mCount = count;
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mCount != 0) {
                    if (mIsEnrolmentView)
                        markEidDelims(s.length());
                    else
                        markUidDelims(s.length());
                }
            }
        });
    }

    /**
     * Typing 12 digits gives dddd/dddd/dddd: slashes follow the 4th and 9th characters, and each
     * length counts the slashes already added.
     */
    private void markUidDelims(int length) {
        switch (length) {
            case 4:
            case 9:
                append("/");
                break;
        }
    }

    /**
     * Slashes follow the 4th and 10th characters, so the groups are four and then five characters,
     * as in dddd/ddddd/ followed by the rest.
     */
    private void markEidDelims(int length) {
        switch (length) {
            case 4:
            case 10:
                append("/");
                break;
        }
    }
}
