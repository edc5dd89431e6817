/*
 * Checks race rules by calling the game's private handlers through reflection while one arcade
 * race sits in the pause menu, where nothing moves unless a test resumes it. Fields are set by
 * hand to build each case. Tests run in name order: c_aShot sorts before c_theRival, resumes the
 * race for its shot and pauses it again; d resumes and wins; e starts a fresh race to reach the
 * statistics.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules an arcade race rests on, run by the game's own code during a paused race. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceRulesTest
{
	static Phone phone;

	@BeforeClass
	public static void start() throws Exception
	{
		phone = new Phone();
		phone.toTitle();
		phone.arcade();
		phone.key(Phone.RIGHT_SOFT);
		phone.waitFor("gameState", 2, 1000);
	}

	/** Puts road object 0 of the given kind where the car meets it and lets the game handle the meeting. */
	static void meet(int kind, int x) throws Exception
	{
		// Reset on every call so that one meeting leaves nothing that blocks the next: the object
		// is made live, its timer is cleared and hitCooldown is zeroed.
		phone.set("cars.0.state", 1);
		phone.set("cars.0.mode", kind);
		phone.set("cars.0.timer", 0);
		phone.set("cars.0.x", x);
		phone.set("hitCooldown", 0);
		Object car = phone.get("cars.0");
		Method hit = phone.game.getClass().getDeclaredMethod("handleCarHit", car.getClass());
		hit.setAccessible(true);
		hit.invoke(phone.game, car);
	}

	@Test
	public void a_pickupsGiveTurboTimeAndAmmunitionWithinTheirLimits() throws Exception
	{
		phone.set("turboReady", Boolean.FALSE);
		meet(1, 10);
		assertFalse("a pickup beside the car is missed", phone.is("turboReady"));
		// Only x decides the meeting here: at 10 the car misses the pickup, and at 88 it takes it
		// and the object goes to state 3.
		meet(1, 88);
		assertTrue(phone.is("turboReady"));
		assertEquals(3, phone.num("cars.0.state"));
		phone.set("fuel", 500);
		meet(3, 88);
		assertEquals(580, phone.num("fuel"));
		// Fuel pickups add 80 up to a ceiling: 500 becomes 580, but 1550 becomes 1584 rather than
		// 1630. Ammunition works the same way: 1 becomes 4, and then 4 stops at 5.
		phone.set("fuel", 1550);
		meet(3, 88);
		assertEquals(1584, phone.num("fuel"));
		phone.set("ammo", 1);
		meet(4, 88);
		assertEquals(4, phone.num("ammo"));
		meet(4, 88);
		assertEquals(5, phone.num("ammo"));
		phone.set("cars.0.x", 120);
		phone.set("cars.0.y", 150);
		phone.call("cars.0", "step");
		assertEquals("the ammunition flies on toward its gauge", 3, phone.num("cars.0.state"));
	}

	@Test
	public void b_aGateAddsTimeOnceALapAndOnlyInTheTimedModes() throws Exception
	{
		phone.set("cars.0.pjump", 17);
		phone.set("rockCooldown", 0);
		phone.set("mode", 1);
		meet(0, 88);
		assertEquals(0, phone.num("refuelAmount"));
		phone.set("mode", 3);
		phone.set("lastBoundary", 0);
		meet(0, 88);
		// With pjump 17 the gate gives (17 + 2) * 16 = 304 with a refuel timer of 5; in mode 1 the
		// same gate gave nothing.
		assertEquals((17 + 2) * 16, phone.num("refuelAmount"));
		assertEquals(5, phone.num("refuelTimer"));
		phone.set("refuelAmount", 0);
		// rockCooldown is cleared again so that only the once-a-lap rule can stop the second
		// meeting.
		phone.set("rockCooldown", 0);
		meet(0, 88);
		assertEquals("the same gate twice in a lap", 0, phone.num("refuelAmount"));
		phone.set("refuelTimer", -1);
	}

	@Test
	public void c_aShotThatReachesTheRivalScoresAHit() throws Exception
	{
		phone.set("rival.state", 1);
		phone.set("rival.mode", 5);
		phone.set("rival.jumperOn", Boolean.TRUE);
		phone.set("rival.hit", Boolean.FALSE);
		phone.set("rival.jumpDone", Boolean.FALSE);
		phone.set("rival.size", 4);
		phone.set("rival.halfHeight", 14);
		phone.set("rival.x", 46);
		phone.set("rival.y", 193);
		phone.set("shooting", Boolean.TRUE);
		phone.set("shotTicks", 0);
		phone.set("hitProjX", 46);
		phone.set("hitProjY", 54);
		phone.set("lastX", phone.num("playerCar.posX"));
		phone.set("curve", 0);
		phone.set("targetCurve", 0);
		int score = phone.num("score");
		int hits = phone.num("targetsHit");
		// SELECT resumes the race; the game's own shot handling must then add one to score and
		// targetsHit and end the shot.
		phone.key(Phone.SELECT);
		phone.waitFor("score", score + 1, 1000);
		assertEquals(hits + 1, phone.num("targetsHit"));
		assertFalse(phone.is("shooting"));
		phone.key(Phone.RIGHT_SOFT);
		phone.waitFor("gameState", 2, 1000);
	}

	@Test
	public void c_theRivalHeldInTheLaneStopsAtItsEdgeAndIsShutDownEachTimeItLeavesIt() throws Exception
	{
		Method spawn = phone.game.getClass().getDeclaredMethod("triggerEvent", short.class, short.class, short.class);
		spawn.setAccessible(true);
		// triggerEvent with 5, 50 and 25 spawns the rival; with targetNear set, one step leaves
		// its gauge at 0.
		spawn.invoke(phone.game, (short) 5, (short) 50, (short) 25);
		phone.set("rival.timer", 0);
		phone.set("rival.gauge", 0);
		phone.set("targetNear", Boolean.TRUE);
		phone.call("rival", "step");
		phone.set("targetNear", Boolean.FALSE);
		assertEquals("held at the left edge", 0, phone.num("rival.gauge"));
		// Two flights check that a hit rival at explosion frame 5 goes to state 2 after each
		// spawn, not just after the first.
		for(int flight = 1; flight <= 2; flight++)
		{
			spawn.invoke(phone.game, (short) 5, (short) 50, (short) 25);
			phone.set("rival.hit", Boolean.TRUE);
			phone.set("rival.explosionFrame", 5);
			phone.call("rival", "step");
			assertEquals("flight " + flight, 2, phone.num("rival.state"));
		}
	}

	@Test
	public void d_winningATrackBelowTheUnlockedOneUnlocksNothing() throws Exception
	{
		// Winning the first track with unlocked level 2 must leave it at 2; RaceTest shows the
		// same win from level 1 raising it to 2.
		phone.set("unlockedLevel", 2);
		phone.key(Phone.SELECT);
		phone.waitFor("gameState", 1, 1000);
		phone.lastStretch();
		phone.waitFor("gameState", 6, 20000);
		assertEquals(2, phone.num("unlockedLevel"));
		Thread.sleep(1000);
		phone.key(Phone.SELECT);
		phone.key(Phone.SELECT);
		phone.waitFor("gameState", 0, 2000);
	}

	@Test
	public void e_theStatisticsGiveAccuracyAndAverageSpeed() throws Exception
	{
		phone.toTitle();
		phone.arcade();
		phone.key(Phone.RIGHT_SOFT);
		phone.waitFor("gameState", 2, 1000);
		phone.set("tick", 140);
		phone.set("speedSum", 300);
		phone.set("shotsFired", 4);
		phone.set("hitCount", 1);
		phone.set("playerCar.speed", 0);
		phone.set("fuel", 0);
		// With speed and fuel at 0, resuming ends the race in state 5, and one SELECT then reaches
		// the statistics page (state 11).
		phone.key(Phone.SELECT);
		phone.waitFor("gameState", 5, 2000);
		phone.key(Phone.SELECT);
		phone.waitFor("gameState", 11, 2000);
		Thread.sleep(200);
		assertEquals("Vel media:120", phone.get("menuLines.1"));
		// Accuracy is hits over shots fired: 1 of 4 gives 25%.
		assertEquals("Accuratezza:25%", phone.get("menuLines.3"));
	}
}
