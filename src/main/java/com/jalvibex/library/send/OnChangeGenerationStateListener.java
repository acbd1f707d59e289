/*
 * Callback pair for generation state: onChanged reports each new state, and onError delivers a
 * failure together with the generation it concerns.
 */
package com.jalvibex.library.send;

import com.jalvibex.library.data.GenerationInfo;

public interface OnChangeGenerationStateListener {

    /**
     * Called when the generation state changes.
     *
     * @param generationInfo information about generation
     */
    void onChanged(GenerationInfo generationInfo);

    /**
     * Called in case of errors.
     * @param generationInfo info about generation
     * @param exception exception
     */
    void onError(GenerationInfo generationInfo, Exception exception);
}
