/*
 * Runs the whole game as one full-screen canvas that is also its own game thread. The constructor
 * shows the canvas and starts run(), which first loads sounds, texts, track tables, settings and
 * the image-pack header, then loops: it advances whichever screen gameState selects and forces a
 * synchronous repaint, waiting out a fixed frame period in most states (40 ms while racing, 50 or
 * 80 ms elsewhere). paint() draws the same gameState, while keyPressed, keyReleased and
 * keyRepeated change the shared fields from key events, so the many fields are the channel between
 * the two threads. A race tick reads four-short records from the shared track data, turns them
 * into curves, lane changes, checkpoints and spawned Jumper actors through triggerEvent, resolves
 * contacts with handleCarHit and checkCollisions, and has paint draw the pseudo-3D road row by
 * row. Career progress, money, purchases, sound and key layout persist in a nine-byte record
 * through saveSettings and loadSettings.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class Game extends FullCanvas implements Runnable
{
	/**
	 * Player car frames, indexed [car kind][laneIndex][playerCar.frame]. Kind 0 is drawn when the
	 * sprite choice is 36 and kind 1 otherwise. Each frame column is filled during loading ticks 6
	 * to 10, from files named after the three indices.
	 */
	static Image[][][] carImages = new Image[2][3][5];
	/**
	 * Backdrop strip per difficulty, loaded during loading ticks 0 to 3. Each is drawn twice, 176
	 * pixels apart, so cityScroll can wrap without a gap.
	 */
	static Image[] cityImages = new Image[4];
	/**
	 * Shown as the title-screen label when startIndex is 3; loaded at loading tick 5.
	 */
	static Image phonesImage = null;

	static boolean softBrakes = false;
	/**
	 * Key layout 0 to 4, tested by every race key check. The value 5 asks detectPhone to choose a
	 * layout. The value 127 is written by loadSettings when no record exists, and it makes the
	 * loader open the layout selection screen.
	 */
	static int phoneModel = 0;
	/**
	 * Set only by detectPhone; setupControls reads it to pick sound gains.
	 */
	static int deviceType = 0;
	/**
	 * Set when the layout screen is opened straight from loading, so that confirming a layout
	 * there also starts the title music.
	 */
	static boolean layoutPending = false;
	/**
	 * Latches the low-counter warning so sound 7 plays once each time the HUD value drops under
	 * 11. It is cleared as soon as the value is back to 11 or more.
	 */
	static boolean lowTimeAlerted = false;
	/**
	 * True from a brake press until its release; while it is set, a repeated press replays sound 3
	 * only after the previous play has stopped.
	 */
	static boolean brakeSoundOn = false;
	/**
	 * Open stream over the image pack. loadSounds reads its header and leaves it at the first
	 * image, each loading tick's loadImage consumes the next block in index order, and the loader
	 * closes it at tick 47.
	 */
	static InputStream imageStream;
	static Game instance = null;
	/**
	 * One-shot flag that makes the next track-selection tick put the carousel back at rest.
	 */
	static boolean difficultyEntered = false;
	/**
	 * Asks the next racing tick to rebuild the race through restartRace, which clears the flag.
	 */
	static boolean redrawRequested = false;

	/*
	 * Game states:
	 * 0 - title screen
	 * 1 - racing
	 * 2 - pause menu
	 * 3 - quit
	 * 4 - loading
	 * 5 - race lost
	 * 6 - race won
	 * 7 - menus
	 * 8 - track selection
	 * 9 - career result
	 * 10 - controls and hints
	 * 11 - statistics
	 * 14 - credits
	 * 15 - phone selection
	 */

	public Graphics gfx = null;

	public SpeedDevils midlet = null;

	static Font font = Font.getFont(Font.FACE_PROPORTIONAL,
									Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	// shot ticks after which the projectile sprite gets smaller
	static int shotFrameTicks[] =
	{
		2, 6, 11
	};

	// extra hit radius of the projectile per sprite size
	static int shotHitRadius[] =
	{
		4, 5, 6, 8
	};
	/**
	 * Checkpoint gate animation. gateGrow widens the gate by 5 pixels a frame, up to half the road
	 * width at its row. gateLeft and gateRight freeze the edges once the car is passing
	 * (gateLocked), and gateSpread pushes them apart 2 pixels a frame. gateFill and gateTop drive
	 * the closing black fill. All of them reset when the gate is neither in view nor being passed.
	 */
	static int gateGrow = 0;
	static int gateFill = 0;
	static int gateTop = 0;
	static int gateSpread = 0;
	static int gateLeft = 0;
	static int gateRight = 0;
	static boolean gateLocked = false;
	/**
	 * Flags for the two looping effects. playSoundEffect clears both, because it stops every sound
	 * before starting a new one.
	 */
	static boolean turboSoundOn = false;
	static boolean skidSoundOn = false;

	public Random random = null;
	public Car playerCar = null;
	public Jumper[] cars = null;
	public Jumper rival = null;
	/**
	 * frameCounter counts rival spawns. When it is not a multiple of 3, the rival is drawn from
	 * one of the six recoloured images 42 + wiggle, with wiggle 0 to 5. Otherwise it uses image 0
	 * with the alternate frame table, and checkCollisions scales side pushes differently.
	 */
	static int frameCounter;
	static int wiggle;
	/**
	 * True while paint runs; paint returns at once when it is set, so an overlapping paint request
	 * draws nothing.
	 */
	public boolean painting;

	/**
	 * Sky colour per track, indexed by difficulty - 1.
	 */
	public int[] skyColors = null;

	/**
	 * 1 for on and 0 for off, toggled as 1 - soundOn and stored as byte 0 of the settings record.
	 */
	public static short soundOn = 1;

	/**
	 * Stays true until the career welcome text has been acknowledged; while it is true, continuing
	 * a career starts a new one.
	 */
	public static boolean information = true;
	/**
	 * Set when no settings record existed; the first career mission then passes through the
	 * controls screen before racing.
	 */
	public boolean firstRun = false;

	/**
	 * Career mission 0 to 8, and 9 once the last one is won. Story text is indexed from level * 4,
	 * and mission and ending text from 3 + level * 3.
	 */
	public short level = 0;
	public boolean careerMode = false;
	/**
	 * Highest arcade track that may be started. Winning that track raises it, and it is capped at
	 * 5 on load.
	 */
	public short unlockedLevel = 1;
	/**
	 * Saved as money / 100 in one byte, so amounts move in whole hundreds: start 100, car 1600,
	 * items 300.
	 */
	public short money = 100;
	public short carBought = 0;
	public short carUsed = 0;
	/**
	 * Selects both the run-loop step and the paint branch, following the state list above. Both
	 * the game thread and the key handlers write it.
	 */
	public short gameState;
	/**
	 * 1 while the brake key is held or while an empty tank forces the car to stop. A brake press
	 * starts the brake sound only while it is 0.
	 */
	public short fireLock;
	/**
	 * 1 while a steering key is held during a race. On the track selection screen they instead
	 * mark a carousel slide in progress, and keyReleased leaves them alone there.
	 */
	public short turnLeft;
	public short turnRight;
	public short rightHoldTicks;
	public short leftHoldTicks;

	/**
	 * blinkCounter flips blinkIndex every second frame, alternating the two rows of the exhaust
	 * strip.
	 */
	public short blinkIndex = 0;
	public short blinkCounter = 0;
	public long rightPressedAt = 0L;
	public long leftPressedAt = 0L;
	/**
	 * Sub-screen within the menu state: -1 welcome, 0 main, 1 career, 2 hub, 3 garage, 4 name
	 * page, 5 story, 6 mission goal. The career result and controls screens reuse it as a page or
	 * return marker.
	 */
	public short menuState;

	/**
	 * Title-screen option 0 to 4, wrapping. Confirming maps it to menus, controls, credits, layout
	 * selection or quit.
	 */
	public short startIndex;

	/**
	 * Index into sinTable, 0 to 63, driving the bobbing animations of several screens.
	 */
	public short wavePhase;

	public short bounceOffset;
	/**
	 * Highest selectable index of the current menu; selection wraps to it from below.
	 */
	public short menuCount;
	/**
	 * The hub message entry lights up once messageRead is 1, which happens 3 seconds after
	 * messageTime.
	 */
	public short messageRead;
	public short messageTicks;
	public long messageTime = 0L;
	/**
	 * Size of the animated dialog panel, grown each frame toward 166 by 182; text is drawn only
	 * once the height reaches 182. The title screen reuses both fields as slide positions, and
	 * track selection uses panelHeight as the x of the track picture.
	 */
	public int panelWidth;
	public int panelHeight;
	/**
	 * Highlighted entry. The title animation also uses it as a counter up to 20, and the credits
	 * screen as the first visible line.
	 */
	public int selection;
	public int transitionPhase;
	public int animStep;
	/**
	 * x of the title logo pair, reset to -55 on every return to the title.
	 */
	public int bgX;
	public String difficultyName = "0";
	public String trackName = "0";
	public String statusText = "0";
	public String[] menuLines;
	/**
	 * trackData indices where stages 2, 3 and 4 begin. Stage 1 starts at 0, so track d uses
	 * stageStartOffsets[d - 2] when d > 1.
	 */
	public short[] stageStartOffsets;
	/**
	 * Ramp state. Track event 100 arms it, and nitroLevel then grows by 2 on every other tick
	 * while the car moves. Reaching 14 disarms it, and once it is disarmed the level drops back to
	 * 0 on the next tick.
	 */
	public boolean nitroArmed;
	public int stripeTick;
	/**
	 * curve eases toward targetCurve by speed / 2 per tick. It bends the road rows and scrolls the
	 * backdrops, and past ±720 it pushes a car that steers into it outward.
	 */
	public int targetCurve;
	public int curve;
	public int nitroLevel;
	/**
	 * Position of the last car whose mode is 100, or the values given by track event 100.
	 */
	public int hitX;
	public int hitY;
	/**
	 * Road tilt in rows, moved by one per frame toward a target taken from the lane blend.
	 */
	public int cameraOffset = 0;
	/**
	 * Race statistics. speedSum collects speedLevel every 10 ticks and becomes a scaled average at
	 * the end. hitCount counts rival hits until it is replaced by the accuracy percentage.
	 */
	public short speedLevel;
	public short throttle;
	public short shotsFired;
	public short targetsHit;
	public short hitCount;
	public short speedSum;

	/**
	 * Rival hits this race, shown as two digits.
	 */
	public static short score;
	public short difficulty = 1;
	/**
	 * lap is 1-based and runs up to laps. lapFlash and flashTicks show the lap banner on frames 9
	 * to 15 after a lap change, and finishTicks delays the win screen by 20 ticks.
	 */
	public short lap;
	public short flashTicks;
	public short finishTicks;
	/**
	 * Becomes true at tick 64, when the start countdown ends.
	 */
	public boolean racing;
	public boolean lapFlash;
	public boolean finished;

	/**
	 * Bomb run state. bombHolder is 0 before the bomb appears, 1 when the player carries it and 2
	 * for the rival. bombDelay counts ticks before the player gets it, bombY and bombSpeed animate
	 * its drop onto the car, and bombState 1 means it has landed. bombCountdown falls by one every
	 * 16 bombTicks.
	 */
	public static short bombHolder;
	public short spawnCooldown;
	public static short bombCountdown;
	public static short bombDelay;
	public static int bombTicks = 0;
	public static short bombY;
	public static short bombSpeed;
	public static short bombState;
	/**
	 * Career prize in hundreds per mission: winning mission L pays prizes[L] * 100, so mission 0
	 * pays 200.
	 */
	public byte[] prizes =
	{
		2, 3, 4, 5, 6, 7, 8, 10
	};
	/**
	 * Laps to finish; each lap is one pass through the current stage of trackData.
	 */
	public short laps = 3;
	/**
	 * Race rule, set by setupLevel in career and to 3 in arcade. Mode 1 spawns pickups on
	 * pulseTimer, mode 2 is the bomb run without fuel drain, and mode 3 checks score against
	 * targetScore in career. Any mode above 0 spawns rivals on spawnDelay.
	 */
	public short mode;
	/**
	 * Rival hits that a career race in mode 3 needs before the finish counts.
	 */
	public int targetScore = 10;
	/**
	 * Per-frame checkpoint flags set by paint: inView while the gate is drawn ahead and
	 * passingGate while the car goes through it. targetNear ends each frame as a copy of
	 * passingGate and is read by the skid clamps and collision pushes.
	 */
	public boolean targetNear;
	public boolean inView;
	public boolean passingGate;
	public boolean underGate;
	public short drawnCount;
	public short spawnTimer;
	public boolean finishFlag;
	/**
	 * Contact found this tick. It is -1 for none, a car's mode from handleCarHit, or 5, 6 or 7 for
	 * rival pushes and rams from checkCollisions. run resets it to -1 before checkCollisions each
	 * tick.
	 */
	public short pendingEvent;
	/**
	 * Ticks during which no new car contact is tested, and ticks during which mode-0 obstacles
	 * give no more fuel. Both fall by one per racing tick and stop at 0.
	 */
	public short hitCooldown;
	public short rockCooldown;
	/**
	 * Turbo timing: pitTicks counts turbo ticks and pitTime rises on every second one. The turbo
	 * ends once pitTime passes 32, and pitTime also offsets the turbo gauge while it runs.
	 */
	public short pitTicks;
	public short pitTime;
	/**
	 * turboReady means a turbo may be fired and pitting means one is running. turboCooldown lowers
	 * maxSpeed by one per tick after a turbo until it is below the normal top speed.
	 * turboHintShown limits the key hint to once per race.
	 */
	public static boolean turboReady;
	public static boolean pitting;
	public static boolean turboHintShown;
	public static boolean turboCooldown;
	/**
	 * turboAnim alternates the turbo flame and car shake; turboHintTimer counts the frames the
	 * turbo key hint stays up.
	 */
	int turboAnim;
	int turboHintTimer;
	/**
	 * Garage purchases waiting for the next mission: ammoBought is 3 after buying ammo, and
	 * turboBought is 1 after buying a turbo. Both are packed into one byte of the settings record.
	 */
	static int ammoBought = 0;
	static int turboBought = 0;
	int ammoHintTimer;
	boolean ammoHintShown;
	/**
	 * Garage layout, drawn with two panels instead of one.
	 */
	boolean showSubMenu = false;
	/**
	 * bobOffset starts at 72 and falls by 3 per frame during the countdown, dropping the player
	 * car into place.
	 */
	public boolean bobbing;
	public short bobOffset;
	/**
	 * Fuel in ticks, falling by one per racing tick outside the bomb run. The HUD shows fuel >> 4,
	 * and pickups cap it at 1584, which shows as 99.
	 */
	public short fuel;
	public short hudValue;
	public String infoText = "0";
	/**
	 * Arcade ammo and turbo, kept while the career menus are open and restored on going back.
	 */
	public short savedBoost = 0;
	public boolean savedTurbo = false;
	/**
	 * Projectile state. shotTicks counts its flight, hitProjX and hitProjY give its position
	 * relative to the car, hitIndex is its shrinking sprite size, and lastX holds last tick's car
	 * x for steering drift.
	 */
	public short shotTicks;
	/**
	 * Starts at 0; once ammo reaches 0 it counts down to -19, sliding the ammo counter off the
	 * HUD.
	 */
	public short reloadTimer;
	public short ammo;
	public short hitProjX;
	public short hitProjY;
	public short hitIndex;
	public short lastX;
	public short savedOut;
	public boolean shooting;
	/**
	 * Ticks until the next rival spawn, reloaded to 70 in the bomb run and 40 otherwise. It falls
	 * only at the two fastest speed tiers, and only while no rival is on the road.
	 */
	public short spawnDelay;
	/**
	 * Countdown to the next pickup in mode 1, reloaded to 130, or to 500 after a type-0 car
	 * spawned at the end of a stage.
	 */
	public short pulseTimer;
	public short laneChoice;
	/**
	 * Race frame counter starting at 20. Ticks below 64 are the camera drop and countdown, and
	 * tickParity is its lowest bit.
	 */
	public short tick;
	public short tickParity;
	/**
	 * Next resource index for the loading screen, 0 to 48.
	 */
	public short loadIndex;
	public short trackScan;
	/**
	 * Value 0 to 5 shared by the HUD warning and the hint blink: 0 to 2 draw white, 3 to 5 red.
	 */
	public short blinkState = 0;

	/**
	 * Scratch screen position while drawing cars. carScreenX also chooses the track selection
	 * animation: 0 runs the carousel, 1 grows the panel.
	 */
	public int carScreenX;
	public int carScreenY;
	public int carFrame;
	/**
	 * Speedometer angle index, 55 - speed clamped to 0..48.
	 */
	public int sweepIndex;
	/**
	 * Menu checkerboard offset, counting from 0 down to -15.
	 */
	public int bgOffset;
	public int roadPhase;
	public int bumpTimer;
	public String moneyText = "0";
	public short creditTicks = 0;
	public short menuPage = 0;
	public short trackOffset;
	public short segmentTime;
	public boolean segmentStarted;
	public short startX = (short) ((getWidth() - 176) / 2);
	/**
	 * 0 for the starting car (top speed 39, turbo 69), 1 for the bought car (47 and 83).
	 */
	public short carType = 0;
	// 100*sin and 100*cos of 2*pi*i/64
	public short[] sinTable =
	{
		0, 10, 20, 29, 38, 47, 56, 63, 71, 77, 83, 88, 92, 96, 98, 100,
		100, 100, 98, 96, 92, 88, 83, 77, 71, 63, 56, 47, 38, 29, 20, 10,
		0, -10, -20, -29, -38, -47, -56, -63, -71, -77, -83, -88, -92, -96, -98, -100,
		-100, -100, -98, -96, -92, -88, -83, -77, -71, -63, -56, -47, -38, -29, -20, -10
	};
	/**
	 * Shares the sinTable layout; 16 steps make a quarter turn, so the speedometer's 0..48 range
	 * sweeps three quarters of a circle.
	 */
	public short cosTable[] =
	{
		100, 100, 98, 96, 92, 88, 83, 77, 71, 63, 56, 47, 38, 29, 20, 10,
		0, -10, -20, -29, -38, -47, -56, -63, -71, -77, -83, -88, -92, -96, -98, -100,
		-100, -100, -98, -96, -92, -88, -83, -77, -71, -63, -56, -47, -38, -29, -20, -10,
		0, 10, 20, 29, 38, 47, 56, 63, 71, 77, 83, 88, 92, 96, 98, 100
	};
	/**
	 * Road scroll phase 0 to 7. Modulo 4 it picks the trackRows row, and its upper half swaps the
	 * stripe colours, so the stripes cycle through eight looks.
	 */
	public int stripePhase;
	/**
	 * laneIndex picks one of three road layouts (0..2). prevLane is the layout being blended from,
	 * and laneMove is the blend progress from 0 to span * 100.
	 */
	public int laneIndex;
	public int prevLane;
	public int laneMove;
	/**
	 * Per layout and row, the vertical offsets and road widths prebuilt by interpolate.
	 * roadOffsets and roadWidths hold the blended values in use, and rowX holds the left edge per
	 * row.
	 */
	public int[][] laneOffsets;
	/**
	 * Source x, width and height of the five roadside sprite sizes in image 38. The alt tables
	 * below do the same for image 37, which tracks 2 and 3 use.
	 */
	public int[] spriteSrcX =
	{
		0, 6, 18, 37, 61
	};
	public int[] spriteWidth =
	{
		5, 10, 15, 21, 31
	};
	public int[] spriteHeight =
	{
		13, 25, 40, 52, 84
	};
	public int[] altSrcX =
	{
		0, 6, 18, 37, 61
	};
	public int[] altWidth =
	{
		6, 12, 19, 24, 33
	};
	public int[] altHeight =
	{
		11, 23, 40, 53, 84
	};
	public int[] roadOffsets;
	public int[] rowX;
	public int[] roadWidths;
	public int[][] laneWidths;
	/**
	 * Backdrop scroll in pixels, kept within 0..175.
	 */
	public int mountainScroll;
	public int cityScroll;
	/**
	 * Road-row range of the checkpoint gate; 500 places it off the road. Track event 10 sets
	 * checkEnd to 0 and checkStart to -2 * distance, and both then advance by speed / 15 rows each
	 * frame.
	 */
	public static int checkEnd;
	public static int checkStart;
	public boolean checkpointDone;
	public short[] pixelBuf;
	public short[][] spriteRows;
	public int[] rowSource =
	{};

	// {r, g, b}: 0 checkpoint line, 1 road edge, 4-5 road stripes, 10 ramp lip,
	// ground pairs 11-12 track 1, 6-7 track 2, 8-9 track 3, 2-3 track 4
	public int[][] palette =
	{
		{ 255, 255, 255 },
		{ 220, 0, 0 },
		{ 40, 110, 40 },
		{ 30, 90, 30 },
		{ 110, 110, 110 },
		{ 95, 95, 95 },
		{ 200, 170, 110 },
		{ 180, 150, 95 },
		{ 150, 120, 90 },
		{ 130, 100, 75 },
		{ 255, 210, 0 },
		{ 60, 170, 60 },
		{ 45, 145, 45 }
	};

	// rows per stripe from the horizon down, one phase per step of the scrolling road
	public static char[][] trackRows =
	{
		{ 0, 1, 2, 2, 3, 4, 5, 7, 9, 12, 15, 19, 24, 30 },
		{ 0, 2, 2, 2, 3, 4, 6, 7, 10, 13, 16, 20, 25, 30 },
		{ 0, 2, 2, 2, 4, 4, 6, 8, 11, 13, 18, 21, 27, 30 },
		{ 1, 1, 2, 3, 4, 5, 6, 9, 11, 14, 18, 23, 29, 30 }
	};
	/**
	 * Shared track script of four-short records {event type, distance, offset, duration}. A type
	 * of -1 ends a stage, and the stages follow one another.
	 */
	private static final short trackData[] = Car.trackData;

	/**
	 * Text tables filled in loadSounds. STORY_TEXTS holds four lines per career mission.
	 * MISSION_TITLES and endingTexts hold arcade lines at 0..2 and three lines per mission from
	 * index 3.
	 */
	private static String[] MISSION_TITLES;
	private static String[] STORY_TEXTS;
	private static String[] CONTROLS_TEXT;
	private static String[] endingTexts;
	private static String[] hintTexts;
	private static String[] creditsTexts;
	/**
	 * Image pack header: the number of images and the byte length of each, read in loadSounds.
	 */
	static int imageCount;
	static int[] imageSizes;
	/**
	 * One Sound per entry of the sound pack; soundCount bounds every index check.
	 */
	public static Sound[] sounds = null;
	public static byte[][] soundData = null;
	public static int soundCount = 0;
	/**
	 * Set after the first loading tick; paint draws nothing before it.
	 */
	public boolean ready = false;
	/**
	 * Set while an empty tank locks the controls. The next tick clears it together with fireLock,
	 * and keyPressed ignores race keys while it is set.
	 */
	public boolean resetPending = false;
	/**
	 * Delayed fuel bonus. handleCarHit sets the amount and a 5-tick delay, and run adds the amount
	 * when the timer reaches 0, after which the timer keeps counting below 0.
	 */
	short refuelTimer = 0;
	int refuelAmount = 0;
	/**
	 * Frame timing: frameStart is the current frame's start, fpsAccum the milliseconds since the
	 * last rate sample and frameNo the frame count; together they give fps once a second.
	 */
	static long frameStart = System.currentTimeMillis() - 100;
	static long fpsAccum = 0L;
	static long frameNo = 0L;
	static long fpsMark = 0L;
	static long fps = 0L;
	/**
	 * Intro camera offset, tick * 4, reaching 208 at tick 52. The scene is drawn 208 -
	 * heightOffset lower, so it slides up into place.
	 */
	static int heightOffset = 0;
	/**
	 * paused stops the run loop from advancing any state; destroyed ends the loop.
	 */
	static boolean paused = true;
	static boolean destroyed = false;
	int idleTicks = 0;
	/**
	 * Horizontal camera shift during a skid, bounded by panLimit and eased back by one pixel per
	 * frame.
	 */
	static int cameraPan = 0;
	int rowIndex = 0;
	int trackPos;
	int screenBase;
	int spanLeft;
	int spanRight;
	int refLeft;
	int refRight;
	int baseTicks = 0;
	int topY;
	int bottomY;
	int midY;
	int baseY;
	int segLen;
	int rowWidthNow;
	int halfWidth;
	int roadHalf;
	int rowOffset;
	int colorIndex;
	int colorSet;
	int dustX;
	int dustY;
	static long fpsStart = -1L;
	/**
	 * True when the first road band uses the first stripe colour; drawRoadside uses it to choose
	 * which bands carry sprites.
	 */
	static boolean litRoad = true;
	/**
	 * Lap and track record of the last mode-0 obstacle hit, so each obstacle counts once.
	 */
	static int lastBoundary = 0;
	static int lastTrack = 0;
	/**
	 * A race tracks one held key: a new press releases the previous key first.
	 */
	static int heldKey = 0;
	static boolean keyHeld = false;

	/**
	 * Image slots by index, filled by loadImage, with their widths and heights. A null slot makes
	 * drawSprite skip the draw.
	 */
	private static Image images[] = new Image[48];
	private static int imageDims[][] = new int[48][2];
	/**
	 * Source rectangles {x, y, w, h} per rival size, for the two rival sprite sets.
	 */
	private static int carFrames[][] = ImageBank.frameRectsA;
	private static int carFramesAlt[][] = ImageBank.frameRectsB;

	/**
	 * Horizon image format: size, palette table shape, 16-bit palettes per track and one palette
	 * index per pixel. These are kept so renderBackground can recolour image 40.
	 */
	private static int imgWidth = 0;
	private static int imgHeight = 0;

	private static int mapCols = 0;
	private static int mapRows = 0;

	private static byte[] pixelIndex = null;
	private static short[] pixelRow = null;
	private static short[][] paletteTable = null;
	private static byte wheelAngle = 0;

	/**
	 * Registers the instance, shows the canvas and starts the game thread. run calls loadSounds at
	 * once, but its loop advances nothing until showNotify clears paused.
	 */
	Game(SpeedDevils midlet)
	{
		instance = this;
		this.midlet = midlet;
		paused = true;
		Display.getDisplay(this.midlet).setCurrent(this);
		new Thread(this).start();
	}

	/**
	 * Plays the effect once, stopping any other sound.
	 */
	static final void playSound(int id)
	{
		playSoundEffect(id, 1);
	}

	static final void playSoundEffect(int sfxId, int count)
	{
		// Stops every playing sound first, so at most one effect plays at a time. count is the
		// repeat count, and looping effects pass 100.
		for(int i = 0; i < soundCount; i++)
		{
			if(sounds[i] != null && sounds[i].getState() == Sound.SOUND_PLAYING)
			{
				sounds[i].stop();
			}
		}
		// The loop flags are cleared after the stops above; otherwise the skid and turbo code
		// would assume their loops still ran.
		if(skidSoundOn || turboSoundOn)
		{
			turboSoundOn = false;
			skidSoundOn = false;
		}
		// Out-of-range ids and null slots, left by a failed load, play nothing, as does everything
		// while sound is off.
		if(soundOn != 0 && sfxId >= 0 && sfxId < soundCount && sounds[sfxId] != null)
		{
			sounds[sfxId].play(count);
		}
	}

	/**
	 * Stops every sound and clears both loop flags; used when pausing, leaving the race and
	 * turning sound off.
	 */
	private final void stopAllSounds()
	{
		turboSoundOn = false;
		skidSoundOn = false;
		for(int i = 0; i < soundCount; i++)
		{
			if(sounds[i] != null)
			{
				sounds[i].stop();
			}
		}
	}

	final void stopSound(int id)
	{
		if(id >= 0 && id < soundCount && sounds[id] != null)
		{
			sounds[id].stop();
		}
	}

	/**
	 * Performs the whole one-time setup on the game thread: sound pack, actors, texts, stage
	 * offsets, settings, road tables, a first race reset and the image pack header. gameState is
	 * 12 meanwhile, and the loader state 4 is set before the tables are built.
	 */
	private final void loadSounds()
	{
		System.gc();
		gameState = 12;
		try
		{
			InputStream is = this.getClass().getResourceAsStream("/music.bin");
			// Sound pack layout: a count byte, then for each sound a little-endian 16-bit header
			// followed by its data. The header's top bit marks WAV data, and its low 15 bits give
			// the byte count.
			soundCount = is.read();
			soundData = new byte[soundCount][];
			sounds = new Sound[soundCount];
			for(int i = 0; i < soundCount; i++)
			{
				int header = is.read() + (is.read() << 8);
				boolean wav = (header & 0x8000) != 0;
				int length = header & 0x7FFF;
				soundData[i] = new byte[length + length];
				for(int s = 0; s < length; s++)
				{
					soundData[i][s] = (byte) is.read();
				}
				sounds[i] = new Sound(soundData[i], wav ? Sound.FORMAT_WAV : Sound.FORMAT_TONE);
			}
			is.close();
			is = null;
			System.gc();
		}
		catch(Exception e)
		{
			// A failed read leaves the later slots null, which the play and stop methods check,
			// and setup continues.
			System.out.println(e);
		}
		// The actors are created before resetGame below, which writes their state.
		rival = new Jumper(this);
		cars = new Jumper[4];
		for(int i = 0; i < 4; i++)
		{
			cars[i] = new Jumper(this);
		}
		playerCar = new Car(this);
		STORY_TEXTS = new String[36];
		MISSION_TITLES = new String[34];
		CONTROLS_TEXT = new String[17];
		creditsTexts = new String[29];
		endingTexts = new String[30];
		hintTexts = new String[4];
		STORY_TEXTS[0] = "Vediamoci";
		STORY_TEXTS[1] = "a Miami";
		STORY_TEXTS[2] = "vecchio mio!";
		STORY_TEXTS[3] = "Posta in gioco: $200";
		MISSION_TITLES[3] = "TEMPUS FUGIT";
		MISSION_TITLES[4] = "Guadagna tempo";
		MISSION_TITLES[5] = "per finire la corsa!";
		endingTexts[3] = "Riprovaci,";
		endingTexts[4] = "guidatore";
		endingTexts[5] = "da strapazzo!";
		STORY_TEXTS[4] = "La tua famiglia";
		STORY_TEXTS[5] = "ti guarda.";
		STORY_TEXTS[6] = "Devi fare colpo!";
		STORY_TEXTS[7] = "Posta in gioco: $300";
		MISSION_TITLES[6] = "CRAZY RACE";
		MISSION_TITLES[7] = "Corri 3 giri";
		MISSION_TITLES[8] = "e colpisci 10 auto";
		endingTexts[6] = "";
		endingTexts[7] = "di essere,";
		endingTexts[8] = "sbruffone!?";
		STORY_TEXTS[8] = "Sei incappato";
		STORY_TEXTS[9] = "nei terroristi";
		STORY_TEXTS[10] = "in zona 51!";
		STORY_TEXTS[11] = "";
		MISSION_TITLES[9] = "BOMB RUN";
		MISSION_TITLES[10] = "Alla larga";
		MISSION_TITLES[11] = "dalla bomba!";
		endingTexts[9] = "Qui giace";
		endingTexts[10] = "il nostro amico.";
		endingTexts[11] = "";
		STORY_TEXTS[12] = "I piedipiatti";
		STORY_TEXTS[13] = "ti hanno scovato.";
		STORY_TEXTS[14] = "Sparisci!";
		STORY_TEXTS[15] = "Posta in gioco: $500";
		MISSION_TITLES[12] = "GARA A TEMPO";
		MISSION_TITLES[13] = "";
		MISSION_TITLES[14] = "per sparire!";
		endingTexts[12] = "Cuccato! Ed \u00e8";
		endingTexts[13] = "quello che avrai";
		endingTexts[14] = "in prigione, bello!";
		STORY_TEXTS[16] = "Vediamo";
		STORY_TEXTS[17] = "cosa sai fare,";
		STORY_TEXTS[18] = "Don Calzone!";
		STORY_TEXTS[19] = "Posta in gioco: $600";
		MISSION_TITLES[15] = "TEMPUS FUGIT";
		MISSION_TITLES[16] = "Guadagna un bonus";
		MISSION_TITLES[17] = "per finire la corsa";
		endingTexts[15] = "Anche tua";
		endingTexts[16] = "nonna andrebbe";
		endingTexts[17] = "pi\u00f9 veloce!";
		STORY_TEXTS[20] = "Corsa illegale";
		STORY_TEXTS[21] = "a Las Vegas.";
		STORY_TEXTS[22] = "Imperdibile!";
		STORY_TEXTS[23] = "Posta in gioco: $700";
		MISSION_TITLES[18] = "CRAZY RACE";
		MISSION_TITLES[19] = "Corri 3 giri";
		MISSION_TITLES[20] = "e investi 10 auto";
		endingTexts[18] = "E tu saresti";
		endingTexts[19] = "il pi\u00f9 veloce";
		endingTexts[20] = "di tutti?!!";
		STORY_TEXTS[24] = "Pronti per";
		STORY_TEXTS[25] = "investire le stelle";
		STORY_TEXTS[26] = "di Hollywood?";
		STORY_TEXTS[27] = "Posta in gioco: $800";
		MISSION_TITLES[21] = "BOMB RUN";
		MISSION_TITLES[22] = "Alla larga";
		MISSION_TITLES[23] = "dalla bomba!";
		endingTexts[21] = "";
		endingTexts[22] = "Bruce Willys ha";
		endingTexts[23] = "salvato il mondo...";
		STORY_TEXTS[28] = "Consegnare";
		STORY_TEXTS[29] = "un pacco bomba";
		STORY_TEXTS[30] = "a Don Panino";
		STORY_TEXTS[31] = "Posta in gioco: $1000";
		MISSION_TITLES[24] = "GARA A TEMPO";
		MISSION_TITLES[25] = "Ti restano";
		MISSION_TITLES[26] = "solo 50 sec!";
		endingTexts[24] = "Ti aspetta";
		endingTexts[25] = "un paio di";
		endingTexts[26] = "scarpe di cemento...";
		STORY_TEXTS[32] = "\u00c0 l'apocalisse!";
		STORY_TEXTS[33] = "Si salvi";
		STORY_TEXTS[34] = "";
		STORY_TEXTS[35] = "Posta in gioco: Tu!";
		MISSION_TITLES[27] = "CRAZY RACE";
		MISSION_TITLES[28] = "Corri 3 giri";
		MISSION_TITLES[29] = "e investi 15 auto";
		endingTexts[27] = "Bene, bene,";
		endingTexts[28] = "sei pronto";
		endingTexts[29] = "per l'inferno?";
		// Entry 30 is a title line; entries 31..33 replace 0..2 as the arcade goal on track 4.
		MISSION_TITLES[30] = "RACE ARCADE";
		MISSION_TITLES[0] = "Completa 3 giri";
		MISSION_TITLES[1] = "per passare al";
		MISSION_TITLES[2] = "prossimo livello!";
		MISSION_TITLES[31] = "Corri 3 giri";
		MISSION_TITLES[32] = "per terminare il";
		MISSION_TITLES[33] = "Modo Arcade";
		endingTexts[0] = "Tempo";
		endingTexts[1] = "scaduto... Riprovaci,";
		endingTexts[2] = "avrai pi\u00f9 fortuna!";
		CONTROLS_TEXT[0] = "CONTROLLI";
		CONTROLS_TEXT[1] = "4,5: Sinistra";
		CONTROLS_TEXT[2] = "  6: Destra";
		CONTROLS_TEXT[3] = "  2: Fuoco";
		CONTROLS_TEXT[4] = "  3: Turbo";
		CONTROLS_TEXT[5] = "  8: Freno";
		CONTROLS_TEXT[13] = "CONSIGLI";
		CONTROLS_TEXT[14] = "Abborda le curve";
		CONTROLS_TEXT[15] = "dall'interno per";
		CONTROLS_TEXT[16] = "guadagnare velocit\u00e0";
		hintTexts[0] = "3 PER IL TURBO!";
		hintTexts[1] = "2 PER SPARARE!";
		hintTexts[2] = "2 PER IL TURBO!";
		hintTexts[3] = "6 PER SPARARE!";
		creditsTexts[0] = "SPEED DEVILS";
		creditsTexts[1] = "NORTHFIELD 2003";
		creditsTexts[2] = " ";
		creditsTexts[3] = "PRODUCER";
		creditsTexts[4] = "ALEX MARTIN";
		creditsTexts[5] = " ";
		creditsTexts[6] = "PROGRAMMING";
		creditsTexts[7] = "SAM JORDAN";
		creditsTexts[8] = "CHRIS TAYLOR";
		creditsTexts[9] = " ";
		creditsTexts[10] = "GRAPHICS";
		creditsTexts[11] = "ROBIN LEE";
		creditsTexts[12] = "PAT MORGAN";
		creditsTexts[13] = " ";
		creditsTexts[14] = "SOUND";
		creditsTexts[15] = "JAMIE REED";
		creditsTexts[16] = " ";
		creditsTexts[17] = "GAME DESIGN";
		creditsTexts[18] = "CASEY BROOKS";
		creditsTexts[19] = " ";
		creditsTexts[20] = "EXECUTIVE PRODUCER";
		creditsTexts[21] = "DANA ELLIS";
		creditsTexts[22] = " ";
		creditsTexts[23] = "INFO AND SUPPORT";
		creditsTexts[24] = "";
		creditsTexts[25] = "SUPPORT@";
		creditsTexts[26] = "NORTHFIELD.EXAMPLE";
		creditsTexts[27] = "";
		creditsTexts[27] = "";
		random = new Random();
		stageStartOffsets = new short[4];
		menuLines = new String[16];
		for(int i = 0; i < 16; i++)
		{
			menuLines[i] = "0";
		}
		// each stage of the track data ends with -1
		trackScan = 0;
		while(trackData[trackScan] != -1)
		{
			trackScan += 4;
		}
		// Skipping the terminator record too puts the offset on the next stage's first record; a
		// stage ending at index 40 makes the next one start at 44. The script must hold four
		// terminators for these scans.
		trackScan += 4;
		stageStartOffsets[0] = trackScan;
		while(trackData[trackScan] != -1)
		{
			trackScan += 4;
		}
		trackScan += 4;
		stageStartOffsets[1] = trackScan;
		while(trackData[trackScan] != -1)
		{
			trackScan += 4;
		}
		trackScan += 4;
		stageStartOffsets[2] = trackScan;
		while(trackData[trackScan] != -1)
		{
			trackScan += 4;
		}
		trackScan += 4;
		stageStartOffsets[3] = trackScan;
		// Settings are read before the tables are built; on a first run this sets phoneModel to
		// 127 for the loader.
		loadSettings();
		skyColors = new int[4];
		skyColors[0] = 0x50C0F0;
		skyColors[1] = 0xF08010;
		skyColors[2] = 0xA050C0;
		skyColors[3] = 0x8070F0;
		// Loader state; the run loop starts here once it is unpaused.
		gameState = 4;
		laneOffsets = new int[3][100];
		roadOffsets = new int[100];
		rowX = new int[100];
		roadWidths = new int[100];
		laneWidths = new int[3][100];
		pixelBuf = new short[17600];
		spriteRows = new short[rowSource.length][528];
		for(int i = 0; i < rowSource.length; i++)
		{
			for(int j = 0; j < 176; j++)
			{
				spriteRows[i][j] = (short) rowSource[i];
			}
		}
		// Each table runs from its row-0 value to its row-99 value along a quadratic curve; layout
		// 1 also seeds the tables in use.
		for(int i = 0; i < 100; i++)
		{
			laneWidths[0][i] = interpolate(50, 300, 400, i);
			laneWidths[1][i] = interpolate(25, 187, 400, i);
			laneWidths[2][i] = interpolate(25, 85, 400, i);
			roadWidths[i] = laneWidths[1][i];
			laneOffsets[0][i] = interpolate(20, 40, 60, i);
			laneOffsets[1][i] = interpolate(0, 40, 80, i);
			laneOffsets[2][i] = interpolate(-10, 60, 99, i);
			roadOffsets[i] = laneOffsets[1][i];
		}
		// Needs the actors and lane tables built above.
		resetGame();
		System.gc();
		try
		{
			// Image pack header: a count byte, a three-byte big-endian total that is read past,
			// then a big-endian 16-bit size per image. The stream stays open at the first image
			// for loadImage.
			imageStream = "".getClass().getResourceAsStream("/images.dat");
			imageCount = (byte) (imageStream.read() & 0xFF);
			int dataLength = 65536 * (imageStream.read() & 0xFF) + 256 * (imageStream.read() & 0xFF) + (imageStream.read() & 0xFF);
			imageSizes = new int[imageCount + 2];
			for(int i = 0; i < imageCount; i++)
			{
				imageSizes[i] = ((imageStream.read() & 0xFF) << 8) + (imageStream.read() & 0xFF);
			}
		}
		catch(Exception e)
		{
			System.out.println("ERROR");
		}
	}

	// shifts the road rows for steering and blends between lane layouts
	private final void updateRoad()
	{
		// Car offset from the screen centre 88, clamped to ±88; each row moves by its share of the
		// free width.
		int shift = playerCar.posX - 88;
		if(shift < -88)
		{
			shift = -88;
		}
		if(shift > 88)
		{
			shift = 88;
		}
		int span;
		// The blend length in laneMove units is span * 100, tied to the car's top speed.
		if(carType == 0)
		{
			span = 39;
		}
		else
		{
			span = 47;
		}
		for(int i = 0; i < 100; i++)
		{
			// Left edge per row: the centred road, plus a curve term that is strongest at the
			// horizon (row 0), plus a constant curve share. With curve 1000, row 0 gains 1000 / 5
			// / 2 + 40 = 140 pixels and row 98 gains 2 + 40 = 42.
			rowX[i] = (176 - roadWidths[i] >> 1) + curve / 5 / (i + 2) + curve / 25;
			rowX[i] += (176 - roadWidths[i] >> 1) * shift / 88;
		}
		// During a lane change, offsets and widths blend linearly from the old layout by laneMove
		// / (span * 100). With span 39 and speed 20, each frame adds 80, so the 3900 units take
		// about 49 frames.
		if(prevLane != laneIndex)
		{
			for(int i = 0; i < roadOffsets.length; i++)
			{
				roadOffsets[i] = (laneOffsets[laneIndex][i] - laneOffsets[prevLane][i]) * laneMove / (span * 100) + laneOffsets[prevLane][i];
				roadWidths[i] = (laneWidths[laneIndex][i] - laneWidths[prevLane][i]) * laneMove / (span * 100) + laneWidths[prevLane][i];
			}
			// Turbo adds 5 per speed unit instead of 4. After laneMove reaches its end, one more
			// call finishes the blend by making prevLane current.
			if(laneMove < span * 100)
			{
				if(!pitting)
				{
					laneMove += playerCar.speed * 4;
				}
				else
				{
					laneMove += playerCar.speed * 5;
				}
				if(laneMove > span * 100)
				{
					laneMove = span * 100;
				}
			}
			else
			{
				prevLane = laneIndex;
			}
		}
	}

	// quadratic Bezier through three control values, sampled at row 0..99
	private final short interpolate(int start, int control, int end, int row)
	{
		// t is the row scaled to 0..64, and the weighted sum is divided by 64 * 64 with rounding.
		// Row 0 gives start and row 99 gives end. For 50, 300, 400 at row 49, t = 31, and (50*1089
		// + 2*300*33*31 + 400*961 + 2048) / 4096 = 257.
		int t = row * 64 / 99;
		int tt = t * t;
		int inv = 64 - t;
		return (short) ((start * (inv * inv) + 2 * control * inv * t + end * tt + 2048) / 4096);
	}

	/**
	 * Puts every per-race field back to its starting value without touching career progress, money
	 * or settings. It sets ammo to 2 and clears turboReady, so callers that keep those save and
	 * restore them around it.
	 */
	private final void resetGame()
	{
		lastBoundary = 0;
		lastTrack = 0;
		if(carType == 0)
		{
			playerCar.maxSpeed = 39;
		}
		else
		{
			playerCar.maxSpeed = 47;
		}
		System.gc();
		for(int i = 0; i < 4; i++)
		{
			// State 2 marks a free car slot for triggerEvent.
			cars[i].state = 2;
		}
		painting = false;
		shotsFired = 0;
		hitCount = 0;
		speedSum = 0;
		targetsHit = 0;
		racing = false;
		lap = 1;
		lapFlash = false;
		flashTicks = 0;
		laps = 3;
		score = 0;
		finished = false;
		finishTicks = 0;
		// The bomb starts with 11 countdown steps and a 100-tick delay; resetBomb later uses 90.
		bombCountdown = 11;
		bombTicks = 0;
		bombHolder = 0;
		bombDelay = 100;
		bombY = -28;
		bombSpeed = 0;
		bombState = 0;
		spawnCooldown = 0;
		startIndex = 0;
		wavePhase = 0;
		panelWidth = -28;
		panelHeight = 74;
		selection = 0;
		transitionPhase = 0;
		animStep = 0;
		bounceOffset = 0;
		menuState = 0;
		messageRead = 0;
		messageTicks = 0;
		loadIndex = 0;
		tick = 20;
		tickParity = 1;
		curve = 0;
		stripeTick = 0;
		throttle = 0;
		cameraOffset = 0;
		targetCurve = 0;
		nitroLevel = 0;
		nitroArmed = false;
		targetNear = false;
		inView = false;
		passingGate = false;
		finishFlag = false;
		spawnTimer = 0;
		trackOffset = 0;
		segmentStarted = true;
		segmentTime = 0;
		pendingEvent = -1;
		hitCooldown = 0;
		rockCooldown = 0;
		shooting = false;
		hitIndex = 0;
		reloadTimer = 0;
		shotTicks = 0;
		ammo = 2;
		savedOut = 0;
		pitTicks = 0;
		pitting = false;
		turboReady = false;
		pitTime = 0;
		turboHintShown = false;
		turboHintTimer = 0;
		turboCooldown = false;
		ammoHintShown = false;
		ammoHintTimer = 0;
		fireLock = 0;
		turnLeft = 0;
		turnRight = 0;
		playerCar.state = 0;
		skidSoundOn = false;
		bobbing = false;
		// Starting drop height for the countdown animation.
		bobOffset = 72;
		fuel = 640;
		spawnDelay = 80;
		pulseTimer = 100;
		rival.state = 2;
		curve = 0;
		targetCurve = 0;
		rival.jumperOn = false;
		laneChoice = 0;
		frameCounter = 0;
		wiggle = 0;
		carScreenX = 0;
		sweepIndex = 47;
		bgOffset = 0;
		roadPhase = 0;
		bumpTimer = 0;
		stripePhase = 0;
		laneIndex = 1;
		prevLane = laneIndex;
		mountainScroll = 0;
		cityScroll = 0;
		for(int i = 0; i < 100; i++)
		{
			roadWidths[i] = laneWidths[1][i];
			roadOffsets[i] = laneOffsets[1][i];
		}
		// 500 keeps the checkpoint band off the 100 road rows until event 10 starts one.
		checkEnd = 500;
		checkStart = 500;
		checkpointDone = false;
		// Start at the first record of the chosen track's stage.
		if(difficulty > 1)
		{
			trackOffset = stageStartOffsets[difficulty - 2];
		}
		else
		{
			trackOffset = 0;
		}
	}

	/**
	 * Busy-waits, yielding, until duration milliseconds have passed since start; a frame that
	 * already took longer returns after one yield.
	 */
	private final void waitFrame(long start, long duration)
	{
		do
		{
			Thread.yield();
		}
		while(System.currentTimeMillis() - start < duration);
	}

	/**
	 * Game thread: loads once, runs one state step per loop until quit or destroy, and then asks
	 * the MIDlet to destroy itself.
	 */
	public final void run()
	{
		loadSounds();
		while(!destroyed && gameState != 3)
		{
			Thread.yield();
			// fpsAccum gains the time since the previous frame start. After a second the rate is
			// taken: 26 frames in 1040 ms give (26000 + 500) / 1040 = 25.
			fpsAccum -= frameStart;
			frameStart = System.currentTimeMillis();
			fpsAccum += frameStart;
			if(fpsAccum >= 1000)
			{
				fps = ((frameNo - fpsMark) * 1000L + 500L) / fpsAccum;
				fpsAccum = 0L;
				fpsMark = frameNo;
			}
			frameNo += 1L;
			// While paused the loop only yields and keeps timing, so no state advances.
			if(paused)
			{
				continue;
			}
			switch(gameState)
			{
			// Title intro: the logos slide in by 5 per frame and the panel art by 4. The menu art
			// then grows through transitionPhase and selection, after which bounceOffset flickers
			// its lower part.
			case 0:
				if(panelWidth >= 0 && bgX <= 100)
				{
					bgX += 5;
				}
				if(panelWidth < 42)
				{
					panelWidth += 4;
				}
				else
				{
					if(transitionPhase < 10)
					{
						transitionPhase += animStep;
					}
					else if(selection < 20)
					{
						selection += 2;
					}
					animStep++;
				}
				if(panelHeight > 46)
				{
					panelHeight -= 2;
				}
				if(selection >= 20)
				{
					bounceOffset--;
					if(bounceOffset == -2)
					{
						bounceOffset = 0;
					}
				}
				wavePhase += 4;
				if(wavePhase >= 64)
				{
					wavePhase = 0;
				}
				repaint();
				serviceRepaints();
				waitFrame(frameStart, 80L);
				break;
			// Racing tick. Its order matters: restart, fuel and spawns, track events and finish,
			// turbo, projectile, bomb, curve, actors, player and collisions, then a synchronous
			// paint and the distance counters.
			case 1:
				if(tick <= 52)
				{
					heightOffset = tick * 4;
				}
				// Rebuilding here on the game thread keeps the reset out of the middle of a tick.
				if(redrawRequested)
				{
					restartRace();
				}
				if(resetPending)
				{
					resetPending = false;
					fireLock = 0;
				}
				throttle = playerCar.sway;
				speedLevel = playerCar.speed;
				tickParity = (short) (tick % 2);
				if(refuelTimer == 0)
				{
					fuel += refuelAmount;
					refuelTimer = -1;
				}
				else
				{
					refuelTimer--;
				}
				if(turboHintTimer > 0)
				{
					turboHintTimer--;
				}
				if(ammoHintTimer > 0)
				{
					ammoHintTimer--;
				}
				// Empty tank: keys stay locked while the car rolls to a stop. Once it has stopped,
				// the race is lost and the final statistics are computed.
				if(fuel <= 0)
				{
					if(playerCar.speed > 0)
					{
						fireLock = 1;
						turnLeft = 0;
						turnRight = 0;
						resetPending = true;
					}
					else if(!finished)
					{
						playSound(11);
						if(shotsFired != 0)
						{
							// Accuracy as a percentage: 3 hits from 4 shots gives 75.
							hitCount = (short) (100 * hitCount / shotsFired);
						}
						else
						{
							hitCount = 0;
						}
						// Speed samples are averaged over tick / 10 - 4 and scaled by 4; a zero
						// divisor is skipped and a negative result is clamped to 0.
						if(tick / 10 - 4 != 0)
						{
							speedSum /= tick / 10 - 4;
						}
						speedSum *= 4;
						if(speedSum < 0)
						{
							speedSum = 0;
						}
						// Arcade losses mark menuPage 2, so the statistics screen leads on to a
						// hint page.
						if(!careerMode)
						{
							menuPage = 2;
						}
						gameState = 5;
						selection = 0;
						panelHeight = 0;
						panelWidth = 0;
						continue;
					}
				}
				if(tick == 64)
				{
					racing = true;
				}
				if(nitroArmed && tickParity == 0 && nitroLevel < 14 && playerCar.speed > 0)
				{
					nitroLevel += 2;
				}
				else if(!nitroArmed && nitroLevel > 0)
				{
					nitroLevel = 0;
				}
				if(nitroLevel == 14)
				{
					nitroArmed = false;
				}
				if(bobbing && speedLevel > 0)
				{
					bobOffset += 3;
					if(bobOffset >= 6)
					{
						bobOffset = 0;
					}
				}
				// Spawns a rival through event 5 with a lateral value of 15..84 below the far road
				// edge. Each spawn advances frameCounter and, for two spawns in three, picks a
				// random recoloured sprite.
				if(spawnDelay <= 0 && mode > 0)
				{
					triggerEvent((short) 5, (short) (Math.abs(random.nextInt() % 70) + 15),
								 (short) (208 - roadOffsets[99] + 10));
					frameCounter++;
					if(frameCounter % 3 != 0)
					{
						wiggle = Math.abs(random.nextInt() % 6);
					}
					if(mode == 2)
					{
						spawnDelay = 70;
					}
					else
					{
						spawnDelay = 40;
					}
				}
				// Pickup lane 0, 1 or 2 becomes x = -10, 40 or 90.
				if(mode == 1 && pulseTimer <= 0)
				{
					laneChoice = (short) Math.abs(random.nextInt() % 3);
					triggerEvent((short) 3, (short) (-10 + 50 * laneChoice), (short) 20);
					pulseTimer = 130;
				}
				// The current record lasts until segmentTime reaches its fourth short, and then
				// the next record starts. A -1 type ends the lap and wraps to the stage start.
				if(!segmentStarted && segmentTime >= trackData[3 + trackOffset])
				{
					trackOffset += 4;
					segmentStarted = true;
					if(trackData[trackOffset] == -1)
					{
						if(difficulty > 1)
						{
							trackOffset = stageStartOffsets[difficulty - 2];
						}
						else
						{
							trackOffset = 0;
						}
						// With laps left, the lap banner is shown; otherwise the race ends here.
						if(lap < laps)
						{
							lapFlash = true;
							lap++;
						}
						else
						{
							if(shotsFired != 0)
							{
								hitCount = (short) (100 * hitCount / shotsFired);
							}
							else
							{
								hitCount = 0;
							}
							if(tick / 10 - 4 != 0)
							{
								speedSum /= tick / 10 - 4;
							}
							speedSum *= 4;
							if(speedSum < 0)
							{
								speedSum = 0;
							}
							// A career crazy race with too few rival hits is lost even though the
							// laps are done.
							if(mode == 3 && careerMode && score < targetScore)
							{
								playSound(11);
								gameState = 5;
								selection = 0;
								panelHeight = 0;
								panelWidth = 0;
								continue;
							}
							finished = true;
							racing = false;
							segmentStarted = false;
							// Winning the last career mission resets money and car before saving.
							if(careerMode && level == 8)
							{
								money = 100;
								carBought = 0;
								carUsed = 0;
								carType = 0;
								saveSettings();
							}
							// Stops mode-0 obstacles from granting fuel right after the finish.
							rockCooldown = 45;
						}
					}
				}
				// Fires the new record's event once, on the tick it becomes current.
				if(segmentStarted)
				{
					segmentTime = 0;
					triggerEvent(trackData[0 + trackOffset], trackData[1 + trackOffset], trackData[2 + trackOffset]);
					segmentStarted = false;
				}
				if(lapFlash)
				{
					flashTicks++;
					if(flashTicks > 15)
					{
						flashTicks = 0;
						lapFlash = false;
					}
				}
				// After 20 ticks the win screen opens. Career pays prizes[level] * 100 and moves
				// to the next mission. Arcade unlocks the next track when the one just won was the
				// highest open one: winning track 2 with unlockedLevel 2 opens track 3.
				if(finished)
				{
					finishTicks++;
					if(finishTicks > 20)
					{
						playSound(10);
						gameState = 6;
						panelHeight = 0;
						panelWidth = 0;
						if(careerMode)
						{
							if(level < 8)
							{
								money += prizes[level] * 100;
							}
							level++;
						}
						else if(unlockedLevel < 5 && unlockedLevel == difficulty)
						{
							unlockedLevel++;
						}
						saveSettings();
						continue;
					}
				}
				// Turbo runs while pitTime climbs to 33, rising on every second tick, so it lasts
				// about 66 ticks; the car also rises from baseY 52 toward 50. At the end
				// turboReady is cleared, so one turbo fires once, and turboCooldown brings
				// maxSpeed back down.
				if(pitting)
				{
					pitTicks++;
					if(playerCar.baseY > 50)
					{
						playerCar.baseY--;
					}
					if(pitTicks % 2 == 0)
					{
						pitTime++;
					}
					if(pitTime > 32)
					{
						pitTime = 0;
						turboCooldown = true;
						pitting = false;
						turboReady = false;
						turboSoundOn = false;
						stopSound(0);
					}
				}
				else
				{
					playerCar.baseY = 52;
				}
				// Cooldown lowers maxSpeed by one per tick until it is below the car's base top
				// speed of 39 or 47.
				if(turboCooldown)
				{
					playerCar.maxSpeed--;
					if(carType == 0)
					{
						if(playerCar.maxSpeed < 39)
						{
							turboCooldown = false;
						}
					}
					else if(playerCar.maxSpeed < 47)
					{
						turboCooldown = false;
					}
				}
				// The projectile flies 4 up per tick, shifts by curve / 45 >> 4 and by half the
				// car's own sideways move, and shrinks through shotFrameTicks: ticks 0-1 give size
				// 0, 2-5 size 1, 6-10 size 2, then size 3.
				if(shooting)
				{
					shotTicks++;
					hitProjY -= 4;
					hitProjX -= curve / 45 >> 4;
					hitIndex = 0;
					while(hitIndex < shotFrameTicks.length && shotTicks >= shotFrameTicks[hitIndex])
					{
						hitIndex++;
					}
					hitProjX += (lastX - playerCar.posX) / 2;
					lastX = playerCar.posX;
					if(hitProjY <= 0)
					{
						shooting = false;
						shotTicks = 0;
						hitIndex = 0;
					}
					else if(rival.state != 2 && rival.jumperOn && !rival.jumpDone && !rival.hit
							&& Math.abs(hitProjX - rival.x) < Jumper.halfWidths[rival.size] + shotHitRadius[3 - hitIndex]
							&& Math.abs(hitProjY - (rival.y - 143)) < rival.halfHeight - 1)
					{
						// A hit needs the rival on the road with jumperOn set, jumpDone and hit
						// clear, and overlapping. The x reach grows as the projectile shrinks
						// (shotHitRadius[3 - hitIndex]), and y is compared after shifting the
						// rival by 143 into the projectile's frame.
						rival.hit = true;
						playSound(6);
						score++;
						// Knocks the rival back by 20 and ends the shot.
						rival.y -= 20;
						hitCount++;
						targetsHit++;
						shooting = false;
						shotTicks = 0;
						hitIndex = 0;
					}
				}
				if(ammo == 0 && reloadTimer > -19)
				{
					reloadTimer--;
				}
				// Bomb run: after bombDelay ticks the player gets the bomb, which falls at up to 8
				// per tick until it rests at posY - 16. Every 16 ticks the countdown drops, so 11
				// steps last 176 ticks. At 0 it puts the player car in state 2, which paint draws
				// as an explosion, or it scores and resets when the rival holds it.
				if(mode == 2)
				{
					if(spawnCooldown > 0)
					{
						spawnCooldown--;
					}
					if(bombDelay <= 0 && bombHolder == 0)
					{
						bombHolder = 1;
					}
					if(bombHolder == 1 && bombState < 2)
					{
						if(bombY < playerCar.posY - 16 && bombState == 0)
						{
							if(bombSpeed < 8)
							{
								bombSpeed++;
							}
						}
						else
						{
							bombState = 1;
							bombY = (short) (playerCar.posY - 16);
							bombSpeed = 0;
						}
						bombY += bombSpeed;
					}
					if(bombHolder != 0)
					{
						if(bombTicks % 16 == 0)
						{
							if(bombCountdown > 0)
							{
								bombCountdown--;
							}
							else if(bombHolder == 1)
							{
								playerCar.state = 2;
								playSound(6);
							}
							else if(bombHolder == 2)
							{
								score++;
								rival.hit = true;
								playSound(6);
								resetBomb();
							}
						}
						bombTicks++;
					}
					else
					{
						bombDelay--;
					}
				}
				// The curve eases by half the speed per tick without overshoot; speed 30 moves it
				// 15 toward the target.
				if(curve > targetCurve)
				{
					curve -= playerCar.speed / 2;
					if(curve < targetCurve)
					{
						curve = targetCurve;
					}
				}
				else if(curve < targetCurve)
				{
					curve += playerCar.speed / 2;
					if(curve > targetCurve)
					{
						curve = targetCurve;
					}
				}
				// Free slots (state 2) are skipped. Contact is tested only while racing, with the
				// car on the ground (posY >= 50), no cooldown, and a car that is neither in state
				// 3 nor already hit.
				for(int i = 0; i < 4; i++)
				{
					if(cars[i].state != 2)
					{
						cars[i].step();
						if(cars[i].state != 3 && hitCooldown == 0 && racing && playerCar.posY >= 50 && !cars[i].hit)
						{
							handleCarHit(cars[i]);
						}
					}
					if(cars[i].mode == 100)
					{
						hitX = cars[i].x;
						hitY = cars[i].y;
					}
				}
				// bumpTimer, started at 1 by an obstacle refuel, runs to 20 while paint flashes
				// its message.
				if(bumpTimer > 0)
				{
					bumpTimer++;
					if(bumpTimer > 20)
					{
						bumpTimer = 0;
					}
				}
				// A finished rival jump frees the rival.
				if(!rival.jumpDone)
				{
					if(rival.state != 2)
					{
						rival.step();
					}
				}
				else
				{
					rival.state = 2;
				}
				// When the rival slot is free while the rival holds the bomb, the player scores
				// and the bomb cycle restarts.
				if(rival.state == 2 && bombHolder == 2)
				{
					score++;
					resetBomb();
				}
				// When the car loses control, every actor is stepped a second time this tick, so
				// they move twice as fast.
				playerCar.update();
				if(playerCar.lostControl)
				{
					for(int i = 0; i < 4; i++)
					{
						if(cars[i].state != 2)
						{
							cars[i].step();
						}
					}
					if(rival.state != 2)
					{
						rival.step();
					}
				}
				// Rival contact from checkCollisions applies to this tick only.
				pendingEvent = -1;
				checkCollisions();
				// serviceRepaints returns only after paint has run, so drawing happens inside the
				// tick, and paint also advances the road scroll.
				repaint();
				serviceRepaints();
				// Speed sample every 10 ticks for the average.
				if(tick % 10 == 0)
				{
					speedSum += speedLevel;
				}
				tick++;
				// Distance counters by speed tier speedLevel / 10. Tier 1 advances every second
				// tick and tier 2 one step per tick. Tier 3 adds 3 to the stripes and 2 to record
				// time, and tier 4 and up adds 2 and 3. Below speed 10 nothing advances, and the
				// spawn and pickup timers fall only at tiers 3 and up.
				if(racing)
				{
					if(speedLevel / 10 == 1)
					{
						if(tickParity == 0)
						{
							stripeTick++;
							segmentTime++;
						}
					}
					else if(speedLevel / 10 == 2)
					{
						stripeTick++;
						segmentTime++;
					}
					else if(speedLevel / 10 == 3)
					{
						stripeTick += 3;
						segmentTime += 2;
						if(rival.state == 2)
						{
							spawnDelay--;
						}
						pulseTimer -= 2;
					}
					else if(speedLevel / 10 >= 4)
					{
						stripeTick += 2;
						segmentTime += 3;
						if(rival.state == 2)
						{
							spawnDelay--;
						}
						pulseTimer -= 3;
					}
					stripeTick = stripeTick % 4;
					if(mode != 2)
					{
						fuel--;
					}
					if(fuel < 0)
					{
						fuel = 0;
					}
					// Cooldowns fall by one per racing tick and stop at 0.
					hitCooldown--;
					rockCooldown--;
					if(hitCooldown < 0)
					{
						hitCooldown = 0;
					}
					if(rockCooldown < 0)
					{
						rockCooldown = 0;
					}
				}
				// 40 ms frames, so 25 ticks a second.
				waitFrame(frameStart, 40L);
				break;
			// The pause panel grows by 13 by 15 per frame to 166 by 182, and its three entries
			// wrap.
			case 2:
				if(panelWidth < 166)
				{
					panelWidth += 13;
				}
				if(panelHeight < 182)
				{
					panelHeight += 15;
				}
				if(panelHeight > 182)
				{
					panelHeight = 182;
				}
				if(selection > 2)
				{
					selection = 0;
				}
				else if(selection < 0)
				{
					selection = 2;
				}
				repaint();
				serviceRepaints();
				waitFrame(frameStart, 50L);
				break;
			// One resource per tick. loadImage reads the next image-pack block, and ticks 0 to 10
			// also load PNG files. The pack must hold its blocks in index order, because the
			// stream is read sequentially.
			case 4:
				loadImage(loadIndex);
				repaint();
				serviceRepaints();
				try
				{
					if(loadIndex == 47)
					{
						imageStream.close();
					}
					if(loadIndex == 10)
					{
						for(int i = 0; i < 2; i++)
						{
							for(int j = 0; j < 3; j++)
							{
								carImages[i][j][4] = Image.createImage("/cars" + i + j + "4.png");
							}
						}
					}
					if(loadIndex == 9)
					{
						for(int i = 0; i < 2; i++)
						{
							for(int j = 0; j < 3; j++)
							{
								carImages[i][j][3] = Image.createImage("/cars" + i + j + "3.png");
							}
						}
					}
					if(loadIndex == 8)
					{
						for(int i = 0; i < 2; i++)
						{
							for(int j = 0; j < 3; j++)
							{
								carImages[i][j][2] = Image.createImage("/cars" + i + j + "2.png");
							}
						}
					}
					if(loadIndex == 7)
					{
						for(int i = 0; i < 2; i++)
						{
							for(int j = 0; j < 3; j++)
							{
								carImages[i][j][1] = Image.createImage("/cars" + i + j + "1.png");
							}
						}
					}
					if(loadIndex == 6)
					{
						for(int i = 0; i < 2; i++)
						{
							for(int j = 0; j < 3; j++)
							{
								carImages[i][j][0] = Image.createImage("/cars" + i + j + "0.png");
							}
						}
					}
					if(loadIndex == 5)
					{
						phonesImage = Image.createImage("/phones.png");
					}
					if(loadIndex >= 0 && loadIndex < 4)
					{
						cityImages[loadIndex] = Image.createImage("/villes_" + loadIndex + ".png");
					}
				}
				catch(IOException e)
				{
					System.out.println("Loading cars ERROR.");
				}
				loadIndex++;
				// After all 48 slots, a first run (layout 127) goes to layout selection with
				// auto-detection. Otherwise sounds and key help are set up and the title starts.
				if(loadIndex == 48)
				{
					if(phoneModel == 127)
					{
						phoneModel = 5;
						layoutPending = true;
						gameState = 15;
						detectPhone();
					}
					else
					{
						setupControls();
						bgX = -55;
						gameState = 0;
						startIndex = 0;
						playSound(9);
					}
				}
				ready = true;
				break;
			// Loss text is chosen by mission in career, and in arcade by whether the car finished.
			case 5:
				if(panelWidth < 166)
				{
					panelWidth += 13;
				}
				if(panelHeight < 182)
				{
					panelHeight += 15;
				}
				if(panelHeight > 182)
				{
					panelHeight = 182;
				}
				if(careerMode)
				{
					menuLines[0] = endingTexts[3 + level * 3];
					menuLines[1] = endingTexts[4 + level * 3];
					menuLines[2] = endingTexts[5 + level * 3];
				}
				else if(!playerCar.finished)
				{
					menuLines[0] = endingTexts[0];
					menuLines[1] = endingTexts[1];
					menuLines[2] = endingTexts[2];
				}
				else
				{
					menuLines[0] = endingTexts[21];
					menuLines[1] = endingTexts[22];
					menuLines[2] = endingTexts[23];
				}
				repaint();
				serviceRepaints();
				waitFrame(frameStart, 50L);
				break;
			// Win screen: the two pictures slide by 8 and 12 per frame until panelWidth passes 88,
			// and the letters keep waving.
			case 6:
				if(panelWidth <= 88)
				{
					panelWidth += 8;
					panelHeight += 12;
				}
				wavePhase += 2;
				if(wavePhase > 63)
				{
					wavePhase = 0;
				}
				repaint();
				serviceRepaints();
				waitFrame(frameStart, 50L);
				break;
			// Menu state: refreshes the money text, grows the panel and wraps the selection, then
			// fills the lines of the current sub-screen.
			case 7:
				moneyText = Integer.toString(money);
				if(panelWidth < 166)
				{
					panelWidth += 13;
				}
				if(panelHeight < 182)
				{
					panelHeight += 15;
				}
				if(panelHeight > 182)
				{
					panelHeight = 186;
				}
				// Selection below 0 wraps to menuCount; past menuCount, or onto an empty line, it
				// goes back to 0.
				if(selection < 0)
				{
					selection = menuCount;
				}
				else if(selection > menuCount || menuLines[selection] == "")
				{
					selection = 0;
				}
				showSubMenu = false;
				switch(menuState)
				{
				case -1:
					menuLines[0] = "Benvenuti";
					menuLines[1] = "al campionato";
					menuLines[2] = "Speed Devils!";
					break;
				case 0:
					menuCount = 2;
					menuLines[0] = "MODO ARCADE";
					menuLines[1] = "MODO CARRIERA";
					menuLines[2] = "SUONO";
					menuLines[3] = "";
					if(soundOn == 1)
					{
						menuLines[4] = "ACCESO";
					}
					else
					{
						menuLines[4] = "SPENTO";
					}
					break;
				case 1:
					menuCount = 2;
					menuLines[0] = "CONTINUA CARRIERA";
					menuLines[1] = "NUOVA CARRIERA";
					menuLines[2] = "INDIETRO";
					break;
				case 2:
					// The hub message appears with a sound once 3 seconds have passed since
					// messageTime.
					if(messageRead != 1 && System.currentTimeMillis() > messageTime + 3000)
					{
						messageRead = 1;
						playSound(17);
					}
					if(messageTicks == 50)
					{
						messageRead = 1;
						playSound(17);
					}
					menuCount = 2;
					if(messageRead != 1)
					{
						menuLines[0] = "MESSAGGIO";
					}
					else
					{
						menuLines[0] = "       MESSAGGIO (1)";
					}
					menuLines[1] = "GARAGE";
					menuLines[2] = "INDIETRO";
					break;
				case 3:
					showSubMenu = true;
					menuCount = 3;
					if(carBought == 0)
					{
						menuLines[0] = "Compra auto";
						menuLines[10] = "$1600";
					}
					else
					{
						menuLines[10] = "";
						if(carUsed == 1)
						{
							menuLines[0] = "";
						}
						else
						{
							menuLines[0] = "Usata";
						}
					}
					menuLines[1] = "Munizioni x3";
					menuLines[11] = "$300";
					menuLines[2] = "Turbo";
					menuLines[12] = "$300";
					menuLines[3] = "Indietro";
					menuLines[5] = "Soldi: " + money + " $";
					break;
				// The name line is chosen by level % 3, with the last mission (8) using the same
				// name as multiples of 3.
				case 4:
					menuCount = 1;
					if(level % 3 != 0 && level != 8)
					{
						if(level % 3 == 1)
						{
							menuLines[0] = "Tony";
						}
						else if(level % 3 == 2)
						{
							menuLines[0] = "Scully";
						}
					}
					else
					{
						menuLines[0] = "El Diablo";
					}
					menuLines[1] = "INDIETRO";
					menuLines[2] = "";
					break;
				// Four story lines for the mission, starting at level * 4.
				case 5:
					menuCount = 1;
					menuLines[0] = STORY_TEXTS[0 + level * 4];
					menuLines[1] = STORY_TEXTS[1 + level * 4];
					menuLines[2] = STORY_TEXTS[2 + level * 4];
					menuLines[3] = STORY_TEXTS[3 + level * 4];
					menuLines[4] = "";
					menuLines[5] = "INDIETRO";
					break;
				// Mission goal: career lines come from 3 + level * 3, arcade lines from 0..2, or
				// from 31..33 for the last track.
				case 6:
					if(careerMode)
					{
						menuLines[0] = MISSION_TITLES[3 + level * 3];
						menuLines[1] = MISSION_TITLES[4 + level * 3];
						menuLines[2] = MISSION_TITLES[5 + level * 3];
						break;
					}
					if(difficulty < 4)
					{
						menuLines[0] = MISSION_TITLES[0];
						menuLines[1] = MISSION_TITLES[1];
						menuLines[2] = MISSION_TITLES[2];
						break;
					}
					menuLines[0] = MISSION_TITLES[31];
					menuLines[1] = MISSION_TITLES[32];
					menuLines[2] = MISSION_TITLES[33];
					break;
				default:
					break;
				}
				repaint();
				serviceRepaints();
				waitFrame(frameStart, 50L);
				break;
			// Carousel: a slide moves the track picture (panelHeight) 22 per frame from 88 to -44,
			// switches difficulty with wrap, re-enters from 220 and stops at 88. Steps of 22 hit
			// those three positions exactly, so the targets must stay at 88 plus multiples of 22.
			// Meanwhile panelWidth dips to -28 and back for the arrows.
			case 8:
				if(difficultyEntered)
				{
					difficultyEntered = false;
					selection = 0;
					panelWidth = 0;
					panelHeight = 88;
				}
				if(carScreenX == 0)
				{
					if(turnRight == 1)
					{
						if(transitionPhase != 2)
						{
							panelHeight -= 22;
						}
						if(panelHeight <= -44)
						{
							difficulty++;
							if(difficulty > 4)
							{
								difficulty = 1;
							}
							panelHeight = 220;
							transitionPhase = 1;
						}
						if(panelHeight == 88 && transitionPhase == 1)
						{
							transitionPhase = 2;
						}
						if(animStep == 0)
						{
							if(panelWidth > -28)
							{
								panelWidth -= 4;
							}
							else if(panelWidth == -28)
							{
								animStep = 1;
							}
						}
						else if(panelWidth < 0)
						{
							panelWidth += 4;
						}
						else if(panelWidth == 0 && transitionPhase == 2)
						{
							turnRight = 0;
							animStep = 0;
							transitionPhase = 0;
						}
					}
					else if(turnLeft == 1)
					{
						if(transitionPhase != 2)
						{
							panelHeight += 22;
						}
						if(panelHeight >= 220)
						{
							difficulty--;
							if(difficulty < 1)
							{
								difficulty = 4;
							}
							panelHeight = -44;
							transitionPhase = 1;
						}
						if(panelHeight == 88 && transitionPhase == 1)
						{
							transitionPhase = 2;
						}
						if(animStep == 0)
						{
							if(panelWidth > -28)
							{
								panelWidth -= 4;
							}
							else if(panelWidth == -28)
							{
								animStep = 1;
							}
						}
						else if(panelWidth < 0)
						{
							panelWidth += 4;
						}
						else if(panelWidth == 0 && transitionPhase == 2)
						{
							turnLeft = 0;
							animStep = 0;
							transitionPhase = 0;
						}
					}
					wavePhase += 4;
					if(wavePhase > 63)
					{
						wavePhase = 0;
					}
					// Name strings for the track shown.
					switch(difficulty)
					{
					case 1:
						difficultyName = "Facile";
						trackName = "Miami Beach";
						break;
					case 2:
						difficultyName = "Medio";
						trackName = "Area 51 Nevada";
						break;
					case 3:
						difficultyName = "Difficile";
						trackName = "Las Vegas";
						break;
					case 4:
						difficultyName = "Osso duro";
						trackName = "Hollywood";
						break;
					default:
						break;
					}
				}
				else if(carScreenX == 1)
				{
					if(panelWidth < 166)
					{
						panelWidth += 8;
					}
					if(panelHeight < 44)
					{
						panelHeight += 4;
					}
				}
				repaint();
				serviceRepaints();
				waitFrame(frameStart, 50L);
				break;
			// Three result pages: 0 and 1 after the last mission, 2 after any other. level has
			// already been advanced, so the prize shown is prizes[level - 1]: 400 after mission 2.
			case 9:
				if(panelWidth < 166)
				{
					panelWidth += 13;
				}
				if(panelHeight < 182)
				{
					panelHeight += 15;
				}
				if(panelHeight > 182)
				{
					panelHeight = 182;
				}
				if(menuState == 0)
				{
					menuLines[0] = "Congratulazioni";
					menuLines[1] = "Finalmente";
					menuLines[2] = "hai vinto";
				}
				else if(menuState == 1)
				{
					menuLines[0] = "il campionato";
					menuLines[1] = "";
					menuLines[2] = "Speed Devil !!";
				}
				else if(menuState == 2)
				{
					menuLines[0] = "Congratulazioni!";
					if(level <= 8)
					{
						menuLines[1] = "Hai vinto";
						menuLines[2] = "$ " + prizes[level - 1] * 100 + " !";
					}
					else
					{
						menuLines[1] = "Hai salvato";
						menuLines[2] = "la pelle!";
					}
				}
				repaint();
				serviceRepaints();
				waitFrame(frameStart, 50L);
				break;
			case 10:
				if(panelWidth < 166)
				{
					panelWidth += 13;
				}
				if(panelHeight < 182)
				{
					panelHeight += 15;
				}
				if(panelHeight > 182)
				{
					panelHeight = 182;
				}
				// Page 0 scrolls a five-line window over the controls text by selection 0 or 1;
				// other pages show the four hint lines from index 13.
				if(menuPage == 0)
				{
					if(selection > 1)
					{
						selection = 0;
					}
					else if(selection < 0)
					{
						selection = 1;
					}
					for(int i = 0; i < 5; i++)
					{
						menuLines[i] = CONTROLS_TEXT[selection + i];
					}
				}
				else
				{
					selection = 0;
					for(int i = 0; i < 4; i++)
					{
						menuLines[i] = CONTROLS_TEXT[selection + 13 + i];
					}
				}
				repaint();
				serviceRepaints();
				waitFrame(frameStart, 50L);
				break;
			case 11:
				if(panelWidth < 166)
				{
					panelWidth += 13;
				}
				if(panelHeight < 182)
				{
					panelHeight += 15;
				}
				if(panelHeight > 182)
				{
					panelHeight = 182;
				}
				// Scales a large average down until it is at most 1000.
				if(speedSum > 1000)
				{
					speedSum /= 10;
				}
				menuLines[0] = "STATISTICHE";
				menuLines[1] = "Vel media:" + speedSum;
				menuLines[2] = "Bersagli:" + targetsHit;
				menuLines[3] = "Accuratezza:" + hitCount + "%";
				repaint();
				serviceRepaints();
				waitFrame(frameStart, 50L);
				break;
			// Counts frames; any key in this state quits through keyPressed.
			case 13:
				creditTicks++;
				repaint();
				serviceRepaints();
				waitFrame(frameStart, 50L);
				break;
			case 14:
				if(panelWidth < 166)
				{
					panelWidth += 13;
				}
				if(panelHeight < 182)
				{
					panelHeight += 15;
				}
				if(panelHeight > 182)
				{
					panelHeight = 182;
				}
				if(selection > 27)
				{
					selection = 0;
				}
				else if(selection < 0)
				{
					selection = 27;
				}
				for(int i = 0; i < 5; i++)
				{
					int line = selection + i;
					if(line > 27)
					{
						line -= 28;
					}
					menuLines[i] = creditsTexts[line];
				}
				repaint();
				serviceRepaints();
				waitFrame(frameStart, 50L);
				break;
			case 15:
				if(panelWidth < 166)
				{
					panelWidth += 13;
				}
				if(panelHeight < 182)
				{
					panelHeight += 15;
				}
				if(panelHeight > 182)
				{
					panelHeight = 182;
				}
				repaint();
				serviceRepaints();
				waitFrame(frameStart, 50L);
				break;
			default:
				break;
			}
		}
		// Reached after quitting, or after releaseResources has set destroyed.
		midlet.destroyApp(true);
	}

	// blinking one-line hint in the middle of the race screen
	public final void drawHintMessage(int index)
	{
		gfx.setClip(0, 0, 176, 208);
		gfx.clipRect(0, 0, 176, 208);
		setPenColor(0x000000);
		// A black copy one pixel to the right acts as a shadow. The text then alternates white and
		// red every 3 frames through blinkState, which the HUD warning also steps.
		int x = (176 - font.stringWidth(hintTexts[index])) / 2;
		drawLeftText(hintTexts[index], x + 1, 90);
		blinkState++;
		if(blinkState >= 6)
		{
			blinkState = 0;
		}
		if(blinkState < 3)
		{
			setPenColor(0xFFFFFF);
		}
		else if(blinkState < 6)
		{
			setPenColor(0xFF0000);
		}
		drawLeftText(hintTexts[index], x, 90);
	}

	/**
	 * Draws the current gameState, guarded by painting and ready. Non-race screens start from a
	 * white clear, while the race covers the screen itself. Any exception is printed and painting
	 * is cleared, so the next frame is still drawn.
	 */
	protected final void paint(Graphics g)
	{
		try
		{
			if(painting || !ready)
			{
				return;
			}
			gfx = g;
			gfx.setFont(font);
			if(gameState != 1)
			{
				gfx.setClip(0, 0, 176, 208);
				gfx.clipRect(0, 0, 176, 208);
				gfx.setColor(0xFFFFFF);
				gfx.fillRect(0, 0, 176, 208);
			}
			painting = true;
			switch(gameState)
			{
			// Title: black background, sliding art and the two logo halves, one mirrored. Once
			// grown, the waving menu art appears with the label of startIndex between two bobbing
			// arrows.
			case 0:
				gfx.setColor(0x000000);
				gfx.setClip(0, 0, 176, 208);
				gfx.clipRect(0, 0, 176, 208);
				gfx.fillRect(0, 0, 176, 208);
				drawSprite(gfx, 32, 0, panelWidth, 0, 0, 176, 208, 0);
				if(panelWidth >= 0)
				{
					drawSprite(gfx, 8, bgX, 30, 0, 0, 86, 87, 0);
					drawSprite(gfx, 8, 176 - bgX - 86, 30, 0, 0, 86, 87, 1);
				}
				if(panelWidth >= 0 && bgX >= 80)
				{
					drawSprite(gfx, 14, 0, 50, 0, 0, 176, 208, 0);
					if(transitionPhase >= 10 && selection < 20)
					{
						drawSprite(gfx, 16, 88, 52, 0, 0, 176, 208, 256);
					}
					if(selection >= 20)
					{
						drawSprite(gfx, 16, 88, (sinTable[wavePhase] >> 6) - 2 + 52, 0, 0, 176, 63, 256);
						drawSprite(gfx, 16, 88, (sinTable[wavePhase] >> 6) - 2 + 63 + 52, 0, 63 - bounceOffset, 176, 50, 256);
						switch(startIndex)
						{
						case 0:
							drawSprite(gfx, 10, 88, 176, 0, 0, 52, 20, 256);
							break;
						case 1:
							drawSprite(gfx, 10, 88, 176, 52, 0, 50, 20, 256);
							break;
						case 2:
							drawSprite(gfx, 10, 88, 176, 23, 20, 69, 20, 256);
							break;
						case 3:
							gfx.drawImage(phonesImage, 88, 176, Graphics.HCENTER | Graphics.TOP);
							break;
						case 4:
							drawSprite(gfx, 10, 88, 176, 0, 40, 39, 20, 256);
							break;
						}
						drawSprite(gfx, 10, 20 - (sinTable[wavePhase] >> 5), 179, 9, 20, 11, 14, 0);
						drawSprite(gfx, 10, 145 + (sinTable[wavePhase] >> 5), 179, 9, 20, 11, 14, 1);
					}
				}
				break;
			case 1:
			{
				// Intro frames fill the sky over the whole screen, since the scene is drawn lower
				// while it slides up.
				if(tick < 64)
				{
					gfx.setClip(0, 0, 176, 208);
					gfx.clipRect(0, 0, 176, 208);
					gfx.setColor(skyColors[difficulty - 1]);
					gfx.fillRect(0, 0, 176, 208);
				}
				// Road geometry advances here, once per painted frame.
				updateRoad();
				// The scroll phase moves by half the speed modulo 8: at speed 30 it adds 15, so 7
				// becomes 6.
				stripePhase = (stripePhase + playerCar.speed / 2) % (trackRows.length * 2);
				int row = stripePhase % trackRows.length;
				// The tilt target grows with the lane blend, one row per 390 laneMove units up to
				// 6; laneMove 1950 gives 5. Layout 1 stays flat and layout 2 tilts the other way.
				int tilt = Math.min(6, laneMove / 390);
				if(laneIndex == 1)
				{
					tilt = 0;
				}
				else if(laneIndex == 2)
				{
					tilt = -tilt;
				}
				if(cameraOffset > tilt)
				{
					cameraOffset--;
				}
				else if(cameraOffset < tilt)
				{
					cameraOffset++;
				}
				// Steering into a curve sharper than 720 skids the car outward by curve / 90 and
				// pans the camera up to 1 + (|curve| - 720) * 32 / 280, which is 33 at curve
				// -1000. At the gate the car is kept inside the near road edge.
				if(turnLeft == 1 && playerCar.speed > 0 && curve < -720)
				{
					playerCar.posX -= curve / 90;
					cameraPan++;
					int panLimit = 1 + (curve + 720) * 32 / -280;
					if(cameraPan > panLimit)
					{
						cameraPan = panLimit;
					}
					if(targetNear && playerCar.posX > rowX[99] + roadWidths[99])
					{
						playerCar.posX = (short) (rowX[99] + roadWidths[99] - 4);
					}
					if(!skidSoundOn)
					{
						playSoundEffect(5, 100);
						skidSoundOn = true;
					}
				}
				else if(turnRight == 1 && playerCar.speed > 0 && curve > 720)
				{
					playerCar.posX -= curve / 90;
					cameraPan--;
					int panLimit = 1 + (curve - 720) * 32 / 280;
					if(cameraPan < -panLimit)
					{
						cameraPan = -panLimit;
					}
					if(targetNear && playerCar.posX < rowX[99])
					{
						playerCar.posX = (short) (rowX[99] + 4);
					}
					if(!skidSoundOn)
					{
						playSoundEffect(5, 100);
						skidSoundOn = true;
					}
				}
				else
				{
					// With no skid, the pan returns one pixel per frame and the skid loop stops.
					if(cameraPan >= 1)
					{
						cameraPan--;
					}
					else if(cameraPan <= -1)
					{
						cameraPan++;
					}
					else
					{
						cameraPan = 0;
					}
					if(skidSoundOn)
					{
						skidSoundOn = false;
						stopSound(5);
					}
				}
				gfx.setColor(skyColors[difficulty - 1]);
				// After the intro the sky fills down to the horizon row, and both backdrops are
				// drawn at their scroll, twice each for wrapping.
				if(tick > 64)
				{
					int cityY = roadOffsets[0] + 108;
					gfx.setColor(skyColors[difficulty - 1]);
					gfx.fillRect(0, 0, 176, roadOffsets[0]);
					gfx.drawImage(images[40], -mountainScroll, roadOffsets[0], Graphics.LEFT | Graphics.TOP);
					gfx.drawImage(images[40], 176 - mountainScroll, roadOffsets[0], Graphics.LEFT | Graphics.TOP);
					gfx.drawImage(cityImages[difficulty - 1], -cityScroll, cityY, Graphics.TOP | Graphics.LEFT);
					gfx.drawImage(cityImages[difficulty - 1], 176 - cityScroll, cityY, Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					int cityY = roadOffsets[0] + 108;
					gfx.drawImage(images[40], -mountainScroll, 208 - heightOffset, Graphics.LEFT | Graphics.TOP);
					gfx.drawImage(images[40], 176 - mountainScroll, 208 - heightOffset, Graphics.LEFT | Graphics.TOP);
					gfx.drawImage(cityImages[difficulty - 1], -cityScroll, -(heightOffset - cityY - 208), Graphics.TOP | Graphics.LEFT);
					gfx.drawImage(cityImages[difficulty - 1], 176 - cityScroll, -(heightOffset - cityY - 208), Graphics.TOP | Graphics.LEFT);
				}
				// The city layer scrolls twice as fast as the mountains: curve 720 at speed 39
				// gives 4 and 8 pixels.
				mountainScroll += curve * playerCar.speed / 7020;
				cityScroll += curve * playerCar.speed / 3510;
				while(cityScroll < 0)
				{
					cityScroll += 176;
				}
				while(cityScroll >= 176)
				{
					cityScroll -= 176;
				}
				while(mountainScroll < 0)
				{
					mountainScroll += 176;
				}
				while(mountainScroll >= 176)
				{
					mountainScroll -= 176;
				}
				// Stripe colour parity comes from the scroll phase. The loop below skips
				// zero-length bands, flipping parity for each, so the first real band decides the
				// colours.
				colorIndex = stripePhase >= trackRows.length ? 1 : 0;
				screenBase = 88 - playerCar.posX + cameraPan;
				rowOffset = 0;
				gfx.setClip(0, 0, 176, 208);
				gfx.clipRect(0, 0, 176, 208);
				trackPos = 0;
				do
				{
					segLen = trackRows[row][trackPos];
					trackPos++;
					colorIndex = 1 - colorIndex;
				}
				while(segLen == 0);
				int rampMid = 1;
				int rampHalf = 1;
				// Ramp band: it starts at roadOffsets[99] - roadOffsets[0] scaled by nitroLevel /
				// 14 and ends at twice that row. A span of 80 at level 7 gives rows 40 to 80,
				// middle 60, half-height 20.
				if(nitroLevel != 0)
				{
					int rampStart = (roadOffsets[99] - roadOffsets[0]) * nitroLevel / 14;
					if(rampStart < 0)
					{
						rampStart = 0;
					}
					if(rampStart >= roadOffsets.length)
					{
						rampStart = roadOffsets.length - 1;
					}
					topY = rampStart;
					bottomY = rampStart * 20 / 10;
					rampMid = (bottomY + topY) / 2;
					rampHalf = (bottomY - topY) / 2;
				}
				else
				{
					topY = -1;
					bottomY = -1;
				}
				// Rows to draw, shifted by cameraOffset and limited to the 100 table rows.
				int rowCount = roadOffsets[99] + cameraOffset;
				if(rowCount >= 100)
				{
					rowCount = 99;
				}
				// Screen y of row 0; during the intro the road is pushed down by 208 -
				// heightOffset.
				int roadTop = roadOffsets[0] + 140 - cameraOffset;
				int baseRow;
				if(tick > 64)
				{
					baseRow = roadTop;
				}
				else
				{
					baseRow = roadOffsets[0] + 140 + 208 - heightOffset;
				}
				// Offset that picks this track's ground colour pair in palette.
				colorSet = 0;
				if(difficulty == 1)
				{
					colorSet = 9;
				}
				else if(difficulty == 2)
				{
					colorSet = 4;
				}
				else if(difficulty == 3)
				{
					colorSet = 6;
				}
				// ground bands below the horizon
				int bandY = 0;
				// Full-width bands of alternating ground colour, one per trackRows entry, which
				// the road later covers.
				for(int k = 0; k < trackRows[row].length; k++)
				{
					g.setColor(palette[colorIndex + 2 + colorSet][0], palette[colorIndex + 2 + colorSet][1], palette[colorIndex + 2 + colorSet][2]);
					colorIndex = 1 - colorIndex;
					g.fillRect(0, baseRow + bandY, 176, trackRows[row][k]);
					bandY += trackRows[row][k];
				}
				// road surface, one screen line per row
				for(int r = 0; r < rowCount; r++)
				{
					// rowOffset steps by 176 per row, so rowIndex equals r.
					rowIndex = rowOffset / 176;
					rowWidthNow = roadWidths[r];
					// Rows inside the checkpoint band get a white full-width line first.
					if(r >= checkStart && r <= checkEnd)
					{
						g.setColor(palette[0][0], palette[0][1], palette[0][2]);
						g.fillRect(0, baseRow + rowIndex, 176, 1);
					}
					// The edge line is 1/16 of the row width.
					roadHalf = rowWidthNow >> 4;
					halfWidth = rowWidthNow >> 5;
					spanLeft = screenBase + rowX[r];
					int savedColor = -1;
					// The three rows before the ramp use palette 10 as its lip. Rows inside it
					// widen by bump on each side and use the plain road colour, with the first
					// ramp row in the edge colour. With rows 40 to 80, row 60 gets lift 13 and
					// bump 16.
					if(topY >= 0)
					{
						if(r < topY && r >= topY - 3)
						{
							savedColor = colorIndex;
							colorIndex = 6;
						}
						else if(r >= topY && r <= bottomY && rampHalf > 0)
						{
							int lift = (bottomY - r) * 2 / 3;
							int bump;
							if(r <= rampMid)
							{
								bump = lift + (3 - (rampMid - r) * 3 / rampHalf);
							}
							else
							{
								bump = lift + (3 - (r - rampMid) * 3 / rampHalf);
							}
							spanLeft -= bump;
							rowWidthNow += 2 * bump;
							roadHalf = 2;
							if(r == topY)
							{
								savedColor = colorIndex;
								colorIndex = -3;
							}
							else
							{
								colorIndex = 0;
							}
						}
					}
					// Fills are clipped to 0..176 by hand: a row starting left of the screen is
					// cut at 0, and one running past the right edge is cut at 176.
					if(spanLeft < 0)
					{
						if(rowWidthNow + spanLeft > 0)
						{
							if(rowWidthNow + spanLeft <= 176)
							{
								g.setColor(palette[colorIndex + 4][0], palette[colorIndex + 4][1], palette[colorIndex + 4][2]);
								g.fillRect(0, baseRow + rowIndex, rowWidthNow + spanLeft, 1);
							}
							else
							{
								g.setColor(palette[colorIndex + 4][0], palette[colorIndex + 4][1], palette[colorIndex + 4][2]);
								g.fillRect(0, baseRow + rowIndex, 176, 1);
							}
						}
					}
					else if(rowWidthNow + spanLeft <= 176)
					{
						g.setColor(palette[colorIndex + 4][0], palette[colorIndex + 4][1], palette[colorIndex + 4][2]);
						g.fillRect(spanLeft, baseRow + rowIndex, rowWidthNow, 1);
					}
					else if(spanLeft < 176)
					{
						g.setColor(palette[colorIndex + 4][0], palette[colorIndex + 4][1], palette[colorIndex + 4][2]);
						g.fillRect(spanLeft, baseRow + rowIndex, 176, 1);
					}
					if(savedColor >= 0)
					{
						colorIndex = savedColor;
					}
					// Edge lines are drawn only on bands of the first colour, which gives the
					// alternating kerb.
					if(colorIndex == 0)
					{
						if(spanLeft < 0 && roadHalf + spanLeft > 0 && roadHalf + spanLeft <= 176)
						{
							g.setColor(palette[1][0], palette[1][1], palette[1][2]);
							g.fillRect(0, baseRow + rowIndex, roadHalf + spanLeft, 1);
						}
						if(spanLeft > 0 && roadHalf + spanLeft <= 176)
						{
							g.setColor(palette[1][0], palette[1][1], palette[1][2]);
							g.fillRect(spanLeft, baseRow + rowIndex, roadHalf, 1);
						}
						spanRight = spanLeft + rowWidthNow - roadHalf;
						if(spanRight < 0 && roadHalf + spanRight > 0)
						{
							if(roadHalf + spanRight <= 176)
							{
								g.setColor(palette[1][0], palette[1][1], palette[1][2]);
								g.fillRect(0, baseRow + rowIndex, roadHalf + spanRight, 1);
							}
							else
							{
								g.setColor(palette[1][0], palette[1][1], palette[1][2]);
								g.fillRect(0, baseRow + rowIndex, 176, 1);
							}
						}
						else if(spanRight > 0 && roadHalf > 0 && roadHalf + spanRight <= 176)
						{
							g.setColor(palette[1][0], palette[1][1], palette[1][2]);
							g.fillRect(spanRight, baseRow + rowIndex, roadHalf, 1);
						}
					}
					// Moves to the next band when this one's rows run out.
					segLen--;
					rowOffset += 176;
					if(segLen <= 0)
					{
						colorIndex = 1 - colorIndex;
						segLen = trackRows[row][trackPos];
						trackPos++;
					}
				}
				targetNear = rowCount > checkStart && rowCount < checkEnd;
				inView = false;
				passingGate = false;
				underGate = false;
				// checkpoint gate
				if(checkStart < rowCount)
				{
					drawRoadside(row, colorIndex, rowOffset, screenBase);
					// Gate: the near edge is row checkEnd and the far edge checkStart, both
					// clamped to the drawn rows. The gate is in view while its near edge is on
					// screen; otherwise the car is passing it and the frozen edges spread outward.
					int gateRow = checkEnd;
					if(gateRow < 0)
					{
						gateRow = 0;
					}
					if(gateRow >= rowCount)
					{
						gateRow = rowCount - 1;
					}
					int startRow = checkStart;
					if(startRow < 0)
					{
						startRow = 0;
					}
					spanLeft = rowX[gateRow] + screenBase;
					spanRight = spanLeft + roadWidths[gateRow];
					refLeft = rowX[startRow] + screenBase;
					refRight = refLeft + roadWidths[startRow];
					bottomY = roadTop + gateRow;
					baseY = roadTop + startRow;
					if(checkEnd + roadTop < 208 && checkEnd < rowCount && (spanLeft >= 0 || spanRight < 176))
					{
						inView = true;
					}
					else
					{
						passingGate = true;
					}
					// The car is under the gate when the opening reaches past a screen side but
					// still straddles the car's centre.
					underGate = (spanLeft < 0 || spanRight >= 176) && spanLeft < 88 + cameraPan && spanRight > 88 + cameraPan;
					drawnCount++;
					if(passingGate)
					{
						if(!gateLocked)
						{
							gateLeft = spanLeft;
							gateRight = spanRight;
							gateSpread = 0;
							gateLocked = true;
						}
						spanLeft = gateLeft - gateSpread * 2;
						spanRight = gateRight + gateSpread * 2;
						gateSpread++;
					}
					gateGrow += 5;
					if(gateGrow > roadWidths[gateRow] / 2)
					{
						gateGrow = roadWidths[gateRow] / 2;
					}
					topY = bottomY - gateGrow;
					midY = baseY - roadWidths[startRow] / 2;
					int bannerTop = topY - gateGrow;
					// In view: grey pillars and banner, a black opening and, after 8 frames, white
					// perspective lines to the far edge.
					if(inView)
					{
						gfx.setColor(0xFFAAAAAA);
						gfx.fillRect(0, topY, spanLeft, bottomY - topY + 1);
						gfx.fillRect(spanRight, topY, 176 - spanRight, bottomY - topY + 1);
						gfx.fillRect(0, bannerTop, 176, gateGrow);
						gfx.setColor(0xFF000000);
						gfx.fillRect(spanLeft, topY, spanRight - spanLeft, baseY - topY);
						gfx.setColor(0xFFFFFF);
						if(drawnCount > 8 && topY < midY)
						{
							if(spanLeft < refLeft)
							{
								gfx.drawLine(spanLeft, topY, refLeft, midY);
							}
							if(spanRight > refRight)
							{
								gfx.drawLine(spanRight, topY, refRight, midY);
							}
						}
					}
					else
					{
						// Passing: black covers the screen outside the far opening, or, once the
						// opening covers both sides, shrinks from the top by 15 pixels a frame,
						// while grey fills down from the top.
						gateFill += 15;
						gfx.setColor(0xFF000000);
						if(refLeft < 0 && refRight >= 176)
						{
							if(gateTop > 0)
							{
								gfx.fillRect(0, 0, 176, gateTop);
								gateTop -= 15;
							}
						}
						else
						{
							gfx.fillRect(0, 0, refLeft, baseY);
							gfx.fillRect(refLeft, 0, refRight - refLeft, midY);
							gfx.fillRect(refRight, 0, 176 - refRight, baseY);
							gateTop = midY;
						}
						if(topY < 208)
						{
							gfx.setColor(0xFFFFFF);
							gfx.drawLine(spanLeft, topY, refLeft, midY);
							gfx.drawLine(spanRight, topY, refRight, midY);
							if(topY > gateFill)
							{
								gfx.setColor(0xFFAAAAAA);
								gfx.fillRect(0, 0, 176, topY - gateFill);
							}
						}
					}
					// Near the end of the pass, the far edge's floor is drawn white.
					if(startRow >= 0 && startRow < 1 && checkEnd >= rowCount / 2)
					{
						gfx.setColor(0xFFFFFF);
						if(spanLeft > refLeft)
						{
							refLeft = spanLeft;
						}
						if(spanRight < refRight)
						{
							refRight = spanRight;
						}
						gfx.fillRect(refLeft, midY, refRight - refLeft, baseY - midY);
					}
				}
				// targetNear ends up tracking only the pass, overriding the test above.
				targetNear = passingGate;
				// The gate animation resets once the gate is gone.
				if(!inView && !passingGate)
				{
					gateGrow = 0;
					gateFill = 0;
					gateTop = 0;
					gateSpread = 0;
					gateLocked = false;
				}
				if(!passingGate)
				{
					drawRoadside(row, colorIndex, rowOffset, screenBase);
				}
				// The checkpoint moves toward the car by speed / 15 rows per frame, so 2 rows at
				// speed 30.
				checkEnd += playerCar.speed / 15;
				checkStart += playerCar.speed / 15;
				if(shooting)
				{
					// The shrinking frames are laid right to left, 19 pixels apart.
					drawSprite(gfx, 24, hitProjX + cameraPan, 137 + hitProjY, 57 - 19 * hitIndex, 0, 19, 23, 256);
				}
				for(int c = 0; c < 4; c++)
				{
					if(cars[c].state != 2)
					{
						carScreenX = cars[c].x + cameraPan;
						carScreenY = cars[c].y;
						carFrame = cars[c].size;
						// Mode 0 is drawn as a red arch sized from the road width at its row;
						// modes 1, 3 and 4 are sprite strips with one frame per size.
						switch(cars[c].mode)
						{
						case 0:
						{
							int carRow = cars[c].y - roadOffsets[0] - (140 - cameraOffset);
							if(carRow < 0)
							{
								carRow = 0;
							}
							if(carRow >= roadOffsets.length)
							{
								carRow = roadOffsets.length - 1;
							}
							bottomY = cars[c].y;
							topY = bottomY - roadWidths[carRow] / 2;
							spanLeft = screenBase + rowX[carRow];
							gfx.setColor(0xFF0000);
							gfx.setClip(0, 0, 176, 208);
							gfx.clipRect(0, 0, 176, 208);
							gfx.fillRect(spanLeft, topY, roadWidths[carRow] >> 5, bottomY - topY);
							gfx.fillRect(spanLeft + roadWidths[carRow] - (roadWidths[carRow] >> 5), topY, roadWidths[carRow] >> 5, bottomY - topY);
							gfx.fillRect(spanLeft + (roadWidths[carRow] >> 5), topY, roadWidths[carRow] - (roadWidths[carRow] >> 5), roadWidths[carRow] >> 3);
							break;
						}
						case 1:
							drawSprite(gfx, 12, carScreenX, carScreenY, carFrame * 16, 0, 16, 20, 4352);
							break;
						case 3:
							drawSprite(gfx, 13, carScreenX, carScreenY, carFrame * 17, 0, 17, 28, 4352);
							break;
						case 4:
							drawSprite(gfx, 31, carScreenX, carScreenY, carFrame * 18, 0, 18, 24, 4352);
							break;
						default:
							break;
						}
					}
				}
				if(rival.jumperOn && !rival.jumpDone)
				{
					carScreenY = rival.y;
					carScreenX = rival.x + cameraPan;
					gfx.setClip(0, 0, 176, 208);
					gfx.clipRect(0, 0, 176, 208);
					if(!rival.hit)
					{
						int frameHeight;
						// Two spawns in three use a recoloured rival image; wheelAngle records
						// which one.
						if(frameCounter % 3 != 0)
						{
							wheelAngle = (byte) wiggle;
							frameHeight = carFrames[rival.size][3];
							drawSprite(gfx, 42 + wiggle, carScreenX, carScreenY, carFrames[rival.size][0], carFrames[rival.size][1], carFrames[rival.size][2], carFrames[rival.size][3], 4352);
						}
						else
						{
							frameHeight = carFramesAlt[rival.size][3];
							drawSprite(gfx, 0, carScreenX, carScreenY, carFramesAlt[rival.size][0], carFramesAlt[rival.size][1], carFramesAlt[rival.size][2], carFramesAlt[rival.size][3], 4352);
						}
						// The bomb on the rival rises as its countdown falls and blinks on odd
						// ticks.
						if(bombHolder == 2)
						{
							drawSprite(gfx, 11, carScreenX, carScreenY + bobOffset - frameHeight / 2 - 21, rival.size * 14, 0, 14, 24, 256);
							if(tick % 2 == 1)
							{
								drawSprite(gfx, 33, carScreenX + 6, carScreenY + bobOffset - frameHeight / 2 - (11 - rival.size * 2) - bombCountdown, 26, 0, 10, 10, 4352);
							}
						}
					}
					else
					{
						// A hit rival plays the explosion from image 30 backward, and going off
						// screen jumps to the last frame. hitProjY is sent out of range, so any
						// shot in flight ends on the next tick.
						hitProjY = -100;
						drawSprite(gfx, 30 - rival.explosionFrame, carScreenX, carScreenY, 0, 0, imageDims[30 - rival.explosionFrame][0], imageDims[30 - rival.explosionFrame][1], 4352);
						if(carScreenY < 0 || carScreenY > 208)
						{
							rival.explosionFrame = 5;
						}
					}
				}
				carScreenX = 88 + cameraPan;
				carScreenY = playerCar.posY;
				int carSprite;
				// In career the sprite and top speed follow the car choice; arcade uses the
				// starting car.
				if(careerMode)
				{
					if(carType == 0)
					{
						carSprite = 36;
						playerCar.maxSpeed = 39;
					}
					else
					{
						carSprite = 1;
						playerCar.maxSpeed = 47;
					}
				}
				else
				{
					carSprite = 36;
					playerCar.maxSpeed = 39;
				}
				// Intro: the car is drawn with the scene, lower by 208 - heightOffset plus the
				// drop height.
				if(tick < 64)
				{
					drawSprite(gfx, carSprite, carScreenX, carScreenY + bobOffset + 208 + 137 - heightOffset, playerCar.frame * 50, 35, 50, 35, 4352);
				}
				else if(playerCar.state == 1)
				{
					// A shadow is drawn on the road while the car is airborne, with posY below 49.
					if(carScreenY < 49)
					{
						drawSprite(gfx, 33, carScreenX, 137 + playerCar.shadowY - 6 + bobOffset, 0, 0, 26, 13, 4352);
					}
					if(!pitting)
					{
						// The car image depends on lane layout and frame, and frames away from 2
						// sit lower, which gives a lean bob.
						dustX = carScreenX;
						dustY = 137 + carScreenY + bobOffset - 1 + Math.abs(playerCar.frame - 2);
						if(carSprite == 36)
						{
							gfx.drawImage(carImages[0][laneIndex][playerCar.frame], dustX, dustY, Graphics.HCENTER | Graphics.VCENTER);
						}
						else
						{
							gfx.drawImage(carImages[1][laneIndex][playerCar.frame], dustX, dustY, Graphics.HCENTER | Graphics.VCENTER);
						}
					}
					else
					{
						// Turbo: the flame strip and a one-pixel shake alternate every frame.
						turboAnim++;
						int shake = turboAnim % 2;
						if(playerCar.spriteBase == 0)
						{
							drawSprite(gfx, 35, carScreenX, 137 + carScreenY + 14, 0, 15 * shake + 2, 176, 15, 4352);
						}
						dustX = carScreenX;
						dustY = 137 + carScreenY + bobOffset + shake;
						if(carSprite == 36)
						{
							gfx.drawImage(carImages[0][laneIndex][playerCar.frame], dustX, dustY, Graphics.HCENTER | Graphics.VCENTER);
						}
						else
						{
							gfx.drawImage(carImages[1][laneIndex][playerCar.frame], dustX, dustY, Graphics.HCENTER | Graphics.VCENTER);
						}
					}
					// The exhaust strip shows while steering, or while accelerating below top
					// speed without turbo.
					if(turnLeft == 1 || turnRight == 1 || playerCar.speed < playerCar.maxSpeed && !pitting && playerCar.accelerating)
					{
						blinkCounter++;
						if(blinkCounter == 2)
						{
							blinkCounter = 0;
							blinkIndex = blinkIndex == 0 ? (short) 1 : (short) 0;
						}
						if(playerCar.spriteBase == 0)
						{
							drawSprite(gfx, 39, carScreenX, 137 + carScreenY + 16, 0, 8 * blinkIndex, 176, 15, 4352);
						}
					}
					if(bombHolder == 1)
					{
						drawSprite(gfx, 11, carScreenX, 137 + bombY - 20 + bobOffset, 0, 0, 14, 24, 256);
						if(tick % 2 == 1)
						{
							drawSprite(gfx, 33, carScreenX + 6, 137 + bombY - 9 + bobOffset - bombCountdown, 26, 0, 10, 10, 4352);
						}
					}
				}
				else if(playerCar.state == 2)
				{
					drawSprite(gfx, 30 - playerCar.stateTimer, carScreenX, 137 + carScreenY, 0, 0, imageDims[30 - playerCar.stateTimer][0], imageDims[30 - playerCar.stateTimer][1], 4352);
				}
				// The turbo gauge slides right by pitTime as the turbo runs down.
				if(turboReady || pitting)
				{
					drawSprite(gfx, 17, 144 + pitTime, 1, 1 + pitTime, 7 * (tick % 3), 31, 7, 0);
				}
				// The ammo panel slides left with reloadTimer once ammo is gone.
				if(reloadTimer > -19)
				{
					drawSprite(gfx, 33, 2, 1, 64 - reloadTimer, 32, 24 + reloadTimer, 24, 0);
					drawSprite(gfx, 34, 28 + reloadTimer, 4, ammo * 8, 0, 8, 12, 0);
				}
				if(lapFlash && flashTicks > 8)
				{
					drawSprite(gfx, 33, 60, 100, 63, 56, 36, 21, 0);
					drawSprite(gfx, 15, 102, 100, lap * 13, 0, 13, 22, 0);
				}
				drawSprite(gfx, 33, 153, 121, 64, 0, 23, 32, 0);
				drawSprite(gfx, 33, 141, 169, 70, 77, 35, 37, 0);
				// The needle angle falls with speed: speed 55 points up (index 0), 39 points right
				// (16), and 7 or less points left (48). At index 16 the end point is 159 + 100 *
				// 15 / 100 = 174.
				sweepIndex = 55 - playerCar.speed;
				if(sweepIndex < 0)
				{
					sweepIndex = 0;
				}
				if(sweepIndex > 48)
				{
					sweepIndex = 48;
				}
				// speedometer needle
				gfx.setColor(0xF10909);
				gfx.drawLine(159, 188, 159 + sinTable[sweepIndex] * 15 / 100, 188 - cosTable[sweepIndex] * 15 / 100);
				// Score digits come from an 8-pixel-wide digit strip.
				drawSprite(gfx, 34, 156, 155, score / 10 * 8, 0, 8, 12, 0);
				drawSprite(gfx, 34, 164, 155, score % 10 * 8, 0, 8, 12, 0);
				// The counter shows the bomb countdown in the bomb run and fuel / 16 otherwise, so
				// 640 fuel shows 40.
				if(mode == 2)
				{
					hudValue = bombCountdown;
				}
				else
				{
					hudValue = (short) (fuel >> 4);
				}
				// Below 11 during a race, the counter background blinks and the warning sounds
				// once.
				if(hudValue < 11 && racing)
				{
					blinkState++;
					if(blinkState >= 6)
					{
						blinkState = 0;
					}
					if(blinkState < 3)
					{
						gfx.setColor(0xFFFFFF);
					}
					else if(blinkState < 6)
					{
						gfx.setColor(0xFF0000);
					}
					gfx.fillRect(73, 1, 30, 23);
					if(!lowTimeAlerted)
					{
						lowTimeAlerted = true;
						playSound(7);
					}
				}
				else
				{
					lowTimeAlerted = false;
				}
				if(mode != 2 || bombHolder > 0)
				{
					// Two 13-pixel digits for tens and ones.
					drawSprite(gfx, 15, 81, 2, 13 * (hudValue / 10), 0, 13, 22, 256);
					if(hudValue % 10 == 7)
					{
						drawSprite(gfx, 15, 95, 2, 13 * (hudValue % 10), 0, 13, 22, 256);
					}
					else
					{
						drawSprite(gfx, 15, 95, 2, 13 * (hudValue % 10), 0, 13, 22, 256);
					}
				}
				// The obstacle message flashes for three frames of every six.
				if(bumpTimer > 2 && !finished && tick % 6 > 2)
				{
					gfx.setClip(0, 0, 176, 208);
					gfx.clipRect(0, 0, 176, 208);
					drawSprite(gfx, 33, 88, 70, 0, 114, 89, 12, 4352);
				}
				// The countdown sprite shows from tick 11, with its sound at tick 25, while the
				// car drops 3 per frame. Ticks 45 to 63 show the next sign.
				if(tick < 45)
				{
					if(tick > 10)
					{
						drawSprite(gfx, 33, 58, 90, 0, 59, 59, 27, 0);
						if(tick == 25)
						{
							playSound(14);
						}
					}
					bobOffset -= 3;
					if(bobOffset < 0)
					{
						bobOffset = 0;
					}
				}
				else if(tick < 64)
				{
					drawSprite(gfx, 33, 56, 85, 0, 20, 63, 38, 0);
				}
				if(finished && finishTicks > 10)
				{
					drawSprite(gfx, 33, 88, 90, 0, 86, 70, 26, 4352);
				}
				if(turboHintTimer > 0)
				{
					drawHintMessage(0);
				}
				if(ammoHintTimer > 0)
				{
					drawHintMessage(1);
				}
				gfx.setClip(0, 0, 176, 208);
				gfx.clipRect(0, 0, 176, 208);
				break;
			}
			// Pause: the panel is clipped to its growing size. The entries sit at 40, 88 and 136,
			// and the selected one is redrawn in yellow.
			case 2:
				drawBackground(gfx);
				gfx.setClip(0, 0, 176, 208);
				gfx.clipRect(5, 2, panelWidth + 2, panelHeight + 4);
				drawPanel(gfx, 5, 2, panelWidth, panelHeight);
				if(panelHeight >= 182)
				{
					gfx.setClip(0, 0, 176, 208);
					gfx.clipRect(5, 2, panelWidth, panelHeight);
					setPenColor(0xFFFFFF);
					drawCenteredText("RIPRENDI", 40);
					if(soundOn == 1)
					{
						drawCenteredText("SUONO ACCESO", 88);
					}
					else
					{
						drawCenteredText("SUONO SPENTO", 88);
					}
					drawCenteredText("LASCIA", 136);
					setPenColor(0xFFD200);
					if(selection == 0)
					{
						drawCenteredText("RIPRENDI", 40);
					}
					else if(selection == 1)
					{
						if(soundOn == 1)
						{
							drawCenteredText("SUONO ACCESO", 88);
						}
						else
						{
							drawCenteredText("SUONO SPENTO", 88);
						}
					}
					else
					{
						drawCenteredText("LASCIA", 136);
					}
				}
				break;
			case 4:
				gfx.setColor(0x000000);
				gfx.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				gfx.drawString("Speed Devils", 88, 142, Graphics.HCENTER | Graphics.TOP);
				gfx.drawString("\u00a9 Northfield 2003", 88, 182, Graphics.HCENTER | Graphics.TOP);
				gfx.drawRect(48, 159, 80, 16);
				// The bar fill is proportional to the loaded slots, 80 pixels at 48.
				gfx.fillRect(48, 159, loadIndex * 80 / 48, 16);
				break;
			case 5:
				drawBackground(gfx);
				gfx.setClip(0, 0, 176, 208);
				gfx.clipRect(5, 2, panelWidth + 2, panelHeight + 4);
				drawPanel(gfx, 5, 2, panelWidth, panelHeight);
				if(panelHeight >= 182)
				{
					if(careerMode)
					{
						// Portrait by mission: missions 0, 3, 6 and 8 share one, and 1 mod 3 and 2
						// mod 3 get the others.
						if(level % 3 == 0 || level == 8)
						{
							drawSprite(gfx, 10, 12, 38, 0, 60, 21, 21, 4096);
						}
						else if(level % 3 == 1)
						{
							drawSprite(gfx, 10, 12, 38, 21, 60, 21, 21, 4096);
						}
						else if(level % 3 == 2)
						{
							drawSprite(gfx, 10, 12, 38, 42, 60, 28, 21, 4096);
						}
					}
					else
					{
						drawSprite(gfx, 10, 12, 45, 0, 60, 21, 21, 4096);
					}
					gfx.setClip(0, 0, 176, 208);
					gfx.clipRect(5, 2, panelWidth, panelHeight);
					setPenColor(0xFFFFFF);
					for(int s = 0; s < 3; s++)
					{
						// Rows at 40, 88 and 136.
						drawCenteredText(menuLines[s], 2 + ((38) * (s + 1)) + 10 * s);
					}
				}
				break;
			case 6:
				gfx.setColor(0x000000);
				gfx.fillRect(0, 0, 176, 40);
				gfx.fillRect(0, 168, 176, 40);
				drawSprite(gfx, 32, 0, 40, 0, 0, 176, 208, 0);
				drawSprite(gfx, 8, panelWidth - 86, 50, 0, 0, 86, 87, 1);
				drawSprite(gfx, 7, 176 - panelHeight, 3, 0, 0, 176, 208, 1);
				if(panelHeight >= 48)
				{
					// Nine letters from one strip, each 4 phase steps behind the one before,
					// moving about 12 pixels up and down.
					drawSprite(gfx, 9, 40, 120 + (sinTable[wavePhase] >> 3), 0, 0, 13, 19, 0);
					drawSprite(gfx, 9, 53, 120 + (sinTable[(wavePhase + 4) % 64] >> 3), 13, 0, 13, 19, 0);
					drawSprite(gfx, 9, 66, 120 + (sinTable[(wavePhase + 8) % 64] >> 3), 26, 0, 13, 19, 0);
					drawSprite(gfx, 9, 79, 120 + (sinTable[(wavePhase + 12) % 64] >> 3), 39, 0, 13, 19, 0);
					drawSprite(gfx, 9, 92, 120 + (sinTable[(wavePhase + 16) % 64] >> 3), 52, 0, 13, 19, 0);
					drawSprite(gfx, 9, 105, 120 + (sinTable[(wavePhase + 20) % 64] >> 3), 65, 0, 13, 19, 0);
					drawSprite(gfx, 9, 118, 120 + (sinTable[(wavePhase + 24) % 64] >> 3), 78, 0, 13, 19, 0);
					drawSprite(gfx, 9, 131, 120 + (sinTable[(wavePhase + 28) % 64] >> 3), 91, 0, 13, 19, 0);
					drawSprite(gfx, 9, 144, 120 + (sinTable[(wavePhase + 32) % 64] >> 3), 104, 0, 13, 19, 0);
				}
				break;
			case 7:
				drawBackground(gfx);
				gfx.setClip(0, 0, 176, 208);
				gfx.clipRect(5, 2, panelWidth + 2, 208);
				// The garage uses a main panel and a money panel.
				if(!showSubMenu)
				{
					drawPanel(gfx, 5, 2, panelWidth, panelHeight);
				}
				else
				{
					drawPanel(gfx, 5, 2, panelWidth, 138);
					drawPanel(gfx, 5, 150, panelWidth, 48);
				}
				if(panelHeight >= 182)
				{
					gfx.setClip(0, 0, 176, 208);
					gfx.clipRect(5, 2, panelWidth, panelHeight);
					setPenColor(0xFFFFFF);
					// Lines equal to "SUONO" are skipped here; they are drawn together with their
					// value on the 136 row.
					if(menuState == 0 || menuState == 1 || menuState == 2)
					{
						if(menuState == 0)
						{
							for(short s = 0; s < 3; s++)
							{
								if(s != selection)
								{
									if(menuLines[s] != "" && menuLines[s] != "SUONO")
									{
										drawCenteredText(menuLines[s], 2 + ((38) * (s + 1)) + 10 * s);
									}
								}
							}
						}
						else
						{
							for(short s = 0; s < 3; s++)
							{
								if(s != selection)
								{
									if(menuLines[s] != "" && menuLines[s] != "SUONO")
									{
										drawCenteredText(menuLines[s], 2 + ((38) * (s + 1)) + 10 * s);
									}
								}
							}
						}
						if(menuState == 0)
						{
							drawCenteredText(menuLines[2] + " " + menuLines[4], 136);
						}
						else if(menuState == 2)
						{
							drawArrow(gfx, 12, 40);
						}
						setPenColor(0xFFD200);
						if(selection == 0)
						{
							if(menuState == 0)
							{
								drawCenteredText(menuLines[0], 40);
							}
							else
							{
								drawCenteredText(menuLines[0], 40);
							}
							if(menuState == 2)
							{
								drawArrow(gfx, 12, 40);
							}
						}
						else if(selection == 1)
						{
							if(menuState == 0)
							{
								drawCenteredText(menuLines[1], 88);
							}
							else
							{
								drawCenteredText(menuLines[1], 88);
							}
						}
						else if(selection == 2)
						{
							if(menuState == 0)
							{
								if(menuLines[2] == "SUONO")
								{
									drawCenteredText(menuLines[2] + " " + menuLines[4], 136);
								}
								else
								{
									drawCenteredText(menuLines[2], 136);
								}
							}
							else
							{
								if(menuLines[2] == "SUONO")
								{
									drawCenteredText(menuLines[2] + " " + menuLines[4], 136);
								}
								else
								{
									drawCenteredText(menuLines[2], 136);
								}
							}
						}
						else if(menuState != 0)
						{
							drawCenteredText(menuLines[3], 184);
						}
					}
					else if(menuState == 4)
					{
						// Name page: the unselected entry is white and the selected one yellow.
						if(selection == 0)
						{
							drawCenteredText(menuLines[1], 120);
						}
						else
						{
							drawCenteredText(menuLines[0], 56);
						}
						drawArrow(gfx, 12, 56);
						setPenColor(0xFFD200);
						if(selection == 0)
						{
							drawCenteredText(menuLines[0], 56);
						}
						else
						{
							drawCenteredText(menuLines[1], 120);
						}
					}
					else if(menuState == -1)
					{
						setPenColor(0xFFFFFF);
						for(short s = 0; s < 3; s++)
						{
							drawCenteredText(menuLines[s], 2 + ((s + 1) * 38) + 10 * s);
						}
					}
					else if(menuState == 3)
					{
						// Garage rows sit at y 18, 44, 70 and 96, with prices right-aligned at 160
						// and money at 169.
						for(short s = 0; s < 4; s++)
						{
							drawLeftText(menuLines[s], 12, 2 + ((s + 1) * 16) + 10 * s);
						}
						for(short s = 0; s < 3; s++)
						{
							gfx.drawString(menuLines[s + 10], 160, 2 + ((s + 1) * 16) + 10 * s, Graphics.RIGHT | Graphics.TOP);
						}
						drawLeftText(menuLines[5], 12, 169);
						if(selection >= 0 && selection < 4)
						{
							setPenColor(0xFFD200);
							drawLeftText(menuLines[selection], 12, 2 + ((selection + 1) * 16) + 10 * selection);
						}
					}
					else if(menuState == 5)
					{
						if(level % 3 == 0 || level == 8)
						{
							drawSprite(gfx, 10, 12, 17, 0, 60, 21, 21, 0);
						}
						else if(level % 3 == 1)
						{
							drawSprite(gfx, 10, 12, 17, 21, 60, 21, 21, 0);
						}
						else if(level % 3 == 2)
						{
							drawSprite(gfx, 10, 12, 17, 42, 60, 28, 21, 0);
						}
						gfx.setClip(0, 0, 176, 208);
						gfx.clipRect(5, 2, panelWidth, panelHeight);
						setPenColor(0xFFFFFF);
						for(short s = 0; s < 6; s++)
						{
							drawCenteredText(menuLines[s], 2 + ((s + 1) * 17) + 10 * s);
						}
						if(selection == 0 || selection == 1)
						{
							setPenColor(0xFFD200);
							drawCenteredText(menuLines[selection + 4], 2 + ((selection + 4 + 1) * 17) + 10 * (selection + 4));
						}
					}
					else if(menuState == 6)
					{
						gfx.setClip(0, 0, 176, 208);
						gfx.clipRect(5, 2, panelWidth, panelHeight);
						setPenColor(0xFFFFFF);
						for(int i = 0; i < 3; i++)
						{
							drawCenteredText(menuLines[i], 2 + ((38) * (i + 1)) + 10 * i);
						}
					}
				}
				break;
			case 8:
				// Track selection: sky, header, ground strip and the track picture at x =
				// panelHeight, with a banner over tracks still locked.
				gfx.setColor(skyColors[difficulty - 1]);
				gfx.setClip(0, 0, 176, 208);
				gfx.clipRect(0, 0, 176, 208);
				gfx.fillRect(0, 0, 176, 208);
				gfx.setColor(0x000000);
				gfx.fillRect(0, 0, 176, 22);
				setPenColor(0xFFFFFF);
				gfx.drawString(difficultyName, 174, 5, Graphics.RIGHT | Graphics.TOP);
				// Image 6 stacks four ground strips, each a quarter of its height. The second copy
				// fills the space after the first.
				drawSprite(gfx, 6, 0, 208 - (imageDims[6][1] / 4), 0, (difficulty - 1) * (imageDims[6][1] / 4), 176, imageDims[6][1] / 4, 0);
				drawSprite(gfx, 6, imageDims[6][0], 208 - (imageDims[6][1] / 4), 0, (difficulty - 1) * (imageDims[6][1] / 4), 176, imageDims[6][1] / 4, 0);
				drawSprite(gfx, 18 + (difficulty - 1), panelHeight, 50, 0, 0, 176, 208, 256);
				drawSprite(gfx, 10, 45, 1, 39, 40, 44, 20, 256);
				setPenColor(0xFFFFFF);
				gfx.drawString(trackName, 88, 130, Graphics.HCENTER | Graphics.TOP);
				if(difficulty > unlockedLevel)
				{
					int y = 104;
					gfx.setColor(0x0037D9);
					gfx.setClip(0, 0, 176, 208);
					gfx.clipRect(0, 0, 176, 208);
					gfx.fillRect(0, y - 2, 176, 14);
					setPenColor(0xFFFFFF);
					drawCenteredText("Non disponibile", y);
				}
				gfx.setClip(0, 0, 176, 208);
				gfx.clipRect(0, 0, 176, 208);
				drawSprite(gfx, 10, 4 - (sinTable[wavePhase] >> 6), 4, 9, 20, 11, 14, 0);
				drawSprite(gfx, 10, 80 + (sinTable[wavePhase] >> 6), 4, 9, 20, 11, 14, 1);
				break;
			case 9:
				drawBackground(gfx);
				gfx.setClip(0, 0, 176, 208);
				gfx.clipRect(5, 2, panelWidth + 2, panelHeight + 4);
				panelWidth = 166;
				drawPanel(gfx, 5, 2, panelWidth, panelHeight);
				if(panelHeight >= 182)
				{
					gfx.setClip(0, 0, 176, 208);
					gfx.clipRect(5, 2, panelWidth, panelHeight);
					setPenColor(0xFFFFFF);
					for(short s = 0; s < 3; s++)
					{
						drawCenteredText(menuLines[s], 2 + ((38) * (s + 1)) + 10 * s);
					}
				}
				break;
			case 10:
				drawBackground(gfx);
				gfx.setClip(0, 0, 176, 208);
				gfx.clipRect(5, 2, panelWidth + 2, panelHeight + 4);
				if(panelWidth > 166)
				{
					panelWidth = 166;
				}
				if(panelHeight > 203)
				{
					panelHeight = 203;
				}
				drawPanel(gfx, 5, 2, panelWidth, panelHeight);
				if(panelHeight >= 182)
				{
					gfx.setClip(0, 0, 176, 208);
					gfx.clipRect(5, 2, panelWidth, panelHeight);
					setPenColor(0xFFFFFF);
					if(menuPage == 0)
					{
						for(short s = 0; s < 5; s++)
						{
							if(menuLines[s] == "CONTROLES")
							{
								drawCenteredText(menuLines[s], 2 + ((17) * (s + 1)) + 10 * s);
							}
							else
							{
								drawCenteredText(menuLines[s], 2 + ((17) * (s + 1)) + 10 * s);
							}
						}
						drawHint(154);
					}
					else
					{
						for(short s = 0; s < 4; s++)
						{
							drawCenteredText(menuLines[s], 2 + ((28) * (s + 1)) + 10 * s);
						}
					}
				}
				break;
			case 11:
				drawBackground(gfx);
				gfx.setClip(0, 0, 176, 208);
				gfx.clipRect(5, 2, panelWidth + 2, panelHeight + 4);
				panelWidth = 166;
				drawPanel(gfx, 5, 2, panelWidth, panelHeight);
				if(panelHeight >= 182)
				{
					gfx.setClip(0, 0, 176, 208);
					gfx.clipRect(5, 2, panelWidth, panelHeight);
					setPenColor(0xFFFFFF);
					gfx.drawString(menuLines[0], 88, 30, Graphics.HCENTER | Graphics.TOP);
					for(int i = 1; i < 4; i++)
					{
						drawLeftText(menuLines[i], 12, 2 + ((28) * (i + 1)) + 10 * i);
					}
				}
				break;
			case 14:
				drawBackground(gfx);
				gfx.setClip(0, 0, 176, 208);
				gfx.clipRect(5, 2, panelWidth + 2, panelHeight + 4);
				if(panelWidth > 166)
				{
					panelWidth = 166;
				}
				if(panelHeight > 203)
				{
					panelHeight = 203;
				}
				drawPanel(gfx, 5, 2, panelWidth, panelHeight);
				if(panelHeight >= 182)
				{
					gfx.setClip(0, 0, 176, 208);
					gfx.clipRect(5, 2, panelWidth, panelHeight);
					setPenColor(0xFFFFFF);
					for(int i = 0; i < 5; i++)
					{
						drawCenteredText(menuLines[i], 2 + ((17) * (i + 1)) + 10 * i);
					}
					drawHint(154);
				}
				break;
			case 15:
				drawBackground(gfx);
				gfx.setClip(0, 0, 176, 208);
				gfx.clipRect(5, 2, panelWidth + 2, 208);
				drawPanel(gfx, 5, 2, panelWidth, panelHeight);
				if(panelWidth >= 166)
				{
					// Layout names, with the current one in yellow.
					for(int i = 0; i < Menu.items.length; i++)
					{
						if(phoneModel == i)
						{
							gfx.setColor(0xFFD200);
						}
						else
						{
							gfx.setColor(0xFFFFFF);
						}
						drawCenteredText(Menu.items[i], 2 + ((17) * (i + 1)) + 10 * i + 1);
					}
				}
				break;
			default:
				break;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		painting = false;
	}

	/**
	 * Small hint arrow under a fully grown panel.
	 */
	private final void drawHint(int y)
	{
		if(panelHeight >= 182)
		{
			gfx.setClip(0, 0, 176, 208);
			gfx.clipRect(0, 0, 176, 208);
			drawSprite(gfx, 10, 88, y, 0, 20, 9, 5, 256);
		}
	}

	// roadside sprites on both edges of the road, one per track segment
	private final void drawRoadside(int row, int colorIndex, int rowOffset, int screenBase)
	{
		// Walks the same bands as the road from the same phase. A sprite pair goes at the middle
		// row of each band from band 3 onward that lies outside the checkpoint rows.
		int segment = 0;
		int rowCount = roadOffsets[99] + cameraOffset;
		int roadTop = roadOffsets[0] + (140 - cameraOffset);
		if(rowCount >= 100)
		{
			rowCount = 99;
		}
		int stripe = stripePhase >= trackRows.length ? 1 : 0;
		litRoad = stripe == 0;
		int length;
		do
		{
			length = trackRows[row][segment];
			segment++;
			stripe = 1 - stripe;
		}
		while(length == 0);
		int newSegment = 1;
		for(int r = 0; r < rowCount; r++)
		{
			if(newSegment != 0)
			{
				newSegment = 0;
				int mid = r + length / 2;
				if(mid >= rowCount)
				{
					mid = rowCount - 1;
				}
				if(segment > 2 && (mid < checkStart - 1 || mid > checkEnd + 1))
				{
					// Every other band is skipped, chosen by the first band's colour, so posts
					// stand on one colour only. With litRoad, bands 3, 5, 7 and every band from 9
					// get posts.
					if(litRoad ? segment == 4 || segment == 6 || segment == 8 : segment == 3 || segment == 5 || segment == 7)
					{
						continue;
					}
					// Nearer bands use larger sizes: band 3 gets the smallest and band 7 onward
					// the largest.
					int size = segment - 3;
					if(size > 4)
					{
						size = 4;
					}
					int sprite;
					int srcX;
					int width;
					int height;
					int imageHeight;
					if(difficulty != 2 && difficulty != 3)
					{
						sprite = 38;
						srcX = spriteSrcX[size];
						width = spriteWidth[size];
						height = spriteHeight[size];
						imageHeight = imageDims[sprite][1];
					}
					else
					{
						sprite = 37;
						srcX = altSrcX[size];
						width = altWidth[size];
						height = altHeight[size];
						imageHeight = imageDims[sprite][1];
					}
					// The left post stands one eighth of the road width outside the left edge,
					// mirrored; the right one stands the same distance outside the right edge.
					int leftX = screenBase + rowX[mid] - (roadWidths[mid] >> 3);
					if(checkEnd < 60 || checkStart > 0)
					{
						if(!racing && !finished)
						{
							// The bottom of the sprite sits on the band's middle row, cut from the
							// bottom of the image. Before the race it is lowered with the intro
							// slide.
							drawSprite(gfx, sprite, leftX, roadTop + mid - height + 208 - heightOffset, srcX, imageHeight - height, width, height, 257);
						}
						else
						{
							drawSprite(gfx, sprite, leftX, roadTop + mid - height, srcX, imageHeight - height, width, height, 257);
						}
						int rightX = screenBase + rowX[mid] + roadWidths[mid] + (roadWidths[mid] >> 3);
						if(!racing && !finished)
						{
							drawSprite(gfx, sprite, rightX, roadTop + mid - height + 208 - heightOffset, srcX, imageHeight - height, width, height, 256);
						}
						else
						{
							drawSprite(gfx, sprite, rightX, roadTop + mid - height, srcX, imageHeight - height, width, height, 256);
						}
					}
				}
			}
			if(--length <= 0)
			{
				newSegment = 1;
				stripe = 1 - stripe;
				length = trackRows[row][segment];
				segment++;
			}
		}
	}

	/**
	 * Applies one track or spawn event. Type 50 sets the curve target and starts a lane blend to
	 * layout offset, 100 arms the ramp, 10 starts a checkpoint 2 * distance rows deep, 5 spawns
	 * the rival, and 6 does nothing. Any other type spawns a car of that mode in the first free
	 * slot.
	 */
	private final void triggerEvent(short type, short distance, short offset)
	{
		if(type == 50)
		{
			targetCurve = distance;
			laneIndex = offset;
			laneMove = 0;
			return;
		}
		if(type == 100)
		{
			nitroArmed = true;
			hitX = distance;
			hitY = offset + 5;
			return;
		}
		if(type == 10)
		{
			checkpointDone = false;
			checkEnd = 0;
			checkStart = -distance * 2;
			targetNear = false;
			inView = false;
			drawnCount = 0;
			return;
		}
		if(type == 5)
		{
			rival.state = 0;
			rival.mode = 5;
			rival.pjump = distance;
			rival.offset = offset;
			// Two steps place the rival before it is drawn.
			rival.step();
			rival.step();
			return;
		}
		if(type == 6)
		{
			return;
		}
		// With no free slot, or for a pickup type 3 or 4 in modes 0 and 2, the event is dropped.
		boolean found = false;
		int slot = 0;
		for(int i = 0; i < 4; i++)
		{
			if(cars[i].state == 2)
			{
				found = true;
				slot = i;
				break;
			}
		}
		if((mode == 2 || mode == 0) && (type == 4 || type == 3))
		{
			found = false;
		}
		if(!found)
		{
			return;
		}
		cars[slot].state = 0;
		cars[slot].mode = type;
		cars[slot].pjump = distance;
		if(type == 5)
		{
			cars[slot].offset = offset + 10;
		}
		else
		{
			cars[slot].offset = offset - 10;
		}
		// A type-0 car spawned as the last record of a stage gets jumpTimer 1, and in mode 1
		// pickups then wait 500.
		if(type == 0 && trackData[trackOffset + 4] == -1)
		{
			cars[slot].jumpTimer = 1;
			if(mode == 1)
			{
				pulseTimer = 500;
			}
		}
		else
		{
			cars[slot].jumpTimer = 0;
		}
		// The first step places the new car.
		cars[slot].step();
	}

	/**
	 * Turns contact with a stepped car into its effect. A mode-0 obstacle counts once per lap and
	 * record; other modes need lateral overlap with the car at x 88. Both set a 3-tick cooldown.
	 */
	private final void handleCarHit(Jumper car)
	{
		if(car.mode == 0 && car.timer <= 0)
		{
			if(lastBoundary == lap && lastTrack == trackOffset)
			{
				return;
			}
			pendingEvent = car.mode;
			hitCooldown = 3;
			lastBoundary = lap;
			lastTrack = trackOffset;
		}
		else if(Math.abs(88 - car.x) < playerCar.spriteOffset + car.hitHalfWidth && car.timer <= 0)
		{
			pendingEvent = car.mode;
			hitCooldown = 3;
		}
		if(pendingEvent == 0)
		{
			// Obstacle in modes 2 and 3: a refuel of (pjump + 2) * 16 arrives 5 ticks later, so
			// pjump 3 gives 80, shown as 5 on the HUD. Then 45 ticks must pass before another.
			if(rockCooldown == 0 && (mode == 3 || mode == 2))
			{
				playSound(12);
				bumpTimer = 1;
				refuelAmount = (car.pjump + 2) * 16;
				refuelTimer = 5;
				rockCooldown = 45;
			}
			pendingEvent = -1;
		}
		else if(pendingEvent == 1)
		{
			// Pickup 1 readies a turbo and shows its key hint once per race.
			playSound(8);
			turboReady = true;
			pitTime = 0;
			car.state = 3;
			pendingEvent = -1;
			if(!turboHintShown)
			{
				turboHintShown = true;
				turboHintTimer = 20;
			}
		}
		else if(pendingEvent == 3)
		{
			// Pickup 3 adds 80 fuel and frees the slot.
			playSound(8);
			fuel += 80;
			car.state = 2;
			pendingEvent = -1;
		}
		else if(pendingEvent == 4)
		{
			// Pickup 4 adds 3 shots up to a maximum of 5 and brings the ammo HUD back.
			playSound(8);
			ammo += 3;
			if(ammo > 5)
			{
				ammo = 5;
			}
			reloadTimer = 0;
			car.state = 3;
			pendingEvent = -1;
			if(!ammoHintShown)
			{
				ammoHintShown = true;
				ammoHintTimer = 20;
			}
		}
		// The fuel cap keeps the HUD at two digits.
		if(fuel > 1584)
		{
			fuel = 1584;
		}
	}

	/**
	 * Resolves contact with the rival, but only while the player is not sliding fast sideways
	 * (lateralSpeed under 20) and the rival is neither gone nor hit.
	 */
	private final void checkCollisions()
	{
		if(rival.state != 2 && !rival.hit && Math.abs(playerCar.lateralSpeed) < 20)
		{
			int gap = Math.abs(88 - rival.x);
			if(gap < playerCar.spriteOffset + Jumper.halfWidths[rival.size])
			{
				int overlap = playerCar.spriteOffset + rival.hitHalfWidth - gap + 1;
				int reach;
				// Contact range along the road, rival.timer below reach, is larger during turbo:
				// 140 or 180 by car, 80 otherwise.
				if(pitting)
				{
					if(carType == 0)
					{
						reach = 140;
					}
					else
					{
						reach = 180;
					}
				}
				else
				{
					reach = 80;
				}
				if(rival.timer < reach)
				{
					playSound(1);
					// Deep contact is a ram: turbo is cancelled, speed drops by 10 (not below 0),
					// the rival is pushed, and its timer rises by 80, which puts it beyond the 80
					// reach.
					if(rival.timer > 30)
					{
						pendingEvent = 7;
						if(pitting)
						{
							pitting = false;
							playerCar.maxSpeed--;
							turboAnim = 0;
							turboSoundOn = false;
							stopSound(0);
						}
						playerCar.speed -= 10;
						rival.computeGauge(rival.x);
						rival.timer += 80;
						if(playerCar.speed < 0)
						{
							playerCar.speed = 0;
						}
					}
					else if(88 > rival.x)
					{
						// Side contact pushes the car away by half the overlap. On spawns where
						// frameCounter is a multiple of 3, the push is a third when steering into
						// the rival and 1.5 times otherwise: overlap 10 gives 5, then 1 or 7. The
						// rival moves the other way unless the car is in the gate.
						int push = (carType / 2 + 1) * overlap / 2;
						if(frameCounter % 3 == 0)
						{
							if(turnLeft == 1)
							{
								push /= 3;
							}
							else
							{
								push = push * 3 / 2;
							}
						}
						if(!targetNear)
						{
							rival.computeGauge(rival.x - push);
						}
						playerCar.posX += push;
						pendingEvent = 5;
					}
					else
					{
						int push = (carType / 2 + 1) * overlap / 2;
						if(frameCounter % 3 == 0)
						{
							if(turnRight == 1)
							{
								push /= 3;
							}
							else
							{
								push = push * 3 / 2;
							}
						}
						if(!targetNear)
						{
							rival.computeGauge(rival.x + push);
						}
						playerCar.posX -= push;
						pendingEvent = 6;
					}
				}
			}
		}
	}

	/**
	 * Returns the bomb to the start of its cycle with a 90-tick delay.
	 */
	public static final void resetBomb()
	{
		bombHolder = 0;
		bombCountdown = 11;
		bombTicks = 0;
		bombDelay = 90;
		bombY = -28;
		bombState = 0;
	}

	/**
	 * Repeats only the steering keys, by layout: left is code -3, plus 4 and 5 in layouts 1 to 3;
	 * right is -4, plus 6 in layouts 1 to 3.
	 */
	protected final void keyRepeated(int keyCode)
	{
		if((phoneModel == 0 && keyCode == -3) ||
		   (phoneModel == 1 && (keyCode == -3 || keyCode == KEY_NUM4 || keyCode == KEY_NUM5)) ||
		   (phoneModel == 2 && (keyCode == -3 || keyCode == KEY_NUM4 || keyCode == KEY_NUM5)) ||
		   (phoneModel == 3 && (keyCode == -3 || keyCode == KEY_NUM4 || keyCode == KEY_NUM5)) ||
		   (phoneModel == 4 && keyCode == -3))
		{
			keyPressed(keyCode);
		}
		else if((phoneModel == 0 && keyCode == -4) ||
				(phoneModel == 1 && (keyCode == -4 || keyCode == KEY_NUM6)) ||
				(phoneModel == 2 && (keyCode == -4 || keyCode == KEY_NUM6)) ||
				(phoneModel == 3 && (keyCode == -4 || keyCode == KEY_NUM6)) ||
				(phoneModel == 4 && keyCode == -4))
		{
			keyPressed(keyCode);
		}
	}

	/**
	 * Handles a press for the current gameState on the UI thread, changing the same fields the
	 * game thread reads. Codes -5, 5, -6 and -7 confirm on most screens, -1 or 2 moves up, and -2
	 * or 8 moves down.
	 */
	protected final void keyPressed(int keyCode)
	{
		switch(gameState)
		{
		case 0:
			// The first press skips the title intro to its end positions.
			if(bgX < 105)
			{
				panelWidth = 44;
				panelHeight = 46;
				selection = 20;
				transitionPhase = 10;
				bgX = 105;
			}
			else
			{
				if(keyCode == -3 || keyCode == KEY_NUM4)
				{
					startIndex--;
					if(startIndex < 0)
					{
						startIndex = 4;
					}
				}
				else if(keyCode == -4 || keyCode == KEY_NUM6)
				{
					startIndex++;
					if(startIndex > 4)
					{
						startIndex = 0;
					}
				}
				else if(keyCode == -5 || keyCode == KEY_NUM5 || keyCode == -7 || keyCode == -6)
				{
					if(startIndex == 0)
					{
						gameState = 7;
					}
					else if(startIndex == 1)
					{
						gameState = 10;
						menuState = 0;
					}
					else if(startIndex == 2)
					{
						gameState = 14;
					}
					else if(startIndex == 3)
					{
						gameState = 15;
					}
					else
					{
						gameState = 3;
					}
					panelWidth = 0;
					panelHeight = 0;
					selection = 0;
					transitionPhase = 0;
					animStep = 0;
				}
			}
			break;
		case 1:
			// Race keys act only while racing and while an empty tank has not locked them.
			if(racing && !resetPending)
			{
				// The previous key is released first, since only one is tracked.
				if(keyHeld)
				{
					keyReleased(heldKey);
				}
				heldKey = keyCode;
				keyHeld = true;
				if((phoneModel == 0 && keyCode == -3) ||
				   (phoneModel == 1 && (keyCode == -3 || keyCode == KEY_NUM4 || keyCode == KEY_NUM5)) ||
				   (phoneModel == 2 && (keyCode == -3 || keyCode == KEY_NUM4 || keyCode == KEY_NUM5)) ||
				   (phoneModel == 3 && (keyCode == -3 || keyCode == KEY_NUM4 || keyCode == KEY_NUM5)) ||
				   (phoneModel == 4 && keyCode == -3))
				{
					// A fresh press records its time; holding turns one way and cancels the other.
					if(turnLeft == 0)
					{
						leftPressedAt = System.currentTimeMillis();
						leftHoldTicks = 0;
						blinkIndex = 0;
					}
					turnLeft = 1;
					turnRight = 0;
				}
				else if((phoneModel == 0 && keyCode == -4) ||
						(phoneModel == 1 && (keyCode == -4 || keyCode == KEY_NUM6)) ||
						(phoneModel == 2 && (keyCode == -4 || keyCode == KEY_NUM6)) ||
						(phoneModel == 3 && (keyCode == -4 || keyCode == KEY_NUM6)) ||
						(phoneModel == 4 && keyCode == -4))
				{
					if(turnRight == 0)
					{
						rightPressedAt = System.currentTimeMillis();
						rightHoldTicks = 0;
						blinkIndex = 0;
					}
					turnRight = 1;
					turnLeft = 0;
				}
				else if((phoneModel == 0 && keyCode == KEY_NUM0) || (phoneModel == 1 && keyCode == KEY_NUM2) || (phoneModel == 2 && keyCode == KEY_NUM2) || (phoneModel == 3 && keyCode == KEY_NUM2) || (phoneModel == 4 && keyCode == KEY_NUM5))
				{
					// Fires only with no projectile in flight and ammo left; the projectile starts
					// at the car centre, just above the car.
					if(!shooting && ammo > 0)
					{
						shooting = true;
						shotsFired++;
						ammo--;
						hitProjX = 88;
						hitProjY = (short) (playerCar.posY - 7);
						hitIndex = 0;
						lastX = playerCar.posX;
						savedOut = (short) laneIndex;
						playSound(4);
					}
				}
				else if((phoneModel == 0 && (keyCode == -1 || keyCode == KEY_NUM2)) || (phoneModel == 1 && (keyCode == -1 || keyCode == KEY_NUM3)) || (phoneModel == 2 && (keyCode == -1 || keyCode == KEY_NUM3)) || (phoneModel == 3 && (keyCode == -1 || keyCode == KEY_NUM3)) || (phoneModel == 4 && (keyCode == -1 || keyCode == KEY_NUM7)))
				{
					// Turbo raises the top speed unless the car is off the track, sets the speed
					// to it at once and starts a looping sound.
					if(turboReady)
					{
						pitting = true;
						turboAnim = 0;
						if(!playerCar.offTrack)
						{
							if(carType == 0)
							{
								playerCar.maxSpeed = 69;
							}
							else
							{
								playerCar.maxSpeed = 83;
							}
						}
						playerCar.speed = playerCar.maxSpeed;
						if(!turboSoundOn)
						{
							playSoundEffect(0, 100);
							turboSoundOn = true;
						}
					}
				}
				else if((phoneModel == 0 && keyCode == -2) || (phoneModel == 1 && (keyCode == -2 || keyCode == KEY_NUM8)) || (phoneModel == 2 && (keyCode == -2 || keyCode == KEY_NUM8)) || (phoneModel == 3 && (keyCode == -2 || keyCode == KEY_NUM8)) || (phoneModel == 4 && keyCode == -2))
				{
					// Braking cancels a running turbo. The brake sound is skipped on the ramp
					// (nitroLevel 8 to 12) and is not restarted while it still plays.
					if(pitting)
					{
						pitting = false;
						playerCar.maxSpeed--;
						turboAnim = 0;
						turboSoundOn = false;
						stopSound(0);
					}
					if(fireLock == 0 && (nitroLevel < 8 || nitroLevel > 12))
					{
						if(brakeSoundOn)
						{
							if(sounds[3].getState() == Sound.SOUND_STOPPED)
							{
								playSound(3);
								brakeSoundOn = true;
							}
						}
						else
						{
							playSound(3);
							brakeSoundOn = true;
						}
					}
					fireLock = 1;
				}
				// -7 pauses the race whichever race key branch ran above.
				if(keyCode == -7)
				{
					gameState = 2;
					selection = 0;
					panelHeight = 0;
					panelWidth = 0;
					stopAllSounds();
				}
				break;
			}
			// Outside a race, or while locked, presses are ignored.
			return;
		case 2:
			if(keyCode == -1 || keyCode == KEY_NUM2)
			{
				selection--;
			}
			else if(keyCode == -2 || keyCode == KEY_NUM8)
			{
				selection++;
			}
			else if(keyCode == -5 || keyCode == KEY_NUM5 || keyCode == -7 || keyCode == -6)
			{
				// Resumes, leaves to the title, or toggles sound.
				if(selection == 0)
				{
					panelWidth = 0;
					panelHeight = 0;
					selection = 0;
					gameState = 1;
				}
				else if(selection == 2)
				{
					resetScene();
					playSound(9);
					gameState = 0;
					bgX = -55;
					panelWidth = -28;
					panelHeight = 74;
					selection = 0;
					transitionPhase = 0;
					animStep = 0;
					bounceOffset = 0;
					menuState = 0;
					startIndex = 0;
				}
				else
				{
					soundOn = (short) (1 - soundOn);
					if(soundOn == 0)
					{
						stopAllSounds();
					}
				}
			}
			break;
		case 5:
			// Career losses return to the title; arcade losses go to statistics.
			if(keyCode == -5 || keyCode == KEY_NUM5 || keyCode == -7 || keyCode == -6)
			{
				if(careerMode)
				{
					resetScene();
					playSound(9);
					gameState = 0;
					panelWidth = -28;
					panelHeight = 74;
					selection = 0;
					transitionPhase = 0;
					animStep = 0;
					bounceOffset = 0;
					menuState = 0;
					startIndex = 0;
					bgX = -55;
				}
				else
				{
					gameState = 11;
					for(int i = 0; i < 6; i++)
					{
						menuLines[i] = "";
					}
					selection = 0;
					panelHeight = 0;
					panelWidth = 0;
				}
			}
			break;
		case 6:
			// Accepted once the win animation's panelWidth has reached 58.
			if((keyCode == -5 || keyCode == KEY_NUM5 || keyCode == -7 || keyCode == -6) && panelWidth >= 58)
			{
				if(careerMode)
				{
					gameState = 9;
					messageRead = 0;
					messageTicks = 0;
					if(level <= 8)
					{
						menuState = 2;
					}
					else
					{
						menuState = 0;
					}
				}
				else
				{
					gameState = 11;
					for(int i = 0; i < 6; i++)
					{
						menuLines[i] = "";
					}
					selection = 0;
					panelHeight = 0;
					panelWidth = 0;
				}
			}
			break;
		case 7:
			if(keyCode == -1 || keyCode == KEY_NUM2)
			{
				selection--;
				playSound(15);
			}
			else if(keyCode == -2 || keyCode == KEY_NUM8)
			{
				selection++;
				playSound(15);
			}
			else
			{
				switch(menuState)
				{
				// The welcome is acknowledged: go to the hub and clear the first-career flag.
				case -1:
					menuState = 2;
					if(messageRead != 1)
					{
						messageTime = System.currentTimeMillis();
					}
					information = false;
					panelWidth = 0;
					panelHeight = 0;
					selection = 0;
					break;
				case 0:
					if(keyCode == -5 || keyCode == KEY_NUM5 || keyCode == -7 || keyCode == -6)
					{
						switch(selection)
						{
						// Arcade starts on track 1; career keeps the arcade ammo and turbo so they
						// can be restored later.
						case 0:
							gameState = 8;
							difficulty = 1;
							difficultyEntered = true;
							careerMode = false;
							panelWidth = 0;
							panelHeight = 0;
							selection = 0;
							break;
						case 1:
							careerMode = true;
							menuState = 1;
							panelWidth = 0;
							panelHeight = 0;
							selection = 0;
							savedBoost = ammo;
							savedTurbo = turboReady;
							break;
						case 2:
							soundOn = (short) (1 - soundOn);
							if(soundOn == 0)
							{
								stopAllSounds();
							}
							break;
						default:
							break;
						}
						playSound(16);
					}
					break;
				case 1:
					if(keyCode == -5 || keyCode == KEY_NUM5 || keyCode == -7 || keyCode == -6)
					{
						switch(selection)
						{
						case 0:
							// Continuing starts a new career while information is still set.
							if(information)
							{
								turboBought = 0;
								ammoBought = 0;
								menuState = -1;
								level = 0;
								turboReady = false;
								ammo = 0;
								money = 100;
								carBought = 0;
								carUsed = 0;
								carType = 0;
								saveSettings();
							}
							else
							{
								menuState = 2;
								turboReady = false;
								ammo = 0;
							}
							break;
						case 1:
							turboBought = 0;
							ammoBought = 0;
							menuState = -1;
							level = 0;
							turboReady = false;
							ammo = 0;
							money = 100;
							carBought = 0;
							carUsed = 0;
							carType = 0;
							saveSettings();
							break;
						case 2:
							menuState = 0;
							break;
						default:
							break;
						}
						panelWidth = 0;
						panelHeight = 0;
						selection = 0;
						playSound(16);
					}
					break;
				case 2:
					if(keyCode == -5 || keyCode == KEY_NUM5 || keyCode == -7 || keyCode == -6)
					{
						// The message opens only after it has appeared; going back restores the
						// arcade ammo and turbo.
						if(selection == 0 && messageRead == 1)
						{
							menuState = 4;
						}
						else if(selection == 1)
						{
							menuState = 3;
						}
						else if(selection == 2)
						{
							menuState = 0;
							careerMode = false;
							ammo = savedBoost;
							turboReady = savedTurbo;
						}
						panelWidth = 0;
						panelHeight = 0;
						selection = 0;
						playSound(16);
					}
					break;
				case 3:
					if(keyCode == -5 || keyCode == KEY_NUM5 || keyCode == -7 || keyCode == -6)
					{
						if(selection == 0)
						{
							// Buying needs 1600 and selects the new car, and later presses switch
							// cars. Ammo and turbo can each be bought for 300 once until the next
							// mission start uses them.
							if(carBought == 0 && money >= 1600)
							{
								money -= 1600;
								carBought = 1;
								carUsed = 1;
								carType = 1;
								saveSettings();
								playSound(16);
							}
							else if(carBought == 1)
							{
								carUsed = (short) (1 - carUsed);
								carType = (short) (carUsed == 0 ? 0 : 1);
								saveSettings();
								playSound(16);
							}
						}
						else if(selection == 1 && ammoBought == 0 && money >= 300)
						{
							money -= 300;
							ammoBought = 3;
							saveSettings();
							playSound(16);
						}
						else if(selection == 2 && turboBought == 0 && money >= 300)
						{
							turboBought = 1;
							money -= 300;
							pitTime = 0;
							saveSettings();
							playSound(16);
						}
						else if(selection == 3)
						{
							menuState = 2;
							panelWidth = 0;
							panelHeight = 0;
							selection = 0;
						}
					}
					break;
				case 4:
					if(keyCode == -5 || keyCode == KEY_NUM5 || keyCode == -7 || keyCode == -6)
					{
						if(selection == 1)
						{
							menuState = 2;
						}
						else
						{
							menuState = 5;
						}
						panelWidth = 0;
						panelHeight = 0;
						selection = 0;
						playSound(16);
					}
					break;
				case 5:
					if(keyCode == -5 || keyCode == KEY_NUM5 || keyCode == -7 || keyCode == -6)
					{
						if(selection == 1)
						{
							menuState = 4;
						}
						else
						{
							menuState = 6;
						}
						panelWidth = 0;
						panelHeight = 0;
						selection = 0;
						playSound(16);
					}
					break;
				case 6:
					if(keyCode == -5 || keyCode == KEY_NUM5 || keyCode == -7 || keyCode == -6)
					{
						// The first mission of a first run shows the controls first. Both paths
						// set redrawRequested so the race rebuilds for this mission.
						if(!firstRun)
						{
							gameState = 1;
							menuState = 2;
						}
						else
						{
							gameState = 10;
						}
						redrawRequested = true;
						panelWidth = 0;
						panelHeight = 0;
						selection = 0;
						playSound(16);
					}
					break;
				default:
					break;
				}
			}
			break;
		case 8:
			// 0 goes back to the main menu.
			if(keyCode == KEY_NUM0)
			{
				selection = 0;
				panelHeight = 0;
				panelWidth = 0;
				gameState = 7;
				menuState = 0;
				return;
			}
			// A new slide starts only when the carousel is at rest.
			if(turnRight != 1 && turnLeft != 1)
			{
				if(keyCode == -3 || keyCode == KEY_NUM4)
				{
					playSound(15);
					turnLeft = 1;
				}
				else if(keyCode == -4 || keyCode == KEY_NUM6)
				{
					playSound(15);
					turnRight = 1;
				}
				else if((keyCode == -5 || keyCode == KEY_NUM5 || keyCode == -7 || keyCode == -6) && unlockedLevel >= difficulty)
				{
					if(difficulty > 1)
					{
						trackOffset = stageStartOffsets[difficulty - 2];
					}
					else
					{
						trackOffset = 0;
					}
					playSound(16);
					// A track already beaten starts straight away; otherwise its goal screen comes
					// first.
					if(!careerMode && unlockedLevel > difficulty)
					{
						redrawRequested = true;
						gameState = 1;
						mode = 3;
						menuState = 0;
					}
					else
					{
						gameState = 7;
						mode = 3;
						menuState = 6;
					}
					panelWidth = 0;
					panelHeight = 0;
				}
				break;
			}
			return;
		case 9:
			if(keyCode == -5 || keyCode == KEY_NUM5 || keyCode == -7 || keyCode == -6)
			{
				// Page 0 leads to page 1. Later pages go to the hub, or after the final mission to
				// the title, with level 0 and at least 100 money.
				if(menuState >= 1)
				{
					resetScene();
					if(level <= 8)
					{
						gameState = 7;
						menuState = 2;
						playSound(17);
						panelWidth = 0;
						panelHeight = 0;
						selection = 0;
					}
					else
					{
						bgX = -55;
						gameState = 0;
						level = 0;
						if(money < 100)
						{
							money = 100;
						}
						playSound(9);
						panelWidth = -28;
						panelHeight = 74;
						selection = 0;
						transitionPhase = 0;
						animStep = 0;
						bounceOffset = 0;
						menuState = 0;
						startIndex = 0;
					}
					saveSettings();
				}
				else
				{
					menuState = 1;
				}
			}
			break;
		case 10:
			if(keyCode == -1 || keyCode == KEY_NUM2)
			{
				selection--;
			}
			else if(keyCode == -2 || keyCode == KEY_NUM8)
			{
				selection++;
			}
			else if(keyCode == -5 || keyCode == KEY_NUM5 || keyCode == -7 || keyCode == -6)
			{
				// Page 0 flips to the hint page. Leaving the hint page returns to the title, or to
				// the race when the screen was reached from a mission start.
				if(menuPage == 1)
				{
					selection = 0;
					panelHeight = 0;
					panelWidth = 0;
					menuPage = 0;
					if(firstRun && menuState != 0)
					{
						menuState = 1;
					}
					firstRun = false;
					if(menuState == 0)
					{
						bgX = -55;
						gameState = 0;
						panelWidth = -28;
						panelHeight = 74;
						selection = 0;
						transitionPhase = 0;
						animStep = 0;
						bounceOffset = 0;
						menuState = 0;
						startIndex = 0;
					}
					else
					{
						gameState = 1;
					}
					menuState = 0;
				}
				else
				{
					menuPage = 1;
					selection = 0;
				}
			}
			break;
		case 11:
			if(keyCode == -1 || keyCode == KEY_NUM2)
			{
				selection--;
			}
			else if(keyCode == -2 || keyCode == KEY_NUM8)
			{
				selection++;
			}
			else if(keyCode == -5 || keyCode == KEY_NUM5 || keyCode == -7 || keyCode == -6)
			{
				resetScene();
				// Statistics after an arcade loss lead to a random hint page; otherwise they lead
				// to the title.
				if(menuPage != 2)
				{
					bgX = -55;
					gameState = 0;
					panelWidth = -28;
					panelHeight = 74;
					selection = 0;
					transitionPhase = 0;
					animStep = 0;
					bounceOffset = 0;
					menuState = 0;
					startIndex = 0;
					playSound(9);
				}
				else
				{
					gameState = 10;
					if(Math.abs(random.nextInt() % 2) == 0)
					{
						menuPage = 1;
					}
					else
					{
						menuPage = 3;
					}
					menuState = 0;
					panelHeight = 0;
					panelWidth = 0;
				}
			}
			break;
		case 13:
			gameState = 3;
			break;
		case 14:
			if(keyCode == -1 || keyCode == KEY_NUM2)
			{
				selection--;
			}
			else if(keyCode == -2 || keyCode == KEY_NUM8)
			{
				selection++;
			}
			else if(keyCode == -5 || keyCode == KEY_NUM5 || keyCode == -7 || keyCode == -6)
			{
				gameState = 0;
				bgX = -55;
				panelWidth = -28;
				panelHeight = 74;
				selection = 0;
				transitionPhase = 0;
				animStep = 0;
				bounceOffset = 0;
				menuState = 0;
				startIndex = 0;
			}
			break;
		case 15:
			// The layout list wraps; confirming goes to the title, sets up controls and saves the
			// choice.
			if(keyCode == -1 || keyCode == KEY_NUM2)
			{
				if(phoneModel > 0)
				{
					phoneModel--;
				}
				else
				{
					phoneModel = Menu.items.length - 1;
				}
			}
			else if(keyCode == -2 || keyCode == KEY_NUM8)
			{
				if(phoneModel < Menu.items.length - 1)
				{
					phoneModel++;
				}
				else
				{
					phoneModel = 0;
				}
			}
			else if(keyCode == -5 || keyCode == KEY_NUM5)
			{
				bgX = -55;
				gameState = 0;
				panelWidth = -28;
				panelHeight = 74;
				selection = 0;
				transitionPhase = 0;
				animStep = 0;
				bounceOffset = 0;
				menuState = 0;
				startIndex = 0;
				if(layoutPending)
				{
					layoutPending = false;
					setupControls();
					gameState = 0;
					startIndex = 0;
					playSound(9);
					bgX = -55;
				}
				else
				{
					setupControls();
				}
				saveSettings();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Configures a career mission: track level / 2 + 1 (4 for the last mission), lap count, ammo,
	 * fuel and a mode cycling 1, 3, 2, 0. It then applies garage purchases. Level 5 gives track 3,
	 * 3 laps, 2 shots and mode 3.
	 */
	private final void setupLevel()
	{
		if(level < 8)
		{
			difficulty = (short) (level / 2 + 1);
		}
		else
		{
			difficulty = 4;
		}
		if(difficulty > 1)
		{
			trackOffset = stageStartOffsets[difficulty - 2];
		}
		else
		{
			trackOffset = 0;
		}
		turboReady = false;
		targetScore = 10;
		switch(level)
		{
		case 0:
			laps = 1;
			ammo = 0;
			fuel = 160;
			mode = 1;
			break;
		case 1:
			laps = 3;
			ammo = 2;
			mode = 3;
			break;
		case 2:
			laps = 2;
			ammo = 0;
			mode = 2;
			break;
		case 3:
			laps = 1;
			ammo = 0;
			mode = 0;
			fuel = 720;
			break;
		case 4:
			laps = 1;
			ammo = 0;
			fuel = 160;
			mode = 1;
			break;
		case 5:
			laps = 3;
			ammo = 2;
			mode = 3;
			break;
		case 6:
			laps = 2;
			ammo = 0;
			mode = 2;
			break;
		case 7:
			laps = 1;
			ammo = 0;
			fuel = 880;
			mode = 0;
			break;
		case 8:
			laps = 3;
			ammo = 4;
			mode = 3;
			targetScore = 15;
			break;
		default:
			break;
		}
		// Bought ammo adds up to a maximum of 5, and a bought turbo is made ready. The bomb run
		// gets no shots and keeps the bought ammo for the next mission, while the turbo purchase
		// is used up either way.
		ammo += ammoBought;
		if(ammo > 5)
		{
			ammo = 5;
		}
		turboReady = turboBought != 0;
		if(mode == 2)
		{
			ammo = 0;
		}
		else
		{
			ammoBought = 0;
		}
		turboBought = 0;
		saveSettings();
	}

	/**
	 * Rebuilds the race while keeping ammo and turbo across resetGame, lets career missions set
	 * their own values, then recolours the horizon for the track.
	 */
	private final void restartRace()
	{
		short keptAmmo = ammo;
		boolean keptTurbo = turboReady;
		resetGame();
		turboReady = keptTurbo;
		ammo = keptAmmo;
		if(careerMode)
		{
			setupLevel();
		}
		renderBackground(difficulty);
		System.gc();
		redrawRequested = false;
	}

	/**
	 * Returns to a clean race state when leaving for a menu.
	 */
	private final void resetScene()
	{
		bgX = -55;
		resetGame();
		System.gc();
	}

	/**
	 * Clears held-key state by layout. On track selection, steering releases are ignored so a
	 * started slide finishes. Releasing the turbo key ends a running turbo.
	 */
	protected final void keyReleased(int keyCode)
	{
		keyHeld = false;
		if(gameState != 8)
		{
			if((phoneModel == 0 && keyCode == -3) ||
			   (phoneModel == 1 && (keyCode == -3 || keyCode == KEY_NUM4 || keyCode == KEY_NUM5)) ||
			   (phoneModel == 2 && (keyCode == -3 || keyCode == KEY_NUM4 || keyCode == KEY_NUM5)) ||
			   (phoneModel == 3 && (keyCode == -3 || keyCode == KEY_NUM4 || keyCode == KEY_NUM5)) ||
			   (phoneModel == 4 && keyCode == -3))
			{
				turnLeft = 0;
				leftPressedAt = 0L;
				leftHoldTicks = 0;
				blinkIndex = 0;
			}
			else if((phoneModel == 0 && keyCode == -4) ||
					(phoneModel == 1 && (keyCode == -4 || keyCode == KEY_NUM6)) ||
					(phoneModel == 2 && (keyCode == -4 || keyCode == KEY_NUM6)) ||
					(phoneModel == 3 && (keyCode == -4 || keyCode == KEY_NUM6)) ||
					(phoneModel == 4 && keyCode == -4))
			{
				turnRight = 0;
				rightPressedAt = 0L;
				rightHoldTicks = 0;
				blinkIndex = 0;
			}
			else if((phoneModel == 0 && keyCode == -2) ||
					(phoneModel == 1 && (keyCode == -2 || keyCode == KEY_NUM8)) ||
					(phoneModel == 2 && (keyCode == -2 || keyCode == KEY_NUM8)) ||
					(phoneModel == 3 && (keyCode == -2 || keyCode == KEY_NUM8)) ||
					(phoneModel == 4 && keyCode == -2))
			{
				fireLock = 0;
				brakeSoundOn = false;
			}
			else if(((phoneModel == 0 && (keyCode == -1 || keyCode == KEY_NUM2)) ||
					 (phoneModel == 1 && (keyCode == -1 || keyCode == KEY_NUM3)) ||
					 (phoneModel == 2 && (keyCode == -1 || keyCode == KEY_NUM3)) ||
					 (phoneModel == 3 && (keyCode == -1 || keyCode == KEY_NUM3)) ||
					 (phoneModel == 4 && (keyCode == -1 || keyCode == KEY_NUM7))) && pitting)
			{
				pitting = false;
				playerCar.maxSpeed--;
				turboAnim = 0;
				turboSoundOn = false;
				stopSound(0);
			}
		}
	}

	/**
	 * Stops the run loop through paused and destroyed, saves settings, and drops the large tables
	 * and images.
	 */
	final void releaseResources()
	{
		paused = true;
		destroyed = true;
		saveSettings();
		stopAllSounds();
		soundData = null;
		sounds = null;
		cars = null;
		random = null;
		sinTable = null;
		cosTable = null;
		playerCar = null;
		rival = null;
		pixelIndex = null;
		pixelRow = null;
		paletteTable = null;
		for(int i = 0; i < 48; i++)
		{
			images[i] = null;
			imageDims[i] = null;
		}
		images = null;
		imageDims = null;
		System.gc();
	}

	// scrolling checkerboard behind the menus
	private final void drawBackground(Graphics g)
	{
		g.setClip(0, 0, 176, 208);
		g.clipRect(0, 0, 176, 208);
		g.setColor(0x888888);
		// Two 16-pixel squares per 32-pixel cell, shifted diagonally by one pixel per call. A
		// 16-pixel shift maps the pattern onto itself, so resetting at -16 is seamless.
		for(int i = 0; i < (getHeight() / 32) + 1; i++)
		{
			for(int j = 0; j < (getWidth() / 32) + 2; j++)
			{
				g.fillRect((j * 32) + bgOffset, (i * 32) + bgOffset, 16, 16);
				g.fillRect(16 + (j * 32) + bgOffset, 16 + (i * 32) + bgOffset, 16, 16);
			}
		}
		bgOffset--;
		if(bgOffset == -16)
		{
			bgOffset = 0;
		}
	}

	private final void drawLeftText(String text, int x, int y)
	{
		gfx.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
	}

	private final void drawCenteredText(String text, int y)
	{
		gfx.drawString(text, 88, y, Graphics.HCENTER | Graphics.TOP);
	}

	private final void setPenColor(int color)
	{
		gfx.setColor(color);
	}

	/**
	 * Draws a panel with a black frame, an orange inner line and a blue face. w is reduced by 2
	 * first, so the frame ends at x + w - 2.
	 */
	private final void drawPanel(Graphics g, int x, int y, int w, int h)
	{
		w -= 2;
		g.setColor(0x000000);
		g.fillRect(x, y, w - 3, 4);
		g.fillRect(x + w - 4, y + 1, 4, h - 3);
		g.fillRect(x, y, 4, h - 3);
		g.fillRect(x + 3, y + h - 5, w - 5, 5);
		g.fillRect(x + 2, y + h - 2, 1, 1);
		g.setColor(0xFF4300);
		g.fillRect(x + 1, y + 1, w - 4, 1);
		g.fillRect(x + w - 3, y + 2, 1, h - 4);
		g.fillRect(x + 2, y + h - 4, w - 4, 2);
		g.fillRect(x + 1, y + 1, 1, h - 4);
		g.fillRect(x + 2, y + 2, 1, 1);
		g.fillRect(x + w - 4, y + 2, 1, 1);
		g.fillRect(x + 2, y + h - 5, 1, 1);
		g.setColor(0x0037D9);
		g.fillRect(x + 4, y + 4, w - 8, h - 9);
		g.setColor(0x888888);
		g.fillRect(x + 1, y + h - 3, 1, 1);
	}

	/**
	 * Draws a 16 by 12 outline with a V from its top corners to its centre, 6 pixels right of x.
	 */
	private final void drawArrow(Graphics g, int x, int y)
	{
		x += 6;
		g.setColor(0xFFFFFF);
		g.drawRect(x, y, 16, 12);
		g.drawLine(x + 1, y, x + 8, y + 5);
		g.drawLine(x + 8, y + 5, x + 15, y);
	}

	protected final void hideNotify()
	{
		// MicroEmulator hides a canvas that is set current again while it is shown; it stays shown
		if(!isShown())
		{
			pause();
		}
	}

	/**
	 * Lets the run loop advance again when the canvas is shown.
	 */
	protected final void showNotify()
	{
		paused = false;
	}

	/**
	 * Writes the nine-byte record 1 of the game's record store: sound, information, level (0 once
	 * past 8), money / 100, unlocked track, car bought, car used, ammoBought << 4 | turboBought,
	 * and layout. ammoBought 3 with turboBought 1 packs as 0x31. Failures are ignored.
	 */
	private final void saveSettings()
	{
		byte[] data = new byte[9];
		try
		{
			data[0] = (byte) soundOn;
			data[1] = (byte) (information ? 1 : 0);
			data[2] = (byte) (level > 8 ? 0 : level);
			data[3] = (byte) (money / 100);
			data[4] = (byte) unlockedLevel;
			data[5] = (byte) carBought;
			data[6] = (byte) carUsed;
			data[7] = (byte) ((ammoBought & 0x0F) << 4 | turboBought & 0x0F);
			data[8] = (byte) phoneModel;
			RecordStore store = RecordStore.openRecordStore("SPEEDRECORD", true);
			if(store.getNumRecords() > 0)
			{
				store.setRecord(1, data, 0, 9);
			}
			else
			{
				store.addRecord(data, 0, 9);
			}
			store.closeRecordStore();
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Reads the same nine bytes back and derives carType from carUsed. With no record it writes
	 * defaults (sound on, 100 money, track 1, layout 127) and marks a first run. Failures leave
	 * the field defaults in place.
	 */
	private final void loadSettings()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("SPEEDRECORD", true);
			byte[] data = new byte[9];
			if(store.getNumRecords() > 0)
			{
				store.getRecord(1, data, 0);
				soundOn = data[0];
				information = data[1] != 0;
				level = data[2];
				money = (short) (data[3] * 100);
				unlockedLevel = data[4];
				carBought = data[5];
				carUsed = data[6];
				ammoBought = (data[7] & 0xF0) >> 4;
				turboBought = data[7] & 0x0F;
				phoneModel = data[8];
				carType = (short) (carUsed == 0 ? 0 : 1);
				if(unlockedLevel > 5)
				{
					unlockedLevel = 5;
				}
			}
			else
			{
				data[0] = 1;
				data[1] = 1;
				data[2] = 0;
				data[3] = 1;
				data[4] = 1;
				data[5] = 0;
				data[6] = 0;
				data[7] = 0;
				data[8] = 127;
				phoneModel = 127;
				firstRun = true;
				store.addRecord(data, 0, 9);
			}
			store.closeRecordStore();
		}
		catch(Exception e)
		{
		}
	}

	public final void resume()
	{
		if(paused)
		{
			paused = false;
			Display.getDisplay(midlet).setCurrent(this);
		}
	}

	/**
	 * Stops sounds and turns a running race into the pause menu.
	 */
	public final void pause()
	{
		paused = true;
		if(!destroyed)
		{
			stopAllSounds();
		}
		if(gameState == 1)
		{
			gameState = 2;
		}
	}

	// recolors the horizon image with the palette of the given difficulty
	private static void renderBackground(int index)
	{
		// Maps each palette index of the horizon through the track's 16-bit palette and draws the
		// result into the mutable image 40 as 4-4-4 RGB pixels.
		if(index >= 1 && index <= 4)
		{
			index--;
			for(int i = 0; i < imgWidth * imgHeight; i++)
			{
				pixelRow[i] = paletteTable[index][pixelIndex[i] & 0xFF];
			}
			DirectUtils.getDirectGraphics(images[40].getGraphics()).drawPixels(pixelRow, false, 0, imgWidth, 0, 0, imgWidth, imgHeight, 0, DirectGraphics.TYPE_USHORT_444_RGB);
			System.gc();
		}
	}

	/**
	 * Reads one image from the pack in index order. The skipped indices read no bytes, so the pack
	 * holds no data for them, and index 42 produces six images. Errors leave the slot null.
	 */
	private static void loadImage(int index)
	{
		if(index >= 48)
		{
			return;
		}
		if(index == 22 || index == 23 || index == 41 || index == 2 || index == 3 || index == 4 || index == 5 || index == 43 || index == 44 || index == 45 || index == 46 || index == 47)
		{
			return;
		}
		images[index] = null;
		System.gc();
		try
		{
			// Horizon format: little-endian width and height, palette table shape, 16-bit
			// little-endian palette entries (read through pixelIndex as a scratch buffer), then
			// one index byte per pixel.
			if(index == 40)
			{
				imgWidth = imageStream.read() + (imageStream.read() << 8);
				imgHeight = imageStream.read() + (imageStream.read() << 8);
				mapCols = imageStream.read();
				mapRows = imageStream.read();
				pixelIndex = new byte[imgWidth * imgHeight];
				pixelRow = new short[imgWidth * imgHeight];
				paletteTable = new short[mapCols][mapRows];
				for(int i = 0; i < mapCols * mapRows * 2; i++)
				{
					pixelIndex[i] = (byte) imageStream.read();
				}
				int pos = 0;
				for(int c = 0; c < mapCols; c++)
				{
					for(int r = 0; r < mapRows; r++)
					{
						paletteTable[c][r] = (short) ((pixelIndex[pos] & 0xFF) + ((pixelIndex[pos + 1] & 0xFF) << 8));
						pos += 2;
					}
				}
				for(int i = 0; i < pixelIndex.length; i++)
				{
					pixelIndex[i] = (byte) imageStream.read();
				}
				images[index] = Image.createImage(imgWidth, imgHeight);
			}
			else if(index == 42)
			{
				// One base image plus a side file of six replacement blocks. Each block of chunk
				// bytes is copied into the image bytes at offset target before decoding, giving
				// images 42 to 47. With a first byte of 16, chunk is 4 + 48 = 52 and block v
				// starts at v * 55 + 3.
				byte[] carImg = new byte[imageSizes[index]];
				for(int i = 0; i < imageSizes[index]; i++)
				{
					carImg[i] = (byte) imageStream.read();
				}
				InputStream paletteStream = "".getClass().getResourceAsStream(ImageBank.imageNames[42] + ".pal");
				byte[] palettes = new byte[1024];
				for(int i = 0; i < 1024; i++)
				{
					palettes[i] = (byte) paletteStream.read();
				}
				paletteStream.close();
				paletteStream = null;
				System.gc();
				int chunk = 4 + (palettes[0] & 0xFF) * 3;
				int target = (palettes[1] & 0xFF) + ((palettes[2] & 0xFF) << 8);
				for(int v = 0; v < 6; v++)
				{
					System.arraycopy(palettes, v * (3 + chunk) + 3, carImg, target, chunk);
					images[42 + v] = Image.createImage(carImg, 0, carImg.length);
					imageDims[42 + v][0] = images[42 + v].getWidth();
					imageDims[42 + v][1] = images[42 + v].getHeight();
				}
				carImg = null;
				palettes = null;
				System.gc();
			}
			else
			{
				byte[] data = new byte[imageSizes[index]];
				for(int i = 0; i < imageSizes[index]; i++)
				{
					data[i] = (byte) imageStream.read();
				}
				images[index] = Image.createImage(data, 0, data.length);
			}
			imageDims[index][0] = images[index].getWidth();
			imageDims[index][1] = images[index].getHeight();
		}
		catch(Exception e)
		{
		}
		System.gc();
	}

	// flags: 1 mirror horizontally, 16 mirror vertically, 256 center x, 4096 center y
	private static void drawSprite(Graphics g, int imgNum, int x, int y, int srcX, int srcY, int width, int height, int flags)
	{
		// Draws the source rectangle at (x, y) by clipping to the destination and placing the
		// whole image so the rectangle lands there; with a mirror flag the offset is taken from
		// the other side. With image width 102, srcX 52 and width 50, drawX is x - 52, or x when
		// mirrored. Flags 257 and 4352 combine centring with mirroring or with vertical centring.
		if(images[imgNum] == null)
		{
			return;
		}
		int transform = 0;
		if(width > imageDims[imgNum][0])
		{
			width = imageDims[imgNum][0];
		}
		if(height > imageDims[imgNum][1])
		{
			height = imageDims[imgNum][1];
		}
		if((flags & 256) != 0)
		{
			x -= width >> 1;
		}
		if((flags & 4096) != 0)
		{
			y -= height >> 1;
		}
		g.setClip(0, 0, 176, 208);
		g.clipRect(x, y, width, height);
		int drawX;
		if((flags & 1) != 0)
		{
			drawX = x - (imageDims[imgNum][0] - (srcX + width));
			transform |= DirectGraphics.FLIP_HORIZONTAL;
		}
		else
		{
			drawX = x - srcX;
		}
		int drawY;
		if((flags & 16) != 0)
		{
			drawY = y - (imageDims[imgNum][1] - (srcY + height));
			transform |= DirectGraphics.FLIP_VERTICAL;
		}
		else
		{
			drawY = y - srcY;
		}
		DirectUtils.getDirectGraphics(g).drawImage(images[imgNum], drawX, drawY, Graphics.TOP | Graphics.LEFT, transform);
		// The clip is reset so that later plain draws are not cut.
		g.setClip(0, 0, 176, 208);
	}

	/**
	 * Runs detection only to learn deviceType, keeps a layout the player chose, sets sound gains
	 * for the device type and writes the key help for the layout.
	 */
	public final void setupControls()
	{
		int savedModel = phoneModel;
		phoneModel = 5;
		detectPhone();
		if(savedModel != 5)
		{
			phoneModel = savedModel;
		}
		// Device types 2 and 4 get gain 96 on twelve effects. Types 0, 1 and 3 then get 126 on
		// every sound, and type 3 lowers three of them again.
		if(deviceType == 2 || deviceType == 4)
		{
			sounds[12].setGain(96);
			sounds[3].setGain(96);
			sounds[11].setGain(96);
			sounds[15].setGain(96);
			sounds[16].setGain(96);
			sounds[14].setGain(96);
			sounds[5].setGain(96);
			sounds[10].setGain(96);
			sounds[9].setGain(96);
			sounds[7].setGain(96);
			sounds[17].setGain(96);
			sounds[0].setGain(96);
		}
		else
		{
			sounds[12].setGain(126);
			sounds[3].setGain(126);
			sounds[11].setGain(126);
			sounds[15].setGain(126);
			sounds[16].setGain(126);
			sounds[14].setGain(126);
			sounds[5].setGain(126);
			sounds[10].setGain(126);
			sounds[9].setGain(126);
			sounds[7].setGain(126);
			sounds[17].setGain(126);
			sounds[0].setGain(126);
		}
		if(deviceType == 3 || deviceType == 0 || deviceType == 1)
		{
			for(int i = 0; i < sounds.length; i++)
			{
				sounds[i].setGain(126);
			}
		}
		if(deviceType == 3)
		{
			sounds[7].setGain(96);
			sounds[17].setGain(96);
			sounds[0].setGain(96);
		}
		switch(phoneModel)
		{
		case 0:
			CONTROLS_TEXT[0] = "CONTROLLI";
			CONTROLS_TEXT[1] = "Sinistra: Gira sinistra";
			CONTROLS_TEXT[2] = "Destra: Gira destra";
			CONTROLS_TEXT[3] = "0: Fuoco";
			CONTROLS_TEXT[4] = "2, Su: Turbo";
			CONTROLS_TEXT[5] = "Gi\u00f9: Freno";
			hintTexts[0] = "2 per il turbo!";
			hintTexts[1] = "0 per sparare";
			break;
		case 1:
			CONTROLS_TEXT[0] = "CONTROLLI";
			CONTROLS_TEXT[1] = "4,5: Sinistra";
			CONTROLS_TEXT[2] = "  6: Destra";
			CONTROLS_TEXT[3] = "  2: Fuoco";
			CONTROLS_TEXT[4] = "  3: Turbo";
			CONTROLS_TEXT[5] = "  8: Freno";
			hintTexts[0] = "3 per il turbo!";
			hintTexts[1] = "2 per sparare";
			break;
		case 2:
			CONTROLS_TEXT[0] = "CONTROLLI";
			CONTROLS_TEXT[1] = "4,5: Sinistra";
			CONTROLS_TEXT[2] = "  6: Destra";
			CONTROLS_TEXT[3] = "  2: Fuoco";
			CONTROLS_TEXT[4] = "  3: Turbo";
			CONTROLS_TEXT[5] = "  8: Freno";
			hintTexts[0] = "3 per il turbo!";
			hintTexts[1] = "2 per sparare";
			break;
		case 3:
			CONTROLS_TEXT[0] = "CONTROLLI";
			CONTROLS_TEXT[1] = "4,5: Sinistra";
			CONTROLS_TEXT[2] = "  6: Destra";
			CONTROLS_TEXT[3] = "  2: Fuoco";
			CONTROLS_TEXT[4] = "  3: Turbo";
			CONTROLS_TEXT[5] = "  8: Freno";
			hintTexts[0] = "3 per il turbo!";
			hintTexts[1] = "2 per sparare";
			break;
		case 4:
			CONTROLS_TEXT[0] = "CONTROLLI";
			CONTROLS_TEXT[1] = "";
			CONTROLS_TEXT[2] = "  per girare";
			CONTROLS_TEXT[3] = "  Giu per rallentare";
			CONTROLS_TEXT[4] = "  5: Fuoco";
			CONTROLS_TEXT[5] = "  7: Turbo";
			hintTexts[0] = "7 per il turbo!";
			hintTexts[1] = "5 per sparare";
			break;
		default:
			break;
		}
	}

	/**
	 * Acts only when phoneModel is 5: it starts from layout 2, then matches the platform property
	 * against four known prefixes, each giving its own layout and device type, and otherwise
	 * probes the vibrator.
	 */
	public final void detectPhone()
	{
		if(phoneModel == 5)
		{
			phoneModel = 2;
			String platform = System.getProperty("microedition.platform");
			// A missing property keeps layout 2 and leaves deviceType as it was.
			if(platform != null)
			{
				if(platform.startsWith("Nokia7650"))
				{
					phoneModel = 3;
					deviceType = 3;
				}
				else if(platform.startsWith("NokiaN-Gage"))
				{
					phoneModel = 4;
					deviceType = 4;
				}
				else if(platform.startsWith("Nokia6600"))
				{
					phoneModel = 2;
					deviceType = 2;
				}
				else if(platform.startsWith("Nokia3660"))
				{
					phoneModel = 1;
					deviceType = 1;
				}
				else
				{
					// devices without a vibra fall back to the default layout
					try
					{
						// A successful call gives layout 4, and any exception other than
						// IllegalStateException gives layout 2.
						DeviceControl.startVibra(0, 0L);
						phoneModel = 4;
						deviceType = 4;
					}
					catch(IllegalStateException e)
					{
						phoneModel = 0;
						deviceType = 0;
					}
					catch(Exception e)
					{
						phoneModel = 2;
						deviceType = 2;
					}
				}
			}
		}
	}
}
