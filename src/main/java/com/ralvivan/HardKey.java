/*
 * Lists the hardware keys with one code per device model, where null means the model lacks the
 * key. getCode picks the column for the model DeviceManager reports on each call, isSupported
 * tests that code for null, and fromCode searches from a code back to a key.
 */
package com.ralvivan;

/**
 * <p>功能</p>、
 * 通用的硬件按键
 *
 */

public enum HardKey {
    /**
     * Columns follow constructor order: ST306B/ST307, ST317, ST907, ST327, ST917, ST908/Unknown,
     * so the third and fourth are not in model-number order. For example, on ST907 Scan is null
     * and therefore unsupported.
     */
    Scan(212, 221, null, 235, null, 224),
    F1(131, 131, 222, null, 131, 131),
    F2(132, 132, 221, null, 132, 132),
    F3(158, 158, null, null, null, null),
    Rfid(213, 222, null, 236, null, null),

    ;

    private final Integer codeST306, codeST317, codeST907, codeST327, codeST917, codeST908;


    /**
     * 指定其某型号下的按值
     *
     * @param codeST306 ST306B和ST307的按键值
     * @param codeST317 ST317的按键值
     * @param codeST907 ST907的按键值
     * @param codeST327 ST327的按键值
     * @param codeST917 ST917的按键值
     * @param codeST908 ST908及未知型号的按键值
     */
    HardKey(Integer codeST306, Integer codeST317, Integer codeST907, Integer codeST327, Integer codeST917, Integer codeST908) {

        this.codeST306 = codeST306;
        this.codeST317 = codeST317;
        this.codeST907 = codeST907;
        this.codeST327 = codeST327;
        this.codeST917 = codeST917;
        this.codeST908 = codeST908;

    }


    /**
     * Returns the first supported key, in declaration order, whose current code equals code, or
     * null. The same number can mean different keys on different models: 221 gives Scan on ST317
     * but F2 on ST907.
     */
    public static HardKey fromCode(int code) {
        final HardKey[] values = values();
        for (HardKey scanKey : values) {
            if (scanKey.isSupported() && scanKey.getCode().intValue() == code)
                return scanKey;
        }
        return null;
    }

    /**
     * <p>功能</p>
     * 获得当前型号的按键值
     * <p>惯例</p>
     * 不支持则返回null
     */
    public Integer getCode() {
        final Integer ret;
        switch (DeviceManager.getInstance().getModel()) {
            case ST306B:
            case ST307:
                ret = codeST306;
                break;
            case ST317:
                ret = codeST317;
                break;
            case ST327:
                ret = codeST327;
                break;
            case ST907:
                ret = codeST907;
                break;
            case ST917:
                ret = codeST917;
                break;
            case ST908:
            case Unknown:
                ret = codeST908;
                break;
            // Any model not named above reports every key as unsupported.
            default:
                ret = null;
        }
        return ret;
    }

    /**
     * <p>功能</p>
     * 此硬件按键是否能在当前型号上使用
     */
    public boolean isSupported() {
        return getCode() != null;
    }
}
