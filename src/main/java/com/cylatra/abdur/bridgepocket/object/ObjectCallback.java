/*
 * Single-method generic callback that delivers one value of type E.
 */
package com.cylatra.abdur.bridgepocket.object;

public interface ObjectCallback<E> {
    void onCallback(E value);
}
