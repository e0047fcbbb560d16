/*
 * Holds only the Task interface: a task runs with a context, the intent that started it and the
 * callback that receives its result.
 */
package com.qihoo.gamecenter.sdk.common;

import android.content.Context;
import android.content.Intent;

public class TaskDispatcher {
    public interface Task {
        void run(Context context, Intent intent, IDispatcherCallback callback);
    }
}
