package jp.co.galrotra.daction360.download;

/**
 * Mutable holder of two values in public fields.
 */
public class Pair2<T1, T2> {

    public T1 first = null;

    public T2 second = null;

    public Pair2(T1 a, T2 b)
    {
        this.first = a;
        this.second = b;
    }

}
