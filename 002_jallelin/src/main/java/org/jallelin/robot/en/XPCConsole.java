/*
 * Passes console output through to the platform console adapter, which the factory supplies when
 * the object is created. write calls print, writeln calls println, and open and close are
 * forwarded unchanged.
 */
package org.jallelin.robot.en;

import org.jallelin.robot.adapter.XAdapter;
import org.jallelin.robot.defs.IConsoleAdapter;

/**
 * Implementation of the IPCConsole interface.
 *
 */
class XPCConsole implements IPCConsole {
    private final IConsoleAdapter mConsole = XAdapter.getFactory().getConsoleAdapter();

    protected XPCConsole() {
    }

    /* IPCConsole interface methods. */
    @Override
    public void open() {
        mConsole.open();
    }


    @Override
    public void close() {
        mConsole.close();
    }


    @Override
    public void write(final String s) {
        mConsole.print(s);
    }


    @Override
    public void writeln(final String s) {
        mConsole.println(s);
    }
}
