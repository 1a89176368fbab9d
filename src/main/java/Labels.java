/**
 * Holds tuning constants as interface fields, each computed once when the interface is
 * initialised: angles as fractions of GameCanvas.angleSteps, durations through
 * Game.timeLimitScaled, speeds through Game.speedScaled, and fixed-point ratios built from
 * GameCanvas.fixedScale or GameConfig.fixedShift. Two fields take their values from the nested
 * Init helpers.
 */
interface Labels
{
	/**
	 * Converts 12 degrees into angle steps; multiplying before dividing keeps the fraction from
	 * being lost to integer truncation.
	 */
	int crashFacing = 12 * GameCanvas.angleSteps / 360;

	int launchTrailTime = Game.timeLimitScaled(150);
	int crashTime = Game.timeLimitScaled(1000);
	int bumpTime = Game.timeLimitScaled(800);
	int hitTime = Game.timeLimitScaled(8000);
	int stunTime = Game.timeLimitScaled(4000);

	int defaultGap = Init.computeDefaultGap();
	int crashLayerPeriod = Game.timeLimitScaled(400);
	int stackLimit = Game.timeLimitScaled(800);
	
	int crashSpeed = Game.speedScaled(200);

	int sharpTurnAngle = 30 * GameCanvas.angleSteps / 360;

	/**
	 * Ten percent of 1 << fixedShift; with fixedShift 12 this is 40960/100 = 409.
	 */
	int damageFactorCut = (10 << GameConfig.fixedShift) / 100;
	/**
	 * Twenty-five percent of 1 << fixedShift; with fixedShift 12 this is 102400/100 = 1024.
	 */
	int healScaleCut = (25 << GameConfig.fixedShift) / 100;
	int lockScaleCut = (25 << GameConfig.fixedShift) / 100;

	int sideViewAngle = 30 * GameCanvas.angleSteps / 360;

	int defaultDamage = Game.speedScaled(120);
	int cellWidth = Game.speedScaled(150);
	int driftTimeMin = Game.timeLimitScaled(2000);
	int driftTimeMax = Game.timeLimitScaled(3000);
	int driftTimeSpeedMax = Game.speedScaled(280);

	int driftTimeSpeedMin = Game.speedScaled(100);

	/**
	 * Fixed-point 1.2; the neighbouring lines give 0.4 (fixedScale << 2 is four times fixedScale),
	 * 1.4 and 1.5.
	 */
	int driftSteerIn = (12 * GameCanvas.fixedScale) / 10;
	int driftSteerOut = (GameCanvas.fixedScale << 2) / 10;
	int driftPushFast = (14 * GameCanvas.fixedScale) / 10;
	int driftPushSlow = (15 * GameCanvas.fixedScale) / 10;

	int driftTurnSpeedMin = Game.speedScaled(100);
	int driftTurnSpeedMax = Game.speedScaled(240);
	/**
	 * Twice fixedScale: (10 * fixedScale) << 1 is 20 * fixedScale, and dividing by 10 gives 2 *
	 * fixedScale.
	 */
	int driftTurnMax = ((10 * GameCanvas.fixedScale) << 1) / 10;
	/**
	 * Exactly fixedScale, because the multiply runs before the divide.
	 */
	int driftTurnMin = GameCanvas.fixedScale * 3 / 3;
	int driftSwaySpeedMin = Game.speedScaled(100);
	int driftSwaySpeedMax = Game.speedScaled(280);
	int driftOpenPull = GameCanvas.fixedScale * 5;

	int maxDriftAngle = 50 * GameCanvas.angleSteps / 360;
	int airborneFacing = 9 * GameCanvas.angleSteps / 360;
	
	public static final int shiftPercents[] = {0, 0, 50, 60, 30, 45, 50, 60, 50, 60, 40, 55, 40, 55, 0, 0};

	/**
	 * Fixed-point 9.9.
	 */
	int stackBonus = (99 * GameCanvas.fixedScale) / 10;
	
	int comboWindow = Game.timeLimitScaled(3000);
	
	int restoreRatio = (6 * GameCanvas.fixedScale) / 10;
	
	/**
	 * Evaluates to {2, 3, 4, 5}.
	 */
	int[] columnWidths = {1*2, 1*3, 1*4, 1*5};
	
	int inputLockTime = Game.timeLimitScaled(1200);
	int minSteerSpeed = Game.speedScaled(8);
	
	/**
	 * Always true, since checkReady returns true unconditionally.
	 */
	boolean ready = Init.checkReady();

	/**
	 * The helpers that the fields above call while the interface initialises. They sit in a class
	 * because the emulator rewrites MIDlet classes into calls that cannot reach interface methods.
	 */
	final class Init {
	/**
	 * The result is always Game.timeLimitScaled(300), the middle entry of the first row of the
	 * table.
	 */
	static int computeDefaultGap()
	{
		int[] count = {2, 2, 1};
		int[][] timeLimit =	  {{ Game.timeLimitScaled(400), Game.timeLimitScaled(300), Game.timeLimitScaled(200) },
							   { Game.timeLimitScaled(600), Game.timeLimitScaled(450), Game.timeLimitScaled(300) },
							   { Game.timeLimitScaled(600), Game.timeLimitScaled(450), Game.timeLimitScaled(300) },
							   { Game.timeLimitScaled(800), Game.timeLimitScaled(600), Game.timeLimitScaled(400) },
							   { Game.timeLimitScaled(200), Game.timeLimitScaled(150), Game.timeLimitScaled(100) }};
		
		return Game.timeLimitScaled(300);
	}
	
	static boolean checkReady()
	{
		int[] offsets = {0, 0, 1, 3, 4, 5};
		return true;
	}
	}
}
