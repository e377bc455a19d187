package com.app.g_meter

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.ViewCompat

// Create a custom view to draw the dot
class MovingDotView(private val mainActivity: MainActivity) : View(mainActivity) {

    // Trail effect
    val trailPositions = mutableListOf<Pair<Float, Float>>()

    private var text1positionX = 0F
    private var text1positionY = 0F
    private var text2positionX = 0F
    private var text2positionY = 0F
    private var text3positionX = 0F
    private var text3positionY = 0F
    private var text4positionX = 0F
    private var text4positionY = 0F
    private var text5positionX = 0F
    private var text5positionY = 0F

    // Radius of the moving dot and center dot
    private val movingDotRadius = 20f
    private val centerDotRadius = 10f

    private var circle1radius = 0F
    private var circle2radius = 0F
    private var circle3radius = 0F
    private var circle4radius = 0F
    private var circle5radius = 0F
    private var circle6radius = 0F
    private var circle7radius = 0F
    private var circle8radius = 0F
    private var circle9radius = 0F
    private var circle10radius = 0F

    private var centerX = 0F
    private var centerY = 0F

    private var sensitivityCoefficient = 0F
    private var sensitivityCoefficient1 = 0F
    private var sensitivityCoefficient2 = 0F
    private var sensitivityCoefficient3 = 0F
    private var sensitivityCoefficient4 = 0F
    private var sensitivityCoefficientPrevious : Float = sensitivityCoefficient

    // Initialize the paint objects (things to define what to draw onscreen)
    private val dotPaint = Paint().apply {
        color = Color.RED
        isAntiAlias = true
    }

