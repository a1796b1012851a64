/*
 * Extends an HTTP fetch rule with a captcha prompt and two lists of URL matchers. The constructor
 * passes the fetch settings to SourceHttp's five-argument constructor, which leaves
 * followRedirects true.
 */
package cn.valvonex.messenger.Utility.SUParse;

import java.util.HashMap;

public class SourceCaptcha extends SourceHttp {
    /**
     * The captcha prompt.
     */
    public String prompt;

    public String[] urlMatchRegex;
    public String[] urlMatchJS;

    public SourceCaptcha(String goal, HashMap<String, String> provides, String url, HashMap<String, String> headers,
            HashMap<String, String> postBody,
            String prompt,
            String[] urlMatchRegex,
            String[] urlMatchJS) {
        super(goal, provides, url, headers, postBody);
        this.prompt = prompt;
        this.urlMatchRegex = urlMatchRegex;
        this.urlMatchJS = urlMatchJS;
    }

}
