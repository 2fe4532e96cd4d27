/*
 * Runs one find-the-differences round on a full-screen screen, and handles moving between riddles.
 * The riddle index arrives as an intent extra and is loaded into the GameView. GameView reports
 * each state change through a listener, and that one callback drives the hearts, the progress bar,
 * the tip badge and the win or loss overlays. Tips come from a stored counter, and a rewarded ad
 * can stand in once the counter reaches zero. The rewarded listener is installed in onResume and
 * cleared in onStop, so rewards are handled only while this screen is in front.
 */
package com.galnera.findthedifferences.ui

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.interpolator.view.animation.FastOutSlowInInterpolator

import com.galnera.findthedifferences.R
import com.galnera.findthedifferences.data.AdsManager
import com.galnera.findthedifferences.data.ConfigManager
import com.galnera.findthedifferences.data.MediaManager
import com.galnera.findthedifferences.data.MetricsHelper
import com.galnera.findthedifferences.data.Riddle
import com.galnera.findthedifferences.data.SettingsPreferences

import nl.dionsegijn.konfetti.KonfettiView
import nl.dionsegijn.konfetti.models.Shape
import nl.dionsegijn.konfetti.models.Size

class GameActivity : BaseActivity() {

    companion object {
        const val EXTRA_RIDDLE_ID = "extra_riddle_id"
        const val EXTRA_IS_VIEW_ONLY_MODE = "extra_is_view_only_mode"

        /**
         * Starts the game for a riddle index and plays the begin sound at once, before the new
         * screen is created.
         */
        fun launch(context: Context, riddleId: Int, isViewOnlyMode: Boolean = false) {
            context.startActivity(Intent(context, GameActivity::class.java).apply {
                putExtra(EXTRA_RIDDLE_ID, riddleId)
                putExtra(EXTRA_IS_VIEW_ONLY_MODE, isViewOnlyMode)
            })
            MediaManager.playSound(MediaManager.SoundEffects.BEGIN)
        }
    }

