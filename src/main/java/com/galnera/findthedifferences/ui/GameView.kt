/*
 * Runs a spot-the-difference round on two stacked copies of a picture, the lower one with an
 * overlay bitmap drawn over it. Measuring lays out the two panels, loads and scales the bitmaps,
 * and maps each riddle difference to a square in both panels. Taps are tested against these
 * squares: a hit marks a find and a miss costs a heart, and each change is pushed to the
 * GameStateListener. Pinch and drag move one shared source window, scalingRect, so both panels
 * zoom and pan together, and every hit test and marker is mapped through it. AnimationManager
 * keeps redrawing the view to animate the markers, and setImages and setRiddle must be called
 * before the first measure.
 */
package com.galnera.findthedifferences.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import com.galnera.findthedifferences.R
import com.galnera.findthedifferences.data.MediaManager
import com.galnera.findthedifferences.data.Riddle
import kotlin.math.max
import kotlin.math.pow

class GameView(context: Context, attrs: AttributeSet) : View(context, attrs) {
    companion object {
        /**
         * Pixel size of the picture that riddle coordinates refer to; a riddle x of 1080 maps to
         * the right edge of a panel.
         */
        private const val imageWidth = 1080
        private const val imageHeight = 885
        /**
         * Used as a delay of 1000 / 60, which in Long arithmetic is 16 ms between redraws of the
         * animation loop.
         */
        private const val UPDATE_FPS = 60L
        /**
         * Hit and miss animation lengths in milliseconds; the markers grow from nothing to full
         * size over this time.
         */
        private const val HIT_ANIMATION_DURATION = 200
        private const val MISS_ANIMATION_DURATION = 300

        //Percents
        private const val DEFAULT_DIAMETER = 15
        /**
         * Percent of the view height left as a gap between the two panels; a view height of 2000
         * px gives a 10 px gap.
         */
        private const val DIVIDER_HEIGHT = 0.5f
    }

    private lateinit var riddle: Riddle

    /**
     * Listener on game state
     */
    private var gameStateListener: GameStateListener? = null
    /**
     * Miss marker size in view pixels, 15 percent of the view width; at 1080 px wide this is 162,
     * so createMiss reaches 81 px to each side of the tap.
     */
    private var realDefaultDiameter = 0

    private lateinit var imagePath: String
    private lateinit var overlayPath: String
    private var viewWidth = 0
    private var viewHeight = 0
    /**
     * Picture and overlay are scaled to imageSizeRect, so at zoom 1 one bitmap pixel covers one
     * top-panel pixel; hit and miss hold the marker bitmaps. disposeResources recycles all four
     * and sets them to null.
     */
    private var image: Bitmap? = null
    private var overlay: Bitmap? = null
    private var hit: Bitmap? = null
    private var miss: Bitmap? = null
    /**
     * The same instance is handed to the listener on each change, so a listener that keeps it sees
     * later updates.
     */
    private var gameState = GameState()
    private var paintMiss = Paint()
    private var paintHit = Paint()

    /**
     * View-space panels for the plain picture (top) and the picture with its overlay (bottom);
     * assigned in calcImagePositions on the first measure, which every touch and draw path relies
     * on.
     */
    private lateinit var topRect: Rect
    private lateinit var botRect: Rect


    //When scaling, only specific part of image must be shown.
    private var scalingRect = Rect()
    /**
     * Origin-based copy of the top panel's size; the bitmaps are scaled to it and scalingRect is
     * kept inside it.
     */
    private lateinit var imageSizeRect: Rect

    /**
     * Difference squares in unzoomed view coordinates, one per riddle difference in the same
     * order, so an index here is an index into riddle.differences; onDraw and onClick map them
     * through the current zoom.
     */
    private val differencesRectTop = ArrayList<Rect>()
    private val differencesRectBot = ArrayList<Rect>()
    /**
     * Source rectangles covering the whole hit and miss bitmaps, set when those are decoded.
     */
    private var hitSourceRect = Rect()
    private var missSourceRect = Rect()

    private val animationManager = AnimationManager()

