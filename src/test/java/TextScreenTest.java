/*
 * Steps through the intro text screen page by page, checking that paging stops at the last page,
 * then opens the contact screen and checks its opening text.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TextScreenTest extends GameHarness {
    @Test
    public void introPagesAndContactScreen() throws Exception {
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE); // 游戏介绍
        waitState(8);
        assertEquals(0, canvas.textPage);
        assertTrue(canvas.talk.pageLines[0].startsWith("柳如飞"));
        // The index of the last page comes from integer division, for example 25 lines at 8 per
        // page gives 3. The loop presses DOWN once more than that to check that the page stays at
        // the last one.
        int last = Talk.lineCount / BattleCanvas.TEXT_LINES;
        assertTrue(last > 0);
        for (int i = 1; i <= last + 1; i++) {
            press(DOWN);
            assertEquals(Math.min(i, last), canvas.textPage);
        }
        press(UP);
        assertEquals(last - 1, canvas.textPage);
        press(RIGHT_SOFT);
        waitState(3);

        press(DOWN);
        press(FIRE); // 联系我们
        waitState(9);
        assertTrue(canvas.talk.pageLines[0].startsWith("本游戏"));
        press(RIGHT_SOFT);
        waitState(3);
    }
}
