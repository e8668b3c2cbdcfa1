package unnamed;

public class FlagParameter implements CipherParams {
    private boolean value;

    public FlagParameter(final boolean value) {
        super();
        this.value = value;
    }

    public final boolean isEnabled() {
        return this.value;
    }
}
