/*
 * Contract for one unit of request work, run by ActionExecutor with its context.
 */
package com.oblelix.framework;

import com.oblelix.framework.datacontext.ActionContext;

public abstract interface Action {
    public abstract int execute(ActionContext actionContext);
}
