/*
 * Combines graphics elements into one. Children are painted in insertion order, so later ones
 * cover earlier ones. Every list change and each paint synchronize on the group, so a paint never
 * sees the list change midway. Index-based calls follow ArrayList's bounds rules.
 */
package org.jallelin.robot.sim;

import java.awt.Graphics2D;
import java.util.ArrayList;

public class XGraphicsGroup extends BGraphicsElement {

	private ArrayList<BGraphicsElement> mElements = new ArrayList<BGraphicsElement>();

	public XGraphicsGroup() {
	}

	public synchronized void add(BGraphicsElement ge) {
		mElements.add(ge);
	}

	public synchronized void add(int idx, BGraphicsElement ge) {
		mElements.add(idx, ge);
	}

	public synchronized void set(int idx, BGraphicsElement ge) {
		mElements.set(idx, ge);
	}

	public synchronized void remove(BGraphicsElement ge) {
		mElements.remove(ge);
	}

	public synchronized void remove(int idx) {
		mElements.remove(idx);
	}

	public synchronized void clear() {
		mElements.clear();
	}

	@Override
	protected synchronized void paintInLocalContext(Graphics2D d) {

		for (BGraphicsElement ge : mElements) {
			ge.paint(d);
		}
	}
}
