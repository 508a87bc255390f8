// Stand-in for the tooltip library (not served): the calls ResultsActivity makes. show() displays the
// text in a popup under the anchor, styled by the given style, and closes it on a touch or after the
// close policy's time.
package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class Tooltip {

    public enum Gravity { BOTTOM }

    public interface TooltipView {
        void show();
    }

    public static class ClosePolicy {
        boolean inside, outside;

        /**
         * The consume flag is ignored; the touch listener below always returns false, so no touch
         * is consumed.
         */
        public ClosePolicy insidePolicy(boolean close, boolean consume) {
            inside = close;
            return this;
        }

        public ClosePolicy outsidePolicy(boolean close, boolean consume) {
            outside = close;
            return this;
        }
    }

    public static class Builder {
        View anchor;
        ClosePolicy closePolicy = new ClosePolicy();
        long closeAfter, showDelay;
        int styleId, maxWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
        CharSequence text;

        public Builder(int id) {
        }

        /**
         * Gravity is ignored: the popup always drops down below the anchor, whereas the library
         * places it on the given side.
         */
        public Builder anchor(View view, Gravity gravity) {
            anchor = view;
            return this;
        }

        public Builder closePolicy(ClosePolicy policy, long milliseconds) {
            closePolicy = policy;
            closeAfter = milliseconds;
            return this;
        }

        /**
         * Ignored here; the library waits this long before its close policy takes effect.
         */
        public Builder activateDelay(long milliseconds) {
            return this;
        }

        public Builder showDelay(long milliseconds) {
            showDelay = milliseconds;
            return this;
        }

        public Builder withStyleId(int styleId) {
            this.styleId = styleId;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder maxWidth(int pixels) {
            maxWidth = pixels;
            return this;
        }

        /**
         * Ignored here, so no arrow is drawn; the library points one at the anchor.
         */
        public Builder withArrow(boolean arrow) {
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    public static TooltipView make(final Context context, final Builder builder) {
        return new TooltipView() {
            @Override
            public void show() {
                TextView text = new TextView(context, null, 0, builder.styleId);
                text.setText(builder.text);
                text.setMaxWidth(builder.maxWidth);
                final PopupWindow popup = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                popup.setOutsideTouchable(builder.closePolicy.outside);
                popup.setTouchInterceptor(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        boolean outside = event.getAction() == MotionEvent.ACTION_OUTSIDE;
                        if (outside ? builder.closePolicy.outside : builder.closePolicy.inside)
                            popup.dismiss();
                        return false;
                    }
                });
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        popup.showAsDropDown(builder.anchor);
                        if (builder.closeAfter > 0)
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    popup.dismiss();
                                }
                            }, builder.closeAfter);
                    }
                }, builder.showDelay);
            }
        };
    }
}
