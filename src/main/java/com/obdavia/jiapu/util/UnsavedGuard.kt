package com.obdavia.jiapu.util

import android.app.Activity

/**
 * Guards against accidentally discarding unsaved edits when leaving an edit page.
 */
object UnsavedGuard {

    /**
     * Ask the user about unsaved changes. When [isDirty] is false the exit runs immediately.
     *
     * [onSave] is offered as "save and exit", [onExit] leaves without saving, and the third
     * button keeps the user editing.
     */
    fun confirmExit(
        activity: Activity,
        isDirty: Boolean,
        onSave: () -> Unit,
        onExit: () -> Unit
    ) {
        // A clean page skips the dialog entirely, so onExit runs synchronously inside this call
        // instead of after a button press.
        if (!isDirty) {
            onExit()
            return
        }
        NiceDialog.tri(
            activity,
            "✎",
            "还有修改没保存",
            "离开后这次修改就会丢失，要现在保存吗？",
            "保存并退出",
            onSave,
            "不保存，直接退出",
            onExit,
            "继续编辑"
        )
    }
}
