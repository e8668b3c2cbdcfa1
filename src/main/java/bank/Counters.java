package bank;

/**
 * Counts the stored settings whose name ends in "_count" as they are set.
 */
public final class Counters {
    public static int countUpdates;
}
