package cn.valvonex.messenger.Utility.SUParse;

/**
 * A rule for parsing one piece of information.
 * 
 */
public class ParserItem {
    /**
     * The name of the key in the context information.
     */
    public String goal;
    /**
     * @see #query
     */
    public ParseType parseType;

    /**
     * Parse source to fill in the query.
     * @see #parseType
     */
    public String source;

    /**
     * To be combined with ParseType to get the parse source.
     * @see #parseType
     * @see #source
     */
    public String query;
    /**
     * Extra parameters.
     */
    public String[] params;

    /**
     * The key names the parsed value provides to the following parse rules.
     */
    public String[] provides;

    /**
     * The argument order differs from the field order: provides comes second, before parseType.
     * Nothing is checked or copied.
     */
    public ParserItem(String goal, String[] provides, ParseType parseType, String source, String query,
            String[] params) {
        this.goal = goal;
        this.parseType = parseType;
        this.source = source;
        this.query = query;
        this.params = params;
        this.provides = provides;
    }

}
