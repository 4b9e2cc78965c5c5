// Endpoint group WorkApi of the backend stand-in (see Backend.java).
package backend;

class WorkApi {
    static void register(Backend b) {
    }
}
