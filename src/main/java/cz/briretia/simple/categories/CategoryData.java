/*
 * A plain holder that pairs a label with a color index and has no behavior.
 */
package cz.briretia.simple.categories;

public final class CategoryData
{
	public CategoryData (final String text,
		final int colorIndex)
	{
		this.label = text;
		this.colorIndex = colorIndex;
	}

	public String label;
	public int colorIndex;

}
