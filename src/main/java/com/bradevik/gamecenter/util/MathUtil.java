/*
 * Formats ratios and byte counts as display strings.
 */
package com.bradevik.gamecenter.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class MathUtil {
    /**
     * If either value is zero, the method returns "0%" without formatting. Otherwise, for example,
     * 1 of 3 with xsd 2 gives 0.3333, which the locale's percent format shows as 33.33%.
     */
    public static String getPercent(int fz, int fm, int xsd) {
        double baifenbi = 0;
        String percentStr = "0%";

        if (fz != 0 && fm != 0) {
            double baiz = fz * 1.0;
            double baim = fm * 1.0;
            baifenbi = baiz / baim;
            NumberFormat nf = NumberFormat.getPercentInstance();
            nf.setMinimumFractionDigits(xsd);
            percentStr = nf.format(baifenbi);
        }
        return percentStr;
    }

    public static String getPercent(long fz, long fm, int xsd) {
        double baifenbi = 0;
        String percentStr = "0%";

        if (fz * fm != 0) {
            double baiz = fz * 1.0;
            double baim = fm * 1.0;
            baifenbi = baiz / baim;
            NumberFormat nf = NumberFormat.getPercentInstance();
            nf.setMinimumFractionDigits(xsd);
            percentStr = nf.format(baifenbi);
        }
        return percentStr;
    }

    /**
     * Returns the ratio as a whole percentage, truncated: 3 of 4 gives 75. A zero or negative
     * product gives 0.
     */
    public static int getLevel(float fz, float fm) {

        int level;
        if (fz * fm <= 0) {
            level = 0;
        } else {
            level = (int) ((fz / fm) * 100);
        }
        return level;
    }

    // 转换文件大小为KB或MB
    public static String fileSizeFormat(float size) {
        DecimalFormat df = new DecimalFormat("###.##");
        // Values under 1048576 are shown in KB, so 1536 gives 1.5KB, and larger ones in MB, so
        // 1572864 gives 1.5MB; the pattern keeps at most two decimals and drops trailing zeros.
        if (size < 1024 * 1024) {
            float kbSize = size / 1024f;
            return df.format(kbSize) + "KB";
        } else {
            float size2 = size / (1024f * 1024f);
            return df.format(size2) + "MB";
        }

    }

}
