/*
 * One titled guide section whose steps are a single text block.
 */
package sbs.bluetech.lostguard

internal data class NetworkLockGuideSection(val title: String, val steps: String)
