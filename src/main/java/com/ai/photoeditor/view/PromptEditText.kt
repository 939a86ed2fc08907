/*
 * Passes every key that reaches onKeyPreIme to one optional listener and then runs the normal
 * handling, so the listener sees the key without consuming it.
 */
package com.ai.photoeditor.view

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.appcompat.widget.AppCompatEditText

/**
 * An EditText that reports keys before the keyboard takes them, Back above all.
 */
class PromptEditText(context: Context, attrs: AttributeSet? = null) : AppCompatEditText(context, attrs) {

    interface KeyImeChange {
        fun onKeyIme(keyCode: Int, event: KeyEvent?)
    }

    /**
     * A single listener: setting another replaces it, and until one is set, keys go unreported.
     */
    private var keyImeChangeListener: KeyImeChange? = null

    fun setKeyImeChangeListener(listener: KeyImeChange) {
        keyImeChangeListener = listener
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent?): Boolean {
        keyImeChangeListener?.onKeyIme(keyCode, event)
        return super.onKeyPreIme(keyCode, event)
    }
}
