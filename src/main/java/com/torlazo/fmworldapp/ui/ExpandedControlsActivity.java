package com.torlazo.fmworldapp.ui;

import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;

/**
 * Controlli estesi di Google Cast (copertina, barra di avanzamento, play / pausa)
 * per lo streaming in riproduzione sul dispositivo Cast; aperta da PlayerVideoViewActivity.
 */
public class ExpandedControlsActivity extends ExpandedControllerActivity {
}
