/*
 * Turns a comma-separated word list into one parenthesised OR of LIKE tests on a single column,
 * with each word bound as a %word% argument.
 */
package cz.briretia.simple.data;

import android.text.TextUtils;

import java.util.ArrayList;

public final class KeywordFilter extends NoteFilter {

	String column, words;
	
	public KeywordFilter(String column, String words) {
		this.column = column;
		this.words = words;
	}
	
	@Override
	public final Selection createSelection() {
		// Null or empty words give a null Selection, which NoteFilter.isUnfiltered treats the same
		// as no filter.
		if (TextUtils.isEmpty(words)) {
			return null;
		}
		
		// Connect with "OR"
		String parts[] = words.split(",");
		
		// Get non-empty parts
		ArrayList<String> singleWords = new ArrayList<String>();
		for (String part : parts) {
			// Trimming drops blank entries, so "a, ,b" keeps only "a" and "b".
			part = part.trim();
			if (!TextUtils.isEmpty(part)) {
				singleWords.add(part);
			}
		}
		
		// If all words were empty, return nothing
		if (singleWords.size() == 0) {
			// Words made only of commas and spaces give a Selection with a null clause rather than
			// the null returned above.
			return new Selection(null, null);
		}
		
		// Create sentence
		StringBuffer sentence = new StringBuffer();
		ArrayList<String> matches = new ArrayList<String>();

		sentence.append("("); //$NON-NLS-1$
		boolean first = true;
		for (String word : singleWords) {
			if (!first) {
				sentence.append(" OR "); //$NON-NLS-1$
			}

			// The column name goes into the SQL text directly, while each word is passed through
			// its own ? argument, in the same order.
			sentence.append(column + " LIKE ?"); //$NON-NLS-1$
			matches.add("%" + word + "%"); //$NON-NLS-1$ //$NON-NLS-2$
			first = false;
		}
		sentence.append(")"); //$NON-NLS-1$

		// Example: column cats with words "work, ,home" gives "(cats LIKE ? OR cats LIKE ?)" with
		// arguments {"%work%", "%home%"}.
		return new Selection(sentence.toString(), matches.toArray(new String[] {}));
	}
}
