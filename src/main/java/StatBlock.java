/**
 * Plain holder of seven public integer stats, with no behavior of its own.
 */
public class StatBlock
{
    public int hp;
    public int attack;
    public int defense;
    public int speed;
    public int luck;
    public int level;
    public int mp;
}
