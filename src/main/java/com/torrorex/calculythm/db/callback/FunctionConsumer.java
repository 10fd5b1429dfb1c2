/*
 * Callback with one method that receives a single VariableEntity object.
 */
package com.torrorex.calculythm.db.callback;

import com.torrorex.calculythm.db.model.VariableEntity;

public interface FunctionConsumer {
	void accept(VariableEntity variable);
}
