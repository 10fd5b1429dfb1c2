/*
 * Callback with one method that receives a single Setting object.
 */
package com.torrorex.calculythm.db.callback;

import com.torrorex.calculythm.db.model.Setting;

public interface UnitConsumer {
	void accept(Setting unit);
}
