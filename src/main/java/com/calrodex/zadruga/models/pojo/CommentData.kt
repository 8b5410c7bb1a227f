/*
 * Builds a comment tied to a News item from one delimited string.
 */
package com.calrodex.zadruga.models.pojo

import com.calrodex.zadruga.models.News
import java.util.Date

class CommentData(simpleComment: String, val news: News) {
    var username: String
    var message: String
    var date: Date

    init {
        // Kotlin's String split is literal, so "a[::]hi[::]1000" gives user a, message hi, date
        // 1000 ms after epoch; fewer parts or non-numbers throw.
        val list = simpleComment.split("[::]")
        username = list[0]
        message = list[1]
        date = Date(list[2].toLong())
    }
}
