/*
 * Describes one parsing step: how to extract values from a source with a query and parameters, and
 * which placeholder names the values fill.
 */
package cn.valvonex.streaminforetriever.SUParse;

public class ParserItem
{
	public String goal;
	public ParseType parseType;
	public String source;
	public String query;
	public String[] params;
	public String[] provides;

	/**
	 * The argument order differs from the field order, with provides second, right after goal.
	 */
	public ParserItem(String goal, String[] provides, ParseType parseType, String source, String query, String[] params)
	{
		this.goal = goal;
		this.parseType = parseType;
		this.source = source;
		this.query = query;
		this.params = params;
		this.provides = provides;
	}
}
