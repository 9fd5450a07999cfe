/*
 * Builds a fixed-size Swing panel that shows the simulated robot's display above four image
 * buttons, and can forward left mouse presses and releases on those buttons to the robot's button
 * sensors. The robot and its four XButton objects are resolved once, during class initialization,
 * from robot session 0, so every instance of this panel drives the same robot. The text pane is
 * built on the robot display's own document rather than a new one, so it shows that document's
 * contents. Mouse entry and exit over any button also switch the root pane cursor between a hand
 * and the default.
 */
package org.jallelin.robot.sim;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.border.LineBorder;

import org.jallelin.robot.defs.EButtonType;

public class XBrickControl extends JPanel {

	/**
	 * Set once in the static block below, so robot session 0 must exist in XSimulationModel before
	 * this class is first used.
	 */
	private static final XRobot sRobot;

	private static final XButton ENTER_BUTTON;

	private static final XButton ESCAPE_BUTTON;

	private static final XButton LEFT_BUTTON;

	private static final XButton RIGHT_BUTTON;

	static {
		sRobot = XSimulationModel.getRobotSession( 0 ).getRobot();
		ENTER_BUTTON = sRobot.getButton( EButtonType.ENTER );
		ESCAPE_BUTTON = sRobot.getButton( EButtonType.ESCAPE );
		LEFT_BUTTON = sRobot.getButton( EButtonType.LEFT );
		RIGHT_BUTTON = sRobot.getButton( EButtonType.RIGHT );
	}

	private static final int MARGIN_X = 4;

	private static final int MARGIN_Y = 1;

	private JTextPane mDisplay;

	private JButton mButtonEnter;

	private JButton mButtonEscape;

	private JButton mButtonLeft;

	private JButton mButtonRight;

	public XBrickControl( boolean iInstallListeners ) {
		// Row 0 holds the clipped display viewport and row 1 a nested panel with the buttons.
		super( new GridBagLayout() );
		Dimension ld;
		GridBagConstraints lgbc;

		// this panel is fixed in size and border
		ld = new Dimension( 210, 285 );
		// Using one Dimension for preferred, minimum and maximum stops GridBagLayout from
		// stretching or shrinking the panel.
		setPreferredSize( ld );
		setMinimumSize( ld );
		setMaximumSize( ld );
		Color lbc = new Color( 248, 248, 245 );
		setBackground( lbc );
		setBorder( new LineBorder( Color.black, 1 ) );

		ClassLoader lcl = this.getClass().getClassLoader();
		URL lurl;
		// load and create the icons
		lurl = lcl.getResource( "resources/images/BrickEnter.gif" );
		ImageIcon lieb = new ImageIcon( lurl );
		lurl = lcl.getResource( "resources/images/BrickEnterPressed.gif" );
		ImageIcon liep = new ImageIcon( lurl );
		lurl = lcl.getResource( "resources/images/BrickEscape.gif" );
		ImageIcon liec = new ImageIcon( lurl );
		lurl = lcl.getResource( "resources/images/BrickEscapePressed.gif" );
		ImageIcon liep2 = new ImageIcon( lurl );
		lurl = lcl.getResource( "resources/images/BrickLeft.gif" );
		ImageIcon ilb = new ImageIcon( lurl );
		lurl = lcl.getResource( "resources/images/BrickLeftPressed.gif" );
		ImageIcon ilp = new ImageIcon( lurl );
		lurl = lcl.getResource( "resources/images/BrickRight.gif" );
		ImageIcon irb = new ImageIcon( lurl );
		lurl = lcl.getResource( "resources/images/BrickRightPressed.gif" );
		ImageIcon irp = new ImageIcon( lurl );

		Insets li0 = new Insets( 0, 0, 0, 0 );
		Insets li1 = new Insets( 4, 4, 4, 4 );

		// install the display panel
		XDisplay ldisp = sRobot.getDisplay();
		Dimension lsd;

		mDisplay = new JTextPane( ldisp.getDocument() );
		mDisplay.setBackground( ldisp.getBackground() );
		mDisplay.setMargin( new Insets( MARGIN_Y, MARGIN_X, MARGIN_Y, MARGIN_X ) );
		lsd = ldisp.getDisplaySize();
		// The pane is made 50 px larger than the display in each direction, while the viewport
		// below is only display plus margins, so the viewport clips the pane. For a 100x64 display
		// the pane is 150x114 and the viewport 108x66.
		lsd.width += 50;
		lsd.height += 50;
		mDisplay.setPreferredSize( lsd );
		mDisplay.setMinimumSize( lsd );
		mDisplay.setMaximumSize( lsd );
		mDisplay.setEditable( false );

		lsd = ldisp.getDisplaySize();
		// MARGIN_X and MARGIN_Y appear twice because the pane's margin sits on both sides, giving
		// a viewport exactly as large as the text area plus its insets.
		lsd.width += MARGIN_X * 2;
		lsd.height += MARGIN_Y * 2;
		JViewport lviews = new JViewport();
		lviews.setPreferredSize( lsd );
		lviews.setMinimumSize( lsd );
		lviews.setMaximumSize( lsd );
		lviews.setViewSize( lsd );
		lviews.setExtentSize( lsd );
		lviews.setView( mDisplay );
		// Pinning the view at the origin keeps the top-left, display-sized part of the pane
		// visible.
		lviews.setViewPosition( new Point( 0, 0 ) );

		lgbc = new GridBagConstraints();
		lgbc.gridx = 0;
		lgbc.gridy = 0;
		lgbc.fill = GridBagConstraints.NONE;
		// The 24 px bottom inset separates the display from the button row.
		lgbc.insets = new Insets( 4, 4, 24, 4 );
		add( lviews, lgbc );

		// create a panel to hold the buttons
		JPanel lbp = new JPanel( new GridBagLayout() );
		lbp.setBackground( lbc );
		lgbc = new GridBagConstraints();
		lgbc.gridx = 0;
		lgbc.gridy = 1;
		lgbc.fill = GridBagConstraints.NONE;
		lgbc.insets = li0;
		add( lbp, lgbc );

		// In the button panel, left, enter and right fill columns 0, 1 and 2 of row 0, and escape
		// sits under enter at column 1, row 1.
		mButtonEnter = new JButton( lieb );
		mButtonEnter.setPressedIcon( liep );
		mButtonEnter.setMargin( li0 );
		// With border, focus ring and content fill turned off, only the icon is drawn, and the
		// pressed icon replaces it while the mouse is held down.
		mButtonEnter.setBorderPainted( false );
		mButtonEnter.setFocusPainted( false );
		mButtonEnter.setContentAreaFilled( false );
		lgbc = new GridBagConstraints();
		lgbc.gridx = 1;
		lgbc.gridy = 0;
		lgbc.fill = GridBagConstraints.NONE;
		lgbc.insets = li1;
		lbp.add( mButtonEnter, lgbc );

		mButtonEscape = new JButton( liec );
		mButtonEscape.setPressedIcon( liep2 );
		mButtonEscape.setMargin( li0 );
		mButtonEscape.setBorderPainted( false );
		mButtonEscape.setFocusPainted( false );
		mButtonEscape.setContentAreaFilled( false );
		lgbc = new GridBagConstraints();
		lgbc.gridx = 1;
		lgbc.gridy = 1;
		lgbc.fill = GridBagConstraints.NONE;
		lgbc.insets = li1;
		lbp.add( mButtonEscape, lgbc );

		mButtonLeft = new JButton( ilb );
		mButtonLeft.setPressedIcon( ilp );
		mButtonLeft.setMargin( li0 );
		mButtonLeft.setBorderPainted( false );
		mButtonLeft.setFocusPainted( false );
		mButtonLeft.setContentAreaFilled( false );
		lgbc = new GridBagConstraints();
		lgbc.gridx = 0;
		lgbc.gridy = 0;
		lgbc.fill = GridBagConstraints.NONE;
		lgbc.insets = li1;
		lbp.add( mButtonLeft, lgbc );

		mButtonRight = new JButton( irb );
		mButtonRight.setPressedIcon( irp );
		mButtonRight.setMargin( li0 );
		mButtonRight.setBorderPainted( false );
		mButtonRight.setFocusPainted( false );
		mButtonRight.setContentAreaFilled( false );
		lgbc = new GridBagConstraints();
		lgbc.gridx = 2;
		lgbc.gridy = 0;
		lgbc.fill = GridBagConstraints.NONE;
		lgbc.insets = li1;
		lbp.add( mButtonRight, lgbc );

		// add an event handler to every button
		if ( iInstallListeners ) {
			ButtonHandler lbh = new ButtonHandler();
			mButtonEnter.addMouseListener( lbh );
			mButtonEscape.addMouseListener( lbh );
			mButtonLeft.addMouseListener( lbh );
			mButtonRight.addMouseListener( lbh );
		}
	}

