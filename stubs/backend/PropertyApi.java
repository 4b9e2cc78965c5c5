// Endpoint group PropertyApi of the backend stand-in (see Backend.java).
package backend;

class PropertyApi {
    static void register(Backend b) {
    }
}
