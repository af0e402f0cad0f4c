/*
 * Builds the app's top-level screen: a modal navigation drawer wrapped around whichever screen
 * currentScreen names, starting on the map. The shared OkHttpClient, drawer state, screen choice,
 * loaded route and zoom counter are created once here and passed down, so child screens switch
 * screens or ask the map to zoom by writing to them. On first composition it copies the stored
 * user name and the device id into TrackingManager and reloads persisted points. When the device
 * id equals the build's admin id, the drawer also offers a server restart and an export of the
 * recorded track under a new name, entered in a dialog.
 */
package com.example.morecambewalks

import android.content.Context
import android.provider.Settings
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/**
 * Passes content to MaterialTheme with its defaults, overriding no colours, shapes or typography.
 */
@Composable
fun MorecambeWalksTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}

@Composable
fun MainScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so that every recomposition, and every screen it is passed to, uses the same
    // client instance and its shared connection pool.
    val client = remember { OkHttpClient() }
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val currentScreen = remember { mutableStateOf(AppScreen.Map) }
    val loadedRoutePoints = remember { mutableStateOf<List<RoutePoint>>(emptyList()) }
    // This is a counter rather than a flag, because each increment gives the map's LaunchedEffect
    // a new key, so the same route can be zoomed to again. A value of 0 means no zoom has been
    // asked for yet.
    val zoomToRouteTrigger = remember { mutableIntStateOf(0) }
    val showExportDialog = remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once each time MainScreen enters composition. A stored name
    // replaces TrackingManager's name. The device id is filled only while blank and becomes an
    // empty string if the platform returns null.
    LaunchedEffect(Unit) {
        context.getSharedPreferences("morecambe_prefs", Context.MODE_PRIVATE).getString("user_name", null)
            ?.let { TrackingManager.userName = it }
        if (TrackingManager.deviceId.isBlank()) {
            TrackingManager.deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        }
        TrackingManager.loadPersistedPoints(context)
    }

    // Gestures are enabled only while the drawer is open, so a swipe can close it but cannot open
    // it. Opening goes through the map's Menu button, which calls drawerState.open.
    ModalNavigationDrawer(
        drawerState = drawerState,
        gesturesEnabled = drawerState.isOpen,
        drawerContent = {
            ModalDrawerSheet {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Image(painterResource(R.drawable.app_logo), null, Modifier.size(48.dp))
                    Text(stringResource(R.string.app_name), Modifier.padding(start = 12.dp), style = MaterialTheme.typography.titleLarge)
                }
                // Each entry sets currentScreen and closes the drawer in a coroutine from this
                // screen's scope. The entry whose screen is current is drawn as selected.
                listOf(
                    AppScreen.WalkSelector to "Choose a walk",
                    AppScreen.PrivacySettings to "Privacy settings",
                    AppScreen.Registration to "Register",
                    AppScreen.SymbolKey to "Symbol key",
                    AppScreen.MyHistory to "My history"
                ).forEach { (screen, label) ->
                    NavigationDrawerItem(label = { Text(label) }, selected = currentScreen.value == screen, onClick = {
                        currentScreen.value = screen
                        scope.launch { closeDrawer(drawerState) }
                    })
                }
                // These admin items appear only when this device's id equals
                // BuildConfig.ADMIN_DEVICE_ID. The restart is launched on Dispatchers.IO, off the
                // main thread.
                if (TrackingManager.deviceId == BuildConfig.ADMIN_DEVICE_ID) {
                    NavigationDrawerItem(label = { Text("Restart server") }, selected = false, onClick = {
                        scope.launch { closeDrawer(drawerState) }
                        scope.launch(Dispatchers.IO) { restartServer(client, context) }
                    })
                    // This item only opens the dialog below. The request itself is sent from the
                    // dialog's confirm button.
                    NavigationDrawerItem(label = { Text("Export walk") }, selected = false, onClick = {
                        scope.launch { closeDrawer(drawerState) }
                        showExportDialog.value = true
                    })
                }
            }
        }
    ) {
        // Every screen except the map leaves composition when another is chosen, so its remembered
        // state is dropped and its LaunchedEffect(Unit) fetches run again on the next visit.
        when (currentScreen.value) {
            AppScreen.Map -> MapScreen(client, drawerState, currentScreen, zoomToRouteTrigger)
            AppScreen.WalkSelector -> WalkSelectorScreen(client, currentScreen, loadedRoutePoints, zoomToRouteTrigger)
            AppScreen.PrivacySettings -> PrivacySettingsScreen(client, currentScreen)
            AppScreen.Registration -> RegistrationScreen(client, currentScreen)
            AppScreen.SymbolKey -> SymbolKeyScreen(currentScreen)
            AppScreen.MyHistory -> MyHistoryScreen(client, currentScreen)
        }
        // The dialog is composed on top of the current screen while the flag is set. Because
        // newName is remembered inside this if, it starts empty each time the dialog opens.
        // Confirm hides the dialog first, then runs exportWalk on Dispatchers.IO, which suits its
        // blocking execute call. An empty name is sent as it stands.
        if (showExportDialog.value) {
            val newName = remember { mutableStateOf("") }
            AlertDialog(
                onDismissRequest = { showExportDialog.value = false },
                title = { Text("Export walk") },
                text = { OutlinedTextField(newName.value, { newName.value = it }, label = { Text("New walk name") }) },
                confirmButton = {
                    TextButton(onClick = {
                        showExportDialog.value = false
                        scope.launch(Dispatchers.IO) { exportWalk(client, context, newName.value) }
                    }) { Text("Export") }
                },
                dismissButton = { TextButton(onClick = { showExportDialog.value = false }) { Text("Cancel") } }
            )
        }
    }
}

/**
 * Heading row of every screen other than the map: the app_back button returns to the map.
 */
@Composable
fun ScreenHeader(title: String, currentScreen: MutableState<AppScreen>) {
    Row(Modifier.padding(top = 32.dp, start = 8.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The back button only sets currentScreen to Map; the screen being left keeps no state.
        IconButton(onClick = { currentScreen.value = AppScreen.Map }) {
            Image(painterResource(R.drawable.app_back), "Back", Modifier.size(32.dp))
        }
        Text(title, style = MaterialTheme.typography.titleLarge)
    }
}
