/*
 * Matrix-backed state whose copyFrom overwrites all nine fields m00 to m22 from another instance;
 * it adds no other behaviour.
 */
package math.vector;

import math.matrix.MatrixBase;

public class MutableState extends MatrixBase {

  public MutableState() {
  }

  public void copyFrom(MutableState s) {
    this.m00 = s.m00;
    this.m01 = s.m01;
    this.m02 = s.m02;
    this.m10 = s.m10;
    this.m11 = s.m11;
    this.m12 = s.m12;
    this.m20 = s.m20;
    this.m21 = s.m21;
    this.m22 = s.m22;
  }
}
