/*
 * Runs one adventure scene on a canvas: it holds the scene state table, the inventory, the camera
 * and the flags for pending screen changes. Key presses either move the item cursor or close the
 * item menu, which calls runEvents. runEvents scans GameData.events for rows that match the level,
 * the map and the position. Matching rows change states and the inventory, set a message, or queue
 * a level change. drawFrame first advances the timers and handles at most one pending transition
 * (new scene, menu return, level change, save), each of which returns early. Only after that does
 * it draw the map, the sprites, the inventory and the message box. Level switches are never done
 * inside an event; they are deferred through flags so they happen with the updater stopped and
 * restarted.
 */
package game.scene;

import cat.GameScreen;
import cat.gameMIDlet;
import cat.ui.SoundCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Drawing and sound go through helpers inherited from SoundCanvas, such as drawClippedImage,
 * drawRepeatedImage, loadPlayer and playPlayer. Many fields are public static, so whatever they
 * hold is shared by every instance.
 */
public class GameScene extends SoundCanvas {
    private GameScreen nextScreen = null;
    private gameMIDlet next_midlet = null;
    private Stage stage = null;
    /**
     * Stopped and restarted around every image load, level switch and save.
     */
    public GameLoop updater; //游戏线程
    public static int level = 0; // 当前关卡
    /**
     * Recomputed from xObj and yObj by updateCamera on every drawn frame, so values written here
     * from elsewhere last only until the next frame.
     */
    public static int xCam = 0; // 摄像机偏移建议
    public static int yCam = 0;
    /**
     * Used as the sprite id for setSpritePosition and for some spawnSprite calls made by events.
     */
    public static short selTile = 0;
    /**
     * Only read in this file: it positions the camera and is written into save data as two bytes.
     */
    public static int xObj = 0; // 主角位置
    public static int yObj = 0;
    /**
     * Set from the second column of GameData.keyMap when a mapped key is pressed outside the item
     * menu, and reset to 0 on any key release.
     */
    public static int keyPress = 0;
    /**
     * -1 means no hotspot. Any other value draws an icon in the corner and is passed as the map
     * argument to runEvents when the item menu closes.
     */
    public static int aktId = -1;
    /**
     * Passed to runEvents as the position, stored at save byte 1, and replaced by type-2 events.
     */
    public static int aktEvent = 0;
    /**
     * Index into GameData.texts; -1 means no message box. The next key press clears it.
     */
    public int ktuNachricht = -1;
    /**
     * Line count returned by drawText, cached so a message is measured only once; -1 forces a new
     * measurement.
     */
    private int ktuHoehe = -1;
    private boolean levelWechsel = false; // 切换关卡判断
    private int[] levelDaten; // 切换下一关信息（关卡号，目录值，主角横坐标，主角纵坐标）
    private boolean bBeenden = false; // 存档并返回菜单
    public static boolean bHaltGame = false; // 场景资源已加载
    public static boolean bConfirm = false; // 这为true时，返回键不触发存档
    public boolean bImMenue = true; // 在菜单中
    public static boolean bVibrate = false; // 下一帧振动
    public boolean bSpatTag = false; // 黑白屏幕
    public boolean bTiteBild = false; // 显示标题
    public boolean bAbspann = false; // 显示字幕
    /**
     * Slot 0 holds item 0, the empty hand. removeItem refuses item 0, and several event types
     * require iAkt == 0. Only the first iAnzTicks slots are in use; the rest hold -1.
     */
    private byte[] inventar = {0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Number of used inventory slots, slot 0 included, which is also the index addItem writes to
     * next. It is saved as a single byte.
     */
    private int iAnzTicks = 1;
    private boolean bMenSicht = false; // 在物品选择中
    /**
     * Selected inventory index. keyPressed keeps it between 0 and iAnzTicks - 1, and opening the
     * menu resets it to 0.
     */
    private int iAkt = 0; // 物品栏
    /**
     * Allows one cursor step per drawn frame: a step clears it and drawFrame sets it again.
     */
    private boolean bPfTaste = true; // 当前按下方向键
    /**
     * -1 when no code entry is open; otherwise the passcode mode taken from a type-3 event.
     */
    private byte iInputMode = -1;
    private PasscodePanel passcode;
    /**
     * Static and sized to GameData.startStates. A value of 100 commonly marks something done or
     * taken, and the event code compares against it.
     */
    public static byte[] states = new byte[GameData.startStates.length]; // 场景状态

    public static boolean bInGame = true;
    public static boolean musicOn = true;  // 有音乐
    private int survivelCode = 0;

    public static byte[][] versDaten;
    /**
     * Set to 100 by a mode-0 passcode event; drawFrame loads that scene on its next call and
     * resets this to -1.
     */
    private int intNaechLevel = -1; // 待加载的场景
    /**
     * Counts frames from 0 to 4 while the sway is active, so states[26] rises once every 5 frames.
     */
    private int wobbleFrames = 0;

    private int[] timebomb = {-1,-1,-1};
    /**
     * Current sway offset added to xCam. RandWinkel is the step per frame (+1, -1 or 0) and wobble
     * is the amplitude.
     */
    private int iWabble = 0;
    public int wobble = 0;
    public int RandWinkel = 0;
    /**
     * Flips between 0 and 1 on each drawOptionBox call, so the bar under the boxes shows every
     * other call.
     */
    private int blink = 0; // 闪烁计数器
    /**
     * Starts a new game: resets the static flags and the states from startStates, empties the
     * inventory down to the hand, and builds level 0 with direction 0 at (97, 42). If the Stage
     * constructor throws, the exception is ignored and stage keeps its earlier value. The updater
     * starts with the argument 100.
     */
    public GameScene(gameMIDlet mid, GameScreen nach) {
        nextScreen = nach;
        next_midlet = mid;
        bInGame = true;
        bHaltGame = false;
        bImMenue = true;
        level = 0;
        // states is static, so it has to be copied over here; otherwise a new game would keep the
        // values of the previous one.
        for (int i = 0; i < GameData.startStates.length; i++) {
            states[i] = GameData.startStates[i];
        }
        iAnzTicks = 1;
        for (int i = 0; i < inventar.length; i++) {
            inventar[i] = -1;
        }
        inventar[0] = 0;
        try {
            stage = new Stage(level, 0, 97, 42);
        } catch (Exception e) {
        }
        levelWechsel = false;
        updater = new GameLoop(this, 100);
        updater.start();
    }

    /**
     * Only records the request. The switch happens on the next drawFrame, with the data in the
     * order level, direction, x, y.
     */
    public void addEvent(int newLevel, int dir, int x, int y) {
        levelWechsel = true;
        levelDaten = new int[]{newLevel, dir, x, y};
    }

    /**
     * Keeps the given array itself rather than a copy; drawFrame reads its first four entries.
     */
    public void addEvent(int[] daten) {
        levelWechsel = true;
        levelDaten = daten;
    }

    /**
     * Restores a game from the byte layout written by doSaveGame. Coordinates are rebuilt as high
     * * 256 + (low & 0xFF), and the mask undoes Java's signed bytes: a low byte stored as -56
     * reads back as 200. If the data ends before the inventory is full, the exception ends the
     * copy and the remaining slots keep their initial values.
     */
    public GameScene(gameMIDlet mid, GameScreen nach, byte[] daten) {
        nextScreen = nach;
        next_midlet = mid;
        bInGame = true;
        level = daten[0];
        // Bytes 0 to 5 are the header (level, event, x and y), so the state table starts at offset
        // 6.
        int iPos = 6;
        for (int i = 0; i < states.length; i++) {
            states[i] = daten[iPos++];
        }
        iAnzTicks = daten[iPos++];
        try {
            for (int i = 0; i < inventar.length; i++) {
                inventar[i] = daten[iPos++];
            }
        } catch (Exception e) {
        }
        try {
            stage = new Stage(level, daten[1],
                    daten[2] * 256 + (daten[3] & 0xFF),
                    daten[4] * 256 + (daten[5] & 0xFF));
        } catch (Exception e) {
        }
        levelWechsel = false;
        updater = new GameLoop(this, 100);
        updater.start();
    }

    /**
     * Stops the updater and calls loadImages(-1), the same call made before every scene switch. It
     * then packs level, event, position, states, item count and inventory, and hands the bytes to
     * nextScreen with resumeGame(true).
     */
    private void doSaveGame() {
        updater.stop();
        stage.loadImages(-1);
        // Save layout: [0] level, [1] aktEvent, [2..3] xObj as high/low byte, [4..5] yObj the same
        // way, then every scene state, then iAnzTicks, then the inventory slots. The second
        // constructor reads the same offsets, so both must change together. Example: xObj 300 is
        // stored as 1 and 44 and read back as 1*256+44.
        byte[] daten = new byte[6 + states.length + inventar.length + 2];
        int iPos = 0;
        daten[iPos++] = (byte) level;
        daten[iPos++] = (byte) aktEvent;
        daten[iPos++] = (byte) (xObj / 256);
        daten[iPos++] = (byte) (xObj % 256);
        daten[iPos++] = (byte) (yObj / 256);
        daten[iPos++] = (byte) (yObj % 256);
        for (int i = 0; i < states.length; i++) {
            daten[iPos++] = states[i];
        }
        daten[iPos++] = (byte) iAnzTicks;
        for (int i = 0; i < inventar.length; i++) {
            daten[iPos++] = inventar[i];
        }
        nextScreen.setSaveData(daten);
        nextScreen.resumeGame(true);
        next_midlet.show(nextScreen);
    }

    /**
     * Used once the game has ended: it releases the scene images and returns to nextScreen with no
     * save data, using resumeGame(false).
     */
    private void toCitySpam() {
        loadLevel(-1);
        nextScreen.setSaveData(null);
        nextScreen.resumeGame(false);
        next_midlet.show(nextScreen);
    }

    /**
     * Returns false only while bHaltGame is false, that is, while a scene is loading; otherwise it
     * returns true whether or not any row matched. Row layout: [0] type, [1] map, [2] position (-1
     * matches any), [3] level, [4] onward arguments. r2 limits the scan to one type, and -1 allows
     * every type. Rows are tried in table order, and each match takes effect unless a branch
     * returns early. The selected item is inventar[iAkt].
     */
    public boolean runEvents(int level, int map, int pos, int r2) {
        if (!bHaltGame) {
            return false;
        }
        int iArgs = 0;
        for (int iEvent = 0; iEvent < GameData.events.length; iEvent++) {
            short[] funktion = GameData.events[iEvent];
            // The empty branch skips rows whose level or map differ, and rows whose position
            // differs unless that position is -1.
            if (funktion[3] != level || funktion[1] != map || (funktion[2] != pos && funktion[2] != -1)) {
            } else {
                // 0: 切换场景
                iArgs = funktion.length - 4;
                // Type 0, a door: it needs the item menu closed, the selected item equal to [8],
                // and [9] either -1 or states[[9]] == 100. It then queues a switch to ([4], [5],
                // [6], [7]) and stops the scan.
                if (funktion[0] == 0 && (funktion[0] == r2 || r2 == -1)) {
                    if (!bMenSicht && inventar[iAkt] == funktion[8]
                            && (funktion[9] == -1 || states[funktion[9]] == 100)) {
                        addEvent(funktion[4], funktion[5], funktion[6], funktion[7]);
                        return true;
                    }
                    // 1: 显示物品描述
                } else if (funktion[0] == 1 && inventar[iAkt] == funktion[4] && (funktion[0] == r2 || r2 == -1)) {
                    // && binds tighter than ||, so a 6-entry row always shows its text, while an
                    // 8-entry row needs states[[6]] == [7].
                    if (funktion.length == 6 || funktion.length == 8 && states[funktion[6]] == funktion[7]) {
                        ktuNachricht = funktion[5];
                    }
                    // 5: 开关
                } else if (funktion[0] == 5 && inventar[iAkt] == funktion[4] && (funktion[0] == r2 || r2 == -1)) {
                    // In states, 100 marks a finished or taken state and is never toggled back here;
                    // otherwise 1 - value flips between 0 and 1.
                    if (states[funktion[5]] != 100) {
                        states[funktion[5]] = (byte) (1 - states[funktion[5]]);
                        // Toggling state 17 also marks state 18 as 100.
                        if (funktion[5] == 17) {
                            states[18] = 100;
                        }
                        playMusic(7);
                    }
                    // 6: 拾取物品
                } else if (funktion[0] == 6 && iAkt == 0 && (funktion[0] == r2 || r2 == -1)) {
                    // Pickup needs the marker slot [5] to be unused (-1) or still 0. A 9-entry row
                    // also needs states[[7]] == [8]. Setting the marker to 100 makes the pickup
                    // happen once.
                    if ((funktion[5] == -1 || states[funktion[5]] == 0)
                            && (funktion.length == 7 || funktion.length == 9 && states[funktion[7]] == funktion[8])) {
                        addItem((byte) (funktion[4]));
                        if (funktion[5] != -1) {
                            states[funktion[5]] = 100;
                        }
                        if (funktion[5] == 5) {
                            playMusic(7);
                        }
                        if (funktion[5] == 62) {
                            playMusic(1);
                        }
                        ktuNachricht = funktion[6];
                    }
                    // 12: 移动精灵
                } else if (funktion[0] == 12 && iAkt == 0 && (funktion[0] == r2 || r2 == -1)) {
                    // Type 12 acts only while states[[4]] is 2: it moves sprite selTile to ([5],
                    // [6]) and turns music on when [7] is 1.
                    if (states[funktion[4]] == 2) {
                        stage.setSpritePosition(selTile, funktion[5], funktion[6]);
                        musicOn = funktion[7] == 1;
                    }
                    // 13: 特殊事件
                } else if (funktion[0] == 13 && (funktion[0] == r2 || r2 == -1)) {
                    // Type 13 selects its sub-action by [4]. Sub-action 0, with the empty hand,
                    // queues a level switch only when states 3, 5 and 2 are 1, 100 and 100;
                    // otherwise it shows text 17.
                    if (funktion[4] == 0 && iAkt == 0) {
                        if (states[3] == 1 && states[5] == 100 && states[2] == 100) {
                            addEvent(funktion[5], funktion[6], funktion[7], funktion[8]);
                        } else {
                            ktuNachricht = 17;
                        }
                    } else if (funktion[4] == 1) {
                        if (iAkt == 0) {
                            if (states[funktion[6]] == 100) {
                                if (timebomb[0] != -1) {
                                    ktuNachricht = funktion[9];
                                } else {
                                    ktuNachricht = funktion[10];
                                }
                            } else if (states[funktion[6]] == 0) {
                                ktuNachricht = funktion[5];
                            }
                        } else if (inventar[iAkt] == funktion[7] && states[funktion[6]] == 0) {
                            if (states[funktion[8]] == 0) {
                                states[funktion[6]] = 100;
                                removeItem((byte) funktion[7]);
                            } else {
                                states[funktion[6]] = 100;
                                timebomb = new int[]{100,funktion[6],0};
                            }
                            spawnSprite((short) 8, (byte) 17);
                            spawnSprite((short) 9, (byte) 18);
                            spawnSprite((short) 10, (byte) 18);
                            spawnSprite((short) 11, (byte) 18);
                            playMusic(1);
                            ktuNachricht = 66;
                        } else if (inventar[iAkt] == funktion[11] && timebomb[0] == -1
                                && states[funktion[8]] == 0 && states[funktion[6]] == 100) {
                            addEvent(funktion[12], funktion[13], funktion[14], funktion[15]);
                            removeItem((byte) funktion[11]);
                        }
                    } else if (funktion[4] == 2 && inventar[iAkt] == funktion[5]) {
                        if (states[funktion[6]] == 1 && states[funktion[7]] == 100) {
                            states[funktion[7]] = 0;
                        }
                    } else if (funktion[4] == 3 && inventar[iAkt] == funktion[5]) {
                        if (states[funktion[6]] == 0 && states[funktion[7]] == 100) {
                            playMusic(7);
                            states[funktion[7]] = 0;
                            removeItem((byte) funktion[5]);
                        }
                    } else if (funktion[4] == 4 && iAkt == 0) {
                        states[funktion[5]] = (byte) (1 - states[funktion[5]]);
                        playMusic(7);
                        if (states[funktion[5]] == 0) {
                            states[funktion[6]] = 100;
                            states[funktion[7]] = 0;
                        } else {
                            states[funktion[6]] = 100;
                            states[funktion[7]] = 100;
                            states[funktion[8]] = 0;
                        }
                    } else if (funktion[4] == 5  && inventar[iAkt] == funktion[5]
                            && states[funktion[6]] == funktion[7]) {
                        addEvent(funktion[8], funktion[9], funktion[10], funktion[11]);
                        removeItem((byte) funktion[5]);
                        removeItem((byte) 22);
                        return true;
                    }
                    else if (funktion[4] == 6  && inventar[iAkt] == funktion[5]
                            && states[funktion[6]] == funktion[7]) {
                        for (int iChg = 0; iChg < funktion[9]; iChg++) {
                            if (states[iChg + funktion[8]] == 100) {
                                states[iChg + funktion[8]] = 0;
                                removeItem((byte) funktion[5]);
                                ktuNachricht = funktion[10];
                                break;
                            }
                        }
                        boolean bVoll = true;
                        for (int iChg = 0; iChg < funktion[9]; iChg++) {
                            if (states[iChg + funktion[8]] == 100) {
                                bVoll = false;
                                break;
                            }
                        }
                        if (bVoll) {
                            ktuNachricht = funktion[11];
                            addItem((byte) funktion[12]);
                            states[funktion[6]] = 1;
                            return true;
                        } else {
                            playMusic(1);
                        }
                    } else if (funktion[4] == 7  && inventar[iAkt] == funktion[5]) {

                        states[funktion[6]] = 100;
                        states[funktion[7]] = 100;
                        states[funktion[8]] = 100;
                        states[funktion[9]] = 0;
                        removeItem((byte) funktion[5]);
                        playMusic(1);
                        return true;
                    } else if (funktion[4] == 8 && inventar[iAkt] == funktion[5]
                            && states[funktion[6]] == funktion[7]) {
                        spawnSprite(selTile, (byte) funktion[8]);
                        return true;
                    } else if (funktion[4] == 9  && inventar[iAkt] == funktion[5]
                            && states[funktion[6]] == 100) {
                        int iSpace = -1;
                        // Looks for the first 0 among three consecutive states starting at [7]. If
                        // all three are taken, the alternative item [10] is given once, guarded by
                        // states[[11]].
                        for (int iSp = 0; iSp < 3; iSp++) {
                            if (states[funktion[7] + iSp] == 0) {
                                iSpace = funktion[7] + iSp;
                                break;
                            }
                        }
                        // The item [8] is handed out only while it is not already held, so this
                        // branch does nothing while the player carries it.
                        if (iSpace != -1 && !hasItem((byte) funktion[8])) {
                            states[iSpace] = 100;
                            addItem((byte) funktion[8]);
                            ktuNachricht = funktion[9];
                            return true;
                        } else if (iSpace == -1 && states[funktion[11]] == 0) {
                            addItem((byte) funktion[10]);
                            states[funktion[11]] = 100;
                            ktuNachricht = funktion[12];
                            return true;
                        }
                    } else if (funktion[4] == 10 && inventar[iAkt] == funktion[5]) {
                        int iSpace = -1;
                        for (int iSp = 0; iSp < 3; iSp++) {
                            if (states[funktion[6] + iSp] == 0) {
                                iSpace = iSp;
                                break;
                            }
                        }
                        if (iSpace != -1) {
                            states[funktion[6] + iSpace] = 100;
                            states[funktion[7] + iSpace] = 0;
                            removeItem((byte) funktion[5]);
                            spawnSprite((short) 22, (byte) 25);
                            spawnSprite((short) 23, (byte) 25);
                            spawnSprite((short) 24, (byte) 25);
                            playMusic(1);
                            return true;
                        }
                    } else if (funktion[4] == 11  && inventar[iAkt] == funktion[5]) {
                        boolean bFertig = true;
                        for (int iCheck = 0; iCheck < 4; iCheck++) {
                            if (states[funktion[6 + iCheck]] != 0) {
                                bFertig = false;
                                break;
                            }
                        }
                        if (bFertig) {
                            removeItem((byte) 18);
                            addItem((byte) funktion[14]);
                            loadLevel(-1);
                            loadLevel(101);
                            bSpatTag = true;
                            playMusic(0);
                            return true;
                        }
                    } else if (funktion[4] == 12  && inventar[iAkt] == funktion[5]
                            && states[funktion[6]] == funktion[7]) {
                        loadLevel(-1);
                        loadLevel(102);
                        bTiteBild = true;
                        playMusic(0);
                        return true;
                    } else if (funktion[4] == 13  && inventar[iAkt] == funktion[5]
                            && states[funktion[7]] != 0
                            && !hasItem((byte) funktion[6])) {
                        addItem((byte) funktion[6]);
                        ktuNachricht = funktion[8];
                        // states[[7]] counts the remaining uses. The item that triggers this is
                        // removed only when the count reaches 0.
                        states[funktion[7]]--;
                        spawnSprite((short) 15, (byte) 21);
                        spawnSprite((short) 16, (byte) 22);
                        spawnSprite((short) 17, (byte) 23);
                        spawnSprite((short) 18, (byte) 22);
                        spawnSprite((short) 19, (byte) 21);
                        spawnSprite((short) 20, (byte) 23);
                        if (states[funktion[7]] == 0) {
                            removeItem((byte) funktion[5]);
                        }
                        return true;
                    }
                    // 10: 拾取物品并标记
                } else if (funktion[0] == 10 && iAkt == 0 && (funktion[0] == r2 || r2 == -1)) {
                    if (states[funktion[5]] == 0) {
                        addItem((byte) funktion[4]);
                        states[funktion[5]] = 100;
                        ktuNachricht = funktion[6];
                    }
                    // 11: 使用并移除物品
                } else if (funktion[0] == 11 && inventar[iAkt] == funktion[4] && (funktion[0] == r2 || r2 == -1)) {
                    if (states[funktion[5]] == 100) {
                        removeItem((byte) funktion[4]);
                        states[funktion[5]] = 0;
                        ktuNachricht = funktion[6];
                        if (funktion[5] == 1 || funktion[5] == 9 || funktion[5] == 50 || funktion[5] == 58 || funktion[5] == 65) {
                            playMusic(7);
                        }
                        return true;
                    }
                    // 使用该物品, 在与其他对象交互时
                } else if (funktion[0] == 4 && !bMenSicht && inventar[iAkt] == funktion[4] && (funktion[0] == r2 || r2 == -1)) {
                    if (funktion.length == 8 || funktion.length == 10 && states[funktion[8]] == funktion[9]) {
                        if (funktion[6] == -1 || states[funktion[6]] != 100) {
                            removeItem((byte) funktion[4]);
                            addItem((byte) funktion[5]);
                            if (funktion[6] != -1) {
                                states[funktion[6]] = 100;
                            }
                            if (funktion[6] == 20) {
                                spawnSprite((short) 12, (byte) 19);
                                spawnSprite((short) 13, (byte) 20);
                                playMusic(1);
                            }
                            if (funktion[6] == 21) {
                                spawnSprite((short) 15, (byte) 19);
                                spawnSprite((short) 16, (byte) 20);
                                playMusic(1);
                            }
                            if (funktion[6] == 36) {
                                spawnSprite(selTile, (byte) 24);
                                playMusic(5);
                            }
                            // State 65 also sets state 64 to 100.
                            if (funktion[6] == 65) {
                                states[65] = 100;
                                states[64] = 100;
                                spawnSprite((short) 3, (byte) 29);
                                spawnSprite((short) 5, (byte) 29);
                                spawnSprite((short) 6, (byte) 33);
                                spawnSprite((short) 7, (byte) 30);
                                spawnSprite((short) 8, (byte) 30);
                                spawnSprite((short) 12, (byte) 31);
                                spawnSprite((short) 13, (byte) 32);
                                spawnSprite((short) 14, (byte) 32);
                                spawnSprite((short) 15, (byte) 32);
                                spawnSprite((short) 16, (byte) 34);
                                spawnSprite((short) 17, (byte) 34);
                                spawnSprite((short) 10, (byte) 35);
                                playMusic(6);
                            }
                            ktuNachricht = funktion[7];
                            return true;
                        }
                    }
                    // 3: 密码输入
                } else if (funktion[0] == 3 && inventar[iAkt] == funktion[4] && (funktion[0] == r2 || r2 == -1)) {
                    if (funktion[7] == -1 || states[funktion[7]] == 0) {
                        iInputMode = (byte) funktion[5];
                        if (1 == iInputMode) {
                            passcode = new PasscodePanel(this, iInputMode, GameData.codes[funktion[6]]);
                        } else if (2 == iInputMode) {
                            passcode = new PasscodePanel(this, iInputMode, GameData.codes[funktion[6]]);
                        } else if (0 == iInputMode) {
                            intNaechLevel = 100;
                            passcode = new PasscodePanel(this, iInputMode, GameData.codes[funktion[6]]);
                            if (funktion[8] != -1) {
                                states[funktion[8]] = (byte) funktion[9];
                            }
                            if (funktion[10] != -1) {
                                states[funktion[10]] = (byte) funktion[11];
                            }
                        }
                    }
                    // 2: 播放动画并设置事件
                } else if (funktion[0] == 2 && iAkt == 0 && (funktion[0] == r2 || r2 == -1)) {
                    spawnSprite(selTile, (byte) funktion[4]);
                    aktEvent = funktion[5];
                    if (funktion[6] != -1) {
                        if (!hasItem((byte) funktion[6])) {
                            ktuNachricht = funktion[7];
                        }
                        addItem((byte) funktion[6]);
                    }
                    // 设置对象状态
                } else if (funktion[0] == 7 && !bMenSicht && inventar[iAkt] == funktion[4] && (funktion[0] == r2 || r2 == -1)) {
                    if (states[funktion[6]] != 2 &&
                            (funktion[9] == -1 ||
                                    (funktion[9] != -1 && states[funktion[9]] == 2))) {
                        playMusic(1);
                        removeItem((byte) funktion[4]);
                        ktuNachricht = funktion[5];
                        states[funktion[6]] = 2;
                        spawnSprite(funktion[7], (byte) funktion[8]);
                    }
                } else if (funktion[0] == 9 && !bMenSicht && inventar[iAkt] == funktion[4] && (funktion[0] == r2 || r2 == -1)) {
                    if (states[funktion[6]] != 1) {
                        removeItem((byte) funktion[4]);
                        addItem((byte) funktion[5]);
                        states[funktion[6]] = 1;
                        ktuNachricht = funktion[7];
                    }
                }
            }
        }
        return true;
    }

    public void spawnSprite(short sID, byte bFrame) {
        stage.setSpriteAnimation(sID, bFrame);
    }

    /**
     * Clears bBeenden so the next frame does not save again, then reloads the images for the
     * current level and restarts the updater.
     */
    public void resumeLevel() {
        bBeenden = false;
        stage.loadImages(level);
        updater.start();
    }

    /**
     * The order matters. Timers run first, then at most one transition happens per call, each
     * returning early: queued scene, game end, level switch, save, the special screens, code
     * entry. Only then is the normal scene drawn. A level switch is checked before bHaltGame, so
     * it runs even while no scene is loaded. Exceptions are printed and the frame simply ends.
     */
    public void drawFrame(Graphics g) {
        try {
            // While states[25] is nonzero the camera sways. states[26] rises by one every 5 frames,
            // and when it reaches 100 the sway switches off by itself. Example: starting from 0,
            // that takes 500 frames.
            if (states[25] == 0) {
                RandWinkel = 0;
                wobble = 0;
                iWabble = 0;
            } else {
                if (RandWinkel == 0) {
                    RandWinkel = 1;
                }
                wobble = 20;
                wobbleFrames++;
                if (wobbleFrames == 5) {
                    wobbleFrames = 0;
                    states[26]++;
                }
                if (states[26] >= 100) {
                    states[25] = 0;
                }
            }

            // timebomb holds {frames left, state index, value to write}; -1 in [0] means idle.
            // Starting at 100, the write happens on the 101st frame.
            if(timebomb[0]!=-1){
                timebomb[0]--;
                if(timebomb[0]==-1){
                    states[timebomb[1]] = (byte)timebomb[2];
                }
            }

            // vibrate resets the flag, so each request gives one 200 ms pulse.
            if(bVibrate){
                vibrate();
            }

            // 切到下一屏
            if (intNaechLevel > -1) {
                // loadLevel stops and restarts the updater itself, so the updater is running again
                // once this returns.
                updater.stop();
                loadLevel(intNaechLevel);
                intNaechLevel = -1;
                return;
            }

            if (!bInGame) {
                toCitySpam();
                return;
            }

            // 切换关卡
            if (levelWechsel) {
                // Releases the old images, then builds a new Stage from levelDaten, which holds
                // level, direction, x and y.
                updater.stop();
                loadLevel(-1);
                int levelImRam = level;
                level = levelDaten[0];
                stage = null;
                stage = new Stage(levelDaten[0],
                        levelDaten[1],
                        levelDaten[2],
                        levelDaten[3]);
                levelWechsel = false;
                updater.start();
                return;
            }
            if (!bHaltGame) {
                return;
            }
            if (bBeenden) {
                doSaveGame();
                return;
            }
            if (bSpatTag) {
                drawBlackout(g);
                return;
            }
            if (bTiteBild) {
                drawTitle(g);
                return;
            }
            if (bAbspann) {
                drawCredits(g);
                return;
            }
            if (iInputMode != -1 && passcode != null) {
                passcode.paint(g);
                return;
            }
            // Normal frame: sprite 0 is updated first so that updateCamera uses the current xObj
            // and yObj. Levels 1 and 3 draw an extra strip taken from below the 84-pixel view area
            // before the main view.
            stage.updateSprite((short) 0);
            updateCamera();
            if (level == 1) {
                drawClippedImage(g, stage.images[0], 0, 0,
                        new short[]{0, 84, 132, 42}, -1);
            }
            if (level == 3) {
                drawClippedImage(g, stage.images[0], 0, 0,
                        new short[]{0, 84, 132, 38}, -1);
            }
            // Copies the screen-wide, 84-pixel-high view at the camera offset out of the scene
            // image.
            drawClippedImage(g, stage.images[0], 0, 0,
                    new short[]{(short) xCam, (short) yCam, (short) gameMIDlet.screenWidth, 84}, -1);
            stage.drawSprites(g, xCam, yCam);
            // Resets the clip to the full screen before the overlays, so the view's clip does not
            // cut them off.
            g.setClip(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
            if (aktId != -1) {
                drawClippedImage(g, stage.images[3], 2, -1,
                        new short[]{0, 2, 12, 12}, -1);
            }
            // Allows one cursor step again for the next key press.
            bPfTaste = true;
            drawInventory(g, iAkt);
            if (ktuNachricht != -1) {
                drawMessage(g);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks run in a fixed order. An open message is dismissed by any key, and key -22 does
     * nothing else. Then come the blackout, title and credits screens, code entry, saving, the
     * item menu, and finally movement keys. 53, 52 and 54 are the MIDP codes for the number keys
     * 5, 4 and 6.
     */
    public void keyPressed(int key) {
        if (ktuNachricht != -1) {
            ktuNachricht = -1;
            ktuHoehe = -1;
            if (key == -22) {
                return;
            }
        }
        // Leaving the blackout queues level 9 at (2, 34) with direction 0 and calls playPlayer(0,
        // false).
        if (bSpatTag && key == -22) {
            addEvent(9, 0, 2, 34);
            bSpatTag = false;
            playPlayer(0, false);
            return;
        }
        if (bTiteBild && key == -22) {
            bTiteBild = false;
            bAbspann = true;
            playPlayer(0, false);
            return;
        }
        // On the credits screen any key sets bInGame to false, and the next drawFrame calls
        // toCitySpam.
        if (bAbspann) {
            bInGame = false;
            return;
        }
        if (bSpatTag || bTiteBild || bAbspann) {
            return;
        }
        if (iInputMode != -1) {
            // Once handleKey returns true, any mode other than -1 releases the scene images. Modes
            // below 3 reload the current level, and mode 0 plays sound 4 when getFirstFrame is 0.
            if (passcode.handleKey(key)) {
                if (passcode.getMode() != -1) {
                    loadLevel(-1);
                }
                if (passcode.getMode() < 3) {
                    updater.stop();
                    if (passcode.getMode() == 0 &&
                            passcode.getFirstFrame() == 0) {
                        playMusic(4);
                    }
                    iInputMode = -1;
                    passcode = null;
                    System.gc();
                    loadLevel(level);
                }
                // Code entry is closed whatever the mode, so later keys go back to normal
                // handling.
                iInputMode = -1;
                passcode = null;
                if (passcode != null && passcode.getMode() == 2) {
                    addEvent(9, 0, 2, 34);
                    level = 9;
                    loadLevel(level);
                    updater.start();
                }
            }
            return;
        }
        // Key -22 only sets a flag; drawFrame saves on its next call. It is ignored while bConfirm
        // is set.
        if (key == -22 && !bConfirm) {
            bBeenden = true;
            return;
        }
        // Opening the menu puts the cursor on the empty hand. Closing it runs events for the
        // current hotspot with r2 = -1, so every event type is tried with the selected item.
        if (key == 53 || key == -20) {
            if (!bMenSicht) {
                iAkt = 0;
                bMenSicht = true;
            } else {
                bMenSicht = false;
                runEvents(level, aktId, aktEvent, -1);
            }
        }
        if (!bMenSicht) {
            // Rows of GameData.keyMap are pairs of key code and value, and the first row whose
            // code matches sets keyPress.
            for (int iSearch = 0; iSearch < GameData.keyMap.length; iSearch++) {
                if (key == GameData.keyMap[iSearch][0]) {
                    keyPress = GameData.keyMap[iSearch][1];
                    return;
                }
            }
        } else {
            // Left and right move the cursor one slot and are clamped to [0, iAnzTicks - 1].
            // Example: with 3 items and iAkt at 2, a right press goes to 3 and is pushed back to
            // 2.
            if (bPfTaste && (key == 52 || key == -2)) {
                iAkt--;
                if (iAkt < 0) {
                    iAkt++;
                }
                bPfTaste = false;
            }
            if (bPfTaste && (key == 54 || key == -5)) {
                iAkt++;
                if (iAkt >= iAnzTicks) {
                    iAkt--;
                }
                bPfTaste = false;
            }
        }
    }

    public void keyReleased(int key) {
        keyPress = 0;
    }

    /**
     * The first call measures the text with drawText, which also draws it. The box is then filled
     * over it, sized lines * 7 + 3 pixels (2 lines give 17), and the text is drawn again inside.
     * Later calls reuse the cached line count.
     */
    private void drawMessage(Graphics g) {
        if (ktuHoehe == -1) {
            ktuHoehe = nextScreen.drawText(g, GameData.texts[ktuNachricht],5, 4, 1);
        }
        g.setClip(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
        g.setColor(0xeee6b1);
        g.fillRect(0, 0, gameMIDlet.screenWidth - 1, ktuHoehe * 7 + 3);
        g.setColor(0x6f3510);
        g.drawRect(0, 0, gameMIDlet.screenWidth - 1, ktuHoehe * 7 + 3);
        nextScreen.drawText(g, GameData.texts[ktuNachricht], 3, 2, 1);
    }

    /**
     * Puts the player 48 pixels from the left and 40 from the top of the view. It then clamps the
     * view to the stage bounds, keeping a margin of wobble on both sides. The sway offset is added
     * after clamping, so the view never goes past the scene edge. Example: with wobble 20 and a
     * step of 1, iWabble climbs to 20, reverses down to -20, and so on.
     */
    private void updateCamera() {
        xCam = xObj - 48;
        yCam = yObj - 40;
        iWabble += RandWinkel;
        if (iWabble <= -wobble || iWabble >= wobble) {
            RandWinkel = -RandWinkel;
        }
        if (xCam < wobble) {
            xCam = wobble;
        }
        if (yCam < 0) {
            yCam = 0;
        }
        if (xCam > stage.rightBound - gameMIDlet.screenWidth - wobble) {
            xCam = stage.rightBound - gameMIDlet.screenWidth - wobble;
        }
        if (yCam > stage.bottomBound - 84) {
            yCam = stage.bottomBound - 84;
        }
        xCam += iWabble;
    }

    /**
     * Shows five slots that scroll so the selection stays visible: iAkt 6 gives iStart 2, showing
     * slots 2 to 6. Slot i is drawn at x = 17 + i * 21. While the menu is open the selected slot
     * gets a red square and the cursor image sits over column min(iAkt, 4).
     */
    private void drawInventory(Graphics g, int iAkt) {
        drawRepeatedImage( g, stage.images[4], 0, 0, 84, GameData.layout[78 + 1]);
        int iStart = 0;
        if (iAkt > 4) {
            iStart = iAkt - 4;
        }
        int wurzel_x = 1;
        int wurzel_y = 24;
        for (int iPos = 0; iPos < 5; iPos++) {
            g.setClip(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
            if (iAkt == iPos + iStart && bMenSicht) {
                g.setColor(0xcc0000);
                g.fillRect(wurzel_x + 13 + iPos * 21, gameMIDlet.screenHeight - (wurzel_y + 1), 17, 17);
            }
            if (inventar[iPos + iStart] != -1) {
                drawRepeatedImage( g, stage.images[3],inventar[iPos + iStart],wurzel_x + 16 + iPos * 21,gameMIDlet.screenHeight - wurzel_y,new short[]{0, 0, 12, 15});
            }
        }
        if (bMenSicht) {
            int iMin = iAkt;
            if (iMin > 4) {
                iMin = 4;
            }
            g.setClip(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
            g.drawImage(stage.images[1], wurzel_x+iMin*21+6,
                    gameMIDlet.screenHeight-(wurzel_y+9), 0);
        }
    }

    /**
     * Fills the screen with a card colour, draws icon frame icon with a rule under it for icons 1
     * and 2, draws a small corner mark, and wraps text txt starting at icon_x.
     */
    public void drawCard(Graphics g, int txt, int icon, int icon_x) {
        g.setColor(0xeee6b1);
        g.fillRect(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
        if (icon == 1 || icon == 2) {
            g.setColor(0x000000);
            g.fillRect(3, 30, 49,1);
        }
        drawRepeatedImage( g, stage.images[3],icon,8,2,new short[]{8, 0, 32, 28});
        drawRepeatedImage( g, stage.images[3],0,gameMIDlet.screenWidth-12,gameMIDlet.screenHeight-10,new short[]{0, 0, 8, 7});
        nextScreen.drawTextWrapped(g,GameData.texts[txt], 6,1,1,5,36,icon_x);
    }

    /**
     * Black screen with the scene image drawn 15 pixels down.
     */
    public void drawBlackout(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
        g.drawImage(stage.images[0], 0, 15, 0);
    }

    public void drawTitle(Graphics g) {
        g.drawImage(stage.images[0], 0, 0, 0);
    }

    public void drawCredits(Graphics g) {
        g.setClip(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
        g.setColor(0x000000);
        g.fillRect(0, 0, gameMIDlet.screenWidth, gameMIDlet.screenHeight);
        nextScreen.drawText(g, GameData.texts[80], 35, 40, 0);
    }

    /**
     * Draws iNr arrow images centred across the screen at 12-pixel spacing, plus a blinking bar
     * just after the last one. Example: iNr 3 starts at (screenWidth - 36) / 2.
     */
    public void drawOptionBox(Graphics g, int xBox, int yBox, int iNr) {
        g.drawImage(stage.images[2], 0, 0, 0);
        g.setColor(0x30ba05);
        g.drawRect(xBox, yBox, 70, 15);
        int startBox = (gameMIDlet.screenWidth - iNr * 12) / 2;
        if (blink == 0) {
            g.fillRect(startBox + iNr * 12, yBox + 12, 10, 2);
        }
        for (int iPfeil = 0; iPfeil < iNr; iPfeil++) {
            drawRepeatedImage( g, stage.images[0],0,startBox+iPfeil*12,yBox+2,new short[]{78, 112, 10, 10});
        }
        blink = 1-blink;
    }


    /**
     * Does nothing for an item already held; otherwise it appends the item after the last used
     * slot and plays sound 2.
     */
    public void addItem(byte gegItem) {
        if (!hasItem(gegItem)) {
            inventar[iAnzTicks++] = gegItem;
            playMusic(2);
        }
    }

    /**
     * The empty hand, item 0, is never removed. The scan runs from index iAnzTicks downward, so
     * the last copy is found first, then later entries shift left one place. Example: {0, 5, 7, 9}
     * with 4 items, removing 7, gives {0, 5, 9} and a count of 3.
     */
    public void removeItem(byte gegItem) {
        if (gegItem == 0) {
            return;
        }
        int iPos = iAnzTicks + 1;
        while (iPos > 0) {
            if (inventar[iPos - 1] != gegItem) {
                iPos--;
                continue;
            }
            for (int verschiebe = iPos - 1; verschiebe < iAnzTicks; verschiebe++) {
                inventar[verschiebe] = inventar[verschiebe + 1];
            }
            inventar[iAnzTicks] = -1;
            iAnzTicks--;
            break;
        }
    }

    /**
     * Looks only at the used slots, 0 to iAnzTicks - 1.
     */
    private boolean hasItem(byte item) {
        for (int check = 0; check < iAnzTicks; check++) {
            if (inventar[check] == item) {
                return true;
            }
        }
        return false;
    }

    /**
     * bHaltGame stays false while images load, so runEvents and drawFrame ignore the scene until
     * it is ready. -1 is passed before a switch, and other values select the scene to load.
     */
    public void loadLevel(int level) {
        bHaltGame = false;
        updater.stop();
        stage.loadImages(level);
        updater.start();
        bHaltGame = true;
    }

    public void vibrate(){
        Display.getDisplay(next_midlet).vibrate(200);
        bVibrate = false;
    }

    /**
     * Does nothing while GameScreen.soundFlags[0] is nonzero. Otherwise it loads "/<ton>.s" as
     * MIDI into player 0 and plays it; ton 7 gives "/7.s".
     */
    public void playMusic(int ton) {
        if(GameScreen.soundFlags[0]!=0){
            return;
        }
        loadPlayer(0,  "/" + ton + ".s", "audio/x-mid");
        playPlayer(0, true);
    }
}
