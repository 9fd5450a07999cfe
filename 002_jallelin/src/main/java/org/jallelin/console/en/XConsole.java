package org.jallelin.console.en;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

//************************************************************************************
/**
 * A C-like interface for accessing the console.
 * 
 */
//************************************************************************************
public class XConsole implements IConsole
{
	// Pattern of an integer.
	private String			mPatternInteger		= "^[+-]?\\d+$";

    // Pattern of a number.
	private String			mPatternNumber		= "^[-+]?[0-9]+[.]?[0-9]*([eE][-+]?[0-9]+)?$";

    // BufferedReader for the input stream (console).
	private BufferedReader	mReader ;

	/**
	 * Constructor of the class.
	 * 
	 * Creation of a BufferedReader for the java main input stream. 
	 */
	public XConsole ()
	{
		mReader = new BufferedReader (new InputStreamReader (System.in));
	}

	// Throws an EOFException when readLine reported the end of the input stream (null).
	private static void checkEnd (String line) throws EOFException
	{
		if (line == null)
		{
			throw new EOFException ("End of the input stream reached.");
		}
	}

	// Checks that the line has the format of an integer and fits into the int range.
	private boolean isInteger (String line)
	{
		if (!Pattern.matches (mPatternInteger, line))
		{
			return false;
		}
		try
		{
			Integer.parseInt (line);
			return true;
		}
		catch (NumberFormatException ex)
		{
			return false;
		}
	}

	/**
	 * Reads an arbitrary text from the console.
	 * 
	 * @return String - Non empty string, or null at the end of the input.
	 */
	@Override
	public String readText ()
	{
		// Reading repeats until a non-blank line arrives, and the message is printed for every
		// blank line.
		String	line = "";
		
		try
		{
			do
			{
				line = mReader.readLine ();
				if (line == null)
				{
					break;
				}
				if (line.isEmpty ())
				{
					System.out.println ("The entered line is empty. Please repeat the input!");
				}
			}
			while (line.isEmpty ());
		}
		catch (IOException ex)
		{
			// On a read error, line keeps the value it had and is returned as it is.
			ex.printStackTrace ();
		}

		return line;
	}

	/**
	 * Extracts an arbitrary text from the console.
	 * 
	 * @param prompt [in] - Text/prompt, which is written to the console before the input.
	 * @return String - String.
	 */
	@Override
	public String readText (String prompt)
	{
	    String  line = "";
	    
		try
		{
			// The prompt appears once, and retries show only the error message.
			System.out.println (prompt);
			
			do
			{
			    line = mReader.readLine ();
				if (line == null)
				{
				    break;
				}
				if (line.isEmpty ())
				{
				    System.out.println ("The entered line is empty. Please repeat the input!");
				}
			}
			while (line.isEmpty ());
		}
		catch (IOException ex)
		{
			ex.printStackTrace ();
		}
		
		return line;
	}

	/**
	 * Reads an integer from the console.
	 * 
	 * @return Integer - Integer number.
	 */
	@Override 
	public int readInteger ()
	{
		String  line = "";
		
		try
		{
			do
			{
				line = mReader.readLine ();
				checkEnd (line);
				
				// The whole line must be an optional sign followed by digits, such as "-8" or
				// "+8". "8.0", "1e3", " 8" and values outside the int range are asked for again.
				if (!isInteger (line))
				{
					System.out.println ("The input does not have the format of an integer. Please repeat the input!");
				}
			}
			while (!isInteger (line));
		}
		catch (IOException ex)
		{
			ex.printStackTrace ();
		}

		// On the normal path only a line that matched the integer pattern gets here.
		return Integer.parseInt (line);
	}

	/**
	 * Extracts an integer from the console.
	 * 
	 * @param prompt [in] - Text/prompt, which is written to the console before the input.
	 * @return Integer - Integer number.
	 */
	@Override 
	public int readInteger (String prompt)
	{
		String  line = "";
		
		try
		{
			System.out.println (prompt);

			do
			{
				line = mReader.readLine ();
				checkEnd (line);
				if (!isInteger (line))
				{
					System.out.println ("The input does not have the format of an integer. Please repeat the input!");
				}
			}
			while (!isInteger (line));
		}
		catch (IOException ex)
		{
			ex.printStackTrace ();
		}

		return Integer.parseInt (line);
	}

	/**
	 * Reads a floating point number from the console.
	 * 
	 * @return Float - Floating point number.
	 */
	@Override 
	public float readNumber ()
	{
		String  line = "";
		
		try
		{
			do
			{
				line = mReader.readLine ();
				checkEnd (line);
				// "2", "2.", "2.50" and "2.5E-1" are accepted. ".5", a comma as decimal separator
				// and surrounding spaces are rejected.
				if (!Pattern.matches (mPatternNumber, line))
				{
					System.out.println ("The input does not have the format of a number. Please repeat the input!");
				}
			}
			while (!Pattern.matches (mPatternNumber, line));
		}
		catch (IOException ex)
		{
			ex.printStackTrace ();
		}

		// Example: "2.5E-1" is parsed to 0.25.
		return Float.parseFloat (line);	
	}

	/**
	 * Extracts a floating point number from the console.
	 * 
	 * @param prompt [in] - Text/prompt, which is written to the console before the input.
	 * @return Float - Floating point number.
	 */
	@Override 
	public float readNumber (String prompt)
	{
		String  line = "";
		
		try
		{
			System.out.println (prompt);

			do
			{
				line = mReader.readLine ();
				checkEnd (line);
				if (!Pattern.matches (mPatternNumber, line))
				{
					System.out.println ("The input does not have the format of a number. Please repeat the input!");
				}
			}
			while (!Pattern.matches (mPatternNumber, line));
		}
		catch (IOException ex)
		{
			ex.printStackTrace ();
		}

		return Float.parseFloat (line);
	}

	/**
	 * Writes a string to the console.
	 * 
	 * @param message [in] - String, which is written to the console.
	 */
	@Override 
	public void write (String message)
	{
		// write() adds no line break, so the next output continues on the same line.
		System.out.print (message);
	}

	/**
	 * Writes an integer to the console.
	 * 
	 * @param value [in] - Integer, which is written to the console.
	 */
	@Override 
	public void write (int value)
	{
		System.out.print (value);
	}

	/**
	 * Writes a floating point number to the console.
	 * 
	 * @param value [in] - Float, which is written to the console.
	 */
	@Override 
	public void write (float value)
	{
		System.out.print (value);
	}

	/**
	 * Writes a string to the console and issues a newline.
	 * 
	 * @param message [in] - String, which is written to the console.
	 */
	@Override 
	public void writeLine (String message)
	{
		System.out.println (message);
	}

	/**
	 * Writes an integer to the console and issues a newline.
	 * 
	 * @param value [in] - Integer, which is written to the console.
	 */
	@Override 
	public void writeLine (int value)
	{
		System.out.println (value);
	}

	/**
	 * Writes a floating point number to the console and issues a newline.
	 * 
	 * @param value [in] - Float, which is written to the console.
	 */
	@Override 
	public void writeLine (float value)
	{
		System.out.println (value);
	}

}
