/*
 * Exercises PdfRenderEngine directly: page count and sizes, bitmap dimensions for a zoom and
 * density, the cache, preload, trimming, errors and close. Renders are requested through Result, a
 * future that is also the engine's callback. A test can therefore wait on it with a timeout, or
 * check isDone to see whether the answer came back synchronously. Some checks read the engine's
 * private fields renderer, renderLock and descriptor by reflection, so renaming those fields
 * breaks these tests.
 */
package com.elnenia.app.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Size;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfRenderEngineTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private PdfRenderEngine engine;

    private void open(float... sizes) throws Exception {
        File pdf = TestPdfs.write(folder.newFile("doc.pdf"), sizes);
        engine = new PdfRenderEngine(RuntimeEnvironment.getApplication(), Uri.fromFile(pdf));
    }

    @After
    public void close() throws Exception {
        if (engine != null) engine.close();
    }

    /** Calls back the result, or the error, of one render. */
    private static final class Result extends CompletableFuture<RenderedPage> implements PdfRenderEngine.Callback {
        /**
         * Set to the thread that ran onRendered, so a test can tell which thread delivered the
         * page.
         */
        Thread thread;

        @Override public void onRendered(RenderedPage page) {
            thread = Thread.currentThread();
            complete(page);
        }

        @Override public void onError(Throwable error) {
            completeExceptionally(error);
        }
    }

    private Result render(int page, float zoom, float density) {
        Result result = new Result();
        engine.renderPage(page, zoom, density, result);
        return result;
    }

    private Bitmap bitmap(int page, float zoom, float density) throws Exception {
        // Waits at most 30 seconds; an onError surfaces here as an ExecutionException.
        return render(page, zoom, density).get(30, TimeUnit.SECONDS).bitmap;
    }

    @Test
    public void rendersCachesPreloadsAndCloses() throws Exception {
        open(612, 792, 792, 612);
        // Four numbers make two pages: 612 × 792 and 792 × 612 points.
        assertEquals(2, engine.getPageCount());
        assertEquals(new Size(792, 612), engine.getPageSize(1));

        RenderedPage page = render(1, 1f, 2f).get(30, TimeUnit.SECONDS);
        assertEquals(1, page.pageIndex);
        // Zoom 1 at density 2 gives 792 × 2 = 1584 by 612 × 2 = 1224 px. Pixel (2, 2) lies in the
        // white margin, and (792, 612) is the centre of the coloured block.
        assertEquals(1584, page.bitmap.getWidth());
        assertEquals(1224, page.bitmap.getHeight());
        assertEquals(Color.WHITE, page.bitmap.getPixel(2, 2));
        assertEquals(TestPdfs.COLORS[1], page.bitmap.getPixel(792, 612));

        // Zoom 1.1 is expected to map to the same cached bitmap as zoom 1, delivered synchronously
        // on the calling thread, so the very same RenderedPage comes back.
        Result again = render(1, 1.1f, 2f);
        assertTrue("a cached page comes back at once", again.isDone());
        assertSame(page, again.get());
        assertSame(Thread.currentThread(), again.thread);

        engine.preload(0, 1f, 2f);
        // Page 5 does not exist in this two-page file; this preload is expected to pass without
        // surfacing an error.
        engine.preload(5, 1f, 2f);
        TestPdfs.awaitRenders(engine);
        assertTrue("a preloaded page comes back at once", render(0, 1f, 2f).isDone());

        // A worker still draws a page, as renderPageBlocking does, when close comes.
        PdfRenderer renderer = ReflectionHelpers.getField(engine, "renderer");
        Object renderLock = ReflectionHelpers.getField(engine, "renderLock");
        Thread closer = Thread.currentThread();
        CountDownLatch pageOpen = new CountDownLatch(1);
        new Thread(() -> {
            synchronized (renderLock) {
                PdfRenderer.Page drawing = renderer.openPage(0);
                pageOpen.countDown();
                // Keeps the page open until the closing thread is blocked, polling every 20 ms for
                // up to 10 s, so close has to wait on renderLock. With ShadowPdfRenderer, closing
                // the renderer while a page is open throws IllegalStateException.
                for (int i = 0; i < 500 && closer.getState() != Thread.State.BLOCKED; i++) {
                    LockSupport.parkNanos(20_000_000);
                }
                drawing.close();
            }
        }).start();
        pageOpen.await(30, TimeUnit.SECONDS);
        engine.close();
        ParcelFileDescriptor descriptor = ReflectionHelpers.getField(engine, "descriptor");
        assertFalse(descriptor.getFileDescriptor().valid());
        // After close the engine's executor refuses work, so renderPage throws
        // RejectedExecutionException.
        assertThrows(RejectedExecutionException.class, () -> render(1, 1f, 2f));
        // Cleared so the @After method does not close the engine a second time.
        engine = null;
    }

    @Test
    public void bitmapFollowsZoomBucketAndDensityWithinTheCaps() throws Exception {
        open(612, 792, 100, 2400);
        // Zoom 0.3 still renders at zoom 1 (612 px). The result 1071 = 612 × 1.75 shows that zoom
        // 1.63 is drawn at 1.75.
        assertEquals(612, bitmap(0, 0.3f, 1f).getWidth());
        assertEquals(1071, bitmap(0, 1.63f, 1f).getWidth());
        // Zoom 9 is drawn at 4: 612 × 4 = 2448.
        assertEquals(2448, bitmap(0, 9f, 1f).getWidth());
        Bitmap pixelCapped = bitmap(0, 4f, 2f);
        // Uncapped, zoom 4 at density 2 would give 4896 × 6336 px. Both sides shrink by about
        // 0.637 to 3118 × 4035, roughly 12.6 million pixels, and the page keeps its shape.
        assertEquals(3118, pixelCapped.getWidth());
        assertEquals(4035, pixelCapped.getHeight());
        Bitmap edgeCapped = bitmap(1, 4f, 1f);
        // The 100 × 2400 pt page at zoom 4 would be 400 × 9600 px. The height is held to 8192 and
        // the width follows: 8192 × 100 / 2400 ≈ 341.
        assertEquals(341, edgeCapped.getWidth());
        assertEquals(8192, edgeCapped.getHeight());
    }

    @Test
    public void trimToVisibleScaleKeepsOnlyThatScale() throws Exception {
        open(612, 792);
        bitmap(0, 1f, 1f);
        bitmap(0, 2f, 1f);
        // 2.1 falls on the same scale as 2, so the zoom-2 bitmap is kept. The zoom-1 bitmap is
        // dropped, which makes its render asynchronous again.
        engine.trimToVisibleScale(2.1f, 1f);
        assertTrue(render(0, 2f, 1f).isDone());
        assertFalse(render(0, 1f, 1f).isDone());
    }

    @Test
    public void failedRenderReachesOnError() throws Exception {
        open(612, 792);
        // Index 3 is past the only page, so the engine has to report through onError. get then
        // throws an ExecutionException whose cause is that error.
        Result result = render(3, 1f, 1f);
        Exception error = assertThrows(Exception.class, () -> result.get(30, TimeUnit.SECONDS));
        assertNotNull(error.getCause());
    }
}
