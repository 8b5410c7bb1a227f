/*
 * Carries one article between screens. writeToParcel and the private Parcel constructor must keep
 * the same field order, because each reads back exactly what the other wrote. CREATOR is how
 * Android rebuilds an item from a Parcel. The nullable id and date go through writeValue so that
 * null survives the round trip, while strings and lists that read back as null become empty ones.
 */
package com.calrodex.zadruga.models

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

/**
 * One article, as the API sends it inside Data and a push message sends it as JSON. Gson builds it
 * through the no-argument constructor, so every field keeps its default when the JSON leaves it
 * out. Intents carry it as the "single_news" extra. Two items with the same id are equal.
 */
class News() : Parcelable {
    var id: Long? = null
    var title: String = ""
    var source: String = ""
    var date: Date? = null
    var image: String = ""
    var images: MutableList<String> = ArrayList()
    var videos: MutableList<String> = ArrayList()
    var link: String = ""
    var intro: String = ""
    var articleParts_2: List<String> = ArrayList()
    // "user[::]message[::]millis"
    var simpleComments: MutableList<String> = ArrayList()
    var tags: List<String> = ArrayList()
    var recommended: Boolean = false
    var scCount: Int = 0
    var region: String = ""

    /**
     * Reads in the order writeToParcel writes, so a new field must go into the same place in both.
     */
    private constructor(parcel: Parcel) : this() {
        id = parcel.readValue(Long::class.java.classLoader) as Long?
        title = parcel.readString() ?: ""
        source = parcel.readString() ?: ""
        // The date travels as its epoch milliseconds, or as null when unset, and comes back as a
        // new Date.
        date = (parcel.readValue(Long::class.java.classLoader) as Long?)?.let { Date(it) }
        image = parcel.readString() ?: ""
        images = parcel.createStringArrayList() ?: ArrayList()
        videos = parcel.createStringArrayList() ?: ArrayList()
        link = parcel.readString() ?: ""
        intro = parcel.readString() ?: ""
        articleParts_2 = parcel.createStringArrayList() ?: ArrayList()
        simpleComments = parcel.createStringArrayList() ?: ArrayList()
        tags = parcel.createStringArrayList() ?: ArrayList()
        // recommended travels as the int 1 or 0.
        recommended = parcel.readInt() == 1
        scCount = parcel.readInt()
        region = parcel.readString() ?: ""
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeString(title)
        parcel.writeString(source)
        parcel.writeValue(date?.time)
        parcel.writeString(image)
        parcel.writeStringList(images)
        parcel.writeStringList(videos)
        parcel.writeString(link)
        parcel.writeString(intro)
        parcel.writeStringList(articleParts_2)
        parcel.writeStringList(simpleComments)
        parcel.writeStringList(tags)
        parcel.writeInt(if (recommended) 1 else 0)
        parcel.writeInt(scCount)
        parcel.writeString(region)
    }

    override fun describeContents(): Int = 0

    /**
     * Only the id counts, so two items whose ids are both null are equal.
     */
    override fun equals(other: Any?): Boolean = other is News && other.id == id

    /**
     * Agrees with equals: equal ids give equal hashes, and a null id hashes to 0.
     */
    override fun hashCode(): Int = id?.hashCode() ?: 0

    companion object CREATOR : Parcelable.Creator<News> {
        override fun createFromParcel(parcel: Parcel): News = News(parcel)

        override fun newArray(size: Int): Array<News?> = arrayOfNulls(size)
    }
}
