/*
 * Forwards connecting, disconnecting and text output to an IConsoleAdapter that is taken from the
 * adapter factory once at construction.
 */
package org.jallelin.robot.de;

import org.jallelin.robot.adapter.XAdapter;
import org.jallelin.robot.defs.IConsoleAdapter;

/**
 * Steuerung der PC-Konsole.
 */
class XPCKonsole implements IPCKonsole {

    /**
     * Final adapter reference; each method is a single delegation to it.
     */
    private final IConsoleAdapter mConsole;

    /**
     * Konstruktor.
     */
    protected XPCKonsole() {

        mConsole = XAdapter.getFactory().getConsoleAdapter();
    }

    // Commands

    @Override
    public void baueVerbindungAuf() {
        mConsole.open();
    }

    @Override
    public void trenneVerbindung() {
        mConsole.close();
    }

    @Override
    public void schreibe(final String pNachricht) {
        // Uses print, whereas schreibeZeile uses println.
        mConsole.print(pNachricht);
    }

    @Override
    public void schreibeZeile(final String pNachricht) {
        mConsole.println(pNachricht);
    }

}
