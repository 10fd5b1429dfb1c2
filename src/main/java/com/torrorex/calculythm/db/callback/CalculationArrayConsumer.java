/*
 * Callback with one method that receives an array of Formula objects.
 */
package com.torrorex.calculythm.db.callback;

import com.torrorex.calculythm.db.model.Formula;

public interface CalculationArrayConsumer {
    void accept(Formula[] calculations);
}
