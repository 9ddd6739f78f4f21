package util;

/** Two results handed back together. */
public class ResultPair<F, S> {
    public final F first;
    public final S second;

    public ResultPair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
