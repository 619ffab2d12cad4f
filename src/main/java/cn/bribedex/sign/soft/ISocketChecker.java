/*
 * Tests a socket and returns true when it still counts as usable.
 */
package cn.bribedex.sign.soft;

import java.net.Socket;

public interface ISocketChecker {
	
	public boolean check(Socket socket);
}
