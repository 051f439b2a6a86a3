/*
 * Carries an error's numeric code, fixed at construction, printed as JAdError{code=N}.
 */
package cn.jiguang.union.ads.base.api;

public class JAdError {
    public final int code;

    public JAdError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "JAdError{code=" + code + "}";
    }
}
