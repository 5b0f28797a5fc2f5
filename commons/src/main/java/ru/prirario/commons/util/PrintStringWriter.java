/*
 * A PrintWriter that writes into its own in-memory StringWriter; toString returns everything
 * printed so far.
 */
package ru.prirario.commons.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class PrintStringWriter extends PrintWriter {

    public PrintStringWriter() {
        super(new StringWriter());
    }

    public PrintStringWriter(int initialSize) {
        super(new StringWriter(initialSize));
    }

    @Override
    public String toString() {
        // Only checked when assertions are enabled with -ea.
        assert out instanceof StringWriter;
        return out.toString();
    }
}
