/*
 * Holds one account's fields while a row is copied across; clear() nulls every field so one
 * instance can be reused.
 */
package gov.telvivan.aps.dm.sync;

public class DmUser {
    String username;
    String firstName;
    String lastName;
    String middleName;
    String email;
    String badge;
    String password;
    
    
    void clear() {
        username = null;
        firstName = null;
        lastName = null;
        middleName = null;
        email = null;
        badge = null;
        password = null;        
    }
}
