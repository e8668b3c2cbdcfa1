package unnamed;

/**
 * Key material handed to a Transport's onMessage.
 */
public interface CipherParams {
}
