/*
 * Holds a parcel query result, its JSON wrapper, the query screen state and a picture path.
 * statusText gives one label for status 2 and the other label for any other value.
 */
package com.dalvarix.delivery.speed.bean

data class Result(val number: String, val deliverystatus: Int, val list: List<String>?) {
    val statusText get() = if (deliverystatus == 2) "已签收" else "运输中"
}

data class ExpressData(val result: Result?)

data class UIState(val onError: Boolean = false, val data: ExpressData? = null)

data class PhotoChoosePicBean(val url: String?)
