/*
 * Stand-in for the board's own android.os.PowerManager, whose keyboard-backlight calls stock Android
 * lacks. It holds only the two calls the library makes and keeps the intensity that was set. It is
 * compiled ahead of android-all and left out of the library's jar.
 */
package android.os;

public final class PowerManager
{
	private int keyboardBacklight;

	public PowerManager()
	{
	}

	public void setKeyboardBacklight(int intensity)
	{
		keyboardBacklight = intensity;
	}

	public int getKeyboardBacklight()
	{
		return keyboardBacklight;
	}
}
