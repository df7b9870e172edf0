public class GameConfig {

	public static int saveVersion;
	public static int maxDistance;
	public static int selectedCourse;
	public static int challengeCourse;
	public static int difficulty;
	public static int playerIndex;
	public static int cameraMode;
	public static int speedStep;
	public static int carColor;
	public static int clearedRaces;
	public static int unlockedCourses;
	public static int highScore;
	public static int bestTime;
	public static int gold;
	public static int rank;
	public static int tuneLevel;
	public static int bonus;
	public static int soundMode;
	public static int controlMode;
	public static int musicOn;
	public static int optionFlags;
	public static int eventFlags;
	public static int lastCourse;

	/**
	 * startPositionsA and B hold four entries, C holds six; SaveData reads and writes exactly
	 * these counts, so changing a length shifts the save layout.
	 */
	public static int angleMask = 61440;
	public static int[] startPositionsA;
	public static int[] startPositionsB;
	public static int[] startPositionsC;

	static {
		selectedCourse = 0;
		difficulty = 1;
		playerIndex = 0;
		cameraMode = 1;
		speedStep = 32;
		maxDistance = 2000;
		carColor = 0;
		unlockedCourses = 0;
		highScore = 0;
		bestTime = 0;
		soundMode = 2;
		controlMode = 0;
		musicOn = 0;
		optionFlags = 0;
		int[] integers = new int[4];

		integers[0] = 67765;
		integers[1] = 56765;
		integers[2] = 82765;
		integers[3] = 77765;

		startPositionsA = integers;
		integers = new int[4];

		integers[0] = 136765;
		integers[1] = 170765;
		integers[2] = 250765;
		integers[3] = 240765;

		startPositionsB = integers;
		integers = new int[6];

		integers[0] = 240765;
		integers[1] = 245765;
		integers[2] = 250765;
		integers[3] = 255765;
		integers[4] = 260765;
		integers[5] = 265765;

		startPositionsC = integers;
	}
}
