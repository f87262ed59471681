/*
 * Holds the game's fixed Chinese interface text and its item, weapon and magic tables as static
 * arrays, plus a helper that loads an image resource. Callers pair arrays by a shared index: the
 * shop item tables share one index, the three magic tables another, and the sword tables a third.
 */
import javax.microedition.lcdui.Image;

public class Assets {
	
    /**
     * Returns null instead of throwing when the resource cannot be created, after printing the
     * requested name, so callers must check the result.
     */
    public static Image loadImage(String name) {
        Image image = null;
        try
        {
            image = Image.createImage(name);
        }
        catch(Exception e)
        {
            System.out.println(new StringBuffer().append("CreateImage Error:").append(name).toString());
        }
        return image;
    }

   
    public static final String mainMenuItems[] = {
         "新的历程", "旧的回忆", "游戏帮助", "关于游戏", "退出游戏"
    };
    public static final String menuItems[] = {
        "状态", "物品", "装备", "魔法", "系统"
    };
    public static final String statLabels[] = {
        "等级：", "经验：", "金钱：", "生命：", "精气", "武器：", "护具：", "攻/防："
    };
    public static final String pauseMenuItems[] = {
        "保存游戏", "继续上次", "音效:", "震动:", "返回主菜单"
    };
    public static final String battleCommands[] = {
        "攻击", "防御", "物品", "撤退"
    };
    /**
     * shopItems, itemNames, prices and itemDescriptions are parallel ten-entry arrays sharing one
     * item index; the prices written into these labels are separate text and do not follow changes
     * to prices.
     */
    public static final String shopItems[] = {
        "奶酪 - 20元", "汉堡 - 30元", "火腿 - 50元", "圣水 - 150元", "回城符 - 200元", "魔剑符 - 300元", "镇山符 - 400元", "霹雳符 - 500元", "日月符 - 650元", "必杀符 - 999元"
    };
    public static final String itemNames[] = {
        "奶酪", "汉堡", "火腿", "圣水", "回城符", "魔剑符", "镇山符", "霹雳符", "日月符", "必杀符"
    };
    /**
     * Unlike the other tables, prices is not final, so its entries can be changed at runtime;
     * index i is the cost of itemNames[i].
     */
    public static int prices[] = {
        20, 30, 50, 150, 200, 300, 400, 500, 650, 999
    };
    public static final String itemDescriptions[] = {
        "补30点生命值", "补60点生命值", "补100点生命值", "补满生命值", "迅速回皇城", "攻击力200", "攻击力300", "攻击力400", "攻击力600", "攻击力999"
    };
    public static final String yesNoOptions[] = {
        "是", "否"
    };
    public static final String swordNames[] = {
        "铁剑", "青铜剑", "黄金剑", "圣剑"
    };
    public static final String magicNames[] = {
        "火魔法", "水魔法", "金魔法"
    };
    /**
     * Each cost belongs to the magicNames entry at the same index: 10 for the first, 30 for the
     * third.
     */
    public static final int manaCosts[] = {
        10, 20, 30
    };
    public static final String magicDescriptions[] = {
        "火魔打倒一切", "喷水一大桶", "得些宝贝吧"
    };
    /**
     * swordAttackBonus and swordDefenseBonus each have four entries, as does swordNames.
     */
    public static final int swordAttackBonus[] = {
        30, 100, 200, 450
    };
    public static final int swordDefenseBonus[] = {
        30, 60, 120, 400
    };
    public static final String shopActions[] = {
        "购买物品", "卖出物品"
    };

}
