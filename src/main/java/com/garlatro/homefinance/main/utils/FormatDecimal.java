/*
 * Formats doubles as text with the default locale's symbols. Four fixed DecimalFormat patterns are
 * shared: with or without thousands grouping, and with 0, 2 or 4 fraction digits.
 */
package com.garlatro.homefinance.main.utils;

import java.text.DecimalFormat;

public class FormatDecimal {
  private static final DecimalFormat withTriadsFormat;
  private static final DecimalFormat withTriadsWholeFormat;
  private static final DecimalFormat withTriadsFormat4;
  private static final DecimalFormat withoutTriadsFormat;

  static {
    withoutTriadsFormat = new DecimalFormat("###.##");
    // Groups thousands and shows up to two fraction digits, dropping trailing zeros, so 1234.5
    // becomes "1,234.5" in an English locale.
    withTriadsFormat = new DecimalFormat("###,###.##");
    // No fraction digits are shown, so values are rounded to whole numbers.
    withTriadsWholeFormat = new DecimalFormat("###,###");
    // Same grouping, with up to four fraction digits.
    withTriadsFormat4 = new DecimalFormat("###,###.####");
  }

  public static String withTtriadsFormat (double value) {
    return withTriadsFormat.format(value);
  }

  public static String withTriadsWholeFormat (double value) {
    return withTriadsWholeFormat.format(value);
  }

  public static String withTtriadsFormat4 (double value) {
    return withTriadsFormat4.format(value);
  }

  public static String withoutTriadsFormat (double value) {
    return withoutTriadsFormat.format(value);
  }
}
