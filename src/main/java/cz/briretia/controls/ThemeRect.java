/*
 * Plain View subclass forwarding only the XML inflation constructors, so layouts can declare it
 * with attributes and a style.
 */
package cz.briretia.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/// <summary>
/// Rect view
/// </summary>
public class ThemeRect extends View
{
	public ThemeRect(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle); 
	}

	public ThemeRect(Context context, AttributeSet attrs)
	{
		super(context, attrs); 
	}
}
