/*
 * Resolves a site's video id into a playable stream address by running the configured parse rules.
 * requestStream loads the config, and resolveStream tries each rule in turn on a worker thread and
 * waits for it. Inside a rule, runRule repeatedly runs HTTP sources, parser items and captchas,
 * each adding variables to one shared map, until all goal variables are present or a round adds
 * nothing. Post-processing then rewrites variables with regex triples and builds the result
 * string. Per-site constants in siteCache carry cached goals to later requests; goals named @__
 * are stored as preferences.
 */
package cn.valvonex.streaminforetriever.SUParse;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import cn.valvonex.common.entity.WebPageResult;
import cn.valvonex.streaminforetriever.Composer;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import app.util.AppUtils;
import app.util.HttpUtil;

public class SourceParser {
    /**
     * Maps each site to its constants map. The map is created on the site's first request and
     * reused afterwards, so goals cached by runSteps carry over.
     */
    private HashMap siteCache  = new HashMap(7);
    private ParseConfig config = null;

    private String resolveMacro(String var, Context context) {
        if (var.equalsIgnoreCase("@__uuid32"))
            return AppUtils.getDeviceId32(context, false, false);
        if (var.equalsIgnoreCase("@__uuid32u"))
            return AppUtils.getDeviceId32(context, false, true);
        if (var.equalsIgnoreCase("@__uuid32h"))
            return AppUtils.getDeviceId32(context, true, false);
        if (var.equalsIgnoreCase("@__uuid32hu"))
            return AppUtils.getDeviceId32(context, true, true);
        if (var.equalsIgnoreCase("@__sha40"))
            return AppUtils.getDeviceId40(context);

        if (var.equalsIgnoreCase("@unixsec"))
            return String.valueOf(System.currentTimeMillis() / 1000);
        if (var.equalsIgnoreCase("@unixmsec"))
            return String.valueOf(System.currentTimeMillis());
        if (var.equalsIgnoreCase("@uuid32"))
            return AppUtils.randomId(context);
        if (var.equalsIgnoreCase("@sha40"))
            return AppUtils.randomToken(context);
        if (var.equalsIgnoreCase("@auth_code"))
            return AppUtils.getStringPrefOr(context, "pref_auth_code", "");

        if (var.startsWith("@__"))
            return AppUtils.getStringPref(context, var);

        return null;
    }

