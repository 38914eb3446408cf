/*
 * Edit text with a custom scroll bar, double-tap handling and optional tab insertion. Each
 * constructor wires a ScrollBarHandler to a LineSelectionListener, so dragging the bar moves the
 * caret. Draw, size and scroll changes are forwarded to that handler. Touches try the scroll
 * handler, then the gesture detector, whose double tap reaches handleTapAt and is published
 * through the EventChain, then EditTextHelper, and finally the base class.
 */
package de.eltatec.wikiandpad;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;

import de.eltatec.wikiandpad.events.EventChain;
import de.eltatec.wikiandpad.events.scroll.EditTextHelper;
import de.eltatec.wikiandpad.events.scroll.ScrollBarHandler;

public class ScrollingEditText extends AppCompatEditText {
    protected EventChain eventChain = new EventChain(this);
    protected GestureDetector.SimpleOnGestureListener gestureListener = new DoubleTapListener(this);
    protected GestureDetector gestureDetector = new GestureDetector(getContext(), gestureListener);
    /**
     * Assigned only after the superclass constructor returns, so overridden callbacks run during
     * construction see null; hence the null checks.
     */
    protected ScrollBarHandler scrollHandler;
	protected boolean tabInsertEnabled;

	public ScrollingEditText(Context context) {
		super(context);
		setUpScrolling();
	}
	
	public ScrollingEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUpScrolling();
	}
	
	public ScrollingEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setUpScrolling();
	}

	private void setUpScrolling() {
		scrollHandler = new ScrollBarHandler(getContext(), this);
		scrollHandler.setScrollListener(new LineSelectionListener(this));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (scrollHandler != null) {
            scrollHandler.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (scrollHandler != null) {
			if (scrollHandler.handleTouch(event)) {
				// Touch state is reset after the scroll bar takes an event.
				EditTextHelper.resetTouchState(this, getText());
				return true;
			}
			
			if (scrollHandler.handleDrag(event)) {
				EditTextHelper.resetTouchState(this, getText());
				return true;
			}
		}
		
		// A double tap that handleTapAt took is consumed here.
		if (gestureDetector.onTouchEvent(event))
			return true;
		
		if (EditTextHelper.handleTouch(this, getText(), event))
			return true;
		
		return super.onTouchEvent(event);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (scrollHandler != null)
			scrollHandler.setWidth(w);
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onScrollChanged(int horiz, int vert, int oldHoriz, int oldVert) {
		super.onScrollChanged(horiz, vert, oldHoriz, oldVert);
		
		if (scrollHandler != null) {
			// Passes the vertical scroll, the visible text height (view height minus extended top
			// and bottom padding) and the full layout height.
			scrollHandler.updateScrollPosition(vert, getBottom() - getTop() - getExtendedPaddingBottom() - getExtendedPaddingTop(), getLayout().getHeight());
		}
	}

	@Override
	public boolean isVerticalScrollBarEnabled() {
		// The built-in scroll bar is shown only while the custom one is absent or hidden.
		return scrollHandler == null || !scrollHandler.isVisible();
	}

	public final boolean handleTapAt(int offset) {
		// An offset of -1 means the tap maps to no text, so it is not handled.
		if (offset == -1)
			return false;
		
		// Publishes the tap on a fresh branch; it counts as handled only if the branch's values
		// hold a processed key afterwards.
		return eventChain.branch().put("activated text", true).put("textOffset", offset).notifyListeners().hasKey("processed");
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// With tab insertion on, a tab key press replaces the selection, in either direction, with
		// a tab character. Both down and up events return true, so the base class never sees the
		// tab.
		if (tabInsertEnabled) {
			if (event.getUnicodeChar() == '\t') {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					getText().replace(Math.min(getSelectionStart(), getSelectionEnd()), Math.max(getSelectionStart(), getSelectionEnd()), "\t");
				}
				
				return true;
			}
		}
		
		return super.dispatchKeyEvent(event);
	}
}
