/*
 * Simulates an 8-row by 16-column character display for a robot, keeping its contents in a Swing
 * styled document laid out as fixed-width rows of 16 characters plus a newline. The constructor
 * adds a filled rectangle to the element's graphics representation, registers a bundled bold
 * monospaced font if it is not already registered, builds normal and inverted attribute sets, and
 * fills the document with blank rows. The draw and clear calls turn a column and row into the
 * document offset row*17+column and replace characters in place, which keeps later rows at fixed
 * offsets. Numbers are formatted with a fixed US-English locale before they are written. Positions
 * outside the grid are ignored silently, and BadLocationException is printed to standard error
 * rather than thrown.
 */
package org.jallelin.robot.sim;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.Locale;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.jallelin.robot.defs.IDisplayAdapter;

public class XDisplay extends BModelElement implements IDisplayAdapter {

	//
	// CONSTANT
	//
	private static final int ROWS = 8;
	private static final int COLUMNS = 16;
	/**
	 * Stride of one row in the document, 16 cells plus the newline, so row 2 starts at offset 34.
	 */
	private static final int COLUMNS_PLUS_1 = COLUMNS + 1;
	private static final int FONT_SIZE = 12;
	/**
	 * Normal text is dark on light; the highlighted attribute set uses these two colors swapped.
	 */
	private static final Color FOREGROUND = new Color(23, 24, 21);
	private static final Color BACKGROUND = new Color(230, 240, 210);

	//
	// ATTRIBUTES
	//
	private DefaultStyledDocument mDocument;
	/**
	 * Used by the no-argument getDisplaySize when the caller has no render context of its own.
	 */
	private FontRenderContext mDefaultFRC;
	private Font mFont;
	private Locale mLocaleDisplay;
	private SimpleAttributeSet mAttrSetNormal;
	private SimpleAttributeSet mAttrSetHighlighted;
	/**
	 * One full blank row, 16 spaces and a newline, used to build and reset rows.
	 */
	private final String mEmptyLine;
	
