// Stand-in for the FloatWindow library: overlay windows by tag (no dragging, no animation).
package com.yhao.floatwindow;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;

import static android.view.WindowManager.LayoutParams.*;

public class FloatWindow {
    static final Map<String, B> windows = new HashMap<>();

    public static B with(Context c) {
        return new B(c.getApplicationContext());
    }

    public static IFloatWindow get(String tag) {
        return windows.get(tag);
    }

    public static void destroy(String tag) {
        B w = windows.remove(tag);
        if (w != null) w.dismiss();
    }

    // The builder is also the window it builds.
    public static class B implements IFloatWindow {
        final Context c;
        final WindowManager wm;
        final WindowManager.LayoutParams p = new WindowManager.LayoutParams(WRAP_CONTENT, WRAP_CONTENT,
                Build.VERSION.SDK_INT >= 26 ? TYPE_APPLICATION_OVERLAY : TYPE_PHONE, FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        View v;
        String tag = "default_float_window_tag";
        ViewStateListener l;
        boolean added;

        B(Context c) {
            this.c = c;
            wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
            p.gravity = Gravity.TOP | Gravity.START;
        }

        public B setView(View v) { this.v = v; return this; }

        public B setWidth(int w) { p.width = w; return this; }

        public B setHeight(int h) { p.height = h; return this; }

        public B setX(int x) { p.x = x; return this; }

        public B setY(int y) { p.y = y; return this; }

        // side 0: ratio of the screen's width, 1: of its height
        public B setX(int side, float r) { return setX((int) (size(side) * r)); }

        public B setY(int side, float r) { return setY((int) (size(side) * r)); }

        /**
         * The flag is ignored in this stub, unlike the FloatWindow library, where it decides
         * whether the window also stays on screen outside the app.
         */
        public B setDesktopShow(boolean show) { return this; }

        public B setTag(String tag) { this.tag = tag; return this; }

        public B setViewStateListener(ViewStateListener l) { this.l = l; return this; }

        // Replaces a window of the same tag; the view is added on the first show().
        public void build() {
            // The FloatWindow library's build() throws when the tag is already taken, whereas this
            // stub dismisses the old window.
            destroy(tag);
            windows.put(tag, this);
        }

        int size(int side) {
            DisplayMetrics m = c.getResources().getDisplayMetrics();
            return side == 0 ? m.widthPixels : m.heightPixels;
        }

        public void show() {
            if (!added) wm.addView(v, p);
            added = true;
            v.setVisibility(View.VISIBLE);
            if (l != null) l.onShow();
        }

        public void hide() {
            v.setVisibility(View.INVISIBLE);
            if (l != null) l.onHide();
        }

        public int getX() { return p.x; }

        public int getY() { return p.y; }

        void dismiss() {
            if (added) wm.removeView(v);
            added = false;
            if (l != null) l.onDismiss();
        }
    }
}