	/**
	 * One instance serves all four buttons and finds which was hit by comparing the event source
	 * with the stored button fields.
	 */
	private class ButtonHandler extends MouseAdapter {

		@Override
		public void mouseEntered( MouseEvent ie ) {
			// Switches the root pane cursor to a hand while the mouse is over any of the buttons.
			if ( XBrickControl.this.getCursor().getType() != Cursor.HAND_CURSOR )
				XBrickControl.this.getRootPane().setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
		}

		@Override
		public void mouseExited( MouseEvent ie ) {
			if ( XBrickControl.this.getCursor().getType() != Cursor.DEFAULT_CURSOR )
				XBrickControl.this.getRootPane().setCursor( Cursor.getDefaultCursor() );
		}

		@Override
		public void mousePressed( MouseEvent ie ) {
			Object lo = ie.getSource();
			if ( lo instanceof JButton ) {
				// Only the primary mouse button counts; setPressed also clears any timed press, so
				// the sensor reads 1.0 until a release.
				if ( ie.getButton() == MouseEvent.BUTTON1 ) {
					JButton lb = (JButton) lo;
					if ( lb == mButtonEnter ) {
						ENTER_BUTTON.setPressed();
						return;
					}
					if ( lb == mButtonEscape ) {
						ESCAPE_BUTTON.setPressed();
						return;
					}
					if ( lb == mButtonLeft ) {
						LEFT_BUTTON.setPressed();
						return;
					}
					if ( lb == mButtonRight ) {
						RIGHT_BUTTON.setPressed();
						return;
					}
				}
			}
		}

		@Override
		public void mouseReleased( MouseEvent ie ) {
			Object lo = ie.getSource();
			if ( lo instanceof JButton ) {
				// Release mirrors the press logic and sets the sensor value back to 0.0, again
				// ignoring all but the primary mouse button.
				if ( ie.getButton() == MouseEvent.BUTTON1 ) {
					JButton lb = (JButton) lo;
					if ( lb == mButtonEnter ) {
						ENTER_BUTTON.setReleased();
						return;
					}
					if ( lb == mButtonEscape ) {
						ESCAPE_BUTTON.setReleased();
						return;
					}
					if ( lb == mButtonLeft ) {
						LEFT_BUTTON.setReleased();
						return;
					}
					if ( lb == mButtonRight ) {
						RIGHT_BUTTON.setReleased();
						return;
					}
				}
			}
		}
	}
}
