// Endpoint group DriveApi of the backend stand-in (see Backend.java).
package backend;

class DriveApi {
    static void register(Backend b) {
    }
}
