/*
 * Checks the setup of each career level and the bomb-run mode using one Phone that is started at
 * the title screen. The first test calls the non-public setupLevel through reflection for each of
 * the nine levels and compares six values read back from the game with a table. The tests run in
 * name order and share the Phone's state, so the last test has no menu keys and carries on from
 * the race that the bomb-run test leaves in gameState 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The career's bomb run (level 3) and the setup of every level. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BombRunTest
{
	static Phone phone;

	@BeforeClass
	public static void start() throws Exception
	{
		phone = new Phone();
		phone.toTitle();
	}

	@Test
	public void a_eachLevelHasItsLapsAmmunitionTimeAndMode() throws Exception
	{
		// Each row is indexed by level. The track column is compared with difficulty. For example,
		// level 3 expects fuel 720, while level 1 expects the -1 that was stored before the call.
		int[][] setups =
		{ // laps, ammo, fuel (-1 kept), mode, track, target score
			{ 1, 0, 160, 1, 1, 10 }, { 3, 2, -1, 3, 1, 10 }, { 2, 0, -1, 2, 2, 10 }, { 1, 0, 720, 0, 2, 10 },
			{ 1, 0, 160, 1, 3, 10 }, { 3, 2, -1, 3, 3, 10 }, { 2, 0, -1, 2, 4, 10 }, { 1, 0, 880, 0, 4, 10 },
			{ 3, 4, -1, 3, 4, 15 }
		};
		Method setupLevel = phone.game.getClass().getDeclaredMethod("setupLevel");
		// getDeclaredMethod also returns non-public methods, so access must be opened before
		// invoke.
		setupLevel.setAccessible(true);
		for(int level = 0; level < setups.length; level++)
		{
			phone.set("level", level);
			// Fuel is reset before each call, so a row that expects -1 shows that setupLevel left
			// fuel alone.
			phone.set("fuel", -1);
			setupLevel.invoke(phone.game);
			int[] expected = setups[level];
			int[] actual =
			{
				phone.num("laps"), phone.num("ammo"), phone.num("fuel"), phone.num("mode"), phone.num("difficulty"),
				phone.num("targetScore")
			};
			for(int i = 0; i < expected.length; i++)
			{
				assertEquals("level " + level + " value " + i, expected[i], actual[i]);
			}
		}
	}

	/** Lets the car's own update see a bump on the given side (5 or 6). */
	static void bump(int side) throws Exception
	{
		// The event is handled by calling the car's update directly on the test thread.
		phone.set("pendingEvent", side);
		phone.call("playerCar", "update");
	}

	@Test
	public void b_theBombFallsOnTheCarPassesOnABumpComesBackOnTheNextAndBlowsUpTheRival() throws Exception
	{
		// Uses the same keys as CareerTest's new career: title, career menu, confirm, then the
		// hub.
		phone.key(Phone.SELECT);
		phone.choose(1);
		phone.choose(1);
		phone.key(Phone.SELECT);
		phone.set("level", 2);
		phone.playLevel();
		assertEquals(2, phone.num("mode"));
		phone.set("bombDelay", 0);
		phone.waitFor("bombState", 1, 3000);
		assertEquals(1, phone.num("bombHolder"));
		phone.key(Phone.RIGHT_SOFT);
		phone.waitFor("gameState", 2, 1000);
		// The cooldown is cleared before each bump that should pass the bomb. The bump after this
		// one is not cleared, and it must leave the holder unchanged.
		phone.set("hitCooldown", 0);
		bump(5);
		assertEquals("passed to the rival", 2, phone.num("bombHolder"));
		bump(6);
		assertEquals("still the rival's during the bump", 2, phone.num("bombHolder"));
		phone.set("hitCooldown", 0);
		bump(6);
		assertEquals("back on the car", 1, phone.num("bombHolder"));
		phone.set("hitCooldown", 0);
		bump(5);
		assertEquals(2, phone.num("bombHolder"));
		// The score starts at 0, so reaching 1 shows that the blast on the rival scored.
		phone.set("score", 0);
		phone.set("bombCountdown", 0);
		phone.set("bombTicks", 0);
		phone.key(Phone.SELECT);
		phone.waitFor("score", 1, 1000);
		assertEquals(0, phone.num("bombHolder"));
		assertEquals(1, phone.num("gameState"));
	}

	@Test
	public void c_theBombThatBlowsUpOnTheCarLosesTheRace() throws Exception
	{
		phone.set("bombDelay", 0);
		phone.waitFor("bombState", 1, 3000);
		// The countdown is zeroed as soon as the bomb appears, before any bump can move it.
		phone.set("bombCountdown", 0);
		phone.waitFor("gameState", 5, 3000);
		assertEquals(2, phone.num("playerCar.state"));
		Thread.sleep(200);
		assertEquals("Qui giace", phone.get("menuLines.0"));
	}
}
