/*
 * Five click callbacks, each receiving the clicked Radio, so implementers can handle each kind of
 * radio separately.
 */
package com.torlazo.fmworldapp.interfaces;

import com.torlazo.fmworldapp.objects.api.Radio;

public interface RadioAdapterListener {

    void searchedRadioClicked(Radio radio);

    void normalRadioClicked(Radio radio);

    void specialRadioClicked(Radio radio);
    
    void tvRadioClicked(Radio radio);

    void sondaggioRadioClicked(Radio radio);
}
