package com.ixrovio.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.ixrovio.android.gateway.GatewayService

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent { App() }
    }

    /**
     * onStart runs on every return to the foreground, so start may be called while the service is
     * already running.
     */
    override fun onStart() {
        super.onStart()
        // Make sure the gateway service is running whenever the app comes to the foreground.
        GatewayService.start(this)
    }
}
