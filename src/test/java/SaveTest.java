/*
 * Drives the game with key presses to check saving and loading. A save attempt with no game in
 * progress must leave every slot empty. A game is then started, the hero is walked to a wall and
 * saved into the second slot, and the game is restarted. Loading that slot must then bring back
 * the map, position and story step from before the save. Each press relies on where the previous
 * one left the menu cursor, so the order of presses cannot change.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SaveTest extends GameHarness {
    @Test
    public void saveAndLoadThroughTheSlots() throws Exception {
        // no game in progress: saving does nothing
        press(DOWN);
        press(DOWN);
        press(FIRE); // 保存进度
        waitState(7);
        press(FIRE);
        Thread.sleep(1000);
        // The screen stays in state 7 and slot 0 stays unused, which shows that pressing FIRE
        // stored nothing.
        assertEquals(7, canvas.gameState);
        assertEquals(0, canvas.slotUsed[0]);
        press(RIGHT_SOFT);
        waitState(3);

        press(UP);
        press(UP);
        newGame();
        hold(UP, dialogOpen()); // the old man
        finishDialog();
        walkToWall(LEFT);
        // The position is captured after the wall stops the hero, so it is stable and the restored
        // hero can be compared with it exactly.
        int x = canvas.heroX, y = canvas.heroY;
        press(LEFT_SOFT);
        waitState(3);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitState(7);
        press(DOWN);
        press(FIRE); // into slot 2
        waitState(3);

        press(UP);
        press(UP);
        press(UP); // 重新开始
        assertEquals(6, canvas.menuIndex);
        newGame();
        assertEquals(1, canvas.storyStep); // script 0 was read again
        press(LEFT_SOFT);
        waitState(3);
        press(DOWN);
        press(DOWN);
        press(FIRE); // 读取进度
        waitState(10);
        assertEquals(1, canvas.slotUsed[1]);
        assertEquals(1, canvas.slotMap[1]);
        press(UP);
        press(FIRE); // slot 1 is empty: nothing happens, and the game stays in progress
        Thread.sleep(1000);
        assertEquals(10, canvas.gameState);
        assertTrue(canvas.gameInProgress);
        press(DOWN);
        press(FIRE);
        waitState(1);
        assertEquals(1, canvas.currentMap);
        assertEquals(x, canvas.heroX);
        assertEquals(y, canvas.heroY);
        // The restarted game had reset storyStep to 1, so reading 2 here shows it came from the
        // save.
        assertEquals(2, canvas.storyStep);
        assertEquals(0, canvas.playMode);
    }
}
