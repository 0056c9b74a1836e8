/*
 * Names the two audio servers a reciter's files can come from.
 */
package com.norvefen.hady.audio

enum class AudioCdn { ISLAMIC_NETWORK, EVERY_AYAH }
