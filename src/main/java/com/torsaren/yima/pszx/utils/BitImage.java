/*
 * Builds one raster command for the whole bitmap in memory, then writes it in a single call to the
 * printer's output stream.
 */
package com.torsaren.yima.pszx.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.posin.device.Printer;

import java.io.IOException;

/**
 * 把位图转成打印机的光栅位图命令（GS v 0）：每个像素一位，深色为 1，每行补足整字节。
 */
public class BitImage {
    private final Bitmap bitmap;

    public BitImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void print(Printer printer) throws IOException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Rounds up to whole bytes: a width of 100 gives 13 bytes, and the last 4 bits of each row
        // stay 0.
        int bytesPerRow = (width + 7) / 8;
        byte[] cmd = new byte[8 + bytesPerRow * height];
        cmd[0] = 0x1D;
        cmd[1] = 0x76;
        cmd[2] = 0x30;
        cmd[3] = 0x00;
        // Width in bytes and height are each stored low byte first, so a height of 300 becomes
        // 0x2C then 0x01.
        cmd[4] = (byte) bytesPerRow;
        cmd[5] = (byte) (bytesPerRow >> 8);
        cmd[6] = (byte) height;
        cmd[7] = (byte) (height >> 8);
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (isDark(pixels[y * width + x])) {
                    // The most significant bit is the leftmost pixel: x=10 lands in byte 1 with
                    // mask 0x80>>2 = 0x20.
                    cmd[8 + y * bytesPerRow + x / 8] |= 0x80 >> (x % 8);
                }
            }
        }
        printer.getOutputStream().write(cmd);
    }

    //  不透明且灰度低于一半为深色
    private static boolean isDark(int color) {
        // Integer luma weights that sum to 1000. White gives 255 (light), while pure red gives
        // 255*299/1000 = 76 (dark).
        int gray = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        // Pixels with alpha below 128 count as light whatever their color.
        return Color.alpha(color) >= 0x80 && gray < 0x80;
    }
}
