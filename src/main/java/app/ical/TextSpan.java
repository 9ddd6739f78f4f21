/*
 * Holds a text string with start and end int values, all public and mutable.
 */
package app.ical;

public class TextSpan {
    public String text;
    public int start;
    public int end;

    public TextSpan(String text, int start, int end)
    {
        this.text = text;
        this.start = start;
        this.end = end;
    }
}
