/*
 * Maps result-code strings to an ErrorAction and to a Chinese user message, and formats a code for
 * display.
 */
package cn.miteria.survey;

public abstract class NumberAuthCodes {
    public enum ErrorAction {
        ENV_READY,
        PAGE_READY,
        TOKEN,
        IGNORE,
        CANCEL,
        PASSWORD,
        FAILURE
        ;
    }

    public static ErrorAction classify(String code, boolean cancelled) {
        // A cancelled flow yields IGNORE whatever the code; null or an unlisted code yields
        // FAILURE.
        if (cancelled) return ErrorAction.IGNORE;
        if ("600024".equals(code)) return ErrorAction.ENV_READY;
        if ("600001".equals(code)) return ErrorAction.PAGE_READY;
        if ("600000".equals(code)) return ErrorAction.TOKEN;
        if ("700001".equals(code)) return ErrorAction.PASSWORD;
        if ("700000".equals(code) || "700010".equals(code) || "700011".equals(code)) return ErrorAction.CANCEL;
        // The pattern covers 700002 through 700009; 700010 and 700011 were already matched as
        // CANCEL above.
        if ("600022".equals(code) || (code != null && code.matches("70000[2-9]"))) return ErrorAction.IGNORE;
        return ErrorAction.FAILURE;
    }

    public static String messageFor(String code) {
        if ("600007".equals(code)) return "未检测到 SIM 卡，请使用短信或密码登录。";
        if ("600008".equals(code)) return "请开启移动数据后重试，或使用短信或密码登录。";
        if ("600017".equals(code) || "600034".equals(code) || "600027".equals(code)) return "号码认证配置不可用，请使用短信或密码登录。";
        if ("600015".equals(code)) return "号码认证超时，请重试或使用短信或密码登录。";
        // Unlisted codes fall back on classify, so "700010" gets the cancelled message and null
        // gets the generic retry message.
        return classify(code, false) == ErrorAction.CANCEL ? "已取消号码认证，可重试或使用短信或密码登录。" : "号码认证未完成，请重试或使用短信或密码登录。";
    }

    public static String codeSuffix(String code) {
        // "600015" becomes " [600015]"; null or anything other than exactly six digits gives "".
        return code != null && code.matches("[0-9]{6}") ? " [" + code + "]" : "";
    }
}
