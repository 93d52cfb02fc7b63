/*
 * Dialog click handler whose onClick ignores both the dialog and the pressed button.
 */
package com.valvazo

import android.content.DialogInterface

internal object DismissDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Intentionally empty.
    }
}
