package gms.api;

import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;

import client.api.b_2;

import java.util.ArrayList;
import java.util.Set;

import kd.g_2;

/**
 * Exception describing the availability results of one or more queried APIs.
 */
public class AvailabilityException extends Exception {

  private final p.a_2 results;

  /**
   * Creates an instance of this class using the given results.
   *
   * @param results The connection results per API.
   */
  public AvailabilityException(p.a_2 results) {
    this.results = results;
  }

  @Override
  public String getMessage() {
    ArrayList problems = new ArrayList();
    boolean result = true;
    // result stays true only while g() is false for every entry, giving the "None" wording; one
    // true g() switches to "Some". An empty map also gives "None".
    for (b_2 apiKey : (Set<b_2>) results.keySet()) {
      ConnectionResult connectionResult = g_2.g((ConnectionResult) results.get(apiKey));
      result &= !connectionResult.g();
      problems.add(apiKey.b() + ": " + String.valueOf(connectionResult));
    }
    StringBuilder sb = new StringBuilder();
    if (result) {
      sb.append("None of the queried APIs are available. ");
    } else {
      sb.append("Some of the queried APIs are unavailable. ");
    }
    sb.append(TextUtils.join("; ", problems));
    return sb.toString();
  }
}
