/*
 * Base for actions: the final execute hands straight to the subclass's performExecute, and
 * verifyParameters offers an optional u-key check driven by the framework's check bean.
 */
package com.oblelix.framework;

import com.oblelix.eworkshop.AuthenticationBean;
import com.oblelix.eworkshop.AuthenticationWibu;
import com.oblelix.framework.datacontext.ActionContext;

import org.apache.log4j.Logger;

public abstract class ActionImpl
        implements Action {
    /**
     * Null until setLogger is called.
     */
    protected Logger logger = null;

    public final void setLogger(Logger log) {
        logger = log;
    }

    public final int execute(ActionContext actionContext) {

        int rc = performExecute(actionContext);

        return rc;
    }


    /**
     * 加密锁(u-key)验证
     *
     * @param actionContext ActionContext
     * @return int  1 : OK  0 : ERROR
     */
    protected int verifyParameters(ActionContext actionContext) {
        System.out.println(getClass() + ":ActionImpl.verifyParameters");
        // With no check bean, or with checking switched off, the check passes without touching the
        // key.
        if (FrameworkInitializer.getCheckBean() == null || !FrameworkInitializer.getCheckBean().isCheck()) {
            //不检查
            return 1;
        }
        try {
            if (wibuCheck(FrameworkInitializer.getCheckBean()))
                return 1;
            else
                return 0;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            actionContext.setErrorContext("WIBU-CHECK-FRM-1000", "请确认u-key", e);
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            actionContext.setErrorContext("WIBU-CHECK-FRM-1000", "请确认u-key", e);
            return 0;
        }

    }

    protected abstract int performExecute(ActionContext actionContext);

    private boolean wibuCheck(AuthenticationBean bean) throws NumberFormatException, Exception {
        return AuthenticationWibu.getInstance().check(Long.valueOf(bean.getFirmCode()), Long.valueOf(bean.getUserCode()));
    }

}
