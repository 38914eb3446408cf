/*
 * Draws a square swatch: a fill in the colour CategoryColors.colorFor gives for the stored index,
 * then a grey one-pixel outline. setColorIndex stores the index and redraws it, and the index
 * survives instance-state saving through MyParcelable, which writes it after the superclass state
 * and reads it back in the same order.
 */
package cz.briretia.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import cz.briretia.simple.categories.CategoryColors;

/**
 * A swatch filled with one category colour, given by its CategoryColors index, with a grey frame
 * so that white stays visible.
 */
public class RectC extends View
{
	int colorIndex;
	final Paint paint = new Paint();

	public RectC(Context context)
	{
		super(context);
	}

	public RectC(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setColorIndex(int colorIndex)
	{
		this.colorIndex = colorIndex;
		invalidate();
	}

	public int getColorIndex()
	{
		return colorIndex;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The size is 24 dp rounded to the nearest pixel. At density 2.0 it is 24*2+0.5 = 48.5,
		// which gives 48; at 1.5 it is 36.5, which gives 36. resolveSize keeps it under an AT_MOST
		// spec and an EXACTLY spec replaces it.
		int size = (int) (24 * getResources().getDisplayMetrics().density + 0.5f);
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(CategoryColors.colorFor(colorIndex));
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.GRAY);
		// The outline ends one pixel short, because a line at getWidth() or getHeight() would fall
		// just outside the view and not be drawn.
		canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, paint);
	}

	@Override
	protected Parcelable onSaveInstanceState()
	{
		MyParcelable state = new MyParcelable(super.onSaveInstanceState());
		state.colorIndex = colorIndex;
		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state)
	{
		// Any state not built by onSaveInstanceState, null included, goes to the superclass as it
		// is.
		if (!(state instanceof MyParcelable))
		{
			super.onRestoreInstanceState(state);
			return;
		}
		super.onRestoreInstanceState(((MyParcelable) state).getSuperState());
		// Restoring goes through the setter so the view redraws with the restored colour.
		setColorIndex(((MyParcelable) state).colorIndex);
	}

	/** Saved state: the colour index. */
	static final class MyParcelable extends View.BaseSavedState
	{
		public static final Parcelable.Creator CREATOR = new RectCreator();

		int colorIndex;

		MyParcelable(Parcelable superState)
		{
			super(superState);
		}

		MyParcelable(Parcel in)
		{
			super(in);
			// Reads in the order writeToParcel writes: superclass fields first, then the index.
			colorIndex = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags)
		{
			super.writeToParcel(out, flags);
			out.writeInt(colorIndex);
		}
	}
}
