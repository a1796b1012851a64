package cn.valvonex.streaminforetriever.SUParse;

/**
 * Constant names are lower-case, so valueOf and name() use exactly these spellings.
 */
public enum ParseType {
    /**
     * Regex Source parse type.
     */
    regex,
    /**
     * JSON Source parse type.
     */
    json,
    /**
     * HTML Source parse type.
     */
    html,
    /**
     * XML Source parse type.
     */
    xml,
    /**
     * Zip Source parse type.
     */
    zip;
}