    /**
     * Runs one rule to completion on the calling thread and posts what 1 to handler, carrying the
     * variable map only if every goal is present, else null. Constants are put after
     * readonlyState, so a cached constant wins over a seed value of the same name.
     */
    final void runRule(ParseRule rule, HashMap constants, HashMap readonlyState, Context appContext, Handler handler) {
        HashMap paramsMap = new HashMap();
        if (readonlyState != null)
            paramsMap.putAll(readonlyState);
        if (constants != null)
            paramsMap.putAll(constants);

        if (rule.sourceConsts != null)
            resolveVariables(paramsMap, rule.sourceConsts, appContext);

        ParserItemRunner[] newParserItems = null;
        // Each call builds fresh runners that hold this run's resolved flags. A step whose goal is
        // already a non-empty variable starts out resolved and is skipped.
        if (rule.parseItems != null) {
            newParserItems = new ParserItemRunner[rule.parseItems.length];
            for (int i = 0; i < rule.parseItems.length; i++) {
                newParserItems[i] = new ParserItemRunner(rule.parseItems[i]);

                String goal;
                if ((goal = rule.parseItems[i].goal) != null && !AppUtils.isEmptyText((CharSequence) paramsMap.get(goal)))
                    newParserItems[i].resolved = true;
            }
        }

        HttpSource[] newHttpSources = null;
        if (rule.sourceHttps != null) {
            newHttpSources = new HttpSource[rule.sourceHttps.length];
            for (int i = 0; i < rule.sourceHttps.length; i++) {
                newHttpSources[i] = new HttpSource(rule.sourceHttps[i]);

                String goal;
                if ((goal = rule.sourceHttps[i].goal) != null && !AppUtils.isEmptyText((CharSequence) paramsMap.get(goal)))
                    newHttpSources[i].resolved = true;
            }
        }

        CaptchaRule[] newCaptchas = null;
        if (rule.sourceCaptchas != null) {
            newCaptchas = new CaptchaRule[rule.sourceCaptchas.length];
            for (int i = 0; i < rule.sourceCaptchas.length; i++) {
                newCaptchas[i] = new CaptchaRule(rule.sourceCaptchas[i]);

                String goal;
                if ((goal = rule.sourceCaptchas[i].goal) != null && !AppUtils.isEmptyText((CharSequence) paramsMap.get(goal)))
                    newCaptchas[i].resolved = true;
            }
        }

        boolean changed;
        // Each round first lets runSteps settle, then tries pending captchas. The loop ends when
        // the goals are met or a round adds nothing, so captcha output triggers another round of
        // steps.
        do {
            changed = runSteps(appContext, constants, rule, newHttpSources, newParserItems, paramsMap);

            if (newCaptchas != null) {
                for (CaptchaRule captcha : newCaptchas)
                {
                    // resolvePlaceholders runs first, so a captcha opens only after its prompt and
                    // match rules have no unknown tokens left.
                    if (!captcha.resolved && captcha.resolvePlaceholders(paramsMap))
                    {
                        HashMap captchaResults = captcha.fetchCaptchaResult(appContext);
                        if (captchaResults != null) {
                            paramsMap.putAll(captchaResults);
                            changed = true;
                        }
                    }
                }
            }
        } while (!hasGoals(paramsMap, rule.goals) && changed);

        // The goals are checked again because the loop can also end when nothing changed.
        handler.obtainMessage(1,
                hasGoals(paramsMap, rule.goals) ?
                        paramsMap : null).sendToTarget();
    }

    /**
     * Passes over the HTTP sources, then the parser items, until the goals are met or a whole pass
     * adds nothing. It returns whether any pass changed the map. A step whose goal has already
     * appeared counts as a change and is marked resolved without being run.
     */
    private boolean runSteps(Context appContext, HashMap constants, ParseRule rule, HttpSource[] newHttpSources, ParserItemRunner[] newParserItems, HashMap paramsMap) {
        boolean passChanged;
        boolean hasChangeInLoop = false;
        do {
            passChanged = false;

            if (newHttpSources != null) {
                for (HttpSource httpSrc : newHttpSources) {
                    boolean changed = false;
                    if (!httpSrc.resolved) {
                        // containsKey, unlike hasGoals, counts a key mapped to null as present.
                        if (httpSrc.getGoal() != null && paramsMap.containsKey(httpSrc.getGoal())) {
                            changed = true;
                            httpSrc.resolved = true;
                        } else if (httpSrc.resolvePlaceholders(paramsMap)) {
                            HashMap results = httpSrc.getResults();
                            if (results != null && results.size() > 0) {
                                paramsMap.putAll(httpSrc.getResults());
                                changed = true;
                            }
                        }
                    }

                    if (changed) {
                        passChanged = true;
                        hasChangeInLoop = true;
                    }
                }
            }

            if (newParserItems != null) {
                for (ParserItemRunner parserItem : newParserItems) {
                    boolean changed = false;
                    if (!parserItem.resolved) {
                        if (parserItem.getGoal() != null && paramsMap.containsKey(parserItem.getGoal())) {
                            changed = true;
                            parserItem.resolved = true;
                        } else if (parserItem.resolvePlaceholders(paramsMap)) {
                            HashMap results = parserItem.getResults();
                            if (results != null && results.size() > 0) {
                                paramsMap.putAll(results);
                                changed = true;
                            }
                        }
                    }

                    if (changed) {
                        passChanged = true;
                        hasChangeInLoop = true;
                    }
                }
            }
        } while (!hasGoals(paramsMap, rule.goals) && passChanged);

        //update cross-rounds config contexts
        if (rule.goalsToBeCached != null && constants != null) {
            // Cached goals are written only when a constants map was given. Names starting with
            // @__ go to stored preferences, which resolveMacro reads back; other names go into the
            // per-site constants for later requests.
            for (String goal : rule.goalsToBeCached) {
                String val = (String) paramsMap.get(goal);
                if (val != null) {
                    if (goal.startsWith("@__"))
                        AppUtils.setStringPref(appContext, goal, val);
                    else
                        constants.put(goal, val);
                }
            }
        }

        return hasChangeInLoop;
    }

