// Endpoint group FlsApi of the backend stand-in (see Backend.java).
package backend;

class FlsApi {
    static void register(Backend b) {
    }
}