	//
	// CONSTRUCTOR
	// The display is part of the robot it is created for.
	//
	XDisplay(final XRobot robot) {
		super(robot.getSession());
		//
		final XGraphicsShape xgsBackground = new XGraphicsShape( new Rectangle2D.Float((-6.5f), (-3f), 4f, 6f) );
		xgsBackground.setPaint(new Color(200,220,160));
		xgsBackground.setDraw(false);
		xgsBackground.setFill(true);
		mGraphicsRep.add(xgsBackground);
		
		// Document for Text (characters) to be displayed
		mDocument = new DefaultStyledDocument();
		// Used both for listing font family names and for number formatting, so decimals always
		// use a point.
		mLocaleDisplay = new Locale("en", "US");
		// Font
		final GraphicsEnvironment graphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();
		// Check if the font has been loaded, if so, use it.
		final String[] fontFamilyNames =  graphicsEnvironment.getAvailableFontFamilyNames(mLocaleDisplay);
		int i;
		// Linear scan; if the loop ends without a break, i equals the array length, which means
		// the family was not found.
		for (i = 0; i < fontFamilyNames.length; ++i) {
			if (fontFamilyNames[i].equals("Liberation Mono Robot") ) {
				break;
			}
		}
		// The font is registered only when absent, so building another display does not register
		// it again. On failure the error is printed and construction continues with the same
		// family name.
		if (i == fontFamilyNames.length) {
			// Font not registered yet. Load it.
			try {
				graphicsEnvironment.registerFont( Font.createFont(Font.TRUETYPE_FONT, 
						                                          this.getClass().getClassLoader().getResourceAsStream("resources/fonts/LiberationMonoRobot-Bold.ttf") ));
			}
			catch (FontFormatException ffe) {
                System.err.println(XMsg.ERROR);
                System.err.print(XMsg.CLASS);
                System.err.println(" XDisplay");
                System.err.print(XMsg.METHOD);
                System.err.println(" XDisplay()");
                System.err.print(XMsg.ERROR_TYPE);
                System.err.println(" FontFormatException");
                System.err.println(ffe.getMessage());
			}
			catch (IOException ioe) {
                System.err.println(XMsg.ERROR);
                System.err.print(XMsg.CLASS);
                System.err.println(" XDisplay");
                System.err.print(XMsg.METHOD);
                System.err.println(" XDisplay()");
                System.err.print(XMsg.ERROR_TYPE);
                System.err.println(" IOException");
                System.err.println(ioe.getMessage());
			}
		}
		
		// A null transform means identity; default antialiasing and fractional-metrics hints are
		// used.
		mDefaultFRC = new FontRenderContext(null,
                RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT,
				RenderingHints.VALUE_FRACTIONALMETRICS_DEFAULT
				);
		mFont = new Font("Liberation Mono Robot", Font.BOLD, FONT_SIZE);
		// Document attributes
		mAttrSetNormal = new SimpleAttributeSet();
		StyleConstants.setFontFamily(mAttrSetNormal,  "Liberation Mono Robot");
		StyleConstants.setFontSize(mAttrSetNormal, FONT_SIZE);
		StyleConstants.setBold(mAttrSetNormal, true);
		// The copy is made before any colors are set, so both sets share family, size and bold but
		// get opposite colors below.
		mAttrSetHighlighted = new SimpleAttributeSet(mAttrSetNormal); // clone
		StyleConstants.setForeground(mAttrSetNormal, FOREGROUND);
		StyleConstants.setBackground(mAttrSetNormal, BACKGROUND);
		StyleConstants.setForeground(mAttrSetHighlighted, BACKGROUND);
		StyleConstants.setBackground(mAttrSetHighlighted, FOREGROUND);
		
		final StringBuffer stringBuffer = new StringBuffer();
		for (int k = 0; k < COLUMNS; ++k) {
			stringBuffer.append(' ');
		}
		// End of line character
		stringBuffer.append('\n');
		// Once created, it should never be necessary to modify this String:
		mEmptyLine = stringBuffer.toString();
		// Must run after mEmptyLine is assigned, because clear builds the blank rows from it.
		this.initDocument();
	}

	//
	// ACCESSORS
	//
	private void initDocument() {
		this.clear();
	}
	
	StyledDocument getDocument() {
		return mDocument;
	}
	
	Dimension getDisplaySize() {
		return this.getDisplaySize(mDefaultFRC);
	}
	
	Dimension getDisplaySize(final FontRenderContext fontRenderContext) {
		// Measures 16 characters of the monospaced font; the height is 8 line heights plus 4, and
		// the width gets 2 extra.
		final Rectangle2D rectangle2d = mFont.getStringBounds("MMMMMMMMMMMMMMMM", fontRenderContext);
		return new Dimension( 
				(int)rectangle2d.getWidth() + 2, 
				(int)(8.0 * rectangle2d.getHeight()) + 4
				);
	}
	
	Color getForeground() {
		return FOREGROUND;
	}
	
	Color getBackground() {
		return BACKGROUND;
	}
	
	//
	// PROCESSOR
	//
	@Override
	public void manageVisitor(final BModelVisitor bModelVisitor) {
		// Double dispatch: the visitor receives this object through its display-specific method.
		bModelVisitor.visitDisplay(this);		
	}
	
	@Override
	public void refresh() {
		// Nothing to do: the document is updated directly.
	}
	
	@Override
	public void clear() {
		try {
			// The whole text is removed and 8 blank rows are inserted, 136 characters in all.
			mDocument.remove( 0, mDocument.getLength() );
			final StringBuffer strBuf = new StringBuffer();
			for (int k = 0; k < ROWS; ++k) {
				strBuf.append(mEmptyLine);
			}
			mDocument.insertString(0, strBuf.toString(), mAttrSetNormal);
		}
		catch(final BadLocationException ble) {
			System.err.println(XMsg.ERROR);
			System.err.print(XMsg.CLASS);
			System.err.println(" XDisplay");
			System.err.print(XMsg.METHOD);
			System.err.println(" initDocument()");
			System.err.print(XMsg.ERROR_TYPE);
			System.err.println(" BadLocationException");
			System.err.println(ble.getMessage());
		}
	}
	
