/*
 * Generic supplier with one method that returns a value of type T.
 */
package jp.co.galrotra.daction360.activity.storage;

public interface ValueProvider<T> {
    T get();
}
