/*
 * Checks that settings saved by one run come back in the next. A MIDlet with a file record store
 * is set up and destroyed, then a second one starts on the same store and ten fields are read
 * back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.io.File;

import org.junit.Test;

public class SettingsTest
{
	@Test
	public void theSettingsAreKeptInTheRecordStoreAcrossARestart() throws Exception
	{
		// A fresh id gives an empty store, so the first run shows the layout list.
		String id = "settings-test-" + System.nanoTime();
		Phone phone = new Phone("--rms", "file", "--id", id);
		phone.waitForLayoutList(30000);
		// Three DOWNs pick layout 3, which toTitle then selects; choose(2) in the main menu turns
		// the sound off.
		phone.key(Phone.DOWN);
		phone.key(Phone.DOWN);
		phone.key(Phone.DOWN);
		phone.toTitle();
		phone.key(Phone.SELECT);
		phone.choose(2);
		assertEquals(0, phone.num("soundOn"));
		phone.set("level", 4);
		phone.set("money", 1200);
		phone.set("unlockedLevel", 3);
		phone.set("carBought", 1);
		phone.set("carUsed", 1);
		phone.set("ammoBought", 3);
		phone.set("turboBought", 1);
		phone.midlet().destroyApp(true);
		Object first = phone.game;

		phone = new Phone("--rms", "file", "--id", id);
		assertNotSame(first, phone.game);
		phone.waitFor("gameState", 0, 30000);
		int[] kept =
		{
			phone.num("soundOn"), phone.num("phoneModel"), phone.num("level"), phone.num("money"),
			phone.num("unlockedLevel"), phone.num("carBought"), phone.num("carUsed"), phone.num("carType"),
			phone.num("ammoBought"), phone.num("turboBought")
		};
		// carType was never set, yet it comes back as 1, the same as carUsed.
		assertEquals("[0, 3, 4, 1200, 3, 1, 1, 1, 3, 1]", java.util.Arrays.toString(kept));
		deleteAll(new File(System.getProperty("user.home"), ".microemulator/" + id));
	}

	private static void deleteAll(File file)
	{
		File[] children = file.listFiles();
		if(children != null)
		{
			for(File child : children)
			{
				deleteAll(child);
			}
		}
		file.delete();
	}
}
