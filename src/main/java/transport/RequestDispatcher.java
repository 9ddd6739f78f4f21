/*
 * Receives the send requests built by transports, each with its callback; TransportRuntime
 * implements it.
 */
package transport;

import api.ScheduleCallback;

interface RequestDispatcher {
  void dispatch(SendRequest request, ScheduleCallback callback);
}
