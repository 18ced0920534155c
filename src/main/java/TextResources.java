/**
 * Holds the game's fixed Chinese interface text and resource paths as interface constants. There
 * are help pages indexed by page number, where entry 0 is an empty page. Alongside them sit the
 * about screen lines, control tips and dialog button labels. Two arrays list per-character
 * portrait and sprite resource paths in the same order for six fighters. The last three hold
 * labels for result statistics, three difficulty names and three limit values, where the last
 * value means unlimited.
 */
public interface TextResources {

	String helpPages[][] = {
			{ "" },
			{ "帮助:", "本游戏是一款格斗", "游戏，故事发生在", "2059年,世界政治,",
			  "局势在不断恶化部", "分中小国家在恶略",
			  "的政治局势中苟且" },
			{ "偷生消失殆尽,残", "留的国家也在不断",
			  "秘密的扩张着自己", "的势力并在经济、",
			  "政治、军事、外交、", "文化、意识形态等",
			  "各方面都处于对抗", "状态,整个世界陷入",
			  "了冷战……汇集世界", "各国的战斗精英为" },
			{ "了国家的荣耀、为", "了揭开地下秘密组",
			  "织的阴谋,为了各自", "的目的而战斗！游",
			  "戏中会6个国家，", "30种不同的特殊攻",
			  "击武器可以自由选", "择！丰富的战斗系",
			  "统,无限种不同的攻", "击方式，使游戏耐" },
			{ "玩性大增.", "", "操作设定:", "特殊攻击:",
			  "按9键或7键", "轻攻击:5键", "重攻击:8键",
			  "普通必杀:飞行道具", "超级必杀:全屏攻击" },
			{ "按键设定:", "1键:向左跳跃", "2键:垂直跳跃",
			  "3键:向右跳跃", "4键:后退、防御、",
			  "两次后闪", "5键:轻攻击、", "连按为连续技",
			  "6键:前进、", "连按两次为前冲" },
			{ "7键:特殊武器攻击", "8键:重攻击、",
			  "连按为连续技", "9键:特殊武器攻击",
			  "*键:普通必杀", "#键:超级必杀",
			  "(气槽全满才可", "以发动超级必杀)" } };

	String aboutLines[] = { "关于:", "星火工作室", "中国地区独家发行",
			"星火工作室", "是星火网旗下知名",
			"手机游戏品牌", "星火网(Nasdaq:XMPL)",
			"是中国手机娱乐先锋", "", "门户和中国领先的2.5G",
			"无线增值服务提供商", "www.publisher.example", "客服电话：000-00000000",
			"邮箱：", "service@publisher.example" };

	String tipLines[] = { "连续按5发出轻三连击", "按8发出重攻击", "按*发出普通必杀",
			"按#发出超级必杀", "按两次前进行投技攻击", "按9键特殊武器攻击" };

	String dialogButtonLabels[] = { "选择", "", "", "返回", "选择", "返回", "跳过",
			"下一个", "保存", "返回", "下页", "", "下页", "返回", "确定", "返回", "跳过",
			"", "放弃学习", "" };

	String characterPortraitPaths[] = { "/WofuP", "/MikuP", "/HelenP",
			"/BobP", "/WangYongP", "/JiongP" };

	String characterSpritePaths[] = { "/Wofu", "/Miku", "/Helen", "/Bob",
			"/WangYong", "/Jiong" };

	String statLabels[] = { "体力", "时间", "完美度", "奖励", "总分" };

	String difficultyLabels[] = { "简单", "普通", "困难" };

	String levelLimits[] = { "60", "99", "无限" };
}
