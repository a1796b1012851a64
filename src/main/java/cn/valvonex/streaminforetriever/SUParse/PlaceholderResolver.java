/*
 * Fills "@" placeholders in strings, arrays and maps from a dictionary, changing arrays and maps
 * in place. Each method reports whether any "@" is left, so callers can tell whether all inputs
 * are ready.
 */
package cn.valvonex.streaminforetriever.SUParse;

import java.util.HashMap;

public abstract class PlaceholderResolver
{
	// Replaces "@" placeholders in the text with values from the dictionary
	protected static String resolve(String text, HashMap dic)
	{
		if (text != null)
		{
			// Text starting with "@" is replaced only when it matches a key exactly. Otherwise it
			// stays as it is.
			if (text.startsWith("@"))
			{
				String rep = (String)dic.get(text);
				if (rep != null)
				{
					text = rep;
				}
			}
			else if (text.contains("@"))
			{
				// Each key is replaced wherever it appears, and the loop stops as soon as no "@"
				// is left.
				for (Object key : dic.keySet())
				{
					String rep = (String)dic.get(key);
					if (rep != null)
					{
						text = text.replace((String)key, rep);
						if (!text.contains("@"))
						{
							break;
						}
					}
				}
			}
		}
		return text;
	}
	protected boolean resolveMap(HashMap map, HashMap dic)
	{
		boolean resolved = true;
		if (map != null)
		{
			for (Object key : map.keySet())
			{
				if (map.get(key) != null)
				{
					String value = resolve((String)map.get(key), dic);
					// Replacing the value of a key that is already there is not a structural
					// change, so iterating keySet does not fail.
					map.put(key, value);
					if (value.contains("@"))
					{
						resolved = false;
					}
				}
			}
		}
		return resolved;
	}
	protected boolean resolveArray(String[] array, HashMap dic)
	{
		boolean resolved = true;
		if (array != null)
		{
			for (int i = 0; i < array.length; i++)
			{
				if (array[i] != null)
				{
					String value = resolve(array[i], dic);
					array[i] = value;
					if (value.contains("@"))
					{
						resolved = false;
					}
				}
			}
		}
		return resolved;
	}
}
