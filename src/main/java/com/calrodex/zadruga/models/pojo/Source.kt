/*
 * Mutable holder of a source value with its display text and icon.
 */
package com.calrodex.zadruga.models.pojo

class Source(var source: String, var display: String, var icon: String)
