/*
 * Lists every image path on external storage, newest first, for picking a picture. The query runs
 * once on a background thread when the model is created. selectPicState starts as loading with no
 * data and is then replaced by a non-loading state holding the list, which is empty when the
 * cursor is null or has no rows.
 */
package com.dalvarix.delivery.speed.ui.acvitity.vm

import android.app.Application
import android.provider.MediaStore.Images.Media
import androidx.lifecycle.AndroidViewModel
import com.dalvarix.delivery.speed.bean.PhotoChoosePicBean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.concurrent.thread

data class SelectPicState(val isLoading: Boolean, val data: MutableList<PhotoChoosePicBean>? = null)

class PictureModel(app: Application) : AndroidViewModel(app) {
    val selectPicState = MutableStateFlow(SelectPicState(true))

    init {
        thread {
            val pictures = mutableListOf<PhotoChoosePicBean>()
            app.contentResolver.query(Media.EXTERNAL_CONTENT_URI, arrayOf(Media.DATA), null, null, Media.DATE_ADDED + " DESC")
                ?.use { while (it.moveToNext()) pictures += PhotoChoosePicBean(it.getString(0)) }
            selectPicState.value = SelectPicState(false, pictures)
        }
    }
}
