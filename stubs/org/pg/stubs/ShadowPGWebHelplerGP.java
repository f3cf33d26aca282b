/*
 * Stand-in for the game's native library, PGWebHelplerGP's side: a Robolectric shadow of its
 * native method, which records and logs the call with the other callbacks to the game.
 */
package org.pg.stubs;

import org.pg.gui.PGWebHelplerGP;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PGWebHelplerGP.class)
public class ShadowPGWebHelplerGP
{
	@Implementation
	protected static void nativeWebExit()
	{
		ShadowPGExtUtil.record("nativeWebExit()");
	}
}
