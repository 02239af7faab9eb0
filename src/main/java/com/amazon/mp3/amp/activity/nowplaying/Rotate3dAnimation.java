/*
 * Animates a view turning about its X or Y axis around a fixed pivot point, while moving it along
 * Z so that depth eases in or out over the run. For each frame it interpolates the angle, builds
 * the transform with a Camera, and then shifts the matrix so the turn happens around the pivot.
 */
package com.amazon.mp3.amp.activity.nowplaying;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

class Rotate3dAnimation extends Animation {
    public static final int X_AXIS_OF_ROTATION = 1;
    public static final int Y_AXIS_OF_ROTATION = 2;

    private Camera mCamera;

    private final float mFromDegrees;
    private final float mToDegrees;
    private final float mCenterX;
    private final float mCenterY;
    private final float mDepthZ;
    private final boolean mReverse;
    private final int mAxisOfRotation;

    public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY,
                             float depthZ, boolean reverse, int axisOfRotation) {
        mAxisOfRotation = axisOfRotation;
        mFromDegrees = fromDegrees;
        mToDegrees = toDegrees;
        mCenterX = centerX;
        mCenterY = centerY;
        mDepthZ = depthZ;
        mReverse = reverse;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // The Camera is only created here, so applyTransformation needs initialize to have run
        // first.
        mCamera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        final float fromDegrees = mFromDegrees;
        // Linear blend of the angles, e.g. from 0 to 90 at interpolatedTime 0.5 gives 45 degrees.
        float degrees = fromDegrees + ((mToDegrees - fromDegrees) * interpolatedTime);

        final float centerX = mCenterX;
        final float centerY = mCenterY;
        final Camera camera = mCamera;
        final Matrix matrix = t.getMatrix();

        camera.save();

        // Reversed, the Z offset grows from 0 to mDepthZ; otherwise it shrinks from mDepthZ to 0.
        // Halfway through, both give mDepthZ/2.
        if (mReverse) {
            camera.translate(0.0f, 0.0f, mDepthZ * interpolatedTime);
        } else {
            camera.translate(0.0f, 0.0f, mDepthZ * (1.0f - interpolatedTime));
        }

        if (mAxisOfRotation == X_AXIS_OF_ROTATION) {
            camera.rotateX(degrees);
        } else if (mAxisOfRotation == Y_AXIS_OF_ROTATION) {
            camera.rotateY(degrees);
        } else {
            // An axis value other than 1 or 2 is rejected here, on the first frame, and not in the
            // constructor.
            throw new IllegalArgumentException("Invalid axis of rotation");
        }

        camera.getMatrix(matrix);
        camera.restore();

        // The camera turns about the origin, so the pivot is moved to the origin before the turn
        // and back after it.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
