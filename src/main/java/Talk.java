/*
 * Runs the in-game dialog box. loadScript picks a scene's array of encoded lines, and begin,
 * advance and previousLine decode one line at a time into a speaker name, a portrait number and
 * text. wrapText then splits that text into rows that fit a pixel width, grouped two per page.
 * paintDialog draws the portrait, a framed box, the name, the current page's rows and an arrow
 * that follows game.frameCounter while more pages or lines remain. The paging state (pageIndex,
 * pageCount, lineCount, linesPerPage) is static, so every instance shares it. The expected order
 * is loadScript, then begin, then advance or previousLine between paints; passing the last page of
 * the last line makes advance write playMode and other state back into the BattleCanvas.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Talk {
    /**
     * Canvas that supplies the font, font height, arrow image and frame counter for drawing, and
     * whose isAttacking, playMode and map fields advance rewrites when a dialog ends.
     */
    BattleCanvas game;
    /**
     * Shared name table indexed by the first two digits of a script line; every constructor call
     * rebuilds it.
     */
    static String[] speakerNames;
    String speakerName;
    byte portraitIndex;
    /**
     * Index into script of the line now shown; decodeLine reads script[lineIndex].
     */
    byte lineIndex;
    /**
     * Line text after the four-digit prefix, which wrapText splits into rows.
     */
    String text;
    Image portraitSheet; // portrait sprite sheet image
    byte frameWidth = 48; // portrait frame width
    byte frameHeight = 47; // portrait frame height
    byte sceneId; // current script ID
    byte flag;
    byte reserved; // unused

    /**
     * Encoded lines of the loaded scene, each starting with two digits of speaker index and two of
     * portrait index; advance sets it to null when a dialog ends, except for scenes 30 and 31.
     */
    String[] script;

    /** Wrapped text lines of the current script line */
	String[] pageLines = new String[40];
    /**
     * Character index reached by wrapText's scan, reset to 0 at each call.
     */
    int wrapPos = 0;
    /**
     * Index of the last wrapped row in pageLines, so the row count is lineCount + 1; pageLines
     * holds at most 40 rows.
     */
    static int lineCount = 0;

    static int linesPerPage = 2; // lines shown per page
    static int pageIndex = 0; // current page index
    static int pageCount = 0; // total pages
	
	/**
	 * frameImage supplies the two 8x48 end caps of the dialog box, its left cap at source x 0 and
	 * its right cap at source x 8.
	 */
	Image frameImage, arrowImage;

    /**
     * Rebuilds the static speaker table so decodeLine can index it; script stays null until
     * loadScript runs.
     */
    Talk(BattleCanvas game) {
        this.game = game;
        Talk.initSpeakerNames();
        System.out.println("Talk init");
    }

	/**
	 * Replaces script with the scene's lines and records id in sceneId, which advance checks for
	 * 30 and 31. An id with no case still sets sceneId but keeps the previous script. A line
	 * starting 0113 names speaker 1 and portrait 13; a trailing newline adds an empty last row,
	 * which does not raise the page count.
	 */
	public void loadScript(byte id){
		sceneId = id;
		switch (id) {

			case 0: /* Intro – monologue */
				script = new String[]{
					"0001哎~~~~，这年头当个捕快也不容易。眼下青莲教甚是猖狂，老百姓没好日子过了。\n"
				};
				break;

			case 1: /* Intro – old man conversation */
				script = new String[]{
					"0001敢问老人家发生了什么事？",
					"0113住不下去咯~~~~，妖怪肆虐。",
					"0001城里青莲教的教主不是会法术？\n",
					"0113青莲教也治不住这些妖怪了。年轻人你要进城吗？我劝你千万不能去啊。\n",
					"0001谢谢老人家，我非去不可。",
					"0113你真的要去可以找紫瞳城的城主，他有一些青莲教主亲自画的护身符，有了这护身符才能不被妖怪残害。\n",
					"0001哦。那你们为何不求教主给你们画符呢？\n",
					"0113教主每年只画几道符。我们老百姓还是逃吧。祝你好运年轻人！\n"
				};
				break;

			case 2: /* 老头 */
				script = new String[]{"0113年轻人，祝你好运！"};
				break;

			case 3: /* 村妇 */
				script = new String[]{"0215欢迎来到紫瞳城。"};
				break;

			case 4: /* 村妇 */
				script = new String[]{"0215最今似乎有点不太平！\n"};
				break;

			case 5: /* 村妇 */
				script = new String[]{"0215城外不知什么时候起开始有了凶神恶煞的怪物！\n"};
				break;

			case 6: /* 村妇 */
				script = new String[]{"0215听说森林里有个可怕的石像人。\n"};
				break;

			case 7: /* 邪教徒与食人魔 */
				script = new String[]{
					"0511嘿!居然敢冒犯我们青莲教的圣像?\n",
					"0411嘎嘎嘎嘎~大人,让我来解决了这个狂妄的小妞！\n",
					"0305哼!你们不要命吗？本小姐是城主的女儿！\n",
					"0511哼，我们教主是最大的，你擅闯我们圣堂冒犯圣像就得死！\n"
				};
				break;

			case 8: /* 柳如飞出场 */
				script = new String[]{
					"0002哼,这么嚣张,居然连良家妇女也不放过，今天就先收拾你们两个!\n",
					"0511大人，又多了一个送死的！\n",
					"0305嘿，人家才不是良家妇女呢?\n"
				};
				break;

			case 9: /* 窈窕淑女 */
				script = new String[]{
					"0307人家是窈窕淑女！",
					"0511少打情骂俏吧！很快你们就没有这种机会了！拿命来吧！\n"
				};
				break;

			case 10: /* 确认身份 */
				script = new String[]{
					"0001这两个家伙还满厉害的，好痛！看样子青莲教不简单。\n",
					"0304你也知道是青莲教在搞鬼？\n",
					"0001我是职业捉妖的，但是坏人也捉。想问下你们紫瞳城的城主在哪里？\n",
					"0304在本镇的北边，我们一起去吧！\n"
				};
				break;

			case 11: /* 济世堂 */
				script = new String[]{"0612欢迎光临济世堂！"};
				break;

			case 12: /* 老板客气话 */
				script = new String[]{"0716这位公子有什么需要？我这的武器防具可都是上等货！"};
				break;

			case 13: /* 他在值勤 */
				script = new String[]{"0808我们在值勤,不能聊天。"};
				break;

			case 14: /* 拜见城主 */
				script = new String[]{
					"0917你这丫头又乱跑，有护身符还是很危险的，现在妖怪越来越多。这个年轻人是谁？\n",
					"0306父亲,多亏这位捉妖大师救了我。他刚好来找您呢！\n",
					"0917多亏小兄弟，不知来本城所为何事？\n",
					"0003城主客气了，我行走江湖只为一目枯先师的遗训，除妖救人是我应当做的。\n",
					"0917太好了，你就是一目枯大师的高徒啊！紫瞳城有救了！\n",
					"0304女儿查清了，最近城外妖怪为何这么多，是青莲教的邪教徒打开了万鬼窟，城外的老百姓都惨遭屠躏，在逃亡呢！\n",
					"0917啊!这可如何是好?\t\n",
					"0304女儿恳请父亲让女儿去揭穿青莲教的阴谋。\n",
					"0917不行，这不是去送死吗？\n",
					"0304有这位武功夫高强的职业捉妖大师跟着，不会有事的。\n",
					"0917恩，也好。紫瞳城的生死就靠小兄弟了！我这管不住的小女也只好拜托给你了。\n",
					"0001城主请放心。\n",
					"0917可惜没什么得力的人手可以派给你帮忙……\n",
					"0001只要令千金带路就可，我捉妖除害从来都是一个人。\n",
					"0917哦哈哈，那就拜托你了。\n",
					"0003城主客气了。\n",
					"0304我们从西边的城门出去吧。\n"
				};
				break;

			case 15: /* 照顾小女 */
				script = new String[]{
					"0917年轻人，小女就拜托你好好照顾了。\n",
					"0307谁要他照顾了，我会自己照顾自己的。\n",
					"0001城主请放心，我会照顾好令千金的。\n"
				};
				break;

			case 16: /* 发现死尸 */
				script = new String[]{
					"0001嗯？这里有一具死尸……\n",
					"0304敌人可能就在附近。",
					"0002心儿小心，妖怪出现了……"
				};
				break;

			case 17: /* 哪里来的妖怪？ */
				script = new String[]{
					"0304这骷髅怪到底是哪来的，这么历害，我以前怎么没遇见过？\n",
					"0001不用担心，我会保护你的。\n",
					"0304你管好你自己就行了，本小姐自己能照顾好自己。\n",
					"0001别耍嘴皮子了，先去探清楚这骷髅怪是怎么来的。\n"
				};
				break;

			case 18: /* 封口 */
				script = new String[]{
					"0304看!那就是万鬼窟的一个出口，只要把它封住，怪物便少了一个出口。\n",
					"0001怎么封住？\n",
					"0304得先把那个看守打死。\n",
					"0002那先解决了他们再说!我们上!\t\n"
				};
				break;

			case 19: /* 接下来去哪 */
				script = new String[]{
					"0001呼！好厉害。接下来去哪？\n",
					"0304还有一个大的出口，得去把它封掉。\n",
					"0001在哪？\n",
					"0304得经过前面的荒废之地了！最好先回城买些好装备，再休息休息。\n"
				};
				break;

			case 20: /* 先回城买点好装备 */
				script = new String[]{
					"0001还是先回城买些好装备,再休息休息。\n"
				};
				break;

			case 21: /* 大殿休息 */
				script = new String[]{
					"1009欢迎来到大殿，要休息下嘛?\n"
				};
				break;

			case 22: /* 找城主去 */
				script = new String[]{
					"0001先去找城主要紧。"
				};
				break;

			case 23: /* 救命 */
				script = new String[]{
					"0808救命呀，快救救我……",
					"0001心儿，我们一起上。",
				};
				break;

			case 24: /* 谢谢 */
				script = new String[]{
					"0808谢谢你们救了我,我要赶回去见我心爱的姑娘了，谢谢……。\n",
					"0304啊?难道他就是城中挡路女子要等的男人？\n",
					"0307看他们多恩爱，好羡慕……\n",
					"0003你也会思春？\n",
					"0305你！哼！\n",
					"0001唉！别生气吗!……咱们回城吧。\n",
					"0304好的,我们到上面的传送点，那边应该可以过去。\n"
				};
				break;

			case 25: /* 闭眼睁眼 */
				script = new String[]{
					"0001到了，我们应该怎么做？\n",
					"0304一闭眼就好了！\n",
					"0003你不会是想趁机亲我吧！\n",
					"0305混蛋！\n",
					"0003快啦，闭这么久了，要亲也亲了，要到也到了。\n"
				};
				break;

			case 26: /* 厉鬼窟遇教主 */
				script = new String[]{
					"0002我们这是在紫瞳城？",
					"0304这……怎么会变成个样子?不对，这不是紫瞳城！\n",
					"1110哈哈哈哈哈哈哈!即然你们主动送上门来就不要再想活着回去了，敢跟我青莲教主作对只有成为万鬼窟一只鬼卒的下场！\n",
					"0002哼，正愁找不到你呢\n",
					"1110明日是白露，正是我教一统天下的盛典，你们居然敢来破坏。\n",
					"0305死到临头还摆什么架子，快快现身！\n",
					"1110哼，你们来到厉鬼窟，还这么嚣张。\n",
					"0003啊，找了半天，得来全不费功夫……\n",
					"1110哈哈，看看厉鬼窟的众鬼卒的厉害吧！\n"
				};
				break;

			case 27: /* 兵马佣 */
				script = new String[]{
					"0002哼，不堪一击么！\n",
					"0306有没厉害点的啊你！\n",
					"1110哼，本来想明天给天下一个惊喜的，今天你们就提前享受吧！\n",
					"0304哟，还惊喜呢！我倒要先睹为快！\n",
					"0002哼，还挺骚包的呢！是想给天下惊恐吧，就让我们先惊喜一下，放马过来吧！\n",
					"1110我的兵马佣啊！你们是最强大的军队！这两个狂妄少年就让你们热热身吧！\n"
				};
				break;

			case 28: /* 石人*/
				script = new String[]{
					"0305啊！石人！\n",
					"0001你先睹为快了，就一边凉快去吧，我先打为快！\n",
					"0305你！\n",
					"0002心儿，我感到敌人确实很强大，很危险，你快找出口！\n",
					"0304你关心人家也这么刻薄，我偏要一起打！\n",
					"0001被你揭穿了……啊，敌人有很多阿！"
				};
				break;

			case 29: /* 该你出场了 */
				script = new String[]{
					"0305哼，该你出场了吧，够给你面子了！\n",
					"1110就让你们多活一天，明日白露再收拾你们！\n",
					"0002我们可等不及，你葫芦里卖什么药？",
					"1110哈哈，先去看看紫瞳城吧，是不是成废墟了。啊哈哈！\n",
					"0305父亲大人还在城里……你这个卑鄙的家伙！\n",
					"0002果然有魔头风范，就依你，明日看谁收拾谁！心儿，我们快回去救你父亲。\n"
				};
				break;

			case 30: /* 第一部结局 */
				script = new String[]{
					"0001我们的故事在这里就暂告一个段落了。紫瞳城到底如何，城主生死未卜他能亲眼见到柳如飞泡到他女儿吗？青莲教主为何要在白露之日现身？一切尽请等待《剑霸秦情第二部》\n"
				};
				break;

			case 31: /* 再试一次 */
				script = new String[]{
					"0002我怎么可能被打败，再试一次……\n"
				};
				break;

			case 32: /* 等待夫君的女子 */
				script = new String[]{
					"1214我那亲爱的夫君让我在这边等他，可我都等好几天了，都不见人影，我很担心他被妖怪给抓了。大哥，帮我去救救他，奴家感恩不尽。\n",
					"0001妖怪在哪？\n",
					"1214具体我也不知道，可能是在未知地，他是去那儿的。\n",
					"0001姑娘请放心，我一定帮你把情郎救回来。\n",
					"1214那就先谢谢大哥了，大哥要小心呀。\n"
				};
				break;

			case 33: /* 大哥小心（再触发） */
				script = new String[]{"1214大哥一定要小心啊……\n"};
				break;

			case 34: /* 从传送点回去 */
				script = new String[]{"0304我们还是从传送点回去，那样较快。\n"};
				break;

			default:
				break;
		}

	}
	

    /**
     * Script prefixes must use speaker indexes 00 to 29 to land inside these 30 entries.
     */
    public static void initSpeakerNames() {
        speakerNames = new String[] {
            "柳如飞", "老  头", "村  妇", "梦心儿", "食人魔", "邪教徒", "许  仙",
            "铁  匠", "侍  卫", "城  主", "侍卫长", "教  主", "女  子", "老  妇",
            "老  者", "瓜  儿", "花  儿", "二狗妻", "旺  财", "大  脚", "独  眼",
            "铁  嘴", "阿  紫", "王夫人", "苍蝇王", "无  心", "冷  血", "虞沧海",
            "路人甲", "小  彤"
        };
    }

    /** Start dialog display: set lineIndex=0 and decode first line */
    public void begin() {
        // pageIndex is not reset here; wrapText resets it to 0 along with the row count.
        this.lineIndex = 0;
        decodeLine();
        wrapText(text, 110);
        System.out.println("name icon " + speakerName + " " + portraitIndex);
    }

    /** Advance to next dialog page/line */
    public void advance() {
        // pageIndex moves first. With two pages, the first call makes it 1 and shows page 2; the
        // second makes it 2, which exceeds pageCount - 1 and moves to the next line, where
        // wrapText sets pageIndex back to 0.
        pageIndex++;
        // With a single page, every call leaves the line. At the last line the dialog ends with
        // playMode 3 when the canvas is flagged as attacking, clearing that flag, and with
        // playMode 0 otherwise.
        if (pageCount == 1) {
            if (lineIndex < script.length - 1) {
                lineIndex++;
                decodeLine();
                wrapText(text, 110);
            } else if (game.isAttacking) {
                game.isAttacking = false;
                game.playMode = 3;
            } else {
                game.playMode = 0;
            }
        } else if (pageIndex > pageCount - 1) {
            if (lineIndex < script.length - 1) {
                lineIndex++;
                decodeLine();
                wrapText(text, 110);
            } else if (game.isAttacking) {
                game.isAttacking = false;
                game.playMode = 3;
            } else {
                game.playMode = 0;
            }
        }

        // Scripts 30 and 31 switch state and return without clearing the script
        if (game.playMode != 1) {
            if (sceneId == 30) {
                game.mode = 3;
                game.overlayState = 3;
                game.gameInProgress = false;
                game.currentMap = 1;
                return;
			}
            if (sceneId == 31) {
                game.mode = 3;
                game.overlayState = 3;
                game.gameInProgress = false;
                game.currentMap = 1;
                return;
            }
        }

        // Runs only when playMode is something other than 1 after the steps above. The loop stops
        // at the first null: after a wrap every slot holds a string, so all 40 are cleared, while
        // a second clear ends at once on slot 0.
        if (game.playMode != 1) {
            script = null;
            for (byte i = 0; i < pageLines.length; i++) {
                if (pageLines[i] == null)
                    break;
                pageLines[i] = null;
            }
        }

        // Asks the VM to reclaim the dropped script and rows; it runs on every call, whether the
        // call changed the page or ended the dialog.
        System.gc();
    }

    /** Go back to previous dialog line */
    public void previousLine() {
        if (lineIndex > 0) {
            lineIndex--;
            decodeLine();
            wrapText(text, 110);
        }
    }

    /** Decode current script line for speaker, portrait, and text */
    public void decodeLine() {
        // Expects at least four leading ASCII digits. For 0304, speakerId is 3, portraitIndex is 4
        // and text starts at index 4.
        String rawLine = script[lineIndex];
        // Format: 2-char speaker ID + 2-char portrait ID + text
        int speakerId = (rawLine.charAt(0) - '0') * 10 + (rawLine.charAt(1) - '0');
        speakerName = speakerNames[speakerId];
        portraitIndex = (byte) ((rawLine.charAt(2) - '0') * 10 + (rawLine.charAt(3) - '0'));
        text = rawLine.substring(4);
    }

    /** Draw a clipped sub-region of an image */
    public void drawImageClipped(Graphics g, Image img, int clipX, int clipY, int clipW, int clipH, int srcX, int srcY) {
        // The clip limits drawing to the clipW by clipH destination box, and the whole image is
        // shifted so that source point (srcX, srcY) lands on (clipX, clipY). The clip stays set
        // afterwards for the caller to replace.
        g.setClip(clipX, clipY, clipW, clipH);
        g.drawImage(img, clipX - srcX, clipY - srcY, 0);
    }

    /** Paint the dialog box: portrait + name + text + page arrow */
    public void paintDialog(Graphics g) {
        // Portrait 0 draws nothing. Portrait n comes from column n - 1 of the sheet, so portrait
        // 13 starts at source x 576 and is shown in a 48x47 box at (0, 146).
        if (portraitIndex > 0)
            drawImageClipped(g, portraitSheet, 0, 146, frameWidth, frameHeight, (portraitIndex - 1) * frameWidth, 0);
        paintFrame(g, 47, 156, 129, 50);
        game.drawOutlinedString(g, speakerName, 6, 195, 0x472F01, 0xFFFFFF);
        paintText(g, 55, 165);
        // pageIndex + 1 <= pageCount - 1 means a later page of this line exists; either that or a
        // later line shows the arrow.
        if (pageIndex + 1 <= pageCount - 1 || lineIndex < script.length - 1) {
            g.setClip(166, 170 + game.frameCounter, 7, 12);
            // Drawing the image at x 87 and 12 px above the clip shows its area starting at x 79,
            // y 12. That area is 7x12 and is offset vertically by frameCounter.
            g.drawImage(game.arrowImage, 87, 170 + game.frameCounter - 12, 0);
        }
    }

    /** Paint the dialog frame (bordered box) */
    public void paintFrame(Graphics g, int x, int y, int w, int h) {
        // Lines run from x + 8 to x + 127 whatever w is, in a dark, red, dark band at the top and
        // the same bands 45 px lower. The fill then covers the interior between the bands.
        game.setClipArea(g);
        g.setColor(0x35000D);
        g.drawLine(x + 8, y, x + 8 + 100 + 19, y);
        g.drawLine(x + 8, y + 45, x + 8 + 100 + 19, y + 45);
        g.drawLine(x + 8, y + 2, x + 8 + 100 + 19, y + 2);
        g.drawLine(x + 8, y + 2 + 45, x + 8 + 100 + 19, y + 2 + 45);
        g.setColor(0xEF2429);
        g.drawLine(x + 8, y + 1, x + 8 + 100 + 19, y + 1);
		g.drawLine(x + 8, y + 1 + 45, x + 8 + 100 + 19, y + 1 + 45);

		g.setColor(0xFDF0E0);
        g.fillRect(x + 4, y + 3, 124, 42);
        // Caps are drawn after the lines and fill so they cover the band ends; the right cap uses
        // w, which places it at x + 121 for a w of 129.
        game.painter.drawImageClipped(g, frameImage, x, y, 8, 48, 0, 0);
		game.painter.drawImageClipped(g, frameImage, x + w - 8, y, 8, 48, 8, 0);
    }

    /** Paint dialog text lines with page-based scrolling */
    public void paintText(Graphics g, int startX, int startY) {
        // Resets the clip left behind by earlier clipped drawing to a 176 by 208 area at the
        // origin.
        g.setClip(0, 0, 176, 208);
        String line0 = "";
        // Clamps pageIndex when advance has pushed it past the text. With lineCount 3, a pageIndex
        // of 2 would start at row 4, which is past 3, so it is pulled back to 3 / 2 = 1.
        if (pageIndex * linesPerPage > lineCount) {
            pageIndex = lineCount / linesPerPage;
        }
        // Draws at most linesPerPage rows and never past lineCount. Each row sits fontHeight + 2
        // px below the previous one, in black, anchored top-left by anchor 0.
        for (int i = pageIndex * linesPerPage; i < (pageIndex + 1) * linesPerPage && i <= lineCount; i++) {
            String lineText = pageLines[i];
            g.setColor(0);
            g.drawString(lineText, startX, startY + (i - pageIndex * linesPerPage) * (game.fontHeight + 2), 0);
        }
    }

    /** Word-wrap text into pageLines[] with given max pixel width */
    public void wrapText(String fullText, int maxWidth) {
        // Clear pageLines array
        for (int i = 0; i < pageLines.length; i++) {
            // Every slot becomes an empty string rather than null, so appending a character never
            // produces text prefixed with "null", and advance's clear loop reaches all 40 slots.
            pageLines[i] = "";
        }
        wrapPos = 0;
        lineCount = 0;

        // A newline starts a new row; any other character is appended and the row is measured
        // again with the canvas font.
        while (wrapPos < fullText.length()) {
            if (fullText.charAt(wrapPos) == '\n') {
                lineCount++;
            } else {
                pageLines[lineCount] = pageLines[lineCount] + fullText.charAt(wrapPos);
                int pixelWidth = game.font.stringWidth(pageLines[lineCount]);
                // The limit is maxWidth - 10, which is 100 px for the 110 that callers pass. The
                // character that crosses it stays on the row, so a row can end slightly wider than
                // the limit.
                if (pixelWidth > maxWidth - 10) {
                    lineCount++;
                    // A newline right after an overflow break is skipped so that it does not add
                    // an empty row.
                    if (wrapPos + 1 < fullText.length() && fullText.charAt(wrapPos + 1) == '\n') {
                        wrapPos++;
                    }
                }
            }
            wrapPos++;
        }
        // lineCount ends as the index of the last line, which is empty when the text ends at a
        // break. pageCount counts the pages up to the last line that holds text, with a minimum
        // of 1: a lineCount of 3 gives 2 pages, and 2 gives 2, or 1 when line 2 is empty.
        pageIndex = 0;
        if (lineCount % linesPerPage != 0 || pageLines[lineCount].length() > 0) {
            pageCount = lineCount / linesPerPage + 1;
        } else {
            pageCount = lineCount / linesPerPage;
        }
        // Only empty text leaves lineCount at 0 with an empty row 0, which gives 0 here.
        if (pageCount == 0) {
            pageCount = 1;
        }
    }
}
