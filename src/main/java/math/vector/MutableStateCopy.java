/*
 * Same as MutableState but built on MatrixData: copyFrom overwrites the nine fields m00 to m22
 * from another instance.
 */
package math.vector;

import math.matrix.MatrixData;

public class MutableStateCopy extends MatrixData {

  public MutableStateCopy() {
  }

  public void copyFrom(MutableStateCopy m) {
    this.m00 = m.m00;
    this.m01 = m.m01;
    this.m02 = m.m02;
    this.m10 = m.m10;
    this.m11 = m.m11;
    this.m12 = m.m12;
    this.m20 = m.m20;
    this.m21 = m.m21;
    this.m22 = m.m22;
  }
}
