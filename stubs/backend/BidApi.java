// Endpoint group BidApi of the backend stand-in (see Backend.java).
package backend;

class BidApi {
    static void register(Backend b) {
    }
}
