/*
 * Converts a planar YUV 4:2:0 frame into an ARGB_8888 Bitmap one pixel at a time with fixed-point
 * integer coefficients, then logs the elapsed time.
 */
package com.solvodor.lib.util;

import android.graphics.Bitmap;
import android.graphics.Color;

public class YuvConverter {
    public static Bitmap yuvToBitmap(byte[] y, byte[] u, byte[] v, final int width, final int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        long start = System.currentTimeMillis();
        for (int h = 0; h < height; h++) {
            for (int w = 0; w < width; w++) {
                int y_index = h * width + w;
                // One chroma sample covers each 2x2 block, so u and v must hold at least
                // (height/2)*(width/2) bytes. For example, with width 4 at h=3, w=1: 3/2*4/2 + 1/2
                // = 2.
                int u_v_index = h / 2 * width / 2 + w / 2;
                int yy = y[y_index] & 0xff;
                int uu = u[u_v_index] & 0xff;
                int vv = v[u_v_index] & 0xff;
                // The coefficients are scaled by 256 (360/256 ≈ 1.41). For example, yy=100 and
                // vv=200 give (72*360)>>8 = 101, so r=201.
                int r = yy + ((vv - 128) * 360 >> 8);
                int g = yy - ((vv - 128) * 184 + (uu - 128) * 88 >> 8);
                int b = yy + ((uu - 128) * 455 >> 8);
                // Color.rgb does not mask, so each channel is clamped to 0-255 first.
                int rgb = Color.rgb(Math.max(0, Math.min(255, r)), Math.max(0, Math.min(255, g)),
                        Math.max(0, Math.min(255, b)));
                bitmap.setPixel(w, h, rgb);
            }
        }
        Logger.debug("yuv to rgb use time:" + (System.currentTimeMillis() - start));
        return bitmap;
    }
}
