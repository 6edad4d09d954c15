/*
 * Provides the app's Compose look: three variable-font families, a Material 3 light theme, and
 * small building blocks for text, stroked icons, striped fills, a logo badge, capsule buttons and
 * tags. Most text helpers go through Label, which turns integer sizes and weights and relative
 * tracking and line height into Compose units. Screen pairs the default content color with a
 * matching system bar style, so text and status or navigation icons stay readable on a dark or
 * light backdrop. Colors come from Palette.
 */
package com.ixrovio.android.ui

import android.graphics.Color.TRANSPARENT
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.LocalActivity
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.TextUnit
import com.ixrovio.android.R

/**
 * Each family registers weights 400, 500 and 600 from one resource. Each entry also sets the
 * matching wght axis, so the variable font actually draws at that weight rather than only being
 * labeled with it.
 */
val Inter = variableFont(R.font.inter)
val InterTight = variableFont(R.font.inter_tight)
val Mono = variableFont(R.font.jetbrains_mono)

/**
 * A plain base style: 14sp Inter in the ink color, for places that take a TextStyle instead of
 * calling Label.
 */
val BodyStyle = TextStyle(color = Palette.ink, fontSize = 14.sp, fontFamily = Inter)

/**
 * The opt-in is needed because variationSettings on Font is marked with ExperimentalTextApi.
 */
@OptIn(ExperimentalTextApi::class)
private fun variableFont(resource: Int) = FontFamily(
    listOf(400, 500, 600).map { weight ->
        Font(resource, FontWeight(weight), variationSettings = FontVariation.Settings(FontVariation.weight(weight)))
    },
)

@Composable
fun YourSmsTheme(content: @Composable () -> Unit) {
    // Setting surfaceContainerHigh to white keeps surfaces drawn with that role plain white
    // instead of a tinted tone.
    val colors = lightColorScheme(
        primary = Palette.ink,
        onPrimary = Color.White,
        surface = Color.White,
        onSurface = Palette.ink,
        onSurfaceVariant = Palette.graphite,
        error = Palette.redText,
        surfaceContainerHigh = Color.White,
    )
    // Starts from the typography already in scope: an enclosing theme's, or Material defaults.
    // Only the four styles below change; all others keep their default family.
    val type = MaterialTheme.typography
    MaterialTheme(
        colorScheme = colors,
        typography = type.copy(
            bodyLarge = type.bodyLarge.copy(fontFamily = Inter),
            bodyMedium = type.bodyMedium.copy(fontFamily = Inter),
            labelLarge = type.labelLarge.copy(fontFamily = Inter, fontWeight = FontWeight(500)),
            headlineSmall = type.headlineSmall.copy(fontFamily = InterTight, fontWeight = FontWeight(600)),
        ),
        content = content,
    )
}

/** Renders [content] over an edge-to-edge canvas with status/navigation icons matched to the backdrop. */
@Composable
fun Screen(onDark: Boolean, content: @Composable () -> Unit) {
    // Runs before the content so the bar style matches the same onDark value that picks the
    // content color.
    SystemBars(onDark)
    // With onDark true, Text calls that leave color unspecified, including Label's default, draw
    // white. Otherwise they draw ink.
    CompositionLocalProvider(LocalContentColor provides if (onDark) Color.White else Palette.ink) {
        content()
    }
}

/** Forces a dark ink content color over a light backdrop. */
@Composable
fun OnLight(content: @Composable () -> Unit) {
    // Changes only the content color, not the system bars. This suits a light panel inside a dark
    // Screen.
    CompositionLocalProvider(LocalContentColor provides Palette.ink) { content() }
}

@Composable
private fun SystemBars(onDark: Boolean) {
    // Quietly does nothing when there is no activity or it is not a ComponentActivity, since
    // enableEdgeToEdge needs one.
    val activity = LocalActivity.current as? ComponentActivity ?: return
    // SideEffect runs after every successful composition, so the bars follow the latest onDark
    // value.
    SideEffect {
        // Both bars share one style with transparent scrims. dark gives light icons; light gives
        // dark icons.
        val style = if (onDark) SystemBarStyle.dark(TRANSPARENT) else SystemBarStyle.light(TRANSPARENT, TRANSPARENT)
        activity.enableEdgeToEdge(statusBarStyle = style, navigationBarStyle = style)
    }
}

/** Text with the app's font defaults, ellipsized on overflow. */
@Composable
fun Label(
    text: String,
    modifier: Modifier = Modifier,
    size: Int = 14,
    weight: Int = 400,
    color: Color = Color.Unspecified,
    family: FontFamily? = Inter,
    tracking: Double = 0.0,
    lineHeight: Double? = null,
    align: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
) {
    // lineHeight is a multiple of size: Title's 1.1 at 40sp gives 44sp, and null leaves it
    // unspecified. tracking is in em, so it scales with size: Eyebrow's 0.12 at 12sp is about
    // 1.44sp, and Title's -0.03 at 32sp is -0.96sp.
    Text(
        text = text,
        modifier = modifier,
        fontSize = size.sp,
        fontWeight = FontWeight(weight),
        fontFamily = family,
        color = color,
        letterSpacing = tracking.em,
        lineHeight = lineHeight?.let { (size * it).sp } ?: TextUnit.Unspecified,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
        textAlign = align,
    )
}

