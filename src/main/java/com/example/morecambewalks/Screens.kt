/*
 * Builds the menu screens other than the map, each inside Page, which adds the back header and
 * padding. Requests go through OkHttp's enqueue, and each callback hands its result to the
 * screen's rememberCoroutineScope, so state changes and toasts run on the main thread rather than
 * OkHttp's thread. The walk selector fetches the list of walks on entry. A tap on a walk loads its
 * points and features and passes them to applyLoadedWalkRoute. Registration and privacy settings
 * post the device id with a name or a group code. The history screen lists past walks and fetches
 * one walk's points when tapped, and the symbol key is static.
 */
package com.example.morecambewalks

import android.graphics.Color
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import org.osmdroid.util.GeoPoint

/**
 * GETs the url; OkHttp answers on its own thread, so the failure or the body is handled through the scope.
 */
private fun OkHttpClient.get(url: String, scope: CoroutineScope, onFailure: () -> Unit, onBody: (String) -> Unit) =
    newCall(Request.Builder().url(url).build()).enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            scope.launch { onFailure() }
        }
        override fun onResponse(call: Call, response: Response) {
            // The body is read here, on OkHttp's thread, because string() blocks. Any HTTP status
            // reaches onBody, and only transport failures reach onFailure. A missing body becomes
            // an empty string, which the JSON parsing in the callers rejects.
            val body = response.body?.string() ?: ""
            scope.launch { onBody(body) }
        }
    })

/**
 * Draws the header first, then the content inside a padded column, so every screen here has the
 * back button at its top.
 */
@Composable
private fun Page(title: String, currentScreen: MutableState<AppScreen>, content: @Composable () -> Unit) {
    Surface(Modifier.fillMaxSize()) {
        Column {
            ScreenHeader(title, currentScreen)
            Column(Modifier.padding(16.dp)) { content() }
        }
    }
}

@Composable
fun WalkSelectorScreen(
    client: OkHttpClient,
    currentScreen: MutableState<AppScreen>,
    loadedRoutePoints: MutableState<List<RoutePoint>>,
    zoomToRouteTrigger: MutableIntState
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Empty until the fetch returns, and it stays empty if the fetch fails.
    val availableWalks = remember { mutableStateOf<List<WalkRouteSummary>>(emptyList()) }

    LaunchedEffect(Unit) {
        client.get("${BuildConfig.BASE_URL}/api/walks", scope, { showFetchWalksFailure(context) }) { body ->
            try {
                val arr = JSONArray(body)
                storeFetchedWalks(List(arr.length()) { i ->
                    val obj = arr.getJSONObject(i)
                    // optString gives an empty string when func is absent. A missing id, name or
                    // distance throws, and the whole list is reported as a parse error.
                    WalkRouteSummary(obj.getInt("id"), obj.getString("name"), obj.getDouble("distance").toFloat(), obj.optString("func"))
                }, availableWalks)
            } catch (e: Exception) {
                showWalksParseError(context)
            }
        }
    }

    // This is a local function, so it shares this screen's client, scope and context. The route is
    // rejected whole if any point or feature lacks coordinates or any feature lacks an icon. A
    // missing note becomes an empty string.
    fun loadWalk(walk: WalkRouteSummary) {
        client.get("${BuildConfig.BASE_URL}/api/walks/${walk.id}", scope, { showRouteLoadFailure(context) }) { body ->
            try {
                val json = JSONObject(body)
                val pointsArr = json.getJSONArray("points")
                val featuresArr = json.getJSONArray("features")
                val points = List(pointsArr.length()) { i ->
                    val p = pointsArr.getJSONObject(i)
                    RoutePoint(GeoPoint(p.getDouble("latitude"), p.getDouble("longitude")), p.optString("note"))
                }
                val features = List(featuresArr.length()) { i ->
                    val f = featuresArr.getJSONObject(i)
                    FeaturePoint(GeoPoint(f.getDouble("latitude"), f.getDouble("longitude")), f.getString("icon"))
                }
                // The distance passed on comes from the list summary, not from the route response.
                applyLoadedWalkRoute(points, features, walk.name, walk.id, walk.distance.toDouble(), context,
                    loadedRoutePoints, currentScreen, zoomToRouteTrigger)
            } catch (e: Exception) {
                showRouteLoadFailure(context)
            }
        }
    }

    Page("Choose a walk", currentScreen) {
        LazyColumn {
            items(availableWalks.value) { walk ->
                Column(Modifier.fillMaxWidth().clickable { loadWalk(walk) }.padding(vertical = 12.dp)) {
                    Text(walk.name, style = MaterialTheme.typography.titleMedium)
                    // The distance is shown to one decimal place, so 4.04 appears as "4.0 miles".
                    Text(String.format("%.1f miles", walk.distance))
                }
                HorizontalDivider()
            }
        }
    }
}

@Composable
fun RegistrationScreen(client: OkHttpClient, currentScreen: MutableState<AppScreen>) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts from the stored name so the user can edit it.
    val name = remember { mutableStateOf(TrackingManager.userName) }
    val isSubmitting = remember { mutableStateOf(false) }
    Page("Register", currentScreen) {
        OutlinedTextField(name.value, { name.value = it }, label = { Text("Your name") })
        // The button is disabled once a request is sent, so a second tap cannot send another.
        // RegistrationCallback receives isSubmitting and a callback that returns to the map. The
        // name is trimmed before it is posted.
        Button(enabled = !isSubmitting.value, onClick = {
            isSubmitting.value = true
            val form = FormBody.Builder().add("device_id", TrackingManager.deviceId).add("name", name.value.trim()).build()
            client.newCall(Request.Builder().url("${BuildConfig.BASE_URL}/api/register").post(form).build())
                .enqueue(RegistrationCallback(scope, context, isSubmitting) { currentScreen.value = AppScreen.Map })
        }) { Text("Register my name") }
    }
}

