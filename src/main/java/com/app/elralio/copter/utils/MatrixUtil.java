package com.app.elralio.copter.utils;

/**
 * Matrix helpers for the compass calibration fit.
 */
public class MatrixUtil {

    /**
     * Inverse of a square matrix by Gauss-Jordan elimination with partial pivoting. The argument
     * is left unchanged. A singular matrix gives entries that are infinite or NaN.
     */
    public static double[][] inv(double[][] matrix) {
        int n = matrix.length;
        // Rows shorter than n make the copy below throw, so every row needs at least n entries.
        double[][] a = new double[n][n];
        double[][] result = new double[n][n];
        for (int i = 0; i < n; i++) {
            // Elimination runs on the copy a. result starts as the identity and receives the same
            // row operations.
            System.arraycopy(matrix[i], 0, a[i], 0, n);
            result[i][i] = 1;
        }
        for (int col = 0; col < n; col++) {
            // Move the row with the largest value in this column up to the diagonal.
            int pivot = col;
            for (int row = col + 1; row < n; row++) {
                if (Math.abs(a[row][col]) > Math.abs(a[pivot][col])) {
                    pivot = row;
                }
            }
            // Swapping the same rows in result keeps it in step with a.
            double[] tmp = a[col];
            a[col] = a[pivot];
            a[pivot] = tmp;
            tmp = result[col];
            result[col] = result[pivot];
            result[pivot] = tmp;

            // p is zero only when the column is zero from the diagonal down, meaning the matrix is
            // singular. Dividing by it then yields Infinity or NaN.
            double p = a[col][col];
            for (int j = 0; j < n; j++) {
                a[col][j] /= p;
                result[col][j] /= p;
            }
            // Every other row is cleared, above and below. a ends as the identity and result as
            // the inverse.
            for (int row = 0; row < n; row++) {
                if (row == col) {
                    continue;
                }
                double factor = a[row][col];
                if (factor == 0) {
                    continue;
                }
                for (int j = 0; j < n; j++) {
                    a[row][j] -= factor * a[col][j];
                    result[row][j] -= factor * result[col][j];
                }
            }
        }
        return result;
    }
}
