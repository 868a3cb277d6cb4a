/*
 * Common server reply with result and code integers, a message and raw string data.
 */
package com.bradevik.gamecenter.vo.user;

import java.io.Serializable;

public class Response implements Serializable {
	public int result;
	public int code;
	public String msg ;
	public String data;

}