	@Override
	public void clear(final int y_position) {
		try {
			if (y_position < 0 || y_position >= ROWS) {
				return;
			}
			// Replaces the whole row including its newline; row 3 gives offset 51, length 17.
			mDocument.replace( y_position * COLUMNS_PLUS_1, COLUMNS_PLUS_1, mEmptyLine, mAttrSetNormal);
		}
		catch(final BadLocationException ble) {
			System.err.println(XMsg.ERROR);
			System.err.print(XMsg.CLASS);
			System.err.println(" XDisplay");
			System.err.print(XMsg.METHOD);
			System.err.println(" clear(int y_position)");
			System.err.print(XMsg.ERROR_TYPE);
			System.err.println(" BadLocationException");
			System.err.println(ble.getMessage());
		}
	}

	@Override
	public void clear(final int x_position, final int y_position, final int count) {
		try {
			if (x_position < 0 || x_position >= COLUMNS) {
				return;
			}
			if (y_position < 0 || y_position >= ROWS) {
				return;
			}
			// Worked example: x=10, y=1, count=20 gives offset 27 and 6 free columns, so only 6
			// spaces are written and the newline is not touched.
			final int displacement = (y_position * COLUMNS_PLUS_1) + x_position;
			final int length = COLUMNS - x_position;
			final int numchars = (count > length) ? length : count;
			
			final StringBuilder strbDeleted = new StringBuilder(COLUMNS_PLUS_1); 
			for (int k = 0; k < numchars; ++k) {
				strbDeleted.append(' ');
			}
			mDocument.replace(displacement, numchars, strbDeleted.toString(), mAttrSetNormal);
		}
		catch(final BadLocationException ble) {
			System.err.println(XMsg.ERROR);
			System.err.print(XMsg.CLASS);
			System.err.println(" XDisplay");
			System.err.print(XMsg.METHOD);
			System.err.println(" clear(int x_position, int y_position, int count)");
			System.err.print(XMsg.ERROR_TYPE);
			System.err.println(" BadLocationException");
			System.err.println(ble.getMessage());
		}
	}
	
	
	@Override
	public void draw(final char ch, final int x_position, final int y_position) {
		try {
			if (x_position < 0 || x_position >= COLUMNS) {
				return;
			}
			if (y_position < 0 || y_position >= ROWS) {
				return;
			}
			// A single character replaces exactly one cell, so the row keeps its length.
			final int displacement = (y_position * COLUMNS_PLUS_1) + x_position;
			final int length = 1;
			final StringBuilder strb = new StringBuilder(2); 
			strb.append(ch);
			mDocument.replace(displacement, length, strb.toString(), mAttrSetNormal);
		}
		catch(final BadLocationException ble) {
			System.err.println(XMsg.ERROR);
			System.err.print(XMsg.CLASS);
			System.err.println(" XDisplay");
			System.err.print(XMsg.METHOD);
			System.err.println(" clear(int x_position, int y_position, int count)");
			System.err.print(XMsg.ERROR_TYPE);
			System.err.println(" BadLocationException");
			System.err.println(ble.getMessage());
		}
	}
	
	@Override
	public void draw(final int value, final int x_position, final int y_position) {
		if (x_position < 0 || x_position >= COLUMNS) {
			return;
		}
		if (y_position < 0 || y_position >= ROWS) {
			return;
		}
		// Written without padding; writeln cuts the text at the row end.
		this.writeln( String.valueOf(value), x_position, y_position, false);
	}
	
