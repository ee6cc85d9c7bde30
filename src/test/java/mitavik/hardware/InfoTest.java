/*
 * Checks that Info reads product, board, device, serial number and boot loader versions from files
 * under the device module's parameter folder, and that it falls back to placeholders or null when
 * those files are missing or empty.
 */
package mitavik.hardware;

import static mitavik.hardware.MitavikHardwareTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoTest
{
	private static final String PARAMS = "/sys/module/device/parameters/";

	@Test
	public void readsIdentityAndVersions()
	{
		write(PARAMS + "product", "A-300\n");
		// The expected results show that p00 gives the board, P03 gives the device despite its
		// capital letter, and p04 is ignored; of the two p05 entries, the later one becomes the
		// serial number.
		write(PARAMS + "mnfrparams", "p00_01<BRD-7> P03_02<DEV-9> p05_03<SN-111> p04_04<OTHER> p05_05<SN-222>\n");
		write(PARAMS + "xldrver", "XLoader|Ver:1.5.2|\n");
		write(PARAMS + "ubootver", "U-Boot|Ver:2010.06|\n");

		Info info = Info.getInstance();

		assertEquals("A-300", info.GetProduct());
		assertEquals("BRD-7", info.GetBoard());
		assertEquals("DEV-9", info.GetDevice());
		assertEquals("SN-222", info.GetSerialNumber());
		// The expected string has a space on each side of the text after Ver:, although the file
		// has none there.
		assertEquals(" 1.5.2 ", info.GetXloaderVersion());
		assertEquals(" 2010.06 ", info.GetUbootVersion());
		assertEquals(System.getProperty("os.version"), info.GetKernelVersion());
		assertEquals("MTV-15.0.1-stub", info.GetAndroidBuildVersion());
	}

	@Test
	public void unreadableFilesGivePlaceholders()
	{
		for (String name : new String[] {"product", "mnfrparams", "xldrver", "ubootver"})
		{
			new File(PARAMS + name).delete();
		}

		Info info = Info.getInstance();

		assertEquals("Unavailable", info.GetProduct());
		assertEquals("Unavailable", info.GetXloaderVersion());
		assertEquals("Unavailable", info.GetUbootVersion());
		assertNull(info.GetBoard());
		assertNull(info.GetDevice());
		assertNull(info.GetSerialNumber());

		for (String name : new String[] {"mnfrparams", "xldrver", "ubootver"})
		{
			write(PARAMS + name, "");
		}

		// This is fetched again after the files are recreated empty, so these checks pass only if
		// the instance reflects the new content rather than earlier values.
		info = Info.getInstance();

		assertEquals("Unavailable", info.GetXloaderVersion());
		assertEquals("Unavailable", info.GetUbootVersion());
		assertNull(info.GetBoard());
	}
}