    var riddleId: Int? = null
    private lateinit var hearts: List<ImageView>
    /**
     * Read once when the activity object is built. Comparing it with the live value lets the
     * listener notice the moment tips drop to zero.
     */
    private var cachedTipsCount = SettingsPreferences.tips!!
    var isBulbAnimating = false
    private var shouldShowRewardedTip = false
    /**
     * Snapshot of the previous state, so a heart animates only when health actually changes
     * between callbacks.
     */
    private var oldGameState: GameView.GameState? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_game)

        // Missing extras leave riddleId null, and a missing key gives -1. Either way the screen
        // closes on the next lines.
        riddleId = intent.extras?.getInt(EXTRA_RIDDLE_ID, -1)
        // getBoolean falls back to false, so only a null extras bundle triggers finish here.
        val isViewOnlyMode = intent.extras?.getBoolean(EXTRA_IS_VIEW_ONLY_MODE) ?: return finish()
        if (riddleId == null || riddleId == -1) return finish()

        // Index i stands for the heart lost when health falls to i, so five hearts match full
        // health of 5.
        hearts = listOf(
            findViewById(R.id.heart_0),
            findViewById(R.id.heart_1),
            findViewById(R.id.heart_2),
            findViewById(R.id.heart_3),
            findViewById(R.id.heart_4)
        )

        val gameView = findViewById<GameView>(R.id.gameView).apply {
            if (isViewOnlyMode) setViewOnly()
        }

        // With no stored tips, the bulb switches to rewarded mode, or hides if no rewarded ad is
        // loaded.
        if (cachedTipsCount == 0) {
            updateBulb()
        }

        initGameView(riddleId!!)
        gameView.setGameStateListener(GameView.GameStateListener { gameState ->
            if (gameState.health != 5) {
                // Example: health going from 5 to 4 fades hearts[4]. A repeat callback with the
                // same health animates nothing.
                if (oldGameState == null || oldGameState?.health != gameState.health) {
                    lostHealth(hearts[gameState.health])
                }
            }
            val progressHeight = resources.getDimensionPixelSize(R.dimen.progress_height)
            val progressWidth = resources.getDimensionPixelSize(R.dimen.progress_width)
            // Integer arithmetic: a bar 300 px wide with progress 2 of 5 gives 600 / 5 = 120 px.
            val width = (progressWidth * gameState.progress) / gameState.maxProgress
            val layoutParams = RelativeLayout.LayoutParams(width, progressHeight).apply {
                addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            }
            findViewById<View>(R.id.progressView).layoutParams = layoutParams
            findViewById<TextView>(R.id.progress).text = "${gameState.progress}/${gameState.maxProgress}"

            val tipsCount = SettingsPreferences.tips!!
            // A non-zero count is shown on the badge. The bulb is reconfigured only on the
            // callback where the count first becomes zero.
            if (tipsCount != 0) {
                findViewById<TextView>(R.id.badge).text = "${tipsCount}"
            } else if (tipsCount != cachedTipsCount) {
                updateBulb()
            }
            cachedTipsCount = tipsCount

            // A copy is stored, so later changes to the object GameView passes in cannot alter the
            // comparison baseline.
            oldGameState = gameState.copy()

            // View-only mode shows no victory screen and records no solve.
            if (gameState.isWon && !isViewOnlyMode) {
                findViewById<LinearLayout>(R.id.victoryScreen).visibility = View.VISIBLE
                SettingsPreferences.solvedRiddles = SettingsPreferences.solvedRiddles!! + 1

                MetricsHelper.lvlComplete(this)
                MetricsHelper.lvlCompleteNum(this, riddleId!!)

                // The rating prompt appears on the third solve. It appears again on the ninth only
                // if the user dismissed it before.
                when {
                    SettingsPreferences.solvedRiddles == 3 -> {
                        showRateAppDialog()
                    }
                    SettingsPreferences.dismissRateApp == true && SettingsPreferences.solvedRiddles == 9 -> {
                        showRateAppDialog()
                    }
                }

                MediaManager.playSound(MediaManager.SoundEffects.WIN)
            }
            if (gameState.isLost) {
                findViewById<LinearLayout>(R.id.defeatScreen).visibility = View.VISIBLE
                MediaManager.playSound(MediaManager.SoundEffects.LOSE)
            }

        })

        findViewById<LinearLayout>(R.id.retry).setOnClickListener {
            gameView.retry()
            // GameView.retry does not reset the heart views, so they are rebuilt from the riddle's
            // configured heart count.
            initHearts(ConfigManager.riddles[riddleId!!])
            findViewById<LinearLayout>(R.id.defeatScreen).visibility = View.GONE
            AdsManager.showInter(AdsManager.InterAdsType.GAME_PLAY)
            MediaManager.playSound(MediaManager.SoundEffects.BEGIN)
        }

        findViewById<LinearLayout>(R.id.next).setOnClickListener {
            val currentRiddleId = riddleId!!
            // Finds the first riddle after the current one that isn't finished. If none exists,
            // riddleId keeps its old value.
            for (i in currentRiddleId + 1 until ConfigManager.riddles.size) {
                if (!ConfigManager.riddles[i].isFinished()) {
                    riddleId = i
                    break
                }
            }
            // No unfinished riddle after the current one
            if (riddleId == currentRiddleId) {
                finish()
            } else {
                // When an interstitial is ready to show, loading the next riddle and hiding the
                // victory screen wait 500 ms. Otherwise they happen at once.
                if (AdsManager.isAdEnabled() && AdsManager.isInterReady(AdsManager.InterAdsType.GAME_PLAY)) {
                    gameView.postDelayed({
                        initGameView(riddleId!!)
                        gameView.resetZoom()
                        findViewById<LinearLayout>(R.id.victoryScreen).visibility = View.GONE
                    }, 500)
                } else {
                    initGameView(riddleId!!)
                    gameView.resetZoom()
                    findViewById<LinearLayout>(R.id.victoryScreen).visibility = View.GONE
                }

                AdsManager.showInter(AdsManager.InterAdsType.GAME_PLAY)
                MediaManager.playSound(MediaManager.SoundEffects.BEGIN)
            }
        }

        findViewById<LinearLayout>(R.id.menu).setOnClickListener {
            menuClick()
        }

        findViewById<LinearLayout>(R.id.menu2).setOnClickListener {
            menuClick()
        }

        findViewById<ImageView>(R.id.bulb).setOnClickListener {
            // Tips are disabled while only viewing a riddle.
            if (isViewOnlyMode) return@setOnClickListener

            val tipsCount = SettingsPreferences.tips!!
            if (tipsCount > 0) {
                SettingsPreferences.tips = SettingsPreferences.tips!! - 1
                showTip()
            } else {
                if (AdsManager.isRewardedReady()) {
                    // The bulb hides while the rewarded ad plays. The tip itself is granted later,
                    // in onResume, after onReward sets the flag.
                    findViewById<RelativeLayout>(R.id.bulbLayout).visibility = View.INVISIBLE

                    AdsManager.showRewarded(this)
                }
            }

        }

        AdsManager.preloadRewarded()
    }

    private fun initHearts(riddle: Riddle) {
        hearts.forEach {
            it.clearAnimation()
            it.visibility = View.VISIBLE
        }
        // Hides hearts from the top index down to the riddle's count. Example: hearts = 3 hides
        // indices 4 and 3. A count of 5 gives an empty range, so all five stay visible.
        for (i in 4 downTo riddle.hearts) {
            hearts[i].visibility = View.INVISIBLE
        }
    }

    override fun onResume() {
        super.onResume()

        // The reward callback only sets a flag. The tip is shown here, once the activity is back
        // in the foreground, and the flag is cleared so it is shown only once.
        if (shouldShowRewardedTip) {
            showTip()
            shouldShowRewardedTip = false
        }

        AdsManager.rewardedListener = object : AdsManager.RewardedLoadingListener() {
            // A rewarded ad that loads while the user has no tips turns the bulb into its rewarded
            // form.
            override fun onLoaded() {

                val tipsCount = SettingsPreferences.tips!!
                if (tipsCount == 0) {
                    updateBulb()
                }
            }

            override fun onReward() {
                shouldShowRewardedTip = true
            }
        }
    }

    override fun onStop() {
        super.onStop()

        // Cleared so that ad callbacks don't reach a stopped activity.
        AdsManager.rewardedListener = null
    }

    /**
     * Used only when no tips remain. The bulb stays visible only if a rewarded ad can be offered.
     */
    private fun updateBulb() {
        if (AdsManager.isRewardedReady()) {
            showBulbAnimation()
        } else {
            findViewById<RelativeLayout>(R.id.bulbLayout).visibility = View.INVISIBLE
        }
    }

    private fun showBulbAnimation() {
        // The fade-in runs only when the bulb is coming back from hidden, so repeated calls don't
        // restart it.
        if (findViewById<RelativeLayout>(R.id.bulbLayout).visibility == View.INVISIBLE) {
            findViewById<RelativeLayout>(R.id.bulbLayout).visibility = View.VISIBLE
            val animationSet = AnimationSet(true)

            val alpha = AlphaAnimation(0.0f, 1.0f)
            alpha.duration = 700
            alpha.fillAfter = true
            animationSet.addAnimation(alpha)
            animationSet.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(arg0: Animation) {
                }

                override fun onAnimationRepeat(arg0: Animation) {
                }

                override fun onAnimationEnd(arg0: Animation) {
                }
            })
            findViewById<RelativeLayout>(R.id.bulbLayout).startAnimation(animationSet)
        }


        // Swaps the numeric badge for the rewarded-ad badge.
        findViewById<ImageView>(R.id.badgeRewarded).visibility = View.VISIBLE
        findViewById<TextView>(R.id.badge).visibility = View.GONE

        // The flag keeps a second infinite pulse animator from being stacked on the same view.
        if (!isBulbAnimating) {
            isBulbAnimating = true
            val bulbAnimator = ObjectAnimator.ofPropertyValuesHolder(
                findViewById<RelativeLayout>(R.id.bulbLayout),
                PropertyValuesHolder.ofFloat("scaleX", 1.2f),
                PropertyValuesHolder.ofFloat("scaleY", 1.2f)
            )

            bulbAnimator.interpolator = FastOutSlowInInterpolator()
            bulbAnimator.duration = 310
            // Scales up to 1.2 and back every 310 ms, repeating forever.
            bulbAnimator.repeatCount = ValueAnimator.INFINITE
            bulbAnimator.repeatMode = ObjectAnimator.REVERSE
            bulbAnimator.start()
        }
    }

    private fun showTip() {
        // GameView.showTip returns two (x, y) points, one on each image, and a confetti burst is
        // spawned at each.
        val tipsData = findViewById<GameView>(R.id.gameView).showTip()
        findViewById<KonfettiView>(R.id.viewKonfetti).build()
            .addColors(Color.YELLOW, Color.GREEN, Color.MAGENTA)
            .setDirection(0.0, 359.0).setSpeed(1f, 2f).setFadeOutEnabled(true)
            .setTimeToLive(200L).addShapes(Shape.RECT, Shape.CIRCLE)
            .addSizes(Size(10))
            .setPosition(tipsData.first.first.toFloat(), tipsData.first.first + 1f, tipsData.first.second.toFloat(), tipsData.first.second.toFloat())
            .streamFor(600, 300L)
        findViewById<KonfettiView>(R.id.viewKonfetti).build()
            .addColors(Color.YELLOW, Color.GREEN, Color.MAGENTA)
            .setDirection(0.0, 359.0).setSpeed(1f, 2f).setFadeOutEnabled(true)
            .setTimeToLive(200L).addShapes(Shape.RECT, Shape.CIRCLE)
            .addSizes(Size(10))
            .setPosition(tipsData.second.first.toFloat(), tipsData.second.first + 1f, tipsData.second.second.toFloat(), tipsData.second.second.toFloat())
            .streamFor(600, 300L)
        MediaManager.playSound(MediaManager.SoundEffects.TIP)
    }

    /**
     * Asset names come from the index. Riddle 7, for example, loads image_7.jpg and overlay_7.png.
     */
    fun initGameView(riddleId: Int) {
        val riddle = ConfigManager.riddles[riddleId]
        initHearts(riddle)
        findViewById<GameView>(R.id.gameView).setImages(
            "image_$riddleId.jpg", "overlay_$riddleId.png"
        )
        findViewById<GameView>(R.id.gameView).setRiddle(riddle)
        // The opened-riddle counter and metrics increase on every load, including each advance
        // through Next.
        SettingsPreferences.openRiddles = SettingsPreferences.openRiddles!! + 1
        MetricsHelper.lvlOpen(this)
        MetricsHelper.lvlOpenNum(this, riddleId)
    }

    private fun menuClick() {
        // The interstitial and sound are triggered after finish, while the activity is still the
        // current context.
        finish()
        AdsManager.showInter(AdsManager.InterAdsType.GAME_PLAY)
        MediaManager.playSound(MediaManager.SoundEffects.BUTTON)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        AdsManager.showInter(AdsManager.InterAdsType.GAME_PLAY)
    }

    private fun lostHealth(heart: ImageView) {
        // Preloads a rewarded ad on every heart lost, so a tip via ad can be offered soon after.
        AdsManager.preloadRewarded()

        val animationSet = AnimationSet(true)

        val fadeOut = AlphaAnimation(1.0f, 0.0f)
        fadeOut.duration = 700
        // With fillAfter false, the heart becomes opaque again when the fade ends, so visibility
        // is set to invisible at the end.
        fadeOut.fillAfter = false
        animationSet.addAnimation(fadeOut)
        animationSet.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(arg0: Animation) {
            }

            override fun onAnimationRepeat(arg0: Animation) {
            }

            override fun onAnimationEnd(arg0: Animation) {
                // Checked at the end of the fade. If a retry has restored full health meanwhile,
                // the heart stays visible.
                if (oldGameState == null || oldGameState?.health != 5) {
                    heart.visibility = View.INVISIBLE
                }
            }
        })

        heart.startAnimation(animationSet)
    }
}
