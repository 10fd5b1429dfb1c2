/*
 * Callback with one method that receives an array of VariableEntity objects.
 */
package com.torrorex.calculythm.db.callback;

import com.torrorex.calculythm.db.model.VariableEntity;

public interface FunctionArrayConsumer {
	void accept(VariableEntity[] variables);
}
