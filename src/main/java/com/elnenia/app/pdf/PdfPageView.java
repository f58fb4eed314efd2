/*
 * Draws one PDF page as a white, bordered, elevated card centred inside padded space. The card
 * holds a progress spinner while loading and the rendered bitmap once it is ready. showLoading and
 * setPage both resize the card and the image to the requested display size first, so the item has
 * its final size whether or not the bitmap has arrived.
 */
package com.elnenia.app.pdf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

public final class PdfPageView extends FrameLayout {
    private final FrameLayout pageSurface;
    private final ImageView imageView;
    private final ProgressBar progressBar;

    public PdfPageView(Context context) {
        super(context);
        setClipToPadding(false);
        // 16 dp on each side gives the 32 dp of horizontal padding that the adapter subtracts from
        // the viewport width.
        setPadding(dp(16), dp(10), dp(16), dp(10));

        pageSurface = new FrameLayout(context);
        pageSurface.setClipToOutline(false);
        pageSurface.setElevation(dp(3));
        GradientDrawable pageBackground = new GradientDrawable();
        pageBackground.setColor(Color.WHITE);
        // A 1-pixel outline in mostly transparent black edges the white page.
        pageBackground.setStroke(1, Color.argb(40, 0, 0, 0));
        pageSurface.setBackground(pageBackground);
        addView(pageSurface, new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        imageView = new ImageView(context);
        imageView.setAdjustViewBounds(true);
        // FIT_XY stretches the bitmap to the view's explicit size, so a bitmap the engine capped
        // below full resolution still fills the card.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setBackgroundColor(Color.TRANSPARENT);
        imageView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        pageSurface.addView(imageView, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));

        progressBar = new ProgressBar(context);
        pageSurface.addView(progressBar, new LayoutParams(dp(36), dp(36), Gravity.CENTER));
    }

    public void showLoading(int displayWidth, int displayHeight) {
        setSurfaceSize(displayWidth, displayHeight);
        // INVISIBLE rather than GONE keeps the image view in the layout while the spinner shows
        // over it.
        imageView.setVisibility(INVISIBLE);
        progressBar.setVisibility(VISIBLE);
    }

    public void setPage(RenderedPage page, int displayWidth, int displayHeight) {
        setSurfaceSize(displayWidth, displayHeight);
        // Each call wraps the bitmap in a new drawable, and the resources passed in set the
        // density it is drawn at.
        BitmapDrawable drawable = new BitmapDrawable(getResources(), page.bitmap);
        drawable.setAntiAlias(true);
        drawable.setFilterBitmap(true);
        imageView.setImageDrawable(drawable);
        imageView.setVisibility(VISIBLE);
        progressBar.setVisibility(GONE);
    }

    public ImageView imageView() {
        return imageView;
    }

    private void setSurfaceSize(int displayWidth, int displayHeight) {
        // The casts hold because the constructor added both children with
        // FrameLayout.LayoutParams; setting the params again requests a new layout.
        FrameLayout.LayoutParams surfaceLp = (FrameLayout.LayoutParams) pageSurface.getLayoutParams();
        surfaceLp.width = displayWidth;
        surfaceLp.height = displayHeight;
        surfaceLp.gravity = Gravity.CENTER;
        pageSurface.setLayoutParams(surfaceLp);

        FrameLayout.LayoutParams imageLp = (FrameLayout.LayoutParams) imageView.getLayoutParams();
        imageLp.width = displayWidth;
        imageLp.height = displayHeight;
        imageLp.gravity = Gravity.CENTER;
        imageView.setLayoutParams(imageLp);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
