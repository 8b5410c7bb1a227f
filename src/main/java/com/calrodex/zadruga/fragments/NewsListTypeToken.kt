/*
 * Gson type token that turns the stored news JSON into a list.
 */
package com.calrodex.zadruga.fragments

import com.calrodex.zadruga.models.News
import com.google.gson.reflect.TypeToken

internal class NewsListTypeToken : TypeToken<List<News?>?>()
