package org.jallelin.robot.defs;

/**
 * Enumeration type representing all buttons. The sequence must be the same as
 * defined for ETaster in org.jallelin.robot.de and EButton in
 * {@link org.jallelin.robot.en.EButton} respectively.
 *
 */
public enum EButtonType {
	/**
	 * XTastsensor indexes values() by ETaster ordinal, so reordering remaps the buttons.
	 */
	ENTER,
	ESCAPE,
	LEFT,
	RIGHT
}
