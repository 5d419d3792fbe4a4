@file:JvmName("IntroSpecKt")

package tv.galremex.app

import kotlin.math.max
import kotlin.math.min

internal fun Float.clamp01() = min(1f, max(0f, this))
