/**
 * Thrown by PackReader.indexOf for a name the pack does not hold.
 */
public class PackException extends RuntimeException
{
  public PackException(String message)
  {
    super(message);
  }
}
