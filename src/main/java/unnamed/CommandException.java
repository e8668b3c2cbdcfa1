/*
 * AppException subtype with an optional message and no added state or behaviour.
 */
package unnamed;

public final class CommandException extends AppException {

    public CommandException() {
    }

    public CommandException(String msg) {
        super(msg);
    }
}
