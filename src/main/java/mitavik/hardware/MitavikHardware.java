/*
 * Reads and writes device hardware state through kernel files: digital inputs and outputs, input
 * debounce times, analog inputs, a signature mode flag, a power-down hold time and the power-up
 * source. Each getter runs "cat" on a file through Runtime.exec, parses the first output line as
 * an int, and returns -1 when the command, the read or the parse fails. Each setter writes text or
 * raw bytes with FileOutputStream, but only when the target file exists. The class holds no state
 * beyond one lazily created shared instance, plus constants for settings keys, pin indices and
 * audio routing parameter strings.
 */
package mitavik.hardware;

import android.os.PowerManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Provides access to Mitavik-specific hardware features such as specific device inputs/outputs.
 *
 */
public final class MitavikHardware
{
	
	public static final String TAG = "MitavikHardware";
	
	// Mitavik Settings keys
    public static final String SUSPEND_KEYPAD_ENABLE = "suspend_keypad_enable";
    public static final String SHUTDOWN_KEYPAD_ENABLE = "shutdown_keypad_enable";

    public static final String ENABLE_IGNITION = "enable_ignition";
    public static final String IGNITION_TIMEOUT = "ignition_timeout";
    public static final String IGNITION_ON_TIMEOUT = "ignition_on_timeout";
    public static final String IGNITION_OFF_POWER_DOWN_TIMEOUT = "ignition_off_power_down_timeout";
	public static final String KEYGUARD_SCREEN_OFF_TIMEOUT = "keyguard_screen_off_timeout";
	public static final String SHUTDOWN_DEVICE = "shutdown";
    
    // In support TYPEs
    public static final int TYPE_INPUT1 = 0;
    public static final int TYPE_INPUT2 = 1;
    public static final int TYPE_INPUT3 = 2;
    public static final int TYPE_INPUT4 = 3;
    public static final int TYPE_INPUT5 = 4;
    public static final int TYPE_INPUT6 = 5;
    public static final int TYPE_INPUT7 = 6;
    public static final int TYPE_INPUT8 = 7;
    public static final int TYPE_INPUT9 = 8;
    public static final int TYPE_INPUT10 = 9;
    public static final int TYPE_INPUT11 = 10;
    /**
     * These pin constants reuse the same index space as the TYPE_INPUTn values, so TYPE_IGNITION
     * (0) reads the same file as TYPE_INPUT1 through getInputState.
     */
    public static final int TYPE_IGNITION = 0;
    public static final int TYPE_CRADLE = 2;
    public static final int TYPE_PWR_CABLE_CON = 3;

    public static final int AUTOMOTIVE_IN_SENSOR_ID = 14;  // Input assigned to automotive is virtual input #14
	public static final int TYPE_SENSOR_AUTOMOTIVE = AUTOMOTIVE_IN_SENSOR_ID;
    
    /**
     * Analog indices start at 1, unlike the digital ones; getAnalogInput maps them to files.
     */
    public static final int TYPE_ANALOG_INPUT1 = 1;
    public static final int TYPE_ANALOG_INPUT2 = 2;
    public static final int TYPE_ANALOG_INPUT3 = 3;
    public static final int TYPE_ANALOG_INPUT4 = 4;

    public static final int TYPE_OUTPUT1 = 0;
    public static final int TYPE_OUTPUT2 = 1;
    public static final int TYPE_OUTPUT3 = 2;
    public static final int TYPE_OUTPUT4 = 3;
    public static final int TYPE_OUTPUT5 = 4;
    public static final int TYPE_OUTPUT6 = 5;
	public static final int TYPE_OUTPUT7 = 6;
	
	public static final int RTC_POWER_UP = 4;

    public final class AudioRouting
    {
        public static final String KEY_MDT_AUDIO_TO_INT_SPKR = "routing=2";
        public static final String KEY_MDT_AUDIO_TO_EXT_SPKR = "routing=16777216";
        public static final String KEY_CRADLE_AUDIO_FROM_AUX = "routing=33554432";
        public static final String KEY_CRADLE_AUDIO_FROM_MDT = "routing=67108864";
        public static final String KEY_MDT_AUDIO_FROM_INT_MIC = "input_source=1;routing=262144";
        public static final String KEY_MDT_AUDIO_FROM_EXT_MIC = "input_source=1;routing=524288";
    }
	/**
	 * Created on the first getInstance call and returned on every later call.
	 */
	private static MitavikHardware _instance = null;

