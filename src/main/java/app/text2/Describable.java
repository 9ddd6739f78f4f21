package app.text2;

/**
 * Something a Describer can describe.
 */
public interface Describable {
}
