package matrix;

import linalg.FloatMatrix;
import linalg.IntMatrix;

/**
 * <p>Utility class for creating matrices.</p>
 */
public class MatrixFactory {

    /**
     * Creates the filled matrix.
     *
     * @param rows the rows of the matrix.
     * @param cols the cols of the matrix.
     * @param normalize flag which indicates if the values must be normalized
     *                  (divided by the matrix size).
     *
     * @return the matrix
     */
    public static FloatMatrix createFilledMatrix(int rows, int cols, boolean normalize) {
        // The matrix is built with cols passed before rows; callers get the shape FloatMatrix
        // gives to that order.
        FloatMatrix mat = new FloatMatrix(cols, rows);
        float val = 1;
        // With normalize, each written value is 1 divided by mat.size, e.g. 0.25 when size is 4.
        if (normalize) val /= mat.size;
        for (int i=0; i<mat.size; i++){
            mat.data[i] = val;
        }
        return mat;
    }

    /**
     * Creates the ones matrix.
     *
     * @param rows the rows
     * @param cols the cols
     *
     * @return the matrix
     */
    public static IntMatrix createOnesMatrix(int rows, int cols) {
        IntMatrix mat = new IntMatrix(cols, rows);
        for (int i=0; i<mat.data.length; i++){
            mat.data[i] = 1;
        }
        return mat;
    }

}
