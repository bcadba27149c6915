/*
 * Value type for a named scenario with a unit, integer settings, a copy flag and from/to values.
 */
package us.evnodex.vkdb.android

internal data class Scenario(
    val name: String,
    val unit: String,
    val storage: Int = 0,
    val arith: Int = 0,
    val packing: Int = 0,
    val copy: Boolean = false,
    val from: Int = 0,
    val to: Int = 0,
)