	public static MitavikHardware getInstance()
	{
		if (_instance == null)
		{
			_instance = new MitavikHardware();
		}

		return _instance;
	}

	
    public static final String ENABLE_CALAMP = "enable_calamp";
    public static final String CALAMP_DEVICE = "calamp_device";

    /**
     * getVersion reports this constant unchanged.
     */
    private static final int CURRENT_MH_API_VERSION = 16;

    
	public int getVersion()
	{
		return CURRENT_MH_API_VERSION;
	}
	

    /**
     * Returns the integer on the first line of the signature file, or -1 if reading or parsing
     * fails.
     */
    public int getSignatureMode()
    {
    	// Remains -1 unless the first line parses, so a failed exec, empty output or non-numeric
    	// text all return -1.
    	int value = -1;	

		String filename = "/sys/devices/platform/omap2_mcspi.1/spi1.0/signature";
		  
		String cmd;
		Process proc = null;

		cmd = "cat " + filename;
		try 
		{
			// If exec throws, proc stays null, and the read below then fails inside its general
			// catch, leaving -1.
			proc = Runtime.getRuntime().exec(cmd);
		} catch (IOException e) 
		{
			e.printStackTrace();
		}

		BufferedReader rdr;

		try
		{
			// cmd.length() is only the reader's buffer size; any positive value works for the
			// single line read here.
			rdr = new BufferedReader(new InputStreamReader(proc.getInputStream()), cmd.length());
			// readLine returns null on empty output; parseInt(null) throws NumberFormatException,
			// which the second catch handles.
			String s = rdr.readLine();
			value = Integer.parseInt(s);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}		
		catch (Exception e)
		{
			e.printStackTrace();
		}
    	
    	return value;
    }