    private ParseConfig loadConfig(Context appContext) {
        // Reloads the config when none is held or needUpdateAccordingToHours, called with 4,
        // reports it due.
        if (config == null || config.needUpdateAccordingToHours(appContext, 4))
            config = ParseConfig.get(appContext);

        return config;
    }

    /**
     * Tries the rules in order, each on its own worker thread, blocking until that rule reports.
     * The first rule that yields a WebPageResult wins, and an interrupt stops the search. It must
     * not run on the main thread, because the replies arrive through a main-looper Handler.
     */
    private void resolveStream(final Context appContext, final String site, final String vid, final String uid, ParseRule[] rules, Handler callback) {
        HashMap constants;
        if (siteCache.get(site) == null) {
            constants = new HashMap(2);
            siteCache.put(site, constants);
        } else {
            constants = (HashMap) siteCache.get(site);
        }

        //Threading:
        //run in threads -> loop the chain -> on finished return

        //storage slots: (0) WebPageResult, (1) CountDownLatch object, (2) resolved variables
        final Object[] storageSlots = new Object[3];
        WebPageResult result;
        HashMap variables;
        for (final ParseRule rule : rules) {
            CountDownLatch countDownLatch = new CountDownLatch(1);
            // The slot array is reused across rules. The new latch must be stored before the
            // thread starts, so the handler counts down this rule's latch.
            storageSlots[1] = countDownLatch;
            HttpParseTask parseTask = new HttpParseTask(this, rule, constants, uid, vid, appContext, storageSlots);
            new Thread(parseTask).start();

            try {
                countDownLatch.await();

                if (storageSlots[0] != null)
                    break;
            } catch (InterruptedException e) {
                break;
            }
        }

        result = (WebPageResult) storageSlots[0];
        variables = (HashMap) storageSlots[2];

        // When no rule succeeded, a failed result for vid is built so the callback still gets a
        // WebPageResult.
        if (result == null)
            result = new WebPageResult(vid, false, null, null, null, null);

        String streamUrl = result.getStreamUrl();
        if (!isM3u8Stream(streamUrl, variables) && variables != null)
        {
            String flvxzUrl = null, webUrl = null;

            if (variables.containsKey("@weburl@"))
                webUrl = "weburl://" + variables.get("@weburl@");

            for (int i = 0; i < rules.length; i++) {
                ParseRule rule = rules[i];

                if (flvxzUrl == null && AppUtils.isNotBlank(rule.flvxzUrl)) {
                    flvxzUrl = Composer.resolveStreamUrl(rule.flvxzUrl, variables);
                }

                if (webUrl == null && AppUtils.isNotBlank(rule.webUrl)) {
                    webUrl = replaceTokens(rule.webUrl, variables);
                    if (webUrl != null)
                        webUrl = "weburl://" + webUrl;
                }
            }

            if (flvxzUrl != null)
                streamUrl = flvxzUrl;
            else
                streamUrl = webUrl;
        }

        result.setStreamUrl(streamUrl);
        // This always sends what 1, even with the failed result built above; only requestStream
        // sends what 0.
        callback.obtainMessage(1, result).sendToTarget();
    }

