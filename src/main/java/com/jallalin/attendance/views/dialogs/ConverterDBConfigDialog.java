/*
 * Reuses the whole database settings dialog unchanged and exposes its saved flag as isSaved, so
 * converter code can check it after the modal dialog closes.
 */
package com.jallalin.attendance.views.dialogs;

import java.awt.Frame;

/**
 * Database settings opened from the log converter. The converter writes through the main
 * connection pool, so this edits the same settings as ServerConfigDialog.
 */
public class ConverterDBConfigDialog extends ServerConfigDialog {

    public ConverterDBConfigDialog(Frame owner) {
        super(owner);
    }

    /**
     * True after the settings were saved and the pool rebuilt with them.
     */
    public boolean isSaved() {
        return isConfigSaved();
    }
}
