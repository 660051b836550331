/*
 * Receives the outcome of an API call: parsed and raw JSON, an exception, or an API error.
 */
package com.taobao.top.android.api;

import org.json.JSONObject;

public abstract interface TopApiListener
{
  public abstract void onComplete(JSONObject json, String jsonStr);

  public abstract void onException(Exception exception);

  public abstract void onError(ApiError error);
}
