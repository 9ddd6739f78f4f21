/*
 * Single-method contract that turns a Describable into a String.
 */
package app.text2;

public interface Describer {

  String describe(Describable source);

}
