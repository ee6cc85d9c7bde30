/*
 * Drives the MitavikHardware singleton against board files. Each test first lays down the
 * sysfs-style files it needs with write, then checks what the getters parse and, through read,
 * what the setters leave behind. Because /sys starts empty, a deleted file means absent hardware,
 * and most failures are expected as -1 or false. isOpen scans this process's open descriptors to
 * confirm that a setter closed its file.
 */
package mitavik.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs inside stubs/board, where /sys is an empty tmpfs and the working directory is /. */
@RunWith(RobolectricTestRunner.class)
public class MitavikHardwareTest
{
	/**
	 * Digital inputs, outputs and debounce files all share this folder. As the tests pair them, a
	 * TYPE_INPUTn or TYPE_OUTPUTn constant uses file index n minus one, so TYPE_INPUT3 maps to
	 * in2.
	 */
	private static final String INPUTS = "/sys/devices/virtual/input/input1/";
	private static final String SIGNATURE = "/sys/devices/platform/omap2_mcspi.1/spi1.0/signature";
	private static final String HOLD_DOWN = "/sys/module/twl_core/parameters/hold_down_time";
	private static final String POWER_UP = "/sys/module/device/parameters/powerupsrc";
	private static final String PRODUCT = "/sys/module/device/parameters/product";

	private final MitavikHardware hardware = MitavikHardware.getInstance();

