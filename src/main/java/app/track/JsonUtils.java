/*
 * Wraps org.json calls so that a JSONException is logged through Logger and turned into a null
 * return instead of being thrown.
 */
package app.track;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonUtils {

  public static JSONObject parseJsonObject(String params) {
    try {
      return new JSONObject(params);
    } catch (JSONException e) {
      Logger.error("JsonUtils Error:JsonObject Params: " + params);
      return null;
    }
  }

  public static Object getJsonValue(JSONObject jsonObj, String name) {
    try {
      // org.json throws for an absent key, so callers get null for missing names.
      return jsonObj.get(name);
    } catch (JSONException e) {
      Logger.error("JsonUtils Error:getJsonObject JsonObj: "
          + jsonObj.toString() + " key: " + name);
      return null;
    }
  }

  public static JSONObject putJsonValue(JSONObject jsonObj, String name,
      Object value) {
    try {
      // Returns the object that put returns; a null name or a NaN or infinite number throws and
      // yields null.
      return jsonObj.put(name, value);
    } catch (JSONException e) {
      Logger.error("JsonUtils Error:putJsonObject JsonObj: "
          + jsonObj.toString() + " value: " + value.toString());
      return null;
    }
  }
}
