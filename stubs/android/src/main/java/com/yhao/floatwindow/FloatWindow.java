// Stand-in for the FloatWindow library (com.yhao.floatwindow), which no registry serves:
// floating windows by tag, each a view added to the WindowManager as an overlay. Only what the
// app calls: no dragging, no move animation, no hiding when the app leaves the screen.
package com.yhao.floatwindow;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;

public class FloatWindow {

    private static final Map<String, Window> windows = new HashMap<>();

    public static B with(Context context) {
        return new B(context.getApplicationContext());
    }

    // The window built with this tag, or null when there is none.
    public static IFloatWindow get(String tag) {
        return windows.get(tag);
    }

    // Takes the window's view off the screen and forgets the tag.
    public static void destroy(String tag) {
        Window window = windows.remove(tag);
        if (window != null) {
            window.dismiss();
        }
    }

    public static class B {
        private final Context context;
        private View view;
        private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int x;
        private int y;
        private String tag = "default_float_window_tag";
        private ViewStateListener listener;

        private B(Context context) {
            this.context = context;
        }

        public B setView(View view) {
            this.view = view;
            return this;
        }

        public B setWidth(int width) {
            this.width = width;
            return this;
        }

        public B setHeight(int height) {
            this.height = height;
            return this;
        }

        public B setX(int x) {
            this.x = x;
            return this;
        }

        // screenSide 0: ratio of the screen's width; 1: of its height.
        public B setX(int screenSide, float ratio) {
            this.x = (int) (screenSize(screenSide) * ratio);
            return this;
        }

        public B setY(int y) {
            this.y = y;
            return this;
        }

        public B setY(int screenSide, float ratio) {
            this.y = (int) (screenSize(screenSide) * ratio);
            return this;
        }

        // The app only passes true: windows stay up when the app leaves the screen.
        public B setDesktopShow(boolean show) {
            return this;
        }

        public B setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public B setViewStateListener(ViewStateListener listener) {
            this.listener = listener;
            return this;
        }

        // Registers the window under its tag (replacing one with the same tag); the view is added
        // to the screen on the window's first show().
        public void build() {
            destroy(tag);
            windows.put(tag, new Window(this));
        }

        private int screenSize(int screenSide) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            return screenSide == 0 ? metrics.widthPixels : metrics.heightPixels;
        }
    }

    private static class Window implements IFloatWindow {
        private final WindowManager windowManager;
        private final View view;
        private final WindowManager.LayoutParams params;
        private final ViewStateListener listener;
        private boolean added;

        Window(B b) {
            windowManager = (WindowManager) b.context.getSystemService(Context.WINDOW_SERVICE);
            view = b.view;
            listener = b.listener;
            params = new WindowManager.LayoutParams();
            params.type = Build.VERSION.SDK_INT >= 26
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            params.format = PixelFormat.TRANSLUCENT;
            params.gravity = Gravity.TOP | Gravity.START;
            params.width = b.width;
            params.height = b.height;
            params.x = b.x;
            params.y = b.y;
        }

        @Override
        public void show() {
            if (!added) {
                windowManager.addView(view, params);
                added = true;
            }
            view.setVisibility(View.VISIBLE);
            if (listener != null) {
                listener.onShow();
            }
        }

        @Override
        public void hide() {
            view.setVisibility(View.INVISIBLE);
            if (listener != null) {
                listener.onHide();
            }
        }

        @Override
        public int getX() {
            return params.x;
        }

        @Override
        public int getY() {
            return params.y;
        }

        void dismiss() {
            if (added) {
                windowManager.removeView(view);
                added = false;
            }
            if (listener != null) {
                listener.onDismiss();
            }
        }
    }
}
