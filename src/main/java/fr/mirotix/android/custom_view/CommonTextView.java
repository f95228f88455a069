/*
 * A TextView whose two-argument setTypeface ignores the Typeface it is given and loads a font from
 * the app assets instead. The three constructors only pass their arguments on to TextView.
 */
package fr.mirotix.android.custom_view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CommonTextView extends TextView {

    public CommonTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }
    public CommonTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }
    public CommonTextView(Context context) {
        super(context);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        // Only an exact BOLD style picks the bold asset. Any other value, such as BOLD_ITALIC,
        // gets the regular asset, and the style itself is not passed on.
        if (style == Typeface.BOLD) {
            super.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Sintony_Bold.otf"));
        } else {
            super.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Sintony_Regular.otf"));
        }
    }

}
