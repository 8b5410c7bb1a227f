package com.calrodex.zadruga.services

import android.os.Handler
import android.os.Looper
import com.calrodex.zadruga.helpers.Constants
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import java.lang.reflect.Type
import java.util.Date
import java.util.concurrent.Executor

/**
 * Builds the Retrofit services. Calls declared as Call<String> get the body as plain text; the
 * other bodies go through Gson, which reads the API's dates as epoch milliseconds. Callbacks run on
 * the main thread, since the callers touch their views there.
 */
object ServiceGenerator {

    /**
     * A system property naming another API address (such as a local server) than
     * Constants.BASE_URL.
     */
    const val API_URL_PROPERTY = "zadruga.api.url"

    private val httpClient = OkHttpClient()

    private val mainThread = Executor { Handler(Looper.getMainLooper()).post(it) }

    private val gson = GsonBuilder().registerTypeAdapter(Date::class.java, JsonDateTypeAdapter()).create()

    fun <S> createService(serviceClass: Class<S>): S {
        return Retrofit.Builder()
            .baseUrl(System.getProperty(API_URL_PROPERTY) ?: Constants.BASE_URL)
            .client(httpClient)
            .callbackExecutor(mainThread)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(serviceClass)
    }

    /**
     * Turns the API's dates, epoch milliseconds, into java.util.Date and back.
     */
    class JsonDateTypeAdapter : JsonSerializer<Date>, JsonDeserializer<Date> {
        override fun serialize(src: Date, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
            return JsonPrimitive(src.time)
        }

        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Date {
            return Date(json.asLong)
        }
    }
}
