/*
 * Mutable settings holder: on/off switches, a version code, error screen text with button action
 * URL, social networks, an advert, stream and source strings, tags and website.
 */
package com.calrodex.zadruga.models.pojo

class ApiSettings(var enabled: Boolean, var adsEnabled: Boolean, var commentsEnabled: Boolean,
                  var versionCode: Int, var errorMessage: String, var errorButtonText: String,
                  var errorButtonActionUrl: String, var socialNetworks: ArrayList<SocialNetwork>,
                  var advert: Advert, public var streamUrl: String, public var sourcesJson: String,
                  var popularTags: ArrayList<String>, var website: String)
