/**
 * Callback receiving a column and a row.
 */
public interface MoveListener {
    /**
     * Implementations receive the column first and the row second.
     */
    void moveTo(int col, int row);
}
