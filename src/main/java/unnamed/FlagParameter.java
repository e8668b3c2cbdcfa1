/*
 * A cipher parameter carrying one boolean, fixed at construction and read through isPrivate.
 */
package unnamed;

public class FlagParameter implements CipherParams {
    private boolean isPrivate;

    public FlagParameter(final boolean isPrivate) {
        super();
        this.isPrivate = isPrivate;
    }

    public final boolean isPrivate() {
        return this.isPrivate;
    }
}