@Composable
fun PrivacySettingsScreen(client: OkHttpClient, currentScreen: MutableState<AppScreen>) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Edits stay local. TrackingManager.groupCode changes only after the server accepts the code.
    val groupCode = remember { mutableStateOf(TrackingManager.groupCode) }
    // GetContent returns null when the user backs out, which leaves the current chime unchanged.
    val chimePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { TrackingManager.customChimeUri = it.toString() }
    }
    Page("Privacy settings", currentScreen) {
        Text("Group code: you see, and are seen by, only the walkers who use the same code.")
        OutlinedTextField(groupCode.value, { groupCode.value = it }, label = { Text("Group code") })
        Button(onClick = {
            val code = groupCode.value.trim()
            val form = FormBody.Builder().add("device_id", TrackingManager.deviceId).add("group_code", code).build()
            client.newCall(Request.Builder().url("${BuildConfig.BASE_URL}/api/subscribe").post(form).build()).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    scope.launch { showSubscriptionFailedToast(context) }
                }
                override fun onResponse(call: Call, response: Response) {
                    // The body is never read, so the response is closed at once. isSuccessful
                    // checks only the status code, which stays available after closing.
                    response.close()
                    scope.launch {
                        // A 2xx status saves the trimmed code and confirms it. Any other status,
                        // or a transport failure, shows the same failure toast.
                        if (response.isSuccessful) {
                            TrackingManager.groupCode = code
                            showMessageToast(context, "Joined group $code")
                        } else {
                            showSubscriptionFailedToast(context)
                        }
                    }
                }
            })
        }) { Text("Join group") }
        Row(Modifier.padding(top = 24.dp).clickable { chimePicker.launch("audio/*") }, verticalAlignment = Alignment.CenterVertically) {
            Image(painterResource(R.drawable.chime), "Chime", Modifier.size(40.dp))
            // Once a chime is picked, the stored uri string itself is shown.
            Text(if (TrackingManager.customChimeUri == null) "Choose a waypoint chime" else "Chime: ${TrackingManager.customChimeUri}",
                Modifier.padding(start = 12.dp))
        }
    }
}

@Composable
fun SymbolKeyScreen(currentScreen: MutableState<AppScreen>) {
    @Composable
    fun Entry(symbol: @Composable () -> Unit, meaning: String) {
        // Each symbol sits in a fixed 40 dp box, so the meanings line up whatever the symbol's
        // size.
        Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(40.dp), contentAlignment = Alignment.Center) { symbol() }
            Text(meaning, Modifier.padding(start = 12.dp))
        }
    }
    @Composable
    fun Dot(color: Int) = Box(Modifier.size(24.dp).background(androidx.compose.ui.graphics.Color(color), CircleShape))
    Page("Symbol key", currentScreen) {
        listOf(
            R.drawable.start to "Start of the walk",
            R.drawable.cheq to "Finish of the walk",
            R.drawable.bus to "Bus stop",
            R.drawable.view to "Viewpoint",
            R.drawable.chime to "Waypoint chime: a note is spoken here"
        ).forEach { (icon, meaning) -> Entry({ Image(painterResource(icon), null, Modifier.size(32.dp)) }, meaning) }
        Entry({ Dot(WALKER_COLOR) }, "You")
        // This orange is only a sample; each real walker is drawn in the colour string the server
        // gives them.
        Entry({ Dot(Color.rgb(230, 120, 0)) }, "Another walker in your group, in their colour; faded when not seen lately")
    }
}

@Composable
fun MyHistoryScreen(client: OkHttpClient, currentScreen: MutableState<AppScreen>) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts as true so the spinner shows at once. HistoryCallback receives this state along with
    // historyList.
    val isLoading = remember { mutableStateOf(true) }
    val historyList = remember { mutableStateOf<List<HistorySummary>>(emptyList()) }
    LaunchedEffect(Unit) {
        client.newCall(Request.Builder().url("${BuildConfig.BASE_URL}/api/history?device_id=${TrackingManager.deviceId}").build())
            .enqueue(HistoryCallback(scope, context, isLoading, historyList))
    }
    Page("My history", currentScreen) {
        // The spinner is drawn above the list, not in its place.
        if (isLoading.value) CircularProgressIndicator()
        LazyColumn {
            items(historyList.value) { walk ->
                Column(Modifier.fillMaxWidth().clickable {
                    // Each tap requests that walk's points by device id and walk number.
                    // WalkPointsCallback receives a callback that switches to the map.
                    val url = "${BuildConfig.BASE_URL}/api/history/points?device_id=${TrackingManager.deviceId}&walk_number=${walk.walk_number}"
                    client.newCall(Request.Builder().url(url).build())
                        .enqueue(WalkPointsCallback(scope, context) { currentScreen.value = AppScreen.Map })
                }.padding(vertical = 12.dp)) {
                    Text("Walk ${walk.walk_number}", style = MaterialTheme.typography.titleMedium)
                    Text("Last point ${walk.last_point}, ${walk.point_count} points")
                }
                HorizontalDivider()
            }
        }
    }
}
