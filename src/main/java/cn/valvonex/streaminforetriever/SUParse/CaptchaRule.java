/*
 * Wraps a captcha definition as an HttpSource step whose variables come from a page shown in a
 * browser, not from getResults. Once resolvePlaceholders has filled the prompt and URL-matching
 * rules from known variables, fetchCaptchaResult passes them with the inherited source and params
 * to StreamRetriever.openBrowser on a new thread. It then blocks until a main-looper Handler
 * delivers the page. The provides map picks which fields of that page become variables.
 */
package cn.valvonex.streaminforetriever.SUParse;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.valvonex.common.entity.WebPageResult;
import cn.valvonex.streaminforetriever.StreamRetriever;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

public class CaptchaRule extends HttpSource {
    private SourceCaptcha captchaSource;

    private String prompt = null;
    private String[] urlRegexes = null;
    private String[] urlJsRules = null;

    /**
     * For each provides entry, the value names a page field read with resultObj.get and the key is
     * the variable name it is stored under; null fields are skipped, so the map can be empty.
     */
    private HashMap extractProvides(WebPageResult resultObj) {
        HashMap results = new HashMap(10);

        HashMap<String, String> provides = captchaSource.provides;
        for (String key : provides.keySet()) {
            String result = resultObj.get(provides.get(key));
            if (result != null)
                results.put(key, result);
        }

        return results;
    }

    @Override
    public boolean resolvePlaceholders(HashMap cache) {
        boolean allResolved = super.resolvePlaceholders(cache);

        prompt = PlaceholderResolver.resolve(prompt, cache);
        // A leftover @ means some placeholder had no value yet, so the captcha is not ready to
        // open.
        if (prompt.contains("@"))
            allResolved = false;

        // The resolveArray call comes first in each && so both arrays are still resolved after an
        // earlier failure.
        allResolved = resolveArray(urlRegexes, cache) && allResolved;
        allResolved = resolveArray(urlJsRules, cache) && allResolved;

        return allResolved;
    }

    @Override
    public HashMap getResults() {
        // Returns null so this step adds nothing through the generic getResults path; its
        // variables come only from fetchCaptchaResult.
        return null;
    }

    /**
     * Blocks the calling thread on the latch. Calling it on the main thread would stop the
     * main-looper Handler from ever running, so the latch would never be released.
     */
    public HashMap fetchCaptchaResult(final Context appContext) {
        if (source != null) {
            final CountDownLatch latch = new CountDownLatch(1);
            // The one-slot array lets the handler hand the page to the waiting thread; the latch
            // makes that write visible once await returns.
            final WebPageResult[] fetched = new WebPageResult[1];
            new Thread(new Runnable() {
                @Override
                public void run() {
                    StreamRetriever.getInstance().openBrowser(appContext, source, params, prompt,
                            urlRegexes, urlJsRules, new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    Object obj = msg.obj;
                    if (obj instanceof WebPageResult)
                        fetched[0] = (WebPageResult) obj;

                    // Any other message object still releases the latch, leaving fetched[0] null
                    // so no results are taken.
                    latch.countDown();
                }
            });
                }
            }).start();

            try {
                latch.await();

                // A failed page leaves results with whatever it held before, but resolved is still
                // set, so this captcha is not opened again in later rounds.
                if (fetched[0] != null && fetched[0].succeeded)
                    results = extractProvides(fetched[0]);

                resolved = true;
            } catch (InterruptedException e) {
                // After an interrupt the captcha stays unresolved and can be tried in a later
                // round.
                resolved = false;
            }
        }

        return results;
    }

    public CaptchaRule(SourceCaptcha sourceCaptcha) {
        super(sourceCaptcha);

        captchaSource = sourceCaptcha;

        prompt = sourceCaptcha.prompt;

        urlRegexes = null;
        String[] urlRegexes = sourceCaptcha.urlMatchRegex;
        // Copies are taken so this rule's arrays are separate from the SourceCaptcha definition's.
        if (urlRegexes != null)
            this.urlRegexes = urlRegexes.clone();

        String[] urlJsRules = sourceCaptcha.urlMatchJS;
        this.urlJsRules = urlJsRules == null ? null : urlJsRules.clone();
    }
}
