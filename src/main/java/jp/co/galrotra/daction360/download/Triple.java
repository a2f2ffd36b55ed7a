/*
 * Holds three values of independent types in public fields, which the constructor sets and callers
 * may change later.
 */
package jp.co.galrotra.daction360.download;

public class Triple<T1, T2, T3> {

    public T1 first = null;

    public T2 second = null;

    public T3 third = null;

    public Triple(T1 a, T2 b, T3 c)
    {
        this.first = a;
        this.second = b;
        this.third = c;
    }

}
