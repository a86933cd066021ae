/**
 * Runs the main loop on its own thread for as long as canvas.running stays set, reading and
 * writing the canvas's shared fields on each pass. Each pass advances animTick, paces itself with
 * throttle, and then either steps a screen transition in advanceAnimation or handles input for the
 * current gameState. It ends by clearing key flags and repainting. Screen changes follow one
 * protocol: a handler stores the target screen in canvas.mode and sets overlayState to 3 (or 2),
 * and advanceAnimation later copies mode into gameState. Choosing quit stops the loop and calls
 * the midlet's quit.
 */
public class GameLoop extends Thread {
    BattleCanvas canvas = null;
    Game midlet = null;
    /**
     * throttle aims for one pass every frameDelay milliseconds.
     */
    int frameDelay = 150; // 固定时间逻辑帧 - 不严谨
    /**
     * Starts at 0, so the first throttle call sees a very large elapsed time and sleeps only 1 ms.
     */
    long lastFrameTime;
    long currentTime;

    public GameLoop(BattleCanvas canvas, Game midlet) {
        this.canvas = canvas;
        this.midlet = midlet;
    }

    /**
     * Sleeps m milliseconds; an interruption is printed, not rethrown.
     */
    public void pause(long m) {
        try {
            Thread.sleep(m);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sleeps for whatever is left of frameDelay since the previous call, and for at least 1 ms.
     */
    protected void throttle() {
        int wait = 0;
        currentTime = System.currentTimeMillis();
        // Example: with lastFrameTime 1000 and currentTime 1040, elapsed is 40, so the wait is 110
        // ms; with an elapsed time of 200 the wait is 1 ms.
        if (currentTime - lastFrameTime > frameDelay) {
            wait = 1;
        } else {
            wait = frameDelay - (int) (currentTime - lastFrameTime);
        }
        try {
            Thread.sleep(wait);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // This stores the time taken before the sleep, so the sleep itself counts toward the next
        // call's elapsed time.
        lastFrameTime = currentTime;
    }

    /**
     * Steps a transition through overlayState 3, 2 and 1 down to 0. Phase 3 adds stepSize to
     * transitionProgress until it passes maxStep, phase 2 runs once and switches screens, and
     * phase 1 counts again before input handling resumes. transitionStyle selects the pair of
     * limits and must be 0, 1 or 2.
     */
    public void advanceAnimation() {
        int[] maxStep = new int[]{8, 5, 33};
        int[] stepSize = new int[]{1, 1, 4};
        // Example: style 0 leaves phase 3 on its ninth call (progress 9 > 8), style 1 on its
        // sixth, and style 2 on its ninth (progress 36 > 33).
        if (canvas.overlayState == 3) {
            canvas.transitionProgress += stepSize[canvas.transitionStyle];
            if (canvas.transitionProgress > maxStep[canvas.transitionStyle]) {
                // Progress is not cleared here; phase 2 zeroes it, so phase 1 starts from 0.
                canvas.overlayState -= 1;
            }
        } else if (canvas.overlayState == 2) {
            // Phase 2 normally drops to phase 1, but mode 0 goes straight to 0, so entering the
            // loading stage has no closing count.
            canvas.overlayState -= 1;
            if (canvas.mode == 0) {
                canvas.overlayState = 0;
            } else if (canvas.mode == 1) {
                // Without a game in progress the map is reloaded; a pending load from a save slot
                // is applied after the map.
                if (!canvas.gameInProgress) {
                    canvas.resetInputFlags();
                    canvas.loadMap(canvas.currentMap);
                }
                if (canvas.loadPending) {
                    canvas.loadGame();
                    canvas.loadPending = false;
                }
            } else if (canvas.mode == 3)
            {
                // 选择数据位置,开始游戏
                canvas.arrowMove = 0; // 箭头要从头开始
            } else if (canvas.mode == 10) {
                // 读取存储的时候数据
                canvas.loadSaveSlots();
            } else if (canvas.mode == 7) {
                // 保存存储的时候数据
                canvas.loadSaveSlots();
            } else if (canvas.mode == 8) {
                canvas.wrapText(canvas.introText, 124);
            } else if (canvas.mode == 9) {
                canvas.wrapText(canvas.contactText, 124);
            }
            // The target screen takes effect here, and mode is set to -1 once consumed. Zeroing
            // progress lets phase 1 count from the start.
            canvas.gameState = canvas.mode;
            canvas.mode = -1;
            canvas.transitionProgress = 0;
        } else if (canvas.overlayState == 1) {
            // Phase 1 reuses the same limits, then returns to 0 so run handles input again.
            canvas.transitionProgress += stepSize[canvas.transitionStyle];
            if (canvas.transitionProgress > maxStep[canvas.transitionStyle]) {
                canvas.transitionProgress = 0;
                canvas.overlayState -= 1;
            }
        }
    }

    public void run() {
        // The loop ends when running is cleared, including by the quit paths that return early.
        while (canvas.running) {
            if (canvas.debugFlag) {
                System.out.println("runstart=" + canvas.gameState + "intChangeStep=" + canvas.transitionProgress);
            }
            // animTick counts only during play (gameState 1) with help closed and no transition,
            // and wraps to 0 after 9999.
            if (canvas.isHelpOpen == false && canvas.overlayState == 0) {
                if (canvas.gameState == 1) {
                    canvas.animTick += 1;
                }
            }
            if (canvas.animTick > 9999) {
                canvas.animTick = 0;
            }

            // The loading stage (gameState 0) and every transition skip throttle, so they advance
            // once per pass with no pacing.
            if (canvas.gameState != 0) {
                if (canvas.overlayState == 0) {
                    throttle();
                }
            }
            // While a transition is active, no state handler below runs, so key presses during it
            // are ignored.
            if (canvas.overlayState != 0) {
                advanceAnimation();
            } else {
                // A gameState of 99 shuts down the same way as menu entry 5.
                if (canvas.gameState == 99) {
                    canvas.running = false;
                    midlet.quit();
                    return;
                } else {
                    // Help is checked before gameState, so while it is open every screen ignores
                    // input except back; closing it also resets leftSoftKey.
                    if (canvas.isHelpOpen) {
                        // 帮助
                        if (canvas.backKey == 1) {
                            canvas.isHelpOpen = false;
                            canvas.leftSoftKey = 0;
                        }
                    } else {
                        // Start-up timers: gameState -3 and -2 each last 21 passes (the counter
                        // must pass 20), and -1 lasts 31 passes before it queues mode 0 with a
                        // phase-3 transition.
                        if (canvas.gameState == -3)
                        {
                            canvas.frameCounter += 1;
                            if (canvas.frameCounter > 20)
                            {
                                canvas.gameState = -2;
                                canvas.frameCounter = 0;
                            }
                        } else if (canvas.gameState == -2)
                        {
                            canvas.frameCounter += 1;
                            if (canvas.frameCounter > 20)
                            {
                                canvas.gameState = -1;
                                canvas.frameCounter = 0;
                            }
                        } else if (canvas.gameState == -1) {
                            canvas.frameCounter += 1;
                            if (canvas.frameCounter > 30) {
                                canvas.mode = 0;
                                canvas.frameCounter = 0;
                                canvas.overlayState = 3; // 执行过渡状态
                            }
                        } else if (canvas.gameState == 0) {
                            // loadStageImages receives 1 to 48, one value per pass. At 48 the menu
                            // is queued with overlayState 2, which skips the phase-3 count.
                            canvas.frameCounter += 1;
                            canvas.loadStageImages(canvas.frameCounter);
                            if (canvas.frameCounter >= 48) {
                                canvas.mode = 3;
                                canvas.frameCounter = 0;
                                // 界面转换方式
                                canvas.overlayState = 2; // 执行过渡状态
                            }
                        } else if (canvas.gameState == 3) {
                            // 箭头延时一定时间移动
                            if (canvas.arrowMove > 0) {
                                // arrowMove (1 up, 2 down) is cleared on the third frame after a
                                // move.
                                canvas.frameCounter += 1;
                            }
                            // frameCounter rises only while arrowMove is set, so it reaches 3 on
                            // the third pass after a move.
                            if (canvas.frameCounter > 2) {
                                canvas.frameCounter = 0;
                                canvas.arrowMove = 0;
                            }
                            // The menu has 6 entries (0 to 5), or 7 when gameInProgress is set,
                            // adding entry 6; moves wrap at both ends.
                            if (canvas.upPressed == 1 || canvas.num2Pressed == 1) {
                                // Example: without a game in progress, moving up from entry 0 goes
                                // to 5, and moving down from 5 goes back to 0.
                                canvas.menuIndex -= 1;
                                canvas.arrowMove = 1; // 延时
                                canvas.frameCounter = 0;
                                if (canvas.menuIndex < 0) {
                                    if (canvas.gameInProgress) {
                                        canvas.menuIndex = 6; // 依次进入界面6选项
                                    } else {
                                        canvas.menuIndex = 5;
                                    }
                                }
                            } else if (canvas.downPressed == 1 || canvas.num8Pressed == 1) {
                                canvas.menuIndex += 1;
                                canvas.arrowMove = 2;
                                canvas.frameCounter = 0;
                                if (canvas.gameInProgress) {
                                    if (canvas.menuIndex > 6) {
                                        canvas.menuIndex = 0;
                                    }
                                } else if (canvas.menuIndex > 5) {
                                    canvas.menuIndex = 0;
                                }
                            } else if (canvas.fireKey == 1 || canvas.leftSoftKey == 1) {
                                // Entry 0 keeps the current game data when gameInProgress is set
                                // and initialises it otherwise; entry 6 always reinitialises and
                                // clears the flag.
                                if (canvas.menuIndex == 0) // 载入游戏
                                {
                                    // gameInProgress is left as it is here, so the mode-1
                                    // transition skips reloading the map when a game is already
                                    // running.
                                    if (!canvas.gameInProgress) {
                                        canvas.initGameData();
                                    }
                                    canvas.mode = 1;
                                    canvas.overlayState = 3;
                                    canvas.running = true;
                                } else if (canvas.menuIndex == 1) // 读取数据
                                {
                                    canvas.mode = 10;
                                    canvas.overlayState = 3;
                                } else if (canvas.menuIndex == 2) // 存储数据
                                {
                                    canvas.mode = 7;
                                    canvas.overlayState = 3;
                                } else if (canvas.menuIndex == 3)
                                {
                                    canvas.mode = 8;
                                    canvas.overlayState = 3;
                                } else if (canvas.menuIndex == 4)
                                {
                                    canvas.mode = 9;
                                    canvas.overlayState = 3;
                                } else if (canvas.menuIndex == 5) // 退出
                                {
                                    // Returns straight away, so this pass neither clears key flags
                                    // nor repaints.
                                    canvas.mode = 99;
                                    canvas.running = false;
                                    midlet.quit();
                                    return;
                                } else if (canvas.menuIndex == 6) // 重玩游戏
                                {
                                    // Clearing gameInProgress makes the mode-1 transition reset
                                    // input and load currentMap.
                                    canvas.initGameData();
                                    canvas.gameInProgress = false;

                                    canvas.mode = 1;
                                    canvas.overlayState = 3;
                                    canvas.running = true;
                                }
                            } else if (canvas.gameInProgress && canvas.backKey == 1 && canvas.playMode == 0) {
                                // Back returns to play only with a game in progress and playMode
                                // 0.
                                canvas.mode = 1;
                                canvas.overlayState = 3;
                            }
                        } else if (canvas.gameState == 8 || canvas.gameState == 9) {
                            // 富文本
                            if (canvas.upPressed == 1) {
                                // Up and down page through the wrapped text; back queues the menu.
                                canvas.prevTextPage();
                            } else if (canvas.downPressed == 1) {
                                canvas.nextTextPage();
                            } else if (canvas.backKey == 1) {
                                canvas.mode = 3;
                                canvas.overlayState = 3; // 界面转换方式
                            }
                        } else if (canvas.gameState == 10) {
                            // 读取数据载入游戏
                            if (canvas.upPressed == 1) {
                                // The save-slot cursor is clamped to 0..2.
                                if (canvas.slotCursor > 0) {
                                    // A press at slot 0 or slot 2 leaves the cursor unchanged.
                                    canvas.slotCursor--;
                                }
                            } else if (canvas.downPressed == 1) {
                                canvas.slotCursor++;
                                if (canvas.slotCursor > 2) {
                                    canvas.slotCursor = 2;
                                }
                            } else if (canvas.backKey == 1) {
                                canvas.mode = 3;
                                canvas.overlayState = 3; // 界面转换方式
                            } else if (canvas.fireKey == 1 || canvas.leftSoftKey == 1) {
                                // 载入游戏
                                canvas.saveSlot = canvas.slotCursor;
                                // Only a slot whose slotUsed entry is 1 loads; loadPending makes
                                // the transition call loadGame after loading currentMap.
                                if (canvas.slotUsed[canvas.saveSlot] == 1) {
                                    // Pressing fire on an unused slot does nothing.
                                    canvas.gameInProgress = false; // 新的载入游戏重置
                                    canvas.mode = 1;
                                    canvas.overlayState = 3; // 界面转换方式
                                    canvas.loadPending = true;
                                    // Set before the transition runs, so loadMap in
                                    // advanceAnimation receives this slot's map.
                                    canvas.currentMap = canvas.slotMap[canvas.saveSlot];
                                }
                            }
                        } else if (canvas.gameState == 7) {
                            // 保存数据插入存储
                            if (canvas.upPressed == 1) {
                                if (canvas.slotCursor > 0) {
                                    canvas.slotCursor--;
                                }
                            } else if (canvas.downPressed == 1) {
                                canvas.slotCursor++;
                                if (canvas.slotCursor > 2) {
                                    canvas.slotCursor = 2;
                                }
                            } else if (canvas.backKey == 1) {
                                canvas.mode = 3;
                                canvas.overlayState = 3; // 界面转换方式
                            } else if (canvas.fireKey == 1 || canvas.leftSoftKey == 1) {
                                // Saving needs a game in progress and playMode 0; otherwise fire
                                // does nothing.
                                if (canvas.gameInProgress && canvas.playMode == 0) {
                                    System.out.println("storeData");
                                    // saveSlot must be set before saveData; after saving, the menu
                                    // is queued.
                                    canvas.saveSlot = canvas.slotCursor;
                                    canvas.saveData();
                                    canvas.mode = 3;
                                    canvas.overlayState = 3; // 界面转换方式
                                }
                            }
                        } else if (canvas.gameState == 1 && !canvas.isGameOver) {
                            // 游戏阶段

                            if (canvas.backKey == 1 && canvas.isHelpOpen == false && canvas.playMode == 0) {
                                // Back during play opens help only when playMode is 0; the
                                // isHelpOpen branch above then handles closing it.
                                canvas.isHelpOpen = true;
                            } else if (canvas.isHelpOpen) {
                                // 帮助
                                if (canvas.backKey == 1) {
                                    canvas.isHelpOpen = false;
                                }
                            } else {
                                // update runs only in gameState 1 with the game not over, help
                                // closed, and no back press that opens help.
                                canvas.update();
                            }
                        }
                    }
                }
            }
            // Runs after every input check above, so those checks see the key flags before this
            // call.
            canvas.clearKeyFlags();
            // serviceRepaints blocks until the requested paint has run, so drawing finishes before
            // the next pass changes the shared state.
            if (canvas.running) {
                canvas.repaint();
                canvas.serviceRepaints();
            }
            if (canvas.debugFlag) {
                System.out.println("runend");
            }
        }
    }
}
