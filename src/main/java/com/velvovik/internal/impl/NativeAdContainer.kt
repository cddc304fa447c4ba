/*
 * Wraps an inner FrameLayout that receives the styled attributes and the caller's children. The
 * outer view keeps that container, or a custom ViewGroup wrapping it, as its single direct child.
 * addView, removeView and removeAllViews are redirected so that app code works on the inner
 * container. insertContainer detaches the container through prepareContainer and nests it inside a
 * custom ViewGroup, and removeAllViews restores it as the direct child. WRAP_CONTENT layout params
 * are logged as an error but still applied.
 */
package com.velvovik.internal.impl

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.velvovik.internal.ViewUtils
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.nativead.NativeAdContent

import java.lang.ref.WeakReference

abstract class NativeAdContainer : FrameLayout {

    /**
     * Held weakly, so this view does not keep the ad content alive.
     */
    internal var pendingAd: WeakReference<NativeAdContent>? = null

    private val container: FrameLayout

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, null, 0) {
        // Styled attributes are applied to the inner container only
        container = FrameLayout(context, attrs, defStyleAttr, defStyleRes)
        // Goes straight to super; at this point childCount is 0, so the container becomes the
        // outer view's first child.
        super.addView(container)
    }

    private fun selectView(view: NativeAdContainer) {
        view.isSelected = true
    }

    final override fun addView(child: View?, index: Int, params: ViewGroup.LayoutParams?) {
        // The first child, and the container itself, go to the outer layout; every other view
        // lands inside the container.
        if (childCount != 0 && container != child)
            container.addView(child, index, params)
        else super.addView(child, index, params)
    }

    internal fun insertContainer(container: ViewGroup) {
        ViewUtils.removeFromParent(container)

        // The container fills the custom ViewGroup in both directions (-1 is MATCH_PARENT).
        container.addView(prepareContainer(), -1, ViewGroup.LayoutParams(-1, -1))
        super.addView(container, -1, generateDefaultLayoutParams())
    }

    protected override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        CASHandler.main(2000) { selectView(this) }
    }

    internal fun prepareContainer(): ViewGroup {
        setOnClickListener(null)
        super.removeAllViews()

        ViewUtils.removeFromParent(container)
        return container
    }

    final override fun removeAllViews() {
        setOnClickListener(null) // Remove Click listener from Builded Layout
        container.removeAllViews()
        // When the container sits inside a custom wrapper, the wrapper is dropped and the
        // container becomes the direct child again; with childCount now 0, addView passes it to
        // super.
        if (indexOfChild(container) < 0) {
            super.removeAllViews()
            ViewUtils.removeFromParent(container)
            addView(container, -1, generateDefaultLayoutParams())
        }
    }

    final override fun removeView(child: View) {
        if (child == container) {
            // A container with no parent is left as it is.
            val parent = child.parent as? ViewGroup ?: return
            if (parent == this) {
                super.removeView(child)
            } else { // Remove overlaid Custom Container
                parent.removeView(child)
                super.removeView(parent)
            }
        } else container.removeView(child)
    }

    override fun setLayoutParams(params: ViewGroup.LayoutParams?) {
        if (params != null)
            if (params.height == ViewGroup.LayoutParams.WRAP_CONTENT
                || params.width == ViewGroup.LayoutParams.WRAP_CONTENT
            ) {
                val exception = Error()
                Log.e(
                    "CAS.AI",
                    "Native View does not support" +
                            " LayoutParams.WRAP_CONTENT size.: ${exception.javaClass.name}", exception
                )
            }
        super.setLayoutParams(params)
    }
}
