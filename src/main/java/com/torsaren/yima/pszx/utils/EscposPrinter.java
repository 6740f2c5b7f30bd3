/*
 * Wraps a device Printer and sends it ESC/POS command bytes through its output stream. Call init
 * first to reset the printer. Style commands such as alignment, font, bold, underline and size
 * stay in force for later writes until they are changed again. printString sets all the font
 * styles in one call and then sends the text as GBK bytes.
 */
package com.torsaren.yima.pszx.utils;

import android.graphics.Bitmap;

import com.posin.device.Printer;

import java.io.IOException;

public class EscposPrinter {
    final Printer mPrinter;

    /**
     * Printer.newInstance may fail with any Throwable; once it succeeds the caller owns the
     * printer and must call close.
     */
    public EscposPrinter() throws Throwable {
        mPrinter = Printer.newInstance();
    }

    public void write(final byte[] bytes) throws IOException {
        mPrinter.getOutputStream().write(bytes);
    }

    public void close() {
        mPrinter.close();
    }

    public boolean ready() throws IOException {
        return mPrinter.ready();
    }

    public void init() throws IOException {
        // ESC @ resets the printer, clearing the alignment and font styles set by earlier
        // commands.
        write(new byte[] { 0x1B, 0x40 });
    }

    public void selectAlignment(final ALIGNMENT alignment) throws IOException {
        // Starts at 0, so the command byte is left alignment unless CENTER or RIGHT is chosen.
        byte iAlignment = 0;
        switch (alignment) {
            case LEFT:
                iAlignment = 0;
                break;
            case CENTER:
                iAlignment = 1;
                break;
            case RIGHT:
                iAlignment = 2;
                break;
        }
        byte[] cmd =  { 0x1B, 0x61, iAlignment };
        write(cmd);
    }

    public enum ALIGNMENT {
        LEFT, CENTER, RIGHT
    }

    public void selectFont(final FONT font) throws IOException {
        byte[] cmd =  { 0x1B, 0x4D, 0x00 };
        switch (font) {
            case FONT_A:
                cmd[2] = 0;
                break;
            case FONT_B:
                cmd[2] = 1;
                break;
        }
        write(cmd);
    }

    public enum FONT {
        FONT_A, FONT_B
    }

    public void setFontStyleBold(boolean bold) throws IOException {
        byte[] cmd = { 0x1B, 0x45, 0 };
        cmd[2] = (byte)(bold ? 1 : 0);
        write(cmd);
    }

    public void setFontStyleUnderline(boolean underline) throws IOException {
        byte[] cmd = { 0x1B, 0x2D, 0 };
        cmd[2] = (byte)(underline ? 1 : 0);
        write(cmd);
    }

    public void setFontSize(int widthMagnification, int heightMagnification)
            throws IOException {
        byte fontSize = 0;
        // The width factor goes in the high nibble and the height factor in the low nibble, each
        // minus one; e.g. width 2 and height 2 give (1<<4)|1 = 0x11. Each factor must be 1 to 8 to
        // fit in its nibble.
        fontSize |= (widthMagnification - 1) << 4;
        fontSize |= heightMagnification - 1;
        byte[] cmd = { 0x1D, 0x21, fontSize };
        write(cmd);
    }

    public void feedLine(final int lines) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines; i++) {
            sb.append('\n');
        }
        // A count of zero or less adds no newlines and writes an empty array.
        write(sb.toString().getBytes());
    }

    public void printString(final String str, final FONT font,
                            final boolean bold, final boolean underline, final boolean doubleHeight, final boolean doubleWidth)
            throws IOException {
        selectFont(font);
        setFontStyleBold(bold);
        setFontStyleUnderline(underline);
        setFontSize(doubleWidth ? 2 : 1, doubleHeight ? 2 : 1);
        // The text is encoded as GBK so Chinese characters reach the printer as double-byte codes.
        write(str.getBytes("GBK"));
    }

    public void cutPaper() throws IOException {
        // GS V 0 requests a full cut at the current paper position.
        byte[] cmd = { 0x1D, 0x56, 0x00 };
        write(cmd);
    }

    public void printImage(Bitmap bitmap) throws IOException {
        BitImage bi = new BitImage(bitmap);
        // The raw Printer is passed, so the image bytes bypass write and go straight to the
        // device.
        bi.print(mPrinter);
    }
}
