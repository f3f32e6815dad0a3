/*
 * Callback that receives a value of type T and returns nothing.
 */
package cc.velledex.h5.common;

public interface OnEventP<T> {
    void onEvent(T t);
}