    init {
        paintMiss.color = Color.BLUE
        paintHit.color = Color.GREEN
        paintMiss.style = Paint.Style.STROKE
        paintHit.style = Paint.Style.STROKE
        paintMiss.strokeWidth = 10f
        paintHit.strokeWidth = 10f
        // Posting the animation manager starts its redraw loop; the touch listener handles taps,
        // drags and pinches.
        setOnTouchListener(GameTouchListener(context))
        post(animationManager)
    }

    /**
     * Zoom factor kept between 1 and 2 by onScale; recalculateScalingRect turns it into the window
     * size.
     */
    var currScale: Float = 1f
    /**
     * Scratch rectangles reused in onDraw to avoid allocating each frame; restrictToInsideRect
     * reads and rewrites both.
     */
    private val tempRect = RectF()
    private val tempSourceRect = Rect()

    /**
     * Takes the spec sizes as the view size and redoes layout, bitmap loading and difference
     * mapping only on the first measure or when the height shrinks; a taller spec keeps the
     * earlier layout. prepareImages and prepareDifferences read imagePath and riddle, so those
     * must be set before the first measure.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val viewWidth = MeasureSpec.getSize(widthMeasureSpec)
        val viewHeight = MeasureSpec.getSize(heightMeasureSpec)

        if (this.viewHeight == 0 || this.viewHeight > viewHeight) {
            this.viewWidth = viewWidth
            this.viewHeight = viewHeight
            calcImagePositions()
            prepareImages()
            prepareDifferences()
        }
        setMeasuredDimension(this.viewWidth, this.viewHeight)
    }

    /**
     * Draws the picture in both panels and the overlay over the bottom one, then hit markers for
     * found differences, then running miss markers. An empty scalingRect draws the whole bitmap;
     * otherwise only the zoom window is drawn, stretched to each panel.
     */
    override fun onDraw(canvas: Canvas) {
        if (image != null) {
            if (scalingRect.width() == 0) {
                canvas.drawBitmap(image!!, imageSizeRect, topRect, null)
                canvas.drawBitmap(image!!, imageSizeRect, botRect, null)
                canvas.drawBitmap(overlay!!, imageSizeRect, botRect, null)
            } else {
                canvas.drawBitmap(image!!, scalingRect, topRect, null)
                canvas.drawBitmap(image!!, scalingRect, botRect, null)
                canvas.drawBitmap(overlay!!, scalingRect, botRect, null)
            }
        }

        // The playing flag is read before the status because animationStatusForHit clears the slot
        // once time is up; it then returns 1, so the marker is drawn full size.
        riddle.differences.forEachIndexed { idx, difference ->
            if (difference.found) {
                val animationPlaying = animationManager.isAnimationPlayingForHit(idx)
                val animationStatus = animationManager.animationStatusForHit(idx)
                run {
                    val rect = differencesRectTop[idx]
                    // Map the unzoomed square through the zoom window; at zoom 2 a 160 px square
                    // becomes 320 px and may reach past the panel.
                    val left = scaleCoordsXReverse(rect.left, topRect)
                    val top = scaleCoordsYReverse(rect.top, topRect)
                    val right = scaleCoordsXReverse(rect.right, topRect)
                    val bottom = scaleCoordsYReverse(rect.bottom, topRect)
                    tempRect.set(left, top, right, bottom)
                    if (animationPlaying) {
                        // Shrink around the center to the animation fraction s: each side moves in
                        // by (1 - s) / 2 of the size, so a 100 px square at s = 0.25 loses 37.5 px
                        // per side and is 25 px wide.
                        tempRect.inset(
                            tempRect.width() * (1 - animationStatus) / 2,
                            tempRect.height() * (1 - animationStatus) / 2
                        )
                    }
                    // Clip the marker to its panel and crop the marker bitmap to match, so a
                    // zoomed marker does not spill over the gap or the other panel.
                    restrictToInsideRect(topRect)
                    canvas.drawBitmap(hit!!, tempSourceRect, tempRect, null)
                }

                run {
                    val rect = differencesRectBot[idx]
                    val left = scaleCoordsXReverse(rect.left, botRect)
                    val top = scaleCoordsYReverse(rect.top, botRect)
                    val right = scaleCoordsXReverse(rect.right, botRect)
                    val bottom = scaleCoordsYReverse(rect.bottom, botRect)
                    tempRect.set(left, top, right, bottom)
                    if (animationPlaying) {
                        tempRect.inset(
                            tempRect.width() * (1 - animationStatus) / 2,
                            tempRect.height() * (1 - animationStatus) / 2
                        )
                    }
                    restrictToInsideRect(botRect)
                    canvas.drawBitmap(hit!!, tempSourceRect, tempRect, null)
                }

            }
        }
        //Draw running miss animations and drop the finished ones
        val iterator = animationManager.misses.listIterator()
        // Misses are kept in view coordinates and are not moved by zoom or pan; finished ones are
        // removed through the iterator while looping.
        while (iterator.hasNext()) {
            val missAnimation = iterator.next()
            if (!missAnimation.isAnimationPlaying()) {
                iterator.remove()
                continue
            }
            val bounds = missAnimation.bounds
            val animationStatus = missAnimation.animationStatus()
            tempRect.set(bounds)
            // The same centered growth as the hit markers, over the 300 ms miss duration.
            tempRect.inset(
                tempRect.width() * (1 - animationStatus) / 2,
                tempRect.height() * (1 - animationStatus) / 2
            )
            canvas.drawBitmap(miss!!, missSourceRect, tempRect, null)
        }
    }

