package game.scene;

/**
 * The game's static tables.
 */
public class GameData {
    /** Filled by GameScreen.loadData from the levels at the end of "/m.d". */
    public static byte[][] levelData;

    /** {x, y, w, h} cell of each drawn sprite type, indexed by type - 10. */
    public static short[][] frameSizes = {
        {176, 0, 10, 10},
        {176, 10, 10, 10}
    };

    /** Event rows: {type, spot, facing, level, arguments...}. */
    public static short[][] events = {};

    /** Scripted animations: steps of {frame, dx, dy}. */
    public static byte[][][] animations = {
        null, null, null, null, null, null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null, null, null, null, null, null,
        {{0, 0, 0}, {0, 0, 0}, {1, 0, 0}, {1, 0, 0}}
    };

    /** The four digits of the passcode panel. */
    public static byte[] passcode = {};

    /** The frames of each panel. */
    public static byte[][] codes = {};

    /** The scene states of a new game. */
    public static byte[] startStates = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 100, 0, 0, 0, 0, 0, 0, 0,
        100, 0, 1, 0, 0, 0, 0, 100, 100, 0, 0, 0, 0, 0, 0, 0,
        100, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100, 100, 0, 0,
        0, 0
    };

    /** {key code, action}: 1 left, 2 right, 3 up, 4 down. */
    public static int[][] keyMap = {
        {52, 1}, {54, 2}, {50, 3}, {56, 4},
        {-2, 1}, {-5, 2}, {-1, 3}, {-6, 4}
    };

    /** Glyph texts, in GameScreen's text format. */
    public static byte[][] texts = {};

    /** Screen cells; layout[79] is the inventory bar. */
    public static short[][] layout = new short[80][];

    static {
        layout[79] = new short[] {0, 0, 128, 32};
    }
}