    public static String buildWebUrl(Context context, String vid, String site, String uid) {
        ParseRule[] rules = ParseConfig.get(context).getParseRules(site);
        if (rules != null) {
            HashMap variables = new HashMap(3);
            if (!TextUtils.isEmpty(uid))
                variables.put("@uid@", uid);
            variables.put("@vid@", vid);

            if (vid.contains("/")) {
                String[] vids = vid.split("/");
                for (int i = 1; i <= vids.length; i++)
                    variables.put("@vid"+ i +"@", vids[i-1]);
            } else {
                variables.put("@vid1@", vid);
                variables.put("@vid2@", "1");
            }

            for (ParseRule rule : rules)
                if (rule.webUrl != null) {
                    String webUrl = replaceTokens(rule.webUrl, variables);
                    // A leftover @ means some token had no value, so the next rule is tried.
                    if (!webUrl.contains("@"))
                        return webUrl;
                }
        }
        return null;
    }

    /**
     * A goal counts only with a non-null value; an empty goals array gives true, and goals must
     * not be null.
     */
    private boolean hasGoals(HashMap vars, String[] goals) {
        for (String goal : goals) {
            if (vars.get(goal) == null)
                return false;
        }
        return true;
    }

    final String applyPostProcessing(Context appContext, HashMap vars, String[] postProcessing, String key) {
        String resultString = (String) vars.get(key);

        if (postProcessing != null) {
            int i = 0;
            while (postProcessing.length >= i+3) {
                if (postProcessing[i] != null && postProcessing[i+1] != null && postProcessing[i+2] != null) {
                    String source = (String) vars.get(postProcessing[i]);
                    if (source != null) {
                        String regex = resolveValue(postProcessing[i+1], vars, appContext);
                        String replacement = resolveValue(postProcessing[i+2], vars, appContext);
                        // resolveValue gives null when tokens remain, so such a triple is skipped.
                        if (regex != null && replacement != null)
                            vars.put(postProcessing[i], source.replaceAll(regex, replacement));
                    }
                }

                i += 3;
            }

            if (postProcessing.length > i && postProcessing[i] != null)
                resultString = resolveValue(postProcessing[i], vars, appContext);
        }

        return resultString;
    }

    /**
     * Replaces each variable name with its value in map order and stops once no @ remains. Names
     * without a value stay in place, so callers detect failure by a leftover @. Keys and non-null
     * values must be Strings, or the casts throw.
     */
    public static String replaceTokens(String str, HashMap vars) {
        if (str != null && vars != null && str.contains("@")) {
            for (Object key : vars.keySet()) {
                String val = (String) vars.get(key);
                if (val != null) {
                    str = str.replace((String) key, val);

                    if (!str.contains("@"))
                        break;
                }
            }
        }
        return str;
    }

    private void resolveVariables(HashMap variables, HashMap sourceVariables, Context context) {
        if (sourceVariables == null)
            return;

        boolean allResolved = false;
        boolean madeProgress = false;
        Set<String> resolvedKeys = new HashSet<String>();
        do {
            allResolved = true;
            madeProgress = false;

            for (Object key : sourceVariables.keySet()) {
                if (resolvedKeys.contains(key)) continue;

                String sourceString = (String) sourceVariables.get(key);
                if (sourceString != null) {
                    if (!sourceString.contains("@")) {
                        variables.put(key, sourceString);
                        resolvedKeys.add((String) key);
                        continue;
                    }

                    if (sourceString.startsWith("@")) {
                        String macroValue = resolveMacro(sourceString, context);
                        if (macroValue != null) {
                            sourceString = macroValue;
                            variables.put(key, macroValue);
                            resolvedKeys.add((String) key);
                            madeProgress = true;
                        }
                    }

                    if (sourceString.contains("@")) {
                        for (Object variableName : variables.keySet()) {
                            String variable = (String) variables.get(variableName);
                            if (variable != null) {
                                sourceString = sourceString.replace((String) variableName, variable);
                                if (!sourceString.contains("@")) {
                                    variables.put(key, sourceString);
                                    resolvedKeys.add((String) key);
                                    break;
                                }
                            }
                        }

                        //resolved by substituting known variables
                        if (!sourceString.contains("@"))
                            madeProgress = true;
                    }

                    if (sourceString.contains("@"))
                        allResolved = false;
                }
            }
        } while (!allResolved && madeProgress);
    }
    /**
     * Resolves one template by passing it through resolveVariables under a temporary key in state,
     * then removes that key. It returns the text unchanged when it has no @, or null when tokens
     * remain; state must not already use that key.
     */
    private String resolveValue(String str, HashMap state, Context context) {
        HashMap tempHashMap = new HashMap();
        tempHashMap.put("@StringToResolveKey@", str);
        resolveVariables(state, tempHashMap, context);
        str = (String) state.get("@StringToResolveKey@");
        state.remove("@StringToResolveKey@");

        return str;
    }

