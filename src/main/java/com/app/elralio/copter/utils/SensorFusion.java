package com.app.elralio.copter.utils;

import android.hardware.SensorEvent;
import android.hardware.SensorManager;

/**
 * The phone's orientation (azimuth, pitch, roll in radians) from its sensors. ACC_MAG uses the
 * accelerometer and magnetometer alone. FUSION also integrates the gyroscope and blends the two
 * with a complementary filter: the gyroscope for quick changes, accelerometer and magnetometer
 * against the drift. Without gyroscope samples FUSION gives the ACC_MAG values.
 */
public class SensorFusion {

    public enum Mode {
        FUSION, ACC_MAG
    }

    /**
     * SensorEvent timestamps are in nanoseconds. For example, two samples 20,000,000 ns apart give
     * dT = 0.02 s.
     */
    private static final float NS2S = 1.0f / 1000000000.0f;
    /**
     * Below this angular speed the rotation axis stays zero, so a phone at rest never divides by a
     * near-zero magnitude.
     */
    private static final float EPSILON = 0.000000001f;
    /**
     * Weight of the gyroscope in each blended sample.
     */
    private static final float FILTER_COEFFICIENT = 0.98f;

    private Mode mode = Mode.FUSION;
    private float[] accel;
    private float[] magnet;
    /**
     * Null until both accelerometer and magnetometer have given a usable sample.
     */
    private float[] accMagOrientation;
    /**
     * Null until the first gyroscope sample after accMagOrientation exists.
     */
    private float[] gyroMatrix;
    private float[] fusedOrientation = new float[3];
    private long timestamp;

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setAccel(float[] values) {
        // The array is copied, so later writes to the caller's array do not change the stored
        // sample.
        accel = values.clone();
    }

    public void setMagnet(float[] values) {
        magnet = values.clone();
    }

    /**
     * Orientation from the latest accelerometer and magnetometer samples; nothing changes while
     * one of them is missing or the phone is in free fall.
     */
    public void calculateAccMagOrientation() {
        if (accel == null || magnet == null) {
            return;
        }
        float[] rotationMatrix = new float[9];
        // getRotationMatrix returns false when the two readings give no usable frame. The previous
        // accMagOrientation is then kept.
        if (SensorManager.getRotationMatrix(rotationMatrix, null, accel, magnet)) {
            float[] orientation = new float[3];
            SensorManager.getOrientation(rotationMatrix, orientation);
            accMagOrientation = orientation;
        }
    }

    /**
     * Integrates one gyroscope sample and blends the result with the accelerometer/magnetometer
     * orientation. Only in FUSION mode.
     */
    public void gyroFunction(SensorEvent event) {
        // In ACC_MAG mode, or before the first accelerometer/magnetometer orientation, gyroscope
        // samples are dropped and gyroMatrix stays null.
        if (mode != Mode.FUSION || accMagOrientation == null) {
            return;
        }
        if (gyroMatrix == null) {
            // Start from the accelerometer/magnetometer orientation.
            gyroMatrix = getRotationMatrixFromOrientation(accMagOrientation);
            // This is a clone because sharing the array would let the blend loop below overwrite
            // accMagOrientation with blended values.
            fusedOrientation = accMagOrientation.clone();
            // The first sample only sets the time base, since there is no earlier timestamp to
            // measure dT from.
            timestamp = event.timestamp;
            return;
        }
        float dT = (event.timestamp - timestamp) * NS2S;
        // The timestamp is stored before the check, so a repeated or earlier timestamp becomes the
        // new base and is then skipped.
        timestamp = event.timestamp;
        if (dT <= 0) {
            return;
        }
        float[] deltaMatrix = new float[9];
        SensorManager.getRotationMatrixFromVector(deltaMatrix, getRotationVectorFromGyro(event.values, dT));
        float[] gyroOrientation = new float[3];
        // The previous orientation is multiplied by this sample's rotation, giving the
        // gyroscope-only orientation.
        SensorManager.getOrientation(matrixMultiplication(gyroMatrix, deltaMatrix), gyroOrientation);

        for (int i = 0; i < 3; i++) {
            // Example: gyro 1.00 rad and accMag 0.90 rad give 0.98 * 1.00 + 0.02 * 0.90 = 0.998
            // rad.
            fusedOrientation[i] = blend(gyroOrientation[i], accMagOrientation[i]);
        }
        // Carry on integrating from the blended orientation, so the gyroscope drift is corrected.
        gyroMatrix = getRotationMatrixFromOrientation(fusedOrientation);
    }

    public double getAzimuth() {
        return getOrientation()[0];
    }

    public double getPitch() {
        return getOrientation()[1];
    }

    public double getRoll() {
        return getOrientation()[2];
    }

    /**
     * Brings an azimuth in degrees (getAzimuth gives -180 to 180) into the range 0 to 360.
     */
    public float optimizeAzimuth(float azimuth) {
        // Java's % keeps the sign of the dividend, so -90 % 360 is -90, and adding 360 gives 270.
        // 720 gives 0.
        float result = azimuth % 360;
        if (result < 0) {
            result += 360;
        }
        return result;
    }

