/*
 * Response handler for the loopj async HTTP client. It decodes response bodies as UTF-8 and uses
 * Gson to map them into the Type given at construction. A mapping failure is printed and yields a
 * null result rather than an exception.
 */
package com.bradevik.gamecenter.helper;

import com.google.gson.Gson;
import com.loopj.android.http.BaseJsonHttpResponseHandler;

import java.lang.reflect.Type;

public abstract class QQLJsonHttpResponseHandler<JSON_TYPE> extends
		BaseJsonHttpResponseHandler<JSON_TYPE> {

	Type type;

	public QQLJsonHttpResponseHandler(Type type) {
		super();

		this.type = type;
		setCharset("UTF-8");

	}

	@Override
	protected JSON_TYPE parseResponse(String rawJsonData) throws Throwable {
		JSON_TYPE json = null;
		try {
			Gson gson = new Gson();
			// A new Gson is created per response. Its result becomes JSON_TYPE without a runtime
			// check, so the type must match the subclass's type argument.
			json = gson.fromJson(rawJsonData, type);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

}
