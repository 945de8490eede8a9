package com.oblelix.example;

import com.oblelix.fileserver.po.FsFileSpacePO;
import com.oblelix.framework.ActionImpl;
import com.oblelix.framework.datacontext.ActionContext;
import com.oblelix.po.POFactory;

/**
 * Example application step: lists the file spaces, as PO beans ("spaces") and as DynaBeans named
 * SPACE ("space_rows"), with their count ("total").
 */
public class ListFileSpaces extends ActionImpl {

    protected int performExecute(ActionContext atx) {
        // The condition bean has no fields set, so both selects ask for every file space.
        FsFileSpacePO cond = new FsFileSpacePO();
        Object[] spaces = POFactory.select(atx.getConnection(), cond).toArray();
        atx.setArrayValue("spaces", spaces);
        // This is a second query, separate from the one above; total counts only the bean array.
        atx.setArrayValue("space_rows", POFactory.select(atx.getConnection(), cond, "SPACE").toArray());
        atx.setIntValue("total", spaces.length);
        // 1 is the result code of this step.
        return 1;
    }
}
