/*
 * Drives PdfViewerActivity through opening file and content URIs, refusing files it cannot open,
 * rendering pages ahead of the list, pinch zoom with panning, and closing. The helpers walk a
 * fixed view tree. The content root holds a HorizontalScrollView pane at index 0 with the
 * RecyclerView of pages inside it, and a top bar at index 1 whose children are the close button,
 * the title and the zoom percentage. Any change to that order breaks the helpers. Waits go through
 * TestPdfs.settle, and the engine is read from the activity's private renderEngine field.
 */
package com.elnenia.app.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.OverScroller;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.concurrent.RejectedExecutionException;

/** The viewer's jobs, from an Intent, on Robolectric's 320x470 px screen at density 1. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfViewerActivityTest {
    /**
     * The authority that FilesProvider is registered under by Robolectric.setupContentProvider in
     * the content URI tests.
     */
    private static final String AUTHORITY = "com.elnenia.app.pdf.test";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** Serves files of the cache folder by name, and nothing for a name it does not hold. */
    public static final class FilesProvider extends ContentProvider {
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = new File(getContext().getCacheDir(), uri.getLastPathSegment());
            // A missing file gives a null descriptor instead of an exception; the third unopenable
            // URI below relies on this case.
            return file.exists() ? ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY) : null;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        /**
         * The remaining members return fixed, empty answers; only openFile reads anything.
         */
        @Override public String getType(Uri uri) { return "application/pdf"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Kept from the latest start so a test can destroy the activity it launched.
     */
    private ActivityController<PdfViewerActivity> controller;

    private PdfViewerActivity start(Uri uri, String title) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PdfViewerActivity.class)
                .putExtra(PdfViewerActivity.EXTRA_URI, uri.toString())
                .putExtra(PdfViewerActivity.EXTRA_TITLE, title);
        // setup() takes the activity through create, start and resume and makes it visible before
        // returning.
        controller = Robolectric.buildActivity(PdfViewerActivity.class, intent).setup();
        return controller.get();
    }

    /** Three pages: portrait, landscape, portrait. */
    private Uri pdf() throws Exception {
        return Uri.fromFile(TestPdfs.write(folder.newFile("doc.pdf"), 612, 792, 792, 612, 612, 792));
    }

    /** The activity's root: the page pane under the top bar. */
    private static ViewGroup root(PdfViewerActivity activity) {
        // The first child of android.R.id.content is the layout the activity set.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static ViewGroup topBar(PdfViewerActivity activity) {
        return (ViewGroup) root(activity).getChildAt(1);
    }

    private static String text(PdfViewerActivity activity, int index) {
        return ((TextView) topBar(activity).getChildAt(index)).getText().toString();
    }

    private static HorizontalScrollView pane(PdfViewerActivity activity) {
        return (HorizontalScrollView) root(activity).getChildAt(0);
    }

    private static RecyclerView list(PdfViewerActivity activity) {
        return (RecyclerView) pane(activity).getChildAt(0);
    }

    private static PdfPageView page(RecyclerView list, int position) {
        // Throws a NullPointerException if the list has not laid out a holder for that position.
        return (PdfPageView) list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The bitmap a page shows at the given width, or null while it loads. */
    private static Bitmap shown(PdfPageView view, int width) {
        // Visibility alone is not enough: the width check makes a bitmap from an earlier zoom
        // count as still loading.
        return view.imageView().getVisibility() == View.VISIBLE && view.imageView().getWidth() == width
                ? ((BitmapDrawable) view.imageView().getDrawable()).getBitmap() : null;
    }

    /** The bitmap a page shows at the viewport's width less 32dp, or null while it loads. */
    private static Bitmap shown(PdfPageView view) {
        // 288 = 320 − 32, the screen width less the 32 px margin at density 1.
        return shown(view, 288);
    }

    private static void showsPages(RecyclerView list) throws Exception {
        assertEquals(3, list.getAdapter().getItemCount());
        // Only pages 0 and 1 are checked; page 2 starts below the 470 px screen and may have no
        // view.
        TestPdfs.settle(() -> shown(page(list, 0)) != null && shown(page(list, 1)) != null);
        for (int position = 0; position < 2; position++) {
            PdfPageView view = page(list, position);
            // At 288 px wide, the portrait page is 288 × 792 / 612 ≈ 372.7 px tall, so 373. The
            // landscape page is 288 × 612 / 792 = 222.5 px, so 223.
            assertEquals(position == 0 ? 373 : 223, view.imageView().getHeight());
            Bitmap bitmap = shown(view);
            assertEquals(Color.WHITE, bitmap.getPixel(2, 2));
            // Pixel (2, 2) is margin, and the centre lies inside the block of COLORS[position].
            assertEquals(TestPdfs.COLORS[position], bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
        }
        assertTrue(page(list, 0).getTop() < page(list, 1).getTop());
    }

    @Test
    public void viewsFileUri() throws Exception {
        PdfViewerActivity activity = start(pdf(), "Report");
        assertEquals("Report", text(activity, 1));
        // The title comes from EXTRA_TITLE, and the zoom starts at 100%.
        assertEquals("100%", text(activity, 2));
        showsPages(list(activity));
    }

    @Test
    public void viewsContentUri() throws Exception {
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared.pdf");
        // The copy has to sit in the cache folder, where FilesProvider looks.
        Files.copy(new File(pdf().getPath()).toPath(), cached.toPath());
        Robolectric.setupContentProvider(FilesProvider.class, AUTHORITY);
        PdfViewerActivity activity = start(Uri.parse("content://" + AUTHORITY + "/shared.pdf"), null);
        // With no title extra, the bar shows PDF.
        assertEquals("PDF", text(activity, 1));
        showsPages(list(activity));
    }

    @Test
    public void unopenablePdfToastsAndFinishes() throws Exception {
        File noPdf = folder.newFile("notes.pdf");
        // Bytes that are not a PDF at all, for the second failing case.
        Files.writeString(noPdf.toPath(), "these bytes are no PDF");
        File locked = TestPdfs.write(folder.newFile("locked.pdf"), 612, 792);
        try (PDDocument document = Loader.loadPDF(locked)) {
            // Protected with a user password, so opening it fails. ShadowPdfRenderer turns
            // PDFBox's InvalidPasswordException into a SecurityException.
            document.protect(new StandardProtectionPolicy("owner", "user", new AccessPermission()));
            document.save(locked);
        }
        Robolectric.setupContentProvider(FilesProvider.class, AUTHORITY);
        // Four failures: a missing file, a non-PDF, a content URI FilesProvider cannot serve, and
        // the locked file. Each must show the same toast and finish the activity.
        for (Uri uri : new Uri[] {Uri.fromFile(new File(folder.getRoot(), "missing.pdf")), Uri.fromFile(noPdf),
                Uri.parse("content://" + AUTHORITY + "/missing.pdf"), Uri.fromFile(locked)}) {
            // Reset so each round reads only its own toast.
            ShadowToast.reset();
            PdfViewerActivity activity = start(uri, "Broken");
            assertEquals("Unable to open PDF", ShadowToast.getTextOfLatestToast());
            assertTrue(activity.isFinishing());
            // Destroyed before the next round starts a fresh activity.
            controller.destroy();
        }
    }

    @Test
    public void restingListRendersNeighboursAhead() throws Exception {
        // Eight 144x186 pt pages, shown 288x372 px, so rendered at zoom 2.
        float[] sizes = new float[16];
        // Even indexes are widths and odd ones heights, giving eight pages of 144 × 186 pt.
        for (int i = 0; i < 16; i++) sizes[i] = i % 2 == 0 ? 144 : 186;
        PdfViewerActivity activity = start(Uri.fromFile(TestPdfs.write(folder.newFile("doc.pdf"), sizes)), null);
        RecyclerView list = list(activity);
        PdfRenderEngine engine = ReflectionHelpers.getField(activity, "renderEngine");
        // Without prefetch, only the preload renders pages that the list does not show.
        list.getLayoutManager().setItemPrefetchEnabled(false);
        TestPdfs.settle(() -> shown(page(list, 0)) != null);
        TestPdfs.awaitRenders(engine);
        // Page 4 comes to rest 10 px above the list's top, page 5 below it, page 6 off screen.
        list.smoothScrollBy(0, 4 * 392 + 76);
        // smoothScrollBy animates across looper frames, so settle runs until the list is idle.
        TestPdfs.settle(() -> list.getScrollState() == RecyclerView.SCROLL_STATE_IDLE);
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        assertEquals(4, layout.findFirstVisibleItemPosition());
        assertEquals(5, layout.findLastVisibleItemPosition());
        // Page 6 has no view holder, so only the engine's preload can have rendered it.
        assertNull(list.findViewHolderForAdapterPosition(6));
        TestPdfs.awaitRenders(engine);
        // A synchronous answer for page 6 at zoom 2 proves it was rendered ahead while the list
        // rested.
        assertTrue(TestPdfs.renderedFromCache(engine, 6, 2f, 1f));
    }

    /** One touch event, its fingers on the vertical line x = 160. */
    private static void touch(PdfViewerActivity activity, long time, int action, float... ys) {
        // One PointerProperties and one PointerCoords per finger, each id matching its index.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ys.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ys.length];
        for (int i = 0; i < ys.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 160;
            coords[i].y = ys[i];
        }
        // Dispatched through the decor view, so the pane and the list receive the event as they
        // would a real touch.
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, time, action, ys.length,
                properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /** Two fingers at x = 160 move apart from 200 px to 400 px, starting at the given time. */
    private static void pinch(PdfViewerActivity activity, RecyclerView list, long time) {
        // Pointer index 1, packed into the action, marks the second finger as the one going down
        // or up.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(activity, time, MotionEvent.ACTION_DOWN, 135);
        touch(activity, time + 10, MotionEvent.ACTION_POINTER_DOWN | second, 135, 335);
        for (int step = 1; step <= 10; step++) {
            // Each step moves both fingers 10 px further out. They go from 200 px apart to 400 px
            // at step 10, centred on y = 235.
            touch(activity, time + 10 + 10 * step, MotionEvent.ACTION_MOVE, 135 - 10 * step, 335 + 10 * step);
        }
        // Mid-gesture, page 0 is expected to be scaled as a view. settlesAt later expects scale 1
        // again, with the list resized to the new zoom.
        assertTrue(page(list, 0).getScaleX() > 1f);
        touch(activity, time + 120, MotionEvent.ACTION_POINTER_UP | second, 35, 435);
        touch(activity, time + 130, MotionEvent.ACTION_UP, 35);
    }

    /** Waits for page 0 at the adapter's zoom and for the pane to pan to scrollX. */
    private static void settlesAt(PdfViewerActivity activity, RecyclerView list, int scrollX) throws Exception {
        // The page's expected width at the adapter's current zoom, so the check follows whatever
        // zoom the pinch committed.
        int width = Math.round(288 * ((PdfPageAdapter) list.getAdapter()).getZoom());
        // Robolectric draws no frames: the pan's animation is stepped here as each frame's draw would.
        // It must also end, as a pan still running takes the next touch as a drag.
        OverScroller pan = ReflectionHelpers.getField(pane(activity), "mScroller");
        TestPdfs.settle(() -> {
            pane(activity).computeScroll();
            return shown(page(list, 0), width) != null && pane(activity).getScrollX() == scrollX
                    && pan.isFinished();
        });
        assertEquals(1f, page(list, 0).getScaleX(), 0f);
        // The list is the page width plus the same 32 px margin.
        assertEquals(32 + width, list.getWidth());
    }

    @Test
    public void pinchZoomsAndPansAroundTheFocus() throws Exception {
        PdfViewerActivity activity = start(pdf(), null);
        RecyclerView list = list(activity);
        TestPdfs.settle(() -> shown(page(list, 0)) != null);
        // Starts at time 0; the second pinch starts at 200 so event times keep rising.
        pinch(activity, list, 0);
        assertEquals("167%", text(activity, 2));
        // At 167% the focus x = 160 sits near 160 × 1.67 ≈ 267 in the list. The pane scrolls 267 −
        // 160 = 107 to keep it under the fingers.
        settlesAt(activity, list, 107);

        // Scrolled by 107, the focus at 160 on screen is 267 in the list; at 278% it is 445.
        pinch(activity, list, 200);
        // The same pinch again applies the same factor: 1.67 × 1.67 ≈ 2.78, within rounding.
        assertEquals("278%", text(activity, 2));
        settlesAt(activity, list, 445 - 160);
    }

    @Test
    public void closeButtonFinishesAndClosesTheEngine() throws Exception {
        PdfViewerActivity activity = start(pdf(), null);
        TestPdfs.settle(() -> shown(page(list(activity), 0)) != null);
        PdfRenderEngine engine = ReflectionHelpers.getField(activity, "renderEngine");
        // Child 0 of the top bar is the close button.
        topBar(activity).getChildAt(0).performClick();
        assertTrue(activity.isFinishing());
        controller.destroy();
        // Once the activity is destroyed, the engine refuses any render with
        // RejectedExecutionException, which shows it was closed.
        assertThrows(RejectedExecutionException.class, () -> TestPdfs.renderedFromCache(engine, 0, 1f, 7f));
    }
}
