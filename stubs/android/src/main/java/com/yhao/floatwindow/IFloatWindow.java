// Stand-in for the FloatWindow library: one floating window, as FloatWindow.get(tag) gives it.
package com.yhao.floatwindow;

public interface IFloatWindow {
    void show();

    void hide();

    int getX();

    int getY();
}
