/*
 * Callback with one method that receives a single Formula object.
 */
package com.torrorex.calculythm.db.callback;

import com.torrorex.calculythm.db.model.Formula;

public interface CalculationConsumer {
	void accept(Formula calculation);
}
