/*
 * Callback with no argument that returns a value of type T.
 */
package cc.velledex.h5.common;

public interface OnEventC<T> {
    T onEvent();
}
