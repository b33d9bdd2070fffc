/*
 * Callback interface that receives a Toast for its implementer to handle.
 */
package com.JalvaLia;

import android.widget.Toast;

public interface ToastHandler {

    void handleToast(Toast toast);

}
