/*
 * Checks IndentedPrintStream writing into an in-memory buffer. Each test writes through out and
 * then calls assertWritten, which flushes and compares the bytes with the expected text, with the
 * platform line separator put in place of '\n'.
 */
package net.solridor.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class IndentedPrintStreamTest {

    private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    private final IndentedPrintStream out = new IndentedPrintStream(buf, true);

    /** The expected text, written with '\n' for the platform's line separator. */
    private void assertWritten(String expected) {
        out.flush();
        assertEquals(expected.replace("\n", System.lineSeparator()), buf.toString());
    }

    @Test
    public void nestedPrintlnIndentsFollowingLines() {
        out.println("a");
        out.incrIndent();
        out.println("b");
        out.incrIndent("--");
        out.println("c");
        out.decrIndent();
        out.println(1);
        out.decrIndent();
        out.println('d');
        out.print("e");
        // The indent is written right after each line separator, using the level at that moment,
        // so a change first shows on the line after the next println. Trace: after incrIndent,
        // "b\n" is followed by "\t"; after incrIndent("--"), "c\n" is followed by "\t--".
        assertWritten("a\nb\n\tc\n\t--1\n\td\ne");
    }

    @Test
    public void defaultUnitOnlyChangesLaterLevels() {
        out.incrIndent();
        out.setDefaultIndentUnit("  ");
        out.incrIndent();
        out.println();
        // Level 1 keeps the tab it was given; only level 2 uses the new two-space unit. decrIndent
        // returns each unit it removes, and a third call fails while leaving the level at 0.
        assertWritten("\n\t  ");
        assertEquals("  ", out.decrIndent());
        assertEquals("\t", out.decrIndent());
        try {
            out.decrIndent();
            fail("decrIndent() went below level zero");
        } catch (IllegalStateException expected) {
            assertEquals(0, out.getIndentLevel());
        }
    }

    @Test
    public void printAloneAddsNoIndent() {
        // Without a println, no separator is written, so no indent appears.
        out.incrIndent();
        out.print("x");
        out.print(2);
        out.print('y');
        assertWritten("x2y");
    }
}