    /**
     * Clips tempRect to insideRect side by side and cuts tempSourceRect by the same fraction on
     * that side, so the visible part of the marker is cropped rather than squeezed. Example: a 100
     * px tall marker reaching 40 px below the panel keeps 60 px, so a 200 px tall source loses 200
     * - 200 * 0.6 = 80 px from its bottom.
     */
    private fun restrictToInsideRect(insideRect: Rect, source: Rect = hitSourceRect) {
        tempSourceRect.set(source)
        if (tempRect.bottom > insideRect.bottom) {
            val ogHeight = tempRect.height()
            tempRect.bottom = insideRect.bottom.toFloat()
            //New height
            val nh = tempRect.height()
            // Each later check works on the already shortened source, which matches the already
            // clipped destination.
            tempSourceRect.bottom -=
                (tempSourceRect.height() - (tempSourceRect.height() * (nh / ogHeight))).toInt()
        }
        if (tempRect.top < insideRect.top) {
            val ogHeight = tempRect.height()
            tempRect.top = insideRect.top.toFloat()
            //New height
            val nh = tempRect.height()
            tempSourceRect.top += (tempSourceRect.height() -
                    (tempSourceRect.height() * (nh / ogHeight))).toInt()
        }
        if (tempRect.right > insideRect.right) {
            val ogWidth = tempRect.width()
            tempRect.right = insideRect.right.toFloat()
            //New width
            val nw = tempRect.width()
            tempSourceRect.right -= (tempSourceRect.width() - (tempSourceRect.width() * (nw / ogWidth))).toInt()
        }
        if (tempRect.left < insideRect.left) {
            val ogWidth = tempRect.width()
            tempRect.left = insideRect.left.toFloat()
            //New width
            val nw = tempRect.width()
            tempSourceRect.left += (tempSourceRect.width() -
                    (tempSourceRect.width() * (nw / ogWidth))).toInt()
        }
    }

