package com.ixrovio.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import com.ixrovio.android.data.DeviceStore
import com.ixrovio.android.gateway.GatewayService
import com.ixrovio.android.ui.BeforeStartScreen
import com.ixrovio.android.ui.HowItWorksScreen
import com.ixrovio.android.ui.MainScreen
import com.ixrovio.android.ui.PairScreen
import com.ixrovio.android.ui.ScanScreen
import com.ixrovio.android.ui.SetupScreen
import com.ixrovio.android.ui.WelcomeScreen
import com.ixrovio.android.ui.YourSmsTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent { YourSmsTheme { App() } }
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

@Composable
fun App() {
    // The application class must be GatewayApp, or this cast throws.
    val store = (LocalContext.current.applicationContext as GatewayApp).store
    val paired by store.paired.collectAsState()

    // Where we are in the flow. Main is only reached through setup, and setup only through
    // pairing.
    //
    // Derived from stored flags: onboarding first, then pairing, then the one-time setup step.
    val route = rememberSaveable {
        // The saved route is restored after recreation, so this choice is made only when nothing
        // was saved.
        mutableStateOf(
            when {
                !store.onboarded -> Route.Welcome
                // This reads the stored value once, when the first route is picked; later changes
                // reach the screen through `paired` and the effect below.
                !store.paired.value -> Route.Pair
                !store.setupSeen -> Route.Setup
                else -> Route.Main
            },
        )
    }

    // Losing the pairing sends Setup and Main back to Pair.
    LaunchedEffect(paired) {
        // This reruns whenever `paired` changes, including the first composition. Welcome,
        // HowItWorks, Pair and Scan are left alone.
        if (!paired && (route.value == Route.Setup || route.value == Route.Main)) route.value = Route.Pair
    }

    // Leaving onboarding marks the user onboarded.
    fun goToPairing() {
        store.onboarded = true
        route.value = Route.Pair
    }

    // Finishing setup marks it as seen.
    fun goToMain() {
        store.setupSeen = true
        route.value = Route.Main
    }

    when (route.value) {
        Route.Welcome -> {
            WelcomeScreen(
                onNext = { route.value = Route.HowItWorks },
                onSkip = { goToPairing() },
            )
        }
        Route.HowItWorks -> {
            BackHandler { route.value = Route.Welcome }
            HowItWorksScreen(
                onNext = { route.value = Route.BeforeStart },
                onScanQr = { goToPairing() },
            )
        }
        Route.BeforeStart -> {
            BackHandler { route.value = Route.HowItWorks }
            BeforeStartScreen(onDone = { goToPairing() })
        }
        // System back here gets the activity's default handling instead of moving to another
        // route.
        Route.Pair -> {
            // No back handler here.
            PairScreen(
                onScanQr = { route.value = Route.Scan },
                onConnected = { route.value = Route.Setup },
            )
        }
        Route.Scan -> {
            BackHandler { route.value = Route.Pair }
            ScanScreen(
                onBack = { route.value = Route.Pair },
                onPaired = { route.value = Route.Setup },
            )
        }
        Route.Setup -> {
            // No back handler here.
            SetupScreen(
                onDone = { goToMain() },
            )
        }
        // Reopening Setup from Main sets `setupSeen` again when it finishes, which changes
        // nothing.
        Route.Main -> MainScreen(
            onSetup = { route.value = Route.Setup },
        )
    }
}
