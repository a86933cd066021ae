/*
 * Checks that the menu cursor wraps over six entries, and over seven with a game in progress,
 * using both the UP and DOWN actions and the 2 and 8 keys. It then checks that choosing 退出游戏 ends
 * the game loop.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

public class MenuTest extends GameHarness {
    @Test
    public void menuCursorWrapsAndQuitEndsTheLoop() throws Exception {
        // the splashes and the 48 loading steps led here, with the images loaded
        assertNotNull(canvas.arrowImage);
        assertNotNull(canvas.talk.portraitSheet);
        assertEquals(0, canvas.menuIndex);
        press(UP);
        // UP from entry 0 wraps to the last of six entries.
        assertEquals(5, canvas.menuIndex);
        press(DOWN);
        assertEquals(0, canvas.menuIndex);
        // '8' equals KEY_NUM8, so this sets num8Pressed rather than a game action.
        press('8');
        assertEquals(1, canvas.menuIndex);
        press('2');
        press('2');
        assertEquals(5, canvas.menuIndex);

        // a game left for the menu adds 重新开始 as entry 6
        canvas.gameInProgress = true;
        press(DOWN);
        assertEquals(6, canvas.menuIndex);
        press(DOWN);
        assertEquals(0, canvas.menuIndex);
        press(UP);
        assertEquals(6, canvas.menuIndex);
        canvas.gameInProgress = false;

        press(UP);
        assertEquals(5, canvas.menuIndex);
        press(FIRE); // 退出游戏
        // The loop thread must end on its own within 5 seconds.
        canvas.loop.join(5000);
        assertFalse(canvas.loop.isAlive());
        assertFalse(canvas.running);
    }
}
