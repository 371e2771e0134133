@file:JvmName("CatMessagingServiceKt")

package co.rennozo.push

/**
 * Yields null when either value is null, so callers can chain ?: for the missing case.
 */
inline fun <A, B, R : Unit> ifNotNull(a: A?, b: B?, code: (A, B) -> R): Unit? = if (a != null && b != null) code(a, b) else null
