/*
 * Suspends until the given navigation drawer finishes its close animation.
 */
package com.example.morecambewalks

import androidx.compose.material3.DrawerState

suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
