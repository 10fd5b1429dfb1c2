/*
 * Callback with one method that receives a boxed Long, which may be null.
 */
package com.torrorex.calculythm.db.callback;

public interface LongConsumer {
	void accept(Long value);
}
