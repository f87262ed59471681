/**
 * Told when a PagedGrid's cell is chosen: the grid, the button (always 0) and the item index.
 */
public interface GridListener
{
  public void onSelect(Object grid, int button, int index);
}
