/*
 * A mutable, in-memory category that holds its database id, its name, its color index and a
 * selection flag used by the selector screen.
 */
package cz.briretia.simple.categories;

public final class Category
{

	public Category (final long id,
		final String text,
		final int color)
	{
		this(id, text, color, false);
	}


	public Category (final long id,
		final String text,
		final int color,
		boolean selected)
	{
		this.id = id;
		this.name = text;
		this.color = color;
		this.selected = selected;
	}

	public long id;
	public String name;
	public int color;
	public boolean selected;


	/**
	 * ArrayAdapter shows each list item through toString, so this returns the name.
	 */
	@Override
	public final String toString ()
	{
		return name;
	}
}
