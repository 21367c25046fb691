// Stand-in for the platform class kd.bos.dataentity.Tuple: a pair of values.
package kd.bos.dataentity;

public class Tuple<A, B> {
    private final A item1;
    private final B item2;

    public Tuple(A item1, B item2) {
        this.item1 = item1;
        this.item2 = item2;
    }

    public static <A, B> Tuple<A, B> create(A item1, B item2) {
        return new Tuple<>(item1, item2);
    }

    public A getItem1() {
        return item1;
    }
}