    /**
     * Returns false for an empty address. Any address without .m3u8 is accepted without checking.
     * For an m3u8 address it makes a blocking request for the first two bytes and requires the
     * body to start with #. An IOException counts as not playable.
     */
    private boolean isM3u8Stream(String videoUrl, HashMap variables) {
        if (AppUtils.isEmptyText(videoUrl))
            return false;

        if (!videoUrl.contains(".m3u8"))
            return true;

        try {
            String body = new HttpUtil().fetchStringWithEncoding(
                    Uri.parse(videoUrl),
                    new Header[]{
                            new BasicHeader("User-Agent", "AppleCoreMedia/1.0.0.11B554a (iPad; U; CPU OS 7_0_4 like Mac OS X; zh_cn)"),
                            new BasicHeader("Range", "bytes=0-1")
                    }, false);

            return (AppUtils.isNotBlank(body) && body.startsWith("#"));
        } catch (IOException e) { }

        return false;
    }

    /**
     * Looks only at the first rule of the config already loaded, and returns false before any
     * config has been loaded.
     */
    public boolean hasCaptcha(String site) {
        if (config != null) {
            ParseRule[] rules = config.getParseRules(site);
            if (rules != null && rules.length > 0) {
                if (rules[0].sourceCaptchas != null && rules[0].sourceCaptchas.length > 0)
                    return true;
            }
        }
        return false;
    }

    /**
     * Whether the config already loaded has rules for the site. Like hasCaptcha it never loads
     * the config, so it is safe on the main thread.
     */
    public boolean isSupported(String site) {
        if (config == null || site == null)
            return false;
        ParseRule[] rules = config.getParseRules(site);
        return rules != null && rules.length > 0;
    }

    /**
     * Can trigger a config load through loadConfig, unlike hasCaptcha and isSupported.
     */
    public String getPlayerUserAgent(String key, Context appContext) {
        ParseConfig config = loadConfig(appContext);
        return config == null ? null : config.getPlayerUA(key);
    }

    /**
     * Blocks until the rules finish, then replies through handler. It sends what 0 with null when
     * there is no config or no rules for the site; otherwise resolveStream sends what 1.
     */
    public void requestStream(String site, String id, String uid, Context appContext, Handler handler) {
        ParseConfig config = loadConfig(appContext);
        if (config != null) {
            ParseRule[] rules = config.getParseRules(site);

            // An unknown site forces one fresh config load, except when site is a suffix of "url",
            // such as "url" itself.
            if (rules == null && !"url".endsWith(site)) {
                this.config = null;
                config = loadConfig(appContext);
                rules = config == null ? null : config.getParseRules(site);
            }

            if (rules != null)
                resolveStream(appContext, site, id, uid, rules, handler);
            else
                handler.obtainMessage(0, null).sendToTarget();
        } else {
            handler.obtainMessage(0, null).sendToTarget();
        }
    }

    /**
     * Starts one ParseTask per rule at once and waits for all of them. It returns the
     * post-processed result stored last, or null; with no rules the latch starts at zero and null
     * comes back at once. An interrupt returns early with whatever the slot holds. It must not run
     * on the main thread.
     */
    public String parseParallel(String url, final ParseRule[] rules, Context context) {
        String[] result = new String[1];
        final CountDownLatch countDownLatch = new CountDownLatch(rules.length);
        for (int i=0; i < rules.length; i++) {
            final ParseRule rule = rules[i];
            new Thread(new ParseTask(this, rule, url, context, result, countDownLatch)).start();
        }
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
        }
        return result[0];
    }
}
