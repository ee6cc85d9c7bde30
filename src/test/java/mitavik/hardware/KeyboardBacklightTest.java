package mitavik.hardware;

import static org.junit.Assert.assertEquals;

import android.os.PowerManager;

import org.junit.Test;

/** A plain JUnit test: inside Robolectric the stock PowerManager, which lacks these calls, is loaded. */
public class KeyboardBacklightTest
{
	@Test
	public void passesIntensityToPowerManager()
	{
		MitavikHardware hardware = MitavikHardware.getInstance();
		PowerManager pm = new PowerManager();

		hardware.setKeyboardBacklight(pm, 80);
		assertEquals(80, hardware.getKeyboardBacklight(pm));
		// A second, different value shows the getter returns the latest intensity, not the first.
		hardware.setKeyboardBacklight(pm, 20);
		assertEquals(20, hardware.getKeyboardBacklight(pm));
	}
}
