/*
 * Adds nothing to ProgressDialog and only gives that dialog its own type.
 */
package com.dalvarix.delivery.speed.dialog

import android.app.ProgressDialog
import android.content.Context

class LodingDialog(context: Context) : ProgressDialog(context)
