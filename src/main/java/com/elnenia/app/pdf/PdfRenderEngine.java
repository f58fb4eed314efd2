/*
 * Opens a PDF from a file or content URI and records every page's size up front. Pages are
 * rendered to bitmaps on a background pool and cached in memory, keyed by page, zoom step and
 * density. Zoom is snapped to quarter steps between 1 and 4 so nearby zoom levels share bitmaps,
 * and each bitmap is capped in edge length and pixel count. Callers get results through Callback,
 * either at once on a cache hit or later from a worker thread.
 */
package com.elnenia.app.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.LruCache;
import android.util.Size;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PdfRenderEngine implements Closeable {
    private static final int MAX_BITMAP_EDGE = 8192;
    private static final long MAX_BITMAP_PIXELS = 12_582_912L; // 48 MiB ARGB_8888

    private final ParcelFileDescriptor descriptor;
    private final PdfRenderer renderer;
    private final Size[] pageSizes;
    /**
     * Two workers may take tasks, but renderLock lets only one page render at a time, since a
     * PdfRenderer can have only one page open.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * Sized in kilobytes, both in the budget below and in sizeOf.
     */
    private final LruCache<String, RenderedPage> cache;
    private final Object renderLock = new Object();

    public PdfRenderEngine(Context context, Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            descriptor = ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        } else {
            descriptor = context.getContentResolver().openFileDescriptor(uri, "r");
        }
        if (descriptor == null) throw new IOException("Unable to open PDF");
        // A PDF that fails to open or to read a page closes the descriptor again.
        try {
            renderer = new PdfRenderer(descriptor);
            // Sizes are read once here, so getPageSize needs no lock and opens no page.
            pageSizes = new Size[renderer.getPageCount()];
            for (int i = 0; i < pageSizes.length; i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                try {
                    pageSizes[i] = new Size(page.getWidth(), page.getHeight());
                } finally {
                    page.close();
                }
            }
        } catch (IOException | RuntimeException e) {
            descriptor.close();
            throw e;
        }
        // One fifth of the maximum heap: a 256 MiB heap gives 52,428 KB, about 51 MiB of bitmaps.
        int cacheKb = (int) (Runtime.getRuntime().maxMemory() / 1024L / 5L);
        cache = new LruCache<String, RenderedPage>(cacheKb) {
            @Override protected int sizeOf(String key, RenderedPage value) {
                return value.bitmap.getByteCount() / 1024;
            }
        };
    }

    public int getPageCount() { return renderer.getPageCount(); }

    public Size getPageSize(int pageIndex) { return pageSizes[pageIndex]; }

    public void renderPage(int pageIndex, float zoom, float density, Callback callback) {
        float bucketedZoom = bucketZoom(zoom);
        String key = cacheKey(pageIndex, bucketedZoom, density);
        RenderedPage cached = cache.get(key);
        // A hit calls back synchronously on the caller's thread; a miss calls back later on a
        // worker thread.
        if (cached != null) {
            callback.onRendered(cached);
            return;
        }
        executor.execute(() -> {
            try {
                RenderedPage rendered = renderPageBlocking(pageIndex, bucketedZoom, density);
                cache.put(key, rendered);
                callback.onRendered(rendered);
            } catch (Throwable error) {
                callback.onError(error);
            }
        });
    }

    public void preload(int pageIndex, float zoom, float density) {
        if (pageIndex < 0 || pageIndex >= getPageCount()) return;
        String key = cacheKey(pageIndex, bucketZoom(zoom), density);
        if (cache.get(key) != null) return;
        // The result only fills the cache, and failures are dropped.
        renderPage(pageIndex, zoom, density, new Callback() {
            @Override public void onRendered(RenderedPage page) { }
            @Override public void onError(Throwable error) { }
        });
    }

    public void trimToVisibleScale(float zoom, float density) {
        // Keys end with the zoom and density suffix, so this keeps every page at the given scale
        // and removes the rest; zoom 1.5 at density 2.75 keeps keys ending "@150z@275d".
        String keep = "@" + Math.round(bucketZoom(zoom) * 100f) + "z@" + Math.round(density * 100f) + "d";
        // LruCache.snapshot() is already a copy, so it is safe to mutate the
        // cache while iterating over it.
        cache.snapshot().keySet().forEach(key -> {
            if (!key.endsWith(keep)) cache.remove(key);
        });
    }

    private RenderedPage renderPageBlocking(int pageIndex, float zoom, float density) {
        synchronized (renderLock) {
            PdfRenderer.Page page = renderer.openPage(pageIndex);
            try {
                int pageWidth = page.getWidth();
                int pageHeight = page.getHeight();
                // Target size is page points times zoom times density: a 612 by 792 page at zoom
                // 1.5 and density 3 becomes 2754 by 3564.
                int targetWidth = Math.max(1, Math.round(pageWidth * zoom * density));
                int targetHeight = Math.max(1, Math.round(pageHeight * zoom * density));
                // limit is the largest factor that keeps both edges within MAX_BITMAP_EDGE and the
                // area within MAX_BITMAP_PIXELS; at zoom 4 and density 3 the same page wants 7344
                // by 9504, the pixel bound gives about 0.425, and it shrinks to about 3118 by
                // 4035.
                float limit = Math.min(
                        Math.min(MAX_BITMAP_EDGE / (float) targetWidth, MAX_BITMAP_EDGE / (float) targetHeight),
                        (float) Math.sqrt(MAX_BITMAP_PIXELS / (double) Math.max(1L, (long) targetWidth * targetHeight)));
                if (limit < 1f) {
                    targetWidth = Math.max(1, Math.round(targetWidth * limit));
                    targetHeight = Math.max(1, Math.round(targetHeight * limit));
                }

                Bitmap bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // PdfRenderer paints no page background, so the bitmap is filled white first.
                canvas.drawColor(Color.WHITE);
                Matrix transform = new Matrix();
                // The matrix maps page points onto the bitmap, capped or not, so the whole page
                // fits it.
                transform.setScale(targetWidth / (float) pageWidth, targetHeight / (float) pageHeight);
                page.render(bitmap, new Rect(0, 0, targetWidth, targetHeight),
                        transform, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                // 160 times the display density follows Android's dp convention for the bitmap's
                // dpi.
                bitmap.setDensity(Math.round(160f * density));
                return new RenderedPage(pageIndex, pageWidth, pageHeight, zoom, density, bitmap);
            } finally {
                page.close();
            }
        }
    }

    private static float bucketZoom(float zoom) {
        float clamped = Math.max(1f, Math.min(4f, zoom));
        // Rounds to the nearest quarter: 1.6 becomes round(6.4) / 4 = 1.5, and 0.5 is first
        // clamped to 1.
        return Math.round(clamped * 4f) / 4f;
    }

    private static String cacheKey(int pageIndex, float zoom, float density) {
        // Page 3 at zoom 1.5 and density 2.75 gives "3@150z@275d".
        return pageIndex + "@" + Math.round(zoom * 100f) + "z@" + Math.round(density * 100f) + "d";
    }

    @Override
    public void close() throws IOException {
        // Queued renders are dropped and bitmaps released. A render already running closes its page
        // before the renderer and descriptor it reads from are closed.
        executor.shutdownNow();
        cache.evictAll();
        synchronized (renderLock) {
            renderer.close();
        }
        descriptor.close();
    }

    public interface Callback {
        void onRendered(RenderedPage page);

        void onError(Throwable error);
    }
}
