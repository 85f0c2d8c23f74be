/*
 * Runs a ZXing-embedded CaptureManager inside a layout that has its own toolbar with cancel and
 * flash buttons, and colors that toolbar from intent extras. The colors are picked by the current
 * night-mode bits and applied again on every configuration change. The activity forwards each
 * lifecycle callback to CaptureManager, which owns the camera and the decode result. The torch
 * state is tracked locally so the flash button knows which way to switch.
 */
package com.lorvirio.alarmmobile.barcode

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import androidx.annotation.ColorInt
import androidx.appcompat.app.AppCompatActivity
import com.lorvirio.alarmmobile.barcode.businessobjects.BarcodeToolbarColors
import com.lorvirio.alarmmobile.barcode.databinding.BarcodeToolbarCaptureActivityBinding
import com.lorvirio.alarmmobile.core.util.BaseBrandingUtils
import com.journeyapps.barcodescanner.CaptureManager
import com.journeyapps.barcodescanner.DecoratedBarcodeView

class BarcodeToolbarCaptureActivity : AppCompatActivity(), DecoratedBarcodeView.TorchListener {
  /**
   * Mirrors the torch state; it is set both by the TorchListener callbacks and directly by the
   * flash button handler.
   */
  private var isTorchOn = false
  private lateinit var binding: BarcodeToolbarCaptureActivityBinding
  private lateinit var captureManager: CaptureManager

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    binding = BarcodeToolbarCaptureActivityBinding.inflate(layoutInflater)
    setContentView(binding.root)

    captureManager = CaptureManager(this, binding.barcodeScanner)
    // Scan options come from the launching intent, and saved state is restored here, so this must
    // run before decode().
    captureManager.initializeFromIntent(intent, savedInstanceState)
    captureManager.decode()

    // The cancel button uses the same path as the system back button.
    binding.cancelButton.setOnClickListener { onBackPressed() }
    binding.flashToggleButton.setOnClickListener { onFlashToggleButtonClicked() }
    binding.barcodeScanner.setTorchListener(this)

    setSupportActionBar(binding.toolbar)
    // The title and up arrow are hidden, so only the layout's own buttons show in the toolbar.
    supportActionBar?.run {
      setDisplayHomeAsUpEnabled(false)
      setHomeButtonEnabled(false)
      setDisplayShowTitleEnabled(false)
    }

    setToolbarColors(getBarcodeToolbarColors(intent))
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // The night-mode bits read by the color getters may have changed, so the colors are derived
    // again from the same intent extras.
    setToolbarColors(getBarcodeToolbarColors(intent))
  }

  /**
   * The background color is used for both the toolbar and the status bar, and the icon tint for
   * both buttons.
   */
  private fun setToolbarColors(toolbarColors: BarcodeToolbarColors?) {
    BaseBrandingUtils.setToolbarColor(supportActionBar, getToolbarBackgroundColor(toolbarColors))
    BaseBrandingUtils.setStatusBarColor(window, getToolbarBackgroundColor(toolbarColors))
    BaseBrandingUtils.setImageViewTint(binding.cancelButton, getToolbarIconTint(toolbarColors))
    BaseBrandingUtils.setImageViewTint(binding.flashToggleButton, getToolbarIconTint(toolbarColors))
  }

  @ColorInt
  private fun getToolbarBackgroundColor(toolbarColors: BarcodeToolbarColors?): Int {
    // Only the night bits of uiMode are kept; an undefined mode falls to the else branch, and a
    // null toolbarColors also falls back to ORANGE_COLOR.
    return when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
      Configuration.UI_MODE_NIGHT_YES -> toolbarColors?.toolbarBackgroundColorNight ?: ORANGE_COLOR
      Configuration.UI_MODE_NIGHT_NO -> toolbarColors?.toolbarBackgroundColorDay ?: ORANGE_COLOR
      else -> ORANGE_COLOR
    }
  }

  @ColorInt
  private fun getToolbarIconTint(toolbarColors: BarcodeToolbarColors?): Int {
    // Same selection as the background color, but the fallback is white.
    return when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
      Configuration.UI_MODE_NIGHT_YES -> toolbarColors?.toolbarIconTintNight ?: Color.WHITE
      Configuration.UI_MODE_NIGHT_NO -> toolbarColors?.toolbarIconTintDay ?: Color.WHITE
      else -> Color.WHITE
    }
  }

  /**
   * Any missing extra gets its default, so an intent with no color extras yields white icons on an
   * ORANGE_COLOR background.
   */
  private fun getBarcodeToolbarColors(intent: Intent): BarcodeToolbarColors {
    return BarcodeToolbarColors(
        toolbarIconTintDay = intent.getIntExtra(TOOLBAR_ICON_TINT_DAY, Color.WHITE),
        toolbarIconTintNight = intent.getIntExtra(TOOLBAR_ICON_TINT_NIGHT, Color.WHITE),
        toolbarBackgroundColorDay = intent.getIntExtra(TOOLBAR_BACKGROUND_COLOR_DAY, ORANGE_COLOR),
        toolbarBackgroundColorNight = intent.getIntExtra(TOOLBAR_BACKGROUND_COLOR_NIGHT, ORANGE_COLOR)
    )
  }

  /**
   * CaptureManager has to receive each lifecycle event so it can start and stop the camera with
   * the activity.
   */
  override fun onResume() {
    super.onResume()
    captureManager.onResume()
  }

  override fun onPause() {
    super.onPause()
    captureManager.onPause()
  }

  override fun onDestroy() {
    super.onDestroy()
    captureManager.onDestroy()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // Lets initializeFromIntent restore the scanner state from savedInstanceState after the
    // activity is recreated.
    captureManager.onSaveInstanceState(outState)
  }

  override fun onSupportNavigateUp(): Boolean {
    onBackPressed()
    return true
  }

  override fun onTorchOn() {
    isTorchOn = true
  }

  override fun onTorchOff() {
    isTorchOn = false
  }

  /**
   * Switches based on the local flag and updates it at once, without waiting for the listener
   * callback.
   */
  private fun onFlashToggleButtonClicked() {
    if (isTorchOn) {
      binding.barcodeScanner.setTorchOff()
      isTorchOn = false
    } else {
      binding.barcodeScanner.setTorchOn()
      isTorchOn = true
    }
  }

  companion object {
    /**
     * Keys that callers put in the launching intent to set the toolbar colors.
     */
    const val TOOLBAR_ICON_TINT_DAY = "TOOLBAR_ICON_TINT_DAY"
    const val TOOLBAR_ICON_TINT_NIGHT = "TOOLBAR_ICON_TINT_NIGHT"
    const val TOOLBAR_BACKGROUND_COLOR_DAY = "TOOLBAR_BACKGROUND_COLOR_DAY"
    const val TOOLBAR_BACKGROUND_COLOR_NIGHT = "TOOLBAR_BACKGROUND_COLOR_NIGHT"
    private const val ORANGE_COLOR = -1806306
  }
}
