/**
 * A script variable: add creates it, set and if use it, saveGame and loadGame keep its value.
 */
public class Variable {
    public String name;
    public int value;
}
