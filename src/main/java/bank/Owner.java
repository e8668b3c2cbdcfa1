package bank;

/**
 * Holds the object a task picks its state from (ScreenTask reads a SessionState here).
 */
public final class Owner {
    public Object data;
}
