/*
 * Callback with no argument and no result, run when an event fires.
 */
package cc.velledex.h5.common;

public interface OnEvent {
    void onEvent();
}
