/*
 * Lays out one strip per colour index, either side by side or stacked, and draws each strip as a
 * fill, a grey outline and an optional centred label. The cellWidth and cellHeight methods size
 * one strip from the flags, the density and the label text. onMeasure adds these sizes with 2 dp
 * gaps. onDraw either reuses the same sizes (padded) or splits the inner area equally. Only the
 * colours and labels pass through saved instance state.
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
 * A row (or, with vertical, a column) of category colour strips, each given by its CategoryColors
 * index and optionally labelled with the category name. An index without a colour draws white.
 */
public class RectCs extends View
{
	/** Small square swatches without labels. */
	public boolean thumb;

	/** Strips are stacked top to bottom instead of left to right. */
	public boolean vertical;

	/** Each strip is at least paddingX by paddingY pixels instead of sharing the whole view. */
	public boolean padded;

	/**
	 * Minimum strip size in pixels when padded is set. The view's own padding is separate and is
	 * added on top in onMeasure and onDraw.
	 */
	int paddingX, paddingY;
	/**
	 * Holds category indexes, not ARGB values, and they are mapped with CategoryColors.colorFor
	 * only at draw time. When it is null, the view has no strips.
	 */
	int[] colors;
	String[] labels;
	final Paint paint = new Paint();
	final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RectCs(Context context)
	{
		this(context, null);
	}

	public RectCs(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// The text size is 12 sp, which follows the user's font scale. It is set here because
		// cellWidth and cellHeight measure labels with this paint.
		textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
	}

	public void setColors(int[] colors)
	{
		this.colors = colors;
		// The number of strips changes the measured size, so a new layout pass is needed as well
		// as a redraw.
		requestLayout();
		invalidate();
	}

	/** Sets the colours and keeps them as the view's tag. */
	public void setColorsInTag(int[] colors)
	{
		// The tag holds the same array reference, so later changes to the array show through both.
		setTag(colors);
		setColors(colors);
	}

	/** Names drawn on the strips, by position; null draws colours only. */
	public void setLabels(String[] labels)
	{
		this.labels = labels;
		requestLayout();
		invalidate();
	}

	public void setPaddingX(int paddingX)
	{
		this.paddingX = paddingX;
		requestLayout();
	}

	public void setPaddingY(int paddingY)
	{
		this.paddingY = paddingY;
		requestLayout();
	}

	private int count()
	{
		return colors == null ? 0 : colors.length;
	}

	private String label(int i)
	{
		// thumb hides every label. A labels array shorter than colors leaves the remaining strips
		// unlabelled.
		return (thumb || labels == null || i >= labels.length) ? null : labels[i];
	}

	private int cellWidth(int i)
	{
		float density = getResources().getDisplayMetrics().density;
		// The base is paddingX when padded, otherwise 16 dp for thumbs or 12 dp. A label widens
		// the strip to the text width plus 8 dp. At density 2, a label measuring 50 px gives
		// max(24, 66) = 66.
		int w = padded ? paddingX : (int) ((thumb ? 16 : 12) * density);
		String text = label(i);
		if (text != null)
			w = Math.max(w, (int) (textPaint.measureText(text) + 8 * density));
		return w;
	}

	private int cellHeight(int i)
	{
		float density = getResources().getDisplayMetrics().density;
		int h = padded ? paddingY : (int) ((thumb ? 16 : 12) * density);
		if (label(i) != null)
			h = Math.max(h, (int) (textPaint.getFontSpacing() + 2 * density));
		return h;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// There is a gap only between strips, so n strips add n-1 gaps. For example, three 24 px
		// strips side by side at density 2 measure 3*24 + 2*4 = 80 px, before the view padding.
		int gap = (int) (2 * getResources().getDisplayMetrics().density);
		int w = 0, h = 0;
		for (int i = 0; i < count(); i++)
		{
			if (vertical)
			{
				w = Math.max(w, cellWidth(i));
				h += cellHeight(i) + (i > 0 ? gap : 0);
			}
			else
			{
				w += cellWidth(i) + (i > 0 ? gap : 0);
				h = Math.max(h, cellHeight(i));
			}
		}
		// resolveSize lets an EXACTLY spec from the parent override the summed size. An AT_MOST
		// spec caps it.
		setMeasuredDimension(resolveSize(w + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(h + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		int n = count();
		if (n == 0)
			return;
		int gap = (int) (2 * getResources().getDisplayMetrics().density);
		int left = getPaddingLeft(), top = getPaddingTop();
		int width = getWidth() - left - getPaddingRight();
		int height = getHeight() - top - getPaddingBottom();
		float pos = vertical ? top : left;
		for (int i = 0; i < n; i++)
		{
			float size;
			if (padded)
				size = vertical ? cellHeight(i) : cellWidth(i);
			else
				size = ((vertical ? height : width) - gap * (n - 1)) / (float) n;

			float l = vertical ? left : pos;
			float t = vertical ? pos : top;
			float r = vertical ? left + width : pos + size;
			// Horizontal padded strips take their own height, capped at the inner height. Unpadded
			// ones fill the full inner height, and vertical strips always span the inner width.
			float b = vertical ? pos + size : top + (padded ? Math.min(height, cellHeight(i)) : height);

			int color = CategoryColors.colorFor(colors[i]);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(color);
			canvas.drawRect(l, t, r, b, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.GRAY);
			canvas.drawRect(l, t, r - 1, b - 1, paint);

			String text = label(i);
			if (text != null)
			{
				// dark text on light colours, white text on dark ones
				int luminance = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
				textPaint.setColor(luminance > 128 ? Color.BLACK : Color.WHITE);
				float textWidth = textPaint.measureText(text);
				// The clip keeps a label wider than its strip from spilling into the neighbouring
				// strips. restore removes the clip before the next strip is drawn.
				canvas.save();
				canvas.clipRect(l, t, r, b);
				// ascent is negative, so subtracting half of (descent+ascent) from the strip's
				// middle puts the middle of the glyphs on it.
				canvas.drawText(text, (l + r - textWidth) / 2,
						(t + b) / 2 - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
				canvas.restore();
			}
			// The next strip starts after this strip's size plus one gap, in both layouts.
			pos += size + gap;
		}
	}

	@Override
	protected Parcelable onSaveInstanceState()
	{
		MyParcelable state = new MyParcelable(super.onSaveInstanceState());
		// Only the array references are stored here. They are flattened when the state is written
		// to a Parcel.
		state.colors = colors;
		state.labels = labels;
		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state)
	{
		if (!(state instanceof MyParcelable))
		{
			super.onRestoreInstanceState(state);
			return;
		}
		super.onRestoreInstanceState(((MyParcelable) state).getSuperState());
		// The flags and paddingX/paddingY are not part of the saved state. They come from whatever
		// configures the view.
		setLabels(((MyParcelable) state).labels);
		setColors(((MyParcelable) state).colors);
	}

	/** Saved state: the colour indexes and the labels. */
	static final class MyParcelable extends View.BaseSavedState
	{
		public static final Parcelable.Creator CREATOR = new RectCsCreator();

		int[] colors;
		String[] labels;

		MyParcelable(Parcelable superState)
		{
			super(superState);
		}

		MyParcelable(Parcel in)
		{
			super(in);
			// Reads in the order writeToParcel writes: superclass fields first, then the colours
			// and the labels.
			colors = in.createIntArray();
			labels = in.createStringArray();
		}

		@Override
		public void writeToParcel(Parcel out, int flags)
		{
			super.writeToParcel(out, flags);
			out.writeIntArray(colors);
			out.writeStringArray(labels);
		}
	}
}
