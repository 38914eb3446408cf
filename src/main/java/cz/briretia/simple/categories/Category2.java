/*
 * A plain holder that pairs a label with a color index and has no behavior.
 */
package cz.briretia.simple.categories;

public final class Category2
{
	public Category2 (final String text,
		final int colorIndex)
	{
		this.label = text;
		this.colorIndex = colorIndex;
	}

	public String label;
	public int colorIndex;

}
