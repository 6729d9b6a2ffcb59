import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RpgCanvas extends FullCanvas implements Runnable, Palette {
	/**
	 * Set to 1 as the last step of loadMap, and back to 0 whenever processKey handles a map key;
	 * paintLoading leaves the loading screen only once it is 1 and the bar has grown to 112
	 * pixels, so the map screen never appears before the map is fully read.
	 */
	private byte mapLoaded;
	/**
	 * Set by endBattle on a loss; while it is true paint overlays the defeat message, and the
	 * confirm key on the result screen sends the game back to the title and clears it.
	 */
	private boolean playerDefeated = false;
	/**
	 * Raised when the chosen skill costs more than the actor's current slot 4; paintBattle then
	 * shows a message over the battle, and handleBattleKey spends the next key press only on
	 * clearing it.
	 */
	private boolean notEnoughMana = false;
	private static final boolean debugMode = false;
	/**
	 * Number of wide glyphs that fit in 98 pixels, set by the constructor; a page of script text
	 * holds two lines, so twice this many characters.
	 */
	public static byte charsPerLine;
	/**
	 * Exception text wrapped to 108 pixels, drawn line by line by paintError.
	 */
	private String[] errorLines;
	private Image screenImage;
	/**
	 * Sub maps of the loaded map in file order, sized from the count byte read by loadMap and
	 * indexed by currentMap.
	 */
	private static TileMap[] tileMaps;
	private static byte currentMap;
	static SpriteSheet manSheet;
	private static SpriteSheet enemySheet;
	/**
	 * Player cell on the current sub map; bytes, so coordinates stay within -128..127.
	 */
	byte xPos;
	byte yPos;
	/**
	 * Copies of xPos and yPos taken when a step or script walk finishes; eventConditionsMet tests
	 * scripts only while they equal the current cell.
	 */
	static byte lastX;
	static byte lastY;
	/**
	 * Even values 0, 2, 4 and 6 are the standing poses facing left, up, right and down, and the
	 * next odd value is the matching step pose shown for one frame of a move; FIRE reads the
	 * standing values to find the faced cell.
	 */
	static byte facing;
	/**
	 * Count of sub maps, read from the third byte of the map resource; saveGame and loadGame loop
	 * over this many sub maps.
	 */
	private static byte subMapCount;
	/**
	 * Cell in front of the player when FIRE was last pressed, or -1; condition type 3 matches it,
	 * and starting a script or loading a map resets it to -1, so one press can start only one
	 * script.
	 */
	private static byte targetX;
	private static byte targetY;
	/**
	 * Enemy id of the battle last left through the result screen, or -1; condition type 5 matches
	 * it, and it is cleared like targetX when a script starts.
	 */
	private static byte lastBattleEnemy;
	/**
	 * Text shown by character menu mode 8; loadMap sets a default, script command 19 replaces it,
	 * and saveGame stores it alone as record 2.
	 */
	private static String questText;
	/**
	 * Reset to -1 by loadMap; cachedLevel is also reset by encounter and by script commands 10 and
	 * 11 after they change an object.
	 */
	static byte cachedCameraX;
	static byte cachedCameraY;
	static byte cachedLevel;
	/**
	 * True right after a map load or a sub map change. Condition type 1 requires it, and
	 * processKey lets the no-key value through while it holds, so entry scripts start without a
	 * key press.
	 */
	private static boolean justEntered;
	private static final int STATE_IDLE = 0;
	private static final int STATE_MENU = 1;
	private static final int STATE_ITEMS = 2;
	private static final int STATE_EQUIP = 3;
	private static final int STATE_SKILL = 4;
	private static final int STATE_SHOP = 5;
	private static final int STATE_SAVE = 6;
	private static final int STATE_BUY = 7;
	private static final int STATE_USE = 8;
	private static final int STATE_LIST = 10;
	private static final int STATE_SELL = 11;
	/**
	 * Sub-state of the map screen: 0 walking or running a script, 1 system menu, 2 character menu,
	 * 3 attributes, 4 item list, 5 item detail, 6 skill list, 7 skill target, 8 quest text, 10
	 * item info opened from battle, 11 equipment. handleFieldKey and paintField both switch on it.
	 */
	private static byte fieldMode;
	/**
	 * Index of the running script on the current sub map, or -1 when none runs; eventStep is the
	 * position of the command being run inside that script.
	 */
	byte eventIdx;
	static byte eventStep;
	/**
	 * 1 or 2; set to 1 by resetGlobalVars, changed by script command 21 and saved in byte 4. Menus
	 * offer the second member only when it is 2.
	 */
	private static byte partySize;
	/**
	 * Shared small cursor: the page of a text command, the member chosen in item detail mode, or
	 * -1 right after a map load.
	 */
	static byte subCursor;
	/**
	 * Ten slots per actor at actor * 10, with 0 and 1 the party members and 2 the enemy: 0 level,
	 * 1 and 2 maximum and current HP, 3 and 4 maximum and current MP, 5 and 6 the attacker and
	 * defender values of physical damage, 7 and 8 the same pair for skills, 9 the value behind hit
	 * and critical rolls. Slots 30 and 31 hold each member's experience.
	 */
	private static short[] playerStats = new short[32];
	/**
	 * Steps since the last reset; -1 after a map load and -5 after a successful roll or a map or
	 * sub map change, which delays the next chance by extra steps.
	 */
	private static byte encounterSteps = 0;
	private static final byte KEY_RIGHT = 5;
	private static final byte KEY_DOWN = 6;
	/**
	 * Starting values for slots 0..19 of both members, copied by resetGlobalVars; the experience
	 * slots are zeroed separately.
	 */
	private static short[] initialStats = {10, 200, 200, 120, 120, 10, 30, 80, 30, 20, 10, 110, 110, 110, 110, 125, 20,
			115, 10, 25};
	/**
	 * Main cursor of the field menus; in modes 3, 6 and 11 it selects the member, and the system
	 * menu also uses -1, -2 and -3 for saving, saved and failed, and 99 for the return-to-title
	 * confirmation.
	 */
	private static byte menuCursor;
	/**
	 * Row cursor of the item and skill lists; the list painters keep it on the second visible row
	 * where the list allows.
	 */
	private static byte handCursor;
	static byte mapId;
	private static final byte MAX_PARTY = 3;
	/**
	 * Item id in item detail mode, or skill id in the skill menu, kept in step with handCursor
	 * there.
	 */
	private static byte selectedItem;
	private static byte targetMember;
	/**
	 * 1 while an automatic save runs, so mode 0 of paintField shows a message over the map.
	 */
	private static byte autoSaving;
	/**
	 * When 1, mode 10 ignores the keys that would return to battle, and paintItemInfo works out
	 * the category from the item id.
	 */
	private static byte itemInfoLocked;
	private static byte battleItem;
	/**
	 * Title menu entry 0..5; entry 1 is skipped while no save exists.
	 */
	private static byte titleCursor;
	/**
	 * 0 for no fade, otherwise 1..4; paint blacks out fadeStep * 2 lines of every 8-pixel band, so
	 * 4 covers the whole screen.
	 */
	private static byte fadeStep = 0;
	/**
	 * Script flags; loadMap clears 10..63 and resetGlobalVars clears 0..9, so only the first ten
	 * carry from one map to the next.
	 */
	private static boolean[] eventFlags = new boolean[64];
	/**
	 * Count of each item id, capped at 99 where counts grow; slot 0 pairs with the empty entries
	 * of itemNames and equipment.
	 */
	private static byte[] inventory = new byte[32];
	/**
	 * Three slots per member, 0..2 for the first and 3..5 for the second, each holding an item id
	 * or 0.
	 */
	private static byte[] equipment = new byte[6];
	static boolean gameActive = true;
	/**
	 * Saved as two bytes by saveGame and restored by loadGame.
	 */
	private static short gameCounter;
	private static byte[] itemList;
	/**
	 * 1 marks a learned skill; ids 1..6 belong to the first member's list and 7..13 to the
	 * second's.
	 */
	private static byte[] learnedSkills = new byte[14];
	/**
	 * Consecutive Fibonacci numbers; levelUp scales every gain by the ratio of the entries for the
	 * old and new level, which settles near 0.62, so gains shrink as levels rise.
	 */
	private static final short[] growthTable = {1, 1, 2, 3, 5, 8, 13, 21, 34, 55, 89, 144, 233, 377, 610, 987, 1597,
			2584, 4181, 6765, 10946, 17711};
	/**
	 * Inclusive item id ranges per category: 0 is 1..8, 1 is 9..14, 2 is 15..19, 3 (items used
	 * rather than equipped) is 20..29, and 4 spans 1..30.
	 */
	private byte[] categoryStart = {1, 9, 15, 20, 1};
	private byte[] categoryEnd = {8, 14, 19, 29, 30};
	/**
	 * Names indexed by item id, with an empty entry 0 for empty equipment slots.
	 */
	private static String[] itemNames = {"", "\u666e\u901a\u624b\u5957", "\u4e1d\u7ef8\u624b\u5957",
			"\u6218\u6597\u624b\u5957", "\u7384\u94c1\u624b\u5957", "\u5929\u8d4e\u624b\u5957",
			"\u4ed8\u7075\u624b\u5957", "\u62f3\u51fb\u624b\u5957", "\u97f3\u901f\u624b\u5957",
			"\u4e1d\u7ef8\u5927\u8863", "\u9886\u7fbd\u62ab\u98ce", "\u7f20\u7075\u62ab\u98ce", "\u70c8\u7130\u94e0",
			"\u4ed8\u7075\u6218\u7532", "", "\u7ef8\u7f0e\u5e3d", "\u70c8\u7130\u5e3d", "\u6c34\u6676\u76d4",
			"\u4e7e\u5764\u51a0", "\u4ed8\u7075\u7eb6\u5dfe", "\u8fd8\u795e\u4e39", "\u8865\u795e\u836f",
			"\u4e94\u795e\u836f\u4e38", "\u51dd\u795e\u4e38", "\u767e\u795e\u805a", "\u836f\u6c34", "\u9152",
			"\u7ea2\u7cd6\u6d46", "\u83e9\u63d0\u51b0\u9732", "\u5b69\u513f\u8eab"};
	private static String[] itemDescriptions = {"", "\u94c1\u5236\u7684\u62f3\u5957\uff0c\u975e\u5e38\u575a\u786c\u3002",
			"\u4e1d\u7ef8\u5236\u9020\u7684\u62f3\u5957\uff0c\u8f83\u6709\u5a01\u529b\u3002",
			"\u4e00\u7ecf\u6253\u4e2d\uff0c\u5fc5\u53d7\u91cd\u521b",
			"\u8457\u540d\u53e4\u4ee3\u5f02\u5175\uff0c\u4f7f\u7528\u8d77\u6765\u53ef\u653b\u53ef\u9632\u3002",
			"\u5f02\u95e8\u795e\u5175\uff0c\u636e\u8bf4\u53ef\u4ee5\u88c2\u5c71\u788e\u5730\u7684\u529b\u91cf\u3002",
			"\u5929\u5bab\u795e\u5668\uff0c\u5728\u4eba\u95f4\u6781\u5c11\u6709\u4eba\u53ef\u4ee5\u89c1\u5230\uff0c\u6709\u96be\u4ee5\u60f3\u50cf\u7684\u529b\u91cf\u3002",
			"\u6b66\u72b6\u5143\u8003\u8bd5\u4e13\u7528\u624b\u5957\u3002",
			"\u5e26\u4e0a\u6b64\u62f3\u5957\uff0c\u53ea\u80fd\u542c\u89c1\u51fa\u62f3\u7684\u58f0\u97f3\uff0c\u5374\u770b\u4e0d\u5230\u62f3\u5934\u3002",
			"\u9ad8\u7ea7\u4e1d\u7ef8\u5236\u4f5c\u7684\u8863\u670d\u3002",
			"\u7fbd\u6bdb\u5236\u4f5c\u7684\u8863\u670d\uff0c\u505a\u5de5\u7cbe\u81f4\u3002",
			"\u795e\u5947\u7684\u8863\u670d\uff0c\u7a7f\u5728\u8eab\u4e0a\u80fd\u611f\u89c9\u5230\u7075\u6c14\u73af\u7ed5\u3002",
			"\u706b\u7130\u7f20\u7ed5\u76d4\u7532\u5468\u56f4\uff0c\u4f7f\u7a7f\u5e26\u8005\u5200\u67aa\u4e0d\u5165\u3002",
			"\u5438\u6536\u5929\u5730\u7075\u6c14\u94f8\u6210\u7684\u6218\u7532\u3002", " ",
			"\u9ad8\u7ea7\u4e1d\u7ef8\u5236\u4f5c\u7684\u5e3d\u5b50\u3002",
			"\u706b\u517d\u76ae\u5236\u6210\uff0c\u80fd\u589e\u52a0\u5f88\u591a\u7684\u9632\u5fa1\u529b\u3002",
			"\u6c34\u6676\u5236\u6210\u7684\u5e3d\u5b50\uff0c\u575a\u786c\u65e0\u6bd4\uff0c\u80fd\u589e\u52a0\u6781\u591a\u7684\u9632\u5fa1\u529b\u3002",
			"\u5929\u4e0b\u540d\u51a0\uff0c\u6697\u85cf\u4e7e\u5764\u7384\u673a\uff0c\u80fd\u589e\u52a0\u6781\u591a\u7684\u9632\u5fa1\u529b\u3002",
			"\u5438\u6536\u5929\u5730\u7075\u6c14\u94f8\u6210\u7684\u5934\u5dfe\u3002",
			"\u5177\u6709\u5c11\u91cf\u6062\u590d\u7cbe\u795e\u7684\u4f5c\u7528\u3002\u751f\u547d\u503c+10",
			"\u6c11\u95f4\u7814\u5236\u7684\u836f\u4e38\uff0c\u6548\u679c\u4e0d\u9519\u3002\u751f\u547d+20",
			"\u662f\u4e00\u4f4d\u795e\u533b\u5bf9\u4ee5\u5f80\u7684\u7075\u4e39\u52a0\u4ee5\u6539\u8fdb\u5236\u6210\u3002\u751f\u547d+50",
			"\u53ef\u4ee5\u8c03\u7406\u6c14\u606f\u3002\u751f\u547d\u5168\u6ee1",
			"\u8fd0\u7528\u65e0\u6570\u73cd\u8d35\u836f\u6750\u6240\u5236\u800c\u6210\u3002\u6cd5\u529b\u503c+10",
			"\u53ef\u4ee5\u6062\u590d\u5c11\u91cf\u6c14\u8840\uff0c\u53ea\u8981\u559d\u4e0b\u5b83\uff01\u6cd5\u529b\u503c+20",
			"\u8fd9\u662f\u4ece\u5c71\u91cc\u730e\u4eba\u624b\u4e2d\u6d41\u4f20\u800c\u6765\u7684\u504f\u65b9\uff0c\u5916\u7528\u3002\u6cd5\u529b\u503c+40",
			"\u5c0f\u5de7\u800c\u4e14\u5b9e\u7528\uff0c\u7ecf\u5e38\u5728\u6218\u573a\u4e0a\u4f7f\u7528\u3002\u6cd5\u529b\u503c\u5168\u6ee1",
			"\u8c03\u517b\u4e39\u7530\u7684\u540d\u836f\u3002\u751f\u547d\u503c+30\uff0c\u6cd5\u529b\u503c+30",
			"\u6837\u5b50\u6709\u70b9\u5c0f\u5b69\u7684\u4eba\u53c2\u3002\u751f\u547d\u503c\u5168\u6ee1\uff0c\u6cd5\u529b\u503c\u5168\u6ee1"};
	private String[] battleCommands = {"\u653b\u51fb", "\u6cd5\u672f", "\u7269\u54c1", "\u9003\u8dd1"};
	private static String[] skillNames = {"", "\u5c11\u6797\u62f3\u6cd5", "\u5927\u529b\u91d1\u521a\u638c",
			"\u9f99\u722a\u624b", "\u843d\u5ca9\u672f", "\u5927\u632a\u79fb\u8eab\u6cd5", "\u4f5b\u5149\u6218\u610f",
			" ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ",
			" "};
	// packed item attributes: hp/mp bonus, attack, defence, flags
	private static int[] itemData = {0, 134217728, 335544320, 671088640, 1006632960, 1677721600, 2013270016,
			1342197760, -1140850688, 6291456, 14680064, 27262976, 46137344, 63242240, 53452800, 4206592, 40960,
			19267584, 1097728, 1765376, 640, 1280, 3200, 4032, 10, 20, 40, 63, 1950, 4095};
	/**
	 * Width in pixels of the loading bar; paintLoading adds 4 per paint and processKey resets it
	 * on map keys.
	 */
	private int loadProgress;
	/**
	 * Flipped by every command bar paint and by the loading thread; the battle command cursor is
	 * drawn only on paints where it is true.
	 */
	private boolean blink;
	/**
	 * When false, the battle screen repaints only its command bar; key handling and resuming after
	 * a pause set it back to true.
	 */
	private boolean fullRedraw = true;
	/**
	 * Top-left positions of the cursor and the icon of each command, laid out as 0 1 over 2 3 to
	 * match the cursor moves in handleBattleKey.
	 */
	private int[] commandCursorX = {6, 46, 6, 46};
	private int[] commandCursorY = {99, 99, 113, 113};
	private int[] commandIconX = {15, 55, 15, 55};
	private int[] commandIconY = {97, 97, 111, 111};
	/**
	 * Small proportional font used for all text; fontHeight caches its height.
	 */
	public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static int fontHeight = font.getHeight();
	/**
	 * Size of the menu panels; the (128 - panelWidth) >> 1 offsets used by the painters center
	 * them on the 128-pixel screen.
	 */
	public static int panelWidth = 128;
	public static int panelHeight = 127;
	public static boolean musicOn = true;
	/**
	 * 128x128 off-screen images created by the constructor.
	 */
	public static Image backBuffer;
	public static Image cachedBackground;
	private boolean started;
	/**
	 * Ends the main loop in run, which then asks the MIDlet to destroy itself.
	 */
	private boolean shouldExit;
	public static RpgCanvas instance;
	public Image battleBackground;
	public Image numberImage;
	/**
	 * Paints left during which paintBattle keeps flipping shakeOffset between 1 and -1.
	 */
	int shakeFrames = 0;
	final int slotCount;
	int shakeOffset;
	boolean helpFromGame;
	/**
	 * Skill ids of the member chosen by menuCursor, rebuilt by buildSkillList.
	 */
	private byte[] skillList;
	/**
	 * Multiplier applied to the actor's slot 7 in skill damage, indexed by action id; physical
	 * actions 0..2 do not read it.
	 */
	private static final byte[] skillPower = {0, 0, 1, 0, 1, 2, 3, 1, 2, 3, 0, 0, 0, 0, 1, 2, 2, 2, 3, 3, 3, 3, 3, 3,
			2, 2, 2, 2, 3};
	/**
	 * Cost per action id, subtracted from the actor's slot 4 by performAction; action 0 costs
	 * nothing.
	 */
	private static final byte[] manaCost = {0, 5, 10, 5, 20, 25, 40, 10, 30, 50, 5, 25, 30, 50, 20, 25, 25, 30, 40,
			60, 50, 80, 90, 70, 40, 50, 40, 45, 100};
	/**
	 * Action each enemy id uses on the turns where its coin flip picks a skill; a 0 entry makes
	 * every turn a physical attack.
	 */
	private static final byte[] enemySkill = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16, 27, 0, 0, 26, 28, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * Four packed bytes per enemy id; encounter copies them, high byte first, into slot 20, slots
	 * 21 and 22, slots 23 and 24, and slot 25.
	 */
	private static final int[] enemyStats = {0, 19401231, 36179737, 53945135, 72360754, 89795895, 107886406,
			107944269, 125318992, 143863128, 159330902, 175975779, 194392676, 225323119, 244724347, 246037621,
			245775495, 245064312, 264001683, 262822540, 264335234, 281573536, 280776881, 299003557, 299799466,
			317367996, 127285052, 179587920, 248008851, 264786067, 351782844};
	/**
	 * Four packed bytes per enemy id, copied by encounter into slots 26..29, high byte first.
	 */
	private static final int[] enemyTraits = {0, 252316175, 336531225, 672736030, 672736035, 840510765, 1008285480,
			1360612407, 1479365421, 1478710086, 1512265026, 1478710101, 1510954325, 1847814495, 2001433168,
			1847814497, 2066576996, -2107671212, -2022931878, -1939568796, -1770614417, -1820357021, -2022735249,
			-1517510536, -1432967856, -1501060741, 1294813229, 1682005820, -1941862581, -79612085, -37160760};
	/**
	 * Experience granted per enemy id to each member still standing.
	 */
	private static final short[] enemyExp = {0, 20, 30, 60, 75, 90, 90, 100, 100, 150, 150, 175, 200, 200, 225, 225,
			330, 380, 400, 440, 500, 550, 600, 650, 750, 850, 900, 1000, 1100, 1250, 1500};
	/**
	 * Reward per enemy id, taken modulo the inventory size to give an item id; a result of 0 gives
	 * nothing.
	 */
	private static final short[] enemyDrops = {0, 660, 984, 1621, 1621, 1945, 3200, 2582, 3226, 3228, 3862, 3200,
			4800, 4800, 5760, 6400, 8000, 9600, 10679, 12800, 14400, 16027, 17760, 19229, 21312, 32029, 6403, 12811,
			19218, 25606, 32013};
	/**
	 * Entry level + 1 is the experience a member needs to leave its current level, tested in
	 * checkLevelUps and shown in the attributes view.
	 */
	private static final short[] expTable = {0, 0, 21, 62, 124, 207, 312, 440, 593, 774, 988, 255, 564, 948, 1441,
			2098, 3008, 4315, 6252, 9196, 13757, 20922, 29012};
	private static byte enemyId;
	/**
	 * Highest member index taking part: partySize - 1 at the start, dropped to 0 when the second
	 * member falls.
	 */
	private static byte lastMember;
	/**
	 * Frame of the enemy in the enemy sheet; the next frame is its acting pose.
	 */
	private static byte enemySprite;
	static boolean battleFlag;
	/**
	 * Battle phase: -1 while an action plays, 0 choosing a command, 1 the skill list, 2 the item
	 * list, 3 choosing a target, 4 the result screen.
	 */
	private static byte battleState;
	private static byte commandCursor;
	private static byte currentAction;
	/**
	 * Where and how the floating number appears, or -1 for none: target * 3 plus 0 for damage, 1
	 * for an HP gain, 2 for an MP gain. For example 5 is an MP gain on member 1.
	 */
	private static byte damageTarget;
	private static byte targetCursor;
	/**
	 * Entry under the list cursor, set while painting: a skill id, or the negated item id, which
	 * performAction treats as an item.
	 */
	private static byte chosenAction;
	private static byte actingMember;
	/**
	 * 0 won, 1 lost, 2 fled, as passed to endBattle.
	 */
	private static byte battleResult;
	/**
	 * Set by physical attacks: -1 when member 0 is targeted, 1 for member 1; paintBattle moves the
	 * enemy sprite only for 1.
	 */
	private static byte enemyShift;
	private static byte battleListCursor;
	/**
	 * Target of the action being shown; below 2 the command bar shows that member's numbers,
	 * otherwise the acting member's.
	 */
	private static byte actionTarget;
	/**
	 * Effect frame drawn over the enemy during skills 3..6, or 0 for none.
	 */
	private static byte effectFrame;
	/**
	 * Pose per actor: 0 idle, 1 physical attack, 2 skill or item.
	 */
	private static byte[] actorPose = {0, 0, 0};
	private static short damageValue;
	/**
	 * Lines of the victory summary; resultLineCount becomes their count once endBattle finishes.
	 */
	private static String[] resultLines;
	private static byte resultLineCount;
	/**
	 * Number colors indexed by damageTarget % 3: damage, HP gain, MP gain.
	 */
	private static final int[] damageColors = {13369344, 52224, 204};
	/**
	 * Set when the second member falls; leaving the result screen brings the member back with at
	 * least 1 HP.
	 */
	private boolean allyDown;
	private static final short ITEM_SLOT_X = 84;
	private static final short ITEM_SLOT_Y = 20;
	private static final short STATUS_X = 106;
	private static final short STATUS_Y = 40;
	private static final short ICON_GAP = 4;
	private static final short ICON_SIZE = 20;
	byte subState;
	int[][] enemyOffsets;
	/**
	 * Frame images built by loadBattleIcons for the battle screen and dropped by
	 * releaseBattleIcons.
	 */
	Image[] icons;
	/**
	 * Key code waiting for the game thread, or -1000 for none; the key callbacks write it, and
	 * processKey clears it once the key is released.
	 */
	private static int lastKey = -1000;
	/**
	 * True once the key is released; processKey also forces it for every key except walking, so
	 * only walking repeats while a key is held.
	 */
	private static boolean keyUp;
	/**
	 * Screen being shown and handled, one of the SCREEN_ constants or 100 for the exit pages.
	 */
	private static byte screenId;
	/**
	 * Splash timer in 100 ms ticks, 0..28.
	 */
	private static byte splashTick;
	private static Random random = new Random();
	private static final byte SCREEN_SPLASH = 12;
	private static final byte SCREEN_TITLE = 11;
	private static final byte SCREEN_HELP = 13;
	private static final byte SCREEN_CREDITS = 55;
	private static final byte SCREEN_LOADING = 14;
	private static final byte SCREEN_ERROR = 15;
	private static final byte SCREEN_OPTIONS = 16;
	private static final byte SCREEN_MAP = 1;
	private static final byte SCREEN_BATTLE = 2;
	private static final int TEXT_DELAY = 200;
	private static final int SHORT_DELAY = 100;
	/**
	 * Hides the map behind the item info panel opened from battle.
	 */
	boolean hideMap;
	String[] titleItems;
	private String gameUrl;
	/**
	 * Exit page: 0 asks to confirm quitting, 1 and 2 offer the link in gameUrl.
	 */
	private int confirmChoice;
	long[] cooldowns;
	boolean wasHidden;
	/**
	 * 0 normal, 1 after the canvas was shown again, 2 once the resume banner is up; the next key
	 * press returns it to 0.
	 */
	int pauseState;
	/**
	 * Current page of the help or credits text; pageCount is recomputed by every paintPages call.
	 */
	int pageIndex;
	int pageCount;
	String[] helpText;
	static String[] creditsText = {"PUBLISHER.EXAMPLE", "示例发行商", "示例标语", "\u5ba2\u670d\uff1a",
			"000-00000000", "\u5ba2\u670d\u90ae\u7bb1\uff1a", "support@", "publisher.example", "示例工作室为公司",
			"\u5c11\u6797\u5916\u4f20", "\u4e4b\u4e5d\u9633\u795e\u529f",
			"\u6e38\u620f\u7684\u8f6f\u4ef6\u8457\u4f5c\u6743", "\u4eba\u3002"};
	public static int hitCount;
	public static int killCount;
	public static int saveCount;
	public static int stepCount;
	public static int goldCount;
	public static int turnCount;
	public static int escapeCount;
	public static int repaintCount = 0;

	/**
	 * Creates the back buffers, sizes text lines from the font, shows the first splash image and
	 * starts the thread that becomes the main game loop in run.
	 */
	public RpgCanvas() {
		this.slotCount = 1;
		this.shakeOffset = 0;
		this.helpFromGame = false;
		this.enemyOffsets = new int[][] { { 0, 0, 0, 0, 0, 0 }, { -14, 5, 0, 0, 0, 0 }, { -21, -20, 0, 0, -9, 5 }, { -32, -16, 0, 0, 0, 0 }, { -7, -5, 0, 0, -4, 6 }, { 0, 0, 0, 0, 0, 0 }, { -26, 0, 0, 0, -60, -5 } };
		this.icons = new Image[17];
		this.hideMap = false;
		this.titleItems = new String[] { "开始游戏", "读取进度", "更多游戏", "游戏帮助", "游戏关于", "退出游戏" };
		this.gameUrl = "http://portal.example/gamecms/go/jpgd";
		this.confirmChoice = 0;
		this.cooldowns = new long[] { 100L, 100L, 100L, 100L, 100L, 100L, 100L, 50L, 50L, 50L, 50L, 50L, 50L, 50L, 50L, 50L, 50L, 50L, 50L, 50L, 50L, 50L, 50L, 50L, 50L, 50L };
		this.wasHidden = false;
		this.pauseState = 0;
		this.pageIndex = 0;
		this.pageCount = 0;
		this.helpText = new String[] {"\u6e38\u620f\u4ecb\u7ecd\uff1a", "\u5b8b\u671d\u65f6\u671f\uff0c\u5404\u95e8\u6d3e",
				"\u8fc5\u901f\u53d1\u5c55\uff0c\u4e92\u76f8\u4e89", "\u6597\u3002\u91d1\u56fd\u4e0e\u897f\u590f\u56fd",
				"\u540c\u65f6\u5bf9\u5b8b\u671d\u7684\u571f\u5730", "\u864e\u89c6\u7708\u7708\uff0c\u4e24\u56fd\u52fe",
				"\u7ed3\u5408\u529b\u4fb5\u5b8b\u3002\u671d\u5ef7", "\u65e0\u80fd\uff0c\u8bf7\u6b66\u6797\u5404\u6d3e",
				"\u540c\u6297\u5916\u654c\u3002\u6b64\u65f6\u4e2d", "\u539f\u90aa\u6559\u51fa\u73b0\uff0c\u4ee5\u4fdd",
				"\u5bb6\u5fe7\u56fd\u4e3a\u7531\u4e00\u540c\u53c2", "\u52a0\u3002\u5c11\u6797\u542c\u95fb\uff0c\u65e0",
				"\u4ee5\u4e3a\u4fe1\uff0c\u6d3e\u5173\u95e8\u4fd7", "\u5bb6\u5f1f\u5b50\u201c\u82e5\u5bd2\u201d\u524d",
				"\u53bb\u8c03\u67e5\u3002\u82e5\u5bd2\u80fd\u4e0d", "\u80fd\u5316\u89e3\u8fd9\u573a\u56fd\u96be\u5462",
				"\uff1f\u66f4\u591a\u7cbe\u5f69\u5c3d\u5728\u6e38", "\u620f\u4e2d\u3002",
				"\u6e38\u620f\u64cd\u4f5c\uff1a", "\u65b9\u5411\u952e:", "\u4e0a\u3001\u4e0b\u3001\u5de6\u3001\u53f3",
				"\u6570\u5b57\u952e:", "2\u30018\u30014\u30016", "\u63a7\u5236\u4e3b\u89d2\u79fb\u52a8\u65b9\u5411",
				"\u5de6\u8f6f\u952e\uff1a\u7cfb\u7edf\u83dc\u5355", "\u53f3\u8f6f\u952e\uff1a\u4eba\u7269\u83dc\u5355",
				"\u5bf9\u8bdd\u4e2d", "\u5de6\u8f6f\u548c\u786e\u5b9a\u952e\uff1a", "\u7ffb\u9875\u3002",
				"\u7cfb\u7edf\u83dc\u5355\u4e2d", "\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a\uff0c",
				"\u53f3\u8f6f\u952e\uff1a\u9000\u51fa\u3002", "\u4eba\u7269\u83dc\u5355\u4e2d",
				"\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a\uff0c", "\u53f3\u8f6f\u952e\uff1a\u9000\u51fa\u3002"};
		RpgCanvas.instance = this;
		RpgCanvas.backBuffer = Image.createImage(128, 128);
		RpgCanvas.cachedBackground = Image.createImage(128, 128);
		// Example: a 12-pixel glyph gives 98 / 12 = 8 characters per line; a zero width falls back
		// to 12 instead of dividing by zero.
		if (font.charWidth('中') != 0) {
			RpgCanvas.charsPerLine = (byte) (98 / font.charWidth('中'));
		} else {
			RpgCanvas.charsPerLine = 12;
		}
		screenId = SCREEN_SPLASH;
		this.screenImage = loadImage("/logo1.png");
		this.numberImage = loadImage("/number.png");
		// The first thread started finds started false, so it runs the splash and then the main
		// loop.
		new Thread(this).start();
	}

	/**
	 * Puts the party back to a new game: one member, default skills, empty inventory, starting
	 * equipment and stats.
	 */
	private void resetGlobalVars() {
		RpgCanvas.partySize = 1;
		for (int i = learnedSkills.length - 1; i >= 0; i--) {
			learnedSkills[i] = 0;
		}
		// Skills 1 and 7 start learned, so both members' skill lists have at least one entry,
		// which buildSkillList needs.
		learnedSkills[1] = 1;
		learnedSkills[7] = 1;
		// Only flags 0..9 are cleared here; loadMap clears the rest.
		for (int i = 9; i >= 0; i--) {
			eventFlags[i] = false;
		}
		for (int i = inventory.length - 1; i >= 0; i--) {
			inventory[i] = 0;
		}
		for (int i = equipment.length - 1; i >= 0; i--) {
			equipment[i] = 0;
		}
		// The first member starts with items 9 and 15 in slots 1 and 2.
		equipment[1] = 9;
		equipment[2] = 15;
		for (int i = 19; i >= 0; i--) {
			playerStats[i] = initialStats[i];
		}
		playerStats[30] = 0;
		playerStats[31] = 0;
	}

	/**
	 * Loads the party sprite sheet from /man.png; on an IOException manSheet keeps its previous
	 * value.
	 */
	private void loadManSheet() {
		try {
			RpgCanvas.manSheet = new SpriteSheet(1, this.getClass().getResourceAsStream("/man.png"), 128, 128);
		} catch (IOException ex) {}
	}

	/**
	 * Loads map id: shows the loading screen with its animation thread, parses the sub maps and
	 * start cell, loads the tile and battle sheets, then resets field, menu and script state. Only
	 * ids up to 3 open a tile and battle sheet.
	 */
	private void loadMap(byte id) throws IOException {
		mapId = id;
		TileMap.spriteSheet = null;
		// The loading screen is painted synchronously before the animation thread starts, so it is
		// up while the streams are read.
		screenId = SCREEN_LOADING;
		this.repaint();
		this.serviceRepaints();
		new Thread(this).start();
		autoSaving = 0;
		// The m<id> resource is read as raw data: two bytes skipped, one count byte, then each sub
		// map in turn from the same stream.
		InputStream inputstream = this.getClass().getResourceAsStream("/m" + id + ".png");
		inputstream.skip(2L);
		subMapCount = (byte) inputstream.read();
		targetX = -1;
		targetY = -1;
		lastBattleEnemy = -1;
		questText = "\u65e0\u4efb\u52a1";
		tileMaps = new TileMap[subMapCount];
		for (byte i = 0; i < subMapCount; i++) {
			tileMaps[i] = new TileMap();
			// Each TileMap reads its own section from the shared stream, so sub maps must be read
			// in index order.
			tileMaps[i].load(inputstream, i);
		}
		// The two bytes after the last sub map are the start cell; the camera of sub map 0 starts
		// there as well.
		lastX = xPos = (byte) inputstream.read();
		lastY = yPos = (byte) inputstream.read();
		tileMaps[0].cameraX = xPos;
		tileMaps[0].cameraY = yPos;
		facing = 0;
		inputstream.close();
		InputStream mapStream = null;
		if (id <= 3) {
			mapStream = this.getClass().getResourceAsStream("/map" + id + ".png");
		}
		currentMap = 0;
		// The tile sheet is rebuilt for this map; prepareSubMap then keeps only the frames a sub
		// map uses.
		TileMap.spriteSheet = new SpriteSheet(0, mapStream, 128, 128);
		// Flags 10 and up belong to one map and start cleared on each load.
		for (int i = 10; i < eventFlags.length; i++) {
			eventFlags[i] = false;
		}
		mapStream.close();
		InputStream battleStream = null;
		if (id <= 3) {
			// Maps 0..2 share one battle sheet, map 3 uses another.
			switch (id) {
				case 0:
				case 1:
				case 2:
					battleStream = this.getClass().getResourceAsStream("/60b1.png");
					break;
				case 3:
					battleStream = this.getClass().getResourceAsStream("/60b3.png");
					break;
				default:
					break;
			}
		}
		enemySheet = new SpriteSheet(1, battleStream, 128, 128);
		battleStream.close();
		// Loads the frames of sub map 0 and its battle background before play starts.
		prepareSubMap(0);
		menuCursor = 0;
		handCursor = 0;
		fieldMode = 0;
		eventIdx = -1;
		eventStep = -1;
		subCursor = -1;
		cachedCameraX = -1;
		cachedCameraY = -1;
		cachedLevel = -1;
		// -1, so the first roll can succeed only after seven steps bring encounterSteps / 6 to 1.
		encounterSteps = -1;
		// Lets the next processKey call run entry scripts without a key press.
		justEntered = true;
		mapLoaded = 1;
	}

	// keeps only the tile and object frames the sub map actually uses
	private void prepareSubMap(int index) {
		TileMap map = tileMaps[index];
		int frameCount = TileMap.spriteSheet.getCount();
		byte[] useCount = new byte[frameCount];
		byte[] frameIds = new byte[frameCount];
		// Every frame is released first, so frames of the previous sub map do not stay loaded.
		for (byte frame = 0; frame < useCount.length; frame++) {
			frameIds[frame] = frame;
			TileMap.spriteSheet.releaseFrame(frame);
		}
		// The low three bits of a tile give its tile frame; the loop below loads frames 0..6 that
		// occur.
		boolean[] usedTiles = new boolean[8];
		for (byte col = 0; col < map.width; col++) {
			for (byte row = 0; row < map.height; row++) {
				usedTiles[map.tiles[col][row] & 7] = true;
			}
		}
		for (byte tile = 0; tile < 7; tile++) {
			if (usedTiles[tile]) {
				TileMap.spriteSheet.loadFrame(tile);
			}
		}
		// Object sprite ids outside the sheet are skipped; the others mark their frames as used.
		for (byte obj = 0; obj < map.objectCount; obj++) {
			if (map.objectSprite[obj] < useCount.length) {
				useCount[map.objectSprite[obj]]++;
			}
		}
		for (byte frame = 0; frame < useCount.length; frame++) {
			if (useCount[frame] > 0) {
				TileMap.spriteSheet.loadFrame(frameIds[frame]);
			}
		}
		// The battle background is built from the current sheet frame the sub map names.
		if (mapId >= 0) {
			battleBackground = SpriteSheet.current.buildFrameImage(tileMaps[index].battleBackgroundFrame);
		}
	}

	/**
	 * Applies one key to the map screen according to fieldMode; in mode 0 it walks the player,
	 * rolls for encounters, starts scripts or resumes a waiting one, and in the other modes it
	 * moves menu cursors and applies items, equipment and skills.
	 */
	private void handleFieldKey(int key) {
		switch (fieldMode) {
			case 0:
				// Mode 0 with no script running: walking, opening menus, and FIRE to mark the
				// faced cell.
				if (eventIdx < 0) {
					int moved = 0;
					switch (key) {
						// The right soft key opens the character menu and the left one the system
						// menu, each at its first entry.
						case rightSoftKey:
							fieldMode = 2;
							menuCursor = 0;
							break;
						case leftSoftKey:
							fieldMode = 1;
							menuCursor = 0;
							break;
						case 1:
							// A move happens only when isWalkable returns true for the target
							// cell. The facing first shows the step pose (odd value) for one
							// frame, then the standing pose (even value).
							if (tileMaps[currentMap].isWalkable(xPos, yPos - 1)) {
								yPos--;
								encounterSteps++;
								moved = 1;
							}
							facing = 3;
							tileMaps[currentMap].cameraX = xPos;
							tileMaps[currentMap].cameraY = yPos;
							waitFrames(200);
							facing = 2;
							lastY = yPos;
							break;
						case 2:
							if (tileMaps[currentMap].isWalkable(xPos - 1, yPos)) {
								xPos--;
								encounterSteps++;
								moved = 1;
							}
							facing = 1;
							tileMaps[currentMap].cameraX = xPos;
							tileMaps[currentMap].cameraY = yPos;
							waitFrames(200);
							facing = 0;
							lastX = xPos;
							break;
						case 5:
							if (tileMaps[currentMap].isWalkable(xPos + 1, yPos)) {
								xPos++;
								encounterSteps++;
								moved = 1;
							}
							facing = 5;
							tileMaps[currentMap].cameraX = xPos;
							tileMaps[currentMap].cameraY = yPos;
							waitFrames(200);
							facing = 4;
							lastX = xPos;
							break;
						case 6:
							if (tileMaps[currentMap].isWalkable(xPos, yPos + 1)) {
								yPos++;
								encounterSteps++;
								moved = 1;
							}
							facing = 7;
							tileMaps[currentMap].cameraX = xPos;
							tileMaps[currentMap].cameraY = yPos;
							waitFrames(200);
							facing = 6;
							lastY = yPos;
							break;
						// FIRE records the cell in front of the player from the standing facing.
						// Example: at (4, 7) facing 6 gives (4, 8). checkEvents below tests it
						// straight away through condition type 3.
						case 8:
							targetX = (byte) (xPos + (facing == 0 ? -1 : 0) + (facing == 4 ? 1 : 0));
							targetY = (byte) (yPos + (facing == 2 ? -1 : 0) + (facing == 6 ? 1 : 0));
							break;
						default:
							break;
					}
					// random encounter chance grows with the steps taken
					if (randomInt(6) < encounterSteps / 6 && moved != 0) {
						// The counter restarts before the map's enemy list is checked, so a sub
						// map without encounters also resets it. Example: at 12 steps
						// encounterSteps / 6 is 2 and randomInt(6) < 2 hits with chance 2 in 6;
						// once the counter reaches 36 every move triggers.
						encounterSteps = -5;
						if (tileMaps[currentMap].encounterCount > 0) {
							int pick = randomInt(tileMaps[currentMap].encounterCount);
							// Picks one of the sub map's encounter entries with equal chance and
							// skips the script check for this key.
							encounter(tileMaps[currentMap].encounterEnemies[pick], tileMaps[currentMap].encounterSprites[pick]);
							return;
						}
					}
					// checkEvents runs on both paths; the first also clears justEntered, so
					// entry-only conditions hold for a single check.
					if (justEntered) {
						checkEvents();
						justEntered = false;
						break;
					}
					checkEvents();
					break;
				}
				// With a script waiting, only commands 6, 7 and 8 react to keys, and each
				// continues only on FIRE or the left soft key.
				switch (tileMaps[currentMap].commandType[tileMaps[currentMap].scriptCommands[eventIdx][eventStep]]) {
					case 6: {
						if (key != 8 && key != leftSoftKey) {
							break;
						}
						// Command text is a slice of the sub map's text from its start to its end
						// index inclusive; parameter 1 or 2 prefixes a speaker label.
						byte textIndex = tileMaps[currentMap].commandA[tileMaps[currentMap].scriptCommands[eventIdx][eventStep]];
						String line = tileMaps[currentMap].text.substring(tileMaps[currentMap].stringStarts[textIndex],
								tileMaps[currentMap].stringEnds[textIndex] + 1);
						if (tileMaps[currentMap].commandParam[tileMaps[currentMap].scriptCommands[eventIdx][eventStep]] == 1) {
							line = "\u82e5\u5bd2: " + line;
						}
						if (tileMaps[currentMap].commandParam[tileMaps[currentMap].scriptCommands[eventIdx][eventStep]] == 2) {
							line = "\u5fae\u91d1: " + line;
						}
						// A page holds two lines of charsPerLine characters. Example: with 8 per
						// line a 40-character text gives (40 - 1) / 16 = 2, so subCursor steps 0,
						// 1, 2 before the script moves on.
						byte lastPage = (byte) ((line.length() - 1) / (charsPerLine << 1));
						if (subCursor < lastPage) {
							subCursor++;
							break;
						}
						// advance is true, so runEvent steps past this waiting command before
						// running more.
						runEvent(currentMap, true);
						break;
					}
					case 7: {
						if (key != 8 && key != leftSoftKey) {
							break;
						}
						runEvent(currentMap, true);
						break;
					}
					case 8: {
						if (key != 8 && key != leftSoftKey) {
							break;
						}
						runEvent(currentMap, true);
						break;
					}
					default:
						break;
				}
				break;
			case 1:
				// menuCursor 99 is the return-to-title confirmation: left confirms, right goes
				// back with entry 2 selected.
				if (menuCursor == 99) {
					switch (key) {
						case rightSoftKey:
							menuCursor = 2;
							break;
						case leftSoftKey:
							returnToTitle();
							break;
						default:
							break;
					}
					break;
				}
				switch (key) {
					case rightSoftKey:
						// Negative cursor values mark a save in progress, during which the right
						// soft key does nothing.
						if (menuCursor >= 0) {
							fieldMode = 0;
						}
						break;
					case leftSoftKey:
					case 8:
						switch (menuCursor) {
							case 0:
								fieldMode = 0;
								break;
							case 1:
								// -1 paints the saving message for one frame before the save runs,
								// then -2 or -3 shows its result for 200 ms before the menu
								// closes.
								menuCursor = -1;
								waitFrames(100);
								menuCursor = (byte) (saveGame(mapId) ? -2 : -3);
								waitFrames(200);
								fieldMode = 0;
								break;
							case 2:
								menuCursor = 99;
								break;
							case 3:
								// helpFromGame makes the help screen return to the map instead of
								// the title.
								screenId = SCREEN_HELP;
								helpFromGame = true;
								break;
							default:
								break;
						}
						break;
					case 1:
						menuCursor--;
						if (menuCursor == -1) {
							menuCursor = 3;
						}
						break;
					case 6:
						menuCursor++;
						if (menuCursor == 4) {
							menuCursor = 0;
						}
						break;
					default:
						break;
				}
				break;
			case 2:
				switch (key) {
					case rightSoftKey:
						fieldMode = 0;
						break;
					case leftSoftKey:
					case 8:
						// Entry 0 opens the attributes view, 1 the item list, 2 equipment and 3
						// the skill list; each sub-view starts on member 0.
						if (menuCursor == 0) {
							fieldMode = 3;
							menuCursor = 0;
							break;
						}
						if (menuCursor == 3) {
							fieldMode = 6;
							menuCursor = 0;
							buildSkillList();
							break;
						}
						if (menuCursor == 1) {
							openItemMenu(0);
							break;
						}
						if (menuCursor == 2) {
							fieldMode = 11;
							menuCursor = 0;
							break;
						}
						if (menuCursor == 4) {
							fieldMode = 8;
						}
						break;
					case 1:
						menuCursor--;
						if (menuCursor == -1) {
							menuCursor = 3;
						}
						break;
					case 6:
						menuCursor++;
						if (menuCursor == 4) {
							menuCursor = 0;
						}
						break;
					default:
						break;
				}
				break;
			case 3:
			case 11:
				switch (key) {
					case rightSoftKey:
						// Going back puts the character menu cursor on the entry that opened this
						// view: 0 for attributes, 2 for equipment.
						menuCursor = fieldMode == 3 ? (byte) 0 : (byte) 2;
						fieldMode = 2;
						break;
					case 1:
						menuCursor = 0;
						break;
					case 6:
						// Member 1 can be picked only while the party has two members.
						if (partySize == 2) {
							menuCursor = 1;
						}
						break;
					default:
						break;
				}
				break;
			case 4:
				switch (key) {
					case rightSoftKey:
						fieldMode = 2;
						menuCursor = 1;
						break;
					case leftSoftKey:
					case 8:
						// An empty list does not open detail mode.
						if (itemList.length > 0) {
							fieldMode = 5;
							subCursor = 0;
							selectedItem = itemList[handCursor];
						}
						break;
					case 1:
						if (handCursor > 0) {
							handCursor--;
						}
						break;
					case 6:
						if (handCursor < itemList.length - 1) {
							handCursor++;
						}
						break;
					default:
						// Other keys go to the category tabs; when InventoryMenu.moveSelection
						// reports a change, the list is rebuilt for the newly selected category.
						if (InventoryMenu.moveSelection(key)) {
							itemList = getArrayOfAvailableItems(categoryStart[InventoryMenu.selected],
									categoryEnd[InventoryMenu.selected], false);
						}
						break;
				}
				break;
			case 5:
				switch (key) {
					case rightSoftKey:
						fieldMode = 4;
						break;
					case leftSoftKey:
					case 8:
						// Category 3 items are consumed on the member in subCursor: their kinds 1
						// and 3 add to current HP and MP, capped at the maxima.
						if (InventoryMenu.selected == 3) {
							playerStats[2 + 10 * subCursor] += getItemStats(selectedItem, 1);
							playerStats[4 + 10 * subCursor] += getItemStats(selectedItem, 3);
							if (playerStats[2 + 10 * subCursor] > playerStats[1 + 10 * subCursor]) {
								playerStats[2 + 10 * subCursor] = playerStats[1 + 10 * subCursor];
							}
							if (playerStats[4 + 10 * subCursor] > playerStats[3 + 10 * subCursor]) {
								playerStats[4 + 10 * subCursor] = playerStats[3 + 10 * subCursor];
							}
						} else {
							// Other categories equip: the slot is category + 3 * member, and
							// whatever it held goes back into the inventory before the new item
							// takes its place.
							byte slot = (byte) (InventoryMenu.selected + 3 * subCursor);
							inventory[equipment[slot]]++;
							equipment[slot] = selectedItem;
						}
						inventory[selectedItem]--;
						// Using up the last one rebuilds the list of the same category and returns
						// to it.
						if (inventory[selectedItem] == 0) {
							openItemMenu(InventoryMenu.selected);
						}
						break;
					case 1:
						subCursor = 0;
						break;
					case 6:
						if (partySize == 2) {
							subCursor = 1;
						}
						break;
					default:
						break;
				}
				break;
			case 6:
				switch (key) {
					case rightSoftKey:
						fieldMode = 2;
						menuCursor = 3;
						break;
					case 1:
						if (handCursor > 0) {
							handCursor--;
							selectedItem = skillList[handCursor];
						}
						break;
					case 2:
						if (menuCursor > 0) {
							menuCursor = 0;
							buildSkillList();
						}
						break;
					case 5:
						// Right switches to the second member's skills only with a two-member
						// party; left goes back to the first member.
						if (partySize == 2 && menuCursor == 0) {
							menuCursor = 1;
							buildSkillList();
						}
						break;
					case 6:
						if (handCursor < skillList.length - 1) {
							handCursor++;
							selectedItem = skillList[handCursor];
						}
						break;
					case 8:
						// Only skills 10..13 can be used outside battle, and only when the member
						// in menuCursor has the MP for them.
						if (selectedItem >= 10 && selectedItem <= 13
								&& manaCost[selectedItem] <= playerStats[4 + menuCursor * 10]) {
							fieldMode = 7;
							targetMember = 0;
						}
						break;
					default:
						break;
				}
				break;
			case 7:
				switch (key) {
					case rightSoftKey:
						fieldMode = 6;
						break;
					case 1:
						targetMember = 0;
						break;
					case 6:
						targetMember = 1;
						break;
					case 8: {
						// Healing in twentieths of maximum HP per skill: 10 gives 4, 11 gives 16,
						// 12 gives 7 and 13 gives 12. Example: maximum 200 with skill 10 heals 200
						// * 4 / 20 = 40, capped at the maximum; paintSkillTarget previews the same
						// numbers.
						int healTwentieths = 0;
						if (selectedItem == 10) {
							healTwentieths = 4;
						}
						if (selectedItem == 11) {
							healTwentieths = 16;
						}
						if (selectedItem == 12) {
							healTwentieths = 7;
						}
						if (selectedItem == 13) {
							healTwentieths = 12;
						}
						short newHp1 = (short) (playerStats[2] + playerStats[1] * healTwentieths / 20);
						short newHp2 = (short) (playerStats[12] + playerStats[11] * healTwentieths / 20);
						if (newHp1 > playerStats[1]) {
							newHp1 = playerStats[1];
						}
						if (newHp2 > playerStats[11]) {
							newHp2 = playerStats[11];
						}
						// Skills 10 and 11 heal the chosen member; 12 and 13 heal both.
						if (selectedItem <= 11) {
							if (targetMember == 0) {
								playerStats[2] = newHp1;
							} else {
								playerStats[12] = newHp2;
							}
						} else {
							playerStats[2] = newHp1;
							playerStats[12] = newHp2;
						}
						// The cost comes from slot 14, the second member's MP, as skills 7..13 sit
						// in that member's list.
						playerStats[14] -= manaCost[selectedItem];
						fieldMode = 6;
						break;
					}
					default:
						break;
				}
				break;
			case 8:
				switch (key) {
					case rightSoftKey:
					case 8:
						fieldMode = 2;
						menuCursor = 4;
						break;
					default:
						break;
				}
				break;
			case 10:
				switch (key) {
					case rightSoftKey:
					case leftSoftKey:
					case 8:
						// Confirming returns to the battle screen and shows the map again.
						if (itemInfoLocked == 1) {
							break;
						}
						screenId = SCREEN_BATTLE;
						fieldMode = 0;
						hideMap = false;
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Collects learned skill ids for the member in menuCursor, 1..6 for the first and 7..13 for
	 * the second, in id order, and selects the first. The list must not be empty, since
	 * selectedItem reads entry 0.
	 */
	private void buildSkillList() {
		byte count = 0;
		if (menuCursor == 0) {
			for (byte skill = 1; skill <= 6; skill++) {
				if (learnedSkills[skill] == 1) {
					count++;
				}
			}
			this.skillList = new byte[count];
			byte pos = 0;
			for (byte skill = 1; skill <= 6; skill++) {
				if (learnedSkills[skill] == 1) {
					this.skillList[pos++] = skill;
				}
			}
		} else {
			for (byte skill = 7; skill <= 13; skill++) {
				if (learnedSkills[skill] == 1) {
					count++;
				}
			}
			this.skillList = new byte[count];
			byte pos = 0;
			for (byte skill = 7; skill <= 13; skill++) {
				if (learnedSkills[skill] == 1) {
					this.skillList[pos++] = skill;
				}
			}
		}
		handCursor = 0;
		selectedItem = this.skillList[handCursor];
	}

	/**
	 * Enters item list mode on the given category tab, with the cursor at the top and the list
	 * built from owned items of that category.
	 */
	private void openItemMenu(int category) {
		fieldMode = 4;
		handCursor = 0;
		InventoryMenu.init(0, new String[] { "\u6b66\u5668", "\u8eab\u4f53", "\u9970\u54c1", "\u836f\u54c1" },
				new int[] { 22, 23, 24, 25 }, panelWidth / 5);
		InventoryMenu.selected = category;
		itemList = getArrayOfAvailableItems(categoryStart[InventoryMenu.selected],
				categoryEnd[InventoryMenu.selected], false);
	}

	/**
	 * Raises one member by one level, up to 20, and grows its stats; the new level divides every
	 * gain, and the growthTable ratio of old to new level shrinks it further.
	 */
	private void levelUp(byte member) {
		if (playerStats[member * 10] >= 20) {
			return;
		}
		// Example for the first member going from level 10 to 11 with slot 6 at 30 and slot 7 at
		// 80: maximum HP grows by 89 * 80 * 3 / (144 * 11 * 2) = 21360 / 3168 = 6.
		playerStats[member * 10]++;
		if (member == 0) {
			playerStats[member * 10 + 1] += growthTable[playerStats[member * 10] - 1]
					* Math.max(playerStats[member * 10 + 7], playerStats[member * 10 + 6]) * 3
					/ (growthTable[playerStats[member * 10]] * playerStats[member * 10] * 2);
			playerStats[member * 10 + 3] += growthTable[playerStats[member * 10] - 1]
					* Math.max(playerStats[member * 10 + 7], playerStats[member * 10 + 8]) * 3
					/ (growthTable[playerStats[member * 10]] * playerStats[member * 10] * 2);
		} else {
			playerStats[member * 10 + 1] += growthTable[playerStats[member * 10] - 1]
					* Math.max(playerStats[member * 10 + 5], playerStats[member * 10 + 6]) * 3
					/ (growthTable[playerStats[member * 10]] * playerStats[member * 10] * 2);
			playerStats[member * 10 + 3] += growthTable[playerStats[member * 10] - 1]
					* Math.max(playerStats[member * 10 + 7], playerStats[member * 10 + 8]) * 6
					/ (growthTable[playerStats[member * 10]] * playerStats[member * 10] * 5);
		}
		// A level-up refills HP and MP to the new maxima.
		playerStats[member * 10 + 2] = playerStats[member * 10 + 1];
		playerStats[member * 10 + 4] = playerStats[member * 10 + 3];
		// Slots 5 and 6 grow from the new maximum HP, slots 7 and 8 from maximum MP divided by the
		// level, and slot 9 by the level itself.
		playerStats[member * 10 + 5] += playerStats[member * 10 + 1] * growthTable[playerStats[member * 10] - 1] * 4
				/ (growthTable[playerStats[member * 10]] * playerStats[member * 10] * 3);
		playerStats[member * 10 + 6] += playerStats[member * 10 + 1] * growthTable[playerStats[member * 10] - 1] * 4
				/ (growthTable[playerStats[member * 10]] * playerStats[member * 10] * 3);
		// Example: maximum MP 120 at new level 11 adds 120 / 11 = 10 to slots 7 and 8.
		playerStats[member * 10 + 7] += playerStats[member * 10 + 3] / playerStats[member * 10];
		playerStats[member * 10 + 8] += playerStats[member * 10 + 3] / playerStats[member * 10];
		playerStats[member * 10 + 9] += playerStats[member * 10];
	}

	/**
	 * Returns item ids from..to inclusive: every id when all is true, otherwise only ids with a
	 * positive count, in ascending order. Counting first sizes the array exactly; with nothing
	 * owned it has length 0.
	 */
	private byte[] getArrayOfAvailableItems(int from, int to, boolean all) {
		byte[] items;
		if (all) {
			items = new byte[to - from + 1];
			for (int i = items.length - 1; i >= 0; i--) {
				items[i] = (byte) (i + from);
			}
		} else {
			byte count = 0;
			for (int i = from; i <= to; i++) {
				if (inventory[i] > 0) {
					count++;
				}
			}
			items = new byte[count];
			byte pos = 0;
			for (int i = from; i <= to; i++) {
				if (inventory[i] > 0) {
					items[pos] = (byte) i;
					pos++;
				}
			}
		}
		return items;
	}

	/**
	 * Unpacks one field of an item's itemData word: kinds 1 and 2 read bits 6..11, 3 and 4 bits
	 * 0..5, 5 bits 26..31, 6 bits 21..25, 7 bit 20, 8 bits 16..19 and 9 bits 12..15. Other kinds,
	 * including 0, give 0.
	 */
	private short getItemStats(byte item, int stat) {
		short value = 0;
		switch (stat) {
			case 1:
			case 2:
				value = (short) (itemData[item] >> 6 & 0x3f);
				// Example: a field of 63 yields 300 instead of 63, while 20 stays 20.
				if (value == 63) {
					value = 300;
				}
				break;
			case 3:
			case 4:
				value = (short) (itemData[item] & 0x3f);
				if (value == 63) {
					value = 300;
				}
				break;
			case 5:
				// Shifting right by 26 and masking keeps six bits even when the word is negative.
				value = (short) (itemData[item] >> 26 & 0x3f);
				break;
			case 6:
				value = (short) (itemData[item] >> 21 & 0x1f);
				break;
			case 7:
				// The flag bit is worth 6, and item 19 alone adds 4 more.
				value = (short) ((itemData[item] >> 20 & 1) * 6 + (item == 19 ? 4 : 0));
				break;
			case 8:
				value = (short) (itemData[item] >> 16 & 0xf);
				break;
			case 9:
				value = (short) (itemData[item] >> 12 & 0xf);
				// A field of 1 yields -3.
				if (value == 1) {
					value = -3;
				}
				break;
			default:
				break;
		}
		return value;
	}

	// base stat plus the bonuses of the three equipped items
	private short getCombatStat(int index) {
		// Enemy slots 20 and up take no equipment, so their base value is returned.
		if (index > 19) {
			return playerStats[index];
		}
		// index % 10 names the stat kind, and index >= 10 picks the second member's slots 3..5.
		// Example: getCombatStat(15) adds kind 5 of equipment[3], [4] and [5] to playerStats[15];
		// level slots gain nothing, as kind 0 gives 0.
		return (short) (playerStats[index] + getItemStats(equipment[0 + (index >= 10 ? 3 : 0)], index % 10)
				+ getItemStats(equipment[1 + (index >= 10 ? 3 : 0)], index % 10)
				+ getItemStats(equipment[2 + (index >= 10 ? 3 : 0)], index % 10));
	}

	/**
	 * Draws the sub map unless hideMap is set, then the panel, menu or message for the current
	 * fieldMode on top.
	 */
	private void paintField(Graphics graphics) {
		if (!hideMap) {
			tileMaps[currentMap].drawEntry(graphics, facing, xPos, yPos);
		}
		switch (fieldMode) {
			case 0:
				if (autoSaving == 1) {
					drawMessage(graphics, "\u81ea\u52a8\u5b58\u76d8\u4e2d...");
				}
				break;
			case 1:
				if (menuCursor == -1) {
					drawMessage(graphics, "\u5b58\u76d8\u4e2d\u8bf7\u7a0d\u5019");
					break;
				}
				if (menuCursor == -2) {
					drawMessage(graphics, "\u5b58\u76d8\u5b8c\u6bd5");
					break;
				}
				if (menuCursor == -3) {
					drawMessage(graphics, "\u5b58\u76d8\u5931\u8d25");
					break;
				}
				if (menuCursor == 99) {
					drawMessage(graphics, "\u786e\u8ba4\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f");
					drawSoftKeys(graphics, "\u662f", "\u5426");
					break;
				}
				drawMenu(graphics,
						new String[] {"\u7ee7\u7eed\u6e38\u620f", "\u4fdd\u5b58\u8fdb\u5ea6",
						"\u8fd4\u56de\u4e3b\u83dc\u5355", "\u6e38\u620f\u5e2e\u52a9"}, menuCursor, 64, 64, true);
				break;
			case 2:
				drawMenu(graphics, new String[] {"\u5c5e\u6027", "\u7269\u54c1", "\u88c5\u5907", "\u6cd5\u672f"},
						menuCursor, 64, 64, true);
				break;
			case 3:
				paintAttributes(graphics, menuCursor);
				break;
			case 4:
				paintItemList(graphics, -1);
				break;
			case 5:
				paintItemInfo(graphics, true, selectedItem, InventoryMenu.selected);
				break;
			case 6:
				paintSkills(graphics);
				break;
			case 7:
				paintSkillTarget(graphics);
				break;
			case 8:
				drawMessage(graphics, questText);
				break;
			case 10:
				paintItemInfo(graphics, false, battleItem, (byte) (itemInfoLocked == 1 ? -1 : 3));
				break;
			case 11:
				paintEquipment(graphics, menuCursor);
				break;
			default:
				break;
		}
		graphics.translate(0, 0);
	}

	// returns 1 if the first member leveled up, 2 for the second, 3 for both
	private byte checkLevelUps() {
		byte result = 0;
		// Example: at level 3 the member needs expTable[4] experience; one call raises each member
		// by at most one level.
		if (playerStats[30] >= expTable[playerStats[0] + 1]) {
			levelUp((byte) 0);
			result++;
			if (playerStats[0] >= 4) {
				learnedSkills[1] = 1;
			}
			if (playerStats[0] >= 11) {
				learnedSkills[2] = 1;
			}
		}
		if (playerStats[31] >= expTable[playerStats[10] + 1]) {
			levelUp((byte) 1);
			result += 2;
			if (playerStats[0] >= 8) {
				learnedSkills[8] = 1;
			}
			if (playerStats[0] >= 15) {
				learnedSkills[9] = 1;
			}
			if (playerStats[0] >= 16) {
				learnedSkills[13] = 1;
			}
		}
		return result;
	}

	/**
	 * Fades out in four 100 ms steps, loads the enemy's packed numbers into slots 20..29 with
	 * current HP and MP starting at their maxima, and switches to the battle screen with its icons
	 * built.
	 */
	private void encounter(final byte enemy, final byte sprite) {
		fadeStep = 1;
		while (fadeStep <= 4) {
			waitFrames(100);
			fadeStep++;
		}
		fadeStep = 0;
		// Both members fight when the party has two.
		lastMember = (byte) (partySize - 1);
		enemyId = enemy;
		enemySprite = sprite;
		playerStats[20] = (short) (enemyStats[enemy] >> 24 & 0xff);
		playerStats[21] = (short) (enemyStats[enemy] >> 16 & 0xff);
		playerStats[22] = playerStats[21];
		playerStats[23] = (short) (enemyStats[enemy] >> 8 & 0xff);
		playerStats[24] = playerStats[23];
		playerStats[25] = (short) (enemyStats[enemy] & 0xff);
		playerStats[26] = (short) (enemyTraits[enemy] >> 24 & 0xff);
		playerStats[27] = (short) (enemyTraits[enemy] >> 16 & 0xff);
		playerStats[28] = (short) (enemyTraits[enemy] >> 8 & 0xff);
		playerStats[29] = (short) (enemyTraits[enemy] & 0xff);
		cachedLevel = -1;
		screenId = SCREEN_BATTLE;
		battleState = 0;
		commandCursor = 0;
		effectFrame = 0;
		actingMember = 0;
		targetCursor = 0;
		// Icons must exist before paintBattle runs, since it draws them directly.
		loadBattleIcons();
		System.gc();
	}

	/**
	 * Draws the battle scene: background, enemy and party sprites, effect, command bar or floating
	 * number, any skill or item list, the result panel in state 4, and the MP warning.
	 */
	private void paintBattle(Graphics graphics) {
		int enemyX = 4;
		int enemyY = 20;
		// Shift 1 moves the enemy 22 pixels right and 20 down, toward the second member.
		if (enemyShift == 1) {
			enemyX += 22;
			enemyY += 20;
		}
		int enemyFrame = enemySprite;
		// While an action plays, the enemy frame advances by its pose, so its acting frame shows.
		if (battleState < 0) {
			enemyFrame += actorPose[2];
		}
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 128);
		graphics.drawImage(battleBackground, 0 + shakeOffset, 0, 20);
		// Each paint flips the shake offset until shakeFrames runs out, then recentres the scene.
		if (shakeFrames > 0) {
			shakeOffset = -shakeOffset;
			shakeFrames--;
		} else {
			shakeOffset = 0;
		}
		// An idle enemy is drawn behind the party sprite and an acting one in front of it; an
		// enemy at 0 HP is not drawn.
		if (playerStats[22] > 0 && actorPose[2] == 0) {
			enemySheet.drawFrameImage(this.icons[9], graphics, enemyFrame, enemyX + shakeOffset, enemyY, 20);
		}
		// icons 13..15 hold frames 15..17, so effectFrame - 2 picks the matching image.
		if (effectFrame > 0) {
			manSheet.drawFrameImage(this.icons[effectFrame - 2], graphics, effectFrame, 4 + shakeOffset, 20, 20);
		}
		// The party sprite follows the first member's pose: frame 9 idle, 10 physical, 11 skill.
		manSheet.drawFrameImage(this.icons[actorPose[0] + 10], graphics, actorPose[0] + 9, 84 + shakeOffset, 20, 20);
		if (playerStats[22] > 0 && actorPose[2] > 0) {
			enemySheet.drawFrameImage(this.icons[16], graphics, enemyFrame, enemyX + shakeOffset, enemyY, 20);
		}
		// State 4 shows the result caption and, after a win, a panel with resultLineCount lines
		// centered vertically.
		if (battleState == 4) {
			graphics.setColor(16777215);
			graphics.drawString(battleResult == 0 ? "\u6218\u6597\u80dc\u5229"
					: battleResult == 1 ? "\u6218\u6597\u5931\u8d25" : "\u8131\u79bb\u6218\u6597", 64,
					128 - font.getHeight() - 13, 17);
			if (battleResult == 0) {
				drawPanel(graphics, 0, 64 - (font.getHeight() + 2) * resultLineCount / 2 - 10, 128,
						64 + (font.getHeight() + 2) * resultLineCount / 2 + 10, true);
				graphics.setColor(colorBrown);
				for (byte line = 0; line < resultLineCount; line++) {
					graphics.drawString(resultLines[line], 64,
							64 - (font.getHeight() + 2) * resultLineCount / 2 + line * (font.getHeight() + 2), 17);
				}
			}
			return;
		}
		// During an action the command bar shows the targeted member, or the actor when the enemy
		// is hit, without a cursor.
		if (battleState < 0) {
			if (actionTarget < 2) {
				paintCommandBar(graphics, actionTarget, -1);
			} else {
				paintCommandBar(graphics, actingMember, -1);
			}
			if (damageTarget >= 0) {
				int textX;
				int textY;
				// Values 0..2 go at member 0's position, 3..5 at member 1's and 6..8 at the
				// enemy's.
				if (damageTarget < 3) {
					textX = 98;
					textY = 15;
				} else if (damageTarget < 6) {
					textX = 120;
					textY = 35;
				} else {
					textX = 18;
					textY = 15;
				}
				graphics.setColor(255, 255, 255);
				String text;
				// A damage value of 0 shows a fixed text instead of a number.
				if (damageValue == 0 && damageTarget % 3 == 0) {
					text = "\u5931\u8bef";
				} else {
					text = String.valueOf(damageValue);
				}
				// Four offset copies first form an outline, then the colored text goes on top.
				graphics.drawString(text, textX - 1, textY, 17);
				graphics.drawString(text, textX, textY - 1, 17);
				graphics.drawString(text, textX + 1, textY, 17);
				graphics.drawString(text, textX, textY + 1, 17);
				graphics.setColor(damageColors[damageTarget % 3]);
				graphics.drawString(text, textX, textY, 17);
			}
		} else {
			paintCommandBar(graphics, targetCursor, commandCursor);
			// States 1 and 2 overlay a list: the acting member's skills with their costs, or owned
			// items 20..29 with their counts.
			if (battleState == 1 || battleState == 2) {
				byte count = 0;
				byte[] ids;
				byte shown;
				String[] names;
				byte[] values;
				if (battleState == 1) {
					if (actingMember == 0) {
						for (byte skill = 1; skill <= 6; skill++) {
							if (learnedSkills[skill] == 1) {
								count++;
							}
						}
						ids = new byte[count];
						shown = 0;
						for (byte skill = 1; skill <= 6; skill++) {
							if (learnedSkills[skill] == 1) {
								ids[shown] = skill;
								shown++;
							}
						}
					} else {
						for (byte skill = 7; skill <= 13; skill++) {
							if (learnedSkills[skill] == 1) {
								count++;
							}
						}
						ids = new byte[count];
						shown = 0;
						for (byte skill = 7; skill <= 13; skill++) {
							if (learnedSkills[skill] == 1) {
								ids[shown] = skill;
								shown++;
							}
						}
					}
					names = new String[shown];
					values = new byte[shown];
					for (byte n = 0; n < shown; n++) {
						names[n] = skillNames[ids[n]];
						values[n] = manaCost[ids[n]];
					}
				} else {
					ids = getArrayOfAvailableItems(20, 29, false);
					shown = (byte) ids.length;
					names = new String[shown];
					values = new byte[shown];
					for (byte n = 0; n < shown; n++) {
						names[n] = itemNames[ids[n]];
						values[n] = inventory[ids[n]];
					}
				}
				drawPanel(graphics, 128 - panelWidth >> 1, 128 - panelHeight >> 1, (128 - panelWidth >> 1) + panelWidth,
						(128 - panelHeight >> 1) + panelHeight, true);
				if (battleState == 1) {
					drawOutlinedText("\u6b66\u5668", -1, (128 - panelHeight >> 1) + 4, 13222820, colorBrown, 20, graphics);
				} else {
					drawOutlinedText("\u7269\u54c1", -1, (128 - panelHeight >> 1) + 4, 13222820, colorBrown, 20, graphics);
				}
				if (shown == 0) {
					graphics.setColor(colorDarkBrown);
					graphics.drawString("\u65e0", (128 - panelWidth >> 1) + (panelWidth >> 1),
							(128 - panelHeight >> 1) + (panelHeight >> 1), 17);
				} else {
					// The cursor is clamped here, so key handlers can step it freely.
					if (battleListCursor < 0) {
						battleListCursor = 0;
					}
					if (battleListCursor >= shown) {
						battleListCursor = (byte) (shown - 1);
					}
					// The highlighted entry becomes chosenAction, negated for items;
					// handleBattleKey acts on the value the last paint left.
					chosenAction = ids[battleListCursor];
					if (battleState == 2) {
						chosenAction = (byte) -chosenAction;
					}
					// Example: a 12-pixel font gives 116 / 14 = 8 rows; the window starts one
					// above the cursor, clamped so it neither runs past the end nor below 0.
					int visibleRows = 116 / (font.getHeight() + 2);
					byte first = (byte) (battleListCursor - 1);
					if (first > shown - visibleRows) {
						first = (byte) (shown - visibleRows);
					}
					if (first < 0) {
						first = 0;
					}
					drawHighlight(graphics, (128 - panelWidth >> 1) + 7,
							(battleListCursor - first) * (font.getHeight() + 2) + (128 - panelHeight >> 1) + 25,
							(128 - panelWidth >> 1) + panelWidth - 10,
							(battleListCursor - first) * (font.getHeight() + 2) + (128 - panelHeight >> 1) + 28
									+ font.getHeight());
					for (byte row = 0; row < visibleRows && first + row < shown; row++) {
						graphics.setColor(first + row == battleListCursor ? 0 : colorBrown);
						// Skills the actor cannot pay for are drawn in grey.
						if (battleState == 1 && manaCost[ids[first + row]] > playerStats[4 + actingMember * 10]) {
							graphics.setColor(7368816);
						}
						graphics.drawString(names[first + row], (128 - panelWidth >> 1) + 9,
								row * (font.getHeight() + 2) + (128 - panelHeight >> 1) + 27, 20);
						graphics.drawString(String.valueOf(values[first + row]), (128 - panelWidth >> 1) + panelWidth - 20,
								row * (font.getHeight() + 2) + (128 - panelHeight >> 1) + 27, 24);
						if (battleState == 2 && first + row == battleListCursor) {
							graphics.drawLine((128 - panelWidth >> 1) + panelWidth - 50,
									row * (font.getHeight() + 2) + (128 - panelHeight >> 1) + (font.getHeight() >> 1) - 1 + 24,
									(128 - panelWidth >> 1) + panelWidth - 50,
									row * (font.getHeight() + 2) + (128 - panelHeight >> 1) + (font.getHeight() >> 1) - 1 + 28);
							graphics.drawLine((128 - panelWidth >> 1) + panelWidth - 49,
									row * (font.getHeight() + 2) + (128 - panelHeight >> 1) + (font.getHeight() >> 1) - 1 + 25,
									(128 - panelWidth >> 1) + panelWidth - 49,
									row * (font.getHeight() + 2) + (128 - panelHeight >> 1) + (font.getHeight() >> 1) - 1 + 27);
							graphics.drawLine((128 - panelWidth >> 1) + panelWidth - 48,
									row * (font.getHeight() + 2) + (128 - panelHeight >> 1) + (font.getHeight() >> 1) - 1 + 26,
									(128 - panelWidth >> 1) + panelWidth - 48,
									row * (font.getHeight() + 2) + (128 - panelHeight >> 1) + (font.getHeight() >> 1) - 1 + 26);
						}
					}
					// The scroll bar appears only when rows are hidden, which keeps
					// drawScrollBar's divisor positive.
					if (shown > visibleRows) {
						drawScrollBar(graphics, (128 - panelWidth >> 1) + panelWidth - 10, 34, 3,
								(font.getHeight() + 2) * visibleRows, first, shown - first - visibleRows, visibleRows);
					}
				}
			}
		}
		if (notEnoughMana) {
			drawMessage(graphics, "\u6cd5\u529b\u4e0d\u8db3");
		}
		System.gc();
	}

	/**
	 * Applies one key to the current battle phase: command grid moves and choices, list navigation
	 * and confirmation, target choice, and leaving the result screen.
	 */
	private void handleBattleKey(int key) {
		if (playerDefeated) {
			this.repaint();
		}
		// Any key first dismisses the MP warning and does nothing else.
		if (notEnoughMana) {
			notEnoughMana = false;
			return;
		}
		switch (battleState) {
			case 0:
				switch (key) {
					case leftSoftKey:
					case 8:
						switch (commandCursor) {
							// Attack: the acting member hits the enemy, target 2, with action 0.
							case 0:
								doTurn(actingMember, (byte) 2, (byte) 0);
								break;
							case 1:
								battleState = 1;
								battleListCursor = 0;
								break;
							case 2:
								battleState = 2;
								battleListCursor = 0;
								break;
							case 3:
								// these fights cannot be fled
								if (mapId == 1 && enemySprite == 3 || mapId == 3 && enemySprite == 3) {
									break;
								}
								endBattle(2);
								break;
							default:
								break;
						}
						break;
					// Cursor keys move around the 2x2 command grid and repaint only the command
					// bar.
					case 1:
						switch (commandCursor) {
							case 2:
								commandCursor = 0;
								break;
							case 3:
								commandCursor = 1;
								break;
							default:
								break;
						}
						fullRedraw = false;
						break;
					case 2:
						switch (commandCursor) {
							case 1:
								commandCursor = 0;
								break;
							case 3:
								commandCursor = 2;
								break;
							default:
								break;
						}
						fullRedraw = false;
						break;
					case 5:
						switch (commandCursor) {
							case 0:
								commandCursor = 1;
								break;
							case 2:
								commandCursor = 3;
								break;
							default:
								break;
						}
						fullRedraw = false;
						break;
					case 6:
						switch (commandCursor) {
							case 0:
								commandCursor = 2;
								break;
							case 1:
								commandCursor = 3;
								break;
							default:
								break;
						}
						fullRedraw = false;
						break;
					default:
						break;
				}
				break;
			case 1:
				switch (key) {
					case rightSoftKey:
						battleState = 0;
						break;
					case leftSoftKey:
					case 8:
						// Costs are checked against the acting member's current MP before anything
						// happens.
						if (manaCost[chosenAction] > playerStats[4 + actingMember * 10]) {
							notEnoughMana = true;
							break;
						}
						// Healing skills 10..13 ask for a target first, starting on the actor.
						if (chosenAction >= 10 && chosenAction <= 13) {
							battleState = 3;
							targetCursor = actingMember;
							break;
						}
						doTurn(actingMember, (byte) 2, chosenAction);
						break;
					case 1:
						battleListCursor--;
						break;
					case 6:
						battleListCursor++;
						break;
					default:
						break;
				}
				break;
			case 2:
				switch (key) {
					case rightSoftKey:
						battleState = 0;
						break;
					case leftSoftKey:
					case 8:
						// Confirm is ignored when no item is owned.
						if (getArrayOfAvailableItems(20, 29, false).length == 0) {
							break;
						}
						// With two members standing an item needs a target; alone, it goes to
						// member 0.
						if (lastMember == 1) {
							battleState = 3;
							targetCursor = actingMember;
							break;
						}
						doTurn(actingMember, (byte) 0, chosenAction);
						break;
					case 1:
						battleListCursor--;
						break;
					// Right opens the item detail on the map screen in mode 10 with the map
					// hidden; confirming there returns to battle.
					case 5:
						if (getArrayOfAvailableItems(20, 29, false).length > 0) {
							screenId = SCREEN_MAP;
							fieldMode = 10;
							itemInfoLocked = 0;
							battleItem = (byte) -chosenAction;
							hideMap = true;
						}
						break;
					case 6:
						battleListCursor++;
						break;
					default:
						break;
				}
				break;
			case 3:
				switch (key) {
					case rightSoftKey:
						// Cancel goes back to the list the action came from: skills are positive,
						// items negative.
						if (chosenAction > 0) {
							battleState = 1;
							break;
						}
						battleState = 2;
						break;
					case leftSoftKey:
					case 8:
						doTurn(actingMember, targetCursor, chosenAction);
						break;
					case 1:
					case 5:
						// Up or right picks member 1 only while it is still in the battle.
						if (lastMember == 1) {
							targetCursor = 1;
						}
						break;
					case 2:
					case 6:
						targetCursor = 0;
						break;
					default:
						break;
				}
				break;
			case 4:
				if (key != 8 && key != leftSoftKey) {
					break;
				}
				// The fallen second member rejoins after a won battle with at least 1 HP.
				if (allyDown) {
					allyDown = false;
					lastMember = 1;
					if (playerStats[12] <= 0) {
						playerStats[12] = 1;
					}
				}
				// A loss returns to the title; otherwise the map resumes and scripts are checked,
				// so condition type 5 can see lastBattleEnemy.
				if (playerDefeated) {
					returnToTitle();
					playerDefeated = false;
					this.repaint();
				} else {
					screenId = SCREEN_MAP;
					lastBattleEnemy = enemyId;
					checkEvents();
					waitFrames(200);
				}
				// Battle icons are freed on both paths.
				releaseBattleIcons();
				break;
			default:
				break;
		}
	}

	/**
	 * Plays one party action, ends the battle if the enemy's HP is gone, and otherwise passes the
	 * turn on; after the last standing member the enemy acts and the round starts again at member
	 * 0.
	 */
	private void doTurn(byte member, byte target, byte action) {
		battleState = -1;
		performAction(member, target, action);
		commandCursor = 0;
		if (playerStats[22] <= 0) {
			endBattle(0);
		} else {
			// Example with two members: member 0 acts, then member 1, then actingMember passes 1
			// and becomes 2, so the enemy acts.
			actingMember++;
			if (actingMember > lastMember) {
				actingMember = 2;
			} else {
				targetCursor = actingMember;
			}
			// index 2 is the enemy's turn
			if (actingMember == 2) {
				// The enemy targets a random standing member and uses its enemySkill entry when
				// randomInt(2) gives 0, a physical attack otherwise.
				performAction(2, randomInt(lastMember + 1), randomInt(2) == 0 ? enemySkill[enemyId] : 0);
				// The first member falling loses the battle even if the second still stands.
				if (playerStats[2] <= 0) {
					endBattle(1);
					return;
				}
				// The second member falling leaves the fight; allyDown brings it back afterward.
				if (playerStats[12] <= 0) {
					lastMember = 0;
					allyDown = true;
				}
				actingMember = 0;
				targetCursor = 0;
			}
			battleState = 0;
			targetCursor = actingMember;
		}
	}

	// negative action: item, 0..2: physical attack, 10..13: healing skill, otherwise attack skill
	private void performAction(int actor, int target, int action) {
		actionTarget = (byte) target;
		currentAction = (byte) action;
		enemyShift = 0;
		damageTarget = -1;
		// Every non-item action pays its cost first; the enemy pays from slot 24.
		if (action >= 0) {
			playerStats[4 + actor * 10] -= manaCost[action];
		}
		// Items: the count drops by one and kinds 1 and 3 add to the target's current HP and MP,
		// capped at the maxima; only real gains are shown, each for 300 ms.
		if (action < 0) {
			actorPose[actor] = 0;
			inventory[-action]--;
			short oldHp = playerStats[2 + target * 10];
			short oldMp = playerStats[4 + target * 10];
			playerStats[2 + 10 * target] += getItemStats((byte) -action, 1);
			playerStats[4 + 10 * target] += getItemStats((byte) -action, 3);
			if (playerStats[2 + 10 * target] > playerStats[1 + 10 * target]) {
				playerStats[2 + 10 * target] = playerStats[1 + 10 * target];
			}
			if (playerStats[4 + 10 * target] > playerStats[3 + 10 * target]) {
				playerStats[4 + 10 * target] = playerStats[3 + 10 * target];
			}
			short hpGain = (short) (playerStats[2 + 10 * target] - oldHp);
			short mpGain = (short) (playerStats[4 + 10 * target] - oldMp);
			if (hpGain > 0) {
				damageValue = hpGain;
				damageTarget = (byte) (1 + target * 3);
				waitFrames(100);
				waitFrames(100);
				waitFrames(100);
			}
			if (mpGain > 0) {
				damageValue = mpGain;
				damageTarget = (byte) (2 + target * 3);
				waitFrames(100);
				waitFrames(100);
				waitFrames(100);
			}
		} else if (action <= 2) {
			// Physical attacks: shake the screen when the enemy is hit, show the attack pose, roll
			// to hit, then compute damage.
			if (actionTarget == 2) {
				shake(3);
			}
			if (target == 0) {
				enemyShift = -1;
			}
			if (target == 1) {
				enemyShift = 1;
			}
			actorPose[actor] = 1;
			waitFrames(100);
			waitFrames(100);
			waitFrames(100);
			int bonus = 0;
			damageTarget = (byte) (target * 3);
			int damage;
			// A roll below target slot 9 / (attacker level + 1) misses. Example: attacker slot 9
			// at 20 and level 10 against a level-5 target with 25 draws randomInt(20 * 11 / 5 =
			// 44) and misses on 0 or 1, as 25 / 11 = 2.
			if (randomInt(getCombatStat(9 + actor * 10) * (playerStats[actor * 10] + 1) / playerStats[target * 10])
					< getCombatStat(9 + target * 10) / (playerStats[actor * 10] + 1)) {
				damage = 0;
			} else {
				// A small gap uses a square ratio, a larger one scales with the level ratio.
				// Example: 40 against 35 gives 40 * 40 / 105 = 15; 60 against 20 at levels 10 and
				// 8 gives 12 * 40 / 10 = 48; both add randomInt(level * 2).
				if (getCombatStat(5 + actor * 10) - getCombatStat(6 + target * 10) < 10) {
					damage = getCombatStat(5 + actor * 10) * getCombatStat(5 + actor * 10)
							/ (getCombatStat(6 + target * 10) * 3) + randomInt(playerStats[actor * 10] * 2);
				} else {
					damage = (playerStats[actor * 10] + 2) * (getCombatStat(5 + actor * 10) - getCombatStat(6 + target * 10))
							/ (playerStats[target * 10] + 2) + randomInt(playerStats[actor * 10] * 2);
				}
				// Actions 1 and 2 multiply the result by 4/3 and 8/5.
				if (action == 1) {
					damage = damage * 4 / 3;
				}
				if (action == 2) {
					damage = damage * 8 / 5;
				}
				if (action == 3) {
					damage = damage * 23 / 10;
				}
				// Only action 0 can double, with chance slot 9 in 999.
				if (action == 0 && randomInt(999) < getCombatStat(9 + actor * 10)) {
					damage *= 2;
				}
				// Damage is at least 1, and a defender value over 250 takes exactly 1.
				if (damage < 1) {
					damage = 1;
				}
				if (getCombatStat(6 + target * 10) > 250) {
					damage = 1;
				}
				// While fighting an enemy id above 26 every physical hit is divided by 3, whoever
				// deals it.
				if (enemyId > 26) {
					damage /= 3;
				}
			}
			damageValue = (short) damage;
			waitFrames(100);
			waitFrames(100);
			waitFrames(100);
			// HP never drops below 0; doTurn then tests for 0.
			playerStats[2 + 10 * target] -= damageValue;
			if (playerStats[2 + 10 * target] < 0) {
				playerStats[2 + 10 * target] = 0;
			}
		} else if (action > 9 && action <= 13) {
			actorPose[actor] = 2;
			waitFrames(100);
			waitFrames(100);
			waitFrames(100);
			short oldHp1 = playerStats[2];
			short oldHp2 = playerStats[12];
			// Healing skills: 10 and 11 heal the target by 1/5 and 5/5 of its maximum, 12 and 13
			// heal both members by 7/20 and 12/20. Example: maximum 200 gives 40, 200, 70 and 120.
			if (action <= 11) {
				playerStats[2 + 10 * target] += playerStats[1 + 10 * target] * (1 + (action - 10) * 4) / 5;
			} else {
				playerStats[2] += playerStats[1] * (7 + (action - 12) * 5) / 20;
				playerStats[12] += playerStats[11] * (7 + (action - 12) * 5) / 20;
			}
			// Both members are capped and their gains shown separately, so a cast that heals both
			// shows two numbers.
			if (playerStats[2] > playerStats[1]) {
				playerStats[2] = playerStats[1];
			}
			if (playerStats[12] > playerStats[11]) {
				playerStats[12] = playerStats[11];
			}
			short gain1 = (short) (playerStats[2] - oldHp1);
			short gain2 = (short) (playerStats[12] - oldHp2);
			if (gain1 > 0) {
				damageValue = gain1;
				damageTarget = 1;
				waitFrames(100);
				waitFrames(100);
				waitFrames(100);
			}
			if (gain2 > 0) {
				damageValue = gain2;
				damageTarget = 4;
				waitFrames(100);
				waitFrames(100);
				waitFrames(100);
			}
		} else {
			if (actionTarget == 2) {
				shake(3);
			}
			// Other actions are damaging skills, with an effect frame for actions 3..6.
			if (action > 13) {
				enemyShift = 0;
			}
			if (action <= 13) {
				switch (action) {
					case 3:
					case 4:
						effectFrame = 15;
						break;
					case 5:
						effectFrame = 16;
						break;
					case 6:
						effectFrame = 17;
						break;
					default:
						break;
				}
			}
			actorPose[actor] = 2;
			waitFrames(100);
			waitFrames(100);
			waitFrames(100);
			effectFrame = 0;
			int damage;
			// Skill damage compares slot 7 times skillPower with the target's slot 8. Example: 80
			// with power 2 against 30 gives a gap of 130, so 80 * 130 * 2 / (30 * 5) = 138, plus
			// randomInt(level * 2).
			if (getCombatStat(7 + actor * 10) * skillPower[action] - getCombatStat(8 + target * 10) < 10) {
				damage = getCombatStat(7 + actor * 10) * skillPower[action] * getCombatStat(7 + actor * 10)
						/ (getCombatStat(8 + target * 10) * 3) + randomInt(playerStats[actor * 10] * 2);
			} else {
				damage = getCombatStat(7 + actor * 10) * (getCombatStat(7 + actor * 10) * skillPower[action]
						- getCombatStat(8 + target * 10)) * 2 / (getCombatStat(8 + target * 10) * 5)
						+ randomInt(playerStats[actor * 10] * 2);
			}
			// Against enemy 30 skill damage is divided by 3 in both directions.
			if (enemyId == 30) {
				damage /= 3;
			}
			damageValue = (short) damage;
			damageTarget = (byte) (target * 3);
			waitFrames(100);
			waitFrames(100);
			waitFrames(100);
			playerStats[2 + 10 * target] -= damageValue;
			if (playerStats[2 + 10 * target] < 0) {
				playerStats[2 + 10 * target] = 0;
			}
			// the strongest skills also hit the other party member
			if (action > 22) {
				damageTarget = (byte) ((1 - target) * 3);
				int splash;
				if (getCombatStat(7 + actor * 10) * skillPower[action] - getCombatStat(8 + (1 - target) * 10) < 10) {
					splash = getCombatStat(7 + actor * 10) * skillPower[action] * getCombatStat(7 + actor * 10)
							/ (getCombatStat(8 + (1 - target) * 10) * 3) + randomInt(playerStats[actor * 10] * 2);
				} else {
					splash = getCombatStat(7 + actor * 10) * (getCombatStat(7 + actor * 10) * skillPower[action]
							- getCombatStat(8 + (1 - target) * 10)) * 2 / (getCombatStat(8 + (1 - target) * 10) * 5)
							+ randomInt(playerStats[actor * 10] * 2);
				}
				if (enemyId == 30) {
					splash /= 3;
				}
				damageValue = (short) splash;
				waitFrames(100);
				waitFrames(100);
				waitFrames(100);
				playerStats[2 + 10 * (1 - target)] -= damageValue;
				if (playerStats[2 + 10 * (1 - target)] < 0) {
					playerStats[2 + 10 * (1 - target)] = 0;
				}
			}
		}
		// Poses and the floating number reset, and the scene holds for 300 ms before the next
		// turn.
		actorPose[actor] = 0;
		enemyShift = 0;
		damageTarget = -1;
		currentAction = 0;
		waitFrames(100);
		waitFrames(100);
		waitFrames(100);
	}

	// result: 0 won, 1 lost, 2 fled
	private void endBattle(int result) {
		if (result == -1) {
			partySize = 2;
		}
		battleResult = (byte) result;
		battleState = 4;
		// Fleeing returns straight to the map, raising any member at 0 HP to 1.
		if (result == 2) {
			waitFrames(100);
			waitFrames(100);
			waitFrames(100);
			screenId = SCREEN_MAP;
			if (playerStats[2] <= 0) {
				playerStats[2] = 1;
			}
			if (playerStats[12] <= 0) {
				playerStats[12] = 1;
			}
			waitFrames(200);
			releaseBattleIcons();
		} else if (result == 1) {
			playerDefeated = true;
			waitFrames(200);
		} else {
			actingMember = 0;
			targetCursor = 0;
			// Victory: resultLineCount points at the last written line until the final increment
			// turns it into a count. Example: experience, one level-up and a drop give 3 lines.
			resultLines = new String[10];
			resultLineCount = 0;
			resultLines[0] = "\u83b7\u5f97" + enemyExp[enemyId] + "\u70b9\u7ecf\u9a8c\u503c";
			playerStats[30] += enemyExp[enemyId];
			// Experience is capped at 14745 so the two-digit save format (value / 100 in one byte,
			// read back unsigned) stays within a byte: 147 fits, and larger values would not.
			if (playerStats[30] > 14745) {
				playerStats[30] = 14745;
			}
			// Only a second member still standing gains experience.
			if (lastMember == 1) {
				playerStats[31] += enemyExp[enemyId];
			}
			if (playerStats[31] > 14745) {
				playerStats[31] = 14745;
			}
			// checkLevelUps returns bit flags: odd means the first member rose, 2 or more the
			// second.
			byte levelUps = checkLevelUps();
			if (levelUps % 2 == 1) {
				resultLineCount++;
				resultLines[resultLineCount] = "\u82e5\u5bd2\u5347\u7ea7";
			}
			if (levelUps >= 2) {
				resultLineCount++;
				resultLines[resultLineCount] = "\u5fae\u91d1\u5347\u7ea7";
			}
			// Example: a drop value of 100 gives item 100 % 32 = 4. Enemies above id 18 always
			// drop, the rest 40% of the time; counts stop at 99.
			int dropItem = enemyDrops[enemyId] % inventory.length;
			if (dropItem > 0 && (enemyId > 18 || randomInt(10) < 4)) {
				inventory[dropItem]++;
				if (inventory[dropItem] > 99) {
					inventory[dropItem] = 99;
				}
				resultLineCount++;
				resultLines[resultLineCount] = "\u83b7\u5f97" + itemNames[dropItem];
			}
			resultLineCount++;
		}
	}

	/**
	 * Draws a track line and a thumb sized and placed by the hidden rows before and after the
	 * window. Example: height 60, 4 visible of 10 with 3 before gives a 24-pixel thumb at (60 -
	 * 24) * 3 / 6 = 18. before + after must be positive.
	 */
	private static void drawScrollBar(Graphics graphics, int x, int y, int width, int height, int before, int after,
			int visible) {
		int thumbHeight = height * visible / (before + after + visible);
		graphics.setColor(colorLightBlue);
		graphics.drawLine(x + (width >> 1), y, x + (width >> 1), y + height);
		int thumbOffset = (height - thumbHeight) * before / (before + after);
		graphics.setColor(colorGold);
		graphics.fillRect(x, y + thumbOffset, width, thumbHeight);
	}

	/**
	 * Optional black fill, then a filled rounded panel with four nested rounded borders and short
	 * accent lines along the top and bottom edges.
	 */
	static void drawPanel(Graphics graphics, int left, int top, int right, int bottom, boolean clear) {
		if (clear) {
			graphics.setColor(0);
			graphics.fillRect(left, top, right - left + 1, bottom - top);
		}
		graphics.setColor(12695184);
		graphics.fillRoundRect(left, top, right - left, bottom - top, 3, 3);
		graphics.setColor(10699008);
		graphics.drawRoundRect(left, top, right - left, bottom - top, 3, 3);
		graphics.setColor(15903242);
		graphics.drawRoundRect(left + 1, top + 1, right - left - 2, bottom - top - 2, 3, 3);
		graphics.setColor(10699008);
		graphics.drawRoundRect(left + 2, top + 2, right - left - 4, bottom - top - 4, 3, 3);
		graphics.setColor(16777215);
		graphics.drawRoundRect(left + 3, top + 3, right - left - 6, bottom - top - 6, 3, 3);
		graphics.setColor(16569940);
		graphics.drawLine(left + (right - left >> 2), top + 1, right - (right - left >> 2), top + 1);
		graphics.drawLine(left + (right - left >> 2), bottom - 1, right - (right - left >> 2), bottom - 1);
	}

	/**
	 * White bar inset by 2 pixels at the left and top, marking the selected row.
	 */
	private static void drawHighlight(Graphics graphics, int left, int top, int right, int bottom) {
		graphics.setColor(16777215);
		graphics.fillRect(left + 2, top + 2, right - left - 3, bottom - top - 3);
	}

	/**
	 * Draws a vertical menu centered on (centerX, centerY), as wide as the longest item in wide
	 * glyphs, with the selected row highlighted and its text shifted one pixel up and left in
	 * black.
	 */
	public static void drawMenu(Graphics graphics, String[] items, int selected, int centerX, int centerY,
			boolean withPanel) {
		int rowHeight = fontHeight + 4;
		int maxLength = 0;
		for (byte n = 0; n < items.length; n++) {
			if (items[n].length() > maxLength) {
				maxLength = items[n].length();
			}
		}
		int textWidth = maxLength * font.charWidth('\u52c7');
		if (withPanel) {
			drawPanel(graphics, centerX - (textWidth >> 1) - 11, centerY - (rowHeight * items.length >> 1) - 10,
					centerX + (textWidth >> 1) + 10, centerY + (rowHeight * items.length >> 1) + 10, false);
		}
		int highlightY = centerY - (rowHeight * items.length >> 1) - 10 + selected * rowHeight + 10;
		drawHighlight(graphics, centerX - (textWidth >> 1) - 6, highlightY, centerX + (textWidth >> 1) + 5,
				highlightY + rowHeight + 1);
		for (byte n = 0; n < items.length; n++) {
			int rowY = centerY - (rowHeight * items.length >> 1) - 10 + n * rowHeight + 13;
			if (n == selected) {
				graphics.setColor(0);
				graphics.drawString(items[n], centerX - 1, rowY - 1, 17);
			} else {
				graphics.setColor(colorBrown);
				graphics.drawString(items[n], centerX, rowY, 17);
			}
		}
	}

	/**
	 * Draws the skill list of the member in menuCursor with costs, greying skills the member
	 * cannot pay for.
	 */
	private void paintSkills(Graphics graphics) {
		graphics.translate(128 - panelWidth >> 1, 128 - panelHeight >> 1);
		drawPanel(graphics, 0, 0, panelWidth - 1, panelHeight - 1, true);
		drawOutlinedText("\u6cd5\u672f", -1, 5, 16777215, colorBrown, 20, graphics);
		manSheet.drawFrame(graphics, 8, 7, 14, 20, false);
		graphics.setColor(colorBrown);
		graphics.drawString(new StringBuffer("\u7075:").append(playerStats[menuCursor * 10 + 4]).append('/')
				.append(playerStats[menuCursor * 10 + 3]).toString(), 62, 32, 20);
		int count = skillList.length;
		int first = handCursor - 1;
		int listHeight = panelHeight - 60;
		// Example: height 67 with a 12-pixel font gives 5 rows of 13 pixels; an exact division
		// drops one row.
		int rows = listHeight / fontHeight;
		if (listHeight % fontHeight == 0) {
			rows--;
		}
		int rowHeight = listHeight / rows;
		if (first > count - rows) {
			first = count - rows;
		}
		if (first < 0) {
			first = 0;
		}
		int highlightY = (handCursor - first) * rowHeight + 52;
		drawHighlight(graphics, 10, highlightY, panelWidth - 14, highlightY + rowHeight + 4);
		for (byte row = 0; row < rows && first + row < count; row++) {
			if (manaCost[skillList[first + row]] > playerStats[4 + menuCursor * 10]) {
				graphics.setColor(7237230);
			} else if (first + row == handCursor) {
				graphics.setColor(0);
			} else {
				graphics.setColor(colorBrown);
			}
			graphics.drawString(skillNames[skillList[first + row]], 14, row * rowHeight + 55, 20);
			graphics.drawString(Integer.toString(manaCost[skillList[first + row]]), panelWidth - 20, row * rowHeight + 55,
					24);
		}
		if (count > rows) {
			drawScrollBar(graphics, panelWidth - 10, 54, 3, listHeight, first, count - first - rows, rows);
		}
	}

	/**
	 * Builds the frame images paintBattle and paintCommandBar draw, including both enemy poses;
	 * manSheet and enemySheet must already be loaded.
	 */
	public void loadBattleIcons() {
		icons[0] = manSheet.buildFrameImage(29);
		icons[1] = manSheet.buildFrameImage(8);
		icons[2] = manSheet.buildFrameImage(30);
		icons[3] = manSheet.buildFrameImage(31);
		icons[4] = manSheet.buildFrameImage(32);
		icons[5] = manSheet.buildFrameImage(25);
		icons[6] = manSheet.buildFrameImage(26);
		icons[7] = manSheet.buildFrameImage(27);
		icons[8] = manSheet.buildFrameImage(28);
		icons[9] = enemySheet.buildFrameImage(enemySprite);
		icons[10] = manSheet.buildFrameImage(9);
		icons[11] = manSheet.buildFrameImage(10);
		icons[12] = manSheet.buildFrameImage(11);
		icons[13] = manSheet.buildFrameImage(15);
		icons[14] = manSheet.buildFrameImage(16);
		icons[15] = manSheet.buildFrameImage(17);
		icons[16] = enemySheet.buildFrameImage(enemySprite + 1);
	}

	/**
	 * Drops the icon references and asks for garbage collection.
	 */
	public void releaseBattleIcons() {
		for (int i = 0; i < this.icons.length; i++) {
			this.icons[i] = null;
		}
		System.gc();
	}

	/**
	 * Draws the bottom bar: the member's HP and MP as value/max, the four command icons, and the
	 * cursor when cursor is 0 or more.
	 */
	private void paintCommandBar(Graphics graphics, int member, int cursor) {
		drawPanel(graphics, 0, 93, 127, 127, true);
		graphics.drawImage(this.icons[1], 95, 93, 20);
		graphics.drawImage(this.icons[4], 52, 85, 20);
		graphics.drawImage(this.icons[3], 0, 85, 20);
		drawStatNumbers(playerStats[member * 10 + 2], playerStats[member * 10 + 1], 8, 85, graphics);
		drawStatNumbers(playerStats[member * 10 + 4], playerStats[member * 10 + 3], 60, 85, graphics);
		for (int i = 0; i <= 3; i++) {
			// & 0xff leaves these small positions unchanged.
			graphics.drawImage(this.icons[5 + i], commandIconX[i] & 0xff, commandIconY[i], 20);
		}
		// The cursor shows on alternate paints, as blink flips every time.
		if (cursor >= 0 && blink) {
			graphics.drawImage(this.icons[2], commandCursorX[cursor] & 0xff, commandCursorY[cursor], 20);
		}
		blink = !blink;
	}

	// draws "value/max" using the digit strip image
	public void drawStatNumbers(int value, int max, int x, int y, Graphics graphics) {
		// Example: value 85 and max 120 draw 8 and 5, the strip glyph at offset 40 as separator,
		// then 1, 2 and 0.
		int used = drawDigits(graphics, value / 100, value / 10 % 10, value % 10, 0, x, y);
		int maxHundreds = max / 100;
		int maxTens = max / 10 % 10;
		int maxOnes = max % 10;
		graphics.setClip(x + 5 * used, y, 4, 6);
		graphics.drawImage(numberImage, x + 5 * used - 40, y, 20);
		used++;
		drawDigits(graphics, maxHundreds, maxTens, maxOnes, used, x, y);
		graphics.setClip(0, 0, 128, 128);
	}

	/**
	 * Draws up to three digits from the number strip, each through a 4x6 clip at a 5-pixel pitch
	 * with the strip shifted left 4 pixels per digit value; leading zeros are skipped and a zero
	 * value still draws one 0. Returns the count drawn.
	 */
	public int drawDigits(Graphics graphics, int hundreds, int tens, int ones, int offset, int x, int y) {
		if (hundreds > 0) {
			graphics.setClip(x + 5 * offset, y, 4, 6);
			graphics.drawImage(numberImage, x + 5 * offset - 4 * hundreds, y, 20);
			graphics.setClip(x + 5 * (offset + 1), y, 4, 6);
			graphics.drawImage(numberImage, x + 5 * (offset + 1) - 4 * tens, y, 20);
			graphics.setClip(x + 5 * (offset + 2), y, 4, 6);
			graphics.drawImage(numberImage, x + 5 * (offset + 2) - 4 * ones, y, 20);
			return 3;
		}
		if (tens > 0) {
			graphics.setClip(x + 5 * offset, y, 4, 6);
			graphics.drawImage(numberImage, x + 5 * offset - 4 * tens, y, 20);
			graphics.setClip(x + 5 * (offset + 1), y, 4, 6);
			graphics.drawImage(numberImage, x + 5 * (offset + 1) - 4 * ones, y, 20);
			return 2;
		}
		graphics.setClip(x + 5 * offset, y, 4, 6);
		graphics.drawImage(numberImage, x + 5 * offset - 4 * ones, y, 20);
		return 1;
	}

	/**
	 * Previews each member's HP before and after the selected healing skill, using the same
	 * twentieths as mode 7.
	 */
	private void paintSkillTarget(Graphics graphics) {
		graphics.translate(128 - panelWidth >> 1, 128 - panelHeight >> 1);
		drawPanel(graphics, -7, 30, panelWidth + 7, panelHeight - 30, true);
		graphics.setColor(colorDarkBrown);
		graphics.drawString("\u6cd5\u672f", 15, 40, 20);
		graphics.setColor(colorBrown);
		graphics.drawString(skillNames[selectedItem], 60, 40, 20);
		int healTwentieths = 0;
		if (selectedItem == 10) {
			healTwentieths = 4;
		}
		if (selectedItem == 11) {
			healTwentieths = 16;
		}
		if (selectedItem == 12) {
			healTwentieths = 7;
		}
		if (selectedItem == 13) {
			healTwentieths = 12;
		}
		short newHp1 = (short) (playerStats[2] + playerStats[1] * healTwentieths / 20);
		short newHp2 = (short) (playerStats[12] + playerStats[11] * healTwentieths / 20);
		if (newHp1 > playerStats[1]) {
			newHp1 = playerStats[1];
		}
		if (newHp2 > playerStats[11]) {
			newHp2 = playerStats[11];
		}
		int rowHeight = fontHeight + 4;
		if (selectedItem <= 11) {
			int highlightY = 57 + targetMember * rowHeight;
			drawHighlight(graphics, -2, highlightY, panelWidth + 2, highlightY + fontHeight + 5);
			graphics.setColor(targetMember == 0 ? colorBrown : colorDarkBrown);
			graphics.drawString("\u82e5\u5bd2 \u547d: " + playerStats[2] + "->" + newHp1, 2, 60, 20);
			graphics.setColor(targetMember == 1 ? colorBrown : colorDarkBrown);
			graphics.drawString("\u5fae\u91d1 \u547d: " + playerStats[12] + "->" + newHp2, 2, 60 + rowHeight, 20);
		} else {
			drawHighlight(graphics, -2, 57, panelWidth + 2, 72 + rowHeight);
			graphics.setColor(colorBrown);
			graphics.drawString("\u82e5\u5bd2 \u547d:" + playerStats[2] + "->" + newHp1, 2, 60, 20);
			graphics.drawString("\u5fae\u91d1 \u547d:" + playerStats[12] + "->" + newHp2, 2, 60 + rowHeight, 20);
		}
	}

	/**
	 * Lists the wrapped error text under a heading, with a back label at the bottom right.
	 */
	private void paintError(Graphics graphics) {
		drawPanel(graphics, 0, 0, 126, 126, true);
		graphics.setColor(colorDarkBrown);
		graphics.drawString("\u51fa\u9519\u4e86", 64, 9, 17);
		for (int i = 0; i < errorLines.length; i++) {
			graphics.drawString(errorLines[i], 9, 26 + i * fontHeight, 20);
		}
		graphics.setColor(colorBrown);
		graphics.drawString("\u8fd4\u56de", 125, 125, 40);
	}

	private void paintFade(Graphics graphics) {
		graphics.setColor(0);
		for (byte band = 0; band < 17; band++) {
			for (byte line = 0; line <= (fadeStep << 1) - 1; line++) {
				int y = (band << 3) + line;
				graphics.drawLine(0, y, 128, y);
			}
		}
	}

	/**
	 * Draws the loading image, loaded on first use, and a bar of loadProgress pixels.
	 */
	private void paintLoading(Graphics graphics) {
		if (screenImage == null) {
			screenImage = loadImage("/m.png");
		}
		graphics.drawImage(screenImage, 0, 0, 0);
		graphics.setColor(0);
		drawPanel(graphics, 4, 109, 124, 120, false);
		graphics.setColor(7433046);
		graphics.fillRect(8, 113, loadProgress, 4);
		graphics.setClip(0, 0, 128, 128);
		// At 4 pixels per paint the bar needs 28 paints to reach 112, so the loading screen lasts
		// at least that long.
		if (mapLoaded == 1 && loadProgress >= 112) {
			screenId = SCREEN_MAP;
		}
		loadProgress += 4;
	}

	/**
	 * Draws text in a panel 12 pixels wider than the text, centered on the screen.
	 */
	static void drawMessage(Graphics graphics, String text) {
		drawPanel(graphics, 128 - font.stringWidth(text) - 12 >> 1, 128 - fontHeight - 10 >> 1,
				128 + font.stringWidth(text) + 12 >> 1, 128 + fontHeight + 10 >> 1, false);
		graphics.setColor(colorDarkBrown);
		graphics.drawString(text, 64, 128 - fontHeight >> 1, 17);
	}

	/**
	 * Shows the member header and the item names in the member's three equipment slots, each with
	 * a slot icon.
	 */
	private void paintEquipment(Graphics graphics, int member) {
		paintMemberHeader(graphics, member);
		drawOutlinedText("\u88c5\u5907", -1, 5, 16777215, colorBrown, 20, graphics);
		graphics.translate(128 - panelWidth >> 1, 128 - panelHeight >> 1);
		int x = 30;
		int y = 49;
		manSheet.drawFrameQuietly(graphics, 20, x - 25, y - 2);
		manSheet.drawFrameQuietly(graphics, 21, x - 25, y + 23);
		manSheet.drawFrameQuietly(graphics, 22, x - 25, y + 48);
		graphics.setColor(colorBrown);
		graphics.drawString("\u6b66\u5668\uff1a", x, y, 20);
		graphics.drawString("\u670d\u88c5\uff1a", x, y + 25, 20);
		graphics.drawString("\u5934\u90e8\uff1a", x, y + 50, 20);
		graphics.setColor(colorBrown);
		int labelWidth = font.stringWidth("\u6b66\u5668\uff1a") + 3;
		graphics.drawString(itemNames[equipment[0 + member * 3]], x + labelWidth, y, 20);
		graphics.drawString(itemNames[equipment[1 + member * 3]], x + labelWidth, y + 25, 20);
		graphics.drawString(itemNames[equipment[2 + member * 3]], x + labelWidth, y + 50, 20);
		graphics.translate(0, 0);
	}

	/**
	 * Draws the panel, the member's portrait frame and level.
	 */
	private void paintMemberHeader(Graphics graphics, int member) {
		graphics.translate(128 - panelWidth >> 1, 128 - panelHeight >> 1);
		drawPanel(graphics, 0, 0, panelWidth, panelHeight, true);
		manSheet.drawFrame(graphics, member == 0 ? 8 : 18, 7, 14, 20, false);
		graphics.setColor(member == 0 ? colorBrown : colorDarkBrown);
		graphics.drawString(playerStats[member * 10] + "\u7ea7", panelWidth - 30, 30, 24);
		graphics.translate(0, 0);
	}

	/**
	 * Shows experience against the next threshold, HP, MP and, with equipment bonuses, slots 5, 6
	 * and 9.
	 */
	private void paintAttributes(Graphics graphics, int member) {
		paintMemberHeader(graphics, member);
		drawOutlinedText("\u5c5e\u6027", -1, 5, 16777215, colorBrown, 20, graphics);
		int leftX = 5;
		int rightX = 80;
		int topY = 46;
		int lineGap = 19;
		graphics.setColor(0);
		StringBuffer buffer = new StringBuffer();
		graphics.drawString(buffer.append("\u7ecf\u9a8c:").append(playerStats[30 + member]).append('/')
				.append(expTable[playerStats[10 * member] + 1]).toString(), leftX, topY, 20);
		buffer.setLength(0);
		graphics.drawString(buffer.append("\u751f\u547d:").append(playerStats[member * 10 + 2]).append('/')
				.append(playerStats[member * 10 + 1]).toString(), leftX, topY + lineGap, 20);
		buffer.setLength(0);
		graphics.drawString(buffer.append("\u6cd5\u529b:").append(playerStats[member * 10 + 4]).append('/')
				.append(playerStats[member * 10 + 3]).toString(), leftX, topY + lineGap * 2, 20);
		buffer.setLength(0);
		graphics.drawString(buffer.append("\u653b\u51fb:").append(getCombatStat(member * 10 + 5)).toString(), rightX,
				topY, 20);
		buffer.setLength(0);
		graphics.drawString(buffer.append("\u9632\u5fa1:").append(getCombatStat(member * 10 + 6)).toString(), rightX,
				topY + lineGap, 20);
		buffer.setLength(0);
		graphics.drawString(buffer.append("\u654f\u6377:").append(getCombatStat(member * 10 + 9)).toString(), rightX,
				topY + lineGap * 2, 20);
	}

	private void paintItemInfo(Graphics graphics, boolean withActions, byte item, int category) {
		graphics.translate(128 - panelWidth >> 1, 128 - panelHeight >> 1);
		// -1 derives the category from the same id ranges as categoryStart and categoryEnd.
		if (category == -1) {
			if (item < 9) {
				category = 0;
			} else if (item < 15) {
				category = 1;
			} else if (item < 20) {
				category = 2;
			} else {
				category = 3;
			}
		}
		drawPanel(graphics, 0, 0, panelWidth, panelHeight, false);
		drawOutlinedText("\u8bf4\u660e", -1, 5, 13222820, colorBrown, 20, graphics);
		int lineHeight = fontHeight + 1;
		int charWidth = font.charWidth('\u52c7');
		int boxX = 74;
		int boxY = 6;
		int boxWidth = charWidth * 3 + 10;
		// The member chooser appears only in item detail mode with a two-member party.
		if (withActions && partySize != 1) {
			graphics.setColor(colorGold);
			graphics.drawRect(boxX, boxY, boxWidth, fontHeight * 3 + 7);
			graphics.drawRect(boxX, boxY, boxWidth, fontHeight + 3);
			graphics.drawString(category == 3 ? "\u4f7f \u7528" : "\u88c5 \u5907", boxX + (boxWidth >> 1), 8, 17);
			int highlightY = boxY + fontHeight + 3 + subCursor * (fontHeight + 2);
			drawHighlight(graphics, boxX + 2, highlightY + 2, boxX + boxWidth - 2, highlightY + fontHeight + 2);
			graphics.setColor(subCursor == 0 ? colorBrown : colorDarkBrown);
			graphics.drawString("\u82e5\u5bd2", boxX + (boxWidth >> 1), boxY + fontHeight + 5, 17);
			graphics.setColor(subCursor == 1 ? colorBrown : colorDarkBrown);
			graphics.drawString("\u5fae\u91d1", boxX + (boxWidth >> 1), boxY + (fontHeight << 1) + 6, 17);
		}
		int nameY = 32;
		graphics.setColor(colorBrown);
		// With glyphs narrower than 14 pixels the category icon, frame 20 + category, fits before
		// the name.
		if (charWidth < 14) {
			manSheet.drawFrameQuietly(graphics, category + 20, 7, nameY);
			graphics.drawString(itemNames[item], 26, nameY, 20);
		} else {
			graphics.drawString(itemNames[item], 7, nameY, 20);
		}
		graphics.setColor(colorDarkBrown);
		graphics.drawString((withActions ? "\u6570\u91cf:" : "\u62e5\u6709\u6570\u91cf:")
				+ String.valueOf(inventory[item]), 7, nameY + lineHeight, 20);
		// Descriptions wrap to 8 pixels less than the panel width.
		String[] lines = wrapText(itemDescriptions[item], panelWidth - 8, font, '\n');
		for (int i = 0; i < lines.length; i++) {
			graphics.drawString(lines[i], 7, i * fontHeight + 70, 20);
		}
	}

	private void paintItemList(Graphics graphics, int category) {
		graphics.translate(128 - panelWidth >> 1, 128 - panelHeight >> 1);
		if (category < 0) {
			InventoryMenu.drawInventory(graphics, false);
		} else {
			itemList = getArrayOfAvailableItems(categoryStart[category], categoryEnd[category] - 1, category < 4);
			drawPanel(graphics, 0, 0, panelWidth - 1, panelWidth - 1, false);
			graphics.setColor(colorGold);
			graphics.drawLine(1, fontHeight + 8, panelWidth - 1, fontHeight + 8);
			graphics.setColor(colorDarkBrown);
		}
		// Four rows; the window starts one above the cursor, clamped to the list. Example: 7 items
		// with the cursor on 6 start at 3.
		int first = handCursor - 1;
		int listHeight = panelHeight - 50;
		int rows = 4;
		int rowHeight = listHeight / rows;
		if (itemList.length != 0) {
			if (first + rows > itemList.length) {
				first = itemList.length - rows;
			}
			if (first < 0) {
				first = 0;
			}
			for (int row = 0; row < rows; row++) {
				int rowY = 46 + row * rowHeight;
				if (first + row >= itemList.length) {
					break;
				}
				if (first + row == handCursor) {
					drawHighlight(graphics, 12, 44 + row * rowHeight, panelWidth - 16, 44 + row * rowHeight + fontHeight + 3);
				}
				graphics.setColor(first + row == handCursor ? 0 : colorDarkBrown);
				if (first + row == handCursor && category >= 0) {
					graphics.drawLine(panelWidth - 19, rowY + 4, panelWidth - 19, rowY + 8);
					graphics.drawLine(panelWidth - 18, rowY + 5, panelWidth - 18, rowY + 7);
					graphics.drawLine(panelWidth - 17, rowY + 6, panelWidth - 17, rowY + 6);
				}
				if (category < 0) {
					graphics.drawString(itemNames[itemList[first + row]], 14, rowY, 20);
					graphics.drawString(Integer.toString(inventory[itemList[first + row]]), panelWidth - 26, rowY, 20);
				}
			}
		} else {
			graphics.setColor(colorDarkBrown);
			graphics.drawString("\u7a7a", panelWidth >> 1, 50, 17);
		}
		if (itemList.length > rows) {
			drawScrollBar(graphics, panelWidth - 14, 45, 3, listHeight - 8, first, itemList.length - first - 4, 4);
		}
	}

	// starts the first script of the current sub map whose conditions hold
	private void checkEvents() {
		// Does nothing while a script is running.
		if (eventIdx >= 0) {
			return;
		}
		byte mapIndex = currentMap;
		byte scriptCount = tileMaps[mapIndex].scriptCount;
		for (byte script = 0; script < scriptCount; script++) {
			// Negative script types are disabled. A script that finishes lets the scan go on, so
			// several scripts can run in one call; one that stops to wait ends the scan.
			if (tileMaps[mapIndex].scriptTypes[script] >= 0 && eventConditionsMet(mapIndex, script)) {
				eventIdx = script;
				eventStep = 0;
				targetX = -1;
				targetY = -1;
				lastBattleEnemy = -1;
				if (!runEvent(mapIndex, false)) {
					return;
				}
			}
		}
	}

	private boolean eventConditionsMet(int mapIndex, byte script) {
		// Scripts are tested only when lastX and lastY match the position; every listed condition
		// must hold.
		if (lastX == xPos && lastY == yPos) {
			for (byte n = 0; n < tileMaps[mapIndex].scriptConditions[script].length; n++) {
				byte cond = tileMaps[mapIndex].scriptConditions[script][n];
				switch (tileMaps[mapIndex].conditionType[cond]) {
					case 1:
						if (!justEntered) {
							return false;
						}
						break;
					case 2:
						// Type 2 is a rectangle: x from conditionParam to conditionB and y from
						// conditionA to conditionC, inclusive. Example: 2, 4, 5 and 5 match cells
						// (2..4, 5).
						if (xPos <= tileMaps[mapIndex].conditionB[cond] && xPos >= tileMaps[mapIndex].conditionParam[cond]
								&& yPos <= tileMaps[mapIndex].conditionC[cond] && yPos >= tileMaps[mapIndex].conditionA[cond]) {
							break;
						}
						return false;
					case 3:
						if (targetX != tileMaps[mapIndex].conditionParam[cond]) {
							return false;
						}
						if (targetY != tileMaps[mapIndex].conditionA[cond]) {
							return false;
						}
						break;
					case 4:
						// Type 4 compares an event flag with the wanted state: conditionA > 0 means the
						// flag must be set.
						if (eventFlags[tileMaps[mapIndex].conditionParam[cond]] != tileMaps[mapIndex].conditionA[cond] > 0) {
							return false;
						}
						break;
					case 5:
						if (lastBattleEnemy != tileMaps[mapIndex].conditionParam[cond]) {
							return false;
						}
						break;
					default:
						break;
				}
			}
			return true;
		}
		return false;
	}

	// runs script commands until one waits for input; returns false when it stopped to wait
	private boolean runEvent(int mapIndex, boolean advance) {
		// Resuming after a waiting command steps past it first.
		if (advance) {
			eventStep++;
		}
		while (eventStep < tileMaps[mapIndex].scriptCommands[eventIdx].length) {
			byte command = tileMaps[mapIndex].scriptCommands[eventIdx][eventStep];
			subCursor = 0;
			switch (tileMaps[mapIndex].commandType[command]) {
				case 1:
					// Command 1 leaves the map: on map 3 it returns to the title; otherwise it
					// saves automatically with header mapId + 101, fades out and in, and loads the
					// next map.
					if (mapId == 3) {
						returnToTitle();
						return false;
					}
					encounterSteps = -5;
					autoSaving = 1;
					waitFrames(300);
					// The save comes before the load, so loading this header reopens the next map.
					// Example: leaving map 1 writes 102, and 102 % 100 = 2.
					saveGame((byte) (mapId + 101));
					autoSaving = 0;
					fadeStep = 1;
					while (fadeStep <= 4) {
						waitFrames(100);
						fadeStep++;
					}
					fadeStep = 0;
					screenId = SCREEN_LOADING;
					TileMap.spriteSheet = null;
					fadeStep = 4;
					while (fadeStep >= 0) {
						waitFrames(100);
						fadeStep--;
					}
					try {
						loadMap((byte) (mapId + 1));
					} catch (IOException ex) {
						errorLines = wrapText(ex.toString(), 108, font, '\n');
						screenId = SCREEN_ERROR;
					}
					this.repaint();
					return false;
				case 2:
					eventFlags[tileMaps[mapIndex].commandParam[command]] = tileMaps[mapIndex].commandA[command] != 0;
					break;
				case 3: {
					fadeStep = 1;
					while (fadeStep <= 4) {
						waitFrames(100);
						fadeStep++;
					}
					fadeStep = 0;
					encounterSteps = -5;
					byte fromMap = currentMap;
					// Command arrays are read from the old sub map, which is why fromMap is kept.
					currentMap = tileMaps[fromMap].commandParam[command];
					xPos = tileMaps[fromMap].commandA[command];
					yPos = tileMaps[fromMap].commandB[command];
					lastX = xPos;
					lastY = yPos;
					facing = tileMaps[fromMap].commandC[command];
					justEntered = true;
					prepareSubMap(currentMap);
					// A negative x keeps the new position and uses fixed camera cells for sub maps
					// 1 and 2.
					if (xPos >= 0) {
						tileMaps[currentMap].cameraX = xPos;
						tileMaps[currentMap].cameraY = yPos;
					} else if (currentMap == 1) {
						tileMaps[1].cameraX = 3;
						tileMaps[1].cameraY = 4;
					} else if (currentMap == 2) {
						tileMaps[2].cameraY = 5;
						tileMaps[2].cameraX = 5;
					}
					// The script ends here, so the new sub map's entry scripts can start.
					eventIdx = -1;
					if (fromMap != currentMap) {
						checkEvents();
					}
					fadeStep = 0;
					waitFrames(200);
					justEntered = false;
					return true;
				}
				case 4: {
					byte destX = tileMaps[mapIndex].commandParam[command];
					byte destY = tileMaps[mapIndex].commandA[command];
					waitFrames(200);
					// Command 4 walks the player one cell at a time, first along x and then along
					// y, with step and stand poses for 200 ms each and no walkability test.
					while (xPos != destX) {
						facing = (byte) (xPos > destX ? 1 : 5);
						xPos += (destX - xPos) / Math.abs(destX - xPos);
						tileMaps[mapIndex].cameraX = xPos;
						tileMaps[mapIndex].cameraY = yPos;
						waitFrames(200);
						facing = (byte) (facing == 1 ? 0 : 4);
						lastX = xPos;
						waitFrames(200);
					}
					while (yPos != destY) {
						facing = (byte) (yPos > destY ? 3 : 7);
						yPos += (destY - yPos) / Math.abs(destY - yPos);
						tileMaps[mapIndex].cameraX = xPos;
						tileMaps[mapIndex].cameraY = yPos;
						waitFrames(200);
						facing = (byte) (facing == 3 ? 2 : 6);
						lastY = yPos;
						waitFrames(200);
					}
					break;
				}
				case 5: {
					byte destX = tileMaps[mapIndex].commandParam[command];
					byte destY = tileMaps[mapIndex].commandA[command];
					// Command 5 pans the camera one cell per 200 ms: to a cell, to object commandA
					// when x is -1, or back to the player when both are -1.
					if (destX == -1) {
						if (destY != -1) {
							destX = tileMaps[mapIndex].objectX[destY];
							destY = tileMaps[mapIndex].objectY[destY];
						} else {
							destX = xPos;
							destY = yPos;
						}
					}
					while (tileMaps[mapIndex].cameraX > destX) {
						tileMaps[mapIndex].cameraX--;
						waitFrames(200);
					}
					while (tileMaps[mapIndex].cameraX < destX) {
						tileMaps[mapIndex].cameraX++;
						waitFrames(200);
					}
					while (tileMaps[mapIndex].cameraY > destY) {
						tileMaps[mapIndex].cameraY--;
						waitFrames(200);
					}
					while (tileMaps[mapIndex].cameraY < destY) {
						tileMaps[mapIndex].cameraY++;
						waitFrames(200);
					}
					break;
				}
				// Commands 6, 7 and 8 stop the script until handleFieldKey resumes it.
				case 6:
					subCursor = 0;
					waitFrames(200);
					return false;
				case 7:
					subCursor = 0;
					waitFrames(200);
					return false;
				case 8:
					subCursor = 0;
					waitFrames(200);
					return false;
				case 9:
					// Command 9 sets tile (commandParam, commandA) to commandB.
					tileMaps[mapIndex].tiles[tileMaps[mapIndex].commandParam[command]][tileMaps[mapIndex].commandA[command]] = tileMaps[mapIndex].commandB[command];
					waitFrames(200);
					break;
				case 10:
					tileMaps[mapIndex].objectSprite[tileMaps[mapIndex].commandParam[command]] = tileMaps[mapIndex].commandA[command];
					cachedLevel = -1;
					waitFrames(200);
					break;
				case 11:
					tileMaps[mapIndex].objectState[tileMaps[mapIndex].commandParam[command]] = tileMaps[mapIndex].commandA[command];
					cachedLevel = -1;
					waitFrames(200);
					break;
				case 12:
					// Command 12 gives one item with an id below 40, up to 99 of it.
					if (tileMaps[mapIndex].commandParam[command] >= 40 || inventory[tileMaps[mapIndex].commandParam[command]] >= 99) {
						break;
					}
					inventory[tileMaps[mapIndex].commandParam[command]]++;
					break;
				case 13:
					// Command 13 starts a battle, and the script keeps running.
					encounter(tileMaps[mapIndex].commandParam[command], tileMaps[mapIndex].commandA[command]);
					break;
				case 17:
					// 99 brings the second member up to the first member's level
					if (tileMaps[mapIndex].commandParam[command] == 99) {
						while (playerStats[10] < playerStats[0]) {
							levelUp((byte) 1);
						}
						// Experience is set to the threshold of the level reached.
						playerStats[31] = expTable[playerStats[10]];
						break;
					}
					// Type 17 adds commandA to any stat index given by commandParam.
					playerStats[tileMaps[mapIndex].commandParam[command]] += tileMaps[mapIndex].commandA[command];
					break;
				case 18:
					facing = tileMaps[mapIndex].commandParam[command];
					break;
				case 19:
					questText = tileMaps[mapIndex].text.substring(
							tileMaps[mapIndex].stringStarts[tileMaps[mapIndex].commandParam[command]],
							tileMaps[mapIndex].stringEnds[tileMaps[mapIndex].commandParam[command]] + 1);
					break;
				case 20:
					learnedSkills[tileMaps[mapIndex].commandParam[command]] = 1;
					break;
				case 21:
					partySize = tileMaps[mapIndex].commandParam[command];
					break;
				default:
					break;
			}
			eventStep++;
		}
		// A type 0 script is disabled after it runs once; other types can run again.
		if (tileMaps[mapIndex].scriptTypes[eventIdx] == 0) {
			tileMaps[mapIndex].scriptTypes[eventIdx] = -1;
		}
		eventIdx = -1;
		return true;
	}

	// record 1: player state, record 2: quest text, record 3: map state (manual saves only)
	private boolean saveGame(byte header) {
		try {
			// The store is deleted and recreated so its records get ids 1, 2 and 3 again, which
			// loadGame reads.
			RecordStore.deleteRecordStore("ShengYuRMS");
		} catch (RecordStoreException ex) {}
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("ShengYuRMS", true);
			// Layout: 0 header, 1 sub map, 2 and 3 cell, 4 party size, 5 quest length, 6 and 7
			// counter, 8..47 stats 0..19, 48..51 experience, 52..82 inventory 1..31, 83..88
			// equipment, 89..102 skills, 103..166 flags, 167 facing.
			byte[] data = new byte[168];
			data[0] = header;
			data[1] = currentMap;
			data[2] = xPos;
			data[3] = yPos;
			data[4] = partySize;
			data[5] = (byte) questText.getBytes().length;
			data[6] = (byte) (gameCounter / 100);
			data[7] = (byte) (gameCounter % 100);
			for (int i = 0; i < 20; i++) {
				// Values are stored as value / 100 and value % 100. Example: 235 becomes 2 and 35,
				// read back as 2 * 100 + 35; a signed high byte holds stats up to 12799.
				data[8 + i * 2] = (byte) (playerStats[i] / 100);
				data[8 + i * 2 + 1] = (byte) (playerStats[i] % 100);
			}
			data[48] = (byte) (playerStats[30] / 100);
			data[49] = (byte) (playerStats[30] % 100);
			data[50] = (byte) (playerStats[31] / 100);
			data[51] = (byte) (playerStats[31] % 100);
			// Slot 0 is the empty entry and is not saved, as byte 51 holds the second member's experience.
			for (int i = 1; i < 32; i++) {
				data[51 + i] = inventory[i];
			}
			for (int i = 0; i < 6; i++) {
				data[83 + i] = equipment[i];
			}
			for (int i = 0; i < 14; i++) {
				data[89 + i] = learnedSkills[i];
			}
			for (int i = 0; i < 64; i++) {
				data[103 + i] = (byte) (eventFlags[i] ? 1 : 0);
			}
			data[167] = facing;
			store.addRecord(data, 0, data.length);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// writeUTF prefixes a two-byte length, which readUTF in loadGame relies on.
			out.writeUTF(questText);
			byte[] questData = bytes.toByteArray();
			store.addRecord(questData, 0, questData.length);
			// Manual saves also store every sub map's tiles column by column and its object and
			// script arrays.
			if (header < 100) {
				bytes.reset();
				for (int i = 0; i < subMapCount; i++) {
					for (byte col = 0; col < tileMaps[i].width; col++) {
						for (byte row = 0; row < tileMaps[i].height; row++) {
							out.writeByte(tileMaps[i].tiles[col][row]);
						}
					}
					out.write(tileMaps[i].objectSprite);
					out.write(tileMaps[i].objectState);
					out.write(tileMaps[i].scriptTypes);
				}
				byte[] mapData = bytes.toByteArray();
				store.addRecord(mapData, 0, mapData.length);
			}
			return true;
		} catch (RecordStoreException ex) {
		} catch (IOException ex) {
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (RecordStoreException ex) {}
		}
		return false;
	}

	/**
	 * Restores a save if the store exists: reloads the map, overlays party state and, for manual
	 * saves, the sub map, cell, all flags and map state.
	 */
	private void loadGame() {
		if (recordStoreExists("ShengYuRMS")) {
			RecordStore store = null;
			try {
				store = RecordStore.openRecordStore("ShengYuRMS", false);
				byte[] record = store.getRecord(1);
				// The header picks the map: a manual save reloads its own map, an automatic one
				// header % 100, the map after the one it was written on.
				loadMap((byte) (record[0] % 100));
				// Manual saves restore the sub map, cell and every flag; automatic ones keep
				// loadMap's start cell and only the ten flags that carry between maps.
				if (record[0] < 100) {
					currentMap = record[1];
					xPos = record[2];
					yPos = record[3];
					for (int i = 0; i < 64; i++) {
						eventFlags[i] = record[103 + i] == 1;
					}
				} else {
					for (int i = 0; i < 10; i++) {
						eventFlags[i] = record[103 + i] == 1;
					}
				}
				partySize = record[4];
				gameCounter = (short) (record[6] * 100 + record[7]);
				for (int i = 0; i < 20; i++) {
					playerStats[i] = (short) (record[8 + i * 2] * 100 + record[8 + i * 2 + 1]);
				}
				playerStats[30] = (short) ((record[48] & 0xFF) * 100 + record[49]);
				playerStats[31] = (short) ((record[50] & 0xFF) * 100 + record[51]);
				facing = record[167];
				for (int i = 1; i < 32; i++) {
					inventory[i] = record[51 + i];
				}
				for (int i = 0; i < 6; i++) {
					equipment[i] = record[83 + i];
				}
				for (int i = 0; i < 14; i++) {
					learnedSkills[i] = record[89 + i];
				}
				byte[] questRecord = store.getRecord(2);
				questText = new DataInputStream(new ByteArrayInputStream(questRecord)).readUTF();
				// Map state is read in the order saveGame wrote it, which needs the freshly loaded
				// sub maps to have the same sizes.
				if (record[0] < 100) {
					byte[] mapRecord = store.getRecord(3);
					ByteArrayInputStream bytes = new ByteArrayInputStream(mapRecord);
					DataInputStream in = new DataInputStream(bytes);
					for (int i = 0; i < subMapCount; i++) {
						for (byte col = 0; col < tileMaps[i].width; col++) {
							for (byte row = 0; row < tileMaps[i].height; row++) {
								tileMaps[i].tiles[col][row] = in.readByte();
							}
						}
						in.read(tileMaps[i].objectSprite);
						in.read(tileMaps[i].objectState);
						in.read(tileMaps[i].scriptTypes);
					}
				}
				lastX = xPos;
				lastY = yPos;
				tileMaps[currentMap].cameraX = xPos;
				tileMaps[currentMap].cameraY = yPos;
				// The saved sub map may differ from sub map 0, which loadMap prepared.
				prepareSubMap(currentMap);
			} catch (IOException ex) {
				// A read failure shows the error screen; record store failures are ignored.
				errorLines = wrapText(ex.toString(), 108, font, '\n');
				screenId = SCREEN_ERROR;
				this.repaint();
				if (keyUp) {
					lastKey = -1000;
				}
			} catch (RecordStoreException ex) {
			} finally {
				try {
					if (store != null) {
						store.closeRecordStore();
					}
				} catch (RecordStoreException ex) {}
			}
		}
	}

	/**
	 * Draws text with a one-pixel outline in four directions when outlineColor is 0 or more; x of
	 * -1 centers it on the 128-pixel screen. The clip is reset to the full screen first.
	 */
	static void drawOutlinedText(String text, int x, int y, int color, int outlineColor, int anchor, Graphics graphics) {
		if (x == -1) {
			x = (128 - font.stringWidth(text)) / 2;
		}
		graphics.setFont(font);
		graphics.setClip(0, 0, 128, 128);
		if (outlineColor >= 0) {
			graphics.setColor(outlineColor);
			graphics.drawString(text, x + 1, y, anchor);
			graphics.drawString(text, x - 1, y, anchor);
			graphics.drawString(text, x, y + 1, anchor);
			graphics.drawString(text, x, y - 1, anchor);
		}
		graphics.setColor(color);
		graphics.drawString(text, x, y, anchor);
	}

	/**
	 * Dispatches on screenId, then draws the fade on top.
	 */
	protected void paint(Graphics graphics) {
		graphics.setFont(font);
		switch (screenId) {
			case SCREEN_MAP:
				// A paused screen draws only the resume banner; state 1 paints the game once with
				// the banner and moves to 2.
				if (pauseState == 2) {
					graphics.setClip(0, 0, 128, 128);
					graphics.setColor(16777215);
					graphics.fillRect(0, 128 - fontHeight * 3 >> 1, 128, fontHeight * 3);
					graphics.setColor(0);
					graphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed\u6e38\u620f",
							128 - font.stringWidth("\u6309\u4efb\u610f\u952e\u7ee7\u7eed\u6e38\u620f") >> 1,
							128 - fontHeight >> 1, 20);
					break;
				}
				paintField(graphics);
				if (pauseState == 1) {
					graphics.setClip(0, 0, 128, 128);
					graphics.setColor(16777215);
					graphics.fillRect(0, 128 - fontHeight * 3 >> 1, 128, fontHeight * 3);
					graphics.setColor(0);
					graphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed\u6e38\u620f",
							128 - font.stringWidth("\u6309\u4efb\u610f\u952e\u7ee7\u7eed\u6e38\u620f") >> 1,
							128 - fontHeight >> 1, 20);
					pauseState = 2;
				}
				break;
			case SCREEN_BATTLE:
				if (pauseState == 2) {
					graphics.setClip(0, 0, 128, 128);
					graphics.setColor(16777215);
					graphics.fillRect(0, 128 - fontHeight * 3 >> 1, 128, fontHeight * 3);
					graphics.setColor(0);
					graphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed\u6e38\u620f",
							128 - font.stringWidth("\u6309\u4efb\u610f\u952e\u7ee7\u7eed\u6e38\u620f") >> 1,
							128 - fontHeight >> 1, 20);
					break;
				}
				// With fullRedraw false only the command bar repaints, for cursor moves and
				// blinking.
				if (fullRedraw) {
					paintBattle(graphics);
				} else {
					paintCommandBar(graphics, actingMember, commandCursor);
				}
				if (playerDefeated) {
					drawMessage(graphics, "\u4f60\u88ab\u6253\u8d25\u4e86\uff01");
				}
				if (pauseState == 1) {
					graphics.setClip(0, 0, 128, 128);
					graphics.setColor(16777215);
					graphics.fillRect(0, 128 - fontHeight * 3 >> 1, 128, fontHeight * 3);
					graphics.setColor(0);
					graphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed\u6e38\u620f",
							128 - font.stringWidth("\u6309\u4efb\u610f\u952e\u7ee7\u7eed\u6e38\u620f") >> 1,
							128 - fontHeight >> 1, 20);
					pauseState = 2;
				}
				break;
			case SCREEN_TITLE:
				graphics.drawImage(screenImage, 0, 0, 20);
				if (titleCursor == 2) {
					drawOutlinedText(titleItems[titleCursor], -1, 128 - (fontHeight + 4), 0, 16711680, 20, graphics);
					break;
				}
				drawOutlinedText(titleItems[titleCursor], -1, 128 - (fontHeight + 4), 0, 16777215, 20, graphics);
				break;
			case SCREEN_SPLASH:
				graphics.setColor(0);
				graphics.fillRect(0, 0, 128, 128);
				if (screenImage != null) {
					graphics.drawImage(screenImage, 0, 0, 20);
				}
				break;
			case SCREEN_HELP:
				paintPages(helpText, 64, 2, 8, graphics);
				break;
			case SCREEN_LOADING:
				paintLoading(graphics);
				break;
			case SCREEN_ERROR:
				paintError(graphics);
				break;
			case SCREEN_OPTIONS:
				paintOptions(graphics);
				break;
			case SCREEN_CREDITS:
				paintPages(creditsText, 64, 2, 8, graphics);
				break;
			case 100:
				paintExitScreen(graphics);
				break;
			default:
				break;
		}
		// The fade is drawn last, over any screen.
		if (fadeStep > 0) {
			paintFade(graphics);
		}
	}

	/**
	 * Draws the exit page for confirmChoice with its two soft key labels.
	 */
	private void paintExitScreen(Graphics graphics) {
		clearScreen(graphics, 0);
		graphics.drawImage(screenImage, 0, 0, 20);
		switch (confirmChoice) {
			case 0:
				drawOutlinedString(graphics, "\u786e\u8ba4\u9000\u51fa\uff1f", -1, 128 - fontHeight >> 1, 16777215, 0, 20);
				drawSoftKeys(graphics, "\u662f", "\u5426");
				break;
			case 1:
				graphics.drawImage(screenImage, 0, 0, 20);
				drawOutlinedString(graphics, "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", -1, (128 - fontHeight >> 1) - fontHeight,
						16777215, 0, 20);
				drawOutlinedString(graphics, "\u5c3d\u5728\u6e38\u620f\u9891\u9053", -1, 128 - fontHeight >> 1, 16777215, 0,
						20);
				drawOutlinedString(graphics, "wap.portal.example", -1, (128 - fontHeight >> 1) + fontHeight, 16777215, 0, 20);
				drawSoftKeys(graphics, "\u786e\u5b9a", "\u9000\u51fa");
				break;
			case 2:
				graphics.drawImage(screenImage, 0, 0, 20);
				drawOutlinedString(graphics, "\u786e\u5b9a\u8bbf\u95ee\u6e38\u620f", -1, (128 - fontHeight >> 1) - fontHeight,
						16777215, 0, 20);
				drawOutlinedString(graphics, "\u9891\u9053\u5e76\u9000\u51fa\u6e38", -1, 128 - fontHeight >> 1, 16777215, 0,
						20);
				drawOutlinedString(graphics, "\u620f\u5417\uff1f", -1, (128 - fontHeight >> 1) + fontHeight, 16777215, 0, 20);
				drawSoftKeys(graphics, "\u786e\u5b9a", "\u8fd4\u56de");
				break;
			default:
				break;
		}
	}

	/**
	 * Switches to the exit pages, starting at page.
	 */
	private void showExitScreen(int page) {
		screenImage = loadImage("/bk.png");
		screenId = 100;
		this.confirmChoice = page;
	}

	/**
	 * Same outlined drawing as drawOutlinedText with the Graphics first.
	 */
	public static void drawOutlinedString(Graphics graphics, String text, int x, int y, int color, int outlineColor,
			int anchor) {
		if (x == -1) {
			x = (128 - font.stringWidth(text)) / 2;
		}
		graphics.setFont(font);
		graphics.setClip(0, 0, 128, 128);
		if (outlineColor >= 0) {
			graphics.setColor(outlineColor);
			graphics.drawString(text, x + 1, y, anchor);
			graphics.drawString(text, x - 1, y, anchor);
			graphics.drawString(text, x, y + 1, anchor);
			graphics.drawString(text, x, y - 1, anchor);
		}
		graphics.setColor(color);
		graphics.drawString(text, x, y, anchor);
	}

	/**
	 * Draws the left label at the bottom left and the right one flush right, skipping null labels.
	 */
	public static void drawSoftKeys(Graphics graphics, String left, String right) {
		if (left != null) {
			drawOutlinedString(graphics, left, 3, 128 - fontHeight, 15597476, 6362880, 20);
		}
		if (right != null) {
			drawOutlinedString(graphics, right, 128 - font.stringWidth(right) - 2, 128 - fontHeight, 15597476, 6362880, 20);
		}
	}

	public static final void clearScreen(Graphics graphics, int color) {
		graphics.setClip(0, 0, 128, 128);
		graphics.setColor(color);
		graphics.fillRect(0, 0, 128, 128);
	}

	/**
	 * Shows the music setting with change and back labels.
	 */
	private void paintOptions(Graphics graphics) {
		graphics.setColor(0);
		graphics.setClip(0, 0, 128, 128);
		graphics.fillRect(0, 0, 128, 128);
		graphics.setColor(16777215);
		graphics.drawString("\u97f3\u4e50:    " + (musicOn ? "\u5f00" : "\u5173"), 64, 54, 17);
		drawPageSoftKeys("\u66f4\u6539", "\u8fd4\u56de", graphics);
	}

	protected void keyRepeated(int keyCode) {
		lastKey = keyCode;
		keyUp = false;
	}

	/**
	 * Key events only store the code for the game thread; the key that ends a pause is consumed.
	 */
	protected void keyPressed(int keyCode) {
		if (pauseState == 2 && keyCode != 0) {
			pauseState = 0;
			fullRedraw = true;
			this.repaint();
			return;
		}
		lastKey = keyCode;
		keyUp = false;
	}

	/**
	 * Marks the release; processKey clears lastKey after handling a released key.
	 */
	protected void keyReleased(int keyCode) {
		keyUp = true;
	}

	/**
	 * Handles one key for the current screen, then waits 200 ms. Returns false when there was
	 * nothing to do or the system menu is open, which run treats as idle.
	 */
	private boolean processKey(int keyCode) {
		// -1000 is the no-key value; it passes only while justEntered, to run entry scripts.
		if (keyCode == -1000 && !justEntered) {
			return false;
		}
		fullRedraw = true;
		int action = 0;
		// Soft keys and -1000 pass through as raw codes; other keys become MIDP game actions, 1
		// up, 2 left, 5 right, 6 down, 8 fire.
		if (keyCode != -1000 && keyCode != leftSoftKey && keyCode != rightSoftKey) {
			try {
				action = this.getGameAction(keyCode);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			action = keyCode;
		}
		// only walking on the map repeats while the key is held
		if (screenId != SCREEN_MAP || fieldMode != 0 || action != 2 && action != 5 && action != 1 && action != 6) {
			keyUp = true;
		}
		switch (screenId) {
			case SCREEN_MAP:
				// Map keys drop the loading image and reset the bar for the next load.
				screenImage = null;
				loadProgress = 0;
				mapLoaded = 0;
				handleFieldKey(action);
				break;
			case SCREEN_BATTLE:
				handleBattleKey(action);
				break;
			case SCREEN_TITLE:
				switch (action) {
					case leftSoftKey:
					case 8:
						switch (titleCursor) {
							case 0:
								newGame();
								break;
							case 1:
								loadGame();
								break;
							case 2:
								showExitScreen(2);
								break;
							case 3:
								screenId = SCREEN_HELP;
								break;
							case 4:
								screenId = SCREEN_CREDITS;
								break;
							case 5:
								showExitScreen(0);
								break;
							default:
								break;
						}
						break;
					// Example: with no save, moving down from entry 0 lands on 2, and up from 2
					// lands on 0.
					case 1:
						titleCursor--;
						if (titleCursor == 1 && !recordStoreExists("ShengYuRMS")) {
							titleCursor--;
						}
						if (titleCursor == -1) {
							titleCursor = 5;
						}
						break;
					case 6:
						titleCursor++;
						if (titleCursor == 1 && !recordStoreExists("ShengYuRMS")) {
							titleCursor++;
						}
						if (titleCursor == 6) {
							titleCursor = 0;
						}
						break;
					default:
						break;
				}
				break;
			// Any key ends the splash; run sends one itself after the last image.
			case SCREEN_SPLASH:
				returnToTitle();
				break;
			case SCREEN_HELP:
			case SCREEN_CREDITS:
				switch (action) {
					case rightSoftKey:
						pageIndex = 0;
						if (!helpFromGame) {
							screenId = SCREEN_TITLE;
						} else {
							screenId = SCREEN_MAP;
						}
						helpFromGame = false;
						break;
					case 1:
						if (pageIndex > 0) {
							pageIndex--;
						}
						break;
					case 6:
						if (pageIndex < pageCount - 1) {
							pageIndex++;
						}
						break;
					default:
						break;
				}
				break;
			case SCREEN_ERROR:
				if (action == rightSoftKey) {
					returnToTitle();
				}
				break;
			case SCREEN_OPTIONS:
				switch (action) {
					case rightSoftKey:
						screenId = SCREEN_TITLE;
						break;
					case leftSoftKey:
					case 8:
						musicOn = !musicOn;
						break;
					default:
						break;
				}
				break;
			// Exit pages: 0 confirms quitting, with left going to page 1; on page 1 both keys exit
			// and left also asks the platform to open gameUrl; page 2 opens it and exits on left,
			// or returns to the title.
			case 100:
				switch (confirmChoice) {
					case 0:
						switch (action) {
							case rightSoftKey:
								screenId = SCREEN_TITLE;
								screenImage = loadImage("/m.png");
								break;
							case leftSoftKey:
								confirmChoice = 1;
								break;
							default:
								break;
						}
						break;
					case 1:
						switch (action) {
							case rightSoftKey:
								shouldExit = true;
								break;
							case leftSoftKey:
								shouldExit = true;
								try {
									RPGMIDlet.instance.platformRequest(gameUrl);
									break;
								} catch (Exception ex) {
									break;
								}
							default:
								break;
						}
						break;
					case 2:
						switch (action) {
							case rightSoftKey:
								screenId = SCREEN_TITLE;
								screenImage = loadImage("/m.png");
								break;
							case leftSoftKey:
								shouldExit = true;
								try {
									RPGMIDlet.instance.platformRequest(gameUrl);
									break;
								} catch (Exception ex) {
									break;
								}
							default:
								break;
						}
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
		// Paces held walking keys to one step per call of at least 200 ms.
		waitFrames(200);
		if (keyUp) {
			lastKey = -1000;
		}
		// Keeps run in its idle branch, so the system menu repaints every 75 ms.
		if (screenId == SCREEN_MAP && fieldMode == 1) {
			return false;
		}
		return true;
	}

	/**
	 * Shows the title with the cursor on its first entry.
	 */
	private void returnToTitle() {
		screenImage = loadImage("/m.png");
		screenId = SCREEN_TITLE;
		titleCursor = 0;
	}

	/**
	 * Resets party state and loads map 0, showing the error screen if a resource fails.
	 */
	private void newGame() {
		resetGlobalVars();
		try {
			loadMap((byte) 0);
		} catch (IOException ex) {
			errorLines = wrapText(ex.toString(), 108, font, '\n');
			screenId = SCREEN_ERROR;
			this.repaint();
		}
	}

	/**
	 * Threads after the first animate the loading screen; the first shows the splash for 28 ticks
	 * of 100 ms, swapping images at 7, 14 and 21, then loops over processKey until shouldExit.
	 */
	public void run() {
		try {
			if (this.started) {
				// secondary thread: animate the loading screen
				while (screenId == SCREEN_LOADING) {
					this.repaint();
					blink = !blink;
					Thread.sleep(100L);
				}
			} else {
				this.started = true;
				this.loadManSheet();
				while (splashTick < 28) {
					splashTick++;
					if (splashTick == 7) {
						this.screenImage = this.loadImage("/logo2.png");
					} else if (splashTick == 14) {
						this.screenImage = this.loadImage("/logo3.png");
					} else if (splashTick == 21) {
						this.screenImage = this.loadImage("/logo4.png");
					}
					this.repaint();
					Thread.sleep(100L);
					if (splashTick == 28) {
						// 53, the code of the 5 key, is fed in as a key press so the splash turns
						// into the title.
						lastKey = 53;
					}
				}
				while (!shouldExit) {
					// Idle in the battle command phase or the system menu repaints every 75 ms
					// with only the command bar, keeping the cursor blinking; other idle time
					// sleeps 100 ms.
					if (!this.processKey(lastKey)) {
						if (screenId == SCREEN_BATTLE && battleState == 0 || screenId == SCREEN_MAP && fieldMode == 1) {
							waitFrames(75);
							fullRedraw = false;
							continue;
						}
						Thread.sleep(100L);
					}
				}
				RPGMIDlet.instance.destroyApp(true);
			}
		} catch (InterruptedException ex) {}
	}

	/**
	 * Repaints, waits for the paint to finish, then sleeps the rest of ms. Example: a 30 ms paint
	 * with ms 200 sleeps 170 ms; a paint longer than ms does not sleep.
	 */
	private void waitFrames(int ms) {
		long start = System.currentTimeMillis();
		this.repaint();
		this.serviceRepaints();
		long elapsed = System.currentTimeMillis() - start;
		if (elapsed < ms) {
			try {
				Thread.sleep(ms - elapsed);
			} catch (InterruptedException ex) {}
		}
	}

	/**
	 * Returns 0..bound - 1: >>> 1 clears the sign bit before the remainder. bound must be
	 * positive, or % throws ArithmeticException.
	 */
	private static int randomInt(int bound) {
		return (random.nextInt() >>> 1) % bound;
	}

	/**
	 * listRecordStores returns null when the MIDlet has no stores, which counts as not found.
	 */
	private static boolean recordStoreExists(String name) {
		String[] names = RecordStore.listRecordStores();
		if (names != null) {
			for (byte n = 0; n < names.length; n++) {
				if (names[n].equals(name)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns null instead of throwing when the image cannot be read.
	 */
	public Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (IOException ex) {
			return null;
		}
	}

	// splits text into lines no wider than maxWidth, also breaking at the separator
	private static String[] wrapText(String text, int maxWidth, Font textFont, char separator) {
		Vector lines = new Vector();
		int pos = 0;
		int length = text.length();
		while (pos < length) {
			// A separator at the start of a line yields an empty line.
			if (text.charAt(pos) == separator) {
				lines.addElement("");
				pos++;
				continue;
			}
			int broken = 0;
			for (int n = 1; pos + n < length; n++) {
				if (text.charAt(pos + n) == separator) {
					lines.addElement(text.substring(pos, pos + n));
					pos += n + 1;
					broken = 1;
					break;
				}
				// Example: with 12-pixel glyphs and 108 pixels, the tenth character makes 120 >
				// 108, so the line takes nine; a remainder that fits, or a single last character,
				// is added whole.
				if (textFont.charsWidth(text.toCharArray(), pos, n + 1) > maxWidth) {
					lines.addElement(text.substring(pos, pos + n));
					pos += n;
					broken = 1;
					break;
				}
			}
			if (broken == 0) {
				lines.addElement(text.substring(pos));
				break;
			}
		}
		int size = lines.size();
		String[] result = new String[size];
		for (int n = 0; n < size; n++) {
			result[n] = (String) lines.elementAt(n);
		}
		return result;
	}

	/**
	 * Forcing keyUp stops a held walking key from continuing while hidden.
	 */
	protected void hideNotify() {
		wasHidden = true;
		keyUp = true;
	}

	/**
	 * On return the map or battle screen pauses behind a banner until a key is pressed.
	 */
	protected void showNotify() {
		if (wasHidden) {
			fullRedraw = true;
			if (screenId == SCREEN_MAP || screenId == SCREEN_BATTLE) {
				pauseState = 1;
			}
			this.repaint();
			wasHidden = false;
		}
	}

	/**
	 * Draws one page of lines on black with a page counter. Example: the 13 credits lines at 8 per
	 * page give 2 pages, and page index 1 shows 13 - 8 = 5 lines.
	 */
	public void paintPages(String[] lines, int x, int y, int perPage, Graphics graphics) {
		pageCount = lines.length % perPage == 0 ? lines.length / perPage : lines.length / perPage + 1;
		int shown;
		if ((pageIndex + 1) * perPage >= lines.length) {
			shown = lines.length - perPage * pageIndex;
		} else {
			shown = perPage;
		}
		graphics.setColor(0);
		graphics.setClip(0, 0, 128, 128);
		graphics.fillRect(0, 0, 128, 128);
		graphics.setFont(font);
		for (int n = 0; n < shown; n++) {
			graphics.setColor(16777215);
			graphics.drawString(lines[n + pageIndex * perPage], x, y + n * (fontHeight + 1), 17);
		}
		drawPageSoftKeys((pageIndex + 1) + "/" + pageCount, "\u8fd4\u56de", graphics);
	}

	/**
	 * Same layout as drawSoftKeys, with black text outlined in white.
	 */
	private void drawPageSoftKeys(String left, String right, Graphics graphics) {
		if (left != null) {
			drawOutlinedText(left, 3, 128 - fontHeight, 0, 16777215, 20, graphics);
		}
		if (right != null) {
			drawOutlinedText(right, 128 - font.stringWidth(right) - 2, 128 - fontHeight, 0, 16777215, 20, graphics);
		}
	}

	/**
	 * Clears to white, counts the call in repaintCount and draws screenImage centered with anchor
	 * 3.
	 */
	private void paintCentered(Graphics graphics) {
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, 128, 128);
		repaintCount++;
		graphics.drawImage(screenImage, 64, 64, 3);
	}

	/**
	 * Starts a shake of frames paints; paintBattle flips the offset each paint.
	 */
	public void shake(int frames) {
		this.shakeFrames = frames;
		shakeOffset = 1;
	}
}
