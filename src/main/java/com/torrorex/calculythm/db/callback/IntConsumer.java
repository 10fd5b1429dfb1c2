/*
 * Callback with one method that receives a primitive int, so never null.
 */
package com.torrorex.calculythm.db.callback;

public interface IntConsumer {
	void accept(int value);
}
