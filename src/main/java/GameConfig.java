/**
 * Holds game-wide settings and records as static fields shared by the other classes. The static
 * block sets the defaults, and SaveData copies language, the three record arrays and seven
 * selection fields to and from its save buffer.
 */
public class GameConfig {

	public static int language;
	public static int maxPolygons;
	public static int gameState;
	public static int challengeCourse;
	public static int difficulty;
	public static int playerIndex;
	public static int frameSkip;
	public static int framePeriod;
	public static int backgroundColor;
	public static int clearedRaces;
	public static int car;
	public static int transmission;
	public static int course;
	public static int vibrateSpin0;
	public static int vibrateCrash;
	public static int vibrateSpin1;
	public static int raceKeys;
	public static int controls;
	public static int sound;
	public static int vibration;
	public static int clearedFlags;
	public static int eventFlags;
	public static int raceKeysPressed;

	/**
	 * bestLaps and bestTotals hold four entries, rankingTimes holds six; SaveData reads and writes exactly
	 * these counts, so changing a length shifts the save layout.
	 */
	public static int angleMask = 61440;
	public static int[] bestLaps;
	public static int[] bestTotals;
	public static int[] rankingTimes;

	static {
		// These defaults apply at class load, and a successful SaveData.restore overwrites the
		// saved subset.
		gameState = 0;
		difficulty = 1;
		playerIndex = 0;
		frameSkip = 1;
		framePeriod = 32;
		maxPolygons = 2000;
		backgroundColor = 0;
		car = 0;
		transmission = 0;
		course = 0;
		controls = 2;
		sound = 0;
		vibration = 0;
		clearedFlags = 0;
		// These seed times stay in effect when no save loads, because SaveData.init then persists
		// the current values into a fresh record.
		int[] integers = new int[4];

		integers[0] = 67765;
		integers[1] = 56765;
		integers[2] = 82765;
		integers[3] = 77765;

		bestLaps = integers;
		integers = new int[4];

		integers[0] = 136765;
		integers[1] = 170765;
		integers[2] = 250765;
		integers[3] = 240765;

		bestTotals = integers;
		integers = new int[6];

		integers[0] = 240765;
		integers[1] = 245765;
		integers[2] = 250765;
		integers[3] = 255765;
		integers[4] = 260765;
		integers[5] = 265765;

		rankingTimes = integers;
	}
}