/** Tight-tracked display heading set in InterTight. */
@Composable
fun Title(text: String, size: Int, modifier: Modifier = Modifier, color: Color = Color.Unspecified) =
    Label(
        text, modifier, size, weight = 600, color = color,
        family = InterTight, tracking = if (size >= 28) -0.03 else -0.02, lineHeight = 1.1,
    )

/**
 * Kotlin's uppercase() does not depend on the locale, so the eyebrow text reads the same on every
 * device.
 */
@Composable
fun Eyebrow(text: String, color: Color, modifier: Modifier = Modifier) =
    Label(text.uppercase(), modifier, size = 12, weight = 500, color = color, tracking = 0.12)

/** Paints an SVG path data string (24×24 viewBox) with stroke styling, resized to [size]. */
@Composable
fun StrokeIcon(path: String, size: Dp, color: Color, modifier: Modifier = Modifier, width: Float = 1.9f) {
    // Keyed on the path string, so the SVG data is parsed into a Path only when the string
    // changes, not on every recomposition.
    val parsed = remember(path) { PathParser().parsePathString(path).toPath() }
    Canvas(modifier.size(size)) {
        // The factor comes from the canvas width alone, so a non-square modifier scales by width.
        // For example, 20dp at density 2 is 40px, giving a factor of about 1.67. The stroke width
        // is in viewBox units, so 1.9 draws at about 3.2px.
        scale(this.size.width / 24f, Offset.Zero) {
            drawPath(parsed, color, style = Stroke(width, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
    }
}

/**
 * A repeating diagonal stripe brush alternating [first] and [second] bands, each [width] wide.
 */
@Composable
fun stripes(first: Color, second: Color, width: Dp): Brush {
    // One period is a first band plus a second band, in pixels: 6dp at density 3 gives 36px.
    val period = with(LocalDensity.current) { (width * 2).toPx() }
    // The gradient runs along the diagonal, and the vector (step, step) has length step×√2.
    // Dividing by 1.4142 therefore makes one tile exactly one period long: 36px gives a step of
    // about 25.46.
    val step = period / 1.4142f // 45deg repeating-linear-gradient advance
    // The paired stops at 0.5 make a hard edge with no blending. Repeated tiles the pattern beyond
    // the end point.
    return Brush.linearGradient(
        colorStops = arrayOf(0f to first, 0.5f to first, 0.5f to second, 1f to second),
        start = Offset.Zero,
        end = Offset(step, step),
        tileMode = TileMode.Repeated,
    )
}

/**
 * The shadow comes before size and background, so it is cast by the circle outline around the
 * white disc.
 */
@Composable
fun LogoBadge(size: Dp = 48.dp) = Box(
    Modifier
        .shadow(10.dp, CircleShape)
        .size(size)
        .background(Color.White, CircleShape),
    contentAlignment = Alignment.Center,
) {
    // The logo fills 69% by 63% of the badge, so 48dp gives about 33.1 by 30.2dp. A null
    // description marks it as decorative for accessibility.
    Image(
        painter = painterResource(R.drawable.logo),
        contentDescription = null,
        modifier = Modifier.size(size * 0.69f, size * 0.63f),
    )
}

/**
 * A full-capsule button laying out [content] in a vertically centered row.
 */
@Composable
fun PillButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    background: Color = Color.White,
    border: Color? = null,
    height: Dp = 56.dp,
    enabled: Boolean = true,
    glow: Boolean = false,
    arrangement: Arrangement.Horizontal = Arrangement.Center,
    content: @Composable RowScope.() -> Unit,
) = Row(
    modifier
        .then(if (glow) Modifier.shadow(14.dp, CircleShape, ambientColor = Palette.green, spotColor = Palette.green) else Modifier)
        .height(height)
        .clip(CircleShape)
        .background(background)
        .then(if (border != null) Modifier.border(1.dp, border, CircleShape) else Modifier)
        .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
    horizontalArrangement = arrangement,
    verticalAlignment = Alignment.CenterVertically,
    content = content,
)

/**
 * The background is applied before the padding, so the capsule covers the padding as well. One
 * line with ellipsis keeps a long tag from wrapping.
 */
@Composable
fun Tag(text: String, background: Color, color: Color, modifier: Modifier = Modifier) =
    Label(
        text, modifier
            .background(background, CircleShape)
            .padding(horizontal = 11.dp, vertical = 5.dp),
        size = 13, weight = 500, color = color, maxLines = 1,
    )
