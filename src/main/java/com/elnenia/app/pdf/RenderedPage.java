/*
 * Immutable result of one page render: the page index, its size in PDF points, the bucketed zoom
 * and the density used, and the bitmap drawn at that scale.
 */
package com.elnenia.app.pdf;

import android.graphics.Bitmap;

public final class RenderedPage {
    public final int pageIndex;
    public final int pageWidth;
    public final int pageHeight;
    public final float zoom;
    public final float density;
    public final Bitmap bitmap;

    RenderedPage(int pageIndex, int pageWidth, int pageHeight, float zoom, float density, Bitmap bitmap) {
        this.pageIndex = pageIndex;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.zoom = zoom;
        this.density = density;
        this.bitmap = bitmap;
    }
}
