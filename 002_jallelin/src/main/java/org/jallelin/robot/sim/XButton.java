package org.jallelin.robot.sim;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

import org.jallelin.robot.defs.EButtonType;
import org.jallelin.robot.defs.ESensorType;

/**
 * Brick button modelled as a touch sensor: value 1.0 when pressed, 0.0 when released, with an
 * optional timed press.
 */
public class XButton extends BSensor {

	private final Object mValueMonitor;

	/**
	 * End of a timed press in robot milliseconds; 0 means no timed press is pending.
	 */
	private long mPressedUntil;

	private float mValue;

	private EButtonType mType;

	XButton( final XRobot iRobot, final EButtonType iType ) {
		super( iRobot );
		mValueMonitor = new Object();
		mPressedUntil = 0;
		mValue = (float) 0.0;
		mType = iType;
		XGraphicsShape lsp;
		Shape ls;
		switch ( iType ) {
			case ENTER:
				ls = new Rectangle2D.Float( -1.5f, -1.0f, 2.0f, 2.0f );
				lsp = new XGraphicsShape( ls );
				lsp.setPaint( new Color( 0xFF, 0xBE, 0x5A ) );
				lsp.setDraw( false );
				lsp.setFill( true );
				mGraphicsRep.add( lsp );
			break;
			case ESCAPE:
				ls = new Rectangle2D.Float( 1.0f, -1.0f, 1.2f, 2.0f );
				lsp = new XGraphicsShape( ls );
				lsp.setPaint( new Color( 0x99, 0x99, 0x99 ) );
				lsp.setDraw( false );
				lsp.setFill( true );
				mGraphicsRep.add( lsp );
			break;

			case LEFT:
				Path2D lbl = new Path2D.Float();
				lbl.setWindingRule( Path2D.WIND_EVEN_ODD );
				lbl.moveTo( -1.5, -1.5 );
				lbl.lineTo( -0.5, -3.0 );
				lbl.lineTo( 0.5, -1.5 );
				lbl.lineTo( -1.5, -1.5 );
				lsp = new XGraphicsShape( lbl );
				lsp.setPaint( new Color( 0xDD, 0xDD, 0xDD ) );
				lsp.setDraw( false );
				lsp.setFill( true );
				mGraphicsRep.add( lsp );
			break;

			case RIGHT:
			default:
				Path2D lbr = new Path2D.Float();
				lbr.setWindingRule( Path2D.WIND_EVEN_ODD );
				lbr.moveTo( -1.5, 1.5 );
				lbr.lineTo( -0.5, 3.0 );
				lbr.lineTo( 0.5, 1.5 );
				lbr.lineTo( -1.5, 1.5 );
				lsp = new XGraphicsShape( lbr );
				lsp.setPaint( new Color( 0xDD, 0xDD, 0xDD ) );
				lsp.setDraw( false );
				lsp.setFill( true );
				mGraphicsRep.add( lsp );
		}
	}

	@Override
	public void manageVisitor( final BModelVisitor iVisitor ) {
		iVisitor.visitButton( this );
	}

	@Override
	public ESensorType getType() {
		return ESensorType.TOUCH_SENSOR;
	}

	public EButtonType getButtonType() {
		return mType;
	}

	/**
	 * getValue reads the value of the button.
	 * 
	 * @return the value of this button
	 */
	@Override
	public float getValue( final XSensorRef ref ) {
		// A timed press reads 1.0 until its end time, then mValue, which is 0.0; e.g. pressed at
		// 1000 for 250, reads give 1.0 up to 1249 and 0.0 from 1250. The pending press is cleared
		// only by such a read.
		synchronized ( mValueMonitor ) {
			// if nobody is buffering a press, go on ...
			if ( 0 == mPressedUntil )
				return ( mValue );
			// the press period is over: clear the buffer and use the value
			if ( mSession.currentTimeMillisRobot() >= mPressedUntil ) {
				mPressedUntil = 0;
				return ( mValue );
			}
			// still within the press period
			return ( 1.0f );
		}
	}

	/**
	 * setPressedForPeriod presses the button for a given period.
	 * 
	 * @param iPeriod
	 *            is the number of milliseconds
	 */
	void setPressedForPeriod( int iPeriod ) {
		// ignore negative periods
		if ( 0 > iPeriod )
			return;
		// set the button value and the associated energizing period
		synchronized ( mValueMonitor ) {
			// mValue is cleared so that reads after the period report released.
			mPressedUntil = mSession.currentTimeMillisRobot() + iPeriod;
			mValue = (float) 0.0;
		}
	}

	/**
	 * setPressed sets the value of the button to 1.0.
	 */
	void setPressed() {
		synchronized ( mValueMonitor ) {
			// A direct press or release cancels any pending timed press.
			mPressedUntil = 0;
			mValue = (float) 1.0;
		}
	}

	/**
	 * setReleased sets the value of the button to 0.
	 */
	void setReleased() {
		synchronized ( mValueMonitor ) {
			mPressedUntil = 0;
			mValue = (float) 0.0;
		}
	}

	/**
	 * initSession initializes the runtime session of the sensor. Initializing the sensor basically means to
	 * reset to default.
	 * 
	 * @see org.jallelin.robot.sim.BSensor#initSession()
	 */
	@Override
	public void initSession() {
		// Resets to released and drops any timed press.
		setReleased();
	}
}
