/*
 * Plays arcade races on the first track with one phone shared by tests run in name order. Each
 * test starts from the title through toTitle, whose first call also accepts the offered key layout
 * (the one where 0 fires), and each ends back at the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Arcade races on the first track, each from the title back to the title. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest
{
	static Phone phone;

	@BeforeClass
	public static void start() throws Exception
	{
		phone = new Phone();
	}

	@Test
	public void a_theCarSpeedsUpSteersBrakesFiresAndUsesTurbo() throws Exception
	{
		phone.toTitle();
		phone.arcade();
		assertEquals(1, phone.num("gameState"));
		assertTrue(phone.is("racing"));
		Thread.sleep(1000);
		assertTrue(phone.num("playerCar.speed") >= 30);
		phone.key('0');
		assertEquals(1, phone.num("shotsFired"));
		assertEquals(1, phone.num("ammo"));
		phone.set("turboReady", Boolean.TRUE);
		// With turboReady set, holding UP turns on pitting and lifts the speed past 60; releasing
		// UP clears pitting.
		phone.press(Phone.UP);
		assertTrue(phone.is("pitting"));
		assertTrue(phone.num("playerCar.speed") > 60);
		phone.release(Phone.UP);
		assertTrue(!phone.is("pitting"));
		phone.press(Phone.DOWN);
		Thread.sleep(300);
		assertTrue(phone.num("playerCar.speed") < 10);
		phone.release(Phone.DOWN);
		Thread.sleep(500);
		int x = phone.num("playerCar.posX");
		phone.press(Phone.LEFT);
		Thread.sleep(300);
		assertTrue(phone.num("playerCar.posX") < x - 20);
		// Keeps steering left for up to 100 polls of 20 ms, until the car is off the track.
		for(int i = 0; i < 100 && !phone.is("playerCar.offTrack"); i++)
		{
			Thread.sleep(20);
		}
		phone.release(Phone.LEFT);
		assertTrue("on the grass", phone.is("bobbing"));
		assertTrue(phone.num("playerCar.speed") < 39);
		phone.quitRace();
	}

	@Test
	public void b_runningOutOfTimeLosesThenShowsTheStatistics() throws Exception
	{
		phone.toTitle();
		phone.arcade();
		// Fuel 16 runs out soon enough for the race to be lost (state 5) within the 5000 ms wait.
		phone.set("fuel", 16);
		phone.waitFor("gameState", 5, 5000);
		phone.key(Phone.SELECT);
		phone.waitFor("gameState", 11, 2000);
		phone.key(Phone.SELECT);
		phone.waitFor("gameState", 10, 2000);
		// SELECT is pressed until the game leaves state 10, however many pages that takes.
		while(phone.num("gameState") == 10)
		{
			phone.key(Phone.SELECT);
		}
		assertEquals(0, phone.num("gameState"));
	}

	@Test
	public void c_finishingTheLastLapWinsAndUnlocksTheNextTrack() throws Exception
	{
		phone.toTitle();
		phone.arcade();
		phone.lastStretch();
		phone.waitFor("gameState", 6, 20000);
		// Winning the first track raises unlockedLevel from 1 to 2.
		assertEquals(2, phone.num("unlockedLevel"));
		Thread.sleep(1000);
		phone.key(Phone.SELECT);
		phone.waitFor("gameState", 11, 2000);
		phone.key(Phone.SELECT);
		phone.waitFor("gameState", 0, 2000);
	}
}
