/*
 * Builds log tags as the fixed "Loocat_" prefix plus the class's simple name.
 */
package kr.co.syviro.mobi.sospecial.util;

/**
 * 로그태그생성용
 */
public class LogUtil {
    public static String makeLogTag(Class cls) {
        return "Loocat_" + cls.getSimpleName();
    }
}
