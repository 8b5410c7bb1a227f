/*
 * Mutable holder whose nullable fields carry a news item, news lists, headlines, two bonus lists,
 * settings and a message; all start null, and counters start at zero.
 */
package com.calrodex.zadruga.models

import com.calrodex.zadruga.models.pojo.ApiSettings

class Data {
    var results: Int = 0
    var millis: Long = 0

    var news: News? = null
    var newsList: ArrayList<News>? = null
    var headlines: ArrayList<News>? = null


    var bonusList1: ArrayList<News>? = null
    var bonusList2: ArrayList<News>? = null

    var settings: ApiSettings? = null
    var message: String? = null
}
