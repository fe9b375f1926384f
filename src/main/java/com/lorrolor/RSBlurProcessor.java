/*
 * Applies the RenderScript Gaussian blur intrinsic to a bitmap, one or more times. The caller
 * supplies and keeps the RenderScript context.
 */
package com.lorrolor;

import android.graphics.Bitmap;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.renderscript.Type;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

// Blur processor using the RenderScript blur intrinsic; blurs the bitmap in place
public class RSBlurProcessor {
    /**
     * The blur intrinsic needs API 17 or later; blur returns null on older devices.
     */
    private static final boolean IS_BLUR_SUPPORTED = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    /**
     * Largest radius the blur intrinsic accepts.
     */
    private static final int MAX_RADIUS = 25;

    private RenderScript rs;

    public RSBlurProcessor(RenderScript rs) {
        this.rs = rs;
    }

    @Nullable
    public Bitmap blur(@NonNull Bitmap img, float blurRadius, int iterations) {
        if (!IS_BLUR_SUPPORTED) return null;

        // Larger radii are clamped, e.g. 40 becomes 25; smaller values pass through unchanged.
        blurRadius = blurRadius > MAX_RADIUS ? MAX_RADIUS : blurRadius;

        Bitmap output = img;

        int width = output.getWidth();
        int height = output.getHeight();

        // Four unsigned bytes per pixel, matching the U8_4 element given to the script.
        Type t = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(width).setY(height).setMipmaps(false).create();

        final Allocation allocation = Allocation.createTyped(rs, t);

        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        script.setRadius(blurRadius);

        allocation.copyFrom(output);
        script.setInput(allocation);
        script.forEach(allocation);

        // Together with the pass above the blur runs iterations + 1 times, e.g. 2 gives three
        // passes.
        for (int i = 0; i < iterations; i++) script.forEach(allocation);

        allocation.copyTo(output);

        // Only the per-call allocation and script are freed; the RenderScript context stays open
        // for reuse.
        allocation.destroy();
        script.destroy();

        return output;
    }
}
