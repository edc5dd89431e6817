/*
 * Plays a career from the title through the menus with one Phone. The tests run in name order, and
 * each one starts in the state the previous one left behind. The tests cover a new career that
 * resets forced money and level, the garage refusing what money cannot pay, a paid win on level 0
 * and a loss on level 1. The last test starts again from the title, jumps to the final level, and
 * ends back at the title with a fresh career.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A career from the main menu: new career, hub, garage, the first levels and their results. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest
{
	static Phone phone;

	@BeforeClass
	public static void start() throws Exception
	{
		phone = new Phone();
		phone.toTitle();
	}

	@Test
	public void a_aNewCareerStartsOverWithTheWelcomeThenTheHubLightsTheMessage() throws Exception
	{
		phone.key(Phone.SELECT);
		phone.choose(1);
		assertEquals(1, phone.num("menuState"));
		// Forced values are set before confirming, so the reset to 100 and level 0 is visible.
		phone.set("money", 900);
		phone.set("level", 3);
		phone.choose(1);
		assertEquals(-1, phone.num("menuState"));
		assertEquals(100, phone.num("money"));
		assertEquals(0, phone.num("level"));
		assertEquals(0, phone.num("carBought"));
		phone.key(Phone.SELECT);
		assertEquals(2, phone.num("menuState"));
		assertEquals("MESSAGGIO", phone.get("menuLines.0"));
		// Once the message counts as read, the first hub line changes to a padded heading with
		// "(1)".
		phone.waitFor("messageRead", 1, 5000);
		Thread.sleep(100);
		assertEquals("       MESSAGGIO (1)", phone.get("menuLines.0"));
	}

	@Test
	public void b_theGarageSellsOnlyWhatTheMoneyPays() throws Exception
	{
		phone.choose(1);
		assertEquals(3, phone.num("menuState"));
		// With only 100 money, neither of the first two selections buys anything.
		phone.key(Phone.SELECT);
		phone.key(Phone.DOWN);
		phone.key(Phone.SELECT);
		assertEquals(0, phone.num("carBought"));
		assertEquals(0, phone.num("ammoBought"));
		assertEquals(100, phone.num("money"));
		phone.set("money", 2200);
		phone.key(Phone.UP);
		phone.key(Phone.SELECT);
		assertEquals(1, phone.num("carBought"));
		assertEquals(1, phone.num("carType"));
		// 2200 minus the car leaves 600, so the car cost 1600. Ammo and turbo later use up the
		// remaining 600 exactly.
		assertEquals(600, phone.num("money"));
		// Selecting the bought car again switches carType between 0 and 1.
		phone.key(Phone.SELECT);
		assertEquals(0, phone.num("carType"));
		phone.key(Phone.SELECT);
		assertEquals(1, phone.num("carType"));
		phone.key(Phone.DOWN);
		phone.key(Phone.SELECT);
		assertEquals(3, phone.num("ammoBought"));
		phone.key(Phone.DOWN);
		phone.key(Phone.SELECT);
		assertEquals(1, phone.num("turboBought"));
		assertEquals(0, phone.num("money"));
		phone.key(Phone.DOWN);
		phone.key(Phone.SELECT);
		assertEquals(2, phone.num("menuState"));
	}

	@Test
	public void c_theFirstLevelIsRacedWithItsSetupAndItsPrizeIsPaid() throws Exception
	{
		phone.playLevel();
		assertEquals(1, phone.num("mode"));
		assertEquals(1, phone.num("laps"));
		// Level 0's setup gives 0 ammo, so the 3 here comes from the garage purchase.
		assertEquals(3, phone.num("ammo"));
		assertTrue(phone.is("turboReady"));
		// The fuel is at most the setup's 160, and it may already be lower.
		assertTrue(phone.num("fuel") <= 160);
		phone.key(Phone.RIGHT_SOFT);
		phone.waitFor("gameState", 2, 1000);
		// Forces a lane change from 1 to 2 and runs updateRoad up to ten times until prevLane
		// reaches 2. The road width at index 50 must then equal layout 2's width.
		phone.set("prevLane", 1);
		phone.set("laneIndex", 2);
		phone.set("laneMove", 3600);
		phone.set("playerCar.speed", 100);
		for(int i = 0; i < 10 && phone.num("prevLane") != 2; i++)
		{
			phone.call(null, "updateRoad");
		}
		assertEquals("the bought car's road blends into the new layout", phone.num("laneWidths.2.50"), phone.num("roadWidths.50"));
		phone.key(Phone.SELECT);
		phone.waitFor("gameState", 1, 1000);
		phone.lastStretch();
		phone.set("fuel", 1000);
		// State 6 is the win. Money goes from 100 to 200 and the level advances from 0 to 1.
		phone.waitFor("gameState", 6, 20000);
		assertEquals(200, phone.num("money"));
		assertEquals(1, phone.num("level"));
		Thread.sleep(1000);
		phone.key(Phone.SELECT);
		phone.waitFor("gameState", 9, 1000);
		Thread.sleep(200);
		assertEquals("$ 200 !", phone.get("menuLines.2"));
		phone.key(Phone.SELECT);
		phone.waitFor("gameState", 7, 1000);
		assertEquals(2, phone.num("menuState"));
	}

	@Test
	public void d_aCrazyRaceWithTooFewPointsIsLostWithTheLevelsOwnText() throws Exception
	{
		phone.playLevel();
		// These match level 1's row in BombRunTest: mode 3 and 3 laps.
		assertEquals(3, phone.num("mode"));
		assertEquals(3, phone.num("laps"));
		phone.lastStretch();
		// No score is forced, so it stays below the target of 10. The race ends in state 5 and the
		// level stays at 1.
		phone.waitFor("gameState", 5, 20000);
		Thread.sleep(200);
		assertEquals("di essere,", phone.get("menuLines.1"));
		assertEquals(1, phone.num("level"));
		phone.key(Phone.SELECT);
		phone.waitFor("gameState", 0, 1000);
	}

	@Test
	public void e_afterTheLastLevelTheChampionshipEndsAtTheTitle() throws Exception
	{
		phone.toTitle();
		phone.key(Phone.SELECT);
		phone.choose(1);
		// Choosing 0 here keeps the career and goes straight to the hub.
		phone.choose(0);
		assertEquals(2, phone.num("menuState"));
		phone.set("level", 8);
		phone.playLevel();
		phone.lastStretch();
		// 15 is level 8's target score, which is enough to win the final level.
		phone.set("score", 15);
		phone.waitFor("gameState", 6, 20000);
		// The level goes past the last index (8) to 9. The result screens then lead to menuState 0
		// and, after two selections, to the title with level 0 and money 100.
		assertEquals(9, phone.num("level"));
		Thread.sleep(1000);
		phone.key(Phone.SELECT);
		phone.waitFor("gameState", 9, 1000);
		assertEquals(0, phone.num("menuState"));
		phone.key(Phone.SELECT);
		assertEquals(1, phone.num("menuState"));
		phone.key(Phone.SELECT);
		phone.waitFor("gameState", 0, 1000);
		assertEquals(0, phone.num("level"));
		assertEquals(100, phone.num("money"));
	}
}
