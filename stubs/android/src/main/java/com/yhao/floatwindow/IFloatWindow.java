// Stand-in for the FloatWindow library (com.yhao.floatwindow), which no registry serves:
// one floating window, as FloatWindow.get(tag) hands it out.
package com.yhao.floatwindow;

public interface IFloatWindow {
    // Adds the view to the WindowManager on the first call, then makes it visible.
    void show();

    // Makes the view invisible; it stays in the WindowManager at its place.
    void hide();

    // The window's place on the screen, in pixels from the top left.
    int getX();

    int getY();
}