    /**
     * Calculate positions of top and bot rectangles
     */
    private fun calcImagePositions() {
        //Calc size of image based on image proportion
        val imageRealHeight = (imageHeight / (imageWidth.toFloat() / viewWidth)).toInt()

        // Gap between panels in pixels and the miss marker size, both taken from the view size.
        val center = (viewHeight * DIVIDER_HEIGHT / 100f).toInt()
        realDefaultDiameter = (viewWidth * DEFAULT_DIAMETER / 100f).toInt()

        //Set images to screen size
        val lenghtLeftOver = viewHeight - (imageRealHeight) * 2 - center
        // When two full-width pictures plus the gap do not fit, each panel gets half the height
        // left after the gap and a width from the 1080:885 ratio, centered with equal side
        // margins. Example: a 1080 x 1600 view with an 8 px gap gives panels 796 px tall and 971
        // px wide, with 54 px margins.
        if (lenghtLeftOver < 0) {
            //if theres no more space, scale top to image size
            val scaledTopHeight = (viewHeight - center) / 2
            // scaledTopWidth is the side margin, not the panel width.
            val scaledTopWidth = (viewWidth - (scaledTopHeight * imageWidth / imageHeight)) / 2
            topRect = Rect(scaledTopWidth, 0, viewWidth - scaledTopWidth, scaledTopHeight)
            botRect = Rect(
                scaledTopWidth,
                topRect.bottom + center,
                viewWidth - scaledTopWidth,
                viewHeight
            )
        } else {
            //Make both rectangles be stacked from top
            topRect = Rect(
                0,
                lenghtLeftOver / 2,
                viewWidth,
                imageRealHeight + lenghtLeftOver / 2
            )
            // Both panels are full width and as tall as the picture, with the spare height split
            // around them. Example: a 1080 x 2000 view has a 10 px gap and 220 px spare, giving a
            // top panel from 110 to 995 and a bottom panel from 1115 to 2000.
            botRect = Rect(
                0,
                topRect.bottom + center + (lenghtLeftOver / 2), viewWidth,
                viewHeight
            )
        }
        // Resetting scalingRect to the bitmap size drops any zoom on each relayout.
        imageSizeRect = Rect(0, 0, topRect.width(), topRect.height())
        scalingRect.set(imageSizeRect)
    }


    /**
     * Only stores the asset paths; prepareImages reads them on measure or from setRiddle.
     */
    fun setImages(imagePath: String, overlayPath: String) {
        this.imagePath = imagePath
        this.overlayPath = overlayPath
    }

    /**
     * Sets riddle, needs to be called after images were set with function above
     */
    fun setRiddle(riddle: Riddle) {
        // Health comes from the riddle's hearts and progress counts differences already found, so
        // a saved riddle resumes where it stopped. One hit animation slot is added per difference,
        // with -1 meaning idle. If the view is already measured, bitmaps and squares are rebuilt
        // for the new riddle.
        this.riddle = riddle
        gameState.health = riddle.hearts
        gameState.progress = 0
        riddle.differences.forEach {
            animationManager.hits.add(-1L)
            if (it.found)
                ++gameState.progress
        }
        gameState.maxProgress = riddle.differences.size
        if (viewWidth != 0) {
            prepareImages()
            prepareDifferences()
        }
        notifyGameStateChanged()
    }

    /**
     * When set, onClick ignores taps, while zoom and pan still work.
     */
    var isViewOnlyMode: Boolean = false

    fun setViewOnly() {
        this.isViewOnlyMode = true
    }

