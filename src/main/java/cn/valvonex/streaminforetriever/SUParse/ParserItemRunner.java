/*
 * Runs one ParserItem. First, resolvePlaceholders swaps "@" keys in params, source and query for
 * values from a dictionary. Once that returns true, getResults calls the matching extractor and
 * maps its output onto the item's provides names. The result is computed only once and then
 * reused.
 */
package cn.valvonex.streaminforetriever.SUParse;

import java.util.HashMap;
import java.util.Map;

import extractors.HtmlExtractor;
import extractors.JsonExtractor;
import extractors.RegexExtractor;
import extractors.ZipExtractor;
import app.util.AppUtils;

public class ParserItemRunner
{
	private ParserItem item;
	private String source;
	private String query;
	private String[] params;
	/**
	 * Stays null until getResults first runs with a non-null source, and stays null if source
	 * never gets set.
	 */
	private HashMap results = null;

	/**
	 * Turns true after the first extraction, even when nothing was extracted.
	 */
	public boolean resolved = false;
	public ParserItemRunner(ParserItem item)
	{
		this.item = item;
		this.source = item.source;
		this.query = item.query;
		if (item.params == null)
		{
			this.params = null;
		}
		else
		{
			// Works on a copy so that resolving placeholders overwrites the runner's array, not
			// the shared item's array.
			this.params = new String[item.params.length];
			for (int i = 0; i < item.params.length; i++)
			{
				this.params[i] = item.params[i];
			}
		}
	}

	public String getGoal()
	{
		if (item != null)
		{
			return item.goal;
		}
		else
		{
			return null;
		}
	}
	private String applyReplacements(String origin, Map replacements)
	{
		if (replacements != null && replacements.size() > 0)
		{
			for (Object old : replacements.keySet())
			{
				origin = origin.replace((String) old, (CharSequence)replacements.get(old));
			}
		}
		return origin;
	}
	/**
	 * Returns true only if every "@" param and the query were found as whole keys. A missing param
	 * still lets the rest of the params be replaced, but it stops source and query from being
	 * resolved.
	 */
	public boolean resolvePlaceholders(HashMap dic)
	{
		boolean resolved = true;
		if (params != null)
		{
			for (int i = 0; i < params.length; i++)
			{
				String key = params[i];
				if (key.startsWith("@"))
				{
					String value = (String)dic.get(key);
					if (value == null)
					{
						resolved = false;
					}
					else
					{
						params[i] = value;
					}
				}
			}
		}

		if (resolved)
		{
			if (source != null && source.contains("@"))
			{
				String value = (String) dic.get(source);
				if (value == null)
				{
					// Treats a lone placeholder such as "@url@" as unresolved: indexOf gives 4,
					// which is >= 3. Text such as "@a@b@" gives 2, which is < 3, so each
					// dictionary key inside it is replaced instead.
					if (source.startsWith("@") && source.endsWith("@") && source.indexOf("@", 2) >= source.length() - 2)
					{
						resolved = false;
					}
					else
					{
						source = applyReplacements(source, dic);
					}
				}
				else
				{
					source = value;
				}
			}
		}
		if (resolved)
		{
			// Unlike source, the query is looked up only as a whole key and never by replacing
			// substrings.
			if (query != null && query.startsWith("@"))
			{
				String value = (String)dic.get(query);
				if (value == null)
				{
					resolved = false;
				}
				else
				{
					query = value;
				}
			}
		}
		return resolved;
	}

	/**
	 * Chooses an extractor by parse type. JSON uses the query as its only path when the query is
	 * not empty, and falls back to params otherwise. Regex gets query, source and params.
	 */
	private static String[] executeParse(ParseType parseType, String source, String query, String[] params)
	{
		if (parseType == ParseType.html)
		{
			// html parsing yields no results
			HtmlExtractor.getInstance();
		}
		else
		{
			return (parseType == ParseType.regex)
					?
					RegexExtractor.getInstance().extract(query, source, params)
					:
					((parseType == ParseType.json)
							?
							JsonExtractor.getInstance().extract(source, !AppUtils.isEmptyText(query) ? new String[]{query} : params)
							:
							((parseType == ParseType.zip)
									?
									ZipExtractor.getInstance().extract(source, params)
									:
									null));
		}
		return null;
	}

	public HashMap getResults()
	{
		if (source != null && results == null)
		{
			results = new HashMap();
			String[] ret = executeParse(item.parseType, source, query, params);
			if (ret != null && ret.length > 0)
			{
				// A single provides name ending in "s@" collects all extracted values, joined by
				// newlines.
				if (item.provides.length == 1 && item.provides[0].endsWith("s@"))
				{
					results.put(item.provides[0], AppUtils.join(ret, '\n'));
				}
				else
				{
					// Gives each provides name the next non-empty value, in order. For example,
					// provides ["@a@","@b@"] with ret ["","x","y"] sets a=x and b=y. A name that
					// repeats does not take a new value and only moves the index on by one.
					for(int i = 0, index = 0; i < item.provides.length && index < ret.length; i++)
					{
						String goal = item.provides[i];
						if (results.get(goal) == null)
						{
							String val;
							do
							{
								val = ret[index++];
							} while (AppUtils.isEmptyText(val) && index < ret.length);
							if (!AppUtils.isEmptyText(val))
							{
								results.put(goal, val);
							}
						}
						else
						{
							index++;
						}
					}
				}
			}
			resolved = true;
		}
		return results;
	}
}
