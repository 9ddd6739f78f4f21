/*
 * Orders dotted version strings piece by piece. VersionParser splits each string at dots and reads
 * every piece as a leading decimal number plus a trailing text suffix. compare walks both parsers
 * in step through compareParsers. Once one string runs out, the other is greater only if a
 * remaining piece is nonzero or has a suffix, so "1.0.0" equals "1.0" and "" equals "0".
 */
package app.common;

import java.util.Comparator;

public class VersionComparator implements Comparator<String> {

  @Override
  public int compare(String versionStringA, String versionStringB) {
    VersionParser parserA = new VersionParser(versionStringA);
    VersionParser parserB = new VersionParser(versionStringB);
    int stopCompare = 0;
    while (true) {
      if (parserA.next()) {
        if (parserB.next()) {
          stopCompare = compareParsers(parserA, parserB);
          if (stopCompare != 0)
            return stopCompare;
        } else {
          // Example: "1.2.0" against "1.2" reaches here on the zero piece and returns 0, while
          // "1.2.1" returns 1.
          do {
            int n = parserA.getNumber();
            String s = parserA.getSegment();
            if (n != 0 || s.length() != 0)
              return 1;
          } while (parserA.next());
          return 0;
        }
      } else
        break;
    }
    if (parserB.next()) {
      do {
        int n = parserB.getNumber();
        String s = parserB.getSegment();
        if (n != 0 || s.length() != 0)
          return -1;
      } while (parserB.next());
    }
    return 0;
  }


  private int compareParsers(VersionParser parserA, VersionParser parserB) {
    int nA = parserA.getNumber();
    String sA = parserA.getSegment();
    int nB = parserB.getNumber();
    String sB = parserB.getSegment();
    if (nA < nB)
      return -1;
    if (nA > nB)
      return 1;
    // A piece without a suffix ranks above one with the same number and a suffix, so "1.0" is
    // greater than "1.0beta"; two suffixes compare lexicographically, reduced to -1 or 1.
    boolean aA = sA.length() == 0;
    boolean aB = sB.length() == 0;
    if (aA && aB)
      return 0;
    if (aA)
      return 1;
    if (aB)
      return -1;
    int cmp = sA.compareTo(sB);
    if (cmp != 0)
      return cmp > 0 ? 1 : -1;
    return 0;
  }

  private class VersionParser {
    private final String versionString;

    private final int length;

    private int position;

    private int number;

    private String segment;

    public VersionParser(String versionString) {
      if (versionString == null)
        throw new IllegalArgumentException("versionString is null");
      this.versionString = versionString;
      this.length = versionString.length();
    }

    public int getNumber() {
      return this.number;
    }

    public String getSegment() {
      return this.segment;
    }

    /**
     * Each call resets number and segment, then consumes one piece and its dot; "12rc.3" yields
     * (12, "rc") and then (3, ""), and a trailing dot adds no extra piece.
     */
    public boolean next() {
      this.number = 0;
      this.segment = "";
      if (this.position >= this.length)
        return false;
      for (; this.position < this.length;
        this.position++) {
        char c = this.versionString.charAt(this.position);
        if (c < '0' || c > '9')
          break;
        this.number *= 10;
        this.number += c - 48;
      }
      int pos = this.position;
      for (; this.position < this.length && this.versionString.charAt(this.position) != '.';
        this.position++);
      this.segment = this.versionString.substring(pos, this.position);
      if (this.position < this.length)
        this.position++;
      return true;
    }
  }
}
