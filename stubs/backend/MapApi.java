// Endpoint group MapApi of the backend stand-in (see Backend.java).
package backend;

class MapApi {
    static void register(Backend b) {
    }
}
