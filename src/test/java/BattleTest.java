/*
 * Plays the first fight to a win, forces a lost rematch by moving storyStep back and dropping hp,
 * then jumps to the cave for the last story step. It checks script ids, hp and the return to a
 * fresh menu. It relies on the hero still standing on the cultists' tile, so each counted step
 * fires the next story row without moving.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class BattleTest extends GameHarness {
    @Test
    public void fightsDefeatAndTheEnding() throws Exception {
        newGame();
        hold(UP, dialogOpen()); // the old man
        finishDialog();
        hold(UP, mapIs(2));

        // the cultists: scripts 7, 8 and 9, then the fight
        hold(RIGHT, dialogOpen());
        assertEquals(7, canvas.talk.sceneId);
        finishDialog();
        assertEquals(3, canvas.playMode);
        assertEquals(9, canvas.talk.sceneId);
        // 30 + 4 * 5, for the fight row at step 4.
        assertEquals(50, canvas.enemyHp);
        while (canvas.playMode == 3) {
            press(FIRE);
        }
        await(dialogOpen()); // won: script 10 follows
        assertEquals(10, canvas.talk.sceneId);
        // The win left pendingStep set, so step 4 became 5 and the step-5 row fired on the same
        // tile.
        assertEquals(5, canvas.storyStep);
        assertEquals(canvas.heroMaxHp, canvas.heroHp);
        finishDialog();

        // the same fight again, lost: script 31, then the menu with no game in progress
        await(new Until() {
            boolean done() {
                return canvas.storyStep == 6;
            }
        });
        // Step 4 again re-fires the fight row under the hero.
        canvas.storyStep = 4;
        await(dialogOpen());
        finishDialog();
        assertEquals(3, canvas.playMode);
        canvas.heroHp = 1;
        press(FIRE);
        assertEquals(1, canvas.playMode);
        assertEquals(31, canvas.talk.sceneId);
        finishDialog();
        waitState(3);
        assertFalse(canvas.gameInProgress);

        // the last story step in the cave: script 30, then the menu; 开始游戏 starts anew
        newGame();
        canvas.storyStep = 19;
        // Sets what an open door would set, so the transition loads the cave with the hero on the
        // step-19 tile.
        canvas.currentMap = 6;
        canvas.arriveX = 6 * BattleCanvas.TILE;
        canvas.arriveY = 12 * BattleCanvas.TILE;
        canvas.mode = 1;
        canvas.overlayState = 3;
        await(dialogOpen());
        assertEquals(30, canvas.talk.sceneId);
        finishDialog();
        waitState(3);
        assertFalse(canvas.gameInProgress);
        press(FIRE);
        waitState(1);
        assertEquals(1, canvas.currentMap);
        assertEquals(0, canvas.storyStep);
    }
}
