/*
 * Seeds a rule run's read-only variables with the task's URL under @url@.
 */
package cn.valvonex.streaminforetriever.SUParse;

import java.util.HashMap;

class UrlParams extends HashMap {
    final ParseTask task;

    UrlParams(ParseTask task) {
        this.task = task;
        put("@url@", task.url);
    }
}
