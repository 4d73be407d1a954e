/*
 * Declares four ad lifecycle calls; implementers supply all behavior, since nothing here defines
 * any.
 */
package com.evriria.sdk;

public interface EvriRiaAd {

	/*General*/
	public void show();
	public void kill();
	public void play();
	public void pause();
	
}