    private val outlinePaint = Paint().apply {
        color = 0xFFFFDB58.toInt()
        style = Paint.Style.STROKE
        strokeWidth = 4f
        isAntiAlias = true
    }
    private val circlePaintNight = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 2f
        isAntiAlias = true  // Makes the edges smooth
    }
    private val circlePaintFaintNight = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = .2f
        isAntiAlias = true  // Makes the edges smooth
    }
    private val centerDotPaintNight: Paint = Paint().apply {
        color = Color.WHITE
        isAntiAlias = true
    }
    private val textPaintNight: Paint = Paint().apply {
        color = Color.WHITE
        textSize = 20f
        typeface = Typeface.DEFAULT
        textAlign = Paint.Align.RIGHT
    }
    private val circlePaintDay = Paint().apply {
        color = Color.BLACK
        style = Paint.Style.STROKE
        strokeWidth = 2f
        isAntiAlias = true  // Makes the edges smooth
    }
    private val circlePaintFaintDay = Paint().apply {
        color = Color.BLACK
        style = Paint.Style.STROKE
        strokeWidth = .2f
        isAntiAlias = true  // Makes the edges smooth
    }
    private val centerDotPaintDay: Paint = Paint().apply {
        color = Color.BLACK
        isAntiAlias = true
    }
    private val textPaintDay: Paint = Paint().apply {
        color = Color.BLACK
        textSize = 20f
        typeface = Typeface.DEFAULT
        textAlign = Paint.Align.RIGHT
    }



    private var circlePaint = Paint()
    private var circlePaintFaint = Paint()
    private var centerDotPaint: Paint = Paint()
    private var textPaint: Paint = Paint()

    private var initialisationComplete = false
    private var movingDotPositionX = 0f  // Dot's initial x position
    private var movingDotPositionY = 0f  // Dot's initial y position


    private var nightModeOn: Boolean = false

    private var isAnimating = true

    private lateinit var dotOutlineTracker: DotOutlineTracker

    private fun initialise(){
        // Labels sit at every second ring (0.2 to 1.0 of centerX), right-aligned just inside the
        // ring and just above the horizontal axis.
        text1positionX = centerX + centerX*0.2f - centerX*0.01f
        text1positionY = centerY - centerX*0.01f
        text2positionX = centerX + centerX*0.4f - centerX*0.01f
        text2positionY = centerY - centerX*0.01f
        text3positionX = centerX + centerX*0.6f - centerX*0.01f
        text3positionY = centerY - centerX*0.01f
        text4positionX = centerX + centerX*0.8f - centerX*0.01f
        text4positionY = centerY - centerX*0.01f
        text5positionX = centerX + centerX - centerX*0.01f
        text5positionY = centerY - centerX*0.01f

        // All radii come from centerX, so on a portrait screen the outer ring reaches the left and
        // right edges.
        circle1radius = centerX*0.1f
        circle2radius = centerX*0.2f
        circle3radius = centerX*0.3f
        circle4radius = centerX*0.4f
        circle5radius = centerX*0.5f
        circle6radius = centerX*0.6f
        circle7radius = centerX*0.7f
        circle8radius = centerX*0.8f
        circle9radius = centerX*0.9f
        circle10radius = centerX*1f

        // Each label value is proportional to its ring radius, so the outer ring (centerX) stands
        // for the full sensitivity value.
        sensitivityCoefficient1 = sensitivityCoefficient * 0.2f
        sensitivityCoefficient2 = sensitivityCoefficient * 0.4f
        sensitivityCoefficient3 = sensitivityCoefficient * 0.6f
        sensitivityCoefficient4 = sensitivityCoefficient * 0.8f
    }

    private var textToShow : String = ""

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Calculate the center of the screen (without TopAppBar offset)
        if (!initialisationComplete){
            // Uses width and height only on the first draw, because the view is already laid out
            // by then; later size changes are not picked up.
            centerX = width / 2f
            centerY = height / 2f
            initialise()
            // The tracker exists from the first frame, centred on the dot, so the outline can be
            // switched on before the first reading.
            dotOutlineTracker = DotOutlineTracker(centerX + movingDotPositionX, centerY + movingDotPositionY)
            initialisationComplete = true
        }

        // Any mode other than NO or YES keeps the previous nightModeOn value, which starts as
        // false, so day paints apply.
        when (AppCompatDelegate.getDefaultNightMode()) {
            AppCompatDelegate.MODE_NIGHT_NO -> {
                nightModeOn = false
            }
            AppCompatDelegate.MODE_NIGHT_YES -> {
                nightModeOn = true}
            else -> {
                // Default case if neither Day Mode nor Night Mode is chosen
            }
        }

        if (nightModeOn) {
            circlePaint = circlePaintNight
            circlePaintFaint = circlePaintFaintNight
            centerDotPaint = centerDotPaintNight
            textPaint = textPaintNight
        } else {
            circlePaint = circlePaintDay
            circlePaintFaint = circlePaintFaintDay
            centerDotPaint = centerDotPaintDay
            textPaint = textPaintDay
        }

        // Called on every frame before drawing.
        mainActivity.updateUI()

        // Draw the moving dot
        canvas.drawCircle(
            centerX + movingDotPositionX,
            centerY + movingDotPositionY,
            movingDotRadius,
            dotPaint
        )

        // Draw the center dot
        canvas.drawCircle(
            centerX,
            centerY,
            centerDotRadius,
            centerDotPaint
        )

        canvas.drawCircle(
            centerX,
            centerY,
            circle1radius,
            circlePaintFaint // Use the paint object to draw the circle
        )
        canvas.drawCircle(
            centerX,
            centerY,
            circle2radius,
            circlePaint // Use the paint object to draw the circle
        )
        canvas.drawCircle(
            centerX,
            centerY,
            circle3radius,
            circlePaintFaint // Use the paint object to draw the circle
        )
        canvas.drawCircle(
            centerX,
            centerY,
            circle4radius,
            circlePaint // Use the paint object to draw the circle
        )
        canvas.drawCircle(
            centerX,
            centerY,
            circle5radius,
            circlePaintFaint // Use the paint object to draw the circle
        )
        canvas.drawCircle(
            centerX,
            centerY,
            circle6radius,
            circlePaint  // Use the paint object to draw the circle
        )
        canvas.drawCircle(
            centerX,
            centerY,
            circle7radius,
            circlePaintFaint // Use the paint object to draw the circle
        )
        canvas.drawCircle(
            centerX,
            centerY,
            circle8radius,
            circlePaint // Use the paint object to draw the circle
        )
        canvas.drawCircle(
            centerX,
            centerY,
            circle9radius,
            circlePaintFaint  // Use the paint object to draw the circle
        )
        canvas.drawCircle(
            centerX,
            centerY,
            circle10radius,
            circlePaint  // Use the paint object to draw the circle
        )

        canvas.drawLine(0F,centerY,centerX*2f,centerY,circlePaint)
        // The vertical axis spans plus or minus centerX, matching the outer ring, not the full
        // view height.
        canvas.drawLine(centerX,centerY-centerX,centerX,centerY+centerX,circlePaint)

        // Update the text position when the sensitivity changes
        if (sensitivityCoefficientPrevious != sensitivityCoefficient) {
            initialise()
            sensitivityCoefficientPrevious = sensitivityCoefficient
        }

        // Draw the scale labels along the horizontal line
        if (sensitivityCoefficient < 1F) {
            textToShow = String.format("%.2fG", sensitivityCoefficient1)
            canvas.drawText(textToShow, text1positionX, text1positionY, textPaint)
            textToShow = String.format("%.2fG", sensitivityCoefficient2)
            canvas.drawText(textToShow, text2positionX, text2positionY, textPaint)
            textToShow = String.format("%.2fG", sensitivityCoefficient3)
            canvas.drawText(textToShow, text3positionX, text3positionY, textPaint)
            textToShow = String.format("%.2fG", sensitivityCoefficient4)
            canvas.drawText(textToShow, text4positionX, text4positionY, textPaint)
            textToShow = String.format("%.2fG", sensitivityCoefficient)
            canvas.drawText(textToShow, text5positionX, text5positionY, textPaint)
        }
        // Exact float comparison, so only a value of exactly 1 shows one decimal: 0.2G to 1.0G.
        if (sensitivityCoefficient == 1f) {
            textToShow = String.format("%.1fG", sensitivityCoefficient1)
            canvas.drawText(textToShow, text1positionX, text1positionY, textPaint)
            textToShow = String.format("%.1fG", sensitivityCoefficient2)
            canvas.drawText(textToShow, text2positionX, text2positionY, textPaint)
            textToShow = String.format("%.1fG", sensitivityCoefficient3)
            canvas.drawText(textToShow, text3positionX, text3positionY, textPaint)
            textToShow = String.format("%.1fG", sensitivityCoefficient4)
            canvas.drawText(textToShow, text4positionX, text4positionY, textPaint)
            textToShow = String.format("%.1fG", sensitivityCoefficient)
            canvas.drawText(textToShow, text5positionX, text5positionY, textPaint)
        }

        if (sensitivityCoefficient > 1F) {
            textToShow = String.format("%.0fG", sensitivityCoefficient1)
            canvas.drawText(textToShow, text1positionX, text1positionY, textPaint)
            textToShow = String.format("%.0fG", sensitivityCoefficient2)
            canvas.drawText(textToShow, text2positionX, text2positionY, textPaint)
            textToShow = String.format("%.0fG", sensitivityCoefficient3)
            canvas.drawText(textToShow, text3positionX, text3positionY, textPaint)
            textToShow = String.format("%.0fG", sensitivityCoefficient4)
            canvas.drawText(textToShow, text4positionX, text4positionY, textPaint)
            textToShow = String.format("%.0fG", sensitivityCoefficient)
            canvas.drawText(textToShow, text5positionX, text5positionY, textPaint)
        }

        // Draw the trail
        if (mainActivity.trailOn) {
            // Draws segments between consecutive points, so a trail with fewer than two points
            // draws nothing.
            for (i in 0 until trailPositions.size - 1) {
                val (prevX, prevY) = trailPositions[i]
                val (nextX, nextY) = trailPositions[i + 1]
                canvas.drawLine(
                    centerX + prevX,
                    centerY + prevY,
                    centerX + nextX,
                    centerY + nextY,
                    dotPaint
                )
            }
        }
        if (mainActivity.outlineOn){
            // Draw the outlinePath, using outlinePaint(line colour, width etc)
            canvas.drawPath(dotOutlineTracker.outlinePath, outlinePaint)
        }

        // Trigger redraw for continuous updates if animation is active
        if (isAnimating) {
            // Requests the next frame right away, so the view redraws on every animation frame
            // while isAnimating is true.
            ViewCompat.postInvalidateOnAnimation(this)
        }
    }

    // Method to update the dot's position based on the tilt
    fun updateDotPosition(x: Float, y: Float) {
        // Multiply by a factor to define the resolution of movements of the ball
        movingDotPositionX = -x*centerX  // Reverse X direction
        // Both axes scale by centerX, so a reading of 1 moves the dot to the outermost ring
        // (radius centerX) either horizontally or vertically.
        movingDotPositionY = y*centerX

        if (mainActivity.trailOn) {
            // Collect new position for the trail
            trailPositions.add(Pair(movingDotPositionX, movingDotPositionY))
            // Keep only the last smoothingSize positions for the trail
            if (trailPositions.size > mainActivity.smoothingSize) {
                // Drops the oldest point, so the trail holds at most smoothingSize points.
                trailPositions.removeAt(0)
            }
        }
        if (mainActivity.outlineOn) {
            // The tracker works in screen coordinates, so the center offset is added here, while
            // the trail stores offsets from the center.
            dotOutlineTracker.updateOutline(centerX + movingDotPositionX,centerY + movingDotPositionY)    //       Update the outline
            dotOutlineTracker.updateOutlinePath()       //       Update the path
        }else{
            // While the outline is off, the tracker is rebuilt around the current screen position
            // of the dot, so it starts fresh from there once the outline is switched on.
            dotOutlineTracker = DotOutlineTracker(centerX + movingDotPositionX,centerY + movingDotPositionY)
        }

    }

    // Function to update the sensitivity
    fun updateSensitivityCoefficient(value: Float) {
        sensitivityCoefficient = value
    }
}
