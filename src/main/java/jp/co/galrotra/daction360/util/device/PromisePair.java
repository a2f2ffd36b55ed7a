/*
 * Pairs a reflected Method (first) with the object to invoke it on (second), plus an optional
 * String argument that stays null when the two-argument constructor is used.
 */
package jp.co.galrotra.daction360.util.device;

import android.util.Pair;

import java.lang.reflect.Method;

public class PromisePair extends Pair<Method, Object> {
    private String argument = null;

    public PromisePair(Method method, Object target) {
        super(method, target);
    }

    public PromisePair(Method method, Object target, String arg) {
        super(method, target);
        argument = arg;
    }

    public String getArgument() {
        return argument;
    }
}
