/*
 * Holds fixed menu labels, shop lists, and item, equipment and spell tables as parallel arrays
 * that are read by a shared index, plus a helper that loads an image resource. Prices, bonuses,
 * costs and damage sit in int arrays whose indexes match the label arrays of the same group. The
 * numbers written inside the label strings repeat those int values.
 */
import javax.microedition.lcdui.Image;

public class GameText
{
    public static final String MAIN_MENU[] = {
        "\u65B0\u7684\u5386\u7A0B", "\u65E7\u7684\u56DE\u5FC6", "\u6E38\u620F\u5E2E\u52A9", "\u5173\u4E8E\u6E38\u620F", "\u9000\u51FA\u6E38\u620F"
    };
    public static final String TAB_MENU[] = {
        "\u72B6\u6001", "\u7269\u54C1", "\u88C5\u5907", "\u9B54\u6CD5", "\u7CFB\u7EDF"
    };
    public static final String STAT_LABELS[] = {
        "\u7ECF\u9A8C\uFF1A", "\u91D1\u94B1\uFF1A", "\u751F\u547D\uFF1A", "\u6CD5\u529B\uFF1A", "\u6B66\u5668\uFF1A", "\u62A4\u5177\uFF1A", "\u653B/\u9632\uFF1A"
    };
    public static final String SAVE_MENU[] = {
        "\u4FDD\u5B58\u6E38\u620F", "\u7EE7\u7EED\u4E0A\u6B21", "\u97F3\u6548\uFF1A", "\u632F\u52A8\uFF1A", "\u8FD4\u56DE\u4E3B\u83DC\u5355", "\u4FDD\u5B58\u5E76\u9000\u51FA"
    };
    public static final String BATTLE_MENU[] = {
        "\u6218\u6597", "\u7269\u54C1", "\u9632\u5FA1", "\u64A4\u9000"
    };
    public static final String ATTACK_MODES[] = {
        "\u653B\u51FB", "\u9B54\u6CD5"
    };
    public static final String POTION_SHOP_ITEMS[] = {
        "\u6D3B\u8840\u836F - 30\u5143", "\u6CBB\u7597\u836F - 80\u5143", "\u56DE\u795E\u836F - 30\u5143", "\u9B54\u529B\u6C34 - 80\u5143", "\u4E07\u80FD\u836F - 400\u5143", "\u56DE\u6751\u7B26 - 450\u5143"
    };
    public static final String POTION_NAMES[] = {
        "\u6D3B\u8840\u836F", "\u6CBB\u7597\u836F", "\u56DE\u795E\u836F", "\u9B54\u529B\u6C34", "\u4E07\u80FD\u836F", "\u56DE\u6751\u7B26"
    };
    /**
     * Six prices, one for each entry of POTION_NAMES and POTION_SHOP_ITEMS, in the same order as
     * the numbers shown in the shop labels.
     */
    public static int POTION_PRICES[] = {
        30, 80, 30, 80, 400, 450
    };
    public static final String RECOVER_OPTIONS[] = {
        "\u886550\u70B9\u751F\u547D\u503C", "\u8865200\u70B9\u751F\u547D\u503C", "\u886550\u70B9\u6CD5\u529B\u503C", "\u8865200\u70B9\u6CD5\u529B\u503C", "\u5168\u90E8\u8865\u6EE1", "\u8FC5\u901F\u56DE\u6751"
    };
    public static final String YES_NO[] = {
        "\u662F", "\u5426"
    };
    /**
     * These seven equipment entries share an index with WEAPON_PRICES, EQUIP_STAT_LABELS,
     * ATTACK_BONUS and DEFENSE_BONUS.
     */
    public static final String WEAPON_NAMES[] = {
        "\u9752\u94DC\u5251", "\u6708\u75D5\u5251", "\u5C01\u9B54\u5251", "\u5706\u6728\u76FE", "\u9B54\u77F3\u76FE", "\u9547\u9B54\u76FE", "\u4E03\u661F\u5251"
    };
    public static final int WEAPON_PRICES[] = {
        1200, 3000, 6000, 1000, 2500, 5000, 0
    };
    public static final String EQUIP_STAT_LABELS[] = {
        "\u653B\u51FB\u529B80", "\u653B\u51FB\u529B120", "\u653B\u51FB\u529B300", "\u9632\u5FA1\u529B50", "\u9632\u5FA1\u529B100", "\u9632\u5FA1\u529B200", "\u653B\u51FB\u529B1500"
    };
    /**
     * Each index has a nonzero value in exactly one of ATTACK_BONUS and DEFENSE_BONUS. Indexes 0
     * to 2 and 6 raise attack, and indexes 3 to 5 raise defense.
     */
    public static final int ATTACK_BONUS[] = {
        80, 120, 300, 0, 0, 0, 1500
    };
    public static final int DEFENSE_BONUS[] = {
        0, 0, 0, 50, 100, 200, 0
    };
    /**
     * Seven spells; SPELL_COSTS and SPELL_DAMAGE at the same index give the magic cost and the
     * damage. For example, index 2 costs 80 and deals 350, as its SPELL_EFFECT_LABELS entry shows.
     */
    public static final String SPELL_NAMES[] = {
        "\u6C34\u9B54\u6CD5", "\u706B\u9B54\u6CD5", "\u843D\u96F7\u672F", "\u661F\u7A7A\u672F", "\u964D\u706B\u672F", "\u95EA\u7A7A\u70C8\u7834", "\u5C01\u96F7\u70C8\u7834"
    };
    public static final int SPELL_COSTS[] = {
        30, 50, 80, 100, 200, 300, 500
    };
    public static final int SPELL_DAMAGE[] = {
        100, 200, 350, 500, 650, 800, 1500
    };
    public static final String SPELL_EFFECT_LABELS[] = {
        "\u653B:100 \u6CD5:-30", "\u653B:200 \u6CD5:-50", "\u653B:350 \u6CD5:-80", "\u653B:500 \u6CD5:-100", "\u653B:650 \u6CD5:-200", "\u653B:800 \u6CD5:-300", "\u653B:1500 \u6CD5:-500"
    };
    /**
     * Four buy prices paired by index with ITEM_SELL_PRICES. Each sell price is at or below its
     * buy price; for example, index 2 buys at 200 and sells back at 120.
     */
    public static final int ITEM_BUY_PRICES[] = {
        30, 100, 200, 450
    };
    public static final int ITEM_SELL_PRICES[] = {
        30, 60, 120, 400
    };
    public static final String ITEM_TRADE_LABELS[] = {
        "\u8D2D\u4E70\u7269\u54C1", "\u5356\u51FA\u7269\u54C1"
    };
    public static final String EQUIP_TRADE_LABELS[] = {
        "\u8D2D\u4E70\u88C5\u5907", "\u5356\u51FA\u88C5\u5907"
    };

    public GameText()
    {
    }

    /**
     * Returns null instead of throwing when the resource is missing or cannot be decoded, so
     * callers must check the result.
     */
    public static Image loadImage(String s)
    {
        try
        {
            return Image.createImage(s);
        }
        catch(Exception exception) { }
        return null;
    }
}