    /**
     * Frees the previous bitmaps, decodes picture and overlay from assets and scales both to
     * imageSizeRect, then decodes the markers from resources. createScaledBitmap may return its
     * input when the size already matches, so the decoded bitmap is recycled only when a new one
     * was made.
     */
    private fun prepareImages() {
        disposeResources()
        val stream = context.assets.open(imagePath)
        val tmpImg = BitmapFactory.decodeStream(stream)
        stream.close()
        image = Bitmap.createScaledBitmap(tmpImg, imageSizeRect.width(), imageSizeRect.height(), true)
        if(image!=tmpImg){
            tmpImg.recycle()
        }

        // The overlay is requested as 32-bit ARGB without density scaling; it is drawn over the
        // picture in the bottom panel, so its transparent pixels let the picture show through.
        val opt = BitmapFactory.Options().also { b ->
            b.inScaled = false
            b.inDither = false
            b.inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val overlayStream = context.assets.open(overlayPath)
        val tmpOverlay = BitmapFactory.decodeStream(
            overlayStream,
            null,
            opt
        )
        overlayStream.close()
        overlay = Bitmap.createScaledBitmap(tmpOverlay, imageSizeRect.width(), imageSizeRect.height(), true)
        if(overlay!=tmpOverlay){
            tmpOverlay.recycle()
        }

        hit = BitmapFactory.decodeResource(resources, R.mipmap.hit)
        hitSourceRect.set(0, 0, hit!!.width, hit!!.height)

        miss = BitmapFactory.decodeResource(resources, R.mipmap.miss)
        missSourceRect.set(0, 0, miss!!.width, miss!!.height)

        invalidate()
    }

    /**
     * Rebuilds both square lists in riddle order, converting picture coordinates to unzoomed view
     * coordinates of each panel.
     */
    private fun prepareDifferences() {
        differencesRectTop.clear()
        differencesRectBot.clear()
        riddle.differences.forEach {
            // A diameter of 0 means the default of 15% of the picture's width, as riddle coordinates
            // are picture pixels. The value is halved to a radius here: 15% of 1080 is 162, so 81.
            val diameter = imageWidth * (if (it.diameter == 0) DEFAULT_DIAMETER else it.diameter) / 100 / 2
            differencesRectTop.add(
                Rect(
                    calcCoordinatesTopX(it.x - diameter), calcCoordinatesTopY(it.y - diameter),
                    calcCoordinatesTopX(it.x + diameter), calcCoordinatesTopY(it.y + diameter)
                )
            )
            differencesRectBot.add(
                Rect(
                    calcCoordinatesBotX(it.x - diameter), calcCoordinatesBotY(it.y - diameter),
                    calcCoordinatesBotX(it.x + diameter), calcCoordinatesBotY(it.y + diameter)
                )
            )
        }
    }


    /**
     * Recycles and clears every bitmap, markers included; prepareImages loads them again.
     */
    private fun disposeResources() {
        image?.recycle()
        image = null
        overlay?.recycle()
        overlay = null
        hit?.recycle()
        hit = null
        miss?.recycle()
        miss = null
    }

    /**
     * Bitmaps are freed when the view leaves the window.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        disposeResources()
    }

    /**
     * The new listener gets the current state at once.
     */
    fun setGameStateListener(gameStateListener: GameStateListener) {
        this.gameStateListener = gameStateListener
        notifyGameStateChanged()
    }

    private fun notifyGameStateChanged() {
        gameStateListener?.onGameStateChanged(gameState)
    }


    /**
     * Calculate coordinates when coordinates are from riddle, resized to view
     */
    private fun calcCoordinatesTopX(coord: Int): Int {
        // Negative input is clamped to 0, and both axes scale by the width ratio, which keeps
        // squares square since the panel has the picture's aspect ratio up to rounding. Example: a
        // 971 px panel at left 54 maps x = 500 to 54 + 500 * 971 / 1080 = 54 + 449 = 503 with
        // integer division.
        val position = (max(0, coord)) * imageSizeRect.width() / imageWidth
        return topRect.left + position
    }

    private fun calcCoordinatesTopY(coord: Int): Int {
        val position = (max(0, coord)) * imageSizeRect.width() / imageWidth
        return topRect.top + position
    }

    private fun calcCoordinatesBotX(coord: Int): Int {
        val position = (max(0, coord)) * imageSizeRect.width() / imageWidth
        return botRect.left + position
    }

    private fun calcCoordinatesBotY(coord: Int): Int {
        val position = (max(0, coord)) * imageSizeRect.width() / imageWidth
        return botRect.top + position
    }

    /**
     * Keeps the window's current center and sizes it to the bitmap divided by currScale, then
     * pushes it back inside. Example: a 971 x 796 bitmap at scale 2 gives a window about 485 x
     * 398, stretched over the full panel.
     */
    private fun recalculateScalingRect() {
        val fl = scalingRect.centerX().toFloat() - (imageSizeRect.width() / 2 / currScale)
        val fr = scalingRect.centerX().toFloat() + (imageSizeRect.width() / 2 / currScale)
        val ft = scalingRect.centerY().toFloat() - (imageSizeRect.height() / 2 / currScale)
        val fb = scalingRect.centerY().toFloat() + (imageSizeRect.height() / 2 / currScale)


        scalingRect.set(
            fl.toInt(),
            ft.toInt(), fr.toInt(), fb.toInt()
        )
        fixScalingRectOutOfBounds()
        invalidate()
    }

    /**
     * Shifts the window back inside imageSizeRect without resizing it; when it sticks out on both
     * sides, the right and bottom checks decide.
     */
    private fun fixScalingRectOutOfBounds() {
        var offsetX = 0
        var offsetY = 0
        if (scalingRect.left < 0)
            offsetX = -scalingRect.left

        if (scalingRect.right > imageSizeRect.right)
            offsetX = imageSizeRect.right - scalingRect.right

        if (scalingRect.top < 0)
            offsetY = -scalingRect.top
        if (scalingRect.bottom > imageSizeRect.bottom)
            offsetY = imageSizeRect.bottom - scalingRect.bottom
        scalingRect.offset(offsetX, offsetY)
    }

    /**
     * A gesture stays a click until the finger moves more than a twentieth of the panel width from
     * where it went down, or a second finger or pinch comes in. Drags after that pan the window;
     * once a pinch has run, no panning happens until the next down.
     */
    private inner class GameTouchListener(context: Context) : OnTouchListener {
        /**
         * -1 means no previous drag position yet, so the first move past the click threshold only
         * records the position.
         */
        var movingPrevsX = -1
        var movingPrevsY = -1
        var isClick = true
        var isMoving = true
        var actionStartedInRect: Rect? = null
        val scaleGestureDetector = ScaleGestureDetector(context, OnScaleGestureListener())
        var pressedX = 0
        var pressedY = 0
        override fun onTouch(v: View, event: MotionEvent): Boolean {

            val posX = event.x.toInt()
            val posY = event.y.toInt()

            // The scale detector sees every event first, so isScaling is current before the action
            // is handled.
            scaleGestureDetector.onTouchEvent(event)
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    isClick = true
                    isMoving = true
                    pressedX = posX
                    pressedY = posY

                    if (topRect.contains(posX, posY)) {
                        actionStartedInRect = topRect
                    } else if (botRect.contains(posX, posY)) {
                        actionStartedInRect = botRect
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    if (isScaling) isClick = false
                    else {
                        // Example: on a 1080 px wide panel the threshold is 1080 / 20 = 54 px, in
                        // integer division.
                        if (Math.sqrt(
                                ((pressedX - posX).toFloat().pow(2) +
                                        (pressedY - posY).toFloat().pow(2)).toDouble()
                            ).toFloat()
                            > topRect.width() / 20
                        )
                            isClick = false
                    }
                    if (isScaling) isMoving = false

                    if (!isClick && isMoving) {
                        if (movingPrevsX != -1) {
                            // The window moves opposite to the finger, so the picture follows the
                            // finger; the result is pushed back in bounds.
                            val offsetX = movingPrevsX - posX
                            val offsetY = movingPrevsY - posY
                            scalingRect.offset(offsetX, offsetY)
                            fixScalingRectOutOfBounds()
                            invalidate()
                        }
                        movingPrevsX = posX
                        movingPrevsY = posY
                    }

                }
                MotionEvent.ACTION_UP -> {

                    // A tap is handled only if the gesture never turned into a drag or pinch.
                    if (isClick) {
                        onClick(posX, posY)
                    }
                    movingPrevsX = -1
                    movingPrevsY = -1
                }
                MotionEvent.ACTION_POINTER_DOWN -> {
                    isClick = false
                }
            }

            return true
        }
    }

