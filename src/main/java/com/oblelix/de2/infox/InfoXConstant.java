package com.oblelix.de2.infox;

/**
 * InfoX所使用到的常量
 * 
 * 
 */
public class InfoXConstant {
    /**
     * 优先级放大比率
     */
    public static final int PRI_RATIO = 10;
}