	@Override
	public void draw(final int value, final int x_position, final int y_position, final int spaces) {
		if (x_position < 0 || x_position >= COLUMNS) {
			return;
		}
		if (y_position < 0 || y_position >= ROWS) {
			return;
		}
		if (spaces <=  0) {
			return;
		}
		// With spaces=5 and value 42 the format is "%5d", which gives "   42", right-aligned.
		// Wider values are not cut by the format but by writeln at the row end.
		final String strFormat = "%" + String.valueOf(spaces) + "d";
		this.writeln( String.format(mLocaleDisplay, strFormat, value), x_position, y_position, false);
	}
	
	@Override
	public void draw(final float value, final int x_position, final int y_position) {
		if (x_position < 0 || x_position >= COLUMNS) {
			return;
		}
		if (y_position < 0 || y_position >= ROWS) {
			return;
		}
		// Seven significant digits, so pi gives "3.141593"; values of 10^7 or more come out in
		// scientific notation, which writeln may cut at the row end.
		this.writeln( String.format(mLocaleDisplay, "%.7G", value), x_position, y_position, false);
	}
	
	@Override
	public void draw(final String text, final int x_position, final int y_position) {
		this.draw(text, x_position, y_position, false);
	}
	
	@Override
	public void draw(final String text, int x_position, int y_position, final boolean inverse) {
		if (x_position < 0 || x_position >= COLUMNS) {
			return;
		}
		if (y_position < 0 || y_position >= ROWS) {
			return;
		}
		// Split the string into lines, then writeln each line.
		String[] arrStr = text.split("\n");
		int k = 0;
		for (k = 0; k < arrStr.length; ++k) {
			this.writeln(arrStr[k], x_position, y_position, inverse);
			// Only the first line starts at the requested column; later lines start at column 0.
			++y_position;
			// Following lines start at the first column.
			x_position = 0;
			// Stop after the last row.
			if(y_position >= ROWS) {
				break;
			}
		}
	}
	
	/**
	 * Expects a row and column already checked by the caller, and text without newlines, so each
	 * write stays inside one row.
	 */
	private void writeln(final String text, final int x_position, final int y_position, final boolean inverse) {
		try {
			final int lengthstr = text.length();
			// Empty text changes nothing.
			if (0 == lengthstr) {
				return;
			}
			final int displacement = (y_position * COLUMNS_PLUS_1) + x_position;
			final int numfreecolumns = COLUMNS - x_position;
			// Horizontal tabs are spaces: U+0009
			final int length = (lengthstr > numfreecolumns) ? numfreecolumns : lengthstr; 
			// Tabs become spaces, so a tab fills one cell; the attribute set is chosen by inverse.
			mDocument.replace( displacement, length, text.substring(0, length).replace('\t', ' '), (inverse ? mAttrSetHighlighted : mAttrSetNormal) );
		}
		catch(final BadLocationException ble) {
			System.err.println(XMsg.ERROR);
			System.err.print(XMsg.CLASS);
			System.err.println(" XDisplay");
			System.err.print(XMsg.METHOD);
			System.err.println(" writeln(String text, int x_position, int y_position, boolean highlighted)");
			System.err.print(XMsg.ERROR_TYPE);
			System.err.println(" BadLocationException");
			System.err.println(ble.getMessage());
		}
	}
	
	@Override
	public void initSession() {
		// A new session starts with a blank display.
		this.clear();
	}

	/**
	 * Prints to standard output the fixed-point and %.7G forms of pi, and the %.7G form of a large
	 * float, using the same locale and %.7G format as draw(float).
	 */
	public static void test() {
		final Locale  locale = new Locale("en", "US");
		final float xf = (float)Math.PI;
		final float yf  = 387850950000000.0f;
		final String s1 = String.format(locale, "%.7f", xf);
		final String s2 = String.format(locale, "%.7G", yf);
		final String s3 = String.format(locale, "%.7G", xf);
		System.out.println(s1);
		System.out.println(s2);
		System.out.println(s3);
		return;
	}
}