    /**
     * Tests the tap against each difference square in both panels, mapped through the current
     * zoom; a point counts only if it lies in the mapped square and inside that panel, so parts
     * zoomed out of view do not count. The first matching index wins.
     */
    private fun onClick(x: Int, y: Int) {
        if (isViewOnlyMode) return
        var tmpRect = RectF()
        var tmpRectBot = RectF()
        var found = false
        for (idx in 0 until differencesRectTop.size) {
            val differenceRectTop = differencesRectTop[idx]
            val left = scaleCoordsXReverse(differenceRectTop.left, topRect)
            val top = scaleCoordsYReverse(differenceRectTop.top, topRect)
            val right = scaleCoordsXReverse(differenceRectTop.right, topRect)
            val bottom = scaleCoordsYReverse(differenceRectTop.bottom, topRect)
            tmpRect.set(
                left, top, right, bottom
            )

            val differenceRectBot = differencesRectBot[idx]
            val leftBot = scaleCoordsXReverse(differenceRectBot.left, botRect)
            val topBot = scaleCoordsYReverse(differenceRectBot.top, botRect)
            val rightBot = scaleCoordsXReverse(differenceRectBot.right, botRect)
            val bottomBot = scaleCoordsYReverse(differenceRectBot.bottom, botRect)
            tmpRectBot.set(
                leftBot, topBot, rightBot, bottomBot
            )
            //Intersection between this difference and click
            if ((tmpRect.contains(x.toFloat(), y.toFloat()) && topRect.contains(x, y)) ||
                (tmpRectBot.contains(x.toFloat(), y.toFloat()) && botRect.contains(x, y))
            ) {
                // Tapping a difference already found only replays its animation, with no cost.
                if (riddle.differences[idx].found) {
                    animationManager.startAnimation(idx)
                    return
                }
                // A new find is marked, saved and reported; the hit sound is skipped for the last
                // difference.
                animationManager.startAnimation(idx)
                riddle.differences[idx].found = true
                riddle.saveToDB()
                ++gameState.progress
                notifyGameStateChanged()
                if (gameState.progress != gameState.maxProgress)
                    MediaManager.playSound(MediaManager.SoundEffects.HIT)
                invalidate()
                found = true
                break
            }
        }

        // Any tap matching no difference, including one in the gap or side margins, shows a miss
        // in both panels and costs one heart. When health reaches 0 the hearts are not written
        // back and no miss sound plays.
        if (!found) {
            animationManager.createMiss(x, y)
            gameState.health--

            notifyGameStateChanged()
            if (gameState.health != 0) {
                riddle.hearts = gameState.health
                riddle.saveToDB()
                MediaManager.playSound(MediaManager.SoundEffects.MISS)
            }
        }

    }

