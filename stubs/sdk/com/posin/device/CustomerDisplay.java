/*
 * Stand-in for the posin customer display SDK (not served by any registry). The display keeps its
 * four text rows and its last 320x240 one-bit image, and after every change writes them to a file,
 * the path from the system property posin.display.file, by default posin-display.txt in
 * java.io.tmpdir: the rows, one a line, then, while an image is shown, the line "P4 320 240" and
 * the image's bytes (rows of 40 bytes, the high bit first, 1 for a dark dot).
 */
package com.posin.device;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CustomerDisplay {
    private static final String[] rows = {"", "", "", ""};
    private static byte[] image;

    private final File file;
    private int cursorRow;
    private int cursorColumn;

    private CustomerDisplay(File file) {
        this.file = file;
    }

    public static CustomerDisplay newInstance() throws IOException {
        CustomerDisplay display = new CustomerDisplay(new File(System.getProperty("posin.display.file",
                new File(System.getProperty("java.io.tmpdir"), "posin-display.txt").getPath())));
        display.save();
        return display;
    }

    public void clear() throws IOException {
        for (int i = 0; i < rows.length; i++) {
            rows[i] = "";
        }
        image = null;
        cursorRow = 0;
        cursorColumn = 0;
        save();
    }

    public void setCursorPos(int row, int column) {
        cursorRow = row;
        cursorColumn = column;
    }

    /** Writes over the row from the cursor on. */
    public void write(String text) throws IOException {
        StringBuilder line = new StringBuilder(rows[cursorRow]);
        while (line.length() < cursorColumn) {
            line.append(' ');
        }
        line.replace(cursorColumn, Math.min(line.length(), cursorColumn + text.length()), text);
        rows[cursorRow] = line.toString();
        cursorColumn += text.length();
        save();
    }

    public void displayImage(byte[] data) throws IOException {
        image = data.clone();
        save();
    }

    /** The display keeps what it shows when a handle is closed. */
    public void close() {
    }

    private void save() throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            for (String row : rows) {
                out.write((row + "\n").getBytes("UTF-8"));
            }
            if (image != null) {
                out.write("P4 320 240\n".getBytes("US-ASCII"));
                out.write(image);
            }
        } finally {
            out.close();
        }
    }
}
