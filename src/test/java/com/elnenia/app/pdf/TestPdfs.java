/*
 * Writes small PDFs with PDFBox and gives the tests bounded waits. settle pumps Robolectric's main
 * looper until a condition holds. renderedFromCache tells a synchronous cache answer from a worker
 * render. awaitRenders drains the worker threads found by reflection in PdfRenderEngine's executor
 * field. Every page has a white margin around a coloured block, so a single pixel can tell the
 * margin, and which page is shown, apart.
 */
package com.elnenia.app.pdf;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Small PDFs for the tests, and bounded waits for the render workers. */
final class TestPdfs {
    /** Page i shows a block of COLORS[i % 3] over its middle half, inside a white margin. */
    static final int[] COLORS = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF};

    /** Writes one page per {width, height} pair, in points. */
    static File write(File file, float... sizes) throws IOException {
        try (PDDocument document = new PDDocument()) {
            // An odd trailing value has no partner and is ignored.
            for (int i = 0; i < sizes.length / 2; i++) {
                float width = sizes[2 * i];
                float height = sizes[2 * i + 1];
                PDPage page = new PDPage(new PDRectangle(width, height));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    // true keeps the colour's alpha byte, which is fully opaque for every entry of
                    // COLORS.
                    content.setNonStrokingColor(new java.awt.Color(COLORS[i % 3], true));
                    // The block runs from a quarter to three quarters of each side, so its centre
                    // is the page's centre whichever way up the page is drawn.
                    content.addRect(width / 4, height / 4, width / 2, height / 2);
                    content.fill();
                }
            }
            document.save(file);
        }
        return file;
    }

    /** Runs the main looper until done holds, for ten seconds at most. */
    static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            // idleFor moves the main looper's clock forward 20 ms and runs what came due, and the
            // real sleep gives worker threads time to post results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // Checked again after the loop, so a timeout fails the test instead of passing silently.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Renders a page through the engine; true when the callback came at once, from the cache. */
    static boolean renderedFromCache(PdfRenderEngine engine, int page, float zoom, float density)
            throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        engine.renderPage(page, zoom, density, new PdfRenderEngine.Callback() {
            @Override public void onRendered(RenderedPage rendered) { done.countDown(); }
            @Override public void onError(Throwable error) { }
        });
        // Read before waiting: the count is already zero only if onRendered ran inside renderPage,
        // on this thread.
        boolean atOnce = done.getCount() == 0;
        // onError never counts down, so a failed render fails here after 30 s.
        assertTrue(done.await(30, TimeUnit.SECONDS));
        return atOnce;
    }

    /** Waits until both render workers have finished every render asked before, and delivers it. */
    static void awaitRenders(PdfRenderEngine engine) throws Exception {
        ExecutorService workers = ReflectionHelpers.getField(engine, "executor");
        // Three parties: one task per worker plus the calling thread. With two worker threads,
        // both tasks run only after each thread has finished what it took before, and the barrier
        // trips only then.
        CyclicBarrier bothWorkers = new CyclicBarrier(3);
        for (int i = 0; i < 2; i++) {
            workers.execute(() -> {
                // If the wait below times out, the barrier breaks and these tasks return, freeing
                // the workers.
                try { bothWorkers.await(); } catch (Exception ignored) { }
            });
        }
        bothWorkers.await(30, TimeUnit.SECONDS);
        // Then runs what the workers left on the main looper, so results reach their callbacks
        // before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TestPdfs() { }
}
