package math.format;

import java.text.DecimalFormat;

/**
 * Fixed-width number text for the vectors' toString: the value with the given count of fraction
 * digits, right-aligned in a field of the given width.
 */
public final class NumberFormatUtil {

  private NumberFormatUtil() {
  }

  public static String format(double value, DecimalFormat format, int width, int fractionDigits) {
    format.setMinimumFractionDigits(fractionDigits);
    format.setMaximumFractionDigits(fractionDigits);
    final StringBuilder sb = new StringBuilder(format.format(value));
    while (sb.length() < width) {
      sb.insert(0, ' ');
    }
    return sb.toString();
  }
}
