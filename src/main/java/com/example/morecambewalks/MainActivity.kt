/*
 * Sets up osmdroid's shared configuration before building the Compose UI. It puts tile storage
 * under the app cache and sets a user agent that changes on each launch.
 */
package com.example.morecambewalks

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import java.io.File

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 1. Initialise Osmdroid with unique settings and robust User-Agent
        val osmConfig = org.osmdroid.config.Configuration.getInstance()
        // Both paths sit under cacheDir, so Android may clear cached tiles when storage runs low.
        val osmPath = File(cacheDir, "osmdroid")
        osmConfig.osmdroidBasePath = osmPath
        osmConfig.osmdroidTileCache = File(osmPath, "tiles")

        // Unique User-Agent per launch
        val ua = "MorecambeWalksAppV12_Unique_${System.currentTimeMillis()} (Android; com.example.morecambewalks; contact: info@trailapp.example)"
        osmConfig.userAgentValue = ua

        // Load and force re-apply
        osmConfig.load(applicationContext, getSharedPreferences("osmdroid", MODE_PRIVATE))
        // The agent is set again after load, since load reads saved preferences and may overwrite
        // values set before it.
        osmConfig.userAgentValue = ua
        // Zero adds no extra lifetime to downloaded tiles beyond their normal expiry.
        osmConfig.expirationExtendedDuration = 0L

        // 2. Set UI content
        enableEdgeToEdge()
        setContent {
            MorecambeWalksTheme {
                MainScreen()
            }
        }
    }
}
