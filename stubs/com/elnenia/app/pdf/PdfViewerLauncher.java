// Start: does Android's part for PdfViewerActivity under Robolectric, which stands in for Android.
// Run as: mvn -q test -Dtest=PdfViewerLauncher -Dpdf=FILE [-Dtitle=TEXT]. The plain test run skips it.
package com.elnenia.app.pdf;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfViewerLauncher {
    @Test
    public void launch() throws Exception {
        File pdf = new File(System.getProperty("pdf", "")).getAbsoluteFile();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PdfViewerActivity.class)
                .putExtra(PdfViewerActivity.EXTRA_URI, Uri.fromFile(pdf).toString())
                .putExtra(PdfViewerActivity.EXTRA_TITLE, System.getProperty("title"));
        PdfViewerActivity activity = Robolectric.buildActivity(PdfViewerActivity.class, intent).setup().get();
        if (activity.isFinishing()) {
            System.out.println(ShadowToast.getTextOfLatestToast());
            System.out.println("The viewer finished.");
            return;
        }
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        RecyclerView list = (RecyclerView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
        for (int i = 0; i < 1000 && !visiblePagesRendered(list); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        ViewGroup topBar = (ViewGroup) root.getChildAt(1);
        System.out.println("Title: " + ((TextView) topBar.getChildAt(1)).getText());
        System.out.println("Zoom: " + ((TextView) topBar.getChildAt(2)).getText());
        System.out.println("Pages: " + list.getAdapter().getItemCount());

        View window = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        File png = new File("target/pdf-viewer.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window drawn to " + png);
    }

    /** True when every page on screen shows its bitmap at more than its first 1 px width. */
    private static boolean visiblePagesRendered(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View image = ((PdfPageView) list.getChildAt(i)).imageView();
            if (image.getVisibility() != View.VISIBLE || image.getWidth() <= 1) return false;
        }
        return list.getChildCount() > 0;
    }
}
