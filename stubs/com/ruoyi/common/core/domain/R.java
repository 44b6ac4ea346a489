// Stand-in for the outside result wrapper com.ruoyi.common.core.domain.R, which no registry serves:
// the JSON result with code, msg and data, and only the statics that PluginController calls.
package com.ruoyi.common.core.domain;

import lombok.Data;

@Data
public class R<T> {

    public static final int SUCCESS = 200;

    public static final int FAIL = 500;

    private int code;

    private String msg;

    private T data;

    public static <T> R<T> ok() {
        return result(null, SUCCESS, null);
    }

    public static <T> R<T> ok(T data) {
        return result(data, SUCCESS, null);
    }

    public static <T> R<T> ok(String msg) {
        return result(null, SUCCESS, msg);
    }

    public static <T> R<T> fail(String msg) {
        return result(null, FAIL, msg);
    }

    private static <T> R<T> result(T data, int code, String msg) {
        R<T> r = new R<>();
        r.setCode(code);
        r.setData(data);
        r.setMsg(msg);
        return r;
    }
}
