/*
 * Mutable holder of a social network's logo, link and message strings.
 */
package com.calrodex.zadruga.models.pojo

class SocialNetwork(var logo: String, var link: String, var message: String)