    /**
     * Maps an unzoomed view x in a panel to where it shows under the zoom: panel-relative offset
     * minus the window's left, stretched by panel width over window width. Example: panel at 0 and
     * 1080 wide, window from 200 and 540 wide: x = 470 becomes 270, that is 50 percent, so 540.
     * Points outside the window land outside the panel.
     */
    private fun scaleCoordsXReverse(x: Int, rect: Rect): Float {
        //Position of point relative to zoom panel in percents
        var x = x
        x -= scalingRect.left
        x -= rect.left
        val xPos = x * 100f / scalingRect.width()

        //Position of point relative to view in pixels
        val realX = rect.width() * xPos / 100f
        return rect.left + realX
    }

    /**
     * The same mapping for y, using the window's top and height.
     */
    private fun scaleCoordsYReverse(y: Int, rect: Rect): Float {
        var y = y
        y -= scalingRect.top
        y -= rect.top
        val yPos = y * 100f / scalingRect.height()
        val realY = rect.height() * yPos / 100f
        return rect.top + realY
    }

    /**
     * Back to zoom 1, which makes the window the whole bitmap again.
     */
    fun resetZoom() {
        currScale = 1f
        recalculateScalingRect()
    }

    /**
     * Zoom is reset first, since the returned centers are unzoomed view coordinates of the first
     * unfound difference. Throws IllegalStateException when every difference is found.
     */
    fun showTip(): Tips {
        resetZoom()
        notifyGameStateChanged()
        for (idx in 0 until riddle.differences.size) {
            if (!riddle.differences[idx].found) {
                return Tips(
                    Pair(
                        differencesRectTop[idx].centerX(), differencesRectTop[idx].centerY()
                    ),
                    Pair(
                        differencesRectBot[idx].centerX(), differencesRectBot[idx].centerY()
                    )
                )
            }
        }
        throw IllegalStateException("How the fuck did you manage to ask for tip when you finished the fucking game you moron")
    }

    /**
     * Health goes back to the GameState default of 5 and progress to 0.
     */
    fun retry() {
        gameState = GameState()
        gameState.maxProgress = riddle.differences.size
        riddle.restart()
        resetZoom()

        notifyGameStateChanged()
    }

