/**
 * Constant text tables shared through an interface: help pages held as one string array per page,
 * about lines, gameplay tips, button labels, slash-prefixed character names, result stat names,
 * difficulty names and limit choices. helpText[0] holds only an empty string, so the real help
 * pages start at index 1. Each table is read by position, so inserting or reordering entries
 * shifts the index of every later entry.
 */
public interface GameText {
    String[][] helpText = {{""},
        {"帮助:", "本游戏是一款格斗游戏，", "故事发生在2059年，世", "界政治局势在不断恶化,", "部分中小国家在恶略的政", "治局势中苟且偷生消失殆", "尽，残留的国家也在不断", "秘密的扩张着自己的势力"},
        {"并在经济、政治、军事、", "外交、文化、意识形态等", "各方面都处于对抗状态，", "整个世界陷入了冷战……", "汇集世界各国的战斗精英", "为了国家的荣耀、为了揭", "开地下秘密组织的阴谋，", "为了各自的目的而战斗！", "游戏中会6个国家，30种", "不同的特殊攻击武器可"},
        {"以自由选择！丰富的战斗", "系统，无限种不同的攻击", "方式，使游戏耐玩性大增.", "操作设定:", "特殊攻击:按9键或7键", "轻攻击:5键", "重攻击:8键", "普通必杀:飞行道具", "究极必杀:护身招数", "超级必杀:全屏攻击"},
        {"按键设定:", "1键:向左跳跃", "2键:垂直跳跃", "3键:向右跳跃", "4键:后退、防御、两次后闪", "5键:轻攻击、连按为连续技", "6键:前进、连按两次为前冲", "7键:特殊武器攻击", "8键:重攻击、连按为连续技", "9键:特殊武器攻击"},
        {"*键:普通必杀", "0键:究极必杀", "#键:超级必杀", "(气槽全满才可", "以发动超级必杀)", "", "", "", "", ""}};

    String[] aboutText = {"关于:", "示例游戏", "中国地区独家发行", "示例游戏", "是示例网旗下知名", "手机游戏品牌", "示例网(Nasdaq:XXXX)", "是中国手机娱乐先锋", "", "门户和中国领先的2.5G", "无线增值服务提供商", "www.publisher.example",
        "客服电话：010-00000000", "邮箱：", "service@publisher.example"};

    String[] tipText = {"连续按5发出轻三连击", "按8发出重攻击", "按*发出普通必杀", "按0发出究极必杀", "按#发出超级必杀", "近身按两次前进行投技攻击", "按9键特殊武器攻击"};

    String[] menuLabels = {"选择", "", "", "返回", "选择", "返回", "跳过", "下一个", "保存", "返回", "下页", "", "下页", "返回", "确定", "返回", "跳过", "", "放弃学习", ""};

    String[] characterNames = { "/Wofu", "/Miku", "/Helen", "/Bob", "/WangYong", "/Jiong", "/Boss"};
    String[] statNames = {"体力", "时间", "完美度", "奖励", "总分"};
    String[] difficultyNames = {"简单", "普通", "困难"};

    String limitValues[] = {"60", "99", "无限"};
}
