/*
 * Callback with one method that receives a boxed Boolean, which may be null.
 */
package com.torrorex.calculythm.db.callback;

public interface BooleanConsumer {
	void accept(Boolean bool);
}
