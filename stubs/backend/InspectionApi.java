// Endpoint group InspectionApi of the backend stand-in (see Backend.java).
package backend;

class InspectionApi {
    static void register(Backend b) {
    }
}
