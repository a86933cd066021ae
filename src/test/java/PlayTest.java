/*
 * Walks the opening of the story: the start dialog, the old man, a wall, the city gate, the locked
 * west door and its script, and a two-page NPC line. It then jumps storyStep past the cultists for
 * the lord's scene, sees the west door open at step 7, and leaves for the menu and continues in
 * place.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PlayTest extends GameHarness {
    @Test
    public void storyWallsDoorsAndBackToTheMenu() throws Exception {
        press(FIRE); // 开始游戏
        waitState(1);
        await(dialogOpen());
        assertEquals(1, canvas.currentMap);
        assertEquals(0, canvas.talk.sceneId);
        finishDialog();

        hold(UP, dialogOpen()); // the old man
        assertEquals(1, canvas.talk.sceneId);
        finishDialog();

        walkToWall(LEFT);
        // Column 0 is wall, so the hero stops one tile in.
        assertEquals(BattleCanvas.TILE, canvas.heroX);
        hold(RIGHT, new Until() {
            boolean done() {
                return canvas.heroX >= 6 * BattleCanvas.TILE;
            }
        });
        hold(UP, mapIs(2)); // the city gate

        // the west door before the lord is met: script 22, and the hero stays
        hold(UP, new Until() {
            boolean done() {
                return canvas.heroY <= 7 * BattleCanvas.TILE;
            }
        });
        hold(LEFT, dialogOpen());
        // The west door needs step 7, so it puts the hero back and says script 22.
        assertEquals(22, canvas.talk.sceneId);
        assertEquals(2, canvas.currentMap);
        finishDialog();

        // the blacksmith's line wraps into three lines: the third gets a second page
        hold(UP, new Until() {
            boolean done() {
                return canvas.heroY <= 4 * BattleCanvas.TILE;
            }
        });
        hold(RIGHT, new Until() {
            boolean done() {
                return canvas.heroX >= 10 * BattleCanvas.TILE;
            }
        });
        press(FIRE);
        assertEquals(12, canvas.talk.sceneId);
        press(FIRE);
        assertEquals(1, canvas.playMode);
        finishDialog();

        // the lord: the cultists' steps are passed over
        canvas.storyStep = 6;
        hold(LEFT, new Until() {
            boolean done() {
                return canvas.heroX <= 6 * BattleCanvas.TILE;
            }
        });
        hold(UP, mapIs(3));
        hold(UP, dialogOpen());
        assertEquals(14, canvas.talk.sceneId);
        finishDialog();
        press(FIRE); // the lord again, now an NPC
        assertEquals(15, canvas.talk.sceneId);
        finishDialog();
        hold(DOWN, mapIs(2));
        // The lord's dialog left pendingStep set, so the step was counted on leaving it.
        assertEquals(7, canvas.storyStep);
        hold(DOWN, new Until() {
            boolean done() {
                return canvas.heroY >= 7 * BattleCanvas.TILE;
            }
        });
        hold(LEFT, mapIs(4)); // the west door opens now

        // the left soft key leaves for the menu; 继续游戏 comes back to the same place
        int x = canvas.heroX, y = canvas.heroY;
        press(LEFT_SOFT);
        waitState(3);
        assertTrue(canvas.gameInProgress);
        assertEquals(0, canvas.menuIndex);
        press(FIRE);
        waitState(1);
        assertEquals(4, canvas.currentMap);
        assertEquals(x, canvas.heroX);
        assertEquals(y, canvas.heroY);
    }
}
