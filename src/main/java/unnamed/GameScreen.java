package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Keeps every piece of game state in a field, so stepGame, the helpers it calls and paint share it
 * without passing arguments; a branch changes state fields and sets dirtyFlags, and paint turns
 * those flags into drawing on the next repaint.
 */
public final class GameScreen extends Screen {

    /**
     * Taken from Painter.getFont(1) and used both to measure text in addWrappedLine and
     * layoutTextRows and to draw text; the memory log switches to a small system font for day
     * headers and back to Painter.getFont(1) afterwards.
     */
    private final Font font;
    /**
     * Strips loaded at load step 36: drawMenuItem cuts whole day-menu labels out of the three
     * string strips, and drawStringImage cuts single digits out of the three number strips,
     * picking the strip by a colour type of 1, 2 or 3.
     */
    public static Image stringImageOne;
    public static Image stringImageTwo;
    public static Image stringImageThree;
    public static Image numberImageOne;
    public static Image numberImageTwo;
    public static Image numberImageThree;
    /**
     * Drawing helper behind every fill, line, image-region and text call in paint and in the build
     * methods.
     */
    private Painter renderer = new Painter();
    /**
     * Source of key codes and held-key flags for stepGame; openMenu installs it as the screen
     * input, and most menu moves reset it so that one press is not read twice.
     */
    private KeyBuffer keyBuffer = new KeyBuffer();
    /**
     * Source for random(limit), which picks the dish of the day, the stage for ids of 30 and
     * above, enemy directions, bullet spreads and the outcome of a stage lost with no lives left.
     */
    public Random random = new Random();
    /**
     * The 4800-byte save image, read and written as record 1 of the "AiGochi" store. Bytes 1-2
     * hold the signature 'Y','g'. Byte 3 is 0 while sound is on. Byte 7 is non-zero once the
     * collection menu is unlocked, and byte 8 is 1 once the credits have been seen. From 100 one
     * byte per furniture seen, from 300 one byte per dish eaten, from 550 the 200 furniture flags,
     * and from 750 one mark per day cell. The current run's log page starts at 1000, older pages
     * follow every 300 bytes, and the remembered day is kept at 4300 (page) and 4600 (furniture).
     */
    public byte[] saveData;
    /**
     * Progress bar drawn during loading with loadStep * 100 / 42 as its percentage.
     */
    public ProgressBar loadingDialog;
    public RecordStore recordStore;
    /**
     * Selects the branch of stepGame: 0 loading, 1 title, 2 collection menu, 3 and 19 memory log,
     * 4 dish cards, 5 furniture cards, 6 help, 7 settings, 8 clear confirm, 9 script running, 10
     * and 18 countdowns, 11 and 12 fades, 13 waiting after text, 14 text output, 15 dinner, 16 day
     * menu, 17 rating, 20 credits, 22 to 24 stage phases and 25 pause.
     */
    public int screenState;
    /**
     * Bit set telling paint what to draw on the next repaint; most branches assign it instead of
     * OR-ing into it, so the last assignment of a frame wins, and paint resets it to zero. Bit 0
     * clears the screen first and bit 31 adds the fade bands.
     */
    public int dirtyFlags;
    /**
     * Flags of the last painted frame; when the midlet resumes and no new panel was requested,
     * they are restored with bit 0 added so the whole screen is redrawn.
     */
    public int lastDirtyFlags;
    /**
     * Loading progress: steps 0 to 8 read script labels, 9 the dish texts, 10 the furniture texts,
     * 11 to 35 images 0 to 24 (step 11 also builds the icon strip and stage data), 36 sounds and
     * text strips, 37 to 41 the default contents of slots 25 to 29, and 42 means done.
     */
    public int loadStep;
    /**
     * Row of tileFrames used by drawSky, drawGround and the end wall; startStage sets it to 1 to 4
     * from the stage id, or to 0 for stages 0 and 30, and the outdoor story scene resets it to 0.
     */
    public int bgTheme;
    /**
     * Shared by all menus and lists as the chosen entry, help page, first visible card row, first
     * visible log line or day-menu entry, so each state sets it when it is entered.
     */
    public int cursorIndex;
    /**
     * Passed as the x position of the large pointer sprite; while cursorSmoothY is still moving it
     * is offset by one eighth or one tenth of the remaining gap, so the pointer sways and then
     * settles at its rest value.
     */
    public int cursorDrawY;
    /**
     * y position of the pointer sprite; each frame moves it halfway toward the selected entry.
     */
    public int cursorSmoothY;
    /**
     * Stage played by the current dream; startStage may replace ids of 30 and above with 30 or 31,
     * and readStageRows and the boss image follow the stored value.
     */
    public int stageIndex;
    /**
     * Row chosen in the clear-data box: 0 selects the first answer, which wipes the data, and 1
     * the second; the box opens on 1.
     */
    public int confirmIndex;
    /**
     * Log page shown: 0 is the run stored at byte 1000 and n is the page at 1000 + 300n; it also
     * picks the page heading from memoryTitles.
     */
    public int pageIndex;
    /**
     * Counts calls to stepGame; its low bits time the blinking prompts and markers, and the
     * loading branch reuses it as a three-frame pause before the title menu appears.
     */
    public int frameCounter;
    /**
     * Days finished in the current run, 0 to 31; it is mirrored in byte 1000, and 31 there marks a
     * finished run that can no longer be continued.
     */
    public int dayCount;
    /**
     * Script label of the next day to play; the same number is searched in dayValues to find that
     * day's cell in the panel, and it is stored at 1017 of the page.
     */
    public int currentDay;
    /**
     * Filled by computeRating both for the final screen and, on every buildTextLog call, for the
     * page shown, so whichever ran last decides what these fields hold.
     */
    public int ratingScore;
    public String ratingTitle;
    public String ratingDetailOne;
    public String ratingDetailTwo;
    /**
     * Track requested for playback, -1 for none; stepGame starts it at the end of a frame while
     * sound is on and the screen is current, and while sound is off only copies it into
     * currentTrack.
     */
    public int pendingTrack = -1;
    /**
     * Compared with pendingTrack before playback starts; stopMusic sets it back to -1.
     */
    public int playingTrack = -1;
    /**
     * Track most recently chosen; the sound toggle and leaving the pause replay it, and
     * stopMusic(true) clears it so that nothing is resumed.
     */
    public int currentTrack = -1;
    /**
     * Ticks of the credits; every title occupies 64 ticks.
     */
    public int creditTick;
    /**
     * Number of lines read from the furniture text, which bounds the furniture card list and its
     * scroll range.
     */
    public int furnitureCount;
    /**
     * Image slots: 0 to 24 hold the files with the same ids, 25 is shared by the day panel, scene
     * backgrounds and the ending screens, 26 holds scene overlays, 27 and 28 icon sheets, and 29
     * the boss sheet.
     */
    public Image[] images = new Image[30];
    /**
     * Music players read from the resource store at load step 36, indexed by track number 0 to 6.
     */
    public static MidiPlayer[] sounds;
    /**
     * Set on opening a card list when every dish, or every furniture entry, is marked seen; paint
     * then adds a badge to the list header.
     */
    public boolean allCollected;
    /**
     * Reads the script, dish and furniture texts during loading and is set to null once load step
     * 10 ends.
     */
    public LineReader scriptReader = new LineReader();
    public static int[] percentSteps = {0, 33, 55, 70, 80, 87, 91, 94, 96, 98, 100};
    /**
     * Colour pairs for the five icons of iconStrip: entry 2i fills icon i and entry 2i + 1 fills
     * its 3x3 corner.
     */
    public static final int[] colorPalette = {4408131, 9737364, 11971072, 16775065, 65280, 16777215, 10961408, 15831369,
            16711935, 16777215};
    /**
     * One day value per cell of the day panel, 164 cells in column order: column d holds between
     * one and eight cells, one column per day. Example: value 5 is index 2, the second cell of the
     * second column.
     */
    public static final int[] dayValues = {0, 2, 5, 8, 10, 12, 15, 17, 19, 22, 25, 28, 30, 33, 36, 38, 41, 43, 46, 49, 52, 54,
            56, 58, 60, 62, 64, 66, 68, 70, 72, 74, 76, 78, 81, 83, 86, 88, 91, 94, 96, 98, 100, 103, 105, 107, 109,
            112, 115, 118, 121, 123, 125, 127, 129, 132, 135, 137, 140, 143, 145, 148, 151, 154, 156, 158, 160, 162,
            165, 168, 171, 173, 175, 177, 180, 182, 185, 187, 189, 192, 195, 198, 201, 204, 206, 208, 211, 214, 217,
            219, 221, 223, 225, 228, 230, 233, 236, 239, 242, 245, 248, 251, 254, 257, 259, 261, 264, 266, 269, 272,
            274, 277, 280, 283, 285, 287, 289, 292, 295, 298, 300, 303, 306, 309, 312, 314, 316, 319, 321, 324, 327,
            330, 332, 335, 338, 341, 344, 347, 350, 353, 355, 358, 361, 364, 367, 370, 373, 376, 378, 380, 383, 385,
            387, 389, 392, 395, 398, 401, 405, 408, 411, 414, 417, 421};
    /**
     * Strip of 6x6 panel icons stacked vertically, built once by buildIconStrip; buildPanel copies
     * icon n from y = 6n.
     */
    public Image iconStrip = Image.createImage(6, 36);
    /**
     * Icon number the selected day's cell had before it was drawn highlighted, and that cell's
     * position in the panel, so the non-refresh buildPanel can blink it.
     */
    public int markerColor;
    public int markerX;
    public int markerY;
    /**
     * Whether the blinking prompt in the text box is visible while a message or the dinner card
     * waits for a key.
     */
    public boolean showMarker = false;
    /**
     * Three rows of the text box; row dialogLineCount receives the characters being typed.
     */
    public String[] dialogLines = new String[3];
    /**
     * Characters of the message line not yet typed into dialogLines; empty means the next script
     * line is fetched.
     */
    public String currentLine;
    /**
     * Row that text output is writing to; it moves to 2 and the rows scroll up once a third row is
     * needed.
     */
    public int dialogLineCount;
    /**
     * Index in scriptLines of the next line runScriptLine reads.
     */
    public int scriptPosition = 0;
    /**
     * Single return position saved by the jump commands and restored by the return command; a
     * second jump overwrites it, so returns do not nest.
     */
    public int scriptReturn = 0;
    /**
     * Maps a label number to the index of its marker line in scriptLines; it is cleared to 0
     * first, so a label that was never defined jumps to the built-in block at index 0.
     */
    public int[] labelPositions = new int[1000];
    /**
     * The whole script as strings: the built-in fallback block first, then each non-empty line of
     * the script file, with every label replaced by a scene-reset marker line.
     */
    public Vector scriptLines = new Vector();
    /**
     * One flag per furniture owned in the current run; it is copied to and from saveData at 550.
     */
    public byte[] furnitureFlags = new byte[200];
    /**
     * Per slot, the pair index in scenePositions where the placed item is drawn.
     */
    public int[] slotValues = new int[7];
    /**
     * Per slot, the itemLayouts row placed there, or -1 for an empty slot; the scene-reset command
     * empties all seven.
     */
    public int[] slotItems = new int[7];
    /**
     * Position of the small pointer sprite in a story scene; an x of 240 or more hides it.
     */
    public int panelX;
    public int panelY;
    /**
     * Label played after the current day; the stage command defaults it to winLabel, and the end
     * of the stage sets it to winLabel or loseLabel.
     */
    public int nextDayLabel;
    public int winLabel;
    public int loseLabel;
    /**
     * Points of the current stage, reset by the stage command; at day end it is added to
     * totalScore, and when the stage ends a tenth of it goes to one of the rating sums.
     */
    public int scoreEarned;
    /**
     * Sum of stage points over the run; the score-test command jumps when it reaches a given
     * value.
     */
    public int totalScore;
    /**
     * The two rating sums: the end of each stage adds a tenth of its points to one of them, and
     * two script commands add to them directly; computeRating compares them.
     */
    public int ratingSumA;
    public int ratingSumB;
    /**
     * Dish served at the day's dinner, 0 to 199; it indexes foodDescriptions and the icon sheets.
     */
    public int dayDish;
    /**
     * Last enemy kind spawned in the stage; once a kind of 100 or more is recorded the value
     * stays, so a stage with a boss keeps the boss kind for its log entry.
     */
    public int lastSpawnedKind;
    /**
     * 1 when the last stage ended with no lives left, else 0; the log uses its low bit to pick one
     * of the two dreamTexts.
     */
    public int stageLost;
    /**
     * Furniture gained that day, or -1; it is saved plus one so that 0 in the log means none.
     */
    public int dayFurniture;
    /**
     * Event number set by the script for that day, or -1; it is saved plus one and read back as an
     * index into bodyTexts.
     */
    public int dayEvent;
    /**
     * Set by the fade-in command and cleared by scene reset and fade-out; while set, gaining
     * furniture shows its card before the script continues.
     */
    public boolean isSpecialRun;
    /**
     * Source rectangles in images[5] as srcX, srcY, w, h: rows 0 to 4 are the player's walk,
     * firing and hit frames, row 5 the shot, and row 6 the life icon.
     */
    public static final int[][] spriteFrames = {{0, 0, 48, 46}, {48, 0, 48, 46}, {96, 0, 48, 46}, {144, 0, 48, 46},
            {192, 0, 48, 46}, {69, 91, 27, 16}, {96, 91, 17, 16}, {69, 91, 27, 16}, {96, 91, 17, 16}};
    /**
     * Placed items: srcX, srcY, w, h in images[5], then the slot number 0 to 6 that an item
     * occupies.
     */
    public static final int[][] itemLayouts = {{0, 46, 24, 45, 0}, {24, 46, 24, 45, 0}, {72, 46, 24, 45, 0},
            {48, 46, 24, 45, 0}, {48, 0, 48, 46, 0}, {96, 0, 48, 46, 0}, {144, 0, 48, 46, 0}, {146, 91, 32, 46, 0},
            {0, 91, 44, 32, 0}, {96, 46, 24, 45, 1}, {114, 91, 32, 42, 1}, {180, 91, 17, 31, 2}, {44, 91, 22, 32, 2},
            {120, 46, 24, 45, 3}, {192, 46, 24, 45, 4}, {144, 46, 24, 45, 6}, {168, 46, 24, 45, 5}};
    /**
     * Pairs of x and y positions in a story scene, indexed by a slot value or by the pointer
     * command's argument.
     */
    public static final int[] scenePositions = {57, 145, 130, 109, 125, 109, 95, 62, 193, 88, 33, 136, 125, 81, 156, 96, 76, 120,
            96, 64, 184, 128, 136, 60, 182, 80, 77, 95, 13, 130, 130, 82, 97, 110, 77, 102};
    /**
     * Scene layouts as triples: a triple starting with -1 draws every placed item whose slot value
     * equals its second entry; any other triple lists three spriteTable rows, tried from the third
     * back to the first.
     */
    public static final int[][] sceneSlots = {{-1, 15, 0, -1, 16, 0, -1, 17, 0},
            {0, 1, 2, 3, 3, 3, 4, 4, 4, 5, 6, 7, 8, 8, 8, -1, 3, 0, -1, 4, 0, 9, 10, 11, -1, 1, 0, -1, 2, 0, 12, 12, 12,
            13, 13, 13, 14, 14, 14, -1, 0, 0},
            {15, 15, 15, 16, 17, 18, 19, 20, 21, -1, 9, 0, 22, 22, 22, 23, 23, 23, -1, 6, 0, -1, 7, 0, 26, 27, 28, 24,
            24, 24, -1, 8, 0, 25, 25, 25, -1, 5, 0},
            {29, 29, 29, 30, 30, 30, 31, 31, 32, -1, 11, 0, -1, 12, 0, 33, 34, 35, 36, 36, 36, -1, 13, 0, -1, 10, 0, -1,
            14, 0}, {-1, 200, 0}};
    /**
     * Scene draw list of 7-int commands, image slot then x, y, srcX, srcY, w, h, so it holds 16
     * commands.
     */
    public int[] drawCommands = new int[112];
    /**
     * Ints used in drawCommands, always a multiple of 7; paint steps through the list seven at a
     * time.
     */
    public int drawCommandCount;
    /**
     * Each row: furniture number + 1 (0 means always shown), then the six values x, y, srcX, srcY,
     * w, h for image 26. A 14-entry row carries a second full 7-int command for the
     * image named in its eighth entry.
     */
    public static final int[][] spriteTable = {{26, 184, 8, 188, 48, 28, 42}, {27, 184, 8, 198, 156, 28, 42},
            {28, 184, 8, 198, 198, 28, 42}, {17, 156, 56, 188, 0, 48, 48}, {15, 200, 69, 0, 168, 42, 58},
            {8, 52, 8, 94, 152, 104, 106}, {9, 52, 8, 94, 152, 104, 106, 26, 86, 48, 198, 124, 16, 16},
            {10, 52, 8, 94, 152, 104, 106, 26, 86, 48, 198, 140, 16, 16}, {18, 120, 18, 0, 226, 32, 30},
            {11, 112, 80, 0, 0, 94, 84}, {12, 112, 80, 94, 0, 94, 84}, {13, 112, 80, 0, 84, 94, 84},
            {23, 192, 120, 42, 168, 40, 80}, {14, 56, 120, 94, 84, 94, 68}, {16, 72, 116, 188, 90, 34, 34},
            {24, 104, 12, 90, 76, 46, 74}, {29, 68, 8, 113, 150, 28, 42}, {30, 68, 8, 141, 150, 28, 42},
            {31, 68, 8, 169, 150, 28, 42}, {1, 0, 47, 180, 0, 56, 100}, {2, 0, 47, 1, 152, 56, 100},
            {3, 0, 47, 57, 152, 56, 100}, {22, 124, 84, 136, 76, 37, 58}, {22, 146, 95, 136, 76, 37, 58},
            {22, 72, 136, 174, 100, 37, 46}, {22, 72, 136, 211, 100, 20, 46}, {19, 80, 104, 0, 0, 90, 76},
            {20, 80, 104, 90, 0, 90, 76}, {21, 80, 104, 0, 76, 90, 76}, {4, 128, 26, 48, 64, 28, 26},
            {7, 156, 32, 80, 0, 46, 41}, {5, 192, 32, 0, 0, 48, 93}, {6, 192, 32, 126, 0, 48, 93},
            {32, 8, 32, 80, 41, 28, 42}, {33, 8, 32, 174, 0, 28, 42}, {34, 8, 32, 174, 42, 28, 42},
            {25, 8, 76, 48, 0, 32, 64}};
    /**
     * Scene of the story view: 0 draws the outdoor tiles, and 1 to 4 draw the background loaded
     * into slot 25.
     */
    public int sceneIndex;
    /**
     * Image ids loaded into slot 25 for scenes 1 to 4.
     */
    public static final int[] sceneImageIds = {27, 25, 26, 28};
    /**
     * Image ids loaded into slot 26 for scenes 1 to 4; -1 loads nothing.
     */
    public static final int[] sceneOverlayIds = {59, 56, 58, -1};
    /**
     * Number of older log pages with a non-zero day count, up to 10; paging stops there.
     */
    public int pageCount;
    /**
     * Lines of the memory log; a line starting with '.' is a day header, drawn without the dot in
     * a small font.
     */
    public Vector textLines = new Vector();
    /**
     * Event lines of the log, indexed by the stored event byte minus one.
     */
    public static final String[] bodyTexts = {"\u8d95\u8d70\u4e86\u5f37\u884c\u63a8\u92b7\u7684\u4eba\u3002",
            "\u8cfc\u8cb7\u4e86\u5f37\u884c\u63a8\u92b7\u7684\u4eba\u7684\u8ca8\u3002",
            "\u5f9e\u5f37\u884c\u63a8\u92b7\u7684\u4eba\u90a3\u88cf\u8cb7\u8ca8\u3002",
            "\u7c73\u5e97\u5c0f\u8ca9\u56de\u4f86\u4e86\u3002",
            "\u7c73\u5e97\u5c0f\u8ca9\u9577\u5f97\u5f88\u5e25\u3002", "\u548c\u7c73\u5e97\u5c0f\u8ca9\u2026\u3002",
            "\u548c\u7c73\u5e97\u5c0f\u8ca9\u5206\u624b\u4e86\u3002", "\u8a0e\u50b5\u7684\u4eba\u4f86\u4e86\u3002",
            "\u8a0e\u50b5\u4eba\u4f86\u5230\u4e86\u4e08\u592b\u7684\u516c\u53f8\u3002",
            "\u9084\u4e86\u6b20\u6b3e\u3002", "\u5168\u5bb6\u4e00\u8d77\u65c5\u884c\u4e86\u3002",
            "\u751f\u4e86\u5b69\u5b50\u3002",
            "\u751f\u4e86\u4e00\u500b\u7279\u5225\u53b2\u5bb3\u7684\u5b69\u5b50\u3002",
            "\u7121\u6240\u4e8b\u4e8b\u7684\u65e5\u5b50\u3002", "\u7d50\u5a5a\u8a18\u5ff5\u65e5\u3002"};
    /**
     * Names written at the start of each log day, indexed by the stored enemy or boss code.
     */
    public static final String[] foodNames = {"\u897f\u74dc", "\u897f\u74dc", "\u6c34\u716e\u86cb", "\u6c34\u716e\u86cb",
            "\u863f\u8514", "\u8c6c", "\u9b5a\u7cd5", "\u9b5a\u7cd5", "\u5c0f\u81d8\u8178", "\u5c0f\u81d8\u8178",
            "\u5c0f\u81d8\u8178", "\u9752\u860b\u679c", "\u860b\u679c", "\u7d50\u5a5a\u86cb\u7cd5", "\u4e08\u592b",
            "\u81ea\u5df1", "\u5b69\u5b50", "\u9cf3\u68a8", "\u5357\u74dc"};
    /**
     * Two dream texts chosen by the stageLost bit: index 0 after a stage ended with lives left,
     * index 1 after losing them all.
     */
    public static final String[] dreamTexts = {"\u5922\u898b\u548c\u4eba\u6bd4\u8cfd\u3002",
            "\u5922\u898b\u88ab\u6253\u6557\u4e86\u3002"};
    /**
     * Frames until the next automatic shot; a fired shot sets it to 3, and holding the fire key
     * clears it.
     */
    public int fireCooldown;
    /**
     * Grows by 4 each stage frame; it scrolls the background and decides which stage rows are due.
     */
    public int scrollTick;
    /**
     * Index into the current stage's entries; it always points at a time value between rows.
     */
    public int rowCounter;
    /**
     * Player shots, up to 10: a positive value is a live shot, -1 is a shot that hit and is still
     * drawn for one frame, and 0 is free.
     */
    public int[] shotActive = new int[10];
    public int[] shotX = new int[10];
    public int[] shotY = new int[10];
    /**
     * Object kind: 0 free, negative a hit effect, 1 to 13 enemies (13 gives a life), 14 the
     * end-of-stage wall, and 100 or more bosses.
     */
    public int[] objectKinds = new int[64];
    /**
     * Enemy sprite index (kind - 1 or an animated frame), boss frame number, or animation step of
     * a hit effect.
     */
    public int[] objectFrame = new int[64];
    public int[] objectHealth = new int[64];
    /**
     * Movement rule applied by updateObjects; the stage data can change it while the object lives.
     */
    public int[] objectBehaviour = new int[64];
    /**
     * Frames since spawn or since the last change of kind; bosses add 8192 for each hit, and some
     * kinds count that part down when they answer with fire.
     */
    public int[] objectTimer = new int[64];
    /**
     * Positions in hundredths of a field unit; x is held within ±3200 for most behaviours, and y
     * above 8500 or below -16500 removes the object.
     */
    public int[] objectX = new int[64];
    public int[] objectY = new int[64];
    /**
     * Height above the ground in field units, subtracted from the drawn y; hit effects use it as a
     * fixed height and enemies bounce it with objectAccel.
     */
    public int[] objectDelay = new int[64];
    /**
     * Speeds in hundredths per frame; updateObjects also adds 200 to every y move, so objects
     * drift 2 units a frame with the scroll.
     */
    public int[] objectVelX = new int[64];
    public int[] objectVelY = new int[64];
    /**
     * Vertical speed of the bounce stored in objectDelay, lowered by 1 each frame.
     */
    public int[] objectAccel = new int[64];
    /**
     * Bullets: up to 32, with positions and speeds in 1/512 of a field unit; a speed of 4096 moves
     * 8 units a frame.
     */
    public int[] effectActive = new int[32];
    public int[] effectX = new int[32];
    public int[] effectY = new int[32];
    public int[] effectVelX = new int[32];
    public int[] effectVelY = new int[32];
    /**
     * Boss image id for each of the 32 stages.
     */
    public static final int[] bossImageIds = {30, 30, 30, 30, 30, 34, 34, 34, 34, 34, 33, 33, 33, 34, 34, 34, 34, 34, 35, 35, 35,
            34, 34, 34, 34, 34, 29, 35, 34, 29, 31, 32};
    /**
     * Width of the boss sheet without its last 12 pixels, which hold the 12x12 bullet sprite;
     * bullets are cut from that x.
     */
    public int bossFramesWidth;
    /**
     * Width of one boss frame: half the frames width for image ids 34 and above, a quarter for
     * lower ids.
     */
    public int bossFrameWidth;
    public int bossHeight;
    /**
     * Lives left in the stage, starting at 10; at 0 the player is frozen and the stage fades out.
     */
    public int lives;
    /**
     * Entries of each of the 32 stages as read from the stage file, each ending with its -1.
     */
    public static final int[][] stageData = new int[32][];
    /**
     * Health of enemy kinds 1 to 14, indexed by kind - 1; the wall's value is never worn down,
     * since shots skip kind 14.
     */
    public static final int[] enemyHealthTable = {1, 1, 1, 2, 1, 1, 2, 2, 3, 8, 8, 1, 100, 10000};
    /**
     * Health of bosses, indexed by kind modulo 100.
     */
    public static final int[] itemHealthTable = {60, 16, 16, 24, 20, 28, 32};
    /**
     * Kind an enemy turns into when killed, indexed by kind - 1; 0 removes it. Example: kind 1
     * becomes kind 2 and spawns a second kind 2 just above, so it splits in two.
     */
    public static final int[] nextKindTable = {2, 0, 4, 0, 0, 0, 0, 0, 10, 0, 0, 0, 0, 0};
    /**
     * Three values per enemy kind: x speed, y speed and bounce speed. Example: kind 1 gets x speed
     * 1 (100 in object units) with a random sign, no y speed and a bounce of 5.
     */
    public static final int[] enemyAccelTable = {1, 0, 5, 0, 0, 0, 0, 0, 6, 0, 0, 6, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Initial behaviour of each enemy kind, indexed by kind - 1.
     */
    public static final int[] enemyBehaviourTable = {0, 9, 0, 6, 0, 12, 0, 0, 0, 13, 13, 11, 0, 0};
    /**
     * Behaviour of each boss, indexed by kind - 100.
     */
    public static final int[] itemBehaviourTable = {1, 1, 3, 3, 3, 1, 7};
    /**
     * Points for killing an enemy, indexed by kind - 1; touching the player also awards them.
     */
    public static final int[] enemyScoreTable = {0, 100, 0, 200, 80, 100, 130, 200, 0, 1000, 1000, 80, 0, 0};
    /**
     * Points for killing a boss, indexed by kind - 100.
     */
    public static final int[] itemScoreTable = {1000, 500, 1000, 10000, 1000, 1000, 2000};
    /**
     * Extra spawns per stage row, 0 to 2: each row holds three spawns and level n uses the first n
     * + 1; clearing a stage raises it and losing all lives lowers it.
     */
    public int playerLevel = 2;
    /**
     * 0 to 255 for the fade bands; the stage end sets it to -150, so the fade-out first waits 30
     * frames before the bands appear.
     */
    public int fadeAmount;
    /**
     * Thirty-two angles in steps of 11.25 degrees, two values each scaled by 4096: sine then
     * cosine. Example: angle 8 gives 4096 and 0.
     */
    public static final int[] sinTable = {0, 4096, 799, 4017, 1567, 3784, 2276, 3406, 2896, 2896, 3406, 2276, 3784, 1567,
            4017, 799, 4096, 0, 4017, -799, 3784, -1567, 3406, -2276, 2896, -2896, 2276, -3406, 1567, -3784, 799, -4017,
            0, -4096, -799, -4017, -1567, -3784, -2276, -3406, -2896, -2896, -3406, -2276, -3784, -1567, -4017, -799,
            -4096, 0, -4017, 799, -3784, 1567, -3406, 2276, -2896, 2896, -2276, 3406, -1567, 3784, -799, 4017};
    /**
     * Stage state to return to when the pause ends.
     */
    public int resumeState;
    /**
     * Sorted draw list built by flushDraws with one entry per queued sprite; 107 covers the
     * player, 10 shots, 64 objects and 32 bullets. drawKind is the image slot, or -1 for the end
     * wall.
     */
    public int[] drawKind = new int[107];
    public int[] drawX = new int[107];
    public int[] drawY = new int[107];
    public int[] drawSrcX = new int[107];
    public int[] drawSrcY = new int[107];
    public int[] drawW = new int[107];
    public int[] drawH = new int[107];
    /**
     * Shadow position and shape of each draw entry; paint draws ellipses for modes 0, 2 and 3, a
     * line for mode 1, and nothing for the other modes.
     */
    public int[] shadowX = new int[107];
    public int[] shadowY = new int[107];
    public int[] shadowMode = new int[107];
    /**
     * Sprites queued this frame; clearZBuckets sets it to 0 at the start of each stage frame.
     */
    public int zSortCount;
    /**
     * Per-depth counts, shifted by one, that flushDraws turns into start indexes; depth keys run
     * from 0 to 128.
     */
    public int[] zBuckets = new int[130];
    /**
     * Codes of the queued sprites in queue order: 0 player, 1 to 10 shots, 11 to 74 objects, 75 to
     * 106 bullets.
     */
    public int[] renderOrder = new int[107];
    /**
     * Wall columns of the stage background, 64 pixels apart, computed by updateBackground.
     */
    public int bgColumnCount;
    public int[] bgColumnX = new int[8];
    public int[] bgColumnY = new int[8];
    /**
     * Offsets of the scrolling sky tiles.
     */
    public int bgOffsetX;
    public int bgOffsetY;
    /**
     * Screen position of the first ground tile.
     */
    public int groundX;
    public int groundY;
    public static final String[] loadErrorTexts = {"\u30ea\u30bd\u30fc\u30b9\u3092\u8aad\u3080\u4e8b\u304c",
            "\u51fa\u6765\u307e\u305b\u3093\u3067\u3057\u305f\u3002"};
    /**
     * File id held by each image slot, -1 for none; loadImage skips reloading a slot that already
     * holds the requested id.
     */
    public int[] loadedImageIds = new int[30];
    /**
     * File name of each image id; loadImage prefixes it with '/' to form the resource path.
     */
    public static final String[] imageFileNames = {"bg_titleB.png", "parts0.png", "parts1.png", "parts2.png", "parts3.png",
            "kuma.png", "enemy.png", "effect.png", "bg0.png", "bg1.png", "bg2.png", "bg3.png", "bg4.png", "bgp0.png",
            "bgp1.png", "bgp2.png", "bgp3.png", "bgp4.png", "obj0_a.png", "obj0_b.png", "obj1.png", "obj2_a.png",
            "obj2_b.png", "obj3.png", "obj4.png", "bg_dining.png", "bg_kitchen.png", "bg_living.png", "bg_staff.png",
            "boss_apple.png", "boss_cake.png", "boss_danna.png", "boss_jibun.png", "boss_kodomo.png", "boss_pine.png",
            "boss_pumpkin.png", "cook_icon0.png", "cook_icon1.png", "cook_icon2.png", "cook_icon3.png",
            "cook_icon4.png", "cook_icon5.png", "cook_icon6.png", "cook_icon7.png", "cook_icon8.png", "cook_icon9.png",
            "cook_icon10.png", "cook_icon11.png", "cook_icon12.png", "cook_icon13.png", "cook_icon14.png",
            "cook_icon15.png", "cook_icon16.png", "cook_icon17.png", "cook_icon18.png", "cook_icon19.png",
            "dining_obj.png", "item_icon.png", "kitchen_obj.png", "living_obj.png"};
    /**
     * Per theme, the image slots of the wall column, the sky tile and the two alternating ground
     * tiles.
     */
    public static final int[][] tileFrames = {{8, 13, 18, 19}, {9, 14, 20, 20}, {10, 15, 21, 22}, {11, 16, 18, 18},
            {12, 17, 24, 24}};
    /**
     * Regions of images[1] as srcX, srcY, w, h: rows 0 to 2 are the settings entries, and rows 5
     * and 6 are the two sound states chosen by byte 3.
     */
    public static final int[][] panelRegions = {{0, 192, 68, 16}, {0, 208, 120, 16}, {120, 208, 32, 16}, {0, 208, 120, 16},
            {120, 208, 32, 16}, {152, 208, 32, 16}, {184, 208, 48, 16}};
    /**
     * Heading of each log page, indexed by pageIndex.
     */
    public static final String[] memoryTitles = {"\u6b64\u56de\u7684\u6211", "\u4e0a\u56de\u7684\u6211",
            "\u4e0a\u4e0a\u56de\u7684\u6211", "\u56de\u524d\u7684\u6211", "\u56de\u524d\u7684\u6211",
            "\u56de\u524d\u7684\u6211", "\u56de\u524d\u7684\u6211", "\u56de\u524d\u7684\u6211",
            "\u56de\u524d\u7684\u6211", "\u56de\u524d\u7684\u6211", "\u56de\u524d\u7684\u6211"};
    /**
     * Counts player frames and picks the walking frame.
     */
    public int playerAnimTimer;
    /**
     * Player position in field units: x from -33 to 33 and y from -20 to 40 + x.
     */
    public int playerX;
    public int playerY;
    /**
     * 4 to 1 while showing the hit frame, then -10 counting up to 0 while blinking; hits are
     * tested only at 0.
     */
    public int hitTimer;
    /**
     * Frames left in the countdown states.
     */
    public int delayCountdown;
    /**
     * Day-menu labels; drawMenuItem and paint match their exact texts and their first characters.
     */
    public String[] menuLabels = new String[4];
    /**
     * Credit titles; a '/' splits a title into two lines.
     */
    public static final String[] creditTitles = {"\u65e5\u672cExampleSoft/\u7248\u6b0a\u6240\u6709",
            "\u793a\u7bc4\u79d1\u6280/\u63d0\u4f9b\u670d\u52d9", "\u611f\u8b1d/\u60a8\u7684\u652f\u6301"};
    /**
     * Fifteen rating texts, five score groups of three; each text holds a title and two detail
     * lines separated by '/'.
     */
    public static final String[] ratingTexts = {"\u771f\u662f\u4e0d\u80fd\u8b93\u4eba\u5341\u5206\u6eff\u610f\u7684\u4eba/\u751f\u5440\u3002\u5118\u7ba1\u6771\u897f\u662f\u5920\u4e86\u3002/\u4e0d,\u4e0d\u5920\u5462\u3002",
            "\u771f\u662f\u4e0d\u80fd\u8b93\u4eba\u5341\u5206\u6eff\u610f\u7684\u4eba/\u751f\u5440\u3002\u7f8e\u597d\u7684\u56de\u61b6\u4e5f\u6c92\u6709\u3002/\u662f\u5426\u6240\u6709\u4eba\u90fd\u662f\u9019\u7a2e\u4eba\u751f\u5462",
            "\u771f\u662f\u4e0d\u80fd\u8b93\u4eba\u5341\u5206\u6eff\u610f\u7684\u4eba/\u751f\u5440\u3002\u611b\u60c5?\u5982\u679c\u751f\u6d3b\u4e2d\u5145/\u6eff\u611b\u60c5\u3002\u597d\u662f\u597d,\u53ef\u662f..",
            "\u7c21\u6a38\u7684\u4eba\u751f\u3002/\u8cb7\u8d77\u78bc\u7684\u7269\u54c1\u3001/\u904e\u6700\u4f4e\u9650\u5ea6\u7684\u751f\u6d3b\u3002",
            "\u771f\u662f\u7c21\u6a38\u7684\u4eba\u751f\u5440\u3002/\u771f\u662f\u6beb\u7121\u6a02\u8da3\u5440\u3002/\u7121\u671b\u7684\u751f\u6d3b\u3002",
            "\u771f\u662f\u7c21\u6a38\u7684\u4eba\u751f\u554a\u3002/\u611b\u60c5?\u53ef\u80fd\u6709\u3001/\u4f46\u662f\u62ff\u611b\u60c5\u80fd\u8cb7\u4ec0\u9ebd\u5462\uff1f",
            "\u9019\u662f\u5426\u5c31\u662f\u5e73\u6de1\u7684\u4eba\u751f\u5462\u3002/\u4f60\u4e08\u592b\u4e0d\u71b1\u60c5?\u662f\u633a\u6eab\u67d4\u7684/\u4f46\u90a3\u50c5\u8aaa\u660e\u4ed6\u662f\u500b\u5584\u826f\u7684\u4eba",
            "\u9019\u662f\u5426\u5c31\u662f\u5e73\u6de1\u7684\u4eba\u751f\u5462\u3002/\u5e73\u6de1\u7684\u8cb7\u6771\u897f,\u5e73\u6de1\u7684\u990a\u80b2/\u5b69\u5b50\u3002\u6211\u8a8d\u70ba\u9019\u6a23\u633a\u597d\u7684\u3002",
            "\u9019\u662f\u5426\u5c31\u662f\u5e73\u6de1\u7684\u4eba\u751f\u5462\u3002/\u96d6\u7136\u662f\u88ab\u611b\u8457\u3002/\u5927\u6982\u7d66\u4e88\u4e86\u611b\u60c5\u3002",
            "\u5feb\u6a02\u7684\u4eba\u751f\u3002\u53ef\u4ee5/\u904e\u5f97\u4e0a\u76f8\u61c9\u7f8e\u6eff\u7684\u751f\u6d3b\u3001/\u9084\u53ef\u4ee5\u589e\u9577\u5f88\u591a\u7d93\u9a57\u3002",
            "\u5feb\u6a02\u7684\u4eba\u751f\u3002\u96d6\u7136\u6709\u60c5\u7dd2\u6416/\u64fa\u4e0d\u5b9a,\u5404\u7a2e\u5404\u6a23\u7684\u9ebb\u7169\u548c/\u7169\u60f1,\u4f46\u90a3\u4e5f\u662f\u7f8e\u597d\u7684\u56de\u61b6\u3002",
            "\u5feb\u6a02\u7684\u4eba\u751f\u3002\u5f9e\u4f86\u6c92\u6709\u8003\u616e/\u904e\u611b\u60c5\u3002\u90a3\u5927\u6982\u662f\u56e0\u70ba\u4e00\u76f4/\u90fd\u751f\u6d3b\u5728\u611b\u4e4b\u4e2d\u3002",
            "\u6700\u68d2\u7684\u4eba\u751f\u3002/\u559c\u6b61\u4ec0\u9ebd\u4fbf\u53ef\u5f97\u5230\u4ec0\u9ebd\u3001/\u7121\u8ad6\u5982\u4f55\u5bb6\u4eba\u4e5f\u90fd\u5f88\u597d\u3002",
            "\u6700\u68d2\u7684\u4eba\u751f\u3002\u4e5f\u6709\u4e86\u9a5a\u96aa\u7684/\u7d93\u6b77\u3001\u7e3d\u7684\u770b\u4f86\u6240\u6709\u7684\u60c5\u6cc1/\u90fd\u5728\u8b8a\u597d\u5440\u3002",
            "\u6700\u68d2\u7684\u4eba\u751f\u3002\u5118\u7ba1\u4e5f\u6709\u5f88\u5927/\u7684\u9ebb\u7169\u3001\u6211\u60f3\u90a3\u6a23\u53ef\u4ee5\u52a0\u6df1/\u8207\u5bb6\u4eba\u7684\u611f\u60c5\u3002"};
    /**
     * Help pages; layoutTextRows breaks them at each newline and by width.
     */
    public static final String[] helpTexts = {"\n\u25cf\u81f4\u8fad\u25cf\n\u611f\u8b1d\u60a8\u8cfc\u8cb7\u300e\u5e78\n\u798f\u4eba\u751f\uff12\u300f\u958b\u59cb\n\u904a\u6232\u4e4b\u524d\u8acb\u95b1\u8b80\n\u8aaa\u660e\u66f8\u7136\u5f8c\u8acb\u6309\n\u7167\u8aaa\u660e\u66f8\u7684\u6b63\u78ba\n\u65b9\u6cd5\u9032\u884c\u64cd\u4f5c\u3002\n",
            "\u25cf\u70ba\u4e86\u60a8\u7684\u5065\u5eb7\u8acb\u6ce8\u610f\u25cf\n\u5982\u679c\u60a8\u64d4\u5fc3\u611f\u5149\u75c7\u767c\u4f5c\u8acb\n\u5728\u904a\u6232\u4e4b\u524d\u8aee\u8a62\u91ab\u751f\u3002\u53e6\n\u5916\u5982\u679c\u60a8\u51fa\u73fe\u982d\u75bc\u4ee5\u53ca\u4e0d\n\u9069\u611f\u7b49\u60c5\u6cc1\uff0c\u8acb\u505c\u6b62\u904a\u6232\n\u505c\u6b62\u904a\u6232\u5f8c\u5982\u679c\u9084\u6c92\u6709\u6539\n\u5584\u8acb\u627e\u91ab\u751f\u8a3a\u65b7\u3002\u8981\u5f62\u6210\n\u591a\u5403\u852c\u83dc\u4e26\u4e14\u6709\u898f\u5f8b\u7684\u751f\n\u6d3b\uff0c\u53e6\u5916\u8acb\u591a\u651d\u53d6\u9b5a\u985e\u3002\n",
            "\u25cf\u64cd\u4f5c\u65b9\u6cd5\u548c\u898f\u5247\u25cf\n\u65b9\u5411\u9375\u2026\u7528\u4f86\u4e0a\u4e0b\u5de6\u53f3\u79fb\u52d5 \n\u9078\u64c7\u9375\u2026\u6309\u8457\u4fbf\u505c\u6b62\u653b\u64ca\n\u4e00\u65e6\u53d7\u5230\u653b\u64ca\u3001\u5fc3\u4fbf\u6e1b\u5c11\u4e00\n\u500b\u3001\u6240\u6709\u7684\u5fc3\u6c92\u6709\u4e86\uff0c\u4fbf\u5f9e\n\u5922\u4e2d\u9192\u904e\u4f86\u3002\n\u5922\u7d50\u675f\u6642\u4fbf\u6703\u51fa\u73fe\u5c94\u9053\u3002\u5f80\n\u54ea\u908a\u8d70\u4fbf\u6703\u5c0d\u4eba\u751f\u6709\u5f71\u97ff\n",
            "\u25cf\u64cd\u4f5c\u65b9\u6cd5\u7684\u88dc\u5145\u25cf\n\u4e5f\u53ef\u4ee5\u4f7f\u7528\u6578\u5b57\u9375\n\uff12\u9375\u2026\u5411\u4e0a\u79fb\u52d5          \n\uff14\u9375\u2026\u5411\u5de6\u79fb\u52d5          \n\uff16\u9375\u2026\u5411\u53f3\u79fb\u52d5          \n\uff18\u9375\u2026\u5411\u4e0b\u79fb\u52d5          \n\uff15\u9375\uff0c\uff10\u9375\uff0c\uff03\u9375       \n\u2026\u6309\u8457\u4fbf\u6703\u505c\u6b62\u653b\u64ca      \n*\u9375\u2026\u8072\u97f3\u7684\u958b\u5553/\u95dc\u9589\n",
            "\n\u25cf\u7d50\u5a5a\u7d00\u5ff5\u65e5\u25cf\n\u5728\uff13\uff11\u5929\u5f8c\u7684\u7d50\u5a5a\u7d00\u5ff5\u65e5\u56de\n\u9867\u4e4b\u524d\u7684\u4eba\u751f\uff0c\u904a\u6232\u4fbf\u7d50\u675f\n\u4e86\u3002\u5145\u5be6\u7684\u4eba\u751f\uff1f\u9084\u662f\u4e0d\u80fd\n\u8b93\u4eba\u5341\u5206\u6eff\u610f\u7684\u4eba\u751f\uff1f\n\n",
            "\u25cf\u4fdd\u5b58\u25cf\n\u904a\u6232\u6703\u81ea\u52d5\u4fdd\u5b58\u3002\u7d50\u675f\u7a0b\u5f0f\n\u5f8c\uff0c\u4e0b\u6b21\u958b\u59cb\u904a\u6232\u6642\u904a\u6232\u4fbf\n\u5f9e\u4fdd\u5b58\u90a3\u5929\u7684\u6700\u521d\u958b\u59cb\u3002\n\n\u25cf\u91cd\u8981\u7684\u65e5\u5b50\u25cf\n\u8a18\u4f4f\u91cd\u8981\u7684\u65e5\u5b50\uff0c\u7136\u5f8c\u5c31\u53ef\n\u4ee5\u76f4\u63a5\u6062\u5fa9\u5230\u90a3\u4e00\u5929\u3002\n",
            "\u25cf\u5bb6\u5177\u25cf\n\u5f97\u5230\u5404\u7a2e\u5404\u6a23\u7684\u5bb6\u5177\u3002\u4e00\u6b21\n\u4eba\u751f\u4e0d\u80fd\u96c6\u5168\u6240\u6709\u5bb6\u5177\u8acb\u591a\n\u6b21\u9032\u884c\u6311\u6230\u3002\n\n\u25cf\u6599\u7406\u25cf\n\u5403\u5b8c\u665a\u98ef\u5f8c\u4e00\u5929\u4fbf\u7d50\u675f\u4e86\u3002\n\u6240\u6709\u6599\u7406\u7684\u52a0\u8d77\u4f86\u6709\uff12\uff10\uff10\n\u7a2e\u770b\u770b\u4eca\u665a\u7684\u6599\u7406\u5982\u4f55\u3002\n",
            "\u25cf\u6ce8\u610f\u4e8b\u9805\u25cf\n\n\u6709\u95dc\u4f5c\u54c1\u7684\u8a08\u5283\uff0c\u88fd\u4f5c\u6211\u5011\n\u5df2\u7d93\u7279\u5225\u7528\u5fc3\u4e86\u842c\u4e00\u51fa\u73fe\u4e00\n\u4e9b\u610f\u60f3\u4e0d\u5230\u7684\u60c5\u6cc1\uff0c\u8acb\u901a\u77e5\n\u6211\u5011\u3002\u53e6\u5916\uff0c\u8acb\u6055\u6211\u5011\u4e0d\u80fd\n\u56de\u7b54\u6709\u95dc\u904a\u6232\u653b\u7565\u65b9\u9762\u7684\u8a62\n\u554f\u3002\u8acb\u77ad\u89e3\u3002\u3000\u3000\u3000\u3000\n",
            "\u25cf\u5ba2\u670d\u8cc7\u8a0a\u25cf\n\u793a\u7bc4\u884c\u52d5\n\u63d0\u4f9b\u670d\u52d9\nService@\nstudio.example\n00-00000000\n\u4e0a\u73ed\u65e5 \n10:00~19:00\n"};
    /**
     * Dish texts read at load step 9; a '/' marks where the name splits into two lines.
     */
    public static final String[] foodDescriptions = new String[200];
    /**
     * Furniture texts read at load step 10 as an icon number, ':', then the name.
     */
    public static final String[] furnitureTexts = new String[200];
    /**
     * Top-left of the centred block built by layoutTextRows.
     */
    public int textX;
    public int textY;
    /**
     * Rows built by layoutTextRows, at most 17.
     */
    public String[] textRows = new String[17];
    public int textRowCount;

    public GameScreen(BaseMidlet midlet) {
        super(midlet);
        // Cached once here so text measuring and drawing use one font.
        this.font = Painter.getFont(1);
        saveData = new byte[4800];
        for (int i = 0; i < 4800; i++) saveData[i] = 0;
        // A successful read replaces the zeroed buffer with the stored record; any failure leaves
        // the zeroes.
        loadRecord();

        // A buffer without the two signature bytes, as from a freshly created zero record or a
        // failed read, is reset to defaults and written back.
        if ((saveData[1] != 'Y') || (saveData[2] != 'g')) {
            resetRecord();
        }
        loadingDialog = new ProgressBar(getWidth(), getHeight() - 40, "正在認證", "(C)ExampleSoft");
        loadingDialog.resetSize(getWidth(), getHeight());

        // The first repaint draws with bit 0 only, which clears the screen; loading starts at
        // state 0.
        dirtyFlags = 0;
        lastDirtyFlags = dirtyFlags;
        loadStep = 0;
        screenState = 0;
        dirtyFlags = 1;
        // Every slot starts empty so loadImage loads whatever is requested first.
        for (int i = 0; i < 30; i++) {
            loadedImageIds[i] = -1;
        }
    }

    /**
     * Reads record 1 into saveData; a missing store is created with one 4800-byte zero record so
     * later setRecord calls find record 1, and any other failure is swallowed, leaving saveData as
     * it was.
     */
    public void loadRecord() {
        try {
            try {
                recordStore = RecordStore.openRecordStore("AiGochi", false);
                saveData = recordStore.getRecord(1);
                recordStore.closeRecordStore();
            } catch (RecordStoreNotFoundException ex) {
                try {
                    recordStore = RecordStore.openRecordStore("AiGochi", true);
                    saveData = new byte[4800];
                    saveData[0] = 0;
                    recordStore.addRecord(saveData, 0, 4800);
                    recordStore.closeRecordStore();
                } catch (RecordStoreFullException fe) {
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Fills the image with zeroes, writes the signature and sets bytes 4 and 5 to 8, then stores
     * the result.
     */
    public void resetRecord() {
        for (int i = 0; i < 4800; i++) {
            saveData[i] = 0;
        }
        saveData[1] = 'Y';
        saveData[2] = 'g';
        saveData[4] = 4 * 2;
        saveData[5] = 4 * 2;
        saveRecord();
    }

    /**
     * Writes the whole 4800-byte image over record 1; failures are ignored and the image stays
     * only in memory.
     */
    public void saveRecord() {
        try {
            recordStore = RecordStore.openRecordStore("AiGochi", true);
            recordStore.setRecord(1, saveData, 0, 4800);
            recordStore.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Makes this screen current and hands it keyBuffer as its input.
     */
    public void openMenu() {
        getApp().setScreen(this);
        setInput(keyBuffer);
    }

    /**
     * A RuntimeException ends only the current frame; the next update runs again.
     */
    public void update() {
        try {
            stepGame();
        } catch (RuntimeException e) {
        }
    }

    public void stepGame() {
        // After a visibility change, while sound is on, the current track is restarted on the
        // fourth frame and the counter cleared.
        if (saveData[3] == 0 && GameCanvas.visibilityChanged) {
            GameCanvas.visibilityCount++;
            if (GameCanvas.visibilityCount == 4) {
                sounds[currentTrack].play(0);
                GameCanvas.visibilityChanged = false;
                GameCanvas.visibilityCount = 0;
            }
        }

        // At most one key is handled per frame.
        int anykey = keyBuffer.pollKey();
        // Keypad digits are folded onto directions: 12 up, 13 left, 14 right, 15 down, 16 fire.
        if (anykey == 4) anykey = 13;
        if (anykey == 6) anykey = 14;
        if (anykey == 2) anykey = 12;
        if (anykey == 8) anykey = 15;
        if (anykey == 5) anykey = 16;
        if (anykey == 0) anykey = 16;
        if (anykey == 11) anykey = 16;
        // The star key toggles the sound.
        if (anykey == 10) {
            // Byte 3 flips between 0 (on) and 1 (off); turning sound on queues currentTrack again,
            // and turning it off stops playback but keeps currentTrack for a later resume.
            saveData[3] ^= 1;
            if (saveData[3] == 0) {
                pendingTrack = currentTrack;
            } else {
                stopMusic(false);
            }
            // The new setting is saved outside the stage states, and the settings page is redrawn
            // to show it.
            if (screenState < 22) saveRecord();
            if (screenState == 7) dirtyFlags = 32;
        }
        // Read once per frame; text output uses it to type whole lines at once.
        boolean keyHeld = keyBuffer.isKeyHeld();
        frameCounter++;
        switch (screenState) {
            case 0:
                // Code 17 during loading ends the app.
                if (anykey == 17) {
                    getApp().stop();
                    return;
                }
                dirtyFlags = 2;
                // Loading, one step per frame.
                if (loadStep < 9) {
                    try {
                        // Step 0 also clears the labels and adds the fallback block before opening
                        // the script.
                        if (loadStep == 0) {
                            loadingDialog.setMessage("準備開始遊戲...");
                            showAlert("結束", null);
                            // With every label at 0, a jump to a missing label lands on the
                            // fallback block.
                            for (int i = 0; i < 1000; i++) {
                                labelPositions[i] = 0;
                            }
                            // Fallback block: scene reset, outdoor scene, fade in, two text lines,
                            // a wait for a key, then a return to scriptReturn.
                            scriptLines.addElement(".!");
                            scriptLines.addElement(".R0");
                            scriptLines.addElement(".A");
                            scriptLines.addElement("飛び先がありません");
                            scriptLines.addElement("前にもどります");
                            scriptLines.addElement(".K");
                            scriptLines.addElement(".@");

                            // The script is opened once at step 0; later steps carry on reading
                            // from the same reader.
                            InputStream is = getClass().getResourceAsStream("/script.txt");
                            scriptReader.load(is);
                            is.close();
                        }
                        String line;
                        while ((line = scriptReader.readLine()) != null) {
                            // A "//" starts a comment, and anything after a tab is dropped, before
                            // a line is classed as label or text.
                            if (line.indexOf("//") >= 0) {
                                line = line.substring(0, line.indexOf("//"));
                            }
                            if (line.indexOf("\t") >= 0) {
                                line = line.substring(0, line.indexOf("\t"));
                            }
                            if (line.length() > 0) {
                                // A label is "[n]", with or without one leading character; the
                                // text between the brackets is the number. Example: "[120]" is cut
                                // to "[120", and "120" is parsed.
                                if ((line.charAt(0) == '[') || (line.charAt(1) == '[')) {
                                    if (line.indexOf("]") > 0) {
                                        if (line.charAt(0) == '[') {
                                            line = line.substring(0, line.indexOf("]"));
                                        } else {
                                            line = line.substring(1, line.indexOf("]"));
                                        }
                                    }
                                    int num = Integer.parseInt(line.substring(1));
                                    // The label maps to a scene-reset line added in its place, so
                                    // a jump to a label first resets the scene.
                                    labelPositions[num] = scriptLines.size();
                                    scriptLines.addElement(".!");
                                    // Each loading step reads up to 50 labels.
                                    if (num % 50 == 49) {
                                        // The next loading step continues from the line after this
                                        // label.
                                        break;
                                    }
                                } else {
                                    scriptLines.addElement(line);
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                    // Reaching step 9 ends label reading even if script lines remain unread.
                    ++loadStep;
                } else if (loadStep == 9) {
                    // Step 9 reads exactly 200 dish lines; when the first line's second character
                    // is the marker shown, its first two characters are dropped.
                    try {
                        InputStream is = getClass().getResourceAsStream("/ryouri.txt");
                        scriptReader.load(is);
                        is.close();
                        for (int i = 0; i < 200; i++) {
                            foodDescriptions[i] = scriptReader.readLine();
                            if (foodDescriptions[0].charAt(1) == '好') {
                                foodDescriptions[0] = foodDescriptions[0].substring(2);
                            }
                        }
                    } catch (IOException e) {
                    }
                    ++loadStep;
                } else if (loadStep == 10) {
                    // Every furniture line gets the same two-character prefix rule, and
                    // furnitureCount counts the lines read.
                    try {
                        InputStream is = getClass().getResourceAsStream("/kagu.txt");
                        scriptReader.load(is);
                        is.close();
                        furnitureCount = 0;
                        String line;
                        while ((line = scriptReader.readLine()) != null) {
                            if (line.charAt(1) == '好') {
                                line = line.substring(2);
                            }
                            furnitureTexts[furnitureCount++] = line;
                        }
                    } catch (IOException e) {
                    } finally {
                        // The reader is released after step 10, since no later step reads text.
                        scriptReader = null;
                        System.gc();
                    }
                    ++loadStep;
                } else if (loadStep < 36) {
                    if (loadStep == 11) {
                        // Step 11 also builds the panel icons and cuts the stage file into
                        // stageData before loading image 0.
                        buildIconStrip();
                        try {
                            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/stage.bin"));
                            // The file holds two bytes per short, so the available byte count
                            // halved gives the number of entries.
                            int count = dis.available() / 2;
                            short[] shorts = new short[count];
                            for (int i = 0; i < count; i++) {
                                shorts[i] = dis.readShort();
                            }
                            dis.close();

                            // Each stage is a run of shorts terminated by -1.
                            int end = 0;
                            // Thirty-two stages are cut in file order; each keeps its -1, which
                            // readStageRows uses to find the end.
                            for (int i = 0; i < 32; i++) {
                                int start = end;
                                while (shorts[end] != -1) {
                                    end++;
                                }
                                end++;
                                stageData[i] = new int[end - start];
                                for (int s = 0; s < end - start; s++) {
                                    stageData[i][s] = shorts[start + s];
                                }
                            }
                        } catch (IOException ie) {
                        }
                    }
                    // Steps 11 to 35 load image ids 0 to 24, each into the slot with the same
                    // number.
                    loadImage(loadStep - 9 - 2, loadStep - 9 - 2);
                    ++loadStep;
                } else if (loadStep < 37) {
                    // Step 36 opens the resource store for music and loads the text and digit
                    // strips used on the day menu.
                    AppController.midlet = midlet;
                    try {
                        Store.open(200, "LoveAndLabour2", null);
                        sounds = Store.readEntries("mid", null);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        stringImageOne = Image.createImage("/string001.png");
                        stringImageTwo = Image.createImage("/string002.png");
                        stringImageThree = Image.createImage("/string003.png");
                        numberImageOne = Image.createImage("/numpic001.png");
                        numberImageTwo = Image.createImage("/numpic002.png");
                        numberImageThree = Image.createImage("/numpic003.png");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ++loadStep;
                } else if (loadStep < 38) {
                    // Steps 37 to 41 fill slots 25 to 29 with the first scene background and
                    // overlay, the furniture icons, a dish icon sheet and the first boss.
                    loadImage(sceneImageIds[0], 25);
                    ++loadStep;
                } else if (loadStep < 39) {
                    loadImage(sceneOverlayIds[0], 26);
                    ++loadStep;
                } else if (loadStep < 40) {
                    loadImage(57, 27);
                    ++loadStep;
                } else if (loadStep < 41) {
                    loadImage(37, 28);
                    ++loadStep;
                } else if (loadStep < 42) {
                    loadImage(bossImageIds[0], 29);
                    ++loadStep;
                    // The counter restarts so the finished bar stays up three frames before the
                    // title appears.
                    frameCounter = 0;
                } else if (frameCounter == 3) {
                    showTitleMenu();
                }
                break;
            case 1: {
                // Title menu
                if (anykey == 17) {
                    getApp().stop();
                    return;
                }
                // Code 18 passes action 0 to AppController and ends the frame.
                if (anykey == 18) {
                    AppController.requestAction(0, null);
                    return;
                }
                // Five entries wrap around: adding 4 modulo 5 moves up by one.
                if (anykey == 12) {
                    cursorIndex = (cursorIndex + 4) % 5;
                }
                if (anykey == 15) {
                    cursorIndex = (cursorIndex + 1) % 5;
                }
                // The pointer moves halfway to 64 + 24 per entry each frame, rounding toward
                // larger targets so it arrives. Example: from 64 to 112 it goes 88, 100, 106, 109,
                // 111, 112.
                int targetY = cursorIndex * 24 + 64;
                if (targetY != cursorSmoothY) {
                    if (targetY > cursorSmoothY) {
                        cursorSmoothY = (cursorSmoothY + targetY + 1) / 2;
                        cursorDrawY = 186 + (targetY - cursorSmoothY) / 8;
                    } else {
                        cursorSmoothY = (cursorSmoothY + targetY) / 2;
                        cursorDrawY = 186 + (cursorSmoothY - targetY) / 8;
                    }
                    dirtyFlags = 4;
                }

                if (anykey == 16) {
                    switch (cursorIndex) {
                        case 0:
                            // A new run starts on day count 0 with cleared scores, dialog and
                            // furniture.
                            dayCount = 0;
                            scoreEarned = 0;
                            totalScore = 0;
                            ratingSumA = 0;
                            ratingSumB = 0;
                            currentDay = 0;
                            currentLine = "";
                            dialogLines[0] = "";
                            dialogLines[1] = "";
                            dialogLines[2] = "";
                            dialogLineCount = 0;
                            dirtyFlags = 4096;
                            // A remembered day equal to dayCount gives the three-entry menu, on
                            // whose cursor 0 the start entry sits; otherwise cursor 1 is the
                            // continue entry of the four-entry menu.
                            if (saveData[4300] == dayCount) {
                                cursorIndex = 0;
                            } else {
                                cursorIndex = 1;
                            }
                            keyBuffer.reset();
                            screenState = 16;
                            stopMusic(true);
                            buildPanel(currentDay, true);
                            // Furniture of a new run starts empty; the saved copy at 550 is
                            // overwritten only when a day ends.
                            for (int i = 0; i < furnitureFlags.length; i++) {
                                furnitureFlags[i] = 0;
                            }
                            buildMenuLabels();
                            break;
                        case 1:
                            // Continuing needs a run in progress: a day count that is neither 0
                            // nor 31.
                            if (saveData[1000] != 0 && saveData[1000] != 31) {
                                // The page header holds the day count, then the stage points,
                                // total, both rating sums and the next day's label, each as four
                                // bytes.
                                dayCount = saveData[1000] & 0xff;
                                scoreEarned = readInt(1001);
                                totalScore = readInt(1005);
                                ratingSumA = readInt(1009);
                                ratingSumB = readInt(1013);
                                currentDay = readInt(1017);
                                currentLine = "";
                                dialogLines[0] = "";
                                dialogLines[1] = "";
                                dialogLines[2] = "";
                                dialogLineCount = 0;
                                dirtyFlags = 4096;
                                if (saveData[4300] == dayCount) {
                                    cursorIndex = 0;
                                } else {
                                    cursorIndex = 1;
                                }
                                keyBuffer.reset();
                                screenState = 16;
                                stopMusic(true);
                                buildPanel(currentDay, true);
                                // The saved furniture of the run is restored before the day menu
                                // is built.
                                System.arraycopy(saveData, 550, furnitureFlags, 0, furnitureFlags.length);
                                buildMenuLabels();
                            }
                            break;
                        case 2:
                            // The collection menu opens only after byte 7 has been set by gaining
                            // furniture or eating a dinner.
                            if (saveData[7] != 0) {
                                screenState = 2;
                                dirtyFlags = 8;
                                cursorIndex = 0;
                                cursorSmoothY = 32;
                                cursorDrawY = 209;
                            }
                            break;
                        case 3:
                            screenState = 6;
                            cursorIndex = 0;
                            // Help always opens on its first page.
                            layoutTextRows(helpTexts[cursorIndex], 204);
                            dirtyFlags = 16;
                            break;
                        case 4:
                            screenState = 7;
                            dirtyFlags = 32;
                            cursorIndex = 0;
                            break;
                        default:
                            break;
                    }
                    // Any choice that left the title updates the alert once.
                    if (screenState != 1) {
                        showAlert("返回", null);
                    }
                }
                break;
            }
            case 2: {
                // Collection menu
                if (anykey == 12) {
                    // Three entries wrap; adding 2 modulo 3 moves up by one.
                    cursorIndex = (cursorIndex + 2) % 3;
                }
                if (anykey == 15) {
                    cursorIndex = (cursorIndex + 1) % 3;
                }
                // Entry targets are 32, 86 and 140, the same values the card lists restore when
                // returning to this menu.
                int targetY = cursorIndex * 54 + 32;
                if (targetY != cursorSmoothY) {
                    cursorSmoothY = (cursorSmoothY + targetY) / 2;
                    if (targetY > cursorSmoothY) {
                        cursorDrawY = 209 - (targetY - cursorSmoothY) / 10;
                    } else {
                        cursorDrawY = 209 + (cursorSmoothY - targetY) / 10;
                    }
                    dirtyFlags = 8;
                }
                if (anykey == 16) {
                    // The held-key mode is on for the three list views; each of them turns it off
                    // again on leaving.
                    keyBuffer.setEnabled(true);
                    switch (cursorIndex) {
                        case 0:
                            screenState = 3;
                            pageIndex = 0;
                            cursorIndex = 0;
                            buildTextLog();
                            break;
                        case 1:
                            screenState = 4;
                            allCollected = true;
                            // The badge needs all 200 dish bytes to be exactly 1.
                            for (int i = 0; i < 200; i++) {
                                allCollected &= (saveData[300 + i] == 1);
                            }
                            cursorIndex = 0;
                            dirtyFlags = 256;
                            // Icon sheets 36 and 37 are loaded for the first rows; the list then
                            // keeps them current.
                            loadImage(36, 27);
                            loadImage(37, 28);
                            break;
                        case 2:
                            screenState = 5;
                            allCollected = true;
                            // Only the furnitureCount entries read from the text count toward the
                            // badge.
                            for (int i = 0; i < furnitureCount; i++) {
                                allCollected &= (saveData[100 + i] == 1);
                            }
                            cursorIndex = 0;
                            dirtyFlags = 512;
                            loadImage(57, 27);
                            break;
                        default:
                            break;
                    }
                }
                if (anykey == 17) {
                    showTitleMenu();
                }
                break;
            }
            case 3:
            case 19:
                // Memory log
                if (anykey == 13 && pageIndex < pageCount) {
                    pageIndex++;
                    buildTextLog();
                }
                if (anykey == 14 && pageIndex > 0) {
                    pageIndex--;
                    buildTextLog();
                }
                // Up and down read the held flags, so scrolling repeats while a key is held.
                if (KeyBuffer.upPressed && cursorIndex > 0) {
                    cursorIndex--;
                    dirtyFlags = 128;
                }
                // Scrolling stops once the last nine lines are visible. Example: 20 lines allow a
                // first line of 0 to 11.
                if (KeyBuffer.downPressed && cursorIndex < textLines.size() - 9) {
                    cursorIndex++;
                    dirtyFlags = 128;
                }
                if ((anykey == 17) || (anykey == 16)) {
                    // The log opened from the collection menu returns there; the one shown after
                    // the credits goes back to the title.
                    if (screenState == 3) {
                        screenState = 2;
                        dirtyFlags = 8;
                        cursorIndex = 0;
                        cursorSmoothY = 32;
                        cursorDrawY = 209;
                    } else {
                        showTitleMenu();
                    }
                    keyBuffer.setEnabled(false);
                }
                break;
            case 4: {
                // Dish cards
                if (cursorIndex > 0) {
                    // Each row shows two cards; up and down move one row and left and right four
                    // rows, clamped to 0 and 95 so rows 95 to 99 show dishes 190 to 199.
                    if (anykey == 12) {
                        cursorIndex--;
                        dirtyFlags = 256;
                    }
                    if (anykey == 13) {
                        cursorIndex -= 4;
                        if (cursorIndex < 0) cursorIndex = 0;
                        dirtyFlags = 256;
                    }
                }
                if (cursorIndex < 95) {
                    if (anykey == 15) {
                        cursorIndex++;
                        dirtyFlags = 256;
                    }
                    if (anykey == 14) {
                        cursorIndex += 4;
                        if (cursorIndex >= 95) cursorIndex = 95;
                        dirtyFlags = 256;
                    }
                }
                if ((anykey == 17) || (anykey == 16)) {
                    screenState = 2;
                    dirtyFlags = 8;
                    cursorIndex = 1;
                    cursorSmoothY = 86;
                    cursorDrawY = 209;
                    keyBuffer.setEnabled(false);
                }
                // Keep the icon sheets for the visible rows loaded.
                int sheet = cursorIndex / 5;
                // Sheet n holds dishes 10n to 10n + 9, and drawFoodCard reads even sheets from
                // slot 27 and odd ones from 28. Example: row 23 shows dishes 46 to 55, so sheet 4
                // goes into 27 and sheet 5 into 28.
                if ((sheet & 1) == 0) {
                    loadImage(36 + sheet, 27);
                    loadImage(36 + sheet + 1, 28);
                    break;
                }
                loadImage(36 + sheet + 1, 27);
                loadImage(36 + sheet, 28);
                break;
            }
            case 5:
                // Furniture cards
                if (cursorIndex > 0) {
                    if (anykey == 12) {
                        cursorIndex--;
                        dirtyFlags = 512;
                    }
                    if (anykey == 13) {
                        cursorIndex -= 4;
                        if (cursorIndex < 0) cursorIndex = 0;
                        dirtyFlags = 512;
                    }
                }
                // Furniture rows likewise stop at (furnitureCount - 10) / 2 so the last five rows
                // fill the view.
                if (cursorIndex < (furnitureCount - 10) / 2) {
                    if (anykey == 15) {
                        cursorIndex++;
                        dirtyFlags = 512;
                    }
                    if (anykey == 14) {
                        cursorIndex += 4;
                        if (cursorIndex >= (furnitureCount - 10) / 2) cursorIndex = (furnitureCount - 10) / 2;
                        dirtyFlags = 512;
                    }
                }
                if ((anykey == 17) || (anykey == 16)) {
                    // Returning puts the pointer back on the furniture entry of the collection
                    // menu.
                    screenState = 2;
                    dirtyFlags = 8;
                    cursorIndex = 2;
                    cursorSmoothY = 140;
                    cursorDrawY = 209;
                    keyBuffer.setEnabled(false);
                }
                break;
            case 6:
                // Help pages
                if (anykey == 13 && cursorIndex > 0) {
                    cursorIndex--;
                    layoutTextRows(helpTexts[cursorIndex], 204);
                    dirtyFlags = 16;
                }
                if (anykey == 14 && cursorIndex < helpTexts.length - 1) {
                    cursorIndex++;
                    layoutTextRows(helpTexts[cursorIndex], 204);
                    dirtyFlags = 16;
                }
                // Code 16 or 17 returns to the title.
                if ((anykey == 17) || (anykey == 16)) {
                    showTitleMenu();
                }
                break;
            case 7:
                // Settings menu
                if (anykey == 12) {
                    cursorIndex = (cursorIndex + 2) % 3;
                    dirtyFlags = 32;
                    keyBuffer.reset();
                }
                if (anykey == 15) {
                    cursorIndex = (cursorIndex + 1) % 3;
                    dirtyFlags = 32;
                    keyBuffer.reset();
                }
                // Left only turns sound off, and right only turns it on, and only on the sound
                // row; either change is saved at once.
                if (anykey == 13) {
                    if (cursorIndex == 0 && saveData[3] == 0) {
                        saveData[3] = 1;
                        stopMusic(false);
                        saveRecord();
                        dirtyFlags = 32;
                    }
                    keyBuffer.reset();
                }
                if (anykey == 14) {
                    if (cursorIndex == 0 && saveData[3] == 1) {
                        saveData[3] = 0;
                        // Turning sound on here always queues the title track 0.
                        pendingTrack = 0;
                        saveRecord();
                        dirtyFlags = 32;
                    }
                    keyBuffer.reset();
                }
                if (anykey == 16) {
                    // Fire on the sound row toggles it; on the second row it opens the clear-data
                    // box; on the third it returns.
                    if (cursorIndex == 0) {
                        saveData[3] ^= 1;
                        if (saveData[3] == 0) {
                            pendingTrack = 0;
                        } else {
                            stopMusic(false);
                        }
                        saveRecord();
                        dirtyFlags = 32;
                    }
                    if (cursorIndex == 1) {
                        screenState = 8;
                        dirtyFlags = 96;
                        // The box text is laid out 240 wide and then moved down so its two answer
                        // rows line up with the arrow.
                        layoutTextRows("可以初始化所\n有資料嗎？\n\n　　　　　　　      是\n　　　　　　　      否", 240);
                        textY = 150;
                        confirmIndex = 1;
                    }
                    if (cursorIndex == 2) {
                        showTitleMenu();
                    }
                    keyBuffer.reset();
                }
                if (anykey == 17) {
                    showTitleMenu();
                }
                break;
            case 8:
                // Clear confirm
                if (anykey == 12) {
                    confirmIndex = 0;
                    dirtyFlags = 96;
                }
                if (anykey == 15) {
                    confirmIndex = 1;
                    dirtyFlags = 96;
                }
                if (anykey == 16) {
                    // Clearing zeroes bytes 7 to 4799; bytes 0 to 6, including the signature and
                    // the sound setting, remain.
                    if (confirmIndex == 0) {
                        for (int i = 7; i < 4800; i++) {
                            saveData[i] = 0;
                        }
                        saveRecord();
                        showTitleMenu();
                    } else {
                        screenState = 7;
                        dirtyFlags = 32;
                    }
                }
                if (anykey == 17) {
                    screenState = 7;
                    dirtyFlags = 32;
                }
                break;
            case 9:
                // Run the script until something has to be shown.
                while (screenState == 9) {
                    try {
                        runScriptLine();
                    } catch (Exception e) {
                    }
                }
                break;
            case 10:
                // Counts down, then returns to the script.
                delayCountdown--;
                if (delayCountdown == 0) {
                    screenState = 9;
                }
                break;
            case 11:
                // Fading in takes 11 frames from 255 to 0, in steps of 25.
                fadeAmount -= 25;
                if (fadeAmount <= 0) {
                    fadeAmount = 0;
                    screenState = 9;
                }
                // The story scene is redrawn with the fade bands each frame.
                dirtyFlags = 0x80000400;
                break;
            case 12:
                // Fading out takes 11 frames from 0 to 255.
                fadeAmount += 25;
                if (fadeAmount >= 255) {
                    fadeAmount = 255;
                    screenState = 9;
                }
                dirtyFlags = 0x80000400;
                break;
            case 13:
                // Message box waiting
                if ((frameCounter & 1) == 0) {
                    showMarker = ((frameCounter & 2) == 0);
                    dirtyFlags = 1024;
                }
                // Fire or down clears the text box, hides the scene pointer and resumes the
                // script.
                if ((anykey == 16) || (anykey == 15)) {
                    currentLine = "";
                    dialogLines[0] = "";
                    dialogLines[1] = "";
                    dialogLines[2] = "";
                    dialogLineCount = 0;
                    showMarker = false;
                    dirtyFlags = 1024;
                    panelX = 240;
                    screenState = 9;
                    keyBuffer.reset();
                }
                break;
            case 14:
                // Write the message into the dialog.
                for (int i = 0; i < 3; i++) {
                    if (currentLine.length() == 0) {
                        dialogLineCount++;
                        currentLine = scriptLines.elementAt(scriptPosition).toString();
                        // A following command or label line ends the message and hands control
                        // back to the script.
                        if (currentLine.charAt(0) == '[' || currentLine.charAt(0) == '.') {
                            screenState = 9;
                            break;
                        } else {
                            scriptPosition++;
                        }
                    }
                    // Scroll up by one line if required.
                    if (dialogLineCount > 2) {
                        dialogLines[0] = dialogLines[1];
                        dialogLines[1] = dialogLines[2];
                        dialogLines[2] = "";
                        dialogLineCount = 2;
                    }
                    if (keyHeld) {
                        dialogLines[dialogLineCount] = dialogLines[dialogLineCount] + currentLine;
                        currentLine = "";
                    } else {
                        dialogLines[dialogLineCount] = dialogLines[dialogLineCount] + (currentLine.substring(0, 1));
                        currentLine = currentLine.substring(1);
                    }
                    dirtyFlags = 1024;
                }
                break;
            case 15: {
                // End of the day
                if ((frameCounter & 1) == 0) {
                    showMarker = ((frameCounter & 2) == 0);
                    dirtyFlags = 2048;
                }
                // Only fire or down ends the day.
                if ((anykey != 16) && (anykey != 15)) {
                    break;
                }
                // The first day of a run clears the remembered day, shifts the history down one
                // page (1000 to 1300, dropping the page at 4000), and turns the last run's cell
                // marks into earlier-run marks.
                if (dayCount == 0) {
                    backupSlot();
                    System.arraycopy(saveData, 1000, saveData, 1300, 3000);
                    for (int i = 0; i < 164; i++) {
                        if ((saveData[750 + i] & 1) == 1) {
                            saveData[750 + i] = 2;
                        }
                    }
                }
                // Today's furniture is saved for continuing the run.
                System.arraycopy(furnitureFlags, 0, saveData, 550, furnitureFlags.length);
                showMarker = false;
                // Marks the day just finished in the panel for this run. A day value not in
                // dayValues gives index 168, which lands in the bytes after the 164 marks.
                saveData[750 + findDayCell(currentDay)] |= 1;
                // The next day's label was chosen when the stage ended.
                currentDay = nextDayLabel;
                totalScore += scoreEarned;
                writeInt(1001, scoreEarned);
                writeInt(1005, totalScore);
                writeInt(1009, ratingSumA);
                writeInt(1013, ratingSumB);
                writeInt(1017, currentDay);
                // Enemy kinds 1 to 12 map to foodNames 0 to 11, and bosses 100 to 106 to 12 to 18.
                // Example: kind 100 gives 12.
                int kindCode = lastSpawnedKind;
                if (kindCode < 100) {
                    kindCode--;
                } else {
                    kindCode -= 88;
                }
                // Each day gets five bytes from 1021 + 5 * day: name code, stage lost, event + 1,
                // furniture + 1 and dish. Example: day 3 fills 1036 to 1040.
                saveData[1000 + dayCount * 5 + 21] = (byte) kindCode;
                saveData[1000 + dayCount * 5 + 22] = (byte) stageLost;
                saveData[1000 + dayCount * 5 + 23] = (byte) (dayEvent + 1);
                saveData[1000 + dayCount * 5 + 24] = (byte) (dayFurniture + 1);
                saveData[1000 + dayCount * 5 + 25] = (byte) dayDish;
                dayCount++;
                saveData[1000] = (byte) dayCount;
                // The 31st day ends the run with the rating screen; the marks become earlier-run
                // marks so the next run starts with none of its own.
                if (dayCount == 31) {
                    computeRating(ratingSumA, ratingSumB);
                    loadImage(28, 25);
                    pendingTrack = 6;
                    dirtyFlags = 8192;
                    screenState = 17;
                    for (int i = 0; i < 164; i++) {
                        if ((saveData[750 + i] & 1) == 1) {
                            saveData[750 + i] = 2;
                        }
                    }
                    showAlert("下一步", null);
                } else {
                    // Otherwise the panel is redrawn with the new day marked and the day menu
                    // opens on its continue entry.
                    buildPanel(currentDay, true);
                    dirtyFlags = 4096;
                    stopMusic(true);
                    cursorIndex = 1;
                    buildMenuLabels();
                    keyBuffer.reset();
                    screenState = 16;
                    showAlert("主選單", null);
                }
                // Every finished day is saved.
                saveRecord();
                break;
            }
            case 16: {
                // Day menu
                buildPanel(currentDay, false);
                dirtyFlags = 4096;
                int num = 2;
                // Two entries when the remembered day is today, four otherwise.
                if (saveData[4300] != dayCount) num += 2;
                if (anykey == 17) {
                    // Backing out saves only with the short menu.
                    if (num == 2) {
                        saveRecord();
                    }
                    showTitleMenu();
                } else if (anykey == 12) {
                    cursorIndex--;
                    keyBuffer.reset();
                } else if (anykey == 15) {
                    cursorIndex++;
                    keyBuffer.reset();
                } else if (anykey == 16) {
                    // The last entry saves and returns to the title.
                    if (cursorIndex == num - 1) {
                        saveRecord();
                        showTitleMenu();
                    } else {
                        // Starting a day runs the script from currentDay's label with no furniture
                        // or event yet.
                        if ((cursorIndex == 1) || (num == 2)) {
                            showAlert(null, null);
                            scriptPosition = labelPositions[currentDay];
                            dayFurniture = -1;
                            dayEvent = -1;
                            screenState = 9;
                        } else {
                            // Entry 2 of the long menu restores the remembered day; entry 0
                            // remembers today. Either way the remembered day then equals dayCount,
                            // so the menu becomes the short one with its cursor on start.
                            if (cursorIndex == 2) {
                                restoreSlot();
                                buildPanel(currentDay, true);
                                buildMenuLabels();
                                cursorIndex = 0;
                            } else {
                                backupSlot();
                                buildMenuLabels();
                                cursorIndex = 0;
                            }
                        }
                    }
                    keyBuffer.reset();
                }
                // Keeps the cursor inside the menu, so moving up from the first entry wraps to the
                // last. Example: -1 with four entries becomes 3.
                cursorIndex = (cursorIndex + num) % num;
                break;
            }
            case 17:
                // Final rating
                if ((anykey == 16) || (anykey == 17)) {
                    // The rating screen moves on to the credits, with the ending track.
                    creditTick = 0;
                    screenState = 20;
                    pendingTrack = 6;
                    if (saveData[8] == 1) {
                        showAlert("下一步", null);
                    } else {
                        showAlert(null, null);
                    }
                }
                break;
            case 18:
                delayCountdown--;
                // Fire or down cuts the furniture card's wait short.
                if ((anykey == 16) || (anykey == 15)) {
                    delayCountdown = 0;
                }
                if (delayCountdown == 0) {
                    dirtyFlags = 1024;
                    screenState = 9;
                }
                break;
            case 20:
                // Credits, shown till the end.
                if ((creditTick + 32) / 64 < creditTitles.length) {
                    dirtyFlags = 0x40000000;
                    creditTick++;
                    if (((creditTick + 32) / 64 == creditTitles.length) && (saveData[8] == 0)) {
                        saveData[8] = 1;
                        saveRecord();
                        showAlert("下一步", null);
                    }
                } else if (anykey == 16) {
                    screenState = 19;
                    showAlert("主選單", null);
                    pageIndex = 0;
                    cursorIndex = 0;
                    buildTextLog();
                }
                // After the credits have been seen once, code 17 skips them.
                if ((saveData[8] == 1) && (anykey == 17)) {
                    screenState = 19;
                    showAlert("主選單", null);
                    pageIndex = 0;
                    cursorIndex = 0;
                    buildTextLog();
                }
                break;
            case 22:
                // Dream stage, fading in
                checkShotHits();
                advanceFrame(anykey, keyHeld);
                updateObjects();
                readStageRows();
                // The stage fades in over 51 frames, 5 steps a frame.
                fadeAmount -= 5;
                if (fadeAmount <= 0) {
                    fadeAmount = 0;
                    screenState = 23;
                }
                dirtyFlags = 0x80100000;
                break;
            case 23:
                checkShotHits();
                advanceFrame(anykey, keyHeld);
                updateObjects();
                readStageRows();
                dirtyFlags = 0x100000;
                break;
            case 24:
                // Dream stage, fading out
                checkShotHits();
                advanceFrame(anykey, keyHeld);
                updateObjects();
                // The fade-out starts from -150 after the stage end, or from 0 after losing all
                // lives.
                fadeAmount += 5;
                dirtyFlags = 0x80100000;
                if (fadeAmount >= 255) {
                    fadeAmount = 255;
                    // With lives left, the winning path is taken only when the player finished
                    // right of centre; with none left a coin toss chooses it. A tenth of the stage
                    // points goes to the sum of the chosen path.
                    if (lives > 0) {
                        if (playerX > 0) {
                            nextDayLabel = winLabel;
                            ratingSumA += scoreEarned / 10;
                        } else {
                            nextDayLabel = loseLabel;
                            ratingSumB += scoreEarned / 10;
                        }
                        // Clearing raises playerLevel by one up to 2 and losing lowers it down to
                        // 0, changing how many spawns each stage row uses.
                        if (playerLevel < 2) {
                            playerLevel++;
                        }
                        stageLost = 0;
                    } else {
                        if (random(100) < 50) {
                            nextDayLabel = winLabel;
                            ratingSumA += scoreEarned / 10;
                        } else {
                            nextDayLabel = loseLabel;
                            ratingSumB += scoreEarned / 10;
                        }
                        if (playerLevel > 0) {
                            playerLevel--;
                        }
                        stageLost = 1;
                    }
                    showAlert(null, null);
                    screenState = 9;
                }
                break;
            case 25:
                // Paused stage
                if (anykey == 17) {
                    showAlert("停止", null);
                    pendingTrack = currentTrack;
                    screenState = resumeState;
                }
                break;
            default:
                break;
        }
        // After a pause of the midlet, the whole screen is redrawn, and a running stage is paused.
        if (midlet.isPaused()) {
            midlet.resume();
            if (dirtyFlags == 0) dirtyFlags = lastDirtyFlags;
            dirtyFlags |= 1;
            if ((screenState == 23) || (screenState == 22)) {
                showAlert("再開", null);
                MidiPlayer.stopCurrent();
                resumeState = screenState;
                screenState = 25;
            }
        }
        if (getApp().getScreen() == this) {
            // While sound is on, a new track request stops the old one and plays the new one;
            // stopMusic also clears pendingTrack, so the track is started only once.
            if (saveData[3] == 0) {
                if (pendingTrack >= 0) {
                    currentTrack = pendingTrack;
                    if (pendingTrack != playingTrack) {
                        stopMusic(false);
                        sounds[currentTrack].play(0);
                    } else {
                        pendingTrack = -1;
                    }
                }
            } else {
                // While sound is off the request is only remembered in currentTrack, for when
                // sound comes back on.
                if (pendingTrack >= 0) {
                    currentTrack = pendingTrack;
                }
                pendingTrack = -1;
            }
            // Repaints only while this screen is current.
            repaint();
        }
    }


    /**
     * Rating is sumA + sumB capped at 999999. Each 2000 step from 14000 up to 20000 selects the
     * next group of three texts. Within a group, +2 applies when sumA is more than twice sumB and
     * +1 when sumA is more than half of sumB. Example: sumA 10000 and sumB 5000 give 15000, so
     * offset 3; 1,000,000 is not above 1,000,000, but 2,000,000 is above 500,000, so the final
     * offset is 4.
     */
    private void computeRating(int sumA, int sumB) {
        ratingScore = sumA + sumB;
        if (ratingScore > 999999) {
            ratingScore = 999999;
        }
        int offset;
        if (ratingScore < 14000) {
            offset = 0;
        } else if (ratingScore < 16000) {
            offset = 3;
        } else if (ratingScore < 18000) {
            offset = 6;
        } else if (ratingScore < 20000) {
            offset = 9;
        } else {
            offset = 12;
        }
        if (sumA * 100 > sumB * 200) {
            offset += 2;
        } else if (sumA * 200 > sumB * 100) {
            offset++;
        }
        String detail = ratingTexts[offset];
        // The text splits at its first '/' into the title and again into the two detail lines.
        ratingTitle = detail.substring(0, detail.indexOf("/"));
        detail = detail.substring(detail.indexOf("/") + 1);
        ratingDetailOne = detail.substring(0, detail.indexOf("/"));
        ratingDetailTwo = detail.substring(detail.indexOf("/") + 1);
    }

    /**
     * Builds the short three-entry menu when the remembered day is today, or the four-entry one
     * otherwise; days are shown one-based in full-width digits. paint and drawMenuItem depend on
     * these exact texts and on digits starting at character 7 or 11.
     */
    public void buildMenuLabels() {
        if (saveData[4300] == dayCount) {
            menuLabels[0] = "【今天是個重要的節日】";
            menuLabels[1] = "開始";
            if (dayCount == 0) {
                menuLabels[2] = "回主選單";
            } else {
                menuLabels[2] = "保存並且回主選單";
            }
        } else {
            menuLabels[0] = "因為是重要的日子所以記著";
            menuLabels[1] = "就這樣繼續著(" + toFullWidthDigits(dayCount + 1) + "日開始)";
            menuLabels[2] = "想起了重要的日子(回到" + toFullWidthDigits(saveData[4300] + 1) + "日)";
            if (dayCount == 0) {
                menuLabels[3] = "回主選單";
            } else {
                menuLabels[3] = "保存並且回主選單";
            }
        }
    }

    /**
     * Restores the current page and furniture from the remembered copy, and clears bit 0 of the day
     * marks from cellCount on.
     */
    public void restoreSlot() {
        // The remembered page replaces the current one, and the remembered furniture replaces both
        // the run's flags and its saved copy.
        System.arraycopy(saveData, 4300, saveData, 1000, 300);
        System.arraycopy(saveData, 4600, furnitureFlags, 0, furnitureFlags.length);
        System.arraycopy(furnitureFlags, 0, saveData, 550, furnitureFlags.length);
        // dayCount comes from the restored page header.
        dayCount = saveData[1000];
        int cellCount = 0;
        int sectorLength = 1;
        // cellCount is the number of cells in the columns before dayCount (k columns of k
        // cells each); for example 3 gives 1 + 2 + 2 = 5.
        for (int i = 0; i < dayCount;) {
            for (int j = 0; j < sectorLength && i < dayCount; j++, i++) {
                cellCount += sectorLength;
            }
            sectorLength++;
        }
        // Clears bit 0, the mark of this run, from the first cell of the restored day onward,
        // keeping the bit for earlier runs. Example: dayCount 4 gives 1 + 2 + 2 + 3 = 8, so cells
        // 8 and up are cleared.
        for (int i = cellCount; i < 164; i++) {
            saveData[750 + i] &= 0xfe;
        }
        // The stage points, total, rating sums and next day are read back from the restored
        // header.
        scoreEarned = readInt(1001);
        totalScore = readInt(1005);
        ratingSumA = readInt(1009);
        ratingSumB = readInt(1013);
        currentDay = readInt(1017);
    }

    /**
     * A remembered day on day count 0 is cleared as "none". Any other day copies the current page
     * and the furniture.
     */
    public void backupSlot() {
        if (dayCount == 0) {
            // 500 bytes cover both the page copy at 4300 and the furniture copy at 4600.
            for (int i = 0; i < 500; i++) {
                saveData[4300 + i] = 0;
            }
        } else {
            // A page is 300 bytes, so the copy ends at 4600, where the furniture copy starts.
            System.arraycopy(saveData, 1000, saveData, 4300, 300);
            System.arraycopy(furnitureFlags, 0, saveData, 4600, furnitureFlags.length);
        }
    }

    public void stopMusic(boolean resetTrack) {
        // Stops playback and clears both track markers; resetTrack also forgets currentTrack so
        // that no later toggle restarts it.
        MidiPlayer.stopCurrent();
        playingTrack = -1;
        pendingTrack = -1;
        if (resetTrack) {
            currentTrack = -1;
        }
    }

    /**
     * Returns the index of the day value in dayValues, or 168 when it is absent.
     */
    public int findDayCell(int action) {
        // Linear search; dayValues is strictly increasing but is not searched as if it were.
        for (int i = 0; i < dayValues.length; i++) {
            if (dayValues[i] == action) {
                return i;
            }
        }
        return 168;
    }

    /**
     * Icon 0 is an empty cell, 1 this run's mark, 2 the highlighted day, 3 an earlier run's mark
     * and 4 an earlier mark in the last column.
     */
    public void buildIconStrip() {
        Graphics g = iconStrip.getGraphics();
        // Five coloured 6x6 icons stacked vertically.
        for (int i = 0; i < 5; i++) {
            Painter.setColor(g, colorPalette[i * 2]);
            renderer.fillRect(g, 0, i * 6, 6, 6);
            Painter.setColor(g, colorPalette[i * 2 + 1]);
            renderer.fillRect(g, 0, i * 6, 3, 3);
        }
    }

    /**
     * With refresh, redraws the whole 164-cell panel into a new 186x48 image in slot 25 and
     * records where the day matching selected lies; without refresh, it redraws only that cell.
     * Releasing slot 25 first makes the next scene load it again.
     */
    private void buildPanel(int selected, boolean refresh) {
        if (refresh) {
            releaseImage(25);
            images[25] = Image.createImage(186, 48);
            Graphics g = images[25].getGraphics();
            Painter.setColor(g, 16571100);
            renderer.fillRect(g, 0, 0, 192, 48);

            int y = 0;
            int x = 24;
            int colsPerRow = 0;
            int offset = 0;
            int slot = 0;
            for (int row = 0; row < 31; row++) {
                // Column sizes repeat: one column of one cell, two of two, and so on to three
                // columns of eight for days 29 to 31.
                if (offset == 0) {
                    colsPerRow++;
                    offset = colsPerRow;
                    // Starting 3 pixels earlier per extra cell centres each column on 24. Example:
                    // a column of 8 spans 0 to 48.
                    x -= 3;
                }
                for (int col = 0; col < colsPerRow; col++) {
                    int colorIndex = 0;
                    // Any mark shows an earlier-run colour, and bit 0 overrides it with this run's
                    // colour.
                    if (saveData[750 + slot] != 0) {
                        if (row == 30) {
                            colorIndex = 4;
                        } else {
                            colorIndex = 3;
                        }
                    }
                    if ((saveData[750 + slot] & 1) == 1) {
                        colorIndex = 1;
                    }
                    // The selected cell remembers its colour and position for the blinking, then
                    // draws as the highlight.
                    if (dayValues[slot] == selected) {
                        markerColor = colorIndex;
                        markerX = y;
                        markerY = x + col * 6;
                        colorIndex = 2;
                    }
                    // Each cell copies one 6x6 icon from iconStrip, chosen by colorIndex * 6.
                    renderer.drawImageRegion(g, iconStrip, y, x + col * 6, 0, colorIndex * 6, 6, 6, 20);
                    slot++;
                }
                y += 6;
                offset--;
            }
        } else {
            // Blink the marker of the current day.
            int colorIndex = 2;
            // Odd frames draw the highlight and even frames the cell's own colour.
            if ((frameCounter & 1) == 0) {
                colorIndex = markerColor;
            }
            Graphics g = images[25].getGraphics();
            renderer.drawImageRegion(g, iconStrip, markerX, markerY, 0, colorIndex * 6, 6, 6, 20);
        }
    }

    /**
     * Runs one script line: a label line is skipped, a text line starts text output in state 14,
     * and a '.' line is a one-letter command with up to three comma-separated integer arguments
     * that default to 0. Example: ".G5,120,130" starts stage 5 with lose label 120 and win label
     * 130.
     */
    public void runScriptLine() {
        int[] args = new int[3];
        String line = scriptLines.elementAt(scriptPosition).toString();
        // The position advances before parsing, so a line that throws is not retried.
        scriptPosition++;
        // Commands start with a dot.
        if (line.charAt(0) == '[') {
            return;
        } else if (line.charAt(0) == '.') {
            char command = line.charAt(1);
            String rest = line.substring(2);
            int count = 0;
            // Each number before a comma fills the next argument; the last one is cut at a space
            // or tab.
            while (rest.indexOf(',') > 0) {
                args[count] = Integer.parseInt(rest.substring(0, rest.indexOf(",")));
                rest = rest.substring(rest.indexOf(",") + 1);
                count++;
            }
            if (rest.length() > 0) {
                if (rest.indexOf(" ") > 0) {
                    rest = rest.substring(0, rest.indexOf(" "));
                }
                if (rest.indexOf("\t") > 0) {
                    rest = rest.substring(0, rest.indexOf("\t"));
                }
                args[count] = Integer.parseInt(rest);
            }
            switch (command) {
                // Scene reset: hides the pointer, empties all item slots and returns to the
                // outdoor scene.
                case '!': {
                    panelX = 240;
                    for (int i = 0; i < 7; i++) {
                        slotItems[i] = -1;
                    }
                    sceneIndex = 0;
                    isSpecialRun = false;
                    break;
                }
                // Clears the text box, then hides the pointer when the argument is negative or
                // places it 20 above that position pair.
                case 'B': {
                    currentLine = "";
                    dialogLines[0] = "";
                    dialogLines[1] = "";
                    dialogLines[2] = "";
                    dialogLineCount = 0;
                    if (args[0] < 0) {
                        panelX = 240;
                    } else {
                        panelX = scenePositions[args[0] * 2];
                        panelY = scenePositions[args[0] * 2 + 1] - 20;
                    }
                    break;
                }
                case 'R': {
                    // Scene 0 resets the scroll and theme for the outdoor tiles.
                    sceneIndex = args[0];
                    if (sceneIndex == 0) {
                        scrollTick = 0;
                        bgTheme = 0;
                        updateBackground();
                    } else {
                        // Scenes 1-4 load their own background and optional overlay; -1 in
                        // sceneOverlayIds means none.
                        loadImage(sceneImageIds[sceneIndex - 1], 25);
                        if (sceneOverlayIds[sceneIndex - 1] > 0) {
                            loadImage(sceneOverlayIds[sceneIndex - 1], 26);
                        }
                    }
                    currentLine = "";
                    dialogLines[0] = "";
                    dialogLines[1] = "";
                    dialogLines[2] = "";
                    dialogLineCount = 0;
                    // Every scene change clears the text box and rebuilds the draw list.
                    rebuildSlots();
                    break;
                }
                case 'F': {
                    // Gaining furniture sets the run's flag, the collection mark and the unlock
                    // byte; only furniture below 34 appears in scenes, so only it rebuilds the
                    // list.
                    dayFurniture = args[0];
                    furnitureFlags[dayFurniture] = 1;
                    saveData[100 + dayFurniture] = 1;
                    saveData[7] = 1;
                    if (dayFurniture < 34) {
                        rebuildSlots();
                    }
                    // In a special run the new furniture's card is shown over the scene for 100
                    // frames.
                    if (isSpecialRun) {
                        loadImage(57, 27);
                        dirtyFlags = 0x4400;
                        delayCountdown = 100;
                        screenState = 18;
                    }
                    break;
                }
                case 'I': {
                    dayEvent = args[0];
                    break;
                }
                case 'T': {
                    // Jumps to the label in the second argument when the run total reaches the
                    // first, saving the return position.
                    if (totalScore >= args[0]) {
                        scriptReturn = scriptPosition;
                        scriptPosition = labelPositions[args[1]];
                    }
                    break;
                }
                case 'S': {
                    // Same test against the last stage's points.
                    if (scoreEarned >= args[0]) {
                        scriptReturn = scriptPosition;
                        scriptPosition = labelPositions[args[1]];
                    }
                    break;
                }
                case 'J': {
                    // Unconditional jump with a saved return position.
                    scriptReturn = scriptPosition;
                    scriptPosition = labelPositions[args[0]];
                    break;
                }
                case '@': {
                    scriptPosition = scriptReturn;
                    break;
                }
                case 'E': {
                    // Fade out to the bands from 0 and end any special run.
                    fadeAmount = 0;
                    screenState = 12;
                    isSpecialRun = false;
                    break;
                }
                case 'K': {
                    // Waits for fire or down in state 13.
                    screenState = 13;
                    keyBuffer.reset();
                    break;
                }
                case 'A': {
                    // Fade in from 255 and start a special run, in which gained furniture is
                    // shown.
                    fadeAmount = 255;
                    screenState = 11;
                    isSpecialRun = true;
                    break;
                }
                case 'G': {
                    // Start a dream stage.
                    stageIndex = args[0];
                    // Arguments are stage, lose label and win label.
                    loseLabel = args[1];
                    winLabel = args[2];
                    nextDayLabel = winLabel;
                    // The stage's points start from zero, and lastSpawnedKind is cleared for the
                    // new log entry.
                    scoreEarned = 0;
                    startStage(stageIndex);
                    fadeAmount = 255;
                    lastSpawnedKind = 0;
                    screenState = 22;
                    showAlert("停止", null);
                    break;
                }
                case 'X': {
                    // Dinner of the day
                    dialogLines[0] = "";
                    dialogLines[1] = "";
                    dialogLines[2] = "";
                    dialogLineCount = 0;
                    saveData[7] = 1;
                    // Picks one of 200 dishes, marks it seen and loads its icon sheet into slot
                    // 27, where the dinner card reads column dish % 10. Example: dish 57 loads
                    // sheet 41 and uses column 7.
                    dayDish = random(200);
                    saveData[300 + dayDish] = 1;
                    loadImage(36 + dayDish / 10, 27);
                    // The dinner scene places three fixed items in slots 0 to 2 of scene 2.
                    slotItems[0] = 7;
                    slotValues[0] = 6;
                    slotItems[2] = 12;
                    slotValues[2] = 7;
                    slotItems[1] = 10;
                    slotValues[1] = 8;
                    sceneIndex = 2;
                    rebuildSlots();
                    dirtyFlags = 2048;
                    screenState = 15;
                    break;
                }
                case 'M': {
                    // Argument 255 stops and forgets the music; tracks 0 to 6 are queued; other
                    // values are ignored.
                    if (args[0] == 255) {
                        stopMusic(true);
                    } else if (args[0] < 7) {
                        pendingTrack = args[0];
                    }
                    break;
                }
                case 'L': {
                    // Adds directly to one of the rating sums.
                    ratingSumA += args[0];
                    break;
                }
                case 'H': {
                    ratingSumB += args[0];
                    break;
                }
                case 'C': {
                    // An item goes into the slot named by the fifth entry of its layout, replacing
                    // whatever that slot held.
                    int slot = itemLayouts[args[0]][4];
                    slotItems[slot] = args[0];
                    slotValues[slot] = args[1];
                    rebuildSlots();
                    break;
                }
                case 'D': {
                    // Takes the furniture away again, leaving its collection mark.
                    furnitureFlags[args[0]] = 0;
                    if (dayFurniture < 34) {
                        rebuildSlots();
                    }
                    break;
                }
                case 'Z': {
                    // Credits.
                    creditTick = 0;
                    screenState = 20;
                    pendingTrack = 6;
                    if (saveData[8] == 1) {
                        showAlert("主選單", null);
                    } else {
                        showAlert(null, null);
                    }
                    break;
                }
                default:
                    break;
            }
        } else {
            // Any other line is message text.
            currentLine = line;
            screenState = 14;
        }
    }

    /**
     * Rebuilds drawCommands for the current scene from sceneSlots, three entries per position.
     */
    public void rebuildSlots() {
        int count = sceneSlots[sceneIndex].length;
        drawCommandCount = 0;
        for (int i = 0; i < count / 3; i++) {
            // A -1 triple draws each placed item whose slot value matches as an images[5] command
            // at that position pair. Example: scene 0's first triple draws items with slot value
            // 15.
            if (sceneSlots[sceneIndex][i * 3] < 0) {
                for (int j = 0; j < 7; j++) {
                    if ((slotItems[j] >= 0) && (slotValues[j] == sceneSlots[sceneIndex][i * 3 + 1])) {
                        drawCommands[drawCommandCount++] = 5;
                        drawCommands[drawCommandCount++] = scenePositions[slotValues[j] * 2];
                        drawCommands[drawCommandCount++] = scenePositions[slotValues[j] * 2 + 1];
                        for (int k = 0; k < 4; k++) {
                            drawCommands[drawCommandCount++] = itemLayouts[slotItems[j]][k];
                        }
                    }
                }
            } else {
                // Use the best variant whose furniture is owned.
                if (!tryLayoutSlot(i * 3 + 2)) {
                    if (!tryLayoutSlot(i * 3 + 1)) {
                        tryLayoutSlot(i * 3);
                    }
                }
            }
        }
    }

    /**
     * Appends image 26 and the sprite rows' values when the style's furniture is owned (or needs
     * none). Returns false and appends nothing otherwise.
     */
    public boolean tryLayoutSlot(int slot) {
        int style = sceneSlots[sceneIndex][slot];
        int furniture = spriteTable[style][0] - 1;
        boolean hasFurniture;
        if (furniture < 0) {
            hasFurniture = true;
        } else {
            hasFurniture = (furnitureFlags[furniture] != 0);
        }
        if (hasFurniture) {
            drawCommands[drawCommandCount++] = 26;
            // The row's tail is copied as is, so a 14-int row adds its six values and then a
            // complete second command.
            for (int j = 1; j < spriteTable[style].length; j++) {
                drawCommands[drawCommandCount++] = spriteTable[style][j];
            }
        }
        return hasFurniture;
    }

    /**
     * Reads four bytes as a big-endian int, masking each so that negative bytes add as 0 to 255.
     */
    public int readInt(int j) {
        int num = 0;
        for (int i = 0; i < 4; i++) {
            num = (num << 8) + (saveData[j + i] & 0xff);
        }
        return num;
    }

    /**
     * Writes four bytes big-endian. Example: 300 is stored as 0, 0, 1, 44.
     */
    public void writeInt(int j, int i) {
        saveData[j] = (byte) ((i >> 24) & 0xff);
        saveData[j + 1] = (byte) ((i >> 16) & 0xff);
        saveData[j + 2] = (byte) ((i >> 8) & 0xff);
        saveData[j + 3] = (byte) (i & 0xff);
    }

    /**
     * Rebuilds the memory log for pageIndex: it counts the older pages, rates the page, then
     * writes a header, the stage line, an optional event, optional furniture and the dinner for
     * each stored day, ending with the score and, for a complete run, its rating text.
     */
    public void buildTextLog() {
        pageCount = 0;
        // Older pages count while their day count is non-zero, up to 10.
        while ((pageCount < 10) && (saveData[1000 + (pageCount + 1) * 300] != 0)) {
            pageCount++;
        }
        dirtyFlags = 128;
        cursorIndex = 0;
        int pageOffset = 1000 + pageIndex * 300;
        byte days = saveData[pageOffset];
        // Skips the day count and stage points and the total, reads both rating sums, then skips
        // the next-day label, leaving the offset at the first five-byte day entry.
        pageOffset++;
        pageOffset += 4;
        pageOffset += 4;
        int scoreA = readInt(pageOffset);
        pageOffset += 4;
        int scoreB = readInt(pageOffset);
        pageOffset += 4;
        pageOffset += 4;
        if (textLines.size() > 0) {
            textLines.removeAllElements();
        }
        // This also overwrites the shared rating fields with this page's values.
        computeRating(scoreA, scoreB);
        String dish;
        String phrase;
        for (int i = 0; i < days; i++) {
            textLines.addElement("." + toFullWidthDigits(i + 1) + "日");
            try {
                // An index outside foodNames falls back to the fixed name.
                dish = foodNames[saveData[pageOffset]];
            } catch (Exception e) {
                dish = "神秘的夥伴";
            }
            pageOffset++;
            dish += dreamTexts[saveData[pageOffset] & 1];
            pageOffset++;
            addWrappedLine(dish);
            if ((saveData[pageOffset] & 0xff) > 0) {
                addWrappedLine(bodyTexts[(saveData[pageOffset] & 0xff) - 1]);
            }
            pageOffset++;
            if ((saveData[pageOffset] & 0xff) > 0) {
                // The furniture phrase is the text after ':', with '/' turned into '(', a ')' and
                // fixed ending added, and spaces removed.
                phrase = furnitureTexts[(saveData[pageOffset] & 0xff) - 1].replace('/', '(');
                phrase = phrase.substring(phrase.indexOf(":") + 1) + ")得到了。";
                int x;
                while (phrase.indexOf(" ") > 0) {
                    x = phrase.indexOf(" ");
                    phrase = phrase.substring(0, x) + phrase.substring(x + 1);
                }
                addWrappedLine(phrase);
            }
            pageOffset++;
            // The dinner text drops its '/' line splits so it can be wrapped here.
            dish = "晚飯如何" + foodDescriptions[saveData[pageOffset] & 0xff] + "。";
            pageOffset++;
            int x;
            while (dish.indexOf("/") > 0) {
                x = dish.indexOf("/");
                dish = dish.substring(0, x) + dish.substring(x + 1);
            }
            addWrappedLine(dish);
        }
        textLines.addElement(" ");
        addWrappedLine(".評價：" + toFullWidthDigits(ratingScore));
        // Only a full 31-day page shows the rating title and details.
        if (days == 31) {
            addWrappedLine(ratingTitle);
            addWrappedLine(ratingDetailOne);
            addWrappedLine(ratingDetailTwo);
        }
    }

    /**
     * Builds full-width digits from the lowest digit up; the do-while makes 0 give one digit.
     * Example: 31 becomes "３１".
     */
    public String toFullWidthDigits(int value) {
        String num = "";
        int digit;
        do {
            digit = value % 10;
            num = "０１２３４５６７８９".substring(digit, digit + 1) + num;
            value /= 10;
        } while (value > 0);
        return num;
    }

    /**
     * Clears the sign bit so the result lies between 0 and limit - 1; limit must be positive.
     */
    public int random(int limit) {
        return (random.nextInt() & 0x7fffffff) % limit;
    }

    /**
     * Cuts text into pieces no wider than 216 pixels by dropping one character at a time from the
     * end, adding each piece as its own log line.
     */
    public void addWrappedLine(String text) {
        int size = text.length();
        int i = 0;
        int j;
        while (font.stringWidth(text.substring(i, size)) > 216) {
            j = size;
            do {
                j--;
            } while (font.stringWidth(text.substring(i, j)) > 216);
            textLines.addElement(text.substring(i, j));
            i = j;
        }
        textLines.addElement(text.substring(i));
    }

    /**
     * Returns to the title with the pointer on continue when a run is in progress, or on new game,
     * and queues the title track; flags 5 clear the screen and draw the title.
     */
    public void showTitleMenu() {
        showAlert("結束", "玩更多");
        dirtyFlags = 5;
        if ((saveData[1000] != 0) && (saveData[1000] != 31)) {
            cursorIndex = 1;
        } else {
            cursorIndex = 0;
        }
        cursorDrawY = 186;
        cursorSmoothY = 64 + cursorIndex * 24;
        screenState = 1;
        keyBuffer.setEnabled(false);
        keyBuffer.reset();
        pendingTrack = 0;
    }

    public void startStage(int id) {
        // Stage ids of 30 and up become 30, or 31 one time in three.
        if (id >= 30) {
            id = 30;
            if (random(100) < 33) {
                id++;
            }
        }
        stageIndex = id;
        loadImage(bossImageIds[id], 29);
        // Frame width comes from the boss sheet just loaded, so the slot must hold it before the
        // sizes are read.
        bossFramesWidth = images[29].getWidth() - 12;
        if (bossImageIds[id] >= 34) {
            bossFrameWidth = bossFramesWidth / 2;
        } else {
            bossFrameWidth = bossFramesWidth / 4;
        }
        bossHeight = images[29].getHeight();
        playerX = 0;
        playerY = 0;
        hitTimer = 0;
        scrollTick = 0;
        rowCounter = 0;
        // Stages 0 and 30 use theme 0 and track 2; other stages use theme id % 4 + 1 and track 3
        // when even, 1 when odd. Example: stage 7 gives theme 4 and track 1.
        if ((id != 0) && (id != 30)) {
            if ((id & 1) == 0) {
                pendingTrack = 3;
            } else {
                pendingTrack = 1;
            }
            bgTheme = id % 4 + 1;
        } else {
            bgTheme = 0;
            pendingTrack = 2;
        }
        fireCooldown = 0;
        for (int i = 0; i < 10; i++) {
            shotActive[i] = 0;
        }
        for (int i = 0; i < 64; i++) {
            objectKinds[i] = 0;
        }
        for (int i = 0; i < 32; i++) {
            effectActive[i] = 0;
        }
        // All shots, objects and bullets are cleared, and the player starts with 10 lives.
        lives = 10;
    }

    /**
     * Takes the first free shot slot, starting the shot just right of the player, and returns a
     * cooldown of 3; with all ten busy it returns the current cooldown unchanged.
     */
    public int fireShot(int counter) {
        for (int i = 0; i < 10; i++) {
            if (shotActive[i] == 0) {
                shotActive[i] = counter;
                shotX[i] = playerX + 3;
                shotY[i] = playerY;
                return 3;
            }
        }
        return fireCooldown;
    }

    /**
     * Processes every due row of the stage: a row is due when its time is below scrollTick - 150,
     * and is followed by either a negative command or three kind-and-x pairs. A command below 100
     * makes live enemies circle the boss; one of 100 or more takes a behaviour number for the
     * first object of that kind.
     */
    public void readStageRows() {
        int stage = stageIndex;
        if (stage > stageData.length) {
            stage = stageData.length - 1;
        }
        while (stageData[stage][rowCounter] < scrollTick - 150) {
            // A -1 after a time value ends the stage: the wall is spawned, and the fade-out starts
            // after a 30-frame pause.
            if (stageData[stage][rowCounter + 1] == -1) {
                spawnObject(14, 1, -150);
                fadeAmount = -150;
                screenState = 24;
                return;
            }
            rowCounter++;
            if (stageData[stage][rowCounter] < 0) {
                int kind = -stageData[stage][rowCounter];
                rowCounter++;
                if (kind < 100) {
                    for (int i = 0; i < 64; i++) {
                        if ((objectKinds[i] > 0) && (objectKinds[i] < 13) && (objectKinds[i] > -100)) {
                            objectBehaviour[i] = 10;
                            // Timers staggered by slot spread the circling enemies around the
                            // boss.
                            objectTimer[i] = i * 4;
                        }
                    }
                    continue;
                }
                int behaviour = stageData[stage][rowCounter];
                rowCounter++;
                for (int i = 0; i < 64; i++) {
                    if (objectKinds[i] == kind) {
                        objectBehaviour[i] = behaviour;
                        break;
                    }
                }
                continue;
            }
            // Row spawns start at y = -130; playerLevel decides whether the second and third pairs
            // are used, and all three are skipped over either way.
            spawnObject(stageData[stage][rowCounter], stageData[stage][rowCounter + 1], -130);
            rowCounter += 2;
            if (playerLevel > 0) {
                spawnObject(stageData[stage][rowCounter], stageData[stage][rowCounter + 1], -130);
            }
            rowCounter += 2;
            if (playerLevel > 1) {
                spawnObject(stageData[stage][rowCounter], stageData[stage][rowCounter + 1], -130);
            }
            rowCounter += 2;
        }
    }

    /**
     * Places an object at (x, y), both times 100 for fixed point. Slot 0 is kept for
     * kinds 14 and up, so the boss always lands there. Nothing happens when all 64 slots are
     * taken.
     */
    public void spawnObject(int kind, int x, int y) {
        // lastSpawnedKind follows new kinds other than the wall until a boss is recorded.
        if ((kind > 0) && (kind != 14) && (lastSpawnedKind < 100)) {
            lastSpawnedKind = kind;
        }
        for (int i = 0; i < 64; i++) {
            if (((i == 0) && (kind < 14)) || (objectKinds[i] != 0)) {
                continue;
            }
            objectKinds[i] = kind;
            if (objectKinds[i] != 0) {
                objectX[i] = x * 100;
                objectY[i] = y * 100;
                objectDelay[i] = 0;
                objectTimer[i] = 0;
                if (objectKinds[i] < 100) {
                    objectFrame[i] = kind - 1;
                    objectHealth[i] = enemyHealthTable[objectFrame[i]];

                    // x speed comes from the table with a random sign; a positive y speed is
                    // doubled.
                    objectVelX[i] = enemyAccelTable[objectFrame[i] * 3] * 100;
                    if ((objectVelX[i] > 0) && (random(2) == 0)) {
                        objectVelX[i] = -objectVelX[i];
                    }

                    objectVelY[i] = enemyAccelTable[objectFrame[i] * 3 + 1] * 100;
                    if (objectVelY[i] > 0) {
                        objectVelY[i] = objectVelY[i] * 4 / 2;
                    }
                    objectAccel[i] = enemyAccelTable[objectFrame[i] * 3 + 2];
                    objectBehaviour[i] = enemyBehaviourTable[objectFrame[i]];
                    switch (objectKinds[i]) {
                        case 8:
                            // Kind 8 aims its x speed at the player, arriving in about 16 frames.
                            objectVelX[i] = (playerX * 100 - objectX[i]) / 16;
                            break;
                        default:
                            break;
                    }
                    switch (objectBehaviour[i]) {
                        case 12:
                            // Behaviour 12 aims at the player over 12 frames, using ±5 when
                            // already aligned, and starts falling fast; it fires once its speed
                            // has slowed to 0.
                            objectVelX[i] = (playerX * 100 - objectX[i]) / 12;
                            if (objectVelX[i] == 0) {
                                if (objectX[i] < 0) {
                                    objectVelX[i] = 5;
                                } else {
                                    objectVelX[i] = -5;
                                }
                            }
                            objectVelY[i] = 1100;
                            break;
                        default:
                            break;
                    }
                } else {
                    // Bosses start on frame 0, drifting down by 200 beyond the scroll, with health
                    // and behaviour from the boss tables.
                    objectFrame[i] = 0;
                    objectHealth[i] = itemHealthTable[objectKinds[i] % 100];
                    objectVelX[i] = 0;
                    objectVelY[i] = 200;
                    objectAccel[i] = 0;
                    objectBehaviour[i] = itemBehaviourTable[objectKinds[i] - 100];
                }
            }
            break;
        }
    }

    /**
     * Moves and animates every object and bullet for one frame, lets them fire, tests them against
     * the player, queues them for drawing and finally sorts the frame's draw list.
     */
    public void updateObjects() {
        for (int i = 0; i < 64; i++) {
            if (objectKinds[i] > 0) {
                int prevX = objectX[i];
                objectX[i] += objectVelX[i];
                // Behaviour 9 ignores the ±32 side walls; other behaviours are held at them and
                // have their x speed turned back inward.
                if (objectBehaviour[i] != 9) {
                    if (objectX[i] < -3200) {
                        objectX[i] = -3200;
                        if (objectVelX[i] < 0) {
                            objectVelX[i] = -objectVelX[i];
                        }
                    }
                    if (objectX[i] > 3200) {
                        objectX[i] = 3200;
                        if (objectVelX[i] > 0) {
                            objectVelX[i] = -objectVelX[i];
                        }
                    }
                }
                // The extra 200 moves everything with the scroll; leaving the field downward or
                // far upward frees the slot.
                objectY[i] += objectVelY[i] + 200;
                if (objectY[i] > 8500) {
                    objectKinds[i] = 0;
                } else if (objectY[i] < -16500) {
                    objectKinds[i] = 0;
                } else {
                    switch (objectBehaviour[i] & 0xff) {
                        case 1: {
                            // Behaviour 1: stops descending at -32 and starts sliding if it had no
                            // x speed.
                            if (objectY[i] > -3200) {
                                objectY[i] = -3200;
                                if (objectVelX[i] == 0) {
                                    objectVelX[i] = 100;
                                }
                            }
                            break;
                        }
                        case 2: {
                            // Behaviour 2: rises ever faster, which takes it off the top.
                            if (objectVelY[i] > -200) {
                                objectVelY[i] = -200;
                            }
                            objectVelY[i] -= 100;
                            break;
                        }
                        case 3: {
                            // Behaviour 3: moves away from the player's x at 2 a frame and hops
                            // between heights -32 and -45 at random speeds.
                            if (objectX[i] < playerX * 100) {
                                objectVelX[i] = -200;
                            }
                            if (objectX[i] > playerX * 100) {
                                objectVelX[i] = 200;
                            }
                            if (objectX[i] == playerX * 100) {
                                if (objectX[i] < 0) {
                                    objectVelX[i] = 200;
                                } else {
                                    objectVelX[i] = -200;
                                }
                            }
                            if (objectY[i] > -3200) {
                                objectVelY[i] = -100 - 4 * (200 + random(200)) / 2;
                            }
                            if (objectY[i] < -4500) {
                                objectVelY[i] = 400 * random(2) / 2 + 100;
                            }
                            break;
                        }
                        case 4: {
                            // Behaviour 4: steers both speeds toward the player by steps of 100
                            // and never goes below -16.
                            if ((objectVelY[i] < (playerY - objectY[i])) && (objectVelY[i] < 300)) {
                                objectVelY[i] += 100;
                            }
                            if ((objectVelY[i] > (playerY - objectY[i])) && (objectVelY[i] > -500)) {
                                objectVelY[i] -= 100;
                            }
                            if (objectY[i] > -1600) {
                                objectY[i] = -1600;
                            }
                            if (objectVelX[i] < (playerX * 100 - objectX[i])) {
                                objectVelX[i] += 100;
                            }
                            if (objectVelX[i] > (playerX * 100 - objectX[i])) {
                                objectVelX[i] -= 100;
                            }
                            break;
                        }
                        case 5: {
                            // Behaviour 5 also steers vertically by steps of 50, then falls into
                            // behaviour 6's horizontal steering by 120 within ±300.
                            if ((objectVelY[i] < (playerY * 100 - objectY[i])) && (objectVelY[i] < 300)) {
                                objectVelY[i] += 50;
                            }
                            if ((objectVelY[i] > (playerY * 100 - objectY[i])) && (objectVelY[i] > -500)) {
                                objectVelY[i] -= 50;
                            }
                        }
                        // falls through
                        case 6: {
                            if ((objectVelX[i] < (playerX * 100 - objectX[i])) && (objectVelX[i] < 300)) {
                                objectVelX[i] += 120;
                            }
                            if ((objectVelX[i] > (playerX * 100 - objectX[i])) && (objectVelX[i] > -300)) {
                                objectVelX[i] -= 120;
                            }
                            break;
                        }
                        case 7: {
                            // Behaviour 7: hops like behaviour 3 and picks a random x speed each
                            // frame during 16-frame windows.
                            if (objectY[i] > -3000) {
                                objectVelY[i] = -100 - 4 * (200 + random(200)) / 2;
                            }
                            if (objectY[i] < -4500) {
                                objectVelY[i] = 400 * random(2) / 2 + 100;
                            }
                            if ((objectTimer[i] & 0x10) == 0) {
                                objectVelX[i] = random(700) - 350;
                            }
                            break;
                        }
                        case 8: {
                            // Behaviour 8: moves away from the player's x at 1 a frame.
                            if (objectX[i] < playerX * 100) {
                                objectVelX[i] = -100;
                            }
                            if (objectX[i] > playerX * 100) {
                                objectVelX[i] = 100;
                            }
                            if (objectX[i] == playerX * 100) {
                                if (objectX[i] < 0) {
                                    objectVelX[i] = 160;
                                } else {
                                    objectVelX[i] = -160;
                                }
                            }
                            break;
                        }
                        case 9: {
                            // Behaviour 9: speeds follow the sine table over 32 frames, tracing a
                            // loop about 2 units a frame fast.
                            int sinIndex = objectTimer[i] % 32;
                            objectVelX[i] = sinTable[sinIndex * 2 + 1] / 20;
                            objectVelY[i] = sinTable[sinIndex * 2] / 20;
                            break;
                        }
                        case 10: {
                            // Circle around the boss in slot 0 while it lives.
                            if (objectKinds[0] != 100) {
                                if (objectBehaviour[0] == 2) {
                                    objectBehaviour[i] = 2;
                                } else {
                                    objectBehaviour[i] = 6;
                                    objectVelY[i] = 200;
                                }
                            } else {
                                // Orbits slot 0 on a radius of 16 units, 6 units up; when the boss
                                // is gone it leaves with it or turns into a falling chaser.
                                int sinIndex = objectTimer[i] % 32;
                                objectX[i] = objectX[0] + sinTable[sinIndex * 2] * 100 / 256;
                                objectY[i] = objectY[0] + sinTable[sinIndex * 2 + 1] * 100 / 256 - 600;
                            }
                            break;
                        }
                        case 11: {
                            // Behaviour 11: sways sideways on a 32-frame cycle while drifting down
                            // at 1.2 a frame overall.
                            int sinIndex = (objectTimer[i] * 2) % sinTable.length;
                            objectVelX[i] = sinTable[sinIndex + 1] / 16;
                            objectVelY[i] = -80;
                            break;
                        }
                        case 12: {
                            // Behaviour 12 fires an aimed bullet at the frame its vertical speed
                            // reaches 0, then keeps slowing upward.
                            if (objectVelY[i] == 0) {
                                spawnEnemyShot(objectX[i] / 100, objectY[i] / 100);
                            }
                            objectVelY[i] -= 100;
                            break;
                        }
                        case 13: {
                            // Behaviour 13: chases the player's x in steps of 150, hovers between
                            // -35 and -60, and leaves upward after 100 frames.
                            if (objectVelX[i] < (playerX * 100 - objectX[i])
                                    && objectVelX[i] < 300) {
                                objectVelX[i] += 150;
                            }
                            if (objectVelX[i] > (playerX * 100 - objectX[i])
                                    && objectVelX[i] > -300) {
                                objectVelX[i] -= 150;
                            }
                            if (objectY[i] > -3500) {
                                if (objectVelY[i] > 0) {
                                    objectVelY[i] = 0;
                                }
                                objectVelY[i] -= 150;
                            }
                            if (objectTimer[i] > 100) {
                                objectVelY[i] -= 150;
                            } else {
                                if (objectY[i] < -6000) {
                                    objectVelY[i] += 100;
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    objectTimer[i]++;
                    switch (objectKinds[i]) {
                        case 10: {
                            // Kind 10 alternates frames every four frames and fires eight bullets
                            // 45 degrees apart every 20 frames.
                            objectFrame[i] = 9 + ((objectTimer[i] >> 2) & 1);
                            if (objectTimer[i] % 20 == 5) {
                                spawnShot(0, objectX[i] / 100, objectY[i] / 100);
                                spawnShot(8, objectX[i] / 100, objectY[i] / 100);
                                spawnShot(24, objectX[i] / 100, objectY[i] / 100);
                                spawnShot(16, objectX[i] / 100, objectY[i] / 100);
                                spawnShot(4, objectX[i] / 100, objectY[i] / 100);
                                spawnShot(28, objectX[i] / 100, objectY[i] / 100);
                                spawnShot(20, objectX[i] / 100, objectY[i] / 100);
                                spawnShot(12, objectX[i] / 100, objectY[i] / 100);
                            }
                            break;
                        }
                        case 100: {
                            // Boss 100 waits with its timer held at 48 until it comes below -60,
                            // then spends 32 frames firing a turning spiral of one bullet a frame
                            // and 32 frames resting on frame 0.
                            if (objectY[i] < -6000) {
                                objectTimer[i] = 48;
                            } else {
                                if ((objectTimer[i] & 0x20) == 0) {
                                    objectFrame[i] = objectTimer[i] % 3 + 1;
                                    spawnShot((objectTimer[i] % 16) * 2, objectX[i] / 100, objectY[i] / 100);
                                } else {
                                    objectFrame[i] = 0;
                                }
                            }
                            break;
                        }
                        case 101: {
                            objectFrame[i] = (objectFrame[i] + 1) % 4;
                            if ((objectY[i] > -4000) && ((objectTimer[i] & 3) == 0)) {
                                spawnShot(0, objectX[i] / 100, objectY[i] / 100);
                            }
                            break;
                        }
                        case 102: {
                            objectFrame[i] = (objectFrame[i] + 1) % 4;
                            // A hit adds 8192 to the timer, and each 8192 taken off fires one
                            // volley, so these bosses answer each hit once.
                            if (objectTimer[i] >= 8192) {
                                spawnShot(2 - random(3), objectX[i] / 100, objectY[i] / 100);
                                spawnShot(30 + random(2), objectX[i] / 100, objectY[i] / 100);
                                objectTimer[i] -= 8192;
                            }
                            break;
                        }
                        case 103: {
                            objectFrame[i] = (objectFrame[i] + 1) % 4;
                            if (objectTimer[i] >= 8192) {
                                spawnShot(0, objectX[i] / 100, objectY[i] / 100);
                                spawnShot(1, objectX[i] / 100, objectY[i] / 100);
                                spawnShot(31, objectX[i] / 100, objectY[i] / 100);
                                objectTimer[i] -= 8192;
                            }
                            break;
                        }
                        case 104: {
                            objectFrame[i] = (objectFrame[i] + 1) % 4;
                            if (objectTimer[i] >= 8192) {
                                spawnShot(0, objectX[i] / 100, objectY[i] / 100);
                                objectTimer[i] -= 8192;
                            }
                            break;
                        }
                        case 105: {
                            // After a hit these bosses show the hurt frame and fire a spread a few
                            // frames later, taking the 8192 back off together with those frames.
                            if (objectTimer[i] >= 8192) {
                                objectFrame[i] = 1;
                                if (objectTimer[i] % 8192 == 3) {
                                    objectTimer[i] -= 8195;
                                    spawnShot(0, objectX[i] / 100, objectY[i] / 100);
                                    spawnShot(2, objectX[i] / 100, objectY[i] / 100);
                                    spawnShot(30, objectX[i] / 100, objectY[i] / 100);
                                }
                                break;
                            }
                            // Otherwise they fire an aimed bullet on one in three of every
                            // fifteenth frame.
                            if (objectTimer[i] % 15 == 0 && random(3) == 0) {
                                objectFrame[i] = 1;
                                spawnEnemyShot(objectX[i] / 100, objectY[i] / 100);
                                break;
                            }
                            objectFrame[i] = 0;
                            break;
                        }
                        case 106: {
                            if (objectTimer[i] >= 8192) {
                                objectFrame[i] = objectTimer[i] & 1;
                                if (objectTimer[i] % 8192 == 9) {
                                    objectTimer[i] -= 8201;
                                    spawnShot(0, objectX[i] / 100, objectY[i] / 100);
                                    spawnShot(1, objectX[i] / 100, objectY[i] / 100);
                                    spawnShot(2, objectX[i] / 100, objectY[i] / 100);
                                    spawnShot(30, objectX[i] / 100, objectY[i] / 100);
                                    spawnShot(31, objectX[i] / 100, objectY[i] / 100);
                                }
                                break;
                            }
                            if (objectTimer[i] % 15 == 0 && random(3) == 0) {
                                objectFrame[i] = 1;
                                spawnEnemyShot(objectX[i] / 100, objectY[i] / 100);
                                break;
                            }
                            objectFrame[i] = 0;
                            break;
                        }
                        default:
                            break;
                    }
                    // Bounce of the height offset.
                    if ((objectDelay[i] != 0) || (objectAccel[i] != 0)) {
                        objectDelay[i] += objectAccel[i];
                        if (objectDelay[i] < 0) {
                            objectDelay[i] = 0;
                            objectAccel[i] = -objectAccel[i] * 9 / 10;
                        } else {
                            objectAccel[i]--;
                        }
                    }
                    if (objectKinds[i] != 0) {
                        queueDraw(objectX[i] / 100, objectY[i] / 100, i + 10 + 1);
                        // The player test spans the object's x from last frame to this one, so a
                        // fast object cannot skip past.
                        if (hitTest(objectKinds[i], objectX[i] / 100, objectY[i] / 100, prevX / 100, objectY[i] / 100 - 2)) {
                            // Kind 13 gives a life instead of damage; other enemies touching the
                            // player score as if killed and turn into their next kind.
                            if (objectKinds[i] == 13) {
                                objectKinds[i] = 0;
                                lives++;
                            } else if (objectKinds[i] < 100) {
                                try {
                                    scoreEarned += enemyScoreTable[objectKinds[i] - 1];
                                    spawnHitEffect(objectX[i] / 100 + 1, objectY[i] / 100, 0);
                                    objectKinds[i] = nextKindTable[objectKinds[i] - 1];
                                    if (objectKinds[i] > 0) {
                                        objectFrame[i] = objectKinds[i] - 1;
                                        objectHealth[i] = enemyHealthTable[objectFrame[i]];
                                        objectTimer[i] = 0;
                                        objectBehaviour[i] = enemyBehaviourTable[objectFrame[i]];
                                        if (objectKinds[i] == 2) {
                                            objectDelay[i] = 0;
                                            objectAccel[i] = 0;
                                            objectVelX[i] = 0;
                                            spawnObject(2, objectX[i] / 100, objectY[i] / 100 - 12);
                                            objectTimer[i] = 16;
                                        }
                                    }
                                } catch (Exception ex) {
                                }
                            }
                        }
                    }
                }
            } else if (objectKinds[i] < 0) {
                // Hit effect animation
                objectY[i] += 200;
                // Hit effects drop 2 a frame and show frames 1 to 4 before the slot is freed.
                objectFrame[i]++;
                if (objectFrame[i] == 5) {
                    objectKinds[i] = 0;
                } else {
                    queueDraw(objectX[i] / 100, objectY[i] / 100, i + 10 + 1);
                }
            }
        }
        for (int i = 0; i < 32; i++) {
            if (effectActive[i] > 0) {
                // Bullets are tested over the segment from last frame's position to this one.
                int px = effectX[i] / 512;
                int py = effectY[i] / 512;
                effectX[i] += effectVelX[i];
                effectY[i] += effectVelY[i] + 1024;
                int tx = effectX[i] / 512;
                int ty = effectY[i] / 512;
                // Out of bounds
                if (ty > 85) {
                    effectActive[i] = 0;
                }
                if (ty < -85) {
                    effectActive[i] = 0;
                }
                if (tx < -64 || tx > 64) {
                    effectActive[i] = 0;
                }
                if (effectActive[i] != 0) {
                    queueDraw(tx, ty, i + 10 + 64 + 1);
                    if (hitTest(0, tx, ty, px, py)) {
                        effectActive[i] = 0;
                    }
                }
            }
        }
        // Sorting happens once all sprites of the frame are queued.
        flushDraws();
    }

    /**
     * Tests the player against an object moving from (ox0, oy0) to (ox, oy) in either direction,
     * only while hitTimer is 0; kind 14 never hits and kind 13 uses a wider box and causes no
     * damage. Damage starts a 4-frame hit and costs a life, and the last life starts the fade-out.
     */
    public boolean hitTest(int obj, int ox, int oy, int ox0, int oy0) {
        if (hitTimer == 0) {
            if (obj == 14) {
                return false;
            }
            boolean hitX;
            boolean hitY;
            if (obj == 13) {
                hitX = ((playerX >= ox - 6) && (playerX <= ox0 + 6)) || ((playerX <= ox + 6) && (playerX >= ox0 - 6));
                hitY = ((playerY >= oy - 3) && (playerY <= oy0 + 3)) || ((playerY <= oy + 3) && (playerY >= oy0 - 3));
            } else {
                hitX = ((playerX >= ox - 1) && (playerX <= ox0 + 1)) || ((playerX <= ox + 1) && (playerX >= ox0 - 1));
                hitY = ((playerY >= oy - 2) && (playerY <= oy0 + 2)) || ((playerY <= oy + 2) && (playerY >= oy0 - 2));
            }
            if (hitX && hitY) {
                if (obj != 13) {
                    hitTimer = 4;
                    lives--;
                    if (lives <= 0) {
                        lives = 0;
                        fadeAmount = 0;
                        screenState = 24;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a bullet in the first free slot, moving at angle * 11.25 degrees at 8 units a frame;
     * with all 32 busy nothing happens. Example: angle 8 gives x speed 4096 and y speed 0.
     */
    public void spawnShot(int angle, int ox, int oy) {
        for (int i = 0; i < 32; i++) {
            if (effectActive[i] == 0) {
                effectActive[i] = 1;
                effectX[i] = ox * 512;
                effectY[i] = oy * 512;
                effectVelX[i] = sinTable[angle * 2];
                effectVelY[i] = sinTable[angle * 2 + 1];
                return;
            }
        }
    }

    /**
     * Scaling by 128 keeps precision for the division, and the speed is normalised to 4096, 8
     * units a frame.
     */
    public void spawnEnemyShot(int ox, int oy) {
        // Aimed at the player.
        int dx = (playerX - ox) * 128;
        int dy = (playerY - 8 - oy) * 128;
        // A target on the spot gets a small downward vector so the length is not zero.
        if ((dx == 0) && (dy == 0)) {
            dy = 1;
        }
        int len = vectorLength(dx, dy);
        for (int i = 0; i < 32; i++) {
            if (effectActive[i] != 0) {
                continue;
            }
            effectActive[i] = 1;
            effectX[i] = ox * 512;
            effectY[i] = oy * 512;
            effectVelX[i] = 4096 * dx / len;
            effectVelY[i] = 4096 * dy / len;
            break;
        }
    }

    /**
     * Integer square root of x^2 + y^2 by Newton steps from |x| + |y|, stopping when a step stops
     * shrinking. Example: 384 and 512 go 896, 676, 640 and return 640.
     */
    public int vectorLength(int ox, int oy) {
        int c = ox * ox + oy * oy;
        if (c <= 1) {
            return c;
        }
        int t;
        if (ox > 0) {
            t = ox;
        } else {
            t = -ox;
        }
        if (oy > 0) {
            t += oy;
        } else {
            t -= oy;
        }
        int lt;
        do {
            lt = t;
            t = (c / t + t) / 2;
        } while (t < lt);
        return lt;
    }

    /**
     * Does the player's part of a stage frame: clears the depth buckets, scrolls the background,
     * handles pause, hit timing, automatic fire and movement, and queues the player and shots.
     */
    public void advanceFrame(int anykey, boolean keyHeld) {
        clearZBuckets();
        scrollTick += 4;
        updateBackground();
        if (fireCooldown > 0) {
            fireCooldown--;
        }
        if (anykey == 17) {
            showAlert("再開", null);
            MidiPlayer.stopCurrent();
            resumeState = screenState;
            screenState = 25;
        }
        // With no lives left, the held flags are cleared so the player stops moving and keeps
        // firing no more... than the cooldown allows.
        if (lives == 0) {
            KeyBuffer.upPressed = false;
            KeyBuffer.leftPressed = false;
            KeyBuffer.rightPressed = false;
            KeyBuffer.downPressed = false;
            KeyBuffer.firePressed = false;
        } else if (hitTimer > 0) {
            hitTimer--;
            // After the 4-frame hit frame comes 10 frames of blinking during which hits are not
            // tested.
            if (hitTimer == 0) {
                hitTimer = -10;
            }
        }
        // Auto fire unless the fire key is held.
        if (!KeyBuffer.firePressed) {
            if ((hitTimer <= 0) && (fireCooldown == 0)) {
                fireCooldown = fireShot(2);
            }
        } else {
            fireCooldown = 0;
        }
        if (KeyBuffer.leftPressed) {
            // Left moves 3 and right only 2; x is kept within ±33.
            playerX -= 3;
            if (playerX < -33) {
                playerX = -33;
            }
        }
        if (KeyBuffer.rightPressed) {
            playerX += 2;
            if (playerX > 33) {
                playerX = 33;
            }
        }
        int minY = -20;
        if (KeyBuffer.upPressed) {
            playerY -= 3;
        }
        if (playerY < minY) {
            playerY = minY;
        }
        // The lower limit follows the diagonal y = 40 + x; pushing down against it left of centre
        // nudges the player right by 1.
        int maxY = 40 + playerX;
        if (KeyBuffer.downPressed) {
            playerY += 3;
            if ((playerY > maxY) && (playerX < 0)) {
                playerX++;
            }
        }
        if (playerY > maxY) {
            playerY = maxY;
        }
        playerAnimTimer++;
        if (hitTimer < 0) {
            // Blink while invulnerable.
            hitTimer++;
            // Blinking draws the player only on even hitTimer values.
            if ((hitTimer & 1) == 0) {
                queueDraw(playerX, playerY, 0);
            }
        } else {
            queueDraw(playerX, playerY, 0);
        }
        for (int i = 0; i < 10; i++) {
            if (shotActive[i] != 0) {
                // Shots at -1 are still drawn this frame.
                queueDraw(shotX[i], shotY[i], i + 1);
            }
        }
    }

    /**
     * Moves shots up by 14 and tests each against objects; a shot stops at the first enemy it
     * hits, bosses take the hit if in range, and killing a boss ends the stage.
     */
    public void checkShotHits() {
        for (int i = 0; i < 10; i++) {
            if (shotActive[i] < 0) {
                shotActive[i] = 0;
            }
            if (shotActive[i] > 0) {
                shotY[i] -= 14;
                // The screen x of a shot is 99 + 2(x - y); this frees it once that is near the
                // right edge.
                if ((shotX[i] - shotY[i]) * 2 + 105 >= 240) {
                    shotActive[i] = 0;
                } else {
                    for (int j = 0; j < 64; j++) {
                        // Shots pass the wall, dead objects and objects bounced 32 or higher.
                        if ((objectKinds[j] > 0) && (objectKinds[j] != 14) && (objectHealth[j] > 0) && (objectDelay[j] < 32)) {
                            int dx = shotX[i] - objectX[j] / 100;
                            int dy = shotY[i] - objectY[j] / 100;
                            if (objectKinds[j] < 100) {
                                // Enemy box: x within ±6, y from -12 to 20 from the enemy.
                                // Example: an enemy at (5, -20) and a shot at (8, -10) give 3 and
                                // 10, a hit.
                                if ((dx > -6) && (dx < 6) && (dy > -12) && (dy < 20)) {
                                    scoreEarned += 10;
                                    // -1 keeps the shot drawn this frame; checkShotHits clears
                                    // it next frame.
                                    shotActive[i] = -1;
                                    objectHealth[j]--;
                                    spawnHitEffect(objectX[j] / 100 + 1, objectY[j] / 100, 0);
                                    if (objectHealth[j] == 0) {
                                        // Kind 1 fires back an aimed bullet when killed.
                                        if (objectKinds[j] == 1) {
                                            spawnEnemyShot(objectX[j] / 100, objectY[j] / 100);
                                        }
                                        scoreEarned += enemyScoreTable[objectKinds[j] - 1];
                                        objectKinds[j] = nextKindTable[objectKinds[j] - 1];
                                        if (objectKinds[j] > 0) {
                                            objectFrame[j] = objectKinds[j] - 1;
                                            objectHealth[j] = enemyHealthTable[objectFrame[j]];
                                            objectTimer[j] = 0;
                                            objectBehaviour[j] = enemyBehaviourTable[objectFrame[j]];
                                            if (objectKinds[j] == 2) {
                                                objectDelay[j] = 0;
                                                objectAccel[j] = 0;
                                                objectVelX[j] = 0;
                                                spawnObject(2, objectX[j] / 100, objectY[j] / 100 - 12);
                                                objectTimer[j] = 16;
                                            }
                                        }
                                    }
                                    break;
                                }
                            } else if ((objectKinds[j] == 100) && (objectFrame[j] == 0)) {
                                if ((dx > -8) && (dx < 2) && (dy > -4) && (dy < 12)) {
                                    shotActive[i] = -1;
                                    objectHealth[j]--;
                                    spawnHitEffect(shotX[i] + 2, objectY[j] / 100, 30);
                                    if (objectTimer[j] < 8192) {
                                        objectTimer[j] = 8192;
                                    } else {
                                        objectTimer[j] += 8192;
                                    }
                                    if (objectHealth[j] == 0) {
                                        scoreEarned += itemScoreTable[objectKinds[j] - 100];
                                        objectKinds[j] = 0;
                                        fadeAmount = -150;
                                        spawnObject(14, 1, -150);
                                        screenState = 24;
                                    }
                                }
                            } else if ((dx > -14) && (dx < 8) && (dy > -4) && (dy < 18)) {
                                shotActive[i] = -1;
                                objectHealth[j]--;
                                // The wider box applies to other bosses and to boss 100 on its
                                // firing frames, where a hit costs it three.
                                if (objectKinds[j] == 100) {
                                    objectHealth[j]--;
                                    objectHealth[j]--;
                                }
                                spawnHitEffect(shotX[i] + 2, objectY[j] / 100, 30);
                                // The boss timer is raised to at least 8192, then by 8192 per
                                // extra hit, which the boss code uses to answer.
                                if (objectTimer[j] < 8192) {
                                    objectTimer[j] = 8192;
                                } else {
                                    objectTimer[j] += 8192;
                                }
                                if (objectHealth[j] <= 0) {
                                    scoreEarned += itemScoreTable[objectKinds[j] - 100];
                                    objectKinds[j] = 0;
                                    fadeAmount = -150;
                                    spawnObject(14, 1, -150);
                                    screenState = 24;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the first free slot from 1 on, keeping slot 0 for the boss; delay is the height the
     * spark is drawn at.
     */
    public void spawnHitEffect(int ox, int oy, int delay) {
        for (int i = 1; i < 64; i++) {
            if (objectKinds[i] == 0) {
                objectKinds[i] = -1;
                objectFrame[i] = 0;
                objectX[i] = ox * 100;
                objectY[i] = oy * 100;
                objectDelay[i] = delay;
                return;
            }
        }
    }

    public void clearZBuckets() {
        for (int i = 0; i < 130; i++) {
            zBuckets[i] = 0;
        }
        zSortCount = 0;
    }

    /**
     * Depth depends only on x, clamped to ±64 and shifted to 0 to 128; oy is not used.
     */
    public int zIndexOf(int ox, int oy) {
        int z = ox;
        if (z < -64) {
            z = -64;
        }
        if (z > 64) {
            z = 64;
        }
        return z + 64;
    }

    /**
     * Counts the sprite in bucket depth + 1, so after the prefix sum each bucket holds the start
     * index of its depth.
     */
    public void queueDraw(int ox, int oy, int obj) {
        renderOrder[zSortCount] = obj;
        zSortCount++;
        zBuckets[zIndexOf(ox, oy) + 1]++;
    }

    public void flushDraws() {
        // Counting sort of the queued sprites by depth.
        int sum = 0;
        // Prefix sum: a bucket now holds how many queued sprites lie at smaller depths. Example:
        // one sprite at depth 54 and two at 64 give starts 0 and 1.
        for (int i = 0; i < 129; i++) {
            sum += zBuckets[i];
            zBuckets[i] = sum;
        }
        // Each sprite goes to the next free index of its depth, so sprites at one depth keep queue
        // order and smaller x is drawn first. Screen x is a base plus 2(x - y), and screen y a
        // base plus x + y.
        for (int i = 0; i < zSortCount; i++) {
            if (renderOrder[i] == 0) {
                // Walking alternates frame 0 with frame 1 or 2; frame 3 shows right after firing
                // and frame 4 during a hit.
                int animFrame = playerAnimTimer / 2 & 1;
                if (animFrame != 0) {
                    animFrame = (playerAnimTimer / 4 & 1) + 1;
                }
                if (fireCooldown > 1) {
                    animFrame = 3;
                }
                if (hitTimer > 0) {
                    animFrame = 4;
                }
                int drawIndex = zBuckets[zIndexOf(playerX, playerY)];
                zBuckets[zIndexOf(playerX, playerY)]++;
                drawKind[drawIndex] = 5;
                drawX[drawIndex] = 72 + (playerX - playerY) * 2;
                drawY[drawIndex] = 110 + playerY + playerX;
                drawSrcX[drawIndex] = spriteFrames[animFrame][0];
                drawSrcY[drawIndex] = spriteFrames[animFrame][1];
                drawW[drawIndex] = spriteFrames[animFrame][2];
                drawH[drawIndex] = spriteFrames[animFrame][3];
                shadowMode[drawIndex] = 0;
                shadowX[drawIndex] = 76 + (playerX - playerY) * 2;
                shadowY[drawIndex] = 148 + playerX + playerY;
            } else if (renderOrder[i] < 11) {
                int shot = renderOrder[i] - 1;
                int animFrame = 5;
                int drawIndex = zBuckets[zIndexOf(shotX[shot], shotY[shot])];
                zBuckets[zIndexOf(shotX[shot], shotY[shot])]++;
                drawKind[drawIndex] = 5;
                drawX[drawIndex] = 99 + (shotX[shot] - shotY[shot]) * 2;
                drawY[drawIndex] = 129 + shotY[shot] + shotX[shot] - spriteFrames[animFrame][3];
                drawSrcX[drawIndex] = spriteFrames[animFrame][0];
                drawSrcY[drawIndex] = spriteFrames[animFrame][1];
                drawW[drawIndex] = spriteFrames[animFrame][2];
                drawH[drawIndex] = spriteFrames[animFrame][3];
                shadowMode[drawIndex] = 1;
                shadowX[drawIndex] = 99 + (shotX[shot] - shotY[shot]) * 2;
                shadowY[drawIndex] = 147 + shotX[shot] + shotY[shot];
            } else if (renderOrder[i] < 75) {
                int obj = renderOrder[i] - 10 - 1;
                int objKind = objectKinds[obj];
                int drawIndex = zBuckets[zIndexOf(objectX[obj] / 100, objectY[obj] / 100)];
                zBuckets[zIndexOf(objectX[obj] / 100, objectY[obj] / 100)]++;
                // Hit effects come from images[7], 28x28 frames from frame 1 on, drawn at their
                // height.
                if (objKind < 0) {
                    drawKind[drawIndex] = 7;
                    drawX[drawIndex] = 81 + (objectX[obj] / 100 - objectY[obj] / 100) * 2;
                    drawY[drawIndex] = 125 + objectY[obj] / 100 + objectX[obj] / 100 - objectDelay[obj];
                    drawSrcX[drawIndex] = (objectFrame[obj] - 1) * 28;
                    drawSrcY[drawIndex] = 0;
                    drawW[drawIndex] = 28;
                    drawH[drawIndex] = 28;
                    shadowMode[drawIndex] = -1;
                } else if (objKind == 14) {
                    // End-of-stage wall
                    drawKind[drawIndex] = -1;
                    shadowMode[drawIndex] = 5;
                    shadowX[drawIndex] = 44 + (objectX[obj] / 100 - objectY[obj] / 100) * 2;
                    shadowY[drawIndex] = 166 + objectY[obj] / 100 + objectX[obj] / 100;
                } else if (objKind < 100) {
                    int frame = objectFrame[obj];
                    // Enemy frames come from images[6], seven 32x32 frames to a row.
                    drawKind[drawIndex] = 6;
                    drawX[drawIndex] = 73 + (objectX[obj] / 100 - objectY[obj] / 100) * 2;
                    drawY[drawIndex] = 120 + objectY[obj] / 100 + objectX[obj] / 100 - objectDelay[obj];
                    drawSrcX[drawIndex] = frame % 7 * 32;
                    drawSrcY[drawIndex] = frame / 7 * 32;
                    drawW[drawIndex] = 32;
                    drawH[drawIndex] = 32;
                    shadowMode[drawIndex] = 2;
                    shadowX[drawIndex] = 77 + (objectX[obj] / 100 - objectY[obj] / 100) * 2;
                    shadowY[drawIndex] = 146 + objectY[obj] / 100 + objectX[obj] / 100;
                } else {
                    // Boss frames are bossFrameWidth wide and laid out side by side in
                    // images[29].
                    drawKind[drawIndex] = 29;
                    drawX[drawIndex] = 95 - bossFrameWidth / 2 + (objectX[obj] / 100 - objectY[obj] / 100) * 2;
                    drawY[drawIndex] = 155 - bossHeight + objectY[obj] / 100 + objectX[obj] / 100 - objectDelay[obj];
                    drawSrcX[drawIndex] = objectFrame[obj] * bossFrameWidth;
                    drawSrcY[drawIndex] = 0;
                    drawW[drawIndex] = bossFrameWidth;
                    drawH[drawIndex] = bossHeight;
                    // Boss 100 at rest gets the small shadow; other bosses and boss 100 firing get
                    // one sized to the frame.
                    if ((objKind == 100) && (objectFrame[obj] == 0)) {
                        shadowMode[drawIndex] = 2;
                        shadowX[drawIndex] = 95 - bossFrameWidth * 3 / 16 + (objectX[obj] / 100 - objectY[obj] / 100) * 2;
                        shadowY[drawIndex] = 143 - bossHeight * 3 / 16 + objectY[obj] / 100 + objectX[obj] / 100;
                    } else {
                        shadowMode[drawIndex] = 3;
                        shadowX[drawIndex] = 95 - bossFrameWidth * 3 / 8 + (objectX[obj] / 100 - objectY[obj] / 100) * 2;
                        shadowY[drawIndex] = 143 - bossHeight * 3 / 16 + objectY[obj] / 100 + objectX[obj] / 100;
                    }
                }
            } else {
                try {
                    int eff = renderOrder[i] - 10 - 64 - 1;
                    int drawIndex = zBuckets[zIndexOf(effectX[eff] / 512, effectY[eff] / 512)];
                    zBuckets[zIndexOf(effectX[eff] / 512, effectY[eff] / 512)]++;
                    // Bullets use the 12x12 sprite right of the boss frames.
                    drawKind[drawIndex] = 29;
                    drawX[drawIndex] = 83 + (effectX[eff] - effectY[eff]) * 2 / 512;
                    drawY[drawIndex] = 143 + (effectY[eff] + effectX[eff]) / 512 - 16;
                    drawSrcX[drawIndex] = bossFramesWidth;
                    drawSrcY[drawIndex] = 0;
                    drawW[drawIndex] = 12;
                    drawH[drawIndex] = 12;
                    shadowMode[drawIndex] = 4;
                    shadowX[drawIndex] = 91 + (effectX[eff] - effectY[eff]) * 2 / 512;
                    shadowY[drawIndex] = 152 + (effectX[eff] + effectY[eff]) / 512;
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Recomputes the scrolling offsets from scrollTick: columns every 64 pixels from a start of 0
     * to -63, each 32 higher. Example: tick 40 gives columns at -40, 24, 88, 152 and 216, with y
     * from 80 to -48.
     */
    public void updateBackground() {
        int ss = -scrollTick % 64;
        groundX = (-8 - scrollTick) % 64;
        groundY = 253 - groundX / 2;
        int y = 60 - ss / 2;
        bgOffsetX = ss / 2;
        bgOffsetY = 31 - scrollTick / 4 % 32;
        bgColumnCount = 0;
        while (ss < 240) {
            bgColumnX[bgColumnCount] = ss;
            bgColumnY[bgColumnCount] = y;
            ss += 64;
            y -= 32;
            bgColumnCount++;
        }
    }

    /**
     * Loads image imageId into slot unless it is already there. Up to five attempts
     * are made, freeing the slot and collecting garbage between them, which matters when memory
     * runs short. If all fail the slot stays empty.
     */
    public void loadImage(int imageId, int slot) {
        if (loadedImageIds[slot] == imageId) {
            return;
        }
        for (int i = 0; i < 5; i++) {
            // Each attempt frees the slot first so the old image's memory can be reclaimed.
            releaseImage(slot);
            try {
                // The file is found by id in imageFileNames.
                images[slot] = Painter.loadImage("/" + imageFileNames[imageId]);
                loadedImageIds[slot] = imageId;
                System.gc();
                return;
            } catch (Exception oome) {
            } catch (Throwable oome) {
            }
        }
    }

    /**
     * Drops the slot's image and marks it empty, so a later loadImage reloads it.
     */
    public void releaseImage(int index) {
        try {
            if (images[index] != null) {
                images[index] = null;
                loadedImageIds[index] = -1;
            }
        } catch (RuntimeException e) {
        }
        System.gc();
    }

    /**
     * Turns ideographic spaces into spaces and full-width forms into ASCII by subtracting 65248.
     * Example: '３' becomes '3'.
     */
    public String toHalfWidth(String source) {
        char[] src = source.toCharArray();
        for (int i = 0; i < src.length; i++) {
            if (src[i] == '\u3000') {
                src[i] = ' ';
            } else if ((src[i] > '\uff00') && (src[i] < '\uff5f')) {
                src[i] -= 65248;
            }
        }
        return new String(src);
    }


    /**
     * Draws text one 6x12 cell at a time, 9 pixels apart: a digit d shifts the strip left by 6d so
     * only its glyph shows, and other characters show a fixed cell of the first strip. The clip is
     * reset to the screen at the end.
     */
    public void drawStringImage(Graphics g, String txt, int x, int y, int type) {
        txt = toHalfWidth(txt);
        int ln = txt.length();
        for (int i = 0; i < ln; i++) {
            g.setClip(x, y, 6, 12);
            char cc = txt.charAt(i);

            if ((cc >= '0') && (cc <= '9')) {
                if (type == 1) {
                    g.drawImage(numberImageOne, x - 6 * (cc - 48), y, Graphics.TOP | Graphics.LEFT);
                } else if (type == 2) {
                    g.drawImage(numberImageTwo, x - 6 * (cc - 48), y, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(numberImageThree, x - 6 * (cc - 48), y, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                g.drawImage(numberImageOne, x - 60, y - 8, Graphics.TOP | Graphics.LEFT);
            }
            x += 9;
        }

        g.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * Draws a known day-menu label from a glyph strip: sx is the label's first 12-pixel glyph and
     * xx its width. Example: for a strip 240 wide, glyph 30 sits on row 1 at column 10. Unknown
     * text falls back to drawString.
     */
    public void drawMenuItem(Graphics g, int x, int y, String txt, int anchor, int type, int num) {
        int xx = 12;
        int yy = 12;
        int sx = -1;
        int sy = 0;

        if ((type == 1) || (type == 2) || (type == 3)) {
            if (txt.equals("【今天是個重要的節日】")) {
                sx = 0 * xx;
                xx = xx * 11;
            }
            if (txt.equals("開始")) {
                sx = 15 * xx;
                xx = xx * 2;
            }
            if (txt.equals("回主選單")) {
                sx = 17 * xx;
                xx = xx * 4;
            }
            if (txt.equals("保存並且回主選單")) {
                sx = 21 * xx;
                xx = xx * 8;
            }
            if (txt.equals("因為是重要的日子所以記著")) {
                sx = 30 * xx;
                xx = xx * 12;
            }

            // The continue label is 12 or 13 glyphs long depending on the number of digits in the
            // next day.
            if (txt.substring(0, 1).equals("就")) {
                if (toFullWidthDigits(dayCount + 1).length() < 2) {
                    sx = 45 * xx;
                    xx = xx * 12;
                } else {
                    sx = 75 * xx;
                    xx = xx * 13;
                }
            }
            if (txt.substring(0, 1).equals("想")) {
                if (toFullWidthDigits(saveData[4300] + 1).length() < 2) {
                    sx = 60 * xx;
                    xx = xx * 14;
                } else {
                    sx = 90 * xx;
                    xx = xx * 15;
                }
            }
        }
        if (sx != -1) {
            // Top anchors with right or centre move x so the strip lines up as drawString would.
            if ((anchor & Graphics.TOP) == Graphics.TOP) {
                if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
                    x -= xx;
                } else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
                    x -= xx / 2;
                }
            }

            if ((type == 1) || (type == 2) || (type == 3)) {
                // Glyph index becomes a row and column in a strip with stripWidth / 12 glyphs per
                // row.
                sy += sx / yy / (stringImageOne.getWidth() / yy) * yy;
                sx = sx / yy % (stringImageOne.getWidth() / yy) * yy;
            }
            g.setClip(x, y, xx, yy);
            if (type == 1) {
                g.drawImage(stringImageOne, x - sx, y - sy, 20);
            } else if (type == 2) {
                g.drawImage(stringImageTwo, x - sx, y - sy, 20);
            } else if (type == 3) {
                g.drawImage(stringImageThree, x - sx, y - sy, 20);
            }
            g.setClip(0, 0, getWidth(), getHeight());
        } else {
            g.drawString(txt, x, y, anchor);
        }
    }


    public void paint(Graphics g) {
        // Nothing flagged means the last frame stays on screen.
        if (dirtyFlags == 0) return;
        renderer.setFont(g, font);
        if ((dirtyFlags & 1) != 0) {
            Painter.setColor(g, 0);
            renderer.fillRect(g, 0, 0, getWidth(), getHeight());
        }
        if ((dirtyFlags & 2) != 0) {
            // Loading screen
            loadingDialog.drawProgress(g, loadStep * 100 / 42);
            Painter.setColor(g, 16777215);
            renderer.drawText(g, "Powered by SAMPLE", 120, 200, 17);
            renderer.drawText(g, "& WORKS", 120, 224, 17);
        }
        if ((dirtyFlags & 4) != 0) {
            // Title menu
            renderer.drawImage(g, images[0], 0, 0, 20);
            renderer.drawImageRegion(g, images[1], cursorDrawY, cursorSmoothY, 176, 128, 54, 54, 20);
            renderer.drawImageRegion(g, images[1], 41, cursorIndex * 24 + 97, 144, 128, 32, 32, 20);
            // Covers the continue entry when no run is in progress, and the collection entry while
            // it is locked.
            if ((saveData[1000] == 0) || (saveData[1000] == 31)) {
                renderer.drawImageRegion(g, images[3], 76, 132, 3, 4, 88, 15, 20);
            }
            if (saveData[7] == 0) {
                renderer.drawImageRegion(g, images[3], 76, 156, 5, 26, 88, 15, 20);
            }
        }
        if ((dirtyFlags & 8) != 0) {
            // Collection menu
            Painter.setColor(g, 4571647);
            renderer.fillRect(g, 0, 0, 240, 240);
            renderer.drawImageRegion(g, images[1], 6, 0, 0, 0, 228, 32, 20);
            Painter.setColor(g, 13107191);
            renderer.fillRect(g, 16, 48, 208, 8);
            renderer.fillRect(g, 8, 56, 224, 160);
            renderer.fillRect(g, 16, 216, 208, 8);
            renderer.drawImageRegion(g, images[1], 8, 48, 212, 110, 8, 8, 20);
            renderer.drawImageRegion(g, images[1], 224, 48, 218, 110, 8, 8, 20);
            renderer.drawImageRegion(g, images[1], 8, 216, 212, 116, 8, 8, 20);
            renderer.drawImageRegion(g, images[1], 224, 216, 218, 116, 8, 8, 20);
            renderer.drawImageRegion(g, images[1], 14, 64, 0, 96, 212, 32, 20);
            renderer.drawImageRegion(g, images[1], 48, 120, 0, 128, 144, 32, 20);
            renderer.drawImageRegion(g, images[1], 48, 176, 0, 160, 144, 32, 20);
            renderer.drawImageRegion(g, images[1], cursorDrawY, cursorSmoothY, 176, 128, 54, 54, 20);
            renderer.drawImageRegion(g, images[1], 16, cursorIndex * 54 + 64, 144, 128, 32, 32, 20);
        }
        if ((dirtyFlags & 0x10) != 0) {
            // Help page
            Painter.setColor(g, 16761441);
            renderer.fillRect(g, 0, 0, 240, 240);
            renderer.drawImageRegion(g, images[1], 6, 0, 0, 32, 228, 32, 20);
            Painter.setColor(g, 16777215);
            renderer.fillRect(g, 16, 32, 208, 8);
            renderer.fillRect(g, 8, 40, 224, 168);
            renderer.fillRect(g, 16, 208, 208, 8);
            renderer.drawImageRegion(g, images[1], 8, 32, 212, 96, 8, 8, 20);
            renderer.drawImageRegion(g, images[1], 224, 32, 218, 96, 8, 8, 20);
            renderer.drawImageRegion(g, images[1], 8, 208, 212, 102, 8, 8, 20);
            renderer.drawImageRegion(g, images[1], 224, 208, 218, 102, 8, 8, 20);
            Painter.setColor(g, 0);
            for (int count = 0; count < textRowCount; count++) {
                renderer.drawText(g, textRows[count], 120, 40 + 18 * count, 17);
            }
            if (cursorIndex > 0) {
                renderer.drawImageRegion(g, images[1], 72, 220, 144, 176, 16, 16, 20);
            }
            // Page number "current/total"
            if (cursorIndex + 1 > 9) {
                renderer.drawImageRegion(g, images[1], 96, 223, (cursorIndex + 1) / 10 * 8, 224, 8, 12, 20);
            }
            renderer.drawImageRegion(g, images[1], 106, 223, (cursorIndex + 1) % 10 * 8, 224, 8, 12, 20);
            renderer.drawLine(g, 116, 234, 123, 223);
            renderer.drawLine(g, 117, 234, 124, 223);
            if (helpTexts.length > 9) {
                renderer.drawImageRegion(g, images[1], 126, 223, helpTexts.length / 10 * 8, 224, 8, 12, 20);
                renderer.drawImageRegion(g, images[1], 136, 223, helpTexts.length % 10 * 8, 224, 8, 12, 20);
            } else {
                renderer.drawImageRegion(g, images[1], 126, 223, helpTexts.length % 10 * 8, 224, 8, 12, 20);
            }
            if (cursorIndex < helpTexts.length - 1) {
                renderer.drawImageRegion(g, images[1], 152, 220, 160, 176, 16, 16, 20);
            }
        }
        if ((dirtyFlags & 0x20) != 0) {
            // Settings menu
            Painter.setColor(g, 10072575);
            renderer.fillRect(g, 0, 0, 240, 240);
            renderer.drawImageRegion(g, images[1], 6, 0, 0, 64, 228, 32, 20);
            Painter.setColor(g, 16777215);
            for (int count = 0; count < 3; count++) {
                renderer.fillRect(g, 16, 60 + 33 * count, 208, 32);
                renderer.fillRect(g, 8, 68 + 33 * count, 8, 16);
                renderer.fillRect(g, 224, 68 + 33 * count, 8, 16);
                renderer.drawImageRegion(g, images[1], 8, 60 + count * 33, 212, 96, 8, 8, 20);
                renderer.drawImageRegion(g, images[1], 224, 60 + count * 33, 218, 96, 8, 8, 20);
                renderer.drawImageRegion(g, images[1], 8, 84 + count * 33, 212, 102, 8, 8, 20);
                renderer.drawImageRegion(g, images[1], 224, 84 + count * 33, 218, 102, 8, 8, 20);
                renderer.drawImageRegion(g, images[1], 40, 68 + count * 33, panelRegions[count][0], panelRegions[count][1], panelRegions[count][2], panelRegions[count][3], 20);
            }
            // Byte 3 is 0 or 1, selecting region 5 or 6.
            int soundLabel = saveData[3] + 5;
            renderer.drawImageRegion(g, images[1], 160, 68, panelRegions[soundLabel][0], panelRegions[soundLabel][1], panelRegions[soundLabel][2], panelRegions[soundLabel][3], 20);
            renderer.drawImageRegion(g, images[1], 16, 68 + cursorIndex * 33, 160, 176, 16, 16, 20);
        }
        if ((dirtyFlags & 0x40) != 0) {
            // Clear confirm box
            Painter.setColor(g, 0);
            // The box is sized symmetrically around x 120 and around the laid-out rows.
            renderer.fillRect(g, textX - 6, textY - 6 - 10, (120 - textX) * 2 + 12, textRowCount * 18 + 12);
            Painter.setColor(g, 16777215);
            renderer.drawRect(g, textX - 6, textY - 6 - 10, (120 - textX) * 2 + 11, textRowCount * 18 + 11);
            for (int count = 0; count < textRowCount; count++) {
                renderer.drawText(g, textRows[count], textX, textY + 18 * count - 10, 20);
            }
            // The arrow points at the fourth or fifth text row, matching confirmIndex 0 or 1.
            renderer.drawText(g, "→", 94, textY + 42 + 18 * confirmIndex, 20);
        }
        if ((dirtyFlags & 0x80) != 0) {
            // Memory log
            Painter.setColor(g, 16756641);
            renderer.fillRect(g, 0, 0, 240, 240);
            Painter.setColor(g, 16777215);
            renderer.fillRect(g, 12, 32, 216, 8);
            renderer.fillRect(g, 4, 40, 232, 12);
            renderer.drawImageRegion(g, images[1], 4, 32, 212, 96, 8, 8, 20);
            renderer.drawImageRegion(g, images[1], 228, 32, 218, 96, 8, 8, 20);
            Painter.setColor(g, 16770015);
            renderer.fillRect(g, 4, 52, 232, 173);
            renderer.fillRect(g, 12, 225, 216, 7);
            renderer.drawImageRegion(g, images[1], 4, 225, 176, 182, 8, 7, 20);
            renderer.drawImageRegion(g, images[1], 228, 225, 184, 182, 8, 8, 20);
            renderer.drawImageRegion(g, images[4], 6, 2, 0, 0, 228, 28, 20);
            renderer.drawImageRegion(g, images[1], 14, 0, 0, 96, 212, 32, 20);
            Painter.setColor(g, 6231314);
            renderer.drawText(g, memoryTitles[pageIndex], 120, 33, 17);
            int headerX = 8;
            int lineX = 14;
            // The scroll bar appears with more than nine lines; 1197 is 9 * 133, so the thumb
            // shows the visible share. Example: 27 lines give a thumb 45 pixels tall.
            if (textLines.size() > 9) {
                // Scroll bar
                renderer.drawImageRegion(g, images[1], 220, 56, 144, 160, 16, 16, 20);
                renderer.drawImageRegion(g, images[1], 220, 206, 160, 160, 16, 16, 20);
                Painter.setColor(g, 16765120);
                renderer.drawRect(g, 220, 72, 15, 133);
                renderer.fillRect(g, 221, 72 + cursorIndex * 133 / textLines.size(), 14, 1197 / textLines.size() + 1);
                headerX = 6;
                lineX = 10;
            }
            Painter.setColor(g, 6231314);
            for (int count = 0; count < 9 && count + cursorIndex < textLines.size(); count++) {
                // Lines starting with '.' are day headers in a small font.
                if (textLines.elementAt(count + cursorIndex).toString().charAt(0) == '.') {
                    renderer.setFont(g, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    renderer.drawText(g, textLines.elementAt(count + cursorIndex).toString().substring(1), headerX,
                            53 + count * 18, 20);
                    renderer.setFont(g, Painter.getFont(1));
                } else {
                    renderer.drawText(g, textLines.elementAt(count + cursorIndex).toString(), lineX,
                            53 + count * 18, 20);
                }
            }
            if (pageIndex < pageCount) {
                renderer.drawImageRegion(g, images[1], 56, 34, 144, 176, 16, 16, 20);
            }
            if (pageIndex > 0) {
                renderer.drawImageRegion(g, images[1], 176, 34, 160, 176, 16, 16, 20);
            }
        }
        if ((dirtyFlags & 0x100) != 0) {
            // Dish cards
            Painter.setColor(g, 8312216);
            renderer.fillRect(g, 0, 0, 240, 32);
            Painter.setColor(g, 14480088);
            renderer.fillRect(g, 0, 32, 240, 208);
            renderer.drawImageRegion(g, images[4], 6, 2, 0, 56, 228, 28, 20);
            renderer.drawImageRegion(g, images[1], 48, 0, 0, 128, 144, 32, 20);
            // Two cards per row from the first visible row, five rows.
            int card = cursorIndex * 2;
            for (int c = 0; c < 5; c++) {
                drawFoodCard(g, card, 4, c * 40 + 39);
                card++;
                drawFoodCard(g, card, 114, c * 40 + 39);
                card++;
            }
            renderer.drawImageRegion(g, images[1], 222, 39, 144, 160, 16, 16, 20);
            renderer.drawImageRegion(g, images[1], 222, 217, 160, 160, 16, 16, 20);
            Painter.setColor(g, 8902008);
            renderer.drawRect(g, 222, 55, 15, 161);
            // The thumb moves over 146 pixels as the cursor goes from 0 to 95.
            renderer.fillRect(g, 223, 55 + cursorIndex * 146 / 95, 14, 16);
            if (allCollected) {
                renderer.drawImageRegion(g, images[1], 196, 1, 88, 224, 40, 32, 20);
            }
        }
        if ((dirtyFlags & 0x200) != 0) {
            // Furniture cards
            Painter.setColor(g, 41193);
            renderer.fillRect(g, 0, 0, 240, 32);
            Painter.setColor(g, 14480088);
            renderer.fillRect(g, 0, 32, 240, 208);
            renderer.drawImageRegion(g, images[4], 6, 2, 0, 28, 228, 28, 20);
            renderer.drawImageRegion(g, images[1], 48, 0, 0, 160, 144, 32, 20);
            int card = cursorIndex * 2;
            for (int c = 0; c < 5; c++) {
                drawFurnitureCard(g, card, 4, c * 40 + 39);
                card++;
                drawFurnitureCard(g, card, 114, c * 40 + 39);
                card++;
            }
            renderer.drawImageRegion(g, images[1], 222, 39, 144, 160, 16, 16, 20);
            renderer.drawImageRegion(g, images[1], 222, 217, 160, 160, 16, 16, 20);
            Painter.setColor(g, 8902008);
            renderer.drawRect(g, 222, 55, 15, 161);
            // Divides by (furnitureCount - 10) / 2, so fewer than 12 furniture entries give zero.
            renderer.fillRect(g, 223, 55 + cursorIndex * 104 / ((furnitureCount - 10) / 2), 14, 57);
            if (allCollected) {
                renderer.drawImageRegion(g, images[1], 196, 1, 88, 224, 40, 32, 20);
            }
        }
        if ((dirtyFlags & 0x400) != 0) {
            // Story scene with dialog
            if (sceneIndex == 0) {
                drawSky(g);
                drawGround(g);
            } else {
                renderer.drawImage(g, images[25], 0, 0, 20);
            }
            for (int i = 0; i < drawCommandCount; i += 7) {
                renderer.drawImageRegion(g, images[drawCommands[i]], drawCommands[i + 1], drawCommands[i + 2], drawCommands[i + 3], drawCommands[i + 4], drawCommands[i + 5], drawCommands[i + 6], 20);
            }
            // The pointer is skipped while hidden at 240.
            if (panelX < 240) {
                renderer.drawImageRegion(g, images[2], panelX, panelY, 168, 80, 24, 20, 20);
            }
            Painter.setColor(g, 0);
            renderer.fillRect(g, 0, 193, getWidth(), getHeight() - 193);
            Painter.setColor(g, 16777215);
            for (int count = 0; count < 3; count++) {
                renderer.drawText(g, dialogLines[count], 6, 195 + count * 18, 20);
            }
            if (showMarker) {
                renderer.drawImageRegion(g, images[1], 222, 230, 164, 168, 8, 8, 20);
            }
        }
        if ((dirtyFlags & 0x800) != 0) {
            // Dinner of the day
            Painter.setColor(g, 4105151);
            renderer.fillRect(g, 0, 0, 240, 56);
            renderer.fillRect(g, 0, 168, 240, 72);
            Painter.setColor(g, 14481149);
            renderer.fillRect(g, 0, 56, 240, 112);
            renderer.drawImageRegion(g, images[2], 58, 16, 0, 24, 124, 28, 20);
            for (int i = 0; i < 10; i++) {
                renderer.drawImageRegion(g, images[2], i * 24, 56, 24, 52, 24, 11, 20);
                renderer.drawImageRegion(g, images[2], i * 24, 157, 24, 65, 24, 11, 20);
            }
            renderer.drawImageRegion(g, images[2], 100, 57, 89, 53, 41, 17, 20);
            renderer.drawImageRegion(g, images[2], 92, 80, 170, 0, 56, 48, 20);
            // The dish icon comes from the sheet loaded into slot 27 by the dinner command.
            renderer.drawImageRegion(g, images[27], 104, 88, dayDish % 10 * 32, 0, 32, 32, 20);
            Painter.setColor(g, 0);
            String msg = foodDescriptions[dayDish];
            int ix = msg.indexOf("/");
            if (ix > 0) {
                // The '/' split point is removed so the dish text shows on one line.
                renderer.drawText(g, "『" + msg.substring(0, ix) + msg.substring(ix + 1) + "』", 120, 136, 17);
            } else {
                renderer.drawText(g, "『" + msg + "』", 120, 136, 17);
            }
        }
        if ((dirtyFlags & 0x1000) != 0) {
            // Day menu
            Painter.setColor(g, 15029397);
            renderer.fillRect(g, 0, 0, 240, 56);
            renderer.fillRect(g, 0, 168, 240, 72);
            Painter.setColor(g, 16571100);
            renderer.fillRect(g, 0, 56, 240, 112);
            for (int i = 0; i < 10; i++) {
                renderer.drawImageRegion(g, images[2], i * 24, 56, 0, 52, 24, 11, 20);
                renderer.drawImageRegion(g, images[2], i * 24, 157, 0, 65, 24, 11, 20);
            }
            renderer.drawImageRegion(g, images[2], 100, 57, 48, 53, 41, 17, 20);
            // The day is shown one-based, and one- or two-digit numbers shift the side ornaments.
            int day = dayCount + 1;
            if (day < 10) {
                renderer.drawImageRegion(g, images[2], 111, 16, day * 16, 0, 16, 24, 20);
                renderer.drawImageRegion(g, images[2], 82, 16, 124, 24, 23, 26, 20);
                renderer.drawImageRegion(g, images[2], 129, 16, 147, 24, 23, 26, 20);
            } else {
                renderer.drawImageRegion(g, images[2], 102, 16, day / 10 * 16, 0, 16, 24, 20);
                renderer.drawImageRegion(g, images[2], 125, 16, day % 10 * 16, 0, 16, 24, 20);
                renderer.drawImageRegion(g, images[2], 75, 16, 124, 24, 23, 26, 20);
                renderer.drawImageRegion(g, images[2], 143, 16, 147, 24, 23, 26, 20);
            }
            renderer.drawImage(g, images[25], 27, 88, 20);
            if (saveData[4300] != dayCount) {
                // The long menu highlights cursorIndex directly; colour types 1 to 3 pick the
                // normal, bright and blinking strips.
                for (int i = 0; i < 4; i++) {
                    int color = -1;
                    if (i == cursorIndex) {
                        if ((frameCounter & 1) == 0) {
                            Painter.setColor(g, 16777215);
                            color = 2;
                        } else {
                            Painter.setColor(g, 12648256);
                            color = 3;
                        }
                    } else {
                        Painter.setColor(g, 0);
                        color = 1;
                    }
                    // The day numbers inside the labels are drawn from digit images.
                    if (menuLabels[i].substring(0, 1).equals("就")) {
                        if (menuLabels[i].length() <= 12) {
                            drawStringImage(g, menuLabels[i].substring(7, 8), 132, 174 + 16 * i, color);
                        } else {
                            drawStringImage(g, menuLabels[i].substring(7, 9), 126, 174 + 16 * i, color);
                        }
                    }
                    if (menuLabels[i].substring(0, 1).equals("想")) {
                        if (menuLabels[i].length() <= 14) {
                            drawStringImage(g, menuLabels[i].substring(11, 12), 169, 174 + 16 * i, color);
                        } else {
                            drawStringImage(g, menuLabels[i].substring(11, 13), 166, 174 + 16 * i, color);
                        }
                    }
                    drawMenuItem(g, 120, 174 + 16 * i, menuLabels[i], 17, color, 12648256);
                }
            } else {
                for (int i = 0; i < 3; i++) {
                    int color = -1;
                    // The short menu's first label is a heading, so entry i is highlighted when
                    // cursorIndex is i - 1.
                    if (i - 1 == cursorIndex) {
                        if ((frameCounter & 1) == 0) {
                            Painter.setColor(g, 16777215);
                            color = 2;
                        } else {
                            Painter.setColor(g, 12648256);
                            color = 3;
                        }
                    } else {
                        Painter.setColor(g, 0);
                        color = 1;
                    }
                    drawMenuItem(g, 120, 174 + 16 * i, menuLabels[i], 17, color, 12648256);
                }
            }
        }
        if ((dirtyFlags & 0x2000) != 0) {
            // Final rating
            renderer.drawImage(g, images[25], 0, 0, 20);
            renderer.drawImageRegion(g, images[2], 94, 54, 108, 76, 52, 27, 20);
            renderer.drawImageRegion(g, images[2], 92, 100, 170, 0, 56, 48, 20);
            // The score is drawn digit by digit, centred by its length, up to six digits.
            if (ratingScore < 10) {
                renderer.drawImageRegion(g, images[2], 112, 108, ratingScore * 16, 0, 16, 24, 20);
            } else if (ratingScore < 100) {
                renderer.drawImageRegion(g, images[2], 103, 108, ratingScore / 10 * 16, 0, 16, 24, 20);
                renderer.drawImageRegion(g, images[2], 121, 108, ratingScore % 10 * 16, 0, 16, 24, 20);
            } else if (ratingScore < 1000) {
                renderer.drawImageRegion(g, images[2], 96, 108, ratingScore / 100 * 16, 0, 16, 24, 20);
                renderer.drawImageRegion(g, images[2], 112, 108, ratingScore / 10 % 10 * 16, 0, 16, 24, 20);
                renderer.drawImageRegion(g, images[2], 130, 108, ratingScore % 10 * 16, 0, 16, 24, 20);
            } else if (ratingScore < 10000) {
                renderer.drawImageRegion(g, images[2], 85, 108, ratingScore / 1000 * 16, 0, 16, 24, 20);
                renderer.drawImageRegion(g, images[2], 103, 108, ratingScore / 100 % 10 * 16, 0, 16, 24, 20);
                renderer.drawImageRegion(g, images[2], 121, 108, ratingScore / 10 % 10 * 16, 0, 16, 24, 20);
                renderer.drawImageRegion(g, images[2], 139, 108, ratingScore % 10 * 16, 0, 16, 24, 20);
            } else if (ratingScore < 100000) {
                renderer.drawImageRegion(g, images[2], 78, 108, ratingScore / 10000 * 16, 0, 16, 24, 20);
                renderer.drawImageRegion(g, images[2], 96, 108, ratingScore / 1000 % 10 * 16, 0, 16, 24, 20);
                renderer.drawImageRegion(g, images[2], 112, 108, ratingScore / 100 % 10 * 16, 0, 16, 24, 20);
                renderer.drawImageRegion(g, images[2], 130, 108, ratingScore / 10 % 10 * 16, 0, 16, 24, 20);
                renderer.drawImageRegion(g, images[2], 148, 108, ratingScore % 10 * 16, 0, 16, 24, 20);
            } else {
                renderer.drawImageRegion(g, images[2], 67, 108, ratingScore / 100000 * 16, 0, 16, 24, 20);
                renderer.drawImageRegion(g, images[2], 85, 108, ratingScore / 10000 % 10 * 16, 0, 16, 24, 20);
                renderer.drawImageRegion(g, images[2], 103, 108, ratingScore / 1000 % 10 * 16, 0, 16, 24, 20);
                renderer.drawImageRegion(g, images[2], 121, 108, ratingScore / 100 % 10 * 16, 0, 16, 24, 20);
                renderer.drawImageRegion(g, images[2], 139, 108, ratingScore / 10 % 10 * 16, 0, 16, 24, 20);
                renderer.drawImageRegion(g, images[2], 157, 108, ratingScore % 10 * 16, 0, 16, 24, 20);
            }
            Painter.setColor(g, 12615808);
            renderer.fillRect(g, 0, 183, 240, 57);
            Painter.setColor(g, 16777215);
            renderer.drawText(g, ratingTitle, 120, 184, 17);
            renderer.drawText(g, ratingDetailOne, 120, 203, 17);
            renderer.drawText(g, ratingDetailTwo, 120, 222, 17);
        }
        if ((dirtyFlags & 0x4000) != 0) {
            // A special run's furniture card is drawn over the scene.
            try {
                drawFurnitureCard(g, dayFurniture, 66, 88);
            } catch (Exception e) {
            }
        }
        if ((dirtyFlags & 0x100000) != 0) {
            // Dream stage
            drawSky(g);
            Painter.setColor(g, 5592405);
            // All shadows go first so that no sprite is covered by a shadow.
            for (int i = 0; i < zSortCount; i++) {
                if (shadowMode[i] == 0) {
                    renderer.drawArc(g, shadowX[i], shadowY[i], 20, 10, 0, 360);
                } else if (shadowMode[i] == 1) {
                    renderer.drawLine(g, shadowX[i], shadowY[i], shadowX[i] + 20, shadowY[i] - 10);
                } else if (shadowMode[i] == 2) {
                    renderer.drawArc(g, shadowX[i], shadowY[i], 24, 12, 0, 360);
                } else if (shadowMode[i] == 3) {
                    renderer.drawArc(g, shadowX[i], shadowY[i], bossFrameWidth * 3 / 4, bossHeight * 3 / 8, 0, 360);
                }
            }
            for (int i = 0; i < zSortCount; i++) {
                try {
                    if (drawKind[i] < 0) {
                        // Wall at the end of the stage, drawn as a diagonal row of tiles.
                        int x = shadowX[i];
                        int y = shadowY[i] - 20;
                        // The wall repeats the two ground tiles diagonally from its position until
                        // past the right edge.
                        while (x < 240) {
                            if (x + 20 > 0 && y < 240) {
                                renderer.drawImage(g, images[tileFrames[bgTheme][2]], x, y, 20);
                            }
                            x += 32;
                            y -= 16;
                            if (x > 240) {
                                break;
                            }
                            if (x + 20 > 0 && y < 240 && x < 240) {
                                renderer.drawImage(g, images[tileFrames[bgTheme][3]], x, y, 20);
                            }
                            x += 32;
                            y -= 16;
                        }
                    } else {
                        renderer.drawImageRegion(g, images[drawKind[i]], drawX[i], drawY[i], drawSrcX[i], drawSrcY[i], drawW[i], drawH[i], 20);
                    }
                } catch (Exception e) {
                }
            }
            drawGround(g);
            int j = 1;
            int k = 1;
            // Life icons go five to a row, 18 apart, wrapping into rows 17 lower.
            for (int i = 0; i < lives; i++) {
                renderer.drawImageRegion(g, images[5], j, k, 96, 91, 17, 16, 20);
                j += 18;
                if (j > 90) {
                    j = 1;
                    k += 17;
                }
            }
        }
        if ((dirtyFlags & 0x40000000) != 0) {
            // Credits
            renderer.drawImage(g, images[25], 0, 0, 20);
            renderer.drawImageRegion(g, images[2], 67, 54, 0, 77, 107, 25, 20);
            renderer.drawImageRegion(g, images[2], 92, 100, 170, 0, 56, 48, 20);
            // Within each 64 ticks a title fades in over ticks 0 to 15, holds, fades out by tick
            // 55 and is hidden until 63.
            int d = creditTick % 64;
            if (d < 55) {
                if (55 - d < 15) {
                    d = 55 - d;
                }
                if (d > 15) {
                    d = 15;
                }
                // Fade between the background colour and the text colour.
                Painter.setRgbColor(g, (255 * (15 - d) + 103 * d) / 15, (194 * (15 - d) + 27 * d) / 15,
                        (221 * (15 - d) + 25 * d) / 15);
                String tx = creditTitles[creditTick / 64];
                int x;
                if ((x = tx.indexOf("/")) > 0) {
                    String tx2 = tx.substring(x + 1);
                    String tx1 = tx.substring(0, x);
                    renderer.drawText(g, tx1, 120, 108, 17);
                    renderer.drawText(g, tx2, 120, 126, 17);
                } else {
                    renderer.drawText(g, tx, 120, 114, 17);
                }
            }
        }
        // Two bands grow from the top and bottom to half the fade value each, meeting at 120.
        // Example: fade 100 gives bands of 50.
        if ((dirtyFlags & 0x80000000) != 0 && fadeAmount > 0) {
            Painter.setColor(g, 8419416);
            int d = fadeAmount / 2;
            if (d > 120) {
                d = 120;
            }
            renderer.fillRect(g, 0, 0, 240, d);
            renderer.fillRect(g, 0, 240 - d, 240, d);
        }

        // Kept so a resume can repeat the last frame.
        lastDirtyFlags = dirtyFlags;
        dirtyFlags = 0;
    }

    private void drawSky(Graphics g) {
        // Sky tiles fill columns 32 wide down to the slope that the wall columns start at.
        for (int x = bgOffsetX; x < 240; x += 32) {
            int rows = (128 - (x + 32) / 2 + bgOffsetY + 31) / 32;
            for (int row = 0; row < rows; row++) {
                renderer.drawImage(g, images[tileFrames[bgTheme][1]], x, row * 32 - bgOffsetY, 20);
            }
        }
        for (int i = 0; i < bgColumnCount; i++) {
            if (bgColumnY[i] >= 0) {
                int height = 240 - bgColumnY[i];
                renderer.drawImageRegion(g, images[tileFrames[bgTheme][0]], bgColumnX[i], bgColumnY[i], 0, 0, 64, height, 20);
            } else {
                // A column starting above the screen is drawn from further down its image, and the
                // part below the image's 272 pixels is filled with its bottom 40-pixel strip.
                int srcY = 0 - bgColumnY[i];
                int height = 272 - srcY;
                if (height >= 240) {
                    renderer.drawImageRegion(g, images[tileFrames[bgTheme][0]], bgColumnX[i], 0, 0, srcY, 64, 240, 20);
                } else {
                    renderer.drawImageRegion(g, images[tileFrames[bgTheme][0]], bgColumnX[i], 0, 0, srcY, 64, height, 20);
                    int top = height;
                    int rest = 240 - top;
                    // Fill the remainder with the bottom strip of the tile.
                    if (rest <= 40) {
                        renderer.drawImageRegion(g, images[tileFrames[bgTheme][0]], bgColumnX[i], top, 0, 232, 64, rest, 20);
                    } else {
                        renderer.drawImageRegion(g, images[tileFrames[bgTheme][0]], bgColumnX[i], top, 0, 232, 64, 40, 20);
                        renderer.drawImageRegion(g, images[tileFrames[bgTheme][0]], bgColumnX[i], top + 40, 0, 232, 64, rest - 40, 20);
                    }
                }
            }
        }
    }

    /**
     * Lays the two ground tiles alternately along the diagonal, 32 right and 16 up per tile, and
     * blacks out anything below 240 on taller screens.
     */
    private void drawGround(Graphics g) {
        int x = groundX;
        int y = groundY;
        while (x < 240) {
            if (x + 20 > 0 && y < 240) {
                renderer.drawImage(g, images[tileFrames[bgTheme][2]], x, y, 20);
            }
            x += 32;
            y -= 16;
            if (x + 20 > 0 && y < 240 && x < 240) {
                renderer.drawImage(g, images[tileFrames[bgTheme][3]], x, y, 20);
            }
            x += 32;
            y -= 16;
        }
        if (getHeight() > 240) {
            Painter.setColor(g, 0);
            renderer.fillRectAligned(g, 0, 240, getWidth(), getHeight() - 240, 20);
        }
    }

    /**
     * Draws a 107x38 card with cut corners: a dish not yet seen shows as a silhouette with faded
     * text. The icon comes from slot 27 or 28 by the parity of index / 10, at column index % 10.
     */
    public void drawFoodCard(Graphics g, int index, int x, int y) {
        Painter.setColor(g, 15647340);
        renderer.fillRect(g, x + 1, y, 105, 1);
        renderer.fillRect(g, x, y + 1, 107, 36);
        renderer.fillRect(g, x + 1, y + 37, 105, 1);
        if (saveData[300 + index] == 0) {
            if ((index / 10 & 1) == 0) {
                drawSilhouette(g, images[27], x + 1, y + 2, index % 10 * 32, 0, 32, 32, 12491606, 15647340);
            } else {
                drawSilhouette(g, images[28], x + 1, y + 2, index % 10 * 32, 0, 32, 32, 12491606, 15647340);
            }
            Painter.setColor(g, 15515752);
        } else {
            if ((index / 10 & 1) == 0) {
                renderer.drawImageRegion(g, images[27], x + 1, y + 2, index % 10 * 32, 0, 32, 32, 20);
            } else {
                renderer.drawImageRegion(g, images[28], x + 1, y + 2, index % 10 * 32, 0, 32, 32, 20);
            }
            Painter.setColor(g, 0);
        }
        // A '/' splits the name over two lines; otherwise it is centred on the card.
        int split = foodDescriptions[index].indexOf("/");
        if (split > 0) {
            renderer.drawText(g, foodDescriptions[index].substring(0, split), x + 1 + 33, y + 1, 20);
            renderer.drawText(g, foodDescriptions[index].substring(split + 1), x + 1 + 33, y + 19, 20);
        } else {
            renderer.drawText(g, foodDescriptions[index], x + 1 + 33, y + 11, 20);
        }
    }

    /**
     * Same card for furniture; the icon number before ':' picks a 32x32 cell in a seven-wide grid
     * in slot 27.
     */
    public void drawFurnitureCard(Graphics g, int index, int x, int y) {
        String text = furnitureTexts[index];
        Painter.setColor(g, 8640473);
        renderer.fillRect(g, x + 1, y, 105, 1);
        renderer.fillRect(g, x, y + 1, 107, 36);
        renderer.fillRect(g, x + 1, y + 37, 105, 1);
        // Entries are "icon:name", the name optionally split by '/'.
        int colon = text.indexOf(":");
        int icon = Integer.parseInt(text.substring(0, colon));
        String name = text.substring(colon + 1);
        if (saveData[100 + index] == 0) {
            drawSilhouette(g, images[27], x + 1, y + 2, icon % 7 * 32, icon / 7 * 32, 32, 32, 6859949, 8640473);
            Painter.setColor(g, 8443865);
        } else {
            renderer.drawImageRegion(g, images[27], x + 1, y + 2, icon % 7 * 32, icon / 7 * 32, 32, 32, 20);
            Painter.setColor(g, 0);
        }
        int split = name.indexOf("/");
        if (split > 0) {
            renderer.drawText(g, name.substring(0, split), x + 1 + 33, y + 1, 20);
            renderer.drawText(g, name.substring(split + 1), x + 1 + 33, y + 19, 20);
        } else {
            renderer.drawText(g, name, x + 1 + 33, y + 11, 20);
        }
    }

    public void drawSilhouette(Graphics g, Image image, int x, int y, int srcX, int srcY, int w, int h, int shapeColor, int backColor) {
        // Pixels matching the top-left pixel are background, all others take the shape colour.
        int[] pixels = new int[w * h];
        // Reads the region's pixels and draws them back without alpha, using the region's first
        // pixel as the background key.
        image.getRGB(pixels, 0, w, srcX, srcY, w, h);
        int background = pixels[0];
        for (int i = 0; i < w * h; i++) {
            if (pixels[i] == background) {
                pixels[i] = backColor;
            } else {
                pixels[i] = shapeColor;
            }
        }
        g.drawRGB(pixels, 0, w, x, y, w, h, false);
    }

    /**
     * Splits text at newlines, then wraps each row to maxWidth; every row raises textY by 7 and
     * widens textX if needed, so the block stays centred on x 120. Empty rows are kept, and layout
     * stops at 17 rows.
     */
    public void layoutTextRows(String text, int maxWidth) {
        textX = 120;
        textY = 134;
        textRowCount = 0;
        while (text.length() > 0) {
            String row;
            if (text.indexOf("\n") >= 0) {
                row = text.substring(0, text.indexOf("\n"));
                text = text.substring(text.indexOf("\n") + 1);
            } else {
                row = text;
                text = "";
            }
            while (true) {
                // The search starts at maxWidth / 12 characters and grows while one more character
                // still fits. Example: width 204 starts at 17.
                int end = maxWidth / 12;
                if (end > row.length()) {
                    end = row.length();
                }
                for (; end < row.length() && font.stringWidth(row.substring(0, end + 1)) <= maxWidth; end++) {
                }
                textRows[textRowCount++] = row.substring(0, end);
                textY -= 7;
                if ((240 - font.stringWidth(row.substring(0, end))) / 2 < textX) {
                    textX = 120 - font.stringWidth(row.substring(0, end)) / 2;
                }
                if (textRowCount == 17) {
                    return;
                }
                if (end == row.length()) {
                    break;
                }
                row = row.substring(end);
            }
        }
    }
}
