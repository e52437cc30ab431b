/*
 * Maps a "Live" link state to "Live link"; other states pass through.
 */
@file:JvmName("HomeScreenKt")

package com.pelmerel.yardflow360

fun Repo.ssoLabel(): String = if (sseState == "Live") "Live link" else sseState
