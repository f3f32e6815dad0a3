/*
 * Callback that maps an argument of type P to a result of type C.
 */
package cc.velledex.h5.common;

public interface OnEventPC<P, C> {
    C onEvent(P p);
}
