/*
 * An EncodeException whose message pairs each index with its bound, in the form
 * [row,rowCount][column,columnCount].
 */
package unnamed;

public final class CoordinateException extends EncodeException {
    public CoordinateException(final int row, final int column, final int rowCount, final int columnCount) {
        super("[" + row + "," + rowCount + "]" + "[" + column + "," + columnCount + "]");
    }
}