    /**
     * Forgets all samples; the next values start from scratch.
     */
    public void clearData() {
        accel = null;
        magnet = null;
        accMagOrientation = null;
        gyroMatrix = null;
        fusedOrientation = new float[3];
        timestamp = 0;
    }

    private float[] getOrientation() {
        // Fused values are used only once the gyroscope has started in FUSION mode. Otherwise the
        // accelerometer/magnetometer values are used, and all zeros when neither exists.
        if (mode == Mode.FUSION && gyroMatrix != null) {
            return fusedOrientation;
        }
        if (accMagOrientation != null) {
            return accMagOrientation;
        }
        return new float[3];
    }

    /**
     * Weighted mean of two angles in radians that takes the jump between -PI and PI into account.
     */
    private float blend(float gyro, float accMag) {
        float result;
        // The two angles lie on opposite sides of the -PI/PI jump. Example: gyro -3.1 and accMag
        // 3.1 would give a plain mean of -2.976. Instead, gyro + 2PI = 3.183 is blended to 3.181,
        // and 3.181 - 2PI = -3.102.
        if (gyro < -0.5 * Math.PI && accMag > 0.0) {
            result = (float) (FILTER_COEFFICIENT * (gyro + 2.0 * Math.PI) + (1.0f - FILTER_COEFFICIENT) * accMag);
        } else if (accMag < -0.5 * Math.PI && gyro > 0.0) {
            result = (float) (FILTER_COEFFICIENT * gyro + (1.0f - FILTER_COEFFICIENT) * (accMag + 2.0 * Math.PI));
        } else {
            // Both angles are on the same side, so the weighted mean is already within -PI..PI.
            return FILTER_COEFFICIENT * gyro + (1.0f - FILTER_COEFFICIENT) * accMag;
        }
        // This brings a shifted result back into -PI..PI.
        if (result > Math.PI) {
            result -= 2.0 * Math.PI;
        }
        return result;
    }

    /**
     * The rotation of one gyroscope sample (rad/s over dT seconds) as a unit quaternion, in the
     * form SensorManager.getRotationMatrixFromVector takes.
     */
    private float[] getRotationVectorFromGyro(float[] gyroValues, float dT) {
        float[] normValues = new float[3];
        float omegaMagnitude = (float) Math.sqrt(gyroValues[0] * gyroValues[0]
                + gyroValues[1] * gyroValues[1] + gyroValues[2] * gyroValues[2]);
        // With no rotation the axis stays zero, and the quaternion becomes (0, 0, 0, 1), the
        // identity.
        if (omegaMagnitude > EPSILON) {
            normValues[0] = gyroValues[0] / omegaMagnitude;
            normValues[1] = gyroValues[1] / omegaMagnitude;
            normValues[2] = gyroValues[2] / omegaMagnitude;
        }
        // The angle turned is speed times time. For example, 1 rad/s over 0.02 s gives theta 0.02
        // rad, so half of it is 0.01.
        float thetaOverTwo = omegaMagnitude * dT / 2.0f;
        float sinThetaOverTwo = (float) Math.sin(thetaOverTwo);
        float cosThetaOverTwo = (float) Math.cos(thetaOverTwo);
        return new float[]{
                sinThetaOverTwo * normValues[0],
                sinThetaOverTwo * normValues[1],
                sinThetaOverTwo * normValues[2],
                cosThetaOverTwo
        };
    }

    /**
     * The 3x3 rotation matrix (row-major) that SensorManager.getOrientation turns back into the
     * given azimuth, pitch and roll.
     */
    private float[] getRotationMatrixFromOrientation(float[] o) {
        // o[0] is the azimuth (z axis), o[1] the pitch (x axis) and o[2] the roll (y axis).
        float sinX = (float) Math.sin(o[1]);
        float cosX = (float) Math.cos(o[1]);
        float sinY = (float) Math.sin(o[2]);
        float cosY = (float) Math.cos(o[2]);
        float sinZ = (float) Math.sin(o[0]);
        float cosZ = (float) Math.cos(o[0]);

        // rotation about the x-axis (pitch)
        float[] xM = {1.0f, 0.0f, 0.0f, 0.0f, cosX, sinX, 0.0f, -sinX, cosX};
        // rotation about the y-axis (roll)
        float[] yM = {cosY, 0.0f, sinY, 0.0f, 1.0f, 0.0f, -sinY, 0.0f, cosY};
        // rotation about the z-axis (azimuth)
        float[] zM = {cosZ, sinZ, 0.0f, -sinZ, cosZ, 0.0f, 0.0f, 0.0f, 1.0f};

        // Matrix products do not commute. Another order than Z·(X·Y) is read back by
        // getOrientation as different angles.
        return matrixMultiplication(zM, matrixMultiplication(xM, yM));
    }

    /**
     * Row-major 3x3 product a·b. Neither input is changed, and the result is a new array.
     */
    private float[] matrixMultiplication(float[] a, float[] b) {
        float[] result = new float[9];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                result[row * 3 + col] = a[row * 3] * b[col]
                        + a[row * 3 + 1] * b[3 + col]
                        + a[row * 3 + 2] * b[6 + col];
            }
        }
        return result;
    }
}
