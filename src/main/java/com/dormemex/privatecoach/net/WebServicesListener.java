/*
 * Callback contract for WebServicesThread. init runs before the request when progress display is
 * asked for. Each request then ends in exactly one of doResponse or doError, tagged with its
 * command byte.
 */
package com.dormemex.privatecoach.net;

public interface WebServicesListener {
	void doResponse(byte command, String response);

	void doError(byte command, String error);

	void init();
}
