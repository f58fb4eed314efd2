/*
 * Checks PdfPageAdapter's sizing and its loading state against a real PdfRenderEngine that reads
 * PDFs TestPdfs writes into a temporary folder. Each test first calls open, which builds the
 * engine and the adapter and creates one PageHolder. The test then binds that holder to different
 * positions and reads its layout params and child views, and close releases the engine after each
 * test. The native graphics mode lets the rendered bitmaps be read pixel by pixel.
 */
package com.elnenia.app.pdf;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfPageAdapterTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private PdfRenderEngine engine;
    private PdfPageAdapter adapter;
    private PdfPageAdapter.PageHolder holder;

    /**
     * sizes holds {width, height} pairs in points, one pair per page. The holder is created
     * against a bare FrameLayout parent with view type 0, so open must run before any helper
     * below.
     */
    private void open(float density, float... sizes) throws Exception {
        engine = new PdfRenderEngine(RuntimeEnvironment.getApplication(),
                Uri.fromFile(TestPdfs.write(folder.newFile("doc.pdf"), sizes)));
        adapter = new PdfPageAdapter(engine, density);
        holder = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
    }

    @After
    public void close() throws Exception {
        engine.close();
    }

    /**
     * The item's width can differ from the page image it holds, as the zoomed case below shows.
     */
    private int itemWidth() {
        return holder.pageView.getLayoutParams().width;
    }

    private int pageWidth() {
        return holder.pageView.imageView().getLayoutParams().width;
    }

    private int pageHeight() {
        return holder.pageView.imageView().getLayoutParams().height;
    }

    @Test
    public void sizesFollowViewportDensityAndClampedZoom() throws Exception {
        open(3f, 612, 792);
        adapter.setViewportWidth(1080);
        adapter.onBindViewHolder(holder, 0);
        // At density 3 the image is expected to be 1080 − 96 = 984 px wide, which is 32dp less
        // than the viewport. Its height is 984 × 792 / 612 ≈ 1273.4 px, rounded to 1273.
        assertEquals(1080, itemWidth());
        assertEquals(984, pageWidth());
        assertEquals(1273, pageHeight());

        adapter.setZoom(2f);
        adapter.onBindViewHolder(holder, 0);
        // Zoom 2 doubles the image to 1968 px, and 1968 × 792 / 612 ≈ 2546.8 rounds to 2547. The
        // item grows past the viewport to the image width plus the same 96 px.
        assertEquals(96 + 1968, itemWidth());
        assertEquals(1968, pageWidth());
        assertEquals(2547, pageHeight());

        // Zoom is expected to clamp to the range 1 to 4: 9 reads back as 4 and 0.2 as 1.
        adapter.setZoom(9f);
        assertEquals(4f, adapter.getZoom(), 0f);
        adapter.setZoom(0.2f);
        assertEquals(1f, adapter.getZoom(), 0f);
    }

    @Test
    public void showsSpinnerUntilItsOwnPageArrivesAtItsWidth() throws Exception {
        // Two 144x186 pt pages: at viewport 1 they render at zoom 1, at viewport 320 at zoom 2.
        open(1f, 144, 186, 144, 186);
        TestPdfs.renderedFromCache(engine, 1, 2f, 1f);
        // Page 1 at 1 px, then page 0 at 288 px, still render when the holder shows page 1 at 288 px.
        adapter.onBindViewHolder(holder, 1);
        adapter.setViewportWidth(320);
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        // Right after the rebinding, page 1 has no bitmap at 288 px yet. The image is hidden and
        // the spinner, the second child of the page view's first child, shows instead.
        assertEquals(View.INVISIBLE, holder.pageView.imageView().getVisibility());
        View spinner = ((ViewGroup) holder.pageView.getChildAt(0)).getChildAt(1);
        assertEquals(View.VISIBLE, spinner.getVisibility());

        // Once every queued render has come back, including the stale ones for page 1 at 1 px and
        // for page 0, only the one matching the holder's current position and width may be shown.
        TestPdfs.awaitRenders(engine);
        assertEquals(View.VISIBLE, holder.pageView.imageView().getVisibility());
        assertEquals(View.GONE, spinner.getVisibility());
        assertEquals(288, pageWidth());
        Bitmap shown = ((BitmapDrawable) holder.pageView.imageView().getDrawable()).getBitmap();
        // (144, 186) is the centre of the 288 × 372 bitmap, inside the coloured middle half.
        // Finding COLORS[1] there rather than COLORS[0] proves the bitmap is page 1's.
        assertEquals(TestPdfs.COLORS[1], shown.getPixel(144, 186));
    }
}
