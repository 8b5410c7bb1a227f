/*
 * Plain holder of an advert's link, image and message strings.
 */
package com.calrodex.zadruga.models.pojo

class Advert(var link: String, var image: String, var message: String)
