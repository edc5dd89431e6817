public class Menu
{
	// the key layouts that Game.phoneModel 0-4 selects; 0 is the arrow-key default
	static String[] items =
	{
		"Standard", "Nokia 3660", "Nokia 6600", "Nokia 7650", "N-Gage"
	};
}
