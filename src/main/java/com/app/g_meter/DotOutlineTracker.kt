package com.app.g_meter

import android.graphics.Path
import android.graphics.PointF
import kotlin.math.atan2
import kotlin.math.pow
import kotlin.math.sqrt

class DotOutlineTracker(centerX: Float, centerY: Float) {
    // Path to outline the furthest points of the moving dot
    val outlinePath = Path()

    // Increment on which to track the dot position
    private val fixedAngleIncrement = 10 // in degrees

    // To set up an array to hold as many points as increments of the fixed angle increment, handling
    // positive and negative angles
    private val arrayLength = 360 / fixedAngleIncrement
    /**
     * One slot per 10° sector, 36 in all; each holds the farthest dot position seen in that
     * sector.
     */
    private val degreePoints = Array(arrayLength) {
        PointF() // Initialize all points to correspond to the origin
    }

    // Center coordinates of the circle
    private val center = PointF(centerX, centerY)

    private val radiansToDegrees = 180 / Math.PI

    init {
        initializePoints()
    }

    private fun initializePoints() {
        // Initialize all points at the center
        for (i in 0 until arrayLength) {
            degreePoints[i].set(center.x, center.y)
        }
    }

    fun updateOutline(dotX: Float, dotY: Float) {
        val dotPosition = PointF(dotX, dotY)

        // Calculate distance and convert angle to index
        val distance = calculateDistance(dotPosition, center)
        val angle = calculateAngle(dotPosition, center)
        // atan2 gives radians in -π..π; converting to degrees, adding 360 and taking % 360 maps it
        // to 0..360, so -90° lands in bucket 27 with 10° buckets.
        val angleIndex = (((angle * (radiansToDegrees) + 360) % 360) / fixedAngleIncrement).toInt()

        // Update if the current point is farther than the stored point at this angle
        if (distance > calculateDistance(center, degreePoints[angleIndex])) {
            degreePoints[angleIndex].set(dotX, dotY)
            updateOutlinePath()
        }
    }

    /**
     * Joins all 36 slots in index order; sectors never visited stay at the center, so the shape
     * dips back to it there.
     */
    fun updateOutlinePath() {
        outlinePath.reset()
        outlinePath.moveTo(degreePoints[0].x, degreePoints[0].y)
        for (i in 1 until arrayLength) {
            outlinePath.lineTo(degreePoints[i].x, degreePoints[i].y)
        }
        outlinePath.close()  // Close the outline shape
    }

    private fun calculateDistance(point1: PointF, point2: PointF): Float {
        val dx = point1.x - point2.x
        val dy = point1.y - point2.y
        return sqrt((dx.pow(2) + dy.pow(2)))
    }

    private fun calculateAngle(point: PointF, center: PointF): Float {
        return atan2(point.y - center.y, point.x - center.x)
    }

    fun clearOutlinePath() {
        outlinePath.reset()
        initializePoints()  // Re-initialize to reset outline positions
    }
}
