package org.jallelin.console.en;

//************************************************************************************
/**
 * Interface for description of console functionality.
 * 
 */
//************************************************************************************
public interface IConsole
{
	//	Methods
	//	---------------------------------------
	
	/**
	 * Reads an arbitrary text from the console.
	 * 
	 * @return String - Non empty string.
	 */
	String			readText ();
	
	/**
	 * Extracts an arbitrary text from the console.
	 * 
	 * @param prompt [in] - Text/prompt, which is written to the console before the input.
	 * @return String - String.
	 */
	String			readText (String prompt);
	
	/**
	 * Reads an integer from the console.
	 * 
	 * @return Integer - Integer number.
	 */
	int				readInteger ();
	
	/**
	 * Extracts an integer from the console.
	 * 
	 * @param prompt [in] - Text/prompt, which is written to the console before the input.
	 * @return Integer - Integer number.
	 */
	int				readInteger (String prompt);
	
	/**
	 * Reads a floating point number from the console.
	 * 
	 * @return Float - Floating point number.
	 */
	float			readNumber ();
	
	/**
	 * Extracts a floating point number from the console.
	 * 
	 * @param prompt [in] - Text/prompt, which is written to the console before the input.
	 * @return Float - Floating point number.
	 */
	float			readNumber (String prompt);
	
	/**
	 * Writes a string to the console.
	 * 
	 * @param message [in] - String, which is written to the console.
	 */
	void			write (String message);
	
	/**
	 * Writes an integer to the console.
	 * 
	 * @param value [in] - Integer, which is written to the console.
	 */
	void			write (int value);
	
	/**
	 * Writes a floating point number to the console.
	 * 
	 * @param value [in] - Float, which is written to the console.
	 */
	void			write (float value);
	
	/**
	 * Writes a string to the console and issues a newline.
	 * 
	 * @param message [in] - String, which is written to the console.
	 */
	void			writeLine (String message);
	
	/**
	 * Writes an integer to the console and issues a newline.
	 * 
	 * @param value [in] - Integer, which is written to the console.
	 */
	void			writeLine (int value);
	
	/**
	 * Writes a floating point number to the console and issues a newline.
	 * 
	 * @param value [in] - Float, which is written to the console.
	 */
	void			writeLine (float value);
}
