/*
 * Plain mutable pair of an issue id and its message text.
 */
package com.calrodex.zadruga.models.pojo

class Issue(var id: String, var message: String)
