/**
 * Plain holder; every field is 0 until assigned.
 */
public class Stats {
    /** 攻速 **/
    public int speed;
    /** 生命**/
    public int hp;
    /** 精气 **/
    public int mp;
    /** 等级 **/
    public int level;
    /** 经验值 **/
    public int exp;
    /** 金币 **/
    public int gold;
    /** 攻击力 **/
    public int attack;


}
