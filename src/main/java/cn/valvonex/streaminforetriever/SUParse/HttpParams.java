/*
 * Seeds a rule run's read-only variables with the task's @vid@ and, when non-empty, its @uid@.
 */
package cn.valvonex.streaminforetriever.SUParse;

import android.text.TextUtils;

import java.util.HashMap;

class HttpParams extends HashMap {
    final HttpParseTask task;

    HttpParams(HttpParseTask task) {
        this.task = task;
        if (!TextUtils.isEmpty(task.uid))
            put("@uid@", task.uid);
        put("@vid@", task.vid);
    }
}
