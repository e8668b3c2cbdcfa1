package unnamed;

/**
 * Key material handed to a Transport's init.
 */
public interface CipherParams {
}
