package com.wy.soundcardapp.beans;

/**
 * 金额选项（MoneyAdapter 的一行）
 */
public class MoneyBean {
    /**
     * 行类型，MoneyAdapter 只认 1001
     */
    public int type;
    /**
     * 金额文字
     */
    public Object data;
    /**
     * 折算后的金额文字
     */
    public String scaleMoney;
}
