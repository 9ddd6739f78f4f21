package math.vector;

import math.ops.TransformOps;
import math.transform.TransformInput;
import math.transform.TransformOutput;

public class TransformUtils {

  /** Fills {@code out} if non-{@code null}, a new instance otherwise, and returns it */
  public static TransformOutput transform(TransformInput self, TransformOutput out) {
    // A null out allocates a result. Otherwise the result is written into out and that same
    // reference is returned.
    if (out == null) {
      TransformOutput v = new TransformOutput();
      TransformOps.apply(self, v);
      return v;
    } else {
      TransformOps.apply(self, out);
      return out;
    }
  }

}