	/** Lays down a board file, creating its folders. */
	static void write(String path, String content)
	{
		try
		{
			Path file = Paths.get(path);
			// The parent folders must be made first because the tmpfs starts empty. writeString
			// then replaces any earlier content, so a test can rewrite a file.
			Files.createDirectories(file.getParent());
			Files.writeString(file, content);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	private static String read(String path) throws IOException
	{
		return Files.readString(Paths.get(path));
	}

	/** Whether this process still holds the file open. */
	private static boolean isOpen(String path) throws IOException
	{
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd")))
		{
			return fds.anyMatch(fd -> {
				try
				{
					// Each fd entry is a symbolic link to the opened path. An entry that cannot be
					// read, such as one closed during the listing, counts as no match.
					return Files.readSymbolicLink(fd).toString().equals(path);
				}
				catch (IOException e)
				{
					return false;
				}
			});
		}
	}

	@Test
	public void signatureMode() throws IOException
	{
		write(SIGNATURE, "0\n");
		hardware.setSignatureMode(true);
		assertEquals("1\n", read(SIGNATURE));
		assertEquals(1, hardware.getSignatureMode());
		hardware.setSignatureMode(false);
		assertEquals("0\n", read(SIGNATURE));
		assertEquals(0, hardware.getSignatureMode());

		new File(SIGNATURE).delete();
		// With the file deleted, the setter must not recreate it, and the getter reports -1.
		hardware.setSignatureMode(true);
		assertFalse(new File(SIGNATURE).exists());
		assertEquals(-1, hardware.getSignatureMode());
	}

	@Test
	public void inputDebounce() throws IOException
	{
		write(INPUTS + "in2_debounce_time", "0\n");
		assertTrue(hardware.setInputDebouncetime(MitavikHardware.TYPE_INPUT3, 50));
		assertEquals("50\n", read(INPUTS + "in2_debounce_time"));
		assertEquals(50, hardware.getInputDebouncetime(MitavikHardware.TYPE_INPUT3));

		write(INPUTS + "in10_debounce_time", "20\n");
		// The file exists, yet the expected result is a refusal that leaves it unchanged and a -1
		// read for this input.
		assertFalse(hardware.setInputDebouncetime(MitavikHardware.TYPE_INPUT11, 50));
		assertEquals(-1, hardware.getInputDebouncetime(MitavikHardware.TYPE_INPUT11));
		assertEquals("20\n", read(INPUTS + "in10_debounce_time"));

		write(INPUTS + "in3_debounce_time", "NO\n");
		assertEquals(-1, hardware.getInputDebouncetime(MitavikHardware.TYPE_INPUT4));

		new File(INPUTS + "in4_debounce_time").delete();
		assertFalse(hardware.setInputDebouncetime(MitavikHardware.TYPE_INPUT5, 50));
	}

	@Test
	public void digitalInputs()
	{
		write(PRODUCT, "A-300\n");
		write(INPUTS + "in0_input", "1\n");
		write(INPUTS + "in5_input", "0\n");
		write(INPUTS + "in7_input", "NO\n");
		write(INPUTS + "in14_input", "1\n");

		assertEquals(1, hardware.getInputState(MitavikHardware.TYPE_IGNITION));
		assertEquals(0, hardware.GetInputState(MitavikHardware.TYPE_INPUT6));
		assertEquals(-1, hardware.getInputState(MitavikHardware.TYPE_INPUT8));
		// This is expected to be -1 even though in14_input holds 1.
		assertEquals(-1, hardware.getInputState(MitavikHardware.TYPE_SENSOR_AUTOMOTIVE));

		new File(INPUTS + "in9_input").delete();
		assertEquals(-1, hardware.getInputState(MitavikHardware.TYPE_INPUT10));
		new File(PRODUCT).delete();
		// Ignition still reads 1 once the product file is gone.
		assertEquals(1, hardware.getInputState(MitavikHardware.TYPE_IGNITION));
	}

	@Test
	public void digitalOutputs() throws IOException
	{
		write(PRODUCT, "A-300\n");
		write(INPUTS + "out2_output", "0");
		hardware.SetOutputState(MitavikHardware.TYPE_OUTPUT3, 1);
		assertEquals("1", read(INPUTS + "out2_output"));
		// The written file must not stay open in this process after the setter returns.
		assertFalse(isOpen(INPUTS + "out2_output"));
		assertEquals(1, hardware.getOutState(MitavikHardware.TYPE_OUTPUT3));
		hardware.SetOutputState(MitavikHardware.TYPE_OUTPUT3, 0);
		assertEquals("0", read(INPUTS + "out2_output"));
		assertEquals(0, hardware.getOutState(MitavikHardware.TYPE_OUTPUT3));

		// The state 2 is expected to leave the file as it was.
		hardware.SetOutputState(MitavikHardware.TYPE_OUTPUT3, 2);
		assertEquals("0", read(INPUTS + "out2_output"));

		write(INPUTS + "out7_output", "1");
		// A bare 7 in place of a TYPE constant is expected to be ignored on write and to give -1
		// on read.
		hardware.SetOutputState(7, 0);
		assertEquals("1", read(INPUTS + "out7_output"));
		assertEquals(-1, hardware.getOutState(7));
	}

	@Test
	public void analogInputs()
	{
		write("/sys/devices/platform/omap/omap_i2c.1/i2c-1/1-004a/twl4030_madc/adcin0_analog_in_mv", "3300\n");
		String second = "/sys/devices/platform/omap/omap_i2c.3/i2c-3/3-0049/";
		write(second + "in1_input", "1200\n");
		write(second + "in2_input", "high\n");
		write(second + "in3_input", "900\n");

		// The no-argument form reads the adcin0 file on the first bus. TYPE_ANALOG_INPUT3 reads
		// in1_input under the second bus, a non-numeric value gives -1, and a bare 5 gives -1 even
		// though in3_input holds 900.
		assertEquals(3300, hardware.GetAnalogInput());
		assertEquals(1200, hardware.getAnalogInput(MitavikHardware.TYPE_ANALOG_INPUT3));
		assertEquals(-1, hardware.getAnalogInput(MitavikHardware.TYPE_ANALOG_INPUT4));
		assertEquals(-1, hardware.getAnalogInput(5));
	}

	@Test
	public void delayedPowerDown() throws IOException
	{
		write(HOLD_DOWN, "10");
		hardware.SetDelayedPowerDownTime(30);
		assertEquals("30", read(HOLD_DOWN));
		assertEquals(30, hardware.GetDelayedPowerDownTime());

		// A time of 6 is expected to be refused, which leaves the earlier 30 in place.
		hardware.SetDelayedPowerDownTime(6);
		assertEquals("30", read(HOLD_DOWN));

		new File(HOLD_DOWN).delete();
		assertEquals(-1, hardware.GetDelayedPowerDownTime());
	}

	@Test
	public void powerUpSource()
	{
		write(POWER_UP, "4\n");
		// The value 4 in the power-up file is expected to map to RTC_POWER_UP.
		assertEquals(MitavikHardware.RTC_POWER_UP, hardware.getPowerUpIgnitionState());
		write(POWER_UP, "NO\n");
		assertEquals(-1, hardware.getPowerUpIgnitionState());
		new File(POWER_UP).delete();
		assertEquals(-1, hardware.getPowerUpIgnitionState());
	}
}
