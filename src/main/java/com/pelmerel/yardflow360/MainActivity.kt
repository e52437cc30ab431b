/*
 * Finds a building's name by id in repo data, else empty.
 */
package com.pelmerel.yardflow360

fun Repo.buildingName(id: String): String = data?.objects("buildings")?.firstOrNull { it.optString("id") == id }?.optString("name").orEmpty()
