package com.torneno.jsonrpc;

/**
 * A JSON object, such as the request body sent to the site logging service.
 */
public class JSONObject extends org.json.JSONObject {
}
