package org.jallelin.robot.util;

/** Test helper: a buffer element holding one number. */
class XItem implements TICloneable<XItem> {
	int mValue;

	XItem(int value) {
		mValue = value;
	}

	public XItem getClone() {
		return new XItem(mValue);
	}

	public void copyDataFrom(XItem obj) {
		mValue = obj.mValue;
	}
}
