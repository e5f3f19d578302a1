/*
 * Supplies the app's Material 3 light theme: a fixed colour scheme wrapped around whatever content
 * it is given.
 */
package eu.belvinex.malichgo.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The colours of res/values/colors.xml.
private val colors = lightColorScheme(primary = Color(0xFF6200EE), secondary = Color(0xFF018786), tertiary = Color(0xFF3700B3))

@Composable
fun MalichgoTheme(content: @Composable () -> Unit) = MaterialTheme(colorScheme = colors, content = content)
