/*
 * Boots the game once per test class on a background thread and waits until its canvas reaches the
 * menu. It gives tests key helpers and polling waits on the canvas's fields. Keys are sent by
 * calling keyPressed and keyReleased directly, timed against the game loop's frames.
 */
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts the game in MicroEmulator's Headless mode, one emulator a test class (Surefire forks a JVM
 * for each), and presses keys with the calls the emulator makes.
 */
public abstract class GameHarness {
    /**
     * Game action codes for keyPressed; -6 and -7 are the raw codes BattleCanvas checks for the
     * soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static BattleCanvas canvas;

    /** A condition to wait for. */
    abstract static class Until {
        abstract boolean done();
    }

    @BeforeClass
    public static void startGame() throws Exception {
        new Thread() {
            public void run() {
                // Record stores live in memory, and the device is 176x208 to match the fixed
                // coordinates paint draws with.
                Headless.main(new String[]{"--rms", "memory", "--resizableDevice", "176", "208",
                        "--appclassloader", "system", "Game"});
            }
        }.start();
        await(new Until() {
            boolean done() {
                return MIDletBridge.getCurrentMIDlet() instanceof Game;
            }
        });
        canvas = ((Game) MIDletBridge.getCurrentMIDlet()).canvas;
        waitState(3);
    }

    static void await(Until until) throws InterruptedException {
        // Polls every 5 ms and fails the test after 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (!until.done()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** Waits for gameState with no transition running. */
    static void waitState(final int state) throws InterruptedException {
        await(new Until() {
            boolean done() {
                return canvas.gameState == state && canvas.overlayState == 0;
            }
        });
    }

    /** A key pressed and released: one frame's flag. */
    static void press(int code) throws InterruptedException {
        // pressed while the loop sleeps: between its read and its clear a flag would be lost
        await(new Until() {
            boolean done() {
                return canvas.loop.getState() == Thread.State.TIMED_WAITING;
            }
        });
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        // Two frame delays plus 50 ms let the loop read the flag and act on it before the next
        // helper call.
        Thread.sleep(2 * canvas.loop.frameDelay + 50);
    }

    /** Holds a key until the condition holds. */
    static void hold(int code, Until until) throws InterruptedException {
        // With no release the key stays the held walking key, so the hero keeps stepping each
        // frame.
        canvas.keyPressed(code);
        try {
            await(until);
        } finally {
            // Released even on timeout, so a failed wait does not leave the hero walking.
            canvas.keyReleased(code);
        }
    }

    /** A new game from the menu cursor at entry 0 or 6, through its first dialog. */
    static void newGame() throws InterruptedException {
        press(FIRE);
        waitState(1);
        await(dialogOpen());
        finishDialog();
    }

    /** FIRE until the dialog, and any that follows at once, is closed. */
    static void finishDialog() throws InterruptedException {
        while (canvas.playMode == 1) {
            press(FIRE);
        }
    }

    static Until mapIs(final int map) {
        return new Until() {
            boolean done() {
                return canvas.currentMap == map && canvas.gameState == 1 && canvas.overlayState == 0;
            }
        };
    }

    static Until dialogOpen() {
        return new Until() {
            boolean done() {
                return canvas.playMode == 1;
            }
        };
    }

    /** The hero walks until a wall stops him. */
    static void walkToWall(int code) throws InterruptedException {
        canvas.keyPressed(code);
        int x, y;
        // Samples the position every three frames and stops once two samples match.
        do {
            x = canvas.heroX;
            y = canvas.heroY;
            Thread.sleep(3 * canvas.loop.frameDelay);
        } while (x != canvas.heroX || y != canvas.heroY);
        canvas.keyReleased(code);
    }
}
