/*
 * Callback with one method that receives an array of Session objects.
 */
package com.torrorex.calculythm.db.callback;

import com.torrorex.calculythm.db.model.Session;

public interface ExchangeArrayConsumer {
	void accept(Session[] exchanges);
}
