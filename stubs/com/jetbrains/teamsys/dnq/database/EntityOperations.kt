// Stand-in for the maker's entity layer: entity helpers for Java callers.
package com.jetbrains.teamsys.dnq.database

object EntityOperations {
    @JvmStatic
    fun equals(a: Any?, b: Any?) = a == b
}
