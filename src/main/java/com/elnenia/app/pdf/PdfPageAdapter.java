/*
 * Lays out one PdfPageView per PDF page in a RecyclerView and binds it. Each page's size comes
 * from the shared viewport width, padding and zoom, and PdfRenderEngine is asked for a bitmap at a
 * matching scale. Binding first shows a placeholder at the final size, then swaps in the bitmap on
 * the main thread when the render callback arrives. Until setViewportWidth runs, the viewport is 1
 * pixel wide. setZoom clamps the zoom to 1 to 4, drops cached bitmaps at other scales and rebinds
 * every item.
 */
package com.elnenia.app.pdf;

import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public final class PdfPageAdapter extends RecyclerView.Adapter<PdfPageAdapter.PageHolder> {
    private final PdfRenderEngine renderEngine;
    private final float density;
    /**
     * Render callbacks arrive synchronously on a cache hit or on an executor thread on a miss;
     * posting through this handler keeps every view update on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private float zoom = 1f;
    private int viewportWidth = 1;
    private int horizontalPadding = 0;

    static final class PageHolder extends RecyclerView.ViewHolder {
        final PdfPageView pageView;
        int boundPage = -1;
        int boundWidth;

        PageHolder(PdfPageView itemView) {
            super(itemView);
            this.pageView = itemView;
        }
    }

    public PdfPageAdapter(PdfRenderEngine renderEngine, float density) {
        this.renderEngine = renderEngine;
        this.density = density;
        // Page positions double as item ids, which getItemId returns unchanged.
        setHasStableIds(true);
    }

    @Override
    public PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PageHolder(new PdfPageView(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(PageHolder holder, int position) {
        // Recorded before the async render so that a late callback for a page this holder no
        // longer shows, or shows at another width, is dropped below.
        holder.boundPage = position;
        Size pageSize = renderEngine.getPageSize(position);
        int displayWidth = displayWidth(pageSize);
        holder.boundWidth = displayWidth;
        // Height keeps the page's aspect ratio: a 612 by 792 page shown 984 pixels wide gets
        // round(984 * 1.294) = 1273 pixels.
        int displayHeight = Math.max(1, Math.round(displayWidth * ((float) pageSize.getHeight() / pageSize.getWidth())));
        // Items are at least as wide as the viewport, so a zoomed page widens its item and with it
        // the surrounding horizontal scroll area.
        int itemWidth = Math.max(viewportWidth, horizontalPadding + displayWidth);
        ViewGroup.LayoutParams itemLp = holder.pageView.getLayoutParams();
        if (itemLp == null) {
            itemLp = new ViewGroup.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            itemLp.width = itemWidth;
            itemLp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        holder.pageView.setLayoutParams(itemLp);
        holder.pageView.showLoading(displayWidth, displayHeight);

        // Render zoom is display pixels per page point, never below 1, and the engine multiplies
        // it by density again; 984 pixels over a 612-point page gives about 1.61, which the engine
        // buckets to 1.5.
        float renderZoom = Math.max(1f, displayWidth / (float) pageSize.getWidth());
        renderEngine.renderPage(position, renderZoom, density, new PdfRenderEngine.Callback() {
            @Override
            public void onRendered(RenderedPage page) {
                mainHandler.post(() -> {
                    if (holder.boundPage == page.pageIndex && holder.boundWidth == displayWidth) {
                        holder.pageView.setPage(page, displayWidth, displayHeight);
                    }
                });
            }

            @Override
            public void onError(Throwable error) {
                mainHandler.post(() -> holder.pageView.showLoading(displayWidth, displayHeight));
            }
        });
    }

    @Override
    public int getItemCount() {
        return renderEngine.getPageCount();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setViewportWidth(int viewportWidth) {
        this.viewportWidth = Math.max(1, viewportWidth);
        // 32 dp matches the 16 dp left and right padding that PdfPageView puts around its page
        // surface.
        horizontalPadding = dp(32);
    }

    public void setZoom(float zoom) {
        this.zoom = Math.max(1f, Math.min(4f, zoom));
        renderEngine.trimToVisibleScale(this.zoom, density);
        // This adapter overrides only the two-argument onBindViewHolder, so the "zoom" payload
        // still leads to a full rebind of each item.
        notifyItemRangeChanged(0, getItemCount(), "zoom");
    }

    public float getZoom() {
        return zoom;
    }

    public void preloadAround(int firstVisible, int lastVisible) {
        // Preloads one page before and one after the visible range, skipping positions outside the
        // document, at the same render zoom a bind would request so the cache keys match.
        for (int page = firstVisible - 1; page <= lastVisible + 1; page++) {
            if (page < 0 || page >= getItemCount()) continue;
            Size size = renderEngine.getPageSize(page);
            float renderZoom = Math.max(1f, displayWidth(size) / (float) size.getWidth());
            renderEngine.preload(page, renderZoom, density);
        }
    }

    private int displayWidth(Size pageSize) {
        // The page's own size plays no part here: a 1080-pixel viewport at density 3 has 96 pixels
        // of padding, so zoom 1 gives 984 and zoom 2 gives 1968.
        int fitWidth = Math.max(1, viewportWidth - horizontalPadding);
        return Math.max(1, Math.round(fitWidth * zoom));
    }

    private int dp(int value) {
        return Math.round(value * density);
    }
}