    public void setSignatureMode(boolean enable)
    {
		String filename = "/sys/devices/platform/omap2_mcspi.1/spi1.0/signature";
	
		  
		File f = new File(filename);
		FileOutputStream fos = null;
		
		// A missing file is ignored silently; callers get no signal that nothing was written.
		if (f.exists() ) 
		{
			try 
			{
				fos = new FileOutputStream(filename);
				// Writes exactly two bytes, "1\n" or "0\n".
				byte[] bytes = new byte[2];
			
				if (enable)
					bytes[0] = '1';  // byte value 49 ('1')		
				else
					bytes[0] = '0';	 // byte value 48 ('0')
		
				bytes[1] = '\n';
				
				fos.write(bytes);			
				fos.close();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		} 
    }
    
    public int getInputDebouncetime(int type)
    {
    	int value = -1;	

    	// Only indices TYPE_INPUT1 to TYPE_INPUT10 (0 to 9) have debounce files here, while
    	// getPinState also accepts TYPE_INPUT11.
    	if( (type < TYPE_INPUT1) || (type > TYPE_INPUT10))
    	{
    		return -1;
    	}

    	// For example, type 3 reads in3_debounce_time.
    	String filename = "sys/devices/virtual/input/input1/in" + type + "_debounce_time";


		String cmd;
		Process proc = null;

    	cmd = "cat " + filename;
		try 
		{
			proc = Runtime.getRuntime().exec(cmd);
		} catch (IOException e) 
		{
			e.printStackTrace();
		}

		BufferedReader rdr;

		try
		{
			rdr = new BufferedReader(new InputStreamReader(proc.getInputStream()), cmd.length());
			String s = rdr.readLine();
			// A line containing "NO" marks the value as unavailable and returns -1 before parsing;
			// a null line throws inside contains and is caught, also giving -1.
			if(s.contains("NO"))
			{
				return value;
			}
			
			value = Integer.parseInt(s);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}		
    	
    	return value;
    }

    public boolean setInputDebouncetime(int type, int debounceMs)
    {
		// Becomes true only when the file exists and both the write and close complete without an
		// exception.
		boolean retval = false;	
		String filename;
		File f;
		FileOutputStream fos = null;	
		String writeString;

    	if( (type < TYPE_INPUT1) || (type > TYPE_INPUT10))
    	{
    		return false;
    	}
    	
    	
		filename = "sys/devices/virtual/input/input1/in" + type + "_debounce_time";
		f = new File(filename);
		
		if (f.exists() ) 
		{
			try 
			{
				fos = new FileOutputStream(filename);
				
				// For example, 20 ms is written as the text "20\n".
				writeString = Integer.toString(debounceMs) + "\n";
				
				fos.write(writeString.getBytes());
				
				fos.close();
				
				retval = true;
				
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				retval = false;
			}
		} 

		return retval;

    }

	/**
	 * Capitalised alias kept alongside getInputState; both go through getPinState with isIn true.
	 */
	public int GetInputState(int inType)
    {
    	return getInputState(inType);
    }

    public int getInputState(int inType)
    {
    	return getPinState(inType, true);
    }

    public int getOutState(int outType)
    {
    	return getPinState(outType, false);
    }
    
	/**
	 * Returns the integer read from the in or out file. It returns -1 if the index is out of range,
	 * the line contains "NO", or it cannot be read or parsed. The product model read afterwards
	 * never changes the returned value.
	 */
	private int getPinState(int type, boolean isIn)
    {
    	int value = -1;	
    	String cmd;
		String model;

    	if( isIn )
    	{
    		// Inputs accept 0 to 10; outputs below accept 0 to 6.
    		if( (type < TYPE_INPUT1) || (type > TYPE_INPUT11))
    		{
    			return -1;
    		}
    		// For example, type 2 reads in2_input, while output type 2 reads out2_output.
    		cmd = "cat sys/devices/virtual/input/input1/in" + type + "_input";
    	}
    	else
    	{
    		if( (type < TYPE_OUTPUT1) || (type > TYPE_OUTPUT7))
    		{
    			return -1;
    		}
    		cmd = "cat sys/devices/virtual/input/input1/out" + type + "_output";
    	}

		Process proc = null;

		try 
		{
			proc = Runtime.getRuntime().exec(cmd);
		} catch (IOException e) 
		{
			e.printStackTrace();
		}

		BufferedReader rdr;

		try
		{
			rdr = new BufferedReader(new InputStreamReader(proc.getInputStream()), cmd.length());
			String s = rdr.readLine();
			// Every read is logged at error level, including successful ones.
			Log.e(TAG, "getPinState(" + type + "): got - " + s);
			if(s.contains("NO"))
			{
				return value;
			}
			
			value = Integer.parseInt(s);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try {
			// Overwrites proc with a second process that reads the product model, after value has
			// been settled.
			proc = Runtime.getRuntime().exec("cat /sys/module/device/parameters/product");
		} catch (IOException e) 
		{
			e.printStackTrace();
		}
        try
		{
			// Reuses cmd.length() as the buffer size, although this reads a different command.
			model = new BufferedReader(new InputStreamReader(proc.getInputStream()), cmd.length()).readLine();
			if (model.contains("A-317"))		
			{
				// the A-317 model gets no adjustment of the pin state
			}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}

    	return value;
    }
    
    public int GetAnalogInput()
    {
 	   // Shortcut for the first analog channel.
 	   return getAnalogInput(MitavikHardware.TYPE_ANALOG_INPUT1);
    }


    public int getAnalogInput(int type)
    {
   	int value = -1;	

	String cmd;
	Process proc = null;

    	if( (type < TYPE_ANALOG_INPUT1) || (type > TYPE_ANALOG_INPUT4))
    	{
    		return -1;
    	}
    	else if (type == MitavikHardware.TYPE_ANALOG_INPUT1)
    	{
    		cmd = "cat /sys/devices/platform/omap/omap_i2c.1/i2c-1/1-004a/twl4030_madc/adcin0_analog_in_mv";
    	}
    	else
    	{
    		// Subtracting 2 maps channels 2, 3 and 4 to in0_input, in1_input and in2_input.
    		cmd = "cat /sys/devices/platform/omap/omap_i2c.3/i2c-3/3-0049/in" +
                                               Integer.toString(type - 2) + "_input";
    	}
    	
		try 
		{
			proc = Runtime.getRuntime().exec(cmd);
		} catch (IOException e) 
		{
			e.printStackTrace();
		}

		BufferedReader rdr;

		try
		{
			rdr = new BufferedReader(new InputStreamReader(proc.getInputStream()), cmd.length());
			String s = rdr.readLine();
			value = Integer.parseInt(s);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}		
    	return value;
    }

    
    public void SetOutputState(int type, int value)
    {
    	// Only 0 and 1 are accepted; other values are logged and ignored.
    	if((value < 0) || (value >1))
    	{
    		Log.e(TAG, "SetOutputState Bad value:" + value);
    		return;
    	}

    	// Out-of-range output indices return without logging.
    	if( (type < TYPE_OUTPUT1) || (type > TYPE_OUTPUT7))
    	{
    		return;
    	}
    	
    	String filename = "sys/devices/virtual/input/input1/out" + type + "_output";
    	// Turns 0 into 48 ('0') and 1 into 49 ('1'); write(int) below sends that single byte with
    	// no newline.
    	value +=  48;  // This corresponds to char 0 and 1

		  
    	File f = new File(filename);
    	FileOutputStream fos = null;
    	
		if(f.exists() )
		{
			try 
			{
				fos = new FileOutputStream(filename);
				fos.write(value);
				fos.close();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
	            Log.e(TAG, "Failed to set automotive output file:" + filename, e);
			}
		}
		else
		{
            Log.e(TAG, "File not found" + filename);
		}
    }

    public void SetDelayedPowerDownTime(int seconds)
    {
    	String filename = "/sys/module/twl_core/parameters/hold_down_time";
    	
    	// Values under 7 seconds return without writing anything.
    	if(7 > seconds)
    	{
    		return;
    	}
    	
    	// For example, 10 is written as the two bytes "10" with no trailing newline.
    	String value = String.valueOf(seconds);


    	File f = new File(filename);
    	FileOutputStream fos = null;

    	
		if (f.exists() ) 
		{
			try 
			{
				fos = new FileOutputStream(filename);
				
				// Passing value.length() as the byte count relies on the decimal digits being
				// single-byte characters.
				fos.write(value.getBytes(), 0, value.length());
				fos.close();
				
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			} 

		} 
    	
    }
    

    /**
     * Returns the hold-down time in seconds as last written by SetDelayedPowerDownTime, or -1 if
     * reading or parsing fails.
     */
    public int GetDelayedPowerDownTime()
    {
    	// Any exec, read or parse failure leaves this at -1.
    	int value = -1;	
		  
    	String cmd = "cat /sys/module/twl_core/parameters/hold_down_time";
    	

		Process proc = null;
    	
		try 
		{
			proc = Runtime.getRuntime().exec(cmd);
		} catch (IOException e) 
		{
			e.printStackTrace();
		}

		BufferedReader rdr;

		try
		{
			rdr = new BufferedReader(new InputStreamReader(proc.getInputStream()), cmd.length());
			String s = rdr.readLine();
			value = Integer.parseInt(s);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}

        return value;
    }
    
    /**
     * Delegates to the PowerManager the caller supplies; this class holds no reference to it.
     */
    public void setKeyboardBacklight(PowerManager pm, int intensity)
    {
        pm.setKeyboardBacklight(intensity);
    }

    /**
     * Reads through the supplied PowerManager in the same way.
     */
    public int getKeyboardBacklight(PowerManager pm)
    {
        return pm.getKeyboardBacklight();
    }

     /**
      * Returns the parsed powerupsrc value, or -1 if the line contains "NO" or cannot be read or
      * parsed.
      */
     public int getPowerUpIgnitionState()
     {
		int value = -1;	
     	String cmd = "cat /sys/module/device/parameters/powerupsrc";
     	Process proc = null;

     	try 
     	{
     		proc = Runtime.getRuntime().exec(cmd);
     	} catch (IOException e) 
     	{
     		e.printStackTrace();
     	}

     	BufferedReader rdr;

     	try
     	{
     		// Follows the same cat-and-parse pattern as the other getters, including the "NO"
     		// check before parsing.
     		rdr = new BufferedReader(new InputStreamReader(proc.getInputStream()), cmd.length());
     		String s = rdr.readLine();
			// Logs the raw line at error level before deciding whether it is usable.
			Log.e(TAG, "getPowerUpIgnitionState: got - " + s);
     		if(s.contains("NO"))
     		{
     			return value;
     		}
     		
            value = Integer.parseInt(s);
     	} 
     	catch (IOException e) 
     	{
     		e.printStackTrace();
     	} 
     	catch (Exception e)
     	{
     		e.printStackTrace();
     	}

     	return value;
     }
}
