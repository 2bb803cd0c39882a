/*
 * Private email, password and token fields with no accessors, so only reflection can set or read
 * them.
 */
package ralrelia.models;

public class User {

    private String email;
    private String password;
    private String token;

    public User() {
    }
}
