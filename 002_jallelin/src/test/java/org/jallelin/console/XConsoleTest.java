/*
 * Feeds prepared lines to the English and German consoles through System.in and catches System.out
 * in a buffer. Each test checks that empty or badly formatted lines are rejected with a message
 * and a new prompt, and that the first good line gives the result. The streams are swapped before
 * the console is created and restored after each test.
 */
package org.jallelin.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.jallelin.console.de.XKonsole;
import org.jallelin.console.en.XConsole;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class XConsoleTest {

  /**
   * The real streams are kept so that restore can put them back and later tests still print
   * normally.
   */
  private final InputStream mIn = System.in;
  private final PrintStream mOut = System.out;
  private final ByteArrayOutputStream mOutput = new ByteArrayOutputStream();

  private void input(String lines) {
    System.setIn(new ByteArrayInputStream(lines.getBytes()));
    // Auto-flush puts every println into mOutput before the assertions read it.
    System.setOut(new PrintStream(mOutput, true));
  }

  @AfterEach
  void restore() {
    System.setIn(mIn);
    System.setOut(mOut);
  }

  @Test
  void consoleAsksAgainOnEmptyOrWrongInput() {
    // Trace: the empty line is rejected and "hello" is the text; "8.0" and "99999999999" are
    // rejected before "-8"; "abc" is rejected before "2.5E-1", which gives 0.25.
    input("\nhello\n8.0\n99999999999\n-8\nabc\n2.5E-1\n");
    XConsole console = new XConsole();
    assertEquals("hello", console.readText());
    assertEquals(-8, console.readInteger("A number:"));
    assertEquals(0.25f, console.readNumber());
    // No line is left: the end of the input is reported, not handed to the pattern.
    assertThrows(NumberFormatException.class, console::readInteger);
    console.writeLine(42);
    String output = mOutput.toString();
    assertTrue(output.contains("The entered line is empty"), output);
    assertTrue(output.contains("A number:"), output);
    assertTrue(output.contains("does not have the format of an integer"), output);
    assertTrue(output.contains("does not have the format of a number"), output);
    // writeLine ends its output with the platform line separator.
    assertTrue(output.endsWith("42" + System.lineSeparator()), output);
  }

  @Test
  void konsoleAsksAgainOnEmptyOrWrongInput() {
    // Trace: the empty line, then "hallo"; "zwei" and "99999999999" are rejected before "+7"; ".5"
    // is rejected before "3.5".
    input("\nhallo\nzwei\n99999999999\n+7\n.5\n3.5\n");
    XKonsole konsole = new XKonsole();
    assertEquals("hallo", konsole.leseText());
    assertEquals(7, konsole.leseGanzzahl());
    assertEquals(3.5f, konsole.leseZahl("Eine Zahl:"));
    String output = mOutput.toString();
    assertTrue(output.contains("leer"), output);
    assertTrue(output.contains("Eingabe bitte wiederholen!"), output);
    assertTrue(output.contains("Eine Zahl:"), output);
  }
}
