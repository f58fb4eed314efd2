/*
 * Turns two-finger pinches on the page list into zoom changes. While the fingers move, it only
 * scales the visible item views around the list's horizontal centre. When the pinch ends it resets
 * that visual scale and commits the clamped zoom to the adapter, which rebinds pages at the new
 * size. It then reports the old zoom, new zoom and focus to the listener.
 */
package com.elnenia.app.pdf;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class PdfZoomGestureHandler implements RecyclerView.OnItemTouchListener {
    public interface ZoomListener {
        void onZoomSettled(float oldZoom, float newZoom, float focusX);
    }

    private final RecyclerView recyclerView;
    private final PdfPageAdapter adapter;
    private final ZoomListener listener;
    private final ScaleGestureDetector detector;
    private float gestureStartZoom = 1f;
    /**
     * Product of scale factors since the pinch began; it is not clamped itself, only the zoom
     * derived from it is.
     */
    private float transientScale = 1f;

    public PdfZoomGestureHandler(Context context, RecyclerView recyclerView, PdfPageAdapter adapter, ZoomListener listener) {
        this.recyclerView = recyclerView;
        this.adapter = adapter;
        this.listener = listener;
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScaleBegin(ScaleGestureDetector detector) {
                gestureStartZoom = adapter.getZoom();
                transientScale = 1f;
                return true;
            }

            @Override public boolean onScale(ScaleGestureDetector detector) {
                transientScale *= detector.getScaleFactor();
                float previewZoom = clamp(gestureStartZoom * transientScale);
                // Mid-gesture the adapter zoom still equals gestureStartZoom, so this is the
                // preview-to-current ratio: starting at 1.5 and spreading by 2 previews zoom 3 and
                // scales children by 2.
                applyTransientScale(previewZoom / adapter.getZoom());
                return true;
            }

            @Override public void onScaleEnd(ScaleGestureDetector detector) {
                float oldZoom = adapter.getZoom();
                float finalZoom = clamp(gestureStartZoom * transientScale);
                // Visual scale is cleared before setZoom so the rebound items are not scaled
                // twice.
                applyTransientScale(1f);
                adapter.setZoom(finalZoom);
                if (listener != null) {
                    listener.onZoomSettled(oldZoom, finalZoom, detector.getFocusX());
                }
            }
        });
    }

    @Override public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent event) {
        detector.onTouchEvent(event);
        // Once a pinch is in progress the listener claims the gesture, so the list stops scrolling
        // and later events arrive through onTouchEvent.
        return detector.isInProgress();
    }

    @Override public void onTouchEvent(RecyclerView rv, MotionEvent event) {
        detector.onTouchEvent(event);
    }

    @Override public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) { }

    private void applyTransientScale(float scale) {
        int count = recyclerView.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = recyclerView.getChildAt(i);
            child.setPivotX(recyclerView.getWidth() / 2f);
            child.setPivotY(child.getHeight() / 2f);
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
    }

    private static float clamp(float value) {
        return Math.max(1f, Math.min(4f, value));
    }
}
