/*
 * Collects device identity and firmware version strings from Linux sysfs and proc files and from
 * the Android getprop tool into one Info object. getInstance is the only place that fills the
 * fields. It reads the product name, parses indexed manufacturing parameters into board, device
 * and serial number, formats the bootloader version lines, takes the kernel release from
 * /proc/version and runs getprop for the build id. Several unreadable sources become the text
 * "Unavailable" instead of an exception.
 */
package mitavik.hardware;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Info 
{
	
	private String ProductName;
	private String Board;
	private String Device;
	private String SerialNumber;
	private String Xloader;
	private String Uboot;
	private String Kernel;
	private String AndroidBuild;	
	private static final String FILENAME_PROC_VERSION = "/proc/version";
	private static final String FILENAME_XLDR_VERSION = "/sys/module/device/parameters/xldrver";
	private static final String FILENAME_UBOOT_VERSION = "/sys/module/device/parameters/ubootver";
	private static final String FILENAME_PRODUCT_TYPE = "/sys/module/device/parameters/product";
	private static final String FILENAME_MNFR_PARAMS = "/sys/module/device/parameters/mnfrparams";
	
	
	
	/**
	 * Returns only the first line, or null for an empty file; the finally block closes the reader
	 * even when readLine throws.
	 */
	private static String readLine(String filename) throws IOException 
	{
	    BufferedReader reader = new BufferedReader(new FileReader(filename), 256);
	    try {
	       return reader.readLine();
	    } 
	    finally {
	        reader.close();
	    }
	}
	
	/**
	 * Each '|' is turned into a space before the labels are removed, so "U-Boot|Ver:1.2" becomes "
	 * Ver:1.2" and then " 1.2"; nothing trims the spaces left behind.
	 */
	private static String getFormattedVersion(String file)
	{		
		try
		{
			String Input = null;			
			Input = readLine(file);
			if (Input == null)
			{
				return "Unavailable";
			}
			Input = Input.replace('|', ' ');
			Input = Input.replace("U-Boot", "");
			Input = Input.replace("Ver:", "");
			Input = Input.replace("XLoader", "");
			return Input;
		}
		catch (IOException e)
		{
			return "Unavailable";
		}
	}
	
	/**
	 * Only group 1 is returned, so a line like "Linux version 2.6.22-omap1 (user@host) (gcc ...)
	 * #26 PREEMPT ..." yields "2.6.22-omap1".
	 */
	private static String getFormattedKernelVersion()
	{		
		try
		{
			String procVersionStr = readLine(FILENAME_PROC_VERSION);

			final String PROC_VERSION_REGEX =
			    "\\w+\\s+" + /* ignore: Linux */
			    "\\w+\\s+" + /* ignore: version */
			    "([^\\s]+)\\s+" + /* group 1: 2.6.22-omap1 */
			    "\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+" + /* group 2: (xxxxxx@xxxxx.constant) */
			    "\\((?:[^(]*\\([^)]*\\))?[^)]*\\)\\s+" + /* ignore: (gcc ..) */
			    "([^\\s]+)\\s+" + /* group 3: #26 */
			    "(?:PREEMPT\\s+)?" + /* ignore: PREEMPT (optional) */
			    "(.+)"; /* group 4: date */

	        Pattern p = Pattern.compile(PROC_VERSION_REGEX);
	        Matcher m = p.matcher(procVersionStr);

	        // matches() requires the whole line to fit the pattern, not just a leading part of it.
	        if (!m.matches()) 
	        {
	            return "Unavailable";
	        } 
	        else if (m.groupCount() < 4) 
	        {
	            return "Unavailable";
	        } 
	        else 
	        {
	            return m.group(1);
	        }
		}
		catch (IOException e)
		{
			return "Unavailable";
		}
	}
	
	/**
	 * Builds a new Info on every call, rereading every file and rerunning getprop; nothing is
	 * cached between calls.
	 */
	public static Info getInstance()
	{
		String MnfrParams = "null";
		Info Instance = new Info();
		//Here we will parse device information from system files
		try
		{
			Instance.ProductName = readLine(FILENAME_PRODUCT_TYPE);
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			Instance.ProductName = "Unavailable";
		}
		//Parse Manufactoring parameters
		try 
		{
			MnfrParams = readLine(FILENAME_MNFR_PARAMS);
		} 
		catch (IOException e1) 
		{
			e1.printStackTrace();
		}
		// An entry looks like p05_12<ABC-1.2>. Group 1 is the index, group 2 is matched but never
		// read, and group 3 is the bracketed value. CASE_INSENSITIVE lets "P05" match as well.
		final String MANUFACTURING_PARAMS_REGEX = "(p+\\d{2})(_+\\d{2})(<+[A-Z0-9.-]+>)";
		Pattern mPattern = 
				Pattern.compile(MANUFACTURING_PARAMS_REGEX, 
								Pattern.CASE_INSENSITIVE);
        // If the params file could not be read or is empty, MnfrParams is "null", nothing matches,
        // and Board, Device and SerialNumber stay null.
        Matcher m = mPattern.matcher(String.valueOf(MnfrParams));
        String Index;
        String Value;
        while(m.find())
        {
        	// Every p or P is stripped, so "p05" becomes "05", which parses as 5; the regex
        	// guarantees the digits, so parseInt cannot fail here.
        	Index = m.group(1).replaceAll("[pP]","");
        	// Drops the angle brackets, so "<ABC-1.2>" gives "ABC-1.2". Indexes other than 0, 3
        	// and 5 are ignored, and a later entry with the same index overwrites an earlier one.
        	Value = m.group(3).replaceAll("(>)|(<)", "");
        	switch (Integer.parseInt(Index))
        	{
        		//Board
        		case 0:
        		{
        			Instance.Board = Value;
        			break;
        		}
        		//Device ID
        		case 3:
        		{
        			Instance.Device = Value;
        			break;
        		}
        		//Serial number
        		case 5:
        		{
        			Instance.SerialNumber = Value;
        			break;
        		}
        	}
        }
        //Setup version information
        Instance.Xloader = getFormattedVersion(FILENAME_XLDR_VERSION);
        Instance.Uboot = getFormattedVersion(FILENAME_UBOOT_VERSION);        
        Instance.Kernel = getFormattedKernelVersion();
        // "NULL" stays only if starting or reading getprop throws; if getprop prints nothing,
        // readLine sets the field to null instead.
        Instance.AndroidBuild = "NULL";
        try
        {
        	 java.lang.Process popr = Runtime.getRuntime().exec("getprop ro.build.display.id");
             BufferedReader in = new BufferedReader(new InputStreamReader(popr.getInputStream()));
             Instance.AndroidBuild = in.readLine();
             in.close();
        }
        catch (IOException e)
        {
        	
        }
		return Instance;
	}
	
	/**
	 * The getters return the stored strings unchanged, so callers may get null or "Unavailable"
	 * depending on which source failed in getInstance.
	 */
	public String GetAndroidBuildVersion()
	{
		return AndroidBuild;
	}
	
	public String GetKernelVersion()
	{
		return Kernel;
	}
	
	public String GetUbootVersion()
	{
		return Uboot;
	}
	
	public String GetXloaderVersion()
	{
		return Xloader;
	}
	
	public String GetDevice()
	{
		return Device;		
	}
	
	public String GetSerialNumber()
	{
		return SerialNumber;
	}
	
	public String GetProduct()
	{
		return ProductName;
	}
	
	public String GetBoard()
	{
		return Board;
	}
}
