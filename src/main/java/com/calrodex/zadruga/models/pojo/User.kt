/*
 * Mutable location holder; latitude and longitude are stored as strings, not numbers.
 */
package com.calrodex.zadruga.models.pojo

class User(var country: String, var city: String, var latitude: String, var longitude: String)
