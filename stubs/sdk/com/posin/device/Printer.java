/*
 * Stand-in for the posin POS printer SDK (not served by any registry): all that is sent to the
 * printer is appended to a file, the path from the system property posin.printer.file, by default
 * posin-printer.bin in java.io.tmpdir.
 */
package com.posin.device;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Printer {
    private final FileOutputStream out;

    private Printer(File file) throws IOException {
        out = new FileOutputStream(file, true);
    }

    public static Printer newInstance() throws IOException {
        return new Printer(new File(System.getProperty("posin.printer.file",
                new File(System.getProperty("java.io.tmpdir"), "posin-printer.bin").getPath())));
    }

    public OutputStream getOutputStream() {
        return out;
    }

    /** Ready while this printer is open. */
    public boolean ready() throws IOException {
        return out.getFD().valid();
    }

    public void close() {
        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
