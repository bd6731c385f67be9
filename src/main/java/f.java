/**
 * Plain holder of four int fields, each zero until assigned.
 */
public final class f {
    int first, second, third, fourth;
}
