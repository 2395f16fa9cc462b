// Stand-in for the FloatWindow library (com.yhao.floatwindow), which no registry serves:
// the listener a floating window tells about its state.
package com.yhao.floatwindow;

public interface ViewStateListener {
    // Never called: the stand-in has no dragging.
    void onPositionUpdate(int x, int y);

    void onShow();

    void onHide();

    // Called when the window is destroyed.
    void onDismiss();

    // Never called: no move animation.
    void onMoveAnimStart();

    // Never called: no move animation.
    void onMoveAnimEnd();

    // Never called: windows always stay on the desktop.
    void onBackToDesktop();
}
