/*
 * Stand-in for the push SDK's PushManager, which no registry here serves. It only hands out a
 * client id made at initialize; pushes reach PushReceiver as the push service's broadcast.
 */
package com.igexin.sdk;

import android.content.Context;

import java.util.UUID;

/**
 * Gives null before initialize; afterwards, one fixed random 32-hex id.
 */
public class PushManager {

	private static final PushManager instance = new PushManager();

	private String clientid;

	public static PushManager getInstance() {
		return instance;
	}

	public synchronized void initialize(Context context) {
		if (clientid == null) {
			clientid = UUID.randomUUID().toString().replace("-", "");
		}
	}

	public synchronized String getClientid(Context context) {
		return clientid;
	}
}
