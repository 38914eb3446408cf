/*
 * Static helpers that read categories from CategoriesProvider and translate between names, ids and
 * colors.
 */
package cz.briretia.simple.categories;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import cz.briretia.util.DateUtils;

import java.util.ArrayList;
import java.util.HashMap;

public final class CategoryStore
{

	private static final String[] FULL_PROJECTION = {
		"_id", "ctext", "colid"
	};


	/**
	 * Reads every row, ordered by ctext, into new unselected Category objects and closes the
	 * cursor before returning.
	 */
	public static ArrayList< Category > loadAll (final Context context)
	{
		ArrayList< Category > ret = new ArrayList< Category >();
		Cursor cursor =
			context.getContentResolver().query(CategoriesProvider.CONTENT_URI,
				FULL_PROJECTION,
				null,
				null,
				"ctext");
		if (cursor.moveToFirst())
		{
			while (!cursor.isAfterLast())
			{
				ret.add(new Category(
					cursor.getLong(0), cursor.getString(1), cursor.getInt(2)));
				cursor.moveToNext();
			}
		}
		cursor.close();
		return ret;
	}


	/**
	 * The keys are ids written as strings and are matched
	 * against each category's id. For example, keys {"3","9"} with only id 3 stored, at color 5,
	 * give {5, -1}. Null keys give an empty array.
	 */
	public static int[] colorsOf (final String[] keys,
		final ArrayList< Category > categories)
	{
		if (keys == null)
		{
			return new int[ 0 ];
		}
		HashMap< String, Category > map = new HashMap< String, Category >();
		for (Category c : categories)
		{
			map.put(String.valueOf(c.id), c);
		}
		int[] colors = new int[ keys.length ];
		for (int i = 0; i < keys.length; i++)
		{
			colors[ i ] = map.containsKey(keys[ i ]) ? map.get(keys[ i ]).color : -1;
		}
		return colors;
	}


	/**
	 * Does the same lookup over a map the caller built, keyed like keys; keys must not be null.
	 */
	public static int[] colorsOfMap (final String[] keys,
		final HashMap< String, Category > categories)
	{
		int[] colors = new int[ keys.length ];
		for (int i = 0; i < keys.length; i++)
		{
			colors[ i ] = categories.containsKey(keys[ i ]) ? categories.get(keys[ i ]).color : -1;
		}
		return colors;
	}


	/**
	 * Maps each split name to the id of the first category whose name equals it exactly, or to -1
	 * if none does, and joins the ids with "; ". For example, "Work;Trip" with Work stored as id 4
	 * gives "4; -1". Null or empty input gives null.
	 */
	public static String namesToIds (final String categoryNames,
		final ArrayList<Category> categories)
	{
		if (TextUtils.isEmpty(categoryNames))
		{
			return null;
		}
		String[] names = DateUtils.splitNonEmpty(categoryNames, ";");
		StringBuilder bu = new StringBuilder();
		boolean first = true;
		for (String name : names)
		{
			long id = -1;
			for (Category categ : categories)
			{
				if (categ.name.equals(name))
				{
					id = categ.id;
					break;
				}
			}

			if (first)
			{
				first = false;
			}
			else
			{
				bu.append("; ");
			}
			bu.append(Long.toString(id));
		}

		return bu.toString();
	}

}
