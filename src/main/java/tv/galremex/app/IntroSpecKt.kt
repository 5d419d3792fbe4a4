@file:JvmName("IntroSpecKt")

package tv.galremex.app

import kotlin.math.max
import kotlin.math.min

private fun clamp01(x: Float) = min(1f, max(0f, x))
