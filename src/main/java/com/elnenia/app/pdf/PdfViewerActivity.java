/*
 * Shows the PDF named by the EXTRA_URI intent extra as a vertical list of pages, with a title bar,
 * pinch zoom and sideways scrolling of zoomed pages. onCreate opens a PdfRenderEngine and builds
 * the whole view tree in code. It then wires together a PdfPageAdapter, a scroll listener that
 * preloads pages around the visible range, and a PdfZoomGestureHandler that applies the zoom and
 * then scrolls to the pinch focus. The engine feeds the adapter and is closed in onDestroy.
 */
package com.elnenia.app.pdf;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;

public final class PdfViewerActivity extends Activity {
    /**
     * Both extras are strings: the URI is parsed with Uri.parse, and a missing or empty title
     * falls back to "PDF".
     */
    public static final String EXTRA_URI = "com.elnenia.app.pdf.URI";
    public static final String EXTRA_TITLE = "com.elnenia.app.pdf.TITLE";

    private PdfRenderEngine renderEngine;
    private PdfPageAdapter adapter;
    private HorizontalScrollView horizontalScrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = Uri.parse(getIntent().getStringExtra(EXTRA_URI));
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        try {
            renderEngine = new PdfRenderEngine(this, uri);
        } catch (IOException | SecurityException e) {
            // If opening fails, a password-protected PDF included, the activity finishes before any
            // view is built, and onDestroy then sees a null engine.
            Toast.makeText(this, "Unable to open PDF", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        FrameLayout root = new FrameLayout(this);
        // The root, the scroll view and the list share one dark grey, so no gap shows between
        // them.
        root.setBackgroundColor(Color.rgb(42, 43, 48));

        horizontalScrollView = new HorizontalScrollView(this);
        // The list sits in a HorizontalScrollView at wrap_content width: fillViewport stretches it
        // to the screen at zoom 1, and items wider than the viewport make the whole list scroll
        // sideways.
        horizontalScrollView.setFillViewport(true);
        horizontalScrollView.setHorizontalScrollBarEnabled(false);
        horizontalScrollView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        horizontalScrollView.setBackgroundColor(Color.rgb(42, 43, 48));

        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setClipToPadding(false);
        // 66 dp of top padding clears the 56 dp top bar with 10 dp to spare, and clipToPadding
        // false lets pages scroll under the bar.
        recyclerView.setPadding(0, dp(66), 0, dp(28));
        // Without an item animator, the rebind of every item after a zoom change takes effect with
        // no change animations.
        recyclerView.setItemAnimator(null);
        recyclerView.setHasFixedSize(false);
        recyclerView.setItemViewCacheSize(5);
        // View type 0 is the only type, since the adapter declares none.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 8);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        recyclerView.setBackgroundColor(Color.rgb(42, 43, 48));
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setInitialPrefetchItemCount(2);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new PdfPageAdapter(renderEngine, getResources().getDisplayMetrics().density);
        recyclerView.setAdapter(adapter);
        // The list's width is only known after layout, so the viewport is set in a posted runnable
        // and every item rebound; until then the adapter assumes a 1-pixel viewport.
        recyclerView.post(() -> {
            adapter.setViewportWidth(recyclerView.getWidth());
            adapter.notifyDataSetChanged();
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Preloading runs only while the list is idle, not during a drag or fling.
            private boolean idle = true;

            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                idle = newState == RecyclerView.SCROLL_STATE_IDLE;
                if (idle) preloadVisible(rv);
            }

            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                if (!idle) return;
                // RecyclerView also calls onScrolled with zero deltas when a layout changes the
                // visible range, so an idle list preloads after such a layout too.
                preloadVisible(rv);
            }

            private void preloadVisible(RecyclerView rv) {
                int first = layoutManager.findFirstVisibleItemPosition();
                int last = layoutManager.findLastVisibleItemPosition();
                // NO_POSITION comes back when no item is laid out, for example before the first
                // layout.
                if (first == RecyclerView.NO_POSITION || last == RecyclerView.NO_POSITION) return;
                adapter.preloadAround(first, last);
            }
        });
        horizontalScrollView.addView(recyclerView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(horizontalScrollView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setBackgroundColor(Color.rgb(18, 19, 23));
        topBar.setPadding(dp(4), 0, dp(14), 0);
        topBar.setElevation(dp(6));
        root.addView(topBar, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                dp(56), Gravity.TOP));

        ImageButton close = new ImageButton(this);
        close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        close.setColorFilter(Color.WHITE);
        close.setBackgroundColor(Color.TRANSPARENT);
        close.setOnClickListener(v -> finish());
        topBar.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));

        TextView titleView = new TextView(this);
        titleView.setText(title == null || title.isEmpty() ? "PDF" : title);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(16);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setSingleLine(true);
        titleView.setPadding(dp(4), 0, dp(8), 0);
        topBar.addView(titleView, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

        TextView zoomView = new TextView(this);
        // Starts at 100% to match the adapter's initial zoom of 1.
        zoomView.setText("100%");
        zoomView.setTextColor(Color.rgb(220, 223, 230));
        zoomView.setTextSize(13);
        zoomView.setGravity(Gravity.CENTER);
        zoomView.setPadding(dp(10), 0, dp(10), 0);
        topBar.addView(zoomView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(34)));

        // Keeps the content under the pinch focus in place. Focus is in list coordinates, which
        // already include the scroll. For example, scroll 100, focus 640 and zoom 1 to 2 gives a
        // target of 640 * 2 - (640 - 100) = 740.
        recyclerView.addOnItemTouchListener(new PdfZoomGestureHandler(this, recyclerView, adapter, (oldZoom, newZoom, focusX) -> {
            // Shows the settled zoom as a percentage, so 2.5 becomes "250%".
            zoomView.setText(Math.round(newZoom * 100f) + "%");
            // The scroll is posted so it runs after this gesture callback has returned.
            horizontalScrollView.post(() -> {
                int oldScroll = horizontalScrollView.getScrollX();
                float ratio = oldZoom <= 0f ? 1f : newZoom / oldZoom;
                int target = Math.max(0, Math.round(focusX * ratio - (focusX - oldScroll)));
                horizontalScrollView.smoothScrollTo(target, 0);
            });
        }));

        setContentView(root);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (renderEngine != null) {
            // Closing stops the render threads and releases cached bitmaps; a failure to close is
            // ignored because the activity is ending.
            try { renderEngine.close(); } catch (IOException ignored) { }
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
