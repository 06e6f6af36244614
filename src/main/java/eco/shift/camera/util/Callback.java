/*
 * Single-method callback that hands one value of type T to its receiver.
 */
package eco.shift.camera.util;

public interface Callback<T> {
    void onCallback(T t);
}
