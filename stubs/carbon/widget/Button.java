// Stand-in for the Carbon UI library's button (not served): a plain button for layouts and code.
package carbon.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A plain Android button here; Carbon's own button also draws ripples and elevation shadows.
 */
public class Button extends android.widget.Button {

    public Button(Context context) {
        super(context);
    }

    public Button(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Button(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
