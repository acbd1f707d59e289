/*
 * Callback that receives each WarningEvent a warning source reports.
 */
package com.bosch.wdw.impl.evaluation;

import com.bosch.wdw.WarningEvent;

public interface WarningListener {
    void onWarningEvent(WarningEvent warningEvent);
}
