/*
 * Sets a shared Compose flag when Coil reports an image load error.
 */
package br.com.torrevia.iptv.mobile

import androidx.compose.runtime.MutableState
import coil.compose.AsyncImagePainter

internal class FrameErrorHandler(private val frameFailed: MutableState<Boolean>) : (AsyncImagePainter.State.Error) -> Unit {
    @Suppress("AssignedValueIsNeverRead")
    override fun invoke(it: AsyncImagePainter.State.Error) {
        // retryFrame reads this flag and clears it to retry.
        frameFailed.value = true
    }
}
