/*
 * Shared contract for server results: Parcelable, Serializable, and convertible to a JSON object.
 */
package co.ixtara.app.server.data;

import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONObject;

public interface Result extends Parcelable, Serializable
{
	JSONObject toJson();
}
