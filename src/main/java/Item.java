/**
 * Builds an item record from a type index that selects the same position in five parallel static
 * tables of 35 entries each, where index 0 is an empty entry of zeros. price, minLevel, itemName
 * and quality come from the matching tables, attack comes from defenseTable, and quantity and wear
 * start at 0. A type outside 0 to 34 makes the first table read throw.
 */
class Item {
    byte itemType;
    short quantity;
    short price;
    int minLevel;
    int attack;
    int wear;
    String description = "";
    String itemName = "";
    byte quality;

    static byte[] qualityTable = {0, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, //
            3, 3, 4, 4, 4, 4, 4, 4, 5, 5, 5, 6, 6, 6, //
            6, 7, 7, 7, 8, 8};

    static short[] priceTable = {0, 50, 100, 200, 800, 1000, 1500, //
            4000, 100, 200, 500, 800, 30, 100, 500, //
            1000, 2000, 40, 400, 600, 1000, 1500, 2000, //
            400, 800, 2000, 100, 200, 600, 800, //
            150, 300, 800, 1000, 2000};

    static int[] levelTable = {0, 1, 4, 8, 10, 20, 30, //
            40, 0, 0, 0, 0, 0, 0, 0,//
            0, 0, 0, 0, 0, 0, 0,//
            0, 1, 2, 8, 50, 100, 200,//
            300, 0, 0, 0, 150, 200};

    static int[] defenseTable = {0, 0, 0, 0, 0, 0, 8, 10, 2, 3, 8, 10,//
            1, 2, 4, 10, 20, 1, 4, 5, 10, 12,//
            15, 1, 2, 8, 0, 0, 0, 0, 50, 100, 200, 150, 200};

    static String[] itemNames = {"",
            "铁剑", "青霜剑", "金刚剑", "青堂剑", "云纹剑",
            "太极剑", "天绝剑", "鹿皮帽", "虎皮帽", "无极盔",
            "珍珠冠", "布衣", "披风", "珍珠衫", "铁布衫",
            "虎纹披风", "草鞋", "绣花鞋", "铁履", "武僧靴",
            "流云靴", "百战靴", "银镯", "翠玉金镯", "珠玉手环",
            "止血草", "创可贴", "狗皮膏药", "人参", "鼠儿果",
            "龙涎草", "灵山仙芝", "蜂王浆", "天山雪莲"};

    Item(byte type) {
        itemType = type;
        quantity = 0;
        price = Item.priceTable[type];
        minLevel = Item.levelTable[type];
        attack = Item.defenseTable[type];
        wear = 0;
        itemName = Item.itemNames[type];
        quality = Item.qualityTable[type];
    }
}