    /**
     * Redraws the view every 16 ms to animate markers; hits holds a start time in ms per
     * difference, or -1 when idle, and misses holds miss markers that onDraw drops when done.
     */
    inner class AnimationManager : Runnable {
        var hits = ArrayList<Long>()
        var misses = ArrayList<Miss>()

        override fun run() {
            invalidate()
            postDelayed(this@AnimationManager, 1000 / UPDATE_FPS)
        }

        /**
         * Its status grows from 0 at start past 1 after 300 ms, and it plays while below 1.
         */
        inner class Miss(
            val bounds: Rect,
            val timeStarted: Long
        ) {
            fun animationStatus(): Float {
                return (System.currentTimeMillis() - timeStarted).toFloat() / MISS_ANIMATION_DURATION
            }

            fun isAnimationPlaying(): Boolean {
                return animationStatus() < 1f
            }
        }

        /**
         * Fraction of the 200 ms hit animation elapsed; on reaching 1 the slot is reset to -1 and
         * 1 is returned, so a finished or idle marker draws full size.
         */
        fun animationStatusForHit(id: Int): Float {
            if (!isAnimationPlayingForHit(id)) return 1f
            val diff = (System.currentTimeMillis() - hits[id]).toFloat() / HIT_ANIMATION_DURATION
            if (diff >= 1f) {
                hits[id] = -1L
                return 1f
            } else return diff
        }

        fun isAnimationPlayingForHit(id: Int): Boolean = hits[id] != -1L

        /**
         * Restarting sets a fresh start time, so a replay begins from zero size.
         */
        fun startAnimation(id: Int) {
            hits[id] = (System.currentTimeMillis())
        }

        /**
         * Adds a marker at the tap and a mirror in the other panel, shifted by the distance
         * between the panel tops; x is kept since both panels share the left edge. Example: tops
         * at 110 and 1115 give 1005, so y = 300 in the top panel mirrors to 1305, and 1305 below
         * mirrors to 300. A tap outside the top panel counts as a bottom one.
         */
        fun createMiss(x: Int, y: Int) {
            val diameter = realDefaultDiameter / 2
            val isTop = topRect.contains(x, y)
            misses.add(
                Miss(
                    Rect(x - diameter, y - diameter, x + diameter, y + diameter),
                    System.currentTimeMillis()
                )
            )
            //Mirror the miss onto the other image
            var yOffsetForBot = botRect.top - topRect.top
            if (isTop) yOffsetForBot += y
            else yOffsetForBot = y - yOffsetForBot
            misses.add(
                Miss(
                    Rect(
                        x - diameter,
                        yOffsetForBot - diameter,
                        x + diameter,
                        yOffsetForBot + diameter
                    ),
                    System.currentTimeMillis()
                )
            )
        }
    }

    private inner class OnScaleGestureListener : ScaleGestureDetector.OnScaleGestureListener {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // The pinch factor multiplies the running scale, which is clamped to 1 to 2 before the
            // window is rebuilt.
            currScale *= detector.scaleFactor
            if (currScale > 2f)
                currScale = 2f
            else if (currScale < 1f)
                currScale = 1f
            recalculateScalingRect()
            return true
        }

        /**
         * Marks a pinch as running and records the panel under its focus point.
         */
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            isScaling = true
            if (topRect.contains(detector.focusX.toInt(), detector.focusY.toInt())) {
                scalingFromRect = topRect
                return true
            } else if (botRect.contains(detector.focusX.toInt(), detector.focusY.toInt())) {
                scalingFromRect = botRect
                return true
            }
            // Returning false makes the detector ignore a pinch that starts outside both panels, so
            // no scale end comes to clear the flag.
            isScaling = false
            return false
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            isScaling = false
            invalidate()
        }
    }

    /**
     * isScaling is read by the touch listener to cancel the click and panning for the rest of a
     * gesture.
     */
    var scalingFromRect: Rect? = null
    var isScaling = false

    /**
     * Difference centers in unzoomed view coordinates: first for the top panel, second for the
     * bottom.
     */
    data class Tips(
        val first: Pair<Int, Int>,
        val second: Pair<Int, Int>
    )

    /**
     * Won when progress reaches maxProgress, lost when health is exactly 0.
     */
    data class GameState(
        var health: Int = 5,
        var progress: Int = 0,
        var maxProgress: Int = 5
    ) {
        val isWon: Boolean
            get() = progress == maxProgress

        val isLost: Boolean
            get() = health == 0
    }

    /**
     * Wraps a callback for checking game state
     */
    class GameStateListener(
        private val onGameStateListener: (
            gameState: GameState
        ) -> Unit
    ) {
        /**
         * Passes the current game state to the callback
         */
        fun onGameStateChanged(gameState: GameState) {
            onGameStateListener(gameState)
        }
    }

}
