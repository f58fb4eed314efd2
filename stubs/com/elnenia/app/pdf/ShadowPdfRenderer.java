// Stand-in: a Robolectric shadow of android.graphics.pdf.PdfRenderer, whose native library
// Robolectric lacks. PDFBox parses and draws the PDF. Registered in robolectric.properties.
package com.elnenia.app.pdf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject private PdfRenderer realRenderer;
    private PDDocument document;
    private boolean pageOpen;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // The stream is left open: the descriptor stays the caller's, as with Android's renderer.
        try {
            document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
        } catch (InvalidPasswordException e) {
            // Android's renderer throws this for a PDF that needs a password.
            throw new SecurityException(e);
        }
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // As on Android, one page at a time.
        if (pageOpen) throw new IllegalStateException("Current page not closed");
        // No index check here, unlike Android's openPage, which throws IllegalArgumentException
        // for an index outside the document. Here a bad index fails instead in PDFBox's getPage,
        // inside the page's constructor.
        PdfRenderer.Page page = Shadow.newInstance(PdfRenderer.Page.class,
                new Class<?>[] {PdfRenderer.class, int.class}, new Object[] {realRenderer, index});
        pageOpen = true;
        return page;
    }

    @Implementation
    protected void close() throws IOException {
        if (pageOpen) throw new IllegalStateException("Current page not closed");
        document.close();
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private ShadowPdfRenderer owner;
        private int index;
        private int width;
        private int height;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            owner = Shadow.extract(renderer);
            this.index = index;
            PDPage page = owner.document.getPage(index);
            boolean turned = page.getRotation() % 180 != 0;
            width = Math.round(turned ? page.getCropBox().getHeight() : page.getCropBox().getWidth());
            height = Math.round(turned ? page.getCropBox().getWidth() : page.getCropBox().getHeight());
        }

        @Implementation
        protected int getWidth() {
            return width;
        }

        @Implementation
        protected int getHeight() {
            return height;
        }

        /** Draws the page through the matrix (points to pixels) over what the bitmap holds. */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            // renderMode is ignored and the bitmap's config is not checked, unlike Android's
            // Page.render. That method throws IllegalArgumentException for a bitmap that is not
            // ARGB_8888 and for a mode other than display or print.
            int w = destination.getWidth();
            int h = destination.getHeight();
            BufferedImage layer = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = layer.createGraphics();
            // PDFBox clears to the background first: a transparent one keeps the bitmap's pixels.
            graphics.setBackground(new java.awt.Color(0, true));
            if (destClip != null) {
                graphics.clip(new Rectangle(destClip.left, destClip.top, destClip.width(), destClip.height()));
            }
            if (transform != null) {
                float[] m = new float[9];
                transform.getValues(m);
                graphics.transform(new AffineTransform(m[Matrix.MSCALE_X], m[Matrix.MSKEW_Y],
                        m[Matrix.MSKEW_X], m[Matrix.MSCALE_Y], m[Matrix.MTRANS_X], m[Matrix.MTRANS_Y]));
            }
            try {
                new PDFRenderer(owner.document).renderPageToGraphics(index, graphics);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            } finally {
                graphics.dispose();
            }
            int[] pixels = new int[w * h];
            destination.getPixels(pixels, 0, w, 0, 0, w, h);
            BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            result.setRGB(0, 0, w, h, pixels, 0, w);
            Graphics2D over = result.createGraphics();
            over.drawImage(layer, 0, 0, null);
            over.dispose();
            result.getRGB(0, 0, w, h, pixels, 0, w);
            destination.setPixels(pixels, 0, w, 0, 0, w, h);
        }

        @Implementation
        protected void close() {
            owner.pageOpen = false;
        }
    }
}
