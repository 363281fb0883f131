/*
 * Carries one notification's sender profile and team details, linked post, comment and reply ids,
 * type code and time, plus loading, load-more and empty-result flags; isItNotification starts
 * true.
 */
package com.ixsatia.goat.model

/**
 * Every property has a default, so an argument-free constructor exists.
 */
data class ModelNotification(
     var id: String = "",
     var from_user_id: String = "",
     var from_user_profile: String = "",
     var from_user_team_image: String = "",
     var from_user_team_name: String = "",
     var notification: String = "",
     var post_id: String = "",
     var type: Int = 0,
     var time: com.google.firebase.Timestamp = com.google.firebase.Timestamp.now(),
     var post_image: String = "",
     var post_text: String = "",
     var comment_id: String = "",
     var reply_id: String = "",
     var isLoadingUi: Boolean = false,
     var isItNotification: Boolean = true,
     var isLoadMore: Boolean = false,
      var noNotificationfound: Boolean = false
)
